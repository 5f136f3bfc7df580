/*
 * Declares a single method, build, that returns an object of type T.
 */
package dratalix.sqlserver.externals.org.apache.commons.lang3.builder;

public interface Builder<T>
{
  public abstract T build();
}
