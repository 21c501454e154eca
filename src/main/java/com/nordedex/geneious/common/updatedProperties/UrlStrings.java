/*
 * Singleton that supplies the settings UpdatingProperties needs for URL lookups: a bundled
 * "properties.txt" resource, a cache of the same name in the user data directory, a one-day check
 * interval and the "URLS" preference prefix. getUrl turns a looked-up value into a URL.
 */
package com.nordedex.geneious.common.updatedProperties;

import com.nordedex.utilities.DataDirectory;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/*
* Looks up URL strings by key, e.g. UrlStrings.get().getUrl(key);
*/

public class UrlStrings extends UpdatingProperties {
    protected long getDefaultUpdateInterval() {
        return A_DAY_IN_MILLISECONDS;
    }

    protected String getFileLocationOnline() {
        return "https://www.vendor.example/assets/properties.txt";
    }

    protected InputStream getDefaultInputStream() {
        // Loaded through the system class loader.
        return ClassLoader.getSystemResourceAsStream("properties.txt");
    }

    protected File getUpdatedFile() {
        return DataDirectory.getFileInUserDataDirectory("properties.txt");
    }

    protected String getPreferencePrefix() {
        return "URLS";
    }
    //*********** SINGLETON ***********
    private UrlStrings() {
    }

    /**
     * Created eagerly when the class initializes, so the first use of UrlStrings loads the
     * properties and starts the update timer.
     */
    private static UrlStrings instance = new UrlStrings();

    public static UrlStrings get() {
        return instance;
    }

   //*********** ACCESSOR FUNCTIONS ***********

    public URL getUrl(String key) {
        try {
            return new URL(get(key));
        }
        catch(MalformedURLException e) {
            // A value that cannot be parsed becomes an unchecked exception naming the key; the
            // original exception is not attached.
            throw new RuntimeException("Invalid URL from key " + key);
        }
    }

    public String getUrlString(String key) {
        return get(key);
    }
}
