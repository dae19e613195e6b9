package com.galbetix.whocall.dto;

/**
 * A row of the blocked_history table. Type 0 is a blocked call, 1 a blocked SMS whose text is in
 * content.
 */
public class BlockHistoryDBEntity {
    private int id;
    private int type;
    private String phone;
    private String date;
    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
