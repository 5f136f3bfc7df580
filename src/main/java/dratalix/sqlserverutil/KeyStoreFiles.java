/*
 * Static helpers around java.io file and resource access; the two opening helpers return null
 * instead of throwing when the file cannot be opened, so callers must check for null.
 */
package dratalix.sqlserverutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class KeyStoreFiles
{
	public static File fileOf(String s)
	{
		return new File(s);
	}

	public static OutputStream openAppend(String s, boolean deleteOnExit)
	{
		try
		{
			return new FileOutputStream(s, true);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}

	public static InputStream resourceStream(Class cls, String name)
	{
		return cls.getResourceAsStream(name);
	}

       public static RandomAccessFile openRandomAccess(String filename, String mode)
       {
               try
               {
                       return new RandomAccessFile(filename, mode);
               }
               catch (FileNotFoundException e)
               {
               }
               // Reached only when RandomAccessFile reports FileNotFoundException, for example a
               // missing file in "r" mode.
               return null;
       }
       
}
