package dratalix.classloader;

/**
 * Supplies the native security interface class from the JVM's shared (system) class loader. A
 * JNI library binds to one class loader per JVM, so a driver loaded by another loader uses the
 * shared loader's class. getNativeClass gives null where the driver was itself loaded by the shared
 * loader, or where that loader cannot see the class: the caller then links the class directly.
 */
public class SharedLoaderHolder
{
	private static String footprint = "$Revision: #1 $";

	private static final String NATIVE_CLASS = "dratalix.sqlserverutil.UtilType2DLLInterface";

	private static SharedLoaderHolder shared;

	private Class nativeClass;

	private boolean resolved;

	public static synchronized SharedLoaderHolder getShared()
	{
		if (shared == null)
			shared = new SharedLoaderHolder();
		return shared;
	}

	/**
	 * Looked up once; the same Class is returned for every later call.
	 */
	public synchronized Class getNativeClass()
	{
		if (!resolved)
		{
			// resolved is set before the lookup, so a failed lookup is not retried and every later
			// call returns the same null.
			resolved = true;
			ClassLoader sharedLoader = ClassLoader.getSystemClassLoader();
			// Where this class was itself loaded by the system loader, no lookup is made and null
			// is returned, so the caller links the class directly.
			if (sharedLoader != null && sharedLoader != SharedLoaderHolder.class.getClassLoader())
			{
				try
				{
					// With initialize false the class is loaded and linked here, but its static
					// initializer is not run.
					nativeClass = Class.forName(NATIVE_CLASS, false, sharedLoader);
				}
				catch (ClassNotFoundException | LinkageError | SecurityException e)
				{
					nativeClass = null;
				}
			}
		}
		return nativeClass;
	}
}
