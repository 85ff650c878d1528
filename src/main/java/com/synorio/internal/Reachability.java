package com.synorio.internal;

import com.synorio.annotation.Reference;

import java.lang.ref.WeakReference;

/**
 * How strongly the registries hold what they store.
 */
public enum Reachability {

	HARD {
		@Override
		public <T> Ref<T> wrap(final T x) {
			return new Ref<T>() {
				@Override public T get() {
					return x;
				}
			};
		}
	},

	WEAK {
		@Override
		public <T> Ref<T> wrap(final T x) {
			final WeakReference<T> ref = new WeakReference<T>(x);
			return new Ref<T>() {
				@Override public T get() {
					return ref.get();
				}
			};
		}
	};

	public abstract <T> Ref<T> wrap(T x);

	/**
	 * The class's @Reference value, inherited from its superclasses; HARD where there is none.
	 */
	public static Reachability of(Class<?> type) {
		final Reference reference = type.getAnnotation(Reference.class);
		return reference != null ? reference.value() : HARD;
	}
}
