/*
 * Declares a get method that returns a T and may throw a Commons Lang ConcurrentException.
 */
package dratalix.sqlserver.externals.org.apache.commons.lang3.concurrent;

import org.apache.commons.lang3.concurrent.ConcurrentException;

public abstract interface ConcurrentInitializer<T>
{
  public abstract T get()
    throws ConcurrentException;
}
