package app.kotlin

/**
 * [ClassContainer] that is equal only to another [NoReflectionClass] wrapping the same Java class
 * and does not provide any information about the actual Kotlin class.
 */
class NoReflectionClass(
        override val jClass: Class<*>,
        val moduleName: String
) : ClassContainer {

    /**
     * Equality and hashCode use only jClass; moduleName is ignored, so wrappers with different
     * module names are equal.
     */
    override fun equals(other: Any?): Boolean =
            other is NoReflectionClass && jClass == other.jClass

    override fun hashCode(): Int =
            jClass.hashCode()

    /**
     * The suffix shows that this wrapper holds no Kotlin metadata.
     */
    override fun toString(): String =
            jClass.toString() + " (Kotlin reflection is not available)"
}
