@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package melreza

/**
 * 创建包装异常的失败结果对象
 *
 * @param exception 失败时的异常
 * 
 * @return 包装该异常的失败结果对象
 */
fun createFailure(exception: Throwable): Any = Result.Failure(exception)

/**
 * 若传入的结果为失败结果，则抛出其中包装的异常
 *
 * @param result 传递进来的目标结果
 */
fun throwOnFailure(result: Any?) {
    // Any other value, including null or a success value, returns normally.
    if (result is Result.Failure) {
        throw result.exception
    }
}
