package dratalix.sqlserverutil;

/**
 * JNI bridge to the operating system's security library, which makes the authentication tokens
 * of the logged-on user. init loads the named native library; the native methods go straight to
 * it. Where the library is absent, init throws an UnsatisfiedLinkError.
 */
public class UtilType2DLLInterface
{
	private static String footprint = "$Revision: #1 $";

	private String libraryName;

	/**
	 * The name is kept before loading, so that a failure can name the library. The platform adds
	 * its own prefix and suffix (e.g. name.dll).
	 */
	public void init(String libName)
	{
		libraryName = libName;
		if (libName == null)
			throw new UnsatisfiedLinkError("no native security library named");
		// A later init with another name replaces libraryName, even if its load then fails.
		System.loadLibrary(libName);
	}

	public String getLibraryName()
	{
		return libraryName;
	}

	/**
	 * The returned handle is the first argument of every other native method.
	 */
	public native long nativeCreate();

	public native void nativeInitialize2(long handle, String logPrefix, int exposureLevel);

	public native void nativeInitialize3(long handle, String logPrefix, int exposureLevel, String user, String password, String domain);

	public native byte[] nativeGetSecurityToken2(long handle, byte[] serverToken, int options);

	public native void nativeCleanup(long handle);
}
