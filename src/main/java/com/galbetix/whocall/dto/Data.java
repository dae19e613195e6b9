package com.galbetix.whocall.dto;

/**
 * The data part of a lookup answer. Field names are the JSON names, and every field is a String
 * because InfoSearchManager casts each serialized value to String. Null fields are left out when
 * Gson serializes it.
 */
public class Data {
    private String phone;
    private String name;
    private String region;
    private String o_region;
    private String operator;
    private String type;
    private String point;
    private String count;

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public String getRegion() {
        return region;
    }

    /**
     * How many times the number was asked for, as sent by the server.
     */
    public String getCount() {
        return count;
    }
}
