/*
 * Declares a random-access byte store addressed by long positions, where single bytes or ranges
 * are written and read at a position. The data is also exposed through InputStream and
 * OutputStream views. The store can be reset with a mode, cleared, resized with setLength,
 * released with or without its pages, and measured with size.
 */
package dratalix.sqlserverutil;

import java.io.InputStream;
import java.io.OutputStream;

public abstract interface UtilTempBuffer
{
  public static String footprint = "$Revision: #1 $";
  
  public abstract int writeByteAt(long position, byte value)
    throws UtilException;
  
  public abstract int writeBytesAt(long position, byte[] data, int offset, int length)
    throws UtilException;
  
  public abstract byte readByteAt(long position)
    throws UtilException;
  
  public abstract int readBytesAt(long position, byte[] data, int offset, int length)
    throws UtilException;
  
  public abstract InputStream getInputStream();
  
  public abstract OutputStream getOutputStream();
  
  public abstract void reset(int mode)
    throws UtilException;
  
  public abstract void clear()
    throws UtilException;
  
  public abstract void setLength(long length)
    throws UtilException;
  
  public abstract void release(boolean dropPages)
    throws UtilException;
  
  public abstract long size();
}
