/*
 * Small static helpers that create, resize, fill and reverse byte arrays in place or as new
 * copies.
 */
package dratalix.sqlserverutil;

import java.util.Arrays;

public class ByteUtils
{private static String footprint="$Revision: #2 $";
  static public byte[] create(int size, int defaultValue) { // creates an array filled w/a default value
		// A non-positive size gives null, not an empty array.
		if (size <= 0) return null;    
		byte[] ba = new byte[size];
		fill(ba, defaultValue);
		return ba;
	}
  
	static public  byte[] resize(byte ba[], int size) {
		// Returns a new array, truncated or zero-padded to size; null or a negative size returns
		// the input unchanged.
		if ((ba == null) || (size < 0)) return ba;
		byte[] nba = new byte[size];
		System.arraycopy(ba, 0, nba, 0, Math.min(ba.length, size));
		return nba;
	}
    
  static public void fill(byte[] ba, int defaultValue) {
		if (ba == null) return;
		Arrays.fill(ba, (byte)defaultValue);
	}
  static public void reverse(byte[] ba) {
     for (int i=0, j=ba.length-1; i < ba.length/2; i++,j--) {
       byte tmp = ba[i];
       ba[i] = ba[j];
       ba[j] = tmp;
     }
  }
}
