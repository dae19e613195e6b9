/*
 * Plain bean for one note row: id, phone, note text and date, each behind a getter and setter that
 * store the value as given, with no checks, defaults or formatting of the date string.
 */
package com.galbetix.whocall.dto;

/**
 * A row of the notes table: a user's note on a phone number.
 */
public class NotesDBEntity {
    private int id;
    private String phone;
    private String note;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
