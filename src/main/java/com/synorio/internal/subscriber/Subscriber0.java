/*
 * Base for subscribers whose handler is either an override in a concrete subclass or, after
 * setTarget, a reflected method on a target object. The response type, reachability, call strategy
 * and display string are each computed on first use and cached in a field. The adapter or subclass
 * branch is chosen by whether targetObject is non-null at that moment. So setTarget has to run
 * before any of those getters or invoke, or the subclass-branch results stay cached.
 */
package com.synorio.internal.subscriber;

import com.synorio.annotation.Reference;
import com.synorio.internal.Ensure;
import com.synorio.internal.Extensions;
import com.synorio.internal.Proxy;
import com.synorio.internal.Reachability;
import com.synorio.internal.Referencable;
import com.synorio.request.Request0;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import net.sf.cglib.reflect.FastMethod;

public abstract class Subscriber0<R> implements Referencable {

	/**
	 * Call strategy that invoke builds once; target is the adapter's targetObject.
	 */
	private static interface Invokable<R> {
		R invoke(Object target, Object... args) throws Exception;
	}

	public abstract Request0<R> getCurrentEvent();

	/**
	 * Adapter mode depends only on targetObject, so a null object passed to setTarget leaves the
	 * subscriber in subclass mode.
	 */
	protected boolean isAdapter() {
		return (targetObject != null);
	}

	protected final Object getTargetObject() {
		return targetObject;
	}

	protected final Method getTargetMethod() {
		return targetMethod;
	}

	protected final boolean useEventArg() {
		return useEventArg;
	}

	/**
	 * Turns this subscriber into an adapter that calls targetMethod on targetObject, with the
	 * request's arguments or, when useEventArg is set, with the whole request. Called while the
	 * subclass is built, before it is subscribed.
	 */
	protected final void setTarget(Object targetObject, Method targetMethod, boolean useEventArg) {
		this.targetObject = targetObject;
		this.targetMethod = targetMethod;
		this.useEventArg = useEventArg;
	}

	private Object targetObject;
	private Method targetMethod;
	private boolean useEventArg;
	private final String className;

	protected Subscriber0() {
		String name = getClass().getName();
		// For an anonymous class such as a.Outer$1 the prefix is a.Outer. The stack is scanned
		// from the top for the first frame running in a.Outer, which is the code creating this
		// instance, and its file and line are appended, giving for example a.Outer$1
		// (Outer.java:42).
		if (getClass().isAnonymousClass()) {
			// append the source location where the anonymous subclass was created
			String prefix = name.substring(0, name.lastIndexOf("$"));
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			int i = 0; while ( ! trace[i].getClassName().equals(prefix)) i++;
			name += " (" + trace[i].getFileName() + ":" + trace[i].getLineNumber() + ")";
		}
		this.className = name;
	}

	/////////////////////////////////////////////////////////////////////////
	// Response Type

	private Type responseType;

	/**
	 * With useEventArg the target's first parameter is a request, so its first type argument is
	 * taken: Request0<String> gives String. Otherwise the target's return type is used. Both are
	 * resolved against the target object's runtime class so inherited generic methods get concrete
	 * types. A subclass gets R as bound in its declaration: extends Subscriber1<Integer, String>
	 * gives Integer.
	 */
	public final Type getResponseType() {
		if (responseType == null) {
			if (isAdapter()) {
				if (useEventArg()) {
					Type[] paramTypes = GenericTypeReflector.getExactParameterTypes(getTargetMethod(), getTargetObject().getClass());
					responseType = GenericTypeReflector.getTypeParameter(paramTypes[0], Request0.class.getTypeParameters()[0]);
				} else {
					responseType = GenericTypeReflector.getExactReturnType(getTargetMethod(), getTargetObject().getClass());
				}
			} else /* subclassed */ {
				responseType = GenericTypeReflector.getTypeParameter(getClass(), Subscriber0.class.getTypeParameters()[0]);
			}
		}
		return responseType;
	}

	/////////////////////////////////////////////////////////////////////////
	// Param Type(s)

	public Type[] getParamTypes() {
		// No parameters at this level; each SubscriberN overrides this to return N types.
		return new Type[0];
	}

	/////////////////////////////////////////////////////////////////////////
	// Reachability

	private Reachability reachability;

	@Override
	public final Reachability getReachability() {
		// Adapters take the @Reference value from the target method when present, else derive it
		// from the target object's class; the result is then passed to Ensure.notNull with a
		// message naming the method.
		if (reachability == null) {
			if (isAdapter()) {
				reachability = ( targetMethod.isAnnotationPresent(Reference.class)
						? targetMethod.getAnnotation(Reference.class).value()
						: Reachability.of(targetObject.getClass())
				);
				Ensure.notNull(reachability, "Value of @Reference on method " + targetMethod);
			} else /* subclassed */ {
				reachability = Reachability.of(getClass());
			}
		}
		return reachability;
	}

	/////////////////////////////////////////////////////////////////////////
	// Invoke

	private Invokable<R> invokable;

	protected final R invoke(Object...args) throws Exception {
		if (invokable == null) {
			if (isAdapter()) {
				// Private targets are called through java.lang.reflect after setAccessible; all
				// other targets through a cglib FastMethod obtained from Proxy.fastMethod.
				if (Modifier.isPrivate(targetMethod.getModifiers())) {
					invokable = new Invokable<R>() {
						{ if ( ! targetMethod.isAccessible()) targetMethod.setAccessible(true); }
						@SuppressWarnings("unchecked") @Override public R invoke(Object target, Object... args) throws Exception {
							return (R)targetMethod.invoke(target, args);
						}
					};
				} else {
					invokable = new Invokable<R>() {
						final FastMethod m = Proxy.fastMethod(targetMethod);
						@SuppressWarnings("unchecked") @Override public R invoke(Object target, Object... args) throws Exception {
							return (R)m.invoke(target, args);
						}
					};
				}
			} else /* subclassed */ {
				// Reaching this in subclass mode means the subclass left the call to the base.
				// invokable stays null, so every call throws, naming onRequest or onMessage
				// according to getCurrentEvent().isRequest().
				throw new IllegalStateException( "You must override either 'onEvent' or " +
					(getCurrentEvent().isRequest() ? "'onRequest'" : "'onMessage'") + " method."
				);
			}
		}
		return invokable.invoke(targetObject, args);
	}

	/////////////////////////////////////////////////////////////////////////
	// Object

	private String toString;

	@Override public String toString() {
		if (toString == null) {
			if (isAdapter()) {
				toString = Extensions.MethodEx.toString(targetMethod);
			} else /* subclassed */ {
				// The subclass form is className {Response(Param1,Param2)}, for example a.MySub
				// {String(Integer,Long)}; with no parameters it ends in ().
				StringBuilder sb = new StringBuilder();
				sb.append(className).append(" {")
					.append(Extensions.TypeEx.toString(getResponseType())).append("(")
					;
				int i = 0;
				for (Type t : getParamTypes()) {
					if (++i > 1) sb.append(",");
					sb.append(Extensions.TypeEx.toString(t));
				}
				sb.append(")}")
					;
				toString = sb.toString()
					;
			}
		}
		return toString;
	}

}
