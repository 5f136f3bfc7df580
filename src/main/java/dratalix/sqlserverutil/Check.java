package dratalix.sqlserverutil;

import java.io.PrintWriter;

public final class Check
{private static String footprint="$Revision: #1 $";
        public PrintWriter writer;
        /**
         * The writer is only stored; setFlag has no effect.
         */
        public final void setWriter(PrintWriter _writer)
        {
                writer = _writer;
        }
        public static final void setFlag(String flag, boolean val)
        {
        }
}
