/*
 * Adds T4 on top of Subscriber3, caching it in paramType4 after the first lookup. The four-entry
 * array from getParamTypes gets slots 0 to 2 from the superclass chain and slot 3 here.
 */
package com.synorio.internal.subscriber;

import com.synorio.request.Request4;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;

public abstract class Subscriber4<R, T1, T2, T3, T4> extends Subscriber3<R, T1, T2, T3> {

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	private Type paramType4;

	public final Type getParamType4() {
		if (paramType4 == null) {
			if (isAdapter()) {
				Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
				if (useEventArg()) {
					paramType4 = GenericTypeReflector.getTypeParameter(paramTypes[0], Request4.class.getTypeParameters()[4]);
				} else {
					paramType4 = paramTypes[3];
				}
			} else /* subclassed */ {
				// For a class like X extends Subscriber4<Void, A, B, C, D>, type variable 4
				// resolves to D; index 0 is always R.
				paramType4 = GenericTypeReflector.getTypeParameter(getClass(), Subscriber4.class.getTypeParameters()[4]);
			}
		}
		return paramType4;
	}

	@Override public Type[] getParamTypes() {
		Type[] paramTypes = new Type[4];
		getParamTypes(paramTypes);
		return paramTypes;
	}
	@Override protected void getParamTypes(Type[] paramTypes) {
		super.getParamTypes(paramTypes);
		paramTypes[3] = getParamType4();
	}

}
