package com.galbetix.whocall.util;

/**
 * Receives the text the user confirmed in an input dialog.
 */
public interface OnInputChangedListener {
    void onInputChanged(String input);
}
