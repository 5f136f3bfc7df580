/*
 * Base for security-token providers that passes the log prefix to SecurityToken and leaves
 * processToken and dispose abstract for subclasses to implement.
 */
package dratalix.sqlserverutil;

public abstract class AbstractSecurityTokenProvider extends SecurityToken {

 private static String footprint = "$Revision: #1 $";

 public AbstractSecurityTokenProvider(String logPrefix) throws UtilException {
  super(logPrefix);
 }

 @Override
 public abstract byte[] processToken(byte[] serverToken) throws UtilException;

 @Override
 public abstract void dispose() throws UtilException;
}
