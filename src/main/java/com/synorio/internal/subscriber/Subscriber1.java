/*
 * Adds the first parameter type T1. getParamTypes allocates an array of this level's arity and
 * passes it down the protected getParamTypes(Type[]) chain, where each level fills its own slot,
 * so each subclass only adds the next index.
 */
package com.synorio.internal.subscriber;

import com.synorio.request.Request1;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;

public abstract class Subscriber1<R, T1> extends Subscriber0<R> {

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	private Type paramType1;

	public final Type getParamType1() {
		if (paramType1 == null) {
			if (isAdapter()) {
				Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
				if (useEventArg()) {
					// Index 1 of Request1's type variables, since index 0 is the response type.
					paramType1 = GenericTypeReflector.getTypeParameter(paramTypes[0], Request1.class.getTypeParameters()[1]);
				} else {
					paramType1 = paramTypes[0];
				}
			} else /* subclassed */ {
				paramType1 = GenericTypeReflector.getTypeParameter(getClass(), Subscriber1.class.getTypeParameters()[1]);
			}
		}
		return paramType1;
	}

	@Override public Type[] getParamTypes() {
		Type[] paramTypes = new Type[1];
		getParamTypes(paramTypes);
		return paramTypes;
	}
	protected void getParamTypes(Type[] paramTypes) {
		paramTypes[0] = getParamType1();
	}

}
