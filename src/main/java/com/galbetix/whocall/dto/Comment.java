package com.galbetix.whocall.dto;

/**
 * A comment the lookup service holds for a number. Field names are the JSON names.
 */
public class Comment {
    private String user_name;
    private String comment;
    private String date;

    public String getUserName() {
        return user_name;
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }
}
