/*
 * Returns a random generator chosen by name. A null or SECURERANDOM name gives a SecureRandom, of
 * algorithm alg when one is given, and RANDOM gives java.util.Random. Names compare
 * case-insensitively, and any other name or an unavailable algorithm yields a default
 * SecureRandom.
 */
package dratalix.sqlserverutil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class RandomFactory
{

    public RandomFactory()
    {
    }

    public static Random createRandom(String rng, String alg)
    {
        Random rand = null;
        if ((rng == null) || (rng.equalsIgnoreCase("SECURERANDOM")) )
        {
            if (alg == null)
            {
                rand = new SecureRandom();
            }
            else
            {
                try
                {
                    rand = java.security.SecureRandom.getInstance(alg);
                }
                catch (NoSuchAlgorithmException e) { }
            }
        }
        else
        {
            if(rng.equalsIgnoreCase("RANDOM"))
            {
                rand = new Random();
            }
        }
        if(rand == null)
        { 
            rand = new SecureRandom();
        }
        return rand;
    }

}
