/*
 * Shared constants: lowercase country codes and mask group keys used by MaskParser, the uppercase
 * supported-country list, and the lookup status codes that InfoSearchManager compares replies
 * against.
 */
package com.galbetix.whocall.util;

import java.util.Arrays;
import java.util.List;

/**
 * Class with application constants
 */

public class Constants {

    public static final String IN = "in";

    public static final String RU = "ru";
    public static final String KZ = "kz";
    public static final String CA = "ca";
    public static final String US = "us";
    public static final String UA = "ua";
    public static final String IND = "ind";
    public static final String US_CA = "us_ca";
    public static final String RU_KZ = "ru_kz";

    public static final String[] COUNTRIES = {"US", "CA", "RU", "KZ", "UA", "IN"};

    /**
     * Fixed-size list backed by COUNTRIES; adding to it or removing from it throws.
     */
    public static final List<String> AVAILABLE_COUNTRIES = Arrays.asList(COUNTRIES);

    public static int STATUS_FOUND = 1;
    public static int STATUS_NOT_FOUND = 2;
}
