/*
 * Holds what an offline lookup found for a number: country, region, operator and city as strings,
 * plus a NationalMask entry. It is a plain bean whose getters and setters store and return values
 * exactly as given, with no checks, defaults or derived values, so a reader of it must cope with
 * whatever was set, the mask included.
 */
package com.galbetix.whocall.dto;

import com.galbetix.whocall.models.NationalMask;

/**
 * What the offline masks tell about a number; any field may stay null.
 */
public class NotFoundInfo {
    private String country;
    private String region;
    private String operator;
    private String city;
    private NationalMask nationalMask;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public NationalMask getNationalMask() {
        return nationalMask;
    }

    public void setNationalMask(NationalMask nationalMask) {
        this.nationalMask = nationalMask;
    }
}
