package com.synorio.internal;

import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Helpers on reflection types and objects, for type matching and readable output.
 */
public final class Extensions {

	private Extensions() {
	}

	public static final class TypeEx {

		private TypeEx() {
		}

		/**
		 * Whether a value of type source can be assigned to target, generics included; a
		 * primitive and its wrapper fit each other.
		 */
		public static boolean isAssignableFrom(Type target, Type source) {
			return GenericTypeReflector.isSuperType(box(target), box(source));
		}

		private static Type box(Type type) {
			return type instanceof Class ? MethodType.methodType((Class<?>) type).wrap().returnType() : type;
		}

		/**
		 * Short names: String, List<Integer>, int[].
		 */
		public static String toString(Type type) {
			if (type instanceof Class)
				return ((Class<?>) type).getSimpleName();
			if (type instanceof ParameterizedType) {
				final ParameterizedType p = (ParameterizedType) type;
				final StringBuilder sb = new StringBuilder(toString(p.getRawType())).append("<");
				final Type[] args = p.getActualTypeArguments();
				for (int i = 0; i < args.length; i++)
					sb.append(i > 0 ? "," : "").append(toString(args[i]));
				return sb.append(">").toString();
			}
			if (type instanceof GenericArrayType)
				return toString(((GenericArrayType) type).getGenericComponentType()) + "[]";
			return String.valueOf(type);
		}
	}

	public static final class ObjectEx {

		private ObjectEx() {
		}

		/**
		 * Null-safe; an array is shown by its elements.
		 */
		public static String toString(Object o) {
			if (o == null || !o.getClass().isArray())
				return String.valueOf(o);
			final StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(o); i++)
				sb.append(i > 0 ? ", " : "").append(toString(Array.get(o, i)));
			return sb.append("]").toString();
		}
	}

	public static final class MethodEx {

		private MethodEx() {
		}

		/**
		 * Such as Calculator.add(int,int).
		 */
		public static String toString(Method method) {
			final StringBuilder sb = new StringBuilder(method.getDeclaringClass().getSimpleName())
					.append(".").append(method.getName()).append("(");
			final Type[] params = method.getGenericParameterTypes();
			for (int i = 0; i < params.length; i++)
				sb.append(i > 0 ? "," : "").append(TypeEx.toString(params[i]));
			return sb.append(")").toString();
		}
	}
}
