/*
 * Loads a properties file once at construction and answers key lookups from it, returning null for
 * absent keys.
 */
package telvafen;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class ConfigLoader {

    public Properties prop = null;

    public ConfigLoader(String configFileLocation) throws IOException, FileNotFoundException {
        prop = new Properties();
        // The stream is closed even if load fails; a missing file throws out of the constructor.
        try (FileInputStream is = new FileInputStream(configFileLocation)) {
            prop.load(is);
        }
    }

    public String getPropertyValue(String key) {
        return prop.getProperty(key);
    }

}
