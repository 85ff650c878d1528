/*
 * Adds T8, cached in paramType8, with getParamTypes returning eight entries. The protected
 * getParamTypes(Type[]) chain runs from Subscriber1 upward, so slot order matches the type
 * parameter order T1 to T8.
 */
package com.synorio.internal.subscriber;

import com.synorio.request.Request8;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;

public abstract class Subscriber8<R, T1, T2, T3, T4, T5, T6, T7, T8> extends Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> {

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	private Type paramType8;

	public final Type getParamType8() {
		if (paramType8 == null) {
			if (isAdapter()) {
				Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
				if (useEventArg()) {
					paramType8 = GenericTypeReflector.getTypeParameter(paramTypes[0], Request8.class.getTypeParameters()[8]);
				} else {
					// Direct mode maps T8 to the eighth declared parameter, paramTypes[7], because
					// invoke forwards the arguments unchanged to the target.
					paramType8 = paramTypes[7];
				}
			} else /* subclassed */ {
				paramType8 = GenericTypeReflector.getTypeParameter(getClass(), Subscriber8.class.getTypeParameters()[8]);
			}
		}
		return paramType8;
	}

	@Override public Type[] getParamTypes() {
		Type[] paramTypes = new Type[8];
		getParamTypes(paramTypes);
		return paramTypes;
	}
	@Override protected void getParamTypes(Type[] paramTypes) {
		super.getParamTypes(paramTypes);
		paramTypes[7] = getParamType8();
	}

}
