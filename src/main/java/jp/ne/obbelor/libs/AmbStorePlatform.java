/*
 * Static holder for the build's channel ids, shared by the whole process: each setter replaces one
 * value, and every getter returns the last value set.
 */
package jp.ne.obbelor.libs;

/**
 * The channel id and sub-channel id of this build, as PlatformActivity reads them from the
 * manifest meta-data. "0" until they are set.
 */
public class AmbStorePlatform
{
    /**
     * Both start as "0", so a read before the setters run returns that default rather than null.
     */
    private static String _channelId = "0";
    private static String _subChannelId = "0";

    /**
     * Stores the argument as given; a null here makes getChannelId return null afterwards.
     */
    public static void setChannelId(String channelId)
    {
        _channelId = channelId;
    }

    public static String getChannelId()
    {
        return _channelId;
    }

    public static void setSubChannelId(String subChannelId)
    {
        _subChannelId = subChannelId;
    }

    public static String getSubChannelId()
    {
        return _subChannelId;
    }
}
