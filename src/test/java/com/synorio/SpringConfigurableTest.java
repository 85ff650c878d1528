/*
 * Checks that requests and messages built with new inside a running Spring context already hold
 * that context's DispatchContext bean. They can then publish to subscribers registered on the bean
 * and get their answers. Outside any Spring context a request has no DispatchContext, and
 * publishing it fails.
 */
package com.synorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.synorio.message.Message1;
import com.synorio.request.Request2;
import com.synorio.subscriber.Subscriber1;
import com.synorio.subscriber.Subscriber2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.aspectj.EnableSpringConfigured;

/**
 * A Spring application's requests and messages, created with new, get its DispatchContext bean.
 */
class SpringConfigurableTest {

    @Configuration
    @EnableSpringConfigured
    static class Application {
        /**
         * Shutdown runs when the Spring context closes at the end of the test's try block, so the
         * pool's threads do not outlive the test.
         */
        @Bean(destroyMethod = "shutdown")
        ExecutorService executor() {
            return Executors.newFixedThreadPool(2);
        }

        @Bean
        DispatchContext dispatchContext(ExecutorService executor) {
            // The same two-thread pool is passed for both executor arguments.
            return new DispatchContext(new SubscriptionRegistry(), executor, executor);
        }
    }

    static class Multiply extends Request2<Integer, Integer, Integer> {
        Multiply(int a, int b) {
            super(a, b);
        }
    }

    static class Note extends Message1<String> {
        Note(String text) {
            super(text);
        }
    }

    @Test
    void requestsAndMessagesGetTheDispatchContextBean() throws Exception {
        // The subscriber adds to this list and the test thread reads it, so a concurrent list is
        // used.
        final List<String> notes = new CopyOnWriteArrayList<>();
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Application.class)) {
            final DispatchContext context = spring.getBean(DispatchContext.class);
            // Answers each two-argument request on "calc" with the product of its arguments.
            context.getSubscriptionRegistry().subscribe("calc", new Subscriber2<Integer, Integer, Integer>() {
                @Override
                public Integer onRequest(Integer a, Integer b) {
                    return a * b;
                }
            });
            context.getSubscriptionRegistry().subscribe("notes", new Subscriber1<Void, String>() {
                @Override
                public void onMessage(String text) {
                    notes.add(text);
                }
            });

            // Built with new rather than taken from Spring, so the assertion shows the bean was
            // still put in.
            final Multiply request = new Multiply(6, 7);
            assertSame(context, request.getDispatchContext());
            // Waits up to five seconds for the answer before the responses are read. The "calc"
            // subscriber gives 6 * 7 = 42 as the first response.
            request.publish("calc").await(5, TimeUnit.SECONDS);
            assertEquals(42, request.getResponses()[0].getValue());

            final Note note = new Note("hello");
            assertSame(context, note.getDispatchContext());
            // For a message the wait is called on the message itself after publishing, again
            // bounded at five seconds, before the list is read.
            note.publish("notes");
            note.await(5, TimeUnit.SECONDS);
            assertEquals(List.of("hello"), notes);
        }
    }

    @Test
    void outsideSpringARequestStillConstructsWithoutAContext() {
        final Multiply request = new Multiply(6, 7);
        assertNull(request.getDispatchContext());
        // With no DispatchContext, publishing to a topic throws IllegalArgumentException instead
        // of dispatching.
        assertThrows(IllegalArgumentException.class, () -> request.publish("calc"));
    }
}
