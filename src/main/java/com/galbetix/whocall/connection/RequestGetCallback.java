/*
 * Reports a lookup request's outcome: user info when found, not-found details otherwise, or a
 * failure.
 */
package com.galbetix.whocall.connection;

import com.galbetix.whocall.dto.NotFoundInfo;
import com.galbetix.whocall.dto.PhoneUserInfo;

/**
 * Method Callbacks on request execution
 */
public interface RequestGetCallback {
    void onInfoFound(PhoneUserInfo info);

    void onNotFound(NotFoundInfo foundInfo);

    void onFailure();
}
