package dratalix.sqlserverutil;

/**
 * HttpProxyTunnel sends proxy credentials only when getProxyUser2 is non-empty.
 */
public interface ConnectionProperties
{
    public abstract char[] getProxyUser2();
    public abstract char[] getProxyPassword2();
}
