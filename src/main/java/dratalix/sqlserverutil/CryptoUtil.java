/*
 * Thin static wrappers that look up a MessageDigest or Cipher by algorithm name through the
 * standard JCA factories. Lookup exceptions propagate to the caller unchanged.
 */
package dratalix.sqlserverutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class CryptoUtil implements UtilCipher
{
    static String footprint="$Revision: #2 $";
    
    public static MessageDigest getMessageDigest(String algorithmName) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance(algorithmName);
    }

    public static Cipher getCipher(String algorithmName) throws NoSuchAlgorithmException,NoSuchPaddingException
    {
        return Cipher.getInstance(algorithmName);
    }
}
