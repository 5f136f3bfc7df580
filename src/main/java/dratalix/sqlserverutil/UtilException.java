/*
 * Checked exception whose message is looked up by numeric code in a resource bundle loaded once at
 * class initialization. The looked-up text is then filled in with MessageFormat parameters. It
 * carries the code and a connection-lost flag. toIOException turns it into an IOException, using
 * message 1046 in place of its own text when the flag is set.
 */
package dratalix.sqlserverutil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class UtilException extends Exception
{
  private static String footprint="$Revision: #1 $";
  private static UtilLocalMessages messages;
  private int errorCode;
  private boolean connectionLost;

  static
  {
    // If the bundle cannot be found, getBundle throws and class initialization fails.
    ResourceBundle rb=ResourceBundle.getBundle("dratalix.sqlserverutil.UtilLocal");
    messages=new UtilLocalMessages();
    messages.setResourceBundle(rb);
  }
  public UtilException(Exception cause, int errorCode, String name)
  {
    super(formatMessage(errorCode, name));
    this.errorCode=errorCode;
    this.initCause(cause);
  }

 public UtilException(int errorCode, String[] parms)
  {
    super(formatMessage(errorCode, parms));
    this.errorCode=errorCode;
  }

  public UtilException(int errorCode, String parm)
  {
    super(formatMessage(errorCode, parm));
    this.errorCode=errorCode;
  }
  public UtilException(int errorCode, String parm, boolean connectionLost)
  {
     super(formatMessage(errorCode, parm));
     this.connectionLost=connectionLost;
  }

  public UtilException(int errorCode)
  {
    super(formatMessage(errorCode, (String[])null));
    this.errorCode=errorCode;
  }
  public UtilException(int errorCode, boolean connectionLost)
  {
    super(formatMessage(errorCode, (String[])null));
    this.connectionLost=true;
  }
 
  /**
   * When the lookup fails, a fallback template is used with the key as {0}, giving for example
   * "...for key: 1009". If parms is null and the lookup succeeds, the message is returned without
   * MessageFormat processing.
   */
  public static   String formatMessage(int key, String[] parms)
  {
    String msg=null;
    String[] mp=parms;

    try{msg=messages.getMessage(key, parms);}
    catch (Exception ex)
    {
      // We couldn't load the resource bundle or get the message
      msg="Utility Internal Error - Could not load localized message for key: {0}";
      if (mp==null) mp=new String[1];
      mp[0]=new String();
      mp[0]=Integer.toString(key);
    }
    if (mp!=null)msg=MessageFormat.format(msg, mp);
    return msg;
  }
  public static   String formatMessage(int key, String parm)
  {
    // A null parm still makes a one-element array, so MessageFormat runs and {0} becomes "null".
    return formatMessage(key, new String[] {parm});
  }
  /**
   * A null message becomes "unknown"; the exception is returned with code 1009, not thrown.
   */
  static UtilException createError(String message) throws UtilException
  {if(message==null) message="unknown";
   return new UtilException(1009, message);
  }

  public int getCode() { return errorCode; }
  public boolean isConnectionError(){ return connectionLost;}
  public IOException toIOException()
  {
    // Connection-lost exceptions are reported through the generic message 1046 instead of their own
    // text.
    if (connectionLost)
    {
        return new IOException(messages.getMessage(1046, null));
    }
    else
    {
        // The already-formatted message is reused, and the cause is not attached to the
        // IOException.
        return new IOException(this.getMessage());
    }
  }

}
