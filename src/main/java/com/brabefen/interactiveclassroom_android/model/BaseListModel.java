/*
 * Envelope for list responses: xUtils parses the body with JsonResponseParser into these public
 * fields, with items in data and status in code.
 */
package com.brabefen.interactiveclassroom_android.model;

import com.brabefen.baselibrary.json.JsonResponseParser;

import java.util.ArrayList;

import org.xutils.http.annotation.HttpResponse;

/**
 * 列表数据的接口返回
 *
 * @param <T>
 */
@HttpResponse(parser = JsonResponseParser.class)
public class BaseListModel<T> {
    public boolean showHits;
    public ArrayList<T> data;
    public String level;
    public String message;
    public int code;
}
