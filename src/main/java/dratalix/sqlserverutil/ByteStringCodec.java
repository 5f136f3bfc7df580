/*
 * Static helpers that convert between byte arrays, char arrays, strings and hex text, with no
 * shared state beyond the hex digit table. Byte-to-char conversions either read each byte as an
 * unsigned value (Latin-1 style) or read a pair of bytes as one UTF-16 char, high byte first.
 * charsToBytes writes that same two-byte layout back out, while stringToStream and
 * copyCharsToBytes keep only the low byte of each char.
 */
package dratalix.sqlserverutil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class ByteStringCodec
{private static String footprint="$Revision: #2 $";
public static final char hexDigits[] = {'0','1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


/**
 * Writes the chars through an OutputStreamWriter in the named charset and returns the collected
 * bytes. The flush is needed, or chars held in the BufferedWriter never reach the byte stream. Any
 * IOException is rethrown as UnsupportedEncodingException with the same message.
 */
static public byte[] encode(String ACharsetName,char chars[]) throws UnsupportedEncodingException  {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	OutputStreamWriter osw=new OutputStreamWriter(baos,ACharsetName);
	BufferedWriter bw = new BufferedWriter(osw);
	PrintWriter pw=null;
	try
	{
		
		bw.write(chars,0,chars.length);
		bw.flush();
	}
	catch(IOException ex)
	{
		throw new java.io.UnsupportedEncodingException(ex.getMessage());
	}
	return baos.toByteArray();
}


  static public String bytesToLatin1String(byte[] b, int length) {
    char[] cb=new char[length];
    for (int i=0; i < length; i++) {
      cb[i]=(char)((b[i])& 0xFF);
    }
    return new String(cb);
  }

  /**
   * Reads byte pairs big-endian: 0x00,0x41 gives 'A', and a length of 4 yields 2 chars.
   */
  static public String bytesToUnicodeString(byte[] b, int length) {
	  char[] cb=new char[length/2];
	  for (int i=0,j=0; i < length; i+=2) {
		  cb[j++]=(char)(//high
				  ((b[i  ])&0xFF)<<8  |
				  // low
				  ((b[i+1])& 0xFF));
	  }
	  return new String(cb);
  }
  
	public static String bytesToString(byte[] buf,int size)  {
		return toHexRange(buf, 0, size);
	}
 

	/**
	 * Each byte gives two uppercase hex digits, high nibble first, so {0x1F, (byte)0xA0} becomes
	 * "1FA0". The builder is presized to size*2.
	 */
	public static String toHexRange(byte[] buf,int start,int size)  {
		StringBuilder sb=new StringBuilder(size<<1);
		int last=start+size;
		for(int i=start;i < last;i++) {
			sb.append(hexDigits[(buf[i]>>4)&0x0F]);
			sb.append(hexDigits[(buf[i])&0x0F]);
		}
		return sb.toString();
	}

  /**
   * Gives lowercase digits for one byte; (byte)0xC3 gives "c3", because the mask drops the bits
   * that the shift sign-extends.
   */
  static public final String toHex(byte b) {
  	final char[] HEX_CHAR_TABLE= {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
  	char[] result={HEX_CHAR_TABLE[(b>>4)& 0x0F], HEX_CHAR_TABLE[(b)&0x0F] };
    return new String(result);
  }

  
  /**
   * A null string yields a null stream, and each char keeps only its low 8 bits.
   */
  static public final InputStream stringToStream(String s) {
	  InputStream in=null;
  	if (s !=null) {
  		char[] chars=s.toCharArray();
  		byte[] bytes=new byte[chars.length];
  		for(int i=0; i<chars.length; i++) {
  			bytes[i]=(byte)chars[i];
  		}
  		in=new ByteArrayInputStream(bytes);
  	}
    return in;
  }
  static public char[] bytesToChars(byte[] bytes, int offset,int sizeInChars) {
    char[] chars=new char[sizeInChars];
    for (int i=0; i < sizeInChars; i++) {
            chars[i]=(char)((bytes[offset++])& 0xFF);
    }
    return chars;
}

  /**
   * Each char becomes high byte then low byte, the layout bytesToUnicodeString reads back; 'A'
   * gives 0x00,0x41.
   */
  static public byte[] charsToBytes(char[] chars, int sourceOffset,int sizeInChars) {
    byte[] bytes=new byte[sizeInChars<<1];
    for (int i=0,j=0,offset=sourceOffset; i < sizeInChars; i++) {
    	bytes[j++]=(byte)(chars[offset  ]>>8);
    	bytes[j++]=(byte)(chars[offset++]);
    }
    return bytes;
}	
  /**
   * Writes into the caller's array, one byte per char, truncated to the low 8 bits. A sizeInChars
   * of zero or less copies nothing.
   */
  static public void copyCharsToBytes(char[] chars, int sourceOffset, byte[] bytes, int targetOffset, int sizeInChars) {
  	for (int s=sourceOffset,t=targetOffset; sizeInChars-- >0;) {
    	bytes[t++]=(byte)chars[s++];
    }
  }

}
