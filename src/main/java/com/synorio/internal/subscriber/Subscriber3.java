/*
 * Adds T3. getParamType3 reads the request's type argument, the target method's third parameter,
 * or for a subclass its own binding of T3. getParamTypes returns three entries, filled in order by
 * the inherited chain.
 */
package com.synorio.internal.subscriber;

import com.synorio.request.Request3;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;

public abstract class Subscriber3<R, T1, T2, T3> extends Subscriber2<R, T1, T2> {

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	private Type paramType3;

	public final Type getParamType3() {
		if (paramType3 == null) {
			if (isAdapter()) {
				Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
				if (useEventArg()) {
					// Index 3 skips R, T1 and T2. In direct mode the target needs at least three
					// parameters: paramTypes[2] of bar(int, String, Long) is Long.
					paramType3 = GenericTypeReflector.getTypeParameter(paramTypes[0], Request3.class.getTypeParameters()[3]);
				} else {
					paramType3 = paramTypes[2];
				}
			} else /* subclassed */ {
				paramType3 = GenericTypeReflector.getTypeParameter(getClass(), Subscriber3.class.getTypeParameters()[3]);
			}
		}
		return paramType3;
	}

	@Override public Type[] getParamTypes() {
		Type[] paramTypes = new Type[3];
		getParamTypes(paramTypes);
		return paramTypes;
	}
	@Override protected void getParamTypes(Type[] paramTypes) {
		super.getParamTypes(paramTypes);
		paramTypes[2] = getParamType3();
	}

}
