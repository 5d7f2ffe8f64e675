/*
 * Response envelope for endpoints that return lists, parsed by JsonResponseParser through the
 * xUtils HttpResponse annotation; the rows are in data, alongside a status code and message.
 */
package com.brabefen.interactiveclassroom_android.model;

import com.brabefen.baselibrary.json.JsonResponseParser;

import java.util.List;

import org.xutils.http.annotation.HttpResponse;

/**
 * 列表数据的接口返回（data为List）
 *
 * @param <T>
 */
@HttpResponse(parser = JsonResponseParser.class)
public class BaseListDataModel<T> {
    public List<T> data;
    public String message;
    public int code;
}
