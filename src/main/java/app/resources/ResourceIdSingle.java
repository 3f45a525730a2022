package app.resources;

/**
 * Holds one compile-time constant that callers inline, so changing it requires recompiling them.
 */
public abstract class ResourceIdSingle {
	public static final int resId7f0f0002 = 0x7f0f0002;
}
