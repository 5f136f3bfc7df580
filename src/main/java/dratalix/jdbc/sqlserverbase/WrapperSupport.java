package dratalix.jdbc.sqlserverbase;

/**
 * The java.sql.Wrapper test and unwrap shared by the driver's JDBC objects. Both are decided
 * against the object the application holds (the wrapper), not against a delegate behind it.
 */
public final class WrapperSupport
{
  private static String footprint = "$Revision: #1 $";

  private WrapperSupport()
  {
  }

  /**
   * True if the object is an instance of the interface (or class) asked for.
   */
  public static boolean isWrapperFor(Class<?> iface, Object o)
  {
    // A null iface gives false rather than NullPointerException.
    return iface != null && iface.isInstance(o);
  }

  /**
   * Returns the object itself as the requested type, or null if it is not one; callers turn
   * null into their "cannot unwrap" SQLException.
   */
  public static Object unwrap(Class<?> iface, Object o)
  {
    // A null iface therefore gives null too.
    return isWrapperFor(iface, o) ? o : null;
  }
}
