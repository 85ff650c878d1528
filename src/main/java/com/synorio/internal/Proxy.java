package com.synorio.internal;

import java.lang.reflect.Method;

import net.sf.cglib.reflect.FastClass;
import net.sf.cglib.reflect.FastMethod;

public final class Proxy {

	private Proxy() {
	}

	/**
	 * cglib's generated invoker for the method, which calls it without reflection.
	 */
	public static FastMethod fastMethod(Method method) {
		return FastClass.create(method.getDeclaringClass()).getMethod(method);
	}
}
