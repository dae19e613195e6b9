package com.galbetix.whocall.connection;

/**
 * Method Callbacks on request execution
 */
public interface RequestPostCallback {
    void onSuccess();

    void onFailure();
}
