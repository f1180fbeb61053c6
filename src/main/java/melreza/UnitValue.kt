/*
 * A singleton whose string form matches the Kotlin Unit text.
 */
package melreza

/**
 * 单例对象，字符串形式为 kotlin.Unit
 */
object UnitValue {
    override fun toString(): String = "kotlin.Unit"
}
