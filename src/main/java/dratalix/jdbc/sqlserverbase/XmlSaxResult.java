/*
 * SAX result whose content handler is fixed to its own XmlStreamWriterHandler, so events sent to
 * it become XML bytes that getInputStream reads back.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;

import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;

public class XmlSaxResult extends SAXResult
{
    public static String footprint = "$Revision: #1 $";

    boolean ready = false;
    XmlStreamWriterHandler handler = new XmlStreamWriterHandler();
	
    XmlSaxResult() 
    {
        super.setHandler(handler);
    }

    // the handler is fixed at construction
    public void setHandler(ContentHandler handler) {}

    final InputStream getInputStream()
    {
        return handler.getInputStream();
    }
}
