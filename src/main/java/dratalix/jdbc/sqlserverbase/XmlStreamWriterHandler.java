/*
 * SAX content handler that re-serializes incoming events as UTF-8 XML into a paged temporary
 * buffer through a StAX stream writer; getInputStream reads those bytes back. Prefix mappings
 * reported before an element are queued and written as namespace declarations on that element, and
 * xmlns attributes are skipped so no declaration is written twice. The OutputStreamWriter buffers
 * characters, so the buffer holds the complete document only after endDocument has flushed it.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Stack;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class XmlStreamWriterHandler implements ContentHandler
{
    public static String footprint = "$Revision: #1 $";

    dratalix.sqlserverutil.PagedTempBuffer buffer;
    private XMLStreamWriter writer = null;
    /**
     * Holds prefix and URI pairs, pushed in that order; the next startElement empties it.
     */
    private final Stack prefixStack;
	
    XmlStreamWriterHandler() 
    {
        buffer = new dratalix.sqlserverutil.PagedTempBuffer();
        OutputStream os = buffer.getOutputStream();
        // UTF-8 is used, matching the default encoding of an XML document without a declared one.
        OutputStreamWriter osw = new OutputStreamWriter(os, Charset.forName("UTF-8"));
        try
        {
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(osw);
        }
        catch (Exception xmle)
        {} // ignore
        prefixStack = new Stack();
    }

    public InputStream getInputStream()
    {
        return buffer.getInputStream();
    }

    public void endDocument() throws SAXException
    {
        try
        {
            writer.writeEndDocument();
            // Without this flush, text still held by the OutputStreamWriter would never reach the
            // buffer.
            writer.flush();
        }
        catch(XMLStreamException xmle)
        {
            throw new SAXException(xmle);
        }
    }

    public void startDocument() throws SAXException
    {
        try
        {
            writer.writeStartDocument();
        }
        catch(XMLStreamException xmle)
        {
            throw new SAXException(xmle);
        }
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        try
        {
            writer.writeCharacters(ch, start, length);
        }
        catch(XMLStreamException xmle)
        {
            throw new SAXException(xmle);
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
        // Ignorable whitespace is written as ordinary character data.
        characters(ch, start, length);
    }

    public void endPrefixMapping(String prefix)
        throws SAXException
    {
        // noop
    }

    public void skippedEntity(String name)
        throws SAXException
    {
        try
        {
            // A skipped entity is written back as an entity reference of the same name.
            writer.writeEntityRef(name);
        }
        catch(XMLStreamException xmle)
        {
            throw new SAXException(xmle);
        }
    }

	public void setDocumentLocator(
				Locator locator)
    {
    }

	public void processingInstruction(
				String target,
				String data)
        throws SAXException
    {
        try
        {
            writer.writeProcessingInstruction(target, data);
        }
        catch(XMLStreamException xmle)
        {
            throw new SAXException(xmle);
        }
    }

	public void startPrefixMapping(
			String prefix,
			String uri)
        throws SAXException
    {
        // collected here and bound when the next element starts

        if (prefix.equals("xml"))
            return; // already defined

        // An empty prefix stands for the default namespace when the pair is popped.
        if (prefix == null)
            prefix = "";

        prefixStack.add(prefix);
        prefixStack.add(uri);
    }

	public void endElement(
			String uri,
			String localName,
			String qname)
        throws SAXException
    {
        try
        {
            writer.writeEndElement();
        }
        catch(XMLStreamException xmle)
        {
            throw new SAXException(xmle);
        }
    }

	public void startElement(
			String uri,
			String localName,
			String qName,
			Attributes atts)
        throws SAXException
    {
        try
        {
            // The prefix comes from the qualified name, so "x:item" is written with prefix "x" and
            // "item" with "".
            writer.writeStartElement(prefixOf(qName), localName, uri);

            // Pairs are popped URI first, the reverse of push order. setPrefix and
            // setDefaultNamespace bind the namespace in the writer's context; the write calls emit
            // the declaration on this element.
            while(prefixStack.size() != 0)
            {
                String theuri = (String) prefixStack.pop();
                String theprefix = (String) prefixStack.pop();
                if (theprefix.length() == 0)
                {
                    writer.setDefaultNamespace(theuri);
                    writer.writeDefaultNamespace(theuri);
                }
                else
                {
                    writer.setPrefix(theprefix, theuri);
                    writer.writeNamespace(theprefix, theuri);
                }
            }
            writeAttributes(atts);
        }
        catch(XMLStreamException xmle)
        {
            throw new SAXException(xmle);
        }
    }

	private void writeAttributes(
			Attributes atts)
		throws XMLStreamException
    {
		int x = 0; 
		while(x < atts.getLength())
		{
	            // Namespace declarations are written from the prefix mappings.
	            if (!atts.getQName(x).equals("xmlns") && !atts.getQName(x).startsWith("xmlns:"))
	                writer.writeAttribute(prefixOf(atts.getQName(x)),
	                    atts.getURI(x), 
	                    atts.getLocalName(x),
	                    atts.getValue(x));
	            
			x++;
		}
    }

	private String prefixOf(String qname)
    {
        // Only the first colon counts: "a:b" gives "a", and a name with no colon gives the empty
        // prefix.
        int pos = qname.indexOf(':');
        if (pos == -1)
            return ""; // default
        return qname.substring(0, pos);
    }
}
