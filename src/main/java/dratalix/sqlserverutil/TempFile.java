package dratalix.sqlserverutil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Temporary file accessed through a RandomAccessFile.
 */
public final class TempFile
{
	private static final boolean IS_WINDOWS;
	
	private static final String FILE_SEPARATOR;
	
	
	/**
	 * Both values are read once when the class loads; if os.name cannot be read, getSystemValue
	 * returns null and class loading fails.
	 */
	static
	{
		IS_WINDOWS = getSystemValue(false, "os.name").toLowerCase().contains("win");
		FILE_SEPARATOR = getSystemValue(false, "file.separator");
	}
	
	private File file;	
	private RandomAccessFile dataFile;
	
    /**
     * Gets the directory to use for temporary files, or null if none is configured.
     */
    public static String tempDir() 
    {
        // We need to get a temp directory.  We try to use the following.
        //   - DD_TEMP environment variable
        //   - "dd.io.tmpdir" system property
        //   - "java.io.tmpdir" system property
        //   - null

    	String tmpdir;
    	
        // Get temp directory from DD_TEMP environment variable.
    	tmpdir = getSystemValue(true, "DD_TEMP");
    	if (tmpdir != null)
    		return tmpdir;

        // Get temp directory from "dd.io.tmpdir" or "java.io.tmpdir" system property.
    	tmpdir = getSystemValue(false, "dd.io.tmpdir", "java.io.tmpdir");
    	if (tmpdir != null)
    		return tmpdir;
    	
		// Give up finding a temp directory.
		
    	return null;
    }

