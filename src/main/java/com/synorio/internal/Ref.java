package com.synorio.internal;

/**
 * A reference to a registered object; get() reads null once a weak one is cleared.
 */
public interface Ref<T> {
	T get();
}
