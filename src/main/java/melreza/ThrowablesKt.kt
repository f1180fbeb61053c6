package melreza

import app.exception.ThrowableSuppressor

/**
 * 将 exception 添加为当前异常的被抑制异常，两者为同一对象时不做处理
 *
 * @param exception 要添加的被抑制异常
 */
fun Throwable.addSuppressed(exception: Throwable) {
    // The JDK rejects a throwable suppressing itself, so that case returns early.
    if (this === exception) return
    ThrowableSuppressor.addSuppressed(this, exception)
}
