package reflect

/**
 * A class or package whose declarations can be looked up: the marker that TypeCastable and the
 * class containers of app.kotlin share.
 */
interface DeclarationContainer
