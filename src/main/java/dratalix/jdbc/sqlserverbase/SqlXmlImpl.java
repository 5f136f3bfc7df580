package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

import dratalix.sqlserverutil.PagedTempBuffer;

/**
 * A java.sql.SQLXML over character content kept in a ClobSource. A value read from the server is
 * readable once; one made by the connection is writable once, and what is written becomes its
 * content. Binary streams carry the XML as UTF-8.
 */
public class SqlXmlImpl implements SQLXML
{
  private static String footprint = "$Revision: #1 $";

  /** The connection the value came from. */
  public BaseConnection connection;

  private ClobSource source;

  private final ExceptionFactory errors;

  /**
   * A value goes from writable to readable to used. freed overrides both flags, and any later read
   * or write fails with 6009.
   */
  private boolean readable;

  private boolean writable;

  private boolean freed;

  /** A SAX result, DOM result or byte buffer handed out by a setter, turned into text on first read. */
  private Object pending;

  /** An empty value that can be written once. */
  public SqlXmlImpl(BaseConnection conn, ExceptionFactory errors)
  {
    this.connection = conn;
    this.errors = errors;
    this.writable = true;
  }

  /** A value over the given content that can be read once. */
  public SqlXmlImpl(ClobSource source, BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    this(conn, errors);
    this.writable = false;
    this.readable = true;
    this.source = source;
    // A reusable source is shared, so this value takes a reference of its own, which free() gives
    // back.
    if (source.isReusable())
      source.addRef();
  }

  /**
   * A reader over the content that does not use up this value; statements bind it. Null when no
   * content was ever set.
   */
  public Reader getReader() throws SQLException
  {
    // readable is not checked here, so statements can bind the value any number of times without
    // using it up.
    if (freed)
      throw errors.createException(6009);
    ClobSource content = content();
    return content == null ? null : content.getReader();
  }

  private ClobSource content() throws SQLException
  {
    if (pending != null)
    {
      Object result = pending;
      // pending is cleared before converting, so a conversion runs at most once, even when it
      // throws.
      pending = null;
      try
      {
        if (result instanceof XmlSaxResult)
        {
          // The SAX handler writes UTF-8.
          source = new ClobReaderSource(errors, new InputStreamReader(((XmlSaxResult) result).getInputStream(), StandardCharsets.UTF_8));
        }
        else if (result instanceof PagedTempBuffer)
        {
          source = new ClobReaderSource(errors, new InputStreamReader(((PagedTempBuffer) result).getInputStream(), StandardCharsets.UTF_8));
        }
        else
        {
          // Only SAX, DOM and byte-buffer results are stored in pending, so the rest is a
          // DOMResult. It is serialized with an identity transformer.
          ClobReaderSource text = new ClobReaderSource(errors, new StringReader(""));
          Writer writer = new ClobImpl(text, connection, errors).setCharacterStream(1);
          TransformerFactory.newInstance().newTransformer().transform(new DOMSource(((DOMResult) result).getNode()), new StreamResult(writer));
          source = text;
        }
      }
      catch (Exception e)
      {
        if (e instanceof SQLException)
          throw (SQLException) e;
        throw errors.translateException(e);
      }
    }
    return source;
  }

  /** Moves out of the readable state; fails if this value was read already, freed or never set. */
  private Reader startRead() throws SQLException
  {
    if (freed || !readable)
      throw errors.createException(6009);
    // This is cleared before the content is fetched, so a failed read still uses up the value.
    readable = false;
    ClobSource content = content();
    if (content == null)
      throw errors.createException(6009);
    return content.getReader();
  }

  /** Moves out of the writable state; what is written next becomes the readable content. */
  private void startWrite() throws SQLException
  {
    if (freed || !writable)
      throw errors.createException(6009);
    writable = false;
    // The value becomes readable as soon as writing starts, not when the writer is closed.
    readable = true;
  }

  /** A writer into a new, empty content. */
  private Writer newContent() throws SQLException
  {
    ClobReaderSource text = new ClobReaderSource(errors, new StringReader(""));
    source = text;
    return new ClobImpl(text, connection, errors).setCharacterStream(1);
  }

  @Override
  public String getString() throws SQLException
  {
    startRead();
    long length = source.length();
    char[] chars = new char[(int) length];
    int read = length == 0 ? 0 : source.getChars(chars, 0, 1, chars.length);
    // The string ends at the count getChars returns, and empty content skips the call.
    return new String(chars, 0, read);
  }

