package com.synorio;

/**
 * Told of each response of a request, of each subscriber failure, and once that all is done.
 */
public interface ResponseListener<R> {
    void onReply(Response<R> response);

    void onError(SubscriberExecutionException error);

    void onFinished();
}
