/*
 * Reports a comment request's outcome: found comments, nothing found, or an error.
 */
package com.galbetix.whocall.connection;

import com.galbetix.whocall.dto.Comment;

import java.util.List;

/**
 * Method Callbacks on request execution
 */
public interface CommentCallback {
    void onFound(List<Comment> comment);

    void onNotFound();

    void onError();
}
