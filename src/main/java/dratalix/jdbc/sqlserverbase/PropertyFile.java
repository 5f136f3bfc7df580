package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Reads single values from a properties file that is shipped beside the driver classes (looked up
 * next to this class first, then at the root of the class path).
 */
public class PropertyFile {
    private static String footprint = "$Revision: #1 $";

    public PropertyFile() {
    }

    private URL locate(String fileName) {
        // A relative name is looked up in this class's package first.
        URL url = PropertyFile.class.getResource(fileName);
        if (url == null) {
            url = PropertyFile.class.getResource("/" + fileName);
        }
        return url;
    }

    public boolean hasFile(String fileName) {
        return locate(fileName) != null;
    }

    /**
     * Returns null when the file or the key does not exist, or the file cannot be read.
     */
    public String getValue(String fileName, String key) {
        URL url = locate(fileName);
        // A null key gives null without reaching Properties.
        if (url == null || key == null) {
            return null;
        }
        Properties props = new Properties();
        // Try-with-resources closes the stream even when loading fails.
        try (InputStream in = url.openStream()) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return props.getProperty(key);
    }
}
