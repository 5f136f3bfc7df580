/*
 * Declares date parsing in three forms. The plain form throws ParseException. The ParsePosition
 * form returns a Date. The third form fills a given Calendar and returns a boolean. It also
 * exposes the pattern, TimeZone and Locale in use, and parseObject variants that return Object.
 */
package dratalix.sqlserver.externals.org.apache.commons.lang3.time;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract interface DateParser
{
  public abstract Date parse(String source)
    throws ParseException;
  
  public abstract Date parse(String source, ParsePosition pos);
  
  public abstract boolean parse(String source, ParsePosition pos, Calendar calendar);
  
  public abstract String getPattern();
  
  public abstract TimeZone getTimeZone();
  
  public abstract Locale getLocale();
  
  public abstract Object parseObject(String source)
    throws ParseException;
  
  public abstract Object parseObject(String source, ParsePosition pos);
}
