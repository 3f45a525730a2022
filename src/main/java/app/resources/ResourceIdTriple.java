package app.resources;

/** Three resource ids by number, and the dialog theme by name. */
public abstract class ResourceIdTriple {
	public static final int resId7f150002 = 0x7f150002;

	public static final int resId7f150127 = 0x7f150127;

	public static final int resId7f150322 = 0x7f150322;
	public static final int dialogTheme = R.style.DialogTheme;
}
