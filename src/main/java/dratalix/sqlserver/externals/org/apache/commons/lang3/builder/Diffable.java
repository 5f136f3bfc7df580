/*
 * Declares one method that compares this object with another of type T and returns a Commons Lang
 * DiffResult.
 */
package dratalix.sqlserver.externals.org.apache.commons.lang3.builder;

import org.apache.commons.lang3.builder.DiffResult;

public interface Diffable<T>
{
  public abstract DiffResult diff(T other);
}
