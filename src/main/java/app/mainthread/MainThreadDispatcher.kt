package app.mainthread

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * 主线程调度器的基类
 */
abstract class MainThreadDispatcher : MainCoroutineDispatcher(), Delay
