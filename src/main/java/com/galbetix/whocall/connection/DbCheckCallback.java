package com.galbetix.whocall.connection;

/**
 * Method Callbacks on database version check
 */
public interface DbCheckCallback {
    void onKeep();

    /**
     * Receives the server's country, language and timestamp when the versions differ.
     */
    void onChanged(String country, String lang, long timestamp);

    void onFail();
}