    /**
     * Returns the first non-empty value among the names, taken from environment variables or
     * system properties; returns null if none is set or the privileged lookup fails.
     */
    static String getSystemValue(final boolean fromEnv, final String... names)
    {
    	final PrivilegedAction<String> discoverTempDir = new PrivilegedAction<String>()
    	{
    		@Override
    		public String run() 
    		{				
				for (String name : names)
				{
					String value = fromEnv ? System.getenv(name) : System.getProperty(name);
					
					if (value != null && !value.isEmpty())
						return value;
				}
				
    			return null;
    		}
    	};			

    	try
    	{
    		return AccessController.doPrivileged(discoverTempDir);
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }    
    
    /**
     * Gets a temporary file for the given prefix.
     * 
     * @param sFileName the prefix that identifies the file.
     * 
     * @return An abstract java File class object.
     * 
     * @exception IOException if there is trouble accessing the requested 
     *            file.
     */
    public static File createTempFile(String sFileName) throws IOException 
    {
        File tempFile = null;
        
        try 
        {
            // Modern runtimes use File.createTempFile; otherwise the file name is chosen by
            // numbered probing.
            if (DriverVersion.isAtLeast12())
                tempFile = createSystemTempFile(sFileName);
            else    
                tempFile = createUniqueFile(sFileName);
        } 
        catch (NullPointerException e) 
        { 
            throw new IOException(); 
        }
        
        return tempFile;
    }
    
    /**
	 * Creates an empty file in the System 'java.io.tmpdir' directory using the
	 * given prefix and the default suffix. The file is deleted on exit.
	 *
	 * @param prefix
	 *            The prefix to the temporary file name.
	 * @return A temp file.
	 * @throws IOException
	 *             If the temporary file cannot be created.
	 */
	private static File createSystemTempFile(final String prefix)
			throws IOException {
		try {
			return AccessController.doPrivileged(
					new PrivilegedExceptionAction<File>() {
						@Override
						public File run() throws IOException {
							File tempDirFile = KeyStoreFiles.fileOf(System
									.getProperty("java.io.tmpdir"));
							// java.io.tmpdir is created if missing, because File.createTempFile
							// with a null directory writes there.
							if (!tempDirFile.exists()) {
								boolean dirCreated = tempDirFile.mkdirs();
								if (!dirCreated) {
									throw new UtilException(1047).toIOException();
								}
							}
							File file = File.createTempFile(prefix, null, null);
							file.deleteOnExit();
							return file;
						}
					});
		} catch (PrivilegedActionException e) {
			// run() only throws IOException, so the cast is sound.
			throw (IOException) e.getException();
		}
	}
    
    /**
     * Picks a file that does not exist yet, adding a numeric suffix to the given prefix
     * in order to ensure uniqueness of the filename.  
     * 
     * @param sFileName the prefix that identifies the file.
     * 
     * @return An abstract java File class object.
     * 
     * @exception IOException if there is trouble accessing the requested 
     *            file.
     */
    private static File createUniqueFile(String sFileName) throws IOException
    { 
        // Appends 0, 1, 2… to the name until that file does not exist. Nothing is created on disk,
        // so the name is only reserved once open() creates it.
        File tempFile = null;
        int i = 0;
        do
        {
            tempFile = new File(sFileName + Integer.toString(i++));
        } while (tempFile.exists());
        
        return tempFile;
    }

    /**
     * Open a temporary file for reading or writing.
     *  
     * @param path Path and temp prefix
     */
    public void open(String path) throws UtilException 
    {
        try 
        {
	    	// "rw" mode creates the file if it does not exist; any IOException is wrapped in an
	    	// UtilException with code 1012.
	    	file = createTempFile(path);
	    	try 
	    	{
				dataFile = (RandomAccessFile) AccessController.doPrivileged(
				    new PrivilegedExceptionAction() 
				    {			
					    @Override
					    public Object run() throws IOException 
					    {
			    	        return (new RandomAccessFile(file, "rw"));
			            }
		            }
				);
	    	} 
	    	catch(PrivilegedActionException pae) 
	    	{
	    		throw (IOException)pae.getException();
	    	}
        }
        catch (IOException e) 
        {
            throw new UtilException(1012, e.getMessage());
        }
    }
    
    /**
     * Close and delete the temporary file
     */
    public void close() throws IOException 
    {
    	// The file is deleted only after it has been closed. If close throws, the delete is
    	// skipped and file stays set.
    	try 
    	{
    		dataFile.close();
    		dataFile = null;
    		// Temporary file is deleted upon close. 
    		AccessController.doPrivileged(
    		    new PrivilegedAction() 
    		    {			
    			    @Override
    			    public Object run() 
    			    {
    	    		    file.delete();
    		    	    return null;
                    }
                }
    		);
    		file = null;
    	} 
    	catch (IOException e) 
    	{ 
    	} 
    }
    
    /**
     * Write bytes to the temporary file
     * 
     * @param position  Disk position to write
     * @param data      Data to write
     */
    public void write(long position, byte[] data) throws UtilException 
    {
        try 
        {
        	// Seek to temporary position  
        	dataFile.seek(position);
        	// write all of the data
            dataFile.write(data);
        }
        catch (IOException e) 
        {
            throw new UtilException(1013, e.getMessage());
        }
    }
    
    /**
     * Read bytes from the temporary file
     * 
     * @param position  Disk position to read
     * @param data      Internal buffer to contain read data
     */
    public void read(long position, byte[] data) throws UtilException 
    {
        try 
        {
        	dataFile.seek(position);
            // A single read call may fill less than data when the file is shorter, and the count
            // is not checked, so the tail of data keeps its old bytes.
            dataFile.read(data);
        }
        catch (IOException e) 
        {
            throw new UtilException(1014, e.getMessage());
        }
    }
    
    /**
     * Set the length of the temporary file.
     * 
     * @param length Size to set the file
     */
    public void setLength(long length) throws UtilException 
    {
        try 
        {
            dataFile.setLength(length);
        }
        catch (IOException e) 
        {
            throw new UtilException(1015, e.getMessage());
        }
    }
    
    /**
     * Calling close() again after an explicit close would dereference a null dataFile.
     */
    @Override
    protected void finalize() throws Throwable
    {
        close();
    }
}
