/*
 * Loads a resource named relative to a class into a Properties object. openStream fetches the
 * stream through KeyStoreFiles.resourceStream inside AccessController.doPrivileged. Because the
 * action's return value is ignored, the stream comes back through the resourceStream field, and
 * the method is synchronized so concurrent callers do not swap results. loadProperties treats a
 * null stream, a read error and a failed privileged action alike. Each throws UtilException code
 * 1028 with the package name, a dot and the resource name. Any stream it opened is closed in the
 * finally block, ignoring close errors.
 */
package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

public class ResourceLoader
{
    private Class resourceClass;
    private String resourceName;
    private InputStream resourceStream;

    public ResourceLoader(Class clz, String name)
    {
        resourceClass = clz;
        resourceName = name;
    }

    public Properties loadProperties()
        throws UtilException
    {
        InputStream in = null;
        try
        {
            if((in = openStream()) == null)
                throw new UtilException(1028, (new StringBuilder()).append(resourceClass.getPackage().getName()).append(".").append(resourceName).toString());
            Properties p = new Properties();
            p.load(in);
            return p;
        }
        catch(IOException ioe)
        {
            throw new UtilException(1028, (new StringBuilder()).append(resourceClass.getPackage().getName()).append(".").append(resourceName).toString());
        }
        catch(PrivilegedActionException pae)
        {
            throw new UtilException(1028, (new StringBuilder()).append(resourceClass.getPackage().getName()).append(".").append(resourceName).toString());
        }
        finally
        {
            if(in != null)
                try {
                    in.close();
                }
                catch(IOException ioe) { }
        }

    }

    public synchronized InputStream openStream()
        throws PrivilegedActionException
    {
        AccessController.doPrivileged(new PrivilegedExceptionAction() {

            @Override
            public Object run()
            {
                resourceStream = KeyStoreFiles.resourceStream(resourceClass, resourceName);
                return null;
            }

        });
        return resourceStream;
    }

    private static String footprint = "$Revision: #2 $";

}
