package com.galbetix.whocall.util;

/**
 * Receives the phone number each time the input changes.
 */
public interface OnInputChangedListener {
    void onInputChanged(String phone);
}
