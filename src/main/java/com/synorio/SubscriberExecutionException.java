package com.synorio;

/**
 * Wraps the exception a subscriber threw while handling a request or message.
 */
public class SubscriberExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SubscriberExecutionException(final Throwable cause) {
        super(cause);
    }
}
