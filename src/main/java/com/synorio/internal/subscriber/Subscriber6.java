/*
 * Adds T6. getParamType6 picks among three sources, the request type argument, the sixth method
 * parameter or the subclass binding, using the adapter and useEventArg flags set through
 * setTarget.
 */
package com.synorio.internal.subscriber;

import com.synorio.request.Request6;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;

public abstract class Subscriber6<R, T1, T2, T3, T4, T5, T6> extends Subscriber5<R, T1, T2, T3, T4, T5> {

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	private Type paramType6;

	public final Type getParamType6() {
		if (paramType6 == null) {
			if (isAdapter()) {
				Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
				if (useEventArg()) {
					paramType6 = GenericTypeReflector.getTypeParameter(paramTypes[0], Request6.class.getTypeParameters()[6]);
				} else {
					paramType6 = paramTypes[5];
				}
			} else /* subclassed */ {
				paramType6 = GenericTypeReflector.getTypeParameter(getClass(), Subscriber6.class.getTypeParameters()[6]);
			}
		}
		return paramType6;
	}

	@Override public Type[] getParamTypes() {
		Type[] paramTypes = new Type[6];
		getParamTypes(paramTypes);
		return paramTypes;
	}
	/**
	 * Super fills slots 0 to 4 first, then slot 5 is written here; the array passed in must have
	 * at least six slots, which the getParamTypes above provides.
	 */
	@Override protected void getParamTypes(Type[] paramTypes) {
		super.getParamTypes(paramTypes);
		paramTypes[5] = getParamType6();
	}

}
