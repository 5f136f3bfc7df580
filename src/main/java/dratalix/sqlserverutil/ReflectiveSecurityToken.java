/*
 * Runs the same native token flow as a direct library binding, but every call reaches the native
 * class by reflection on a class passed to the constructor. The constructor builds an instance,
 * reads getLibraryName, calls init with the DLL name, gets a handle from nativeCreate and then
 * initializes it with or without credentials; processToken and dispose reuse that instance and
 * handle. Reflection problems map to 1048, exceptions thrown inside an invoked method to 1049 or
 * 1070, and other failures to 1035, or 1000 in dispose.
 */
package dratalix.sqlserverutil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

public class ReflectiveSecurityToken extends AbstractSecurityTokenProvider {

 private static String footprint = "$Revision: #1 $";

 /**
  * Static, so each construction replaces the class that all existing instances use, while
  * nativeInstance and nativeHandle stay per object.
  */
 static Class nativeClass = null;
 Object nativeInstance = null;

 protected long nativeHandle = 0;

 public ReflectiveSecurityToken(Class proxyClass, String logPrefix, int exposureLevel, String dllName, String user, String password, String domain) throws UtilException {
  super(logPrefix);
  nativeClass = proxyClass;

  try {
   nativeInstance = nativeClass.newInstance();
  } catch (Exception e) {
   throw new UtilException(1048, e.getClass().getName());
  }

  String libraryName;
  try {
   // A null argument array means no parameters for both getMethod and invoke.
   Method nativeMethod = nativeClass.getMethod("getLibraryName", null);
   libraryName = (String) nativeMethod.invoke(nativeInstance, null);
  } catch (Exception e) {
   throw new UtilException(1048, e.getClass().getName());
  }

  try {
   Method nativeMethod = nativeClass.getMethod("init", new Class[] {
    String.class
   });
   nativeMethod.invoke(nativeInstance, new Object[] {
    dllName
   });
  } catch (Exception e) {
   throw new UtilException(1037, dllName + ".dll");
  }

  try {
   Method nativeMethod = nativeClass.getMethod("nativeCreate", null);
   // The native long comes back boxed as a Long.
   nativeHandle = ((Long) nativeMethod.invoke(nativeInstance, null)).longValue();
  } catch (InvocationTargetException ite) {
   throw new UtilException(1049, "nativeCreate");
  } catch (Exception e) {
   // Lookup and access failures are told apart from other exceptions by isReflectionFailure.
   if (ReflectiveSecurityToken.isReflectionFailure(e))
    throw new UtilException(1048, e.getClass().getName());
   else
    throw new UtilException(1035, e.getMessage());
  }

  try {
   if (user != null && password != null && domain != null) {
    Method nativeMethod = nativeClass.getMethod("nativeInitialize3", new Class[] {
     Long.TYPE, String.class, Integer.TYPE, String.class, String.class, String.class
    });
    // Primitives are boxed to match the Long.TYPE and Integer.TYPE signature, and each credential
    // is passed as a new String.
    nativeMethod.invoke(nativeInstance, new Object[] {
     new Long(nativeHandle), logPrefix, new Integer(exposureLevel), new String(user), new String(password), new String(domain)
    });
   } else {
    Method nativeMethod = nativeClass.getMethod("nativeInitialize2", new Class[] {
     Long.TYPE, String.class, Integer.TYPE
    });
    nativeMethod.invoke(nativeInstance, new Object[] {
     new Long(nativeHandle), logPrefix, new Integer(exposureLevel)
    });
   }
  } catch (InvocationTargetException ite) {
   throw new UtilException(1049, "nativeInitialize2");
  } catch (Exception e) {
   if (ReflectiveSecurityToken.isReflectionFailure(e))
    throw new UtilException(1048, e.getClass().getName());
   else
    throw new UtilException(1035, e.getMessage());
  }

 }

 @Override
 public byte[] processToken(byte serverToken[]) throws UtilException {
  try {
   final int options = 2079;
   // The method is looked up again on every call.
   Method nativeMethod = nativeClass.getMethod("nativeGetSecurityToken2", new Class[] {
    Long.TYPE, byte[].class, Integer.TYPE
   });
   return (byte[]) nativeMethod.invoke(nativeInstance, new Object[] {
    new Long(nativeHandle), serverToken, new Integer(options)
   });
  } catch (InvocationTargetException ite) {
   String errorMessage;
   // Uses the message of a wrapped Exception cause when there is one, otherwise the wrapper's own
   // message.
   if (ite.getCause() instanceof java.lang.Exception)
    errorMessage = ite.getCause().getMessage();
   else
    errorMessage = ite.getMessage();
   throw new UtilException(1070, errorMessage);
  } catch (Exception e) {
   if (ReflectiveSecurityToken.isReflectionFailure(e))
    throw new UtilException(1048, e.getClass().getName());
   else
    throw new UtilException(1035, e.getMessage());
  }
 }

 @Override
 public void dispose() throws UtilException {
  try {
   Method nativeMethod = nativeClass.getMethod("nativeCleanup", new Class[] {
    Long.TYPE
   });
   nativeMethod.invoke(nativeInstance, new Object[] {
    new Long(nativeHandle)
   });
  } catch (InvocationTargetException ite) {
   throw new UtilException(1049, "nativeCleanup");
  } catch (Exception e) {
   if (ReflectiveSecurityToken.isReflectionFailure(e))
    throw new UtilException(1048, e.getClass().getName());
   else
    throw new UtilException(1000, e.getMessage());
  }
 }

 /**
  * True for the checked exceptions raised while finding, loading, instantiating or accessing a
  * class or method; anything else, such as IllegalArgumentException, counts as a call failure.
  */
 static boolean isReflectionFailure(Exception e) {
  return (e instanceof ClassNotFoundException) || (e instanceof IllegalAccessException) || (e instanceof InstantiationException) || (e instanceof MalformedURLException) || (e instanceof NoSuchMethodException);
 }
}
