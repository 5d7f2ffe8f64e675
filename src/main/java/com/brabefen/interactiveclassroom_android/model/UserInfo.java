/*
 * Plain bean for the profile returned after login. It holds the user id, display and login names,
 * class and school names, contact number and avatar file id. It also holds three per-school
 * addresses, one for the API server, one for the socket connection and one for web pages. It has
 * only getters and setters, and nothing here checks that any address is present or well formed.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * 用户信息（登录后获取）
 */
public class UserInfo {
    private String id;
    /**
     * 学校服务器地址
     */
    private String schoolServerAddress;
    /**
     * 学校socket地址
     */
    private String schoolSocketAddress;
    /**
     * 学校web地址
     */
    private String schoolWebAddress;
    /**
     * Name of the user's class, as sent by the server.
     */
    private String className;
    private String schoolName;
    /**
     * 联系电话
     */
    private String contactNumber;
    /**
     * Display name, separate from logonName, which is the account used to sign in.
     */
    private String userName;
    /**
     * 登录账号
     */
    private String logonName;
    /**
     * 头像文件id
     */
    private String accountAvatar;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSchoolServerAddress() {
        return schoolServerAddress;
    }

    public void setSchoolServerAddress(String schoolServerAddress) {
        this.schoolServerAddress = schoolServerAddress;
    }

    public String getSchoolSocketAddress() {
        return schoolSocketAddress;
    }

    public void setSchoolSocketAddress(String schoolSocketAddress) {
        this.schoolSocketAddress = schoolSocketAddress;
    }

    public String getSchoolWebAddress() {
        return schoolWebAddress;
    }

    public void setSchoolWebAddress(String schoolWebAddress) {
        this.schoolWebAddress = schoolWebAddress;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLogonName() {
        return logonName;
    }

    public void setLogonName(String logonName) {
        this.logonName = logonName;
    }

    public String getAccountAvatar() {
        return accountAvatar;
    }

    public void setAccountAvatar(String accountAvatar) {
        this.accountAvatar = accountAvatar;
    }
}
