package melreza

/**
 * 单例对象
 */
object DefaultInstance
