/*
 * Login response parsed by JsonResponseParser through the xUtils HttpResponse annotation. It holds
 * the access token, a status code and a message, all as strings and exposed through plain getters
 * and setters.
 */
package com.brabefen.interactiveclassroom_android.model;

import com.brabefen.baselibrary.json.JsonResponseParser;

import org.xutils.http.annotation.HttpResponse;

/**
 * 登录令牌；code为空表示成功，否则message为错误信息
 */
@HttpResponse(parser = JsonResponseParser.class)
public class TokenModel {
    private String access_token;
    private String code;
    private String message;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
