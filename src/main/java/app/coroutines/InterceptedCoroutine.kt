@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Used for any non-empty context, so ContinuationImpl can look up and cache the interceptor.
 */
internal class InterceptedCoroutine<R>(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: (R, Continuation<Any?>) -> Any?,
    private val receiver: R
) : ContinuationImpl(completion, context) {
    // 0: not started, 1: block started, 2: completed
    private var label = 0

    /**
     * Same states as the unintercepted variant. The label is set before running the block, so a
     * reentrant resume goes to the next state.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                label = 1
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
