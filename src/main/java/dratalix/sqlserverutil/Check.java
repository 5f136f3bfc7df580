package dratalix.sqlserverutil;

import java.io.PrintWriter;

public final class Check
{private static String footprint="$Revision: #1 $";
        public PrintWriter writer;
        /**
         * The writer is only stored; verify has no effect.
         */
        public final void setWriter(PrintWriter _writer)
        {
                writer = _writer;
        }
        public static final void verify(String flag, boolean val)
        {
        }
}
