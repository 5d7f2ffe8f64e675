/*
 * Holds the eleven public String fields of a login record, each null until assigned. There are no
 * methods, so it is filled and read field by field.
 */
package com.brabefen.interactiveclassroom_android.model;

public class LoginLog {
    /**
     * 用户ID
     */
    public String userId;
    /**
     * 登录成功的Token
     */
    public String token;
    /**
     * 登录平台编号
     */
    public String platfromNo;
    /**
     * 登录平台名称
     */
    public String platfromName;
    /**
     * 登录端设备号
     */
    public String macAddress;
    /**
     * 创建人Id：等同于用户id
     */
    public String creatorId;
    /**
     * 客户端IP
     */
    public String ipAddress;
    /**
     * 平台编号
     */
    public String platformCode;
    /**
     * 客户端版权信息
     */
    public String copyright;
    /**
     * 登录设备名称
     */
    public String loginDevice;
    /**
     * 客户端浏览器信息
     */
    public String browser;
}
