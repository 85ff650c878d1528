/*
 * Adds T5 and a five-entry getParamTypes. Each level caches its own parameter type, so filling the
 * array calls every getParamTypeN once and resolves only those not yet cached.
 */
package com.synorio.internal.subscriber;

import com.synorio.request.Request5;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;

public abstract class Subscriber5<R, T1, T2, T3, T4, T5> extends Subscriber4<R, T1, T2, T3, T4> {

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	private Type paramType5;

	public final Type getParamType5() {
		if (paramType5 == null) {
			if (isAdapter()) {
				Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
				if (useEventArg()) {
					// Request5's type argument 5 is T5; in direct mode paramTypes[4] is the fifth
					// declared parameter of the target method.
					paramType5 = GenericTypeReflector.getTypeParameter(paramTypes[0], Request5.class.getTypeParameters()[5]);
				} else {
					paramType5 = paramTypes[4];
				}
			} else /* subclassed */ {
				paramType5 = GenericTypeReflector.getTypeParameter(getClass(), Subscriber5.class.getTypeParameters()[5]);
			}
		}
		return paramType5;
	}

	@Override public Type[] getParamTypes() {
		Type[] paramTypes = new Type[5];
		getParamTypes(paramTypes);
		return paramTypes;
	}
	@Override protected void getParamTypes(Type[] paramTypes) {
		super.getParamTypes(paramTypes);
		paramTypes[4] = getParamType5();
	}

}
