/*
 * Declares a single accessor that returns a java.lang.reflect.Type.
 */
package dratalix.sqlserver.externals.org.apache.commons.lang3.reflect;

import java.lang.reflect.Type;

public abstract interface Typed<T>
{
  public abstract Type getType();
}
