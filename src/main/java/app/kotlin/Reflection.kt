package app.kotlin

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.PropertyReference1
import reflect.DeclarationContainer
import reflect.DelegatedMemberProperty
import reflect.DelegatedProperty
import reflect.FunctionModifiers
import reflect.TypeCastable

// Falls back to the base factory when the full reflection implementation cannot be loaded
internal val factory = try {
    // Only these four exceptions fall back to the base factory; any other exception thrown here
    // escapes the initialiser.
    Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance() as ReflectionFactoryBase
} catch (e: ClassCastException) {
    null
} catch (e: ClassNotFoundException) {
    null
} catch (e: InstantiationException) {
    null
} catch (e: IllegalAccessException) {
    null
} ?: ReflectionFactoryBase()

/**
 * Every entry point below delegates to the factory, so it behaves the same with or without full
 * reflection.
 */
fun function(reference: FunctionReference): FunctionModifiers =
        factory.function(reference)

/**
 * Creates a [TypeCastable] corresponding to the given java [Class] instance.
 */
@kotlin.Suppress("EXPOSED_RECEIVER_TYPE")
fun kotlinClass(c: Class<*>): TypeCastable<*> = factory.kotlinClass(c)

/**
 * Creates a [DeclarationContainer] for the given java [Class] instance with an empty module name.
 */
@kotlin.Suppress("EXPOSED_RECEIVER_TYPE")
fun moduleClass(c: Class<*>): DeclarationContainer = factory.kotlinClassWithModule(c, "")

@kotlin.Suppress("EXPOSED_RECEIVER_TYPE")
fun property0(reference: PropertyReference0): DelegatedProperty = factory.property0(reference)

@kotlin.Suppress("EXPOSED_RECEIVER_TYPE")
fun property1(reference: PropertyReference1): DelegatedMemberProperty = factory.property1(reference)

/**
 * With the base factory, a lambda renders the same way as its function type.
 */
fun renderLambda(lambda: Lambda<*>): String = factory.renderLambda(lambda)

fun renderFunctionType(type: FunctionWithArity<*>): String = factory.renderFunctionType(type)

private val EMPTY_KCLASSES = arrayOf<TypeCastable<*>>()
