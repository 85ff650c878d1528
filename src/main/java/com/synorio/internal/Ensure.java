package com.synorio.internal;

public final class Ensure {

	private Ensure() {
	}

	/**
	 * Returns the value, or throws an IllegalArgumentException naming what was null.
	 */
	public static <T> T notNull(T value, String name) {
		if (value == null)
			throw new IllegalArgumentException(name + " must not be null");
		return value;
	}
}
