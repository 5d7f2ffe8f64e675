/*
 * Holds the request parameters for starting a class. They are reachable both as public fields and
 * through matching getters and setters, and both routes touch the same fields.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * 开始上课HttpModel
 */

public class StartClassHttp {

    public String classroomId;
    public String creatorId;
    public String studentId;

    public StartClassHttp() {
    }

    /**
     * Sets only the classroom and creator ids; studentId stays null until setStudentId is called.
     */
    public StartClassHttp(String classroomId, String creatorId) {
        this.classroomId = classroomId;
        this.creatorId = creatorId;
    }

    public String getClassroomId() {
        return classroomId;
    }

    public void setClassroomId(String classroomId) {
        this.classroomId = classroomId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }
}
