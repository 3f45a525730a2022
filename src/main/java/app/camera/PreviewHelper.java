package app.camera;

/**
 * Static hook called before a capture session configuration is built.
 */
public abstract class PreviewHelper {

    // intentionally empty
    public static void warmUp() {
    }
}
