/*
 * One instance is created eagerly. The count is not stored, so it restarts at zero in every
 * process.
 */
package app.startup

/**
 * Counts the app's launches in this process: TorteTor calls onAppLaunch each time the app comes
 * to the foreground.
 */
class LaunchTracker private constructor() {
    var launchCount = 0
        private set

    fun onAppLaunch() {
        launchCount++
    }

    companion object {
        private val instance = LaunchTracker()

        @JvmStatic
        fun getInstance(): LaunchTracker = instance
    }
}
