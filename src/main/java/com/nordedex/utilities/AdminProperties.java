package com.nordedex.utilities;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings an administrator puts in the "&lt;program name&gt;.properties" file of the install location
 * (for example "enable-plugin-installation=false"). The file is read once, on first use.
 */
public class AdminProperties {

    private static Properties properties;

    private AdminProperties() {
    }

    /**
     * The properties file in the install location (the working directory of the program).
     */
    public static File getPropertiesFile() {
        return new File(Program.name() + ".properties");
    }

    private static synchronized Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            File file = getPropertiesFile();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    Logs.warning("Could not read " + file + ": " + e.getMessage());
                }
            }
        }
        return properties;
    }

    /**
     * @return the value the administrator set for key, or null when it is not set
     */
    public static String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    /**
     * @return false when the administrator set key to "false" (any case), true otherwise, including when unset
     */
    public static boolean getBoolean(String key) {
        return !"false".equalsIgnoreCase(getProperty(key));
    }
}
