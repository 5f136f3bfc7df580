package dratalix.jdbc.sqlserverbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a delimited data file for bulk load, described by its configuration file. Fields are
 * separated by the field delimiter and records by the record delimiter. A field may be put in
 * double quotes (a doubled quote inside stands for one); an empty unquoted field is SQL NULL,
 * "" is the empty string. A field written as {name} holds the name of a file, next to the data
 * file, that contains the value (large values). Binary values are written as hexadecimal digits.
 *
 * The configuration file is XML:
 * {@code <table codepage="UTF-8"><column datatype="VARCHAR" length="20" precision="20" scale="0"
 * nullable="true" codepage="UTF-8">NAME</column>...</table>}; datatype is a java.sql.JDBCType name.
 * Without one, the data file's name with ".xml" appended is used.
 */
public class ColumnFileReader {

    private static String footprint = "$Revision: #1 $";

    static final String CONFIG_SUFFIX = ".xml";

    private final BaseConnection connection;

    private final String recordDelimiter;

    private final String fieldDelimiter;

    private String configFile;

    private File sourceFile;

    private int readBufferSize;

    private long numRows;

    private long startPosition;

    private long recordsRead;

    private File baseDirectory;

    private String tableCharset = "UTF-8";

    private final List<String> names = new ArrayList<String>();

    private final List<Integer> types = new ArrayList<Integer>();

    private final List<Integer> lengths = new ArrayList<Integer>();

    private final List<Integer> precisions = new ArrayList<Integer>();

    private final List<Integer> scales = new ArrayList<Integer>();

    private final List<Boolean> nullables = new ArrayList<Boolean>();

    private final List<String> charsets = new ArrayList<String>();

    private boolean configLoaded;

    private Reader in;

    private boolean atEnd;

    public ColumnFileReader(BaseConnection connection, String recordDelimiter, String fieldDelimiter) {
        this.connection = connection;
        this.recordDelimiter = recordDelimiter;
        this.fieldDelimiter = fieldDelimiter;
    }

    /**
     * The Java charset name for a code page given as a charset name or as a Windows code page
     * number (1252, 65001, ...), or null when it is not known.
     */
    public static String findCharset(String codePage) {
        if (codePage == null) {
            return null;
        }
        String name = codePage.trim();
        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            if (name.equals("65001")) {
                name = "UTF-8";
            } else if (name.equals("1200")) {
                name = "UTF-16LE";
            } else if (name.equals("1201")) {
                name = "UTF-16BE";
            } else if (name.length() == 4 && name.startsWith("12")) {
                name = "windows-" + name;
            } else {
                name = "Cp" + name;
            }
        }
        try {
            return Charset.isSupported(name) ? Charset.forName(name).name() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * The read buffer in KB; 0 or less uses the default.
     */
    public void setReadBufferSize(int size) {
        this.readBufferSize = size;
    }

    /**
     * At most this many records are read after the skipped ones; 0 or less reads all.
     */
    public void setNumRows(long numRows) {
        this.numRows = numRows;
    }

    /**
     * The first record to give, from 1; the records before it are skipped and not counted.
     */
    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * Reads the column descriptions; dir is where names in the data (large value files) are
     * looked for when no data file is set.
     */
    public void loadConfig(String dir, String config) throws SQLException {
        File file = new File(config);
        if (!file.isAbsolute() && dir != null && !file.exists()) {
            file = new File(dir, config);
        }
        if (!file.exists()) {
            throw errors().createException(6168, new String[] { config });
        }
        baseDirectory = (dir != null) ? new File(dir) : file.getAbsoluteFile().getParentFile();
        names.clear();
        types.clear();
        lengths.clear();
        precisions.clear();
        scales.clear();
        nullables.clear();
        charsets.clear();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(file);
            Element table = doc.getDocumentElement();
            String codePage = findCharset(table.getAttribute("codepage"));
            if (codePage != null) {
                tableCharset = codePage;
            }
            NodeList columns = table.getElementsByTagName("column");
            for (int i = 0; i < columns.getLength(); i++) {
                Element column = (Element) columns.item(i);
                names.add(column.getTextContent().trim());
                types.add(Integer.valueOf(JDBCType.valueOf(column.getAttribute("datatype").trim().toUpperCase())
                        .getVendorTypeNumber().intValue()));
                lengths.add(Integer.valueOf(number(column.getAttribute("length"))));
                precisions.add(Integer.valueOf(number(column.getAttribute("precision"))));
                scales.add(Integer.valueOf(number(column.getAttribute("scale"))));
                nullables.add(Boolean.valueOf(!"false".equalsIgnoreCase(column.getAttribute("nullable").trim())));
                String charset = findCharset(column.getAttribute("codepage"));
                charsets.add((charset != null) ? charset : tableCharset);
            }
        } catch (Exception e) {
            throw errors().translateException(e);
        }
        configLoaded = true;
    }

