/*
 * Static helpers that pick the shared class creator and build connections and URL parsers for a
 * named driver. The static initializer reads DDTEK.includeFinalizers once, at class load, and
 * stores either a FinalizerClassCreator or a DefaultClassCreator in classCreator. newConnection
 * then asks that creator for a bare connection and attaches a protocol object found by reflection
 * from a class name built from the driver name. loadUrlParser finds its parser the same way.
 */
package dratalix.jdbc.sqlserverbase;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class DriverUtil
{
  private static String footprint = "$Revision: #4 $";

  /**
   * Public and mutable; the static initializer below sets it once at class load.
   */
  public static BaseClassCreator classCreator = null;

  public DriverUtil()
  {
  }

  /**
   * Any failure, a SecurityException for example, is caught and turned into null, so the
   * initializer then keeps finalizers on.
   */
  private static String getProperty(final String name) {
    try {
      return (String) AccessController.doPrivileged(
        new PrivilegedAction()
      {
        @Override
        public Object run()
        {
          return System.getProperty(name);
        }
      });
    }
    catch (Throwable localThrowable)
    {
      return null;
    }
  }

  // Finalizing wrappers are used unless DDTEK.includeFinalizers is set to FALSE.
  static
  {
    boolean flag = true;

    String str = getProperty("DDTEK.includeFinalizers");

    if ((str != null) && (str.equalsIgnoreCase("FALSE"))) {
      flag = false;
    }

    if (flag)
      classCreator = new FinalizerClassCreator();
    else
      classCreator = new DefaultClassCreator();
  }

  protected static String getDriverName(BaseDriver paramBaseDriver)
  {
    // The driver's toString text is cut down with extractName; "dratalix.jdbc.foo.FooDriver" gives
    // "Foo".
    return extractName(paramBaseDriver.toString(), "Driver");
  }

  protected static BaseConnection newConnectionFor(BaseDriver paramBaseDriver) {
    return newConnection(getDriverName(paramBaseDriver));
  }

  public static BaseConnection newConnection(String driverName)
  {
    BaseConnection connection = classCreator.createConnection();
    // loadConnectionImpl returns null if the class can't be found or built;
    // LimitedReader.checkOpen treats a null protocol as unusable.
    connection.protocol = loadConnectionImpl(driverName);
    connection.driverName = driverName;
    return connection;
  }

  public static AbstractProtocol loadConnectionImpl(String driverName) {
    AbstractProtocol protocol = null;
    try {
      // The class name is built from the driver name, e.g. "Foo" gives
      // dratalix.jdbc.foo.FooImplConnection.
      Class localClass = Class.forName("dratalix.jdbc." + driverName.toLowerCase() + "." + driverName + "ImplConnection");
      // Every reflection failure is swallowed here, leaving protocol null.
      protocol = (AbstractProtocol)localClass.newInstance();
    } catch (Exception localException) {
    }
    return protocol;
  }

  public static BaseURLParser loadUrlParser(String driverName)
  {
    BaseURLParser parser = null;
    try {
      Class localClass = Class.forName("dratalix.jdbc." + driverName.toLowerCase() + "." + driverName + "URLParser");

      parser = (BaseURLParser)localClass.newInstance();
    } catch (ClassNotFoundException localClassNotFoundException) {
      // A missing driver-specific parser class falls back to the generic parser, but an
      // instantiation or access failure leaves the result null.
      parser = new BaseURLParserConnectDrivers();
    } catch (InstantiationException localInstantiationException) {
    } catch (IllegalAccessException localIllegalAccessException) {
    }
    return parser;
  }

  // Returns the text between the last '.' and the following occurrence of the suffix.
  public static String extractName(String className, String suffix)
  {
    int j = 0;
    int i = 0;
    int l = 0;
    // Walks forward one '.' at a time; for "dratalix.jdbc.foo.FooDriver" l takes 8, 13, 17, then
    // -1, leaving i at 17, so k is 18, j is 21 and the result is "Foo".
    do
    {
      i = l;
      l = className.indexOf(".", i + 1);
      if (l == -1) {
        break;
      }
    }while (true);

    int k = i + 1;
    j = className.indexOf(suffix, k);
    return className.substring(k, j);
  }

  public static boolean isNotSunSql()
  {
    return "dratalix".indexOf("sun.sql") == -1;
  }
}
