/*
 * Request body for changing one user attribute: type 1 sends an avatar file id in value, and type
 * 2 sends a phone number.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * 修改用户信息参数
 */
public class ModifyPhone {
    /**
     * 修改的值：type为1时是头像文件id，为2时是电话号码
     */
    public String value;
    public String userId;
    /**
     * 修改类型 1-头像 2-电话号码
     */
    public int type;

    public ModifyPhone(String value, String userId, int type) {
        this.value = value;
        this.userId = userId;
        this.type = type;
    }
}
