package com.galbetix.whocall.dto;

/**
 * A lookup answer: the status (found or not found, see Constants) and the data, which can be
 * missing for a number never asked before.
 */
public class PhoneInfoDto {
    private int status;
    private Data data;

    public int getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }
}
