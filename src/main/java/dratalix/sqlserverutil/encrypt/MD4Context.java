package dratalix.sqlserverutil.encrypt;

/**
 * Class to house accumulated state information from the MD4 algorithm.
 *
 * @see dratalix.sqlserverutil.encrypt.MD4
 */
public class MD4Context {
    
    //-----------------------------------------------------------------------
    // Members
    
    public int[] state		= null; // 4 32bit chaining variables (ABCD)
    /**
     * Two words make one 64 bit counter, and the low word must be checked for carry on every add.
     */
    public int[] count	= null; // Number of bits low order first
    
    /**
     * Package private so that only MD4 fills and hashes it.
     */
    byte[] buffer		= null; // Accumulated (64 byte) input block
    
    //-----------------------------------------------------------------------
    /**
     * Construct a new MD4Context making the needed class members.
     */
    public MD4Context() {
        state = new int[4];
        count = new int[2];
        
        buffer = new byte[64];
    }
}
