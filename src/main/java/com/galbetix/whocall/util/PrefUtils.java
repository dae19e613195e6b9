/*
 * Thin wrappers that read and write values in the app's private preferences file
 * "WhoCallingPreferences", opening it by name on every call. Writes use commit, which stores
 * synchronously on the calling thread; its boolean result is ignored.
 */
package com.galbetix.whocall.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static final String CONFIRMATION = "confirmation";

    public static String getPrefString(Context context, String pref){
        SharedPreferences sharedPreferences = context.getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE);
        // A missing key reads as an empty string.
        return sharedPreferences.getString(pref, "");
    }

    public static int getPrefInt(Context context, String pref){
        SharedPreferences sharedPreferences = context.getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE);
        // Missing keys read as -1, so a stored -1 cannot be told apart from no value; use the
        // overload with defValue when that matters.
        return sharedPreferences.getInt(pref, -1);
    }

    public static int getPrefInt(Context context, String pref, int defValue){
        SharedPreferences sharedPreferences = context.getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(pref, defValue);
    }

    public static void saveIntPref(Context context, String pref, int value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(pref, value).commit();
    }

    public static void saveStringPref(Context context, String pref, String value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(pref, value).commit();
    }

    /**
     * Only ever sets the flag to true; nothing here clears it, and getConfirmation reads false
     * until this runs.
     */
    public static void saveConfirmation(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(CONFIRMATION, true).commit();
    }

    public static boolean getConfirmation(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE);
        return  sharedPreferences.getBoolean(CONFIRMATION, false);
    }

}
