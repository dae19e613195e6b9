/*
 * Plain bean for one mask row: mask holds the prefix digits and the other fields what the prefix
 * tells, all strings stored as given with no checks. FieldsNameStorage.getFieldName has labels for
 * the region, city, district, operator and desc keys, and returns the key itself for mask and cc,
 * which it has no label for.
 */
package com.galbetix.whocall.models;

/**
 * One national prefix of a country (a row of the mask tables): the prefix digits and what they
 * tell about the number.
 */
public class NationalMask {
    private String mask;
    private String cc;
    private String region;
    private String city;
    private String district;
    private String operator;
    private String desc;

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
