package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.SessionConfiguration;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Builds a {@link SessionConfiguration} (added in API 28).
 */
public abstract class SessionConfigFactory {

    /**
     * Creates a SessionConfiguration. Only call when Build.VERSION.SDK_INT >= 28.
     */
    public static SessionConfiguration createSessionConfiguration(
            int sessionType,
            List configs,
            Executor executor,
            CameraCaptureSession.StateCallback callback) {
        // The SessionConfiguration constructor exists only on API 28 and later. Calling this on an
        // older device fails at runtime, so callers must check SDK_INT first.
        return new SessionConfiguration(sessionType, configs, executor, callback);
    }
}
