package reflect

import kotlin.reflect.KClassifier

/**
 * Classifier with a name that can check and cast values to T; cast() builds on isInstance.
 */
public interface TypeCastable<out T : Any> : DeclarationContainer, KClassifier {
    /**
     * The qualified name of this class.
     */
    public val qualifiedName: String

    /**
     * The simple name of this class.
     */
    public val simpleName: String

    public fun isInstance(o: Any?): Boolean
}
