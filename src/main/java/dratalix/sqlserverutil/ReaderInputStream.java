package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

//InputStream over a Reader that returns each char as two bytes,
//high byte first.
public class ReaderInputStream extends InputStream {
  private static String footprint="$Revision: #1 $";
	private Reader        r;
 	boolean highByteNext=true;
	boolean markedHighByteNext=false;
	int lastChar;
	int markedLastChar;
 	
	public ReaderInputStream (Reader r) 	{
		this.r = r;
	}
    
    public int available() throws IOException 	{
    	// Counts only the low byte still pending from the last char. Chars waiting in the reader
    	// are not counted.
    	return highByteNext? 0 : 1;
    } 	
    
    public synchronized void close() throws IOException 	{
    	r.close();
    } 
    
    public synchronized void mark(int readLimit) 	{
    	markedHighByteNext=highByteNext;
    	markedLastChar=lastChar;
    	try {
			// Each char yields two bytes, so the byte limit is halved and rounded up: readLimit 5
			// becomes 3 chars. An IOException from the reader is ignored here.
			r.mark((readLimit+1)/2);
		} catch (IOException ignore) {}
    } 
    
    
    public boolean markSupported() {
    	return r.markSupported();
    } 
    public synchronized int read() throws IOException 	{
    	if(highByteNext){
			lastChar = r.read();
			if(lastChar == -1) return -1;
			highByteNext=false;
			return (lastChar>>8)&0x00FF;
		}
		highByteNext=true;
		return lastChar&0x00FF;
	}

    /**
     * If the mark was set between the two bytes of a char, the low byte of that char is
     * returned next.
     */
    public synchronized void reset() throws IOException 	{
    	r.reset();
    	highByteNext=true;
    	if(!markedHighByteNext){
			lastChar=markedLastChar;
			highByteNext=false;
		} 
    } 
}
