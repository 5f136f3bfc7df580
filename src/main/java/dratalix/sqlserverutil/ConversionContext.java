package dratalix.sqlserverutil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedAction;

public abstract class ConversionContext
{

	private static String footprint = "$Revision: #3 $";

	final static char[] EMPTY_CHARS = new char[0];

	final static byte[] EMPTY_BYTES = new byte[0];

	public final static String EMPTY_STRING = "";

	static boolean strict;

	static public String defaultName = "";
	
	protected int chunkSize;
	private static int DEFAULT_BUFFER_SIZE = 256;
    protected byte[] byteBuffer;
    protected char[] charBuffer;
	private static java.util.Properties translitProperties;
	
	protected Coder cachedCoder;
	protected Coder cachedHelper;
	
	/**
	 * Every construction rereads the system property into a shared static, so setting it to
	 * "false" affects all contexts.
	 */
	public ConversionContext()
	{
		try
		{
			strict = true;
			AccessController.doPrivileged(new PrivilegedAction()
			{
				@Override
				public Object run()
				{
					String s = System.getProperty("allowExceptionForInvalidEncodedData");
					if (s != null && s.equalsIgnoreCase ("false"))
					{
						strict = false;
					}
					return null;
				}
			});
		}
		catch (Throwable e)
		{
		}
		this.chunkSize = 256;
		this.byteBuffer = EMPTY_BYTES;
		this.charBuffer = EMPTY_CHARS;
		this.cachedCoder = null;
		this.cachedHelper = null;
	}
	
	public abstract boolean isFixedWidth();
	
	public abstract int getMaxByteCount();

	public abstract int getMinByteCount();
	
	public abstract int encodeChars(char[] string, int srcOff, int len, byte[] x, int rawOff) throws UtilException;
	
	public abstract byte[] encode(String string) throws UtilException;
	
	public abstract byte[] encodeWithLength(String string, int[] bytesRead) throws UtilException;

	public abstract void decodeStream(InputStream in, int len, OutputStream out) throws UtilException;

	public abstract void encodeStream(Reader in, int len, OutputStream out) throws UtilException;

	public abstract String decode(byte[] x, int xOff, int len) throws UtilException;
	
	public abstract int decodeInto(byte[] x, int xOff, int len, char[] target, int tOff) throws UtilException;
	
	public abstract Reader openReader(InputStream in) throws UtilException;
	
	public abstract InputStream openInputStream(InputStream rawStream, int rawLen) throws UtilException;
	
