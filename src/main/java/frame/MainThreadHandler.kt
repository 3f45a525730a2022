package frame

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/** Runner on the main looper backed by an async [Handler], or null if it could not be created. */
@JvmField
val mainHandler: HandlerRunner? = runCatching {
    // If reflection fails, mainHandler becomes null instead of the failure escaping during
    // initialisation.
    HandlerRunnerImpl(createHandler(Looper.getMainLooper(), true))
}.getOrNull()

@Volatile
private var choreographer: Choreographer? = null

/** Creates a [Handler] for [looper]; when [async] is set, an asynchronous one is created through reflection where possible. */
fun createHandler(looper: Looper, async: Boolean): Handler {
    if (!async) return Handler(looper)

    // On API 28+ the public static Handler.createAsync is looked up and invoked reflectively.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val factory = Handler::class.java.getDeclaredMethod(
            "createAsync",
            Looper::class.java
        )
        factory.invoke(null, looper) as Handler
    } else {
        // Before API 28, the (Looper, Callback, boolean) constructor is used. Only its absence
        // falls back to a synchronous Handler; other reflection errors propagate.
        val ctor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
        ctor.newInstance(looper, null, true)
    }
}
