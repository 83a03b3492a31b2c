package com.solbedex.trash

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Passes a ListenableFuture's outcome to a waiting coroutine; future.get() blocks, so run this
 * only once the future has completed.
 */
class SolbedexServiceCheckAwait(
    private val continuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>,
) : Runnable {
    override fun run() {
        try {
            val result: Any? = future.get()
            continuation.resume(result)
        } catch (throwable: Throwable) {
            // Unwraps wrapper exceptions so the coroutine sees the underlying failure.
            val cause: Throwable = throwable.cause ?: throwable
            when (throwable) {
                is CancellationException -> continuation.cancel(cause)
                else -> continuation.resumeWithException(cause)
            }
        }
    }

}
