/*
 * Declares date formatting for epoch millis, Date or Calendar input. Output goes to a new String,
 * to a StringBuffer through the deprecated overloads, or to any Appendable. It also exposes the
 * pattern, TimeZone and Locale, plus a format method whose signature matches java.text.Format.
 */
package dratalix.sqlserver.externals.org.apache.commons.lang3.time;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract interface DatePrinter
{
  public abstract String format(long millis);
  
  public abstract String format(Date date);
  
  public abstract String format(Calendar calendar);
  
  @Deprecated
  public abstract StringBuffer format(long millis, StringBuffer buf);
  
  @Deprecated
  public abstract StringBuffer format(Date date, StringBuffer buf);
  
  @Deprecated
  public abstract StringBuffer format(Calendar calendar, StringBuffer buf);
  
  /**
   * The generic Appendable overloads return the caller's own buffer type B, so a StringBuilder
   * passed in comes back as a StringBuilder without a cast.
   */
  public abstract <B extends Appendable> B format(long millis, B buf);
  
  public abstract <B extends Appendable> B format(Date date, B buf);
  
  public abstract <B extends Appendable> B format(Calendar calendar, B buf);
  
  public abstract String getPattern();
  
  public abstract TimeZone getTimeZone();
  
  public abstract Locale getLocale();
  
  public abstract StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);
}
