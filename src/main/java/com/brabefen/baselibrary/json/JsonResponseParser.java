/*
 * Turns xUtils http response text into the type the request callback declares, using fastjson.
 * Nothing is done before or after a request; parse does all the work.
 */
package com.brabefen.baselibrary.json;

import com.alibaba.fastjson.JSON;

import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

import java.lang.reflect.Type;

/**
 * xUtils返回结果解析：用fastjson把返回的json转换为回调声明的类型（含泛型）
 */
public class JsonResponseParser implements ResponseParser<String> {

    @Override
    public void beforeRequest(UriRequest request) throws Throwable {
    }

    @Override
    public void afterRequest(UriRequest request) throws Throwable {
    }

    @Override
    public Object parse(Type resultType, Class<?> resultClass, String result) throws Throwable {
        // resultType, not resultClass, is passed so generic arguments survive, e.g. List<User> is
        // parsed into User objects rather than maps.
        return JSON.parseObject(result, resultType);
    }
}
