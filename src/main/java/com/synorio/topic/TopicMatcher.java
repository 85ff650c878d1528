/*
 * Declares a true-or-false test that implementations apply to a single Topic.
 */
package com.synorio.topic;

public interface TopicMatcher {
    boolean matches(Topic topic);
}