	public void initialize()
	{
	    ensureCapacity(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Sized for the worst-case bytes per char; a max count of 0 is treated as 1. The buffer only
	 * grows.
	 */
	public void ensureByteCapacity(int nChars)
	{
		int maxByteCount = getMaxByteCount();
		if (maxByteCount == 0)
			maxByteCount = 1;
		if (maxByteCount * nChars > byteBuffer.length)
			byteBuffer = new byte[maxByteCount * nChars];
	}

	/**
	 * The buffer is sized by the minimum byte count times nChars, with 0 treated as 1. It only
	 * grows.
	 */
	public void ensureCharCapacity(int nChars)
	{
		if (nChars > charBuffer.length)
		{
			int minByteCount = getMinByteCount();
			if (minByteCount == 0)
				minByteCount = 1;
			charBuffer = new char[minByteCount * nChars];
		}
	}

	public void ensureCapacity(int nChars)
	{
		ensureCharCapacity(nChars);
		ensureByteCapacity(nChars);
	}

	public byte[] getByteBuffer()
	{
		return byteBuffer;
	}

	/**
	 * Rounds up to a multiple of 256: minLen 300 gives 512, and 256 stays 256.
	 */
	public byte[] ensureByteBuffer(int minLen)
	{
		if (byteBuffer.length < minLen)
			byteBuffer = new byte[(minLen + 255) & 0xFFFFFF00]; 	// Round up to next 256 byte multiple
		return byteBuffer;
	}

	/**
	 * Keeps the text before the first space, tab or '#', so inline comments in property values are
	 * dropped.
	 */
	private static String stripTrailer(String s)
	{
		int i;
		i = s.indexOf(' ');
		if (i != -1)
			s = s.substring(0, i);
		i = s.indexOf('\t');
		if (i != -1)
			s = s.substring(0, i);
		i = s.indexOf('#');
		if (i != -1)
			s = s.substring(0, i);
		return s;
	}

	/**
	 * An empty string counts as all digits.
	 */
	private static boolean isAllDigits(String s)
	{
		int l = s.length();
		for (int i = 0; i < l; i++)
		{
			char c = s.charAt(i);
			if (c < '0')
				return false;
			if (c > '9')
				return false;
		}
		return true;
	}

	/**
	 * The properties are loaded lazily once and held in a static with no synchronization. Names
	 * are resolved as alias, then CP or digit normalization, then the name and type lookups.
	 */
	public static ConversionContext create(String translitName, java.util.Properties props) throws UtilException
	{
		ConversionContext xlt;
		if (translitProperties == null)
		{
			translitProperties = new ResourceLoader(new PackageFootprint().getClass(), "transliteration.properties").loadProperties();
		}
		String s;
		// Check for VMMS932 before alias handling; fall back to plain 932 if MS932 is unavailable
		if (translitName.equalsIgnoreCase("VMMS932"))
		{
			try
			{
				return new CharsetCodec("MS932");
			}
			catch (UtilException ex)
			{
				// When MS932 is unavailable, continues with "932", which later becomes "Cp932".
				translitName = "932";
			}
		}

		// If the name is an alias, translate it to a name
		String aliasName = "translit.alias." + translitName.toUpperCase();
		s = translitProperties.getProperty(aliasName);
		if (s != null)
			translitName = stripTrailer(s);
		else if (translitName.startsWith("CP"))
		{
			// Normalize the CP prefix
			translitName = "Cp" + translitName.substring(2);
		}
		// Purely numeric names get a Cp prefix
		else if (isAllDigits(translitName))
			translitName = "Cp" + translitName;

		// Set default access type. All defaults are VM except ASCII, UCS2 and UTF8
		String accessType;

		accessType = "VM";
		if (translitName.equals("ASCII"))
			accessType = "ASCII";
		if (translitName.equals("UCS2"))
			accessType = "UCS2";
		if (translitName.equals("UTF8"))
			accessType = "UTF8";

			String driverName = "translit.name." + translitName;
		String driverType = "translit.type." + translitName;
		String driver = translitProperties.getProperty(driverName);
		String access = translitProperties.getProperty(driverType);
		if (driver == null)
			driver = translitName;
		if (access == null)
			access = accessType;

		// An explicit translit.type entry overrides the default access type chosen above.
		if ("TABLE".equalsIgnoreCase(access))
		{
			String tableFile = driver + ".t";
			return new TableCodec(tableFile);
		}
		else if ("ICU_TABLE".equalsIgnoreCase(access))
		{
			String tableFile = driver + ".t";
			return new IcuTableCodec( tableFile);
		}
		else if ("CLASS".equalsIgnoreCase(access))
		{
			// Only the CLASS branch reaches the final return; every other branch returns or throws
			// directly.
			try
			{
				Class theClass = Class.forName(driver);
				xlt = (ConversionContext) theClass.newInstance();
			}
			catch (ClassNotFoundException e)
			{
				throw new UtilException(1006, driver);
			}
			catch (Exception e)
			{
				throw new UtilException(1010, driver);
			}
		}
		else if ("FORCEVM".equalsIgnoreCase(access))
		{
			// Forces use of CharsetCodec, bypassing the SUNIO-as-table detection steps
			return new CharsetCodec(driver);
		}
		else if ("VM".equalsIgnoreCase(access))
		{
			// Check AllowVM as sunIO
			String allowVmAsSunIo = props.getProperty("ALLOWVMASSUNIO");
			// A connection property of true or false decides the codec; any other value falls
			// through to the transliteration setting.
			if (allowVmAsSunIo != null)
			{
				if (allowVmAsSunIo.equalsIgnoreCase("true"))
				{
					return createWithFallback(driver, translitProperties);
				}
				else if (allowVmAsSunIo.equalsIgnoreCase("false"))
				{
					return new CharsetCodec(driver);
				}
			}
			allowVmAsSunIo = translitProperties.getProperty("AllowVMasSUNIO");

			// No connection property decided it, so use the transliteration setting
			if ((allowVmAsSunIo != null) && "TRUE".equalsIgnoreCase(allowVmAsSunIo))
			{
				return createWithFallback(driver, translitProperties);
			}
			return new CharsetCodec(driver);
		}
		else if ("SUNIO".equalsIgnoreCase(access))
		{
			String allowSunIoAsTable = translitProperties.getProperty("AllowSUNIOasTABLE");
			if (allowSunIoAsTable != null && !"TRUE".equalsIgnoreCase(allowSunIoAsTable))
			{
				return new CharsetCodec(driver);
			}		
			return createSunIo(driver, translitProperties);
		}
		else if ("ASCII".equalsIgnoreCase(access))
		{
			return (new AsciiCodec());
		}
		else if ("UCS2".equalsIgnoreCase(access))
		{
			return (new UnicodeCharset());
		}
		else if ("UTF8".equalsIgnoreCase(access))
		{
			return (new CharsetCodec("UTF-8"));
		}		
		else
			throw new UtilException(1004);
		return xlt;
	}

	/**
	 * Any failure building the SunIo codec drops back to CharsetCodec for the same driver.
	 */
	private static ConversionContext createWithFallback(String driver, java.util.Properties props) throws UtilException
	{
		try
		{
			return createSunIo(driver, props);
		}
		catch (Exception e)
		{
			return new CharsetCodec(driver);
		}
	}
		
	private static ConversionContext createSunIo(String driver, java.util.Properties props) throws UtilException 
	{
		
		// Check the cache first
		ConversionContext xlt = TableCodec.getCachedTable(driver);
		if (xlt != null)
			return xlt;
		
		xlt = new CharsetCodec(driver);
		
		// Now determine if we should convert this to a Table
		String allowSunIoAsTable = props.getProperty("AllowSUNIOasTABLE");
		// A missing setting allows table conversion; only a value other than TRUE forbids it.
		if (allowSunIoAsTable == null )
		{
			// If it is not set, then default to true.
		}
		else
		{
			if (!"TRUE".equalsIgnoreCase(allowSunIoAsTable))
			{
				// A directive was made to disallow this, simply return the raw SUNIO object
				return xlt;
			}
		}

		// Only do this for single byte code pages
		if (xlt.getMaxByteCount() != 1)
			return xlt;

		// Translate all possible byte values to chars and use that as the table
		byte b[] = new byte[256];
		
		for(int i=0 ; i<256 ; i++)
			b[i] = (byte)i;

		char[] chars = xlt.decode(b,0,b.length).toCharArray();
		// Convert '?' to a byte to use as the replacement
		byte replacement = xlt.encode("?")[0];
		// and return a converter that uses the extracted values
		return new TableCodec(driver, chars, replacement);
	}
			
	/**
	 * Construct a coder object to be used for conversion
	 *
	 */
	protected abstract Coder createCoder() throws UtilException;

	public Coder getCoder() throws UtilException
	{
		// Each cached coder goes to one caller only; later or nested calls get a fresh one from
		// createCoder.
		synchronized(this)
		{
			if (cachedCoder == null)
				return createCoder();
			// Delete the coder from the cache so coder doesn't get reused in recursive calls
			Coder coder = cachedCoder;
			cachedCoder = null;
			return coder;
		}
	}

}
