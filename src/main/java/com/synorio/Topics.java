package com.synorio;

import com.synorio.internal.Ensure;
import com.synorio.topic.Topic;
import com.synorio.topic.TopicMatcher;

import java.util.regex.Pattern;

/**
 * Creates topics and topic matchers. Topics are equal by name, since the registries use them as
 * cache keys; a matcher takes its pattern as a java.util.regex regular expression over the whole
 * topic name.
 */
public final class Topics {

    private Topics() {
    }

    public static Topic topic(final String name) {
        return new NamedTopic(Ensure.notNull(name, "Topic name"));
    }

    public static TopicMatcher matching(final String pattern) {
        final Pattern regex = Pattern.compile(Ensure.notNull(pattern, "Topic pattern"));
        return new TopicMatcher() {
            @Override
            public boolean matches(final Topic topic) {
                return regex.matcher(topic.getName()).matches();
            }

            @Override
            public String toString() {
                return regex.pattern();
            }
        };
    }

    private static final class NamedTopic implements Topic {

        private final String name;

        NamedTopic(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof Topic && name.equals(((Topic) other).getName());
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
