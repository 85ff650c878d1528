/*
 * Adds T7 and a seven-entry getParamTypes. The value is resolved once, with GenericTypeReflector
 * reading either the target method's signature against the target object's runtime class or this
 * subclass's binding of T7.
 */
package com.synorio.internal.subscriber;

import com.synorio.request.Request7;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;

public abstract class Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> extends Subscriber6<R, T1, T2, T3, T4, T5, T6> {

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	private Type paramType7;

	public final Type getParamType7() {
		if (paramType7 == null) {
			if (isAdapter()) {
				Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
				if (useEventArg()) {
					// Index 7, because Request7's variables run R, T1 to T7: Request7<Void, A, B,
					// C, D, E, F, G> gives G.
					paramType7 = GenericTypeReflector.getTypeParameter(paramTypes[0], Request7.class.getTypeParameters()[7]);
				} else {
					paramType7 = paramTypes[6];
				}
			} else /* subclassed */ {
				paramType7 = GenericTypeReflector.getTypeParameter(getClass(), Subscriber7.class.getTypeParameters()[7]);
			}
		}
		return paramType7;
	}

	@Override public Type[] getParamTypes() {
		Type[] paramTypes = new Type[7];
		getParamTypes(paramTypes);
		return paramTypes;
	}
	@Override protected void getParamTypes(Type[] paramTypes) {
		super.getParamTypes(paramTypes);
		paramTypes[6] = getParamType7();
	}

}
