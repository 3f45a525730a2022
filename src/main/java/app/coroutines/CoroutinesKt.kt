/*
 * Wraps a suspend lambda with a receiver into a continuation that runs it on its first resume,
 * picking a restricted or an interceptable base by context; intercepted() yields the
 * interceptor-wrapped form of the latter.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Only ContinuationImpl supports interception; any other continuation is returned unchanged.
 */
internal fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() ?: this

// Creates a coroutine for this block without intercepting it
internal fun <R, T> (suspend R.() -> T).createCoroutine(
    receiver: R,
    completion: Continuation<T>
) : Continuation<Unit> {
    val coroutine = probeCoroutineCreated(completion)
    // Compiled suspend lambdas build their own fresh instance bound to the receiver and
    // completion.
    if (this is BaseContinuationImpl) return create(receiver, coroutine)
    val context = coroutine.context
    val block = this as (R, Continuation<Any?>) -> Any?
    return if (context === EmptyCoroutineContext)
        // An empty context holds no interceptor, so the restricted base is enough.
        UninterceptedCoroutine(coroutine as Continuation<Any?>, block, receiver)
    else
        InterceptedCoroutine(coroutine as Continuation<Any?>, context, block, receiver)
}
