/*
 * Adapts a ListenableFuture to a coroutine: run() blocks on future.get() and resumes the
 * continuation with the result, cancels it, or resumes it with the failure.
 */
package com.solbedex.core.presentation.services.solbedex_service

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CancellableContinuation

class CheckAwaitRunnable(
    private val cancellableContinuation: CancellableContinuation<Any>,
    private val future:ListenableFuture<Any>,
): Runnable {
    override fun run() {
        try {
            cancellableContinuation.resumeWith(Result.success(future.get()))
        } catch (e: Throwable) {
            // get() wraps task errors in ExecutionException, so its cause is forwarded; a
            // throwable with no cause is forwarded itself.
            val cause = e.cause ?: e
            if (e is CancellationException) {
                cancellableContinuation.cancel(cause)
            } else {
                cancellableContinuation.resumeWith(Result.failure(cause))
            }
        }
    }
}
