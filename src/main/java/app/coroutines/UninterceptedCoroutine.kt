/*
 * Runs a suspend block as a continuation with no interceptor. The first resume calls the block
 * with this object as its continuation. If the block suspends, the next resume returns its result
 * to the completion, and any later resume throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

internal class UninterceptedCoroutine<R>(
    completion: Continuation<Any?>,
    private val block: (R, Continuation<Any?>) -> Any?,
    private val receiver: R
) : RestrictedContinuationImpl(completion) {
    // 0: not started, 1: block started, 2: completed
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                label = 1
                // A failure passed to the first resume is rethrown before the block runs.
                result.getOrThrow()
                return block(receiver, this)
            }
            1 -> {
                label = 2
                return result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}
