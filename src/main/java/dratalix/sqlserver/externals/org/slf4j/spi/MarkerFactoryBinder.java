/*
 * Declares access to an SLF4J IMarkerFactory, plus a method that returns a String.
 */
package dratalix.sqlserver.externals.org.slf4j.spi;

import org.slf4j.IMarkerFactory;

public abstract interface MarkerFactoryBinder
{
  public abstract IMarkerFactory getMarkerFactory();
  
  public abstract String getMarkerFactoryClassStr();
}
