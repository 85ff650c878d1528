package com.synorio;

import com.synorio.request.Request0;

import java.util.concurrent.Executor;

/**
 * What a request is published through: the registry its subscriptions are looked up in, the
 * executor that runs the lookup, the executor that runs each subscriber, and the handler that
 * turns a subscriber's failure into an error response of the request.
 */
public class DispatchContext {

    private final SubscriptionRegistry subscriptionRegistry;
    private final Executor publishExecutor;
    private final Executor subscriberExecutor;

    private final ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public void onError(final Exception e, final Request0<?> request) {
            request.addResponse(e);
        }
    };

    public DispatchContext(final SubscriptionRegistry subscriptionRegistry, final Executor publishExecutor,
            final Executor subscriberExecutor) {
        this.subscriptionRegistry = subscriptionRegistry;
        this.publishExecutor = publishExecutor;
        this.subscriberExecutor = subscriberExecutor;
    }

    public SubscriptionRegistry getSubscriptionRegistry() {
        return subscriptionRegistry;
    }

    public Executor getPublishExecutor() {
        return publishExecutor;
    }

    public Executor getSubscriberExecutor() {
        return subscriberExecutor;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }
}
