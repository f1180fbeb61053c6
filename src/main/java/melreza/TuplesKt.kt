package melreza

/**
 * 生成一个键值对
 * @param that 值
 * @return 返回键值对
 */
infix fun <A, B> A.to(that: B): Pair<A, B> = Pair(this, that)
