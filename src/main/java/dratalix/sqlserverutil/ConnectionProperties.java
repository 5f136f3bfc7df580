package dratalix.sqlserverutil;

/**
 * HttpProxyTunnel sends proxy credentials only when getUser is non-empty.
 */
public interface ConnectionProperties
{
    public abstract char[] getUser();
    public abstract char[] getPassword();
}
