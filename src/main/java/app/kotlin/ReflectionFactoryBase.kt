/*
 * Default reflection factory that works without full reflection. Class lookups are wrapped in
 * KClassImpl or NoReflectionClass, and function and property references are returned as they are.
 * Lambdas are rendered by the name of their first generic interface.
 */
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

open class ReflectionFactoryBase {
    open fun kotlinClass(c: Class<*>): TypeCastable<*> = KClassImpl(c)

    open fun kotlinClassWithModule(c: Class<*>, moduleName: String): DeclarationContainer = NoReflectionClass(c, moduleName)

    open fun renderLambda(lambda: Lambda<*>): String = renderFunctionType(lambda)

    open fun renderFunctionType(type: FunctionWithArity<*>): String {
        // Requires the class to declare at least one interface. Only the first one is used.
        val name = type.javaClass.genericInterfaces[0].toString()
        val prefix = "kotlin.jvm.functions."
        // Example: "kotlin.jvm.functions.Function1<A, B>" becomes "Function1<A, B>". Names without
        // that prefix are returned whole.
        return if (name.startsWith(prefix)) name.substring(prefix.length) else name
    }

    /**
     * Each reference object already implements the returned interface, so it is returned itself.
     */
    open fun function(c: FunctionReference): FunctionModifiers = c

    open fun property0(c: PropertyReference0): DelegatedProperty = c

    open fun property1(c: PropertyReference1): DelegatedMemberProperty = c
}
