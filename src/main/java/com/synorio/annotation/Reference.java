package com.synorio.annotation;

import com.synorio.internal.Reachability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the registry holds a subscriber's subscription: strongly, or weakly so that it drops out
 * once collected. On a class it is inherited by subclasses; on an adapter's target method it
 * applies to that adapter.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Reference {
    Reachability value();
}
