package com.galbetix.whocall.database;

import com.galbetix.whocall.R;
import com.galbetix.whocall.app.AppInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Labels of the result fields, by the field names the lookup service and the offline masks use.
 */
public class FieldsNameStorage {

    private static final Map<String, Integer> LABELS = new HashMap<>();

    static {
        LABELS.put("phone", R.string.field_phone);
        LABELS.put("name", R.string.field_name);
        LABELS.put("region", R.string.field_region);
        LABELS.put("o_region", R.string.field_o_region);
        LABELS.put("operator", R.string.field_operator);
        LABELS.put("country", R.string.field_country);
        LABELS.put("city", R.string.field_city);
        LABELS.put("district", R.string.field_district);
        LABELS.put("desc", R.string.field_desc);
    }

    /**
     * Returns the label of the field, or the key itself for a field without one.
     */
    public static String getFieldName(String key) {
        Integer label = LABELS.get(key);
        if (label == null) {
            return key;
        }
        return AppInfo.getContext().getString(label);
    }
}
