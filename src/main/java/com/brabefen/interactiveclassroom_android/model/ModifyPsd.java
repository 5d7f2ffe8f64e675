/*
 * Request body for a password change, built in one call from the user id, login account, old
 * password, new password and its confirmation. The fields are public, and this class does not
 * check that the two new passwords match.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * 修改密码参数
 */
public class ModifyPsd {
    public String userId;
    /**
     * 登录账号
     */
    public String logonName;
    public String oldPassword;
    public String newPassword;
    /**
     * 确认密码
     */
    public String confirmPassword;

    public ModifyPsd(String userId, String logonName, String oldPassword, String newPassword, String confirmPassword) {
        this.userId = userId;
        this.logonName = logonName;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }
}
