package com.galbetix.whocall.dto;

/**
 * A row of the blocked table. The flags are kept as 1 or 0, as the table stores them.
 */
public class BlockDBEntity {
    private int id;
    private String number;
    private String name;
    private int block_call;
    private int block_sms;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The contact name found for the number, or null.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBlock_call(int block_call) {
        this.block_call = block_call;
    }

    public void setBlock_sms(int block_sms) {
        this.block_sms = block_sms;
    }

    public boolean isBlock_call() {
        return block_call == 1;
    }

    public boolean isBlock_sms() {
        return block_sms == 1;
    }

    /**
     * Index into block_dialog_array: 0 calls and SMS, 1 calls only, 2 SMS only; -1 when neither
     * is blocked.
     */
    public int getBlockState() {
        if (isBlock_call() && isBlock_sms()) {
            return 0;
        } else if (isBlock_call()) {
            return 1;
        } else if (isBlock_sms()) {
            return 2;
        }
        return -1;
    }
}
