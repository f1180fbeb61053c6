/*
 * Captures a generic type, either from the type argument of an anonymous subclass or from a given
 * Type, and keeps it in Gson's canonical form with its raw class and a precomputed hash. Two
 * references are equal when Gson judges their types equal, however each was built.
 */
package app.reflect;

import com.google.gson.internal.$Gson$Types;

import com.google.gson.internal.$Gson$Preconditions;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 泛型类型引用
 */
public class TypeReference<T> {
	// 类型
	public final Type type;
	// 原始类类型
	public final Class<? super T> rawType;
	
	// 用于缓存的哈希值
	public final int hash;
	
	public TypeReference() {
		// Works only for a direct subclass with a concrete argument, e.g. new
		// TypeReference<List<String>>(){}; a plain new TypeReference() sees Object as its
		// superclass and throws.
		type = captureSuperclassType(getClass());
		rawType = (Class<? super T>) $Gson$Types.getRawType(type);
		hash = type.hashCode();
	}
	
	/**
	 * 构造
	 *
	 * @param type 类型
	 */
	@SuppressWarnings("unchecked")
	public TypeReference(Type type) {
		// A null type fails in checkNotNull before any field is set.
		this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
		rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
		hash = this.type.hashCode();
	}
	
	/**
	 * 从class中构建
	 *
	 * @param <T> 持有对象类型
	 * @return {@link TypeReference}
	 */
	public static <T> TypeReference<T> fromClass(Class<T> type) {
		return new TypeReference<T>(type);
	}
	
	/**
	 * 从Type中构建
	 *
	 * @param type 类型
	 * @return {@link TypeReference}
	 * @see $Gson$Types#canonicalize(Type)
	 */
	public static TypeReference<?> fromType(Type type) {
		return new TypeReference<Object>(type);
	}
	
	public static Type captureSuperclassType(Class<?> clazz) {
		final Type superclass = clazz.getGenericSuperclass();
		if(superclass instanceof Class) {
			// Also reached when a class extends a subclass of TypeReference, since its direct
			// superclass is then a plain class.
			throw new RuntimeException("Missing type parameter.");
		} else {
			final ParameterizedType parameterizedType = (ParameterizedType) superclass;
			// Index 0 is T when the superclass is TypeReference itself.
			final Type param = parameterizedType.getActualTypeArguments()[0];
			return $Gson$Types.canonicalize(param);
		}
	}
	
	public final Class<? super T> getRawType() {
		return rawType;
	}
	
	public final Type getType() {
		return type;
	}
	
	/**
	 * @see $Gson$Types#equals(Type, Type)
	 */
	@Override
	public final boolean equals(Object o) {
		return o instanceof TypeReference//
				&& $Gson$Types.equals(type, ((TypeReference<?>) o).type);
	}
	
	/**
	 * @see Type#hashCode()
	 */
	@Override
	public final int hashCode() {
		// Computed once in the constructor from the canonical type.
		return hash;
	}
	
	/**
	 * 类型描述(例如"java.util.Map<java.lang.String, java.lang.Object>")
	 */
	@Override
	public final String toString() {
		return $Gson$Types.typeToString(type);
	}
}
