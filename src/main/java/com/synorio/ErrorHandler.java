package com.synorio;

import com.synorio.request.Request0;

/**
 * Receives the exception of a subscriber that failed while handling the request.
 */
public interface ErrorHandler {
    void onError(Exception e, Request0<?> request);
}
