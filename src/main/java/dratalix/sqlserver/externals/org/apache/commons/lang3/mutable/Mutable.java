/*
 * Declares a holder for a value of type T, with a getter and a setter.
 */
package dratalix.sqlserver.externals.org.apache.commons.lang3.mutable;

public abstract interface Mutable<T>
{
  public abstract T getValue();
  
  public abstract void setValue(T value);
}
