/*
 * Response body with a code, a message and an integer data value; xUtils parses it through
 * JsonResponseParser.
 */
package com.brabefen.interactiveclassroom_android.model;

import com.brabefen.baselibrary.json.JsonResponseParser;

import org.xutils.http.annotation.HttpResponse;

@HttpResponse(parser = JsonResponseParser.class)
public class UnreadModel {
    public int code;
    public String message;
    public int data;
}
