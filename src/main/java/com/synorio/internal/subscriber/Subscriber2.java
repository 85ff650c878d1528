/*
 * Adds the second parameter type T2, resolved lazily like T1 and cached. Its getParamTypes makes a
 * two-slot array, and the protected overload lets Subscriber1 fill slot 0 before slot 1 is written
 * here.
 */
package com.synorio.internal.subscriber;

import com.synorio.request.Request2;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;

public abstract class Subscriber2<R, T1, T2> extends Subscriber1<R, T1> {

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	private Type paramType2;

	public final Type getParamType2() {
		if (paramType2 == null) {
			if (isAdapter()) {
				Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
				if (useEventArg()) {
					// Request2's type argument 2 holds T2, after R and T1. Without the event
					// argument the target's second declared parameter is used: foo(String, Long)
					// gives Long.
					paramType2 = GenericTypeReflector.getTypeParameter(paramTypes[0], Request2.class.getTypeParameters()[2]);
				} else {
					paramType2 = paramTypes[1];
				}
			} else /* subclassed */ {
				paramType2 = GenericTypeReflector.getTypeParameter(getClass(), Subscriber2.class.getTypeParameters()[2]);
			}
		}
		return paramType2;
	}

	@Override public Type[] getParamTypes() {
		Type[] paramTypes = new Type[2];
		getParamTypes(paramTypes);
		return paramTypes;
	}
	@Override protected void getParamTypes(Type[] paramTypes) {
		super.getParamTypes(paramTypes);
		paramTypes[1] = getParamType2();
	}

}
