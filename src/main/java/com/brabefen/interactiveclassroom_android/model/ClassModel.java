/*
 * Plain bean for a class currently in session together with the teacher who created it. It holds
 * the class id, teacher id, teacher name and avatar address, all kept as strings and exposed
 * through getters and setters without logic.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * 正在上课的班级
 */
public class ClassModel {
    /**
     * 班级id
     */
    private String id;
    /**
     * 老师id
     */
    private String creatorId;
    /**
     * 老师名字
     */
    private String creator;
    /**
     * 老师头像
     */
    private String photoUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
