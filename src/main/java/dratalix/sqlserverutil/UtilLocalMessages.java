/*
 * Looks up message text in a ResourceBundle set through setResourceBundle, using the decimal form
 * of the message ID as the key.
 */
package dratalix.sqlserverutil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class UtilLocalMessages
{
  private static String footprint = "$Revision: #7 $";
  protected ResourceBundle resourceBundle;
  
  public void setResourceBundle(ResourceBundle inBundle)
  {
    resourceBundle = inBundle;
  }
  
  public String getMessage(int messageID, String[] args)
    throws MissingResourceException
  {
    // Requires setResourceBundle first. For example, ID 1002 looks up the key 1002, and a missing
    // key raises MissingResourceException.
    return resourceBundle.getString(Integer.toString(messageID));
  }
}