  @Override
  public Reader getCharacterStream() throws SQLException
  {
    return startRead();
  }

  /** The content as UTF-8, spilled to a temp buffer rather than held in one array. */
  @Override
  public InputStream getBinaryStream() throws SQLException
  {
    Reader reader = startRead();
    PagedTempBuffer bytes = new PagedTempBuffer();
    try
    {
      Writer writer = new OutputStreamWriter(bytes.getOutputStream(), StandardCharsets.UTF_8);
      char[] chars = new char[4096];
      int n;
      while ((n = reader.read(chars)) != -1)
        writer.write(chars, 0, n);
      // Closing flushes the bytes the encoder still holds. Without it, the tail of the text would
      // be missing from the stream.
      writer.close();
    }
    catch (Exception e)
    {
      throw errors.translateException(e);
    }
    return bytes.getInputStream();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException
  {
    // A null class is accepted and gives a StreamSource. Other classes are rejected before
    // startRead, so a bad argument does not use up the value.
    if (sourceClass != null && sourceClass != StreamSource.class && sourceClass != SAXSource.class
        && sourceClass != DOMSource.class && sourceClass != StAXSource.class)
      throw errors.createException(6069, new String[]{"sourceClass"});
    Reader reader = startRead();
    try
    {
      if (sourceClass == SAXSource.class)
        return (T) new SAXSource(new InputSource(reader));
      if (sourceClass == DOMSource.class)
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // DocumentBuilderFactory is not namespace-aware by default. This is set so that elements
        // keep their namespace URIs.
        factory.setNamespaceAware(true);
        return (T) new DOMSource(factory.newDocumentBuilder().parse(new InputSource(reader)));
      }
      if (sourceClass == StAXSource.class)
        return (T) new StAXSource(XMLInputFactory.newInstance().createXMLStreamReader(reader));
      return (T) new StreamSource(reader);
    }
    catch (Exception e)
    {
      throw errors.translateException(e);
    }
  }

  @Override
  public void setString(String value) throws SQLException
  {
    startWrite();
    Writer writer = newContent();
    try
    {
      // A null value throws here and is translated, after the value has already left the writable
      // state.
      writer.write(value);
      writer.close();
    }
    catch (Exception e)
    {
      throw errors.translateException(e);
    }
  }

  @Override
  public Writer setCharacterStream() throws SQLException
  {
    startWrite();
    return newContent();
  }

  /** The bytes are read as UTF-8 when the content is first read. */
  @Override
  public OutputStream setBinaryStream() throws SQLException
  {
    startWrite();
    PagedTempBuffer bytes = new PagedTempBuffer();
    // The caller fills the buffer after this returns, so decoding waits for the first read.
    pending = bytes;
    return bytes.getOutputStream();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Result> T setResult(Class<T> resultClass) throws SQLException
  {
    // As in getSource, null gives a StreamResult, and a bad class fails before the writable state
    // is used up.
    if (resultClass != null && resultClass != StreamResult.class && resultClass != SAXResult.class
        && resultClass != DOMResult.class && resultClass != StAXResult.class)
      throw errors.createException(6069, new String[]{"resultClass"});
    startWrite();
    try
    {
      if (resultClass == SAXResult.class)
      {
        XmlSaxResult result = new XmlSaxResult();
        // SAX and DOM results are filled by the caller after return, so they are kept and turned
        // into text on first read. StAX and stream results write straight into new content.
        pending = result;
        return (T) result;
      }
      if (resultClass == DOMResult.class)
      {
        DOMResult result = new DOMResult();
        pending = result;
        return (T) result;
      }
      if (resultClass == StAXResult.class)
        return (T) new StAXResult(XMLOutputFactory.newInstance().createXMLStreamWriter(newContent()));
      return (T) new StreamResult(newContent());
    }
    catch (Exception e)
    {
      throw errors.translateException(e);
    }
  }

  /** Gives back this value's hold on its content; a second call does nothing. */
  @Override
  public void free() throws SQLException
  {
    if (freed)
      return;
    freed = true;
    // A result still pending is dropped without ever being converted.
    pending = null;
    if (source != null)
      source.release();
  }
}
