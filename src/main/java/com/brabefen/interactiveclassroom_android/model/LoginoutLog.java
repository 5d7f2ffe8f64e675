/*
 * Two public Strings, user id and token, null until assigned.
 */
package com.brabefen.interactiveclassroom_android.model;

public class LoginoutLog {
    /**
     * 登录用户Id
     */
    public String  userId;
    /**
     * 用户登录时返回的Token
     */
    public String token;
}
