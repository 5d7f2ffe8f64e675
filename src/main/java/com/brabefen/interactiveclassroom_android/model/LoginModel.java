package com.brabefen.interactiveclassroom_android.model;

/**
 * 用户
 */

public class LoginModel {
    //用户用户名
    public String username;
    //用户密码
    public String password;
    //用户grant_type
    public String grant_type;


}
