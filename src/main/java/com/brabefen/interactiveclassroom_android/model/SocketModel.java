/*
 * Carries socket message parameters. It declares only private fields, with no constructor, getters
 * or setters.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * socket请求参数
 */
public class SocketModel {

    private String content;
    private String type;
    private String createdTime;
    private String fromId;
    private String toId;
    private Integer sendSelf;
    private Integer oneToMany;

}