    private static int number(String text) {
        text = text.trim();
        return (text.length() == 0) ? 0 : Integer.parseInt(text);
    }

    /**
     * Loads the configuration when that has not been done and opens the data file.
     */
    public void open() throws SQLException {
        if (sourceFile == null) {
            throw errors().createException(6169);
        }
        if (!configLoaded) {
            String config = (configFile != null && configFile.length() > 0) ? configFile
                    : sourceFile.getPath() + CONFIG_SUFFIX;
            File parent = sourceFile.getAbsoluteFile().getParentFile();
            loadConfig(parent == null ? null : parent.getPath(), config);
        }
        File parent = sourceFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            baseDirectory = parent;
        }
        try {
            int size = (readBufferSize > 0) ? readBufferSize * 1024 : 8192;
            in = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), tableCharset), size);
        } catch (IOException e) {
            throw errors().translateException(e);
        }
        atEnd = false;
        recordsRead = 0;
    }

    public void close() throws SQLException {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                throw errors().translateException(e);
            } finally {
                in = null;
            }
        }
    }

    public int getColumnCount() {
        return names.size();
    }

    public boolean isNullable(int column) {
        return nullables.get(column).booleanValue();
    }

    /**
     * The java.sql.Types code of a column (from 0).
     */
    public int getType(int column) {
        return types.get(column).intValue();
    }

    public int getLength(int column) {
        return lengths.get(column).intValue();
    }

    public int getPrecision(int column) {
        return precisions.get(column).intValue();
    }

    public int getScale(int column) {
        return scales.get(column).intValue();
    }

    public String getCharset(int column) {
        return charsets.get(column);
    }

    String getColumnName(int column) {
        return names.get(column);
    }

    BaseConnection getConnection() {
        return connection;
    }

    /**
     * The fields of the next record, null for SQL NULL, or null at the end of the data or after
     * the set number of records.
     */
    String[] readRecord() throws SQLException {
        if (numRows > 0 && recordsRead >= numRows + Math.max(startPosition - 1, 0)) {
            return null;
        }
        String[] fields = parseRecord();
        if (fields != null) {
            recordsRead++;
        }
        return fields;
    }

    private String[] parseRecord() throws SQLException {
        if (atEnd || in == null) {
            return null;
        }
        try {
            List<String> fields = new ArrayList<String>();
            StringBuilder field = new StringBuilder();
            boolean quoted = false;
            int quotedLength = 0;
            boolean any = false;
            while (true) {
                int c = in.read();
                if (c < 0) {
                    atEnd = true;
                    if (!any) {
                        return null;
                    }
                    fields.add(value(field, quoted));
                    break;
                }
                any = true;
                if (field.length() == 0 && !quoted && c == '"') {
                    readQuoted(field);
                    quoted = true;
                    quotedLength = field.length();
                    continue;
                }
                field.append((char) c);
                if (endsWith(field, fieldDelimiter, quotedLength)) {
                    field.setLength(field.length() - fieldDelimiter.length());
                    fields.add(value(field, quoted));
                    field.setLength(0);
                    quoted = false;
                    quotedLength = 0;
                } else if (endsWith(field, recordDelimiter, quotedLength)) {
                    field.setLength(field.length() - recordDelimiter.length());
                    fields.add(value(field, quoted));
                    break;
                }
            }
            return fields.toArray(new String[fields.size()]);
        } catch (IOException e) {
            throw errors().translateException(e);
        }
    }

    /**
     * Reads a quoted field after its opening quote up to the closing one.
     */
    private void readQuoted(StringBuilder field) throws IOException {
        while (true) {
            int c = in.read();
            if (c < 0) {
                return;
            }
            if (c == '"') {
                in.mark(1);
                int d = in.read();
                if (d != '"') {
                    if (d >= 0) {
                        in.reset();
                    }
                    return;
                }
            }
            field.append((char) c);
        }
    }

    /**
     * Whether the field ends with the delimiter after its first from characters (the quoted
     * text of a quoted field is never part of a delimiter).
     */
    private static boolean endsWith(StringBuilder field, String delimiter, int from) {
        int n = delimiter.length();
        int length = field.length();
        return length - n >= from && field.substring(length - n).equals(delimiter);
    }

    private String value(StringBuilder field, boolean quoted) throws IOException {
        String text = field.toString();
        if (quoted) {
            return text;
        }
        if (text.length() == 0) {
            return null;
        }
        if (text.length() > 2 && text.charAt(0) == '{' && text.charAt(text.length() - 1) == '}') {
            File file = new File(baseDirectory, text.substring(1, text.length() - 1));
            return new String(Files.readAllBytes(file.toPath()), tableCharset);
        }
        return text;
    }

    private ExceptionFactory errors() {
        return connection.getExceptionFactory();
    }
}
