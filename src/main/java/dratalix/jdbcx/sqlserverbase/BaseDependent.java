package dratalix.jdbcx.sqlserverbase;

/**
 * An object handed out through a ConnectionWrapper (statement, result set, metadata) that wraps a
 * physical driver object and can be detached from it when the logical connection is closed.
 */
public interface BaseDependent
{
  /**
   * Interface fields are implicitly static and final, so this marker is a constant seen by every
   * implementation.
   */
  public static final String footprint = "$Revision: #1 $";

  /**
   * Returns the wrapped physical object, or null once the wrapper is closed or detached.
   */
  public Object getDelegate();

  /**
   * Detaches the wrapper from its physical object; from then on the wrapper acts as closed.
   */
  public void invalidate();
}
