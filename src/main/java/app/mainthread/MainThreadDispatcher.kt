package app.mainthread

import kotlinx.coroutines.Delay as DispatcherSupport
import kotlinx.coroutines.MainCoroutineDispatcher as MainDispatcherBase

/**
 * 主线程调度器的基类
 */
abstract class MainThreadDispatcher : MainDispatcherBase(), DispatcherSupport
