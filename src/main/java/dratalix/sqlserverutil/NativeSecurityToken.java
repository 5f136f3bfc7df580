/*
 * Gets security tokens from a native library through UtilType2DLLInterface. The constructor loads
 * the named library, creates a native handle and initializes it with or without explicit
 * credentials; processToken passes a server token to that handle and returns the reply token, and
 * dispose releases the handle. Load failures and native failures map to separate UtilException
 * codes.
 */
package dratalix.sqlserverutil;

import dratalix.sqlserverutil.UtilType2DLLInterface;

public class NativeSecurityToken extends AbstractSecurityTokenProvider {

 private static String footprint = "$Revision: #1 $";

 UtilType2DLLInterface nativeLibrary;
 protected long nativeHandle = 0;

 public NativeSecurityToken(String logPrefix, int exposureLevel, String dllName, String username, String password, String domain) throws UtilException {
  super(logPrefix);

  try {
   nativeLibrary = new UtilType2DLLInterface();
   nativeLibrary.init(dllName);
  } catch (java.lang.Error e) {
   // A linkage Error while loading becomes error 1037 with the library name plus ".dll".
   throw new UtilException(1037, nativeLibrary.getLibraryName() + ".dll");
  }

  try {
   nativeHandle = nativeLibrary.nativeCreate();
   // Credentials go to nativeInitialize3 only when all three are non-null; any null uses
   // nativeInitialize2 instead.
   if (username != null && password != null && domain != null)
    nativeLibrary.nativeInitialize3(nativeHandle, logPrefix, exposureLevel, username, password, domain);
   else
    nativeLibrary.nativeInitialize2(nativeHandle, logPrefix, exposureLevel);
  } catch (Exception e) {
   throw new UtilException(1035, e.getMessage());
  } catch (java.lang.Error e) {
   throw new UtilException(1035, e.toString());
  }
 }

 @Override
 public byte[] processToken(byte serverToken[]) throws UtilException {
  try {
   return nativeLibrary.nativeGetSecurityToken2(nativeHandle, serverToken, 2079);

  } catch (Exception e) {
   String errorMessage;
   // Prefers the message of a wrapped Exception cause over the outer exception's own message.
   if (e.getCause() instanceof java.lang.Exception)
    errorMessage = e.getCause().getMessage();
   else
    errorMessage = e.getMessage();
   throw new UtilException(1070, errorMessage);
  }
 }

 @Override
 public void dispose() throws UtilException {
  try {
   nativeLibrary.nativeCleanup(nativeHandle);
  } catch (Exception e) {
   throw new UtilException(1000, e.getMessage());
  }
 }
}
