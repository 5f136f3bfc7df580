/*
 * Declares an abstract holder exposing an array of values, its size, an offset and reset.
 */
package dratalix.jdbc.sqlserverbase;

public abstract class ObjectArrayData extends BaseData {
  public abstract Object[] getValues();
  
  public abstract int size();
  
  public abstract int getOffset();
  
  public abstract void reset();
}
