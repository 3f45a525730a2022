/*
 * An immutable key and value pair: both strings are fixed at construction and returned unchanged
 * by the KeyValueBase getters, including null.
 */
package app.ads.client;

public final class KeyValuePair
        extends KeyValueBase
{
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }


    @Override
    public final String getKey()
    {
        return this.key;
    }

    @Override
    public final String getValue()
    {
        return this.value;
    }
}
