/*
 * Declares one method that returns a java.text.Format for a name, an argument string and a Locale.
 */
package dratalix.sqlserver.externals.org.apache.commons.lang3.text;

import java.text.Format;
import java.util.Locale;

public abstract interface FormatFactory
{
  public abstract Format getFormat(String name, String arguments, Locale locale);
}
