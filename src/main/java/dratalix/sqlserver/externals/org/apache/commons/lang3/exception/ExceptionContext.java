/*
 * Declares a context of labelled values for exceptions. Values are added or set under a String
 * label, and can be read back as a list or as the first value for a label. The context can also be
 * listed as a set of labels or as label–value Pairs, and merged into a message built from a base
 * message.
 */
package dratalix.sqlserver.externals.org.apache.commons.lang3.exception;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public abstract interface ExceptionContext
{
  public abstract ExceptionContext addContextValue(String label, Object value);
  
  public abstract ExceptionContext setContextValue(String label, Object value);
  
  public abstract List<Object> getContextValues(String label);
  
  public abstract Object getFirstContextValue(String label);
  
  public abstract Set<String> getContextLabels();
  
  public abstract List<Pair<String, Object>> getContextEntries();
  
  public abstract String getFormattedExceptionMessage(String baseMessage);
}
