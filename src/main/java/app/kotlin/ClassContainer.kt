package app.kotlin

import reflect.DeclarationContainer

/**
 * A declaration container that can always give back its backing Java class.
 */
interface ClassContainer : DeclarationContainer {
    /**
     * Returns the Java [Class] instance corresponding to this class container.
     */
    val jClass: Class<*>
}
