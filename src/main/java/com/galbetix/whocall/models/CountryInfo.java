/*
 * Mutable holder for one country's phone-number data: a code, a description, a display name and
 * several mask strings, all read and written through plain getters and setters with no checks.
 * Some accessor names differ from their fields: getCountry and setCountry use name, getDescription
 * uses desc, and getNationalCleanMask uses nationalMask. IncomingCallService reads the country
 * name for its label and reads the two clean masks to rewrite the number it shows.
 */
package com.galbetix.whocall.models;

public class CountryInfo {
    private String cc;
    private String cleanMask;
    private String desc;
    private String mask;
    private String name;
    private String national;
    private String nationalMask;

    public String getNationalCleanMask() {
        return nationalMask;
    }

    public void setNationalCleanMask(String nationalMask) {
        this.nationalMask = nationalMask;
    }

    public String getNational() {
        return national;
    }

    public void setNational(String national) {
        this.national = national;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDescription() {
        return desc;
    }

    public void setDescription(String description) {
        this.desc = description;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getCountry() {
        return name;
    }

    public void setCountry(String country) {
        this.name = country;
    }

    public String getCleanMask() {
        return cleanMask;
    }

    public void setCleanMask(String cleanMask) {
        this.cleanMask = cleanMask;
    }
}
