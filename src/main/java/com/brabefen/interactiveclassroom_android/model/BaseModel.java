/*
 * Envelope for single-object responses, filled by xUtils through JsonResponseParser: the payload
 * goes in data and the status in code.
 */
package com.brabefen.interactiveclassroom_android.model;

import com.brabefen.baselibrary.json.JsonResponseParser;

import org.xutils.http.annotation.HttpResponse;

/**
 * BaseModel
 *
 * @param <T>
 */
@HttpResponse(parser = JsonResponseParser.class)
public class BaseModel<T> {
    public T data;
    public String message;
    public int code;
}
