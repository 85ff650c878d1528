package com.synorio.internal;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the results of filter(S) over another iterator, skipping the elements it maps to null.
 */
public abstract class FilterIterator<T, S> implements Iterator<T> {

	private final Iterator<S> source;
	private T next;

	public FilterIterator(Iterator<S> source) {
		this.source = source;
	}

	protected abstract T filter(S element);

	@Override
	public boolean hasNext() {
		while (next == null && source.hasNext())
			next = filter(source.next());
		return next != null;
	}

	@Override
	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		final T result = next;
		next = null;
		return result;
	}
}
