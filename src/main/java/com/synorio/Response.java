package com.synorio;

/**
 * One subscriber's answer to a request: either its value or the error it failed with.
 */
public final class Response<R> {

    private final R value;
    private final SubscriberExecutionException error;

    public Response(final R value) {
        this.value = value;
        this.error = null;
    }

    public Response(final SubscriberExecutionException error) {
        this.value = null;
        this.error = error;
    }

    public R getValue() {
        return value;
    }

    public SubscriberExecutionException getError() {
        return error;
    }

    @Override
    public String toString() {
        return error != null ? "error: " + error.getCause() : String.valueOf(value);
    }
}
