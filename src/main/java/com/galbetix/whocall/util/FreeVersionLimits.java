package com.galbetix.whocall.util;

import android.os.Bundle;

import com.galbetix.whocall.R;
import com.galbetix.whocall.app.AppInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Filters the result fields that free-version users may see.
 */
public class FreeVersionLimits {

    /**
     * Removes technical keys.
     * Hides unused fields if free version is used
     * @param keys List of available fields for screen
     * @param appInfo Application info
     * @return Correct fields for screen for free or full version
     */
    public static Collection<String> removeUnnecessaryKeys(Collection<String> keys, AppInfo appInfo) {
        // These removals change the caller's collection itself. The technical keys type, point and
        // count are never shown.
        keys.remove("type");
        keys.remove("point");
        keys.remove("count");
        // The free version keeps only phone, name and region.
        if (!appInfo.isFullVersion()) {
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!key.equals("phone") && !key.equals("name") && !key.equals("region")) {
                    iterator.remove();
                }
            }
        }
        return keys;
    }

    /**
     * Removes technical keys.
     * Hides unused fields if free version is used
     * @param info Original bundle with all original data
     * @param keys List of available fields for screen
     * @param appInfo Application info
     * @return Bundle with correct original data for free or full version
     */
    public static Bundle hideFieldsInFreeVersion(Bundle info, Collection<String> keys,
            AppInfo appInfo) {
        Bundle result = new Bundle();
        // Keys are removed from the caller's collection here as well.
        keys.remove("type");
        keys.remove("point");
        keys.remove("count");
        if (!appInfo.isFullVersion()) {
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // These six keys keep their real value. Every other key is kept, but its value
                // becomes the hidden-value placeholder string.
                if (key.equals("phone") || key.equals("name") || key.equals("region") || key
                        .equals("operator") || key.equals("country") || key.equals("o_region")) {
                    result.putString(key, info.getString(key));
                } else {
                     result.putString(key,
                      appInfo.getResources().getString(R.string.result_hidden_value));
                }
            }
        }
        return result;
    }

    /**
     * Checks if API contains information which could be offered for payment
     * @param keys List of available keys in API response
     * @return True if API contains information which could be offered for payment
     */
    public static boolean isPhoneInfoForFullVersionFound(Collection<String> keys) {
        // Works on a copy, so the caller's keys stay intact. For example, {phone, name, operator}
        // leaves {operator}, so the result is true.
        Set<String> keysCollection = new HashSet<>(keys);
        keysCollection.remove("type");
        keysCollection.remove("point");
        keysCollection.remove("count");
        keysCollection.remove("phone");
        keysCollection.remove("name");
        keysCollection.remove("region");
        return keysCollection.size() > 0;
    }
}
