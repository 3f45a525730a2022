package app.resources;

/** One resource id by number. */
public abstract class ResourceIdSingle {
	public static final int resId7f0f0002 = 0x7f0f0002;
}
