/*
 * Three display modes, each with a fixed integer code. The shared lookup maps a code back by
 * scanning values() in order and returns null when nothing matches, so 2 yields Dynamic and 3
 * yields null.
 */
package brivovo.tortetor;

public enum DisplayMode
{

    Classic(0),
    Custom(1),
    Dynamic(2);

    private final int code;

    DisplayMode(int code)
    {
        this.code = code;
    }

    public final int getCode()
    {
        return this.code;
    }

    public static final class DisplayModeLookup
    {
        private DisplayModeLookup()
        {
        }

        public final DisplayMode fromCode(int code)
        {
            DisplayMode value;
            DisplayMode[] modes = values();
            int length = modes.length;

            for (int i = 0; i < length; ++i)
            {
                value = modes[i];
                if (value.getCode() == code)
                {
                    return value;
                }
            }

            return null;
        }
    }

    public static final DisplayModeLookup lookup = new DisplayModeLookup();
}
