/*
 * Adds T9 and a nine-entry getParamTypes, filled slot by slot through the protected chain down to
 * Subscriber1. getParamType9 resolves T9 once and caches it, like the lower levels.
 */
package com.synorio.internal.subscriber;

import com.synorio.request.Request9;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;

public abstract class Subscriber9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Subscriber8<R, T1, T2, T3, T4, T5, T6, T7, T8> {

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	private Type paramType9;

	public final Type getParamType9() {
		if (paramType9 == null) {
			if (isAdapter()) {
				Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
				if (useEventArg()) {
					paramType9 = GenericTypeReflector.getTypeParameter(paramTypes[0], Request9.class.getTypeParameters()[9]);
				} else {
					paramType9 = paramTypes[8];
				}
			} else /* subclassed */ {
				// A subclass such as X extends Subscriber9<R0, A1, ..., A9> yields A9 from type
				// variable 9 of Subscriber9; index 0 is the response type.
				paramType9 = GenericTypeReflector.getTypeParameter(getClass(), Subscriber9.class.getTypeParameters()[9]);
			}
		}
		return paramType9;
	}

	@Override public Type[] getParamTypes() {
		Type[] paramTypes = new Type[9];
		getParamTypes(paramTypes);
		return paramTypes;
	}
	/**
	 * Slots 0 to 7 come from super before slot 8 is written.
	 */
	@Override protected void getParamTypes(Type[] paramTypes) {
		super.getParamTypes(paramTypes);
		paramTypes[8] = getParamType9();
	}

}
