/*
 * PrintWriter that discards all output, for callers that need a writer but should produce nothing.
 * Each overridden print, println and write method has an empty body, flush and close do nothing,
 * and checkError reports false. Methods not overridden here, such as append, still run the base
 * PrintWriter code.
 */
package dratalix.sqlserverutil;

import java.io.PrintWriter;

public class NullPrintWriter extends PrintWriter
{private static String footprint="$Revision: #1 $";
	       /**
	        * PrintWriter requires a non-null target, so System.out is passed; with flush and close
	        * empty, nothing ever reaches it or closes it.
	        */
	       public         NullPrintWriter()                             {super(System.out);}
               /**
                * Always false, since nothing is written that could fail.
                */
               public boolean checkError()                                  {return false;}
               /**
                * Empty, so the writer stays usable after close.
                */
               public void    close()                                       {}
               public void    flush()                                       {}
               public void    print(float   f)                              {}
               public void    print(long    l)                              {}
               public void    print(int     i)                              {}
               public void    print(double  d)                              {}
               public void    print(Object  o)                              {}
               public void    print(String  s)                              {}
               public void    print(char[]  s)                              {}
               public void    print(boolean b)                              {}
               public void    print(char    c)                              {}
               public void    println(float   f)                            {}
               public void    println(long    l)                            {}
               public void    println(int     i)                            {}
               public void    println(double  d)                            {}
               public void    println(Object  o)                            {}
               public void    println(String  s)                            {}
               public void    println(char[]  s)                            {}
               public void    println(char  c)                              {}
               /**
                * Emits no line separator.
                */
               public void    println()                                     {}
               public void    println(boolean b)                            {}
               /**
                * Offsets are never checked, so out-of-range arguments do not throw.
                */
               public void    write(String  s,int off,int len)              {}
               public void    write(String  s)                              {}
               public void    write(char[]  s)                              {}
               public void    write(int c)                                  {}
               public void    write(char[]  s, int off, int len)            {}
}
