package app.mainthread

import app.coroutine.DispatcherSupport
import app.coroutine.MainDispatcherBase

/**
 * 主线程调度器的基类
 */
abstract class MainThreadDispatcher : MainDispatcherBase(), DispatcherSupport
