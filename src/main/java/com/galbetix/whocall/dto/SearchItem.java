/*
 * Plain holder for one result; PhoneUserInfo.createFromJSONArray fills title, content and url from
 * the JSON keys of the same names, and the setters store values unchecked.
 */
package com.galbetix.whocall.dto;

/**
 * One web search result.
 */
public class SearchItem {
    private String title;
    private String content;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
