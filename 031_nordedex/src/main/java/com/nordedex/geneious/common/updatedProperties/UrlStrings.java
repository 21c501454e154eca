/*
 * Singleton UpdatingProperties that holds URLs by key, checks a fixed remote file once a day and
 * returns lookups as URL objects.
 */
package com.nordedex.geneious.common.updatedProperties;

import com.nordedex.utilities.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Singleton for getting URL strings
 */
public class UrlStrings extends UpdatingProperties {
    public long getCheckInterval() {
        // 1000*60*60*24 = 86,400,000 ms, which fits in an int before the cast.
        return (long)(1000*60*60*24); // Check each 24 hours
    }

    public String getUrl() {
        return "https://www.properties-host.example/assets/properties.txt";
    }

    public File getBundledFile() {
        return new File("resources"+File.separator+"properties.txt");
    }

    public File getUserFile() {
        return Utils.getFileInUserDataDirectory("properties.txt");
    }

    public String getPreferencesKey() {
        return "URLS";
    }

    private UrlStrings(){}
    /**
     * Built when the class initializes, which loads both property files and starts the update
     * timer.
     */
    private static UrlStrings INSTANCE = new UrlStrings();
    public static UrlStrings getInstance() {
        return INSTANCE;
    }

    public synchronized URL getUrlForKey(String key) {
        try {
            // A missing key yields null, which URL rejects, so it also ends in the
            // RuntimeException.
            return new URL(getProperty(key));
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL from key "+key);
        }
    }

    /**
     * @param key the key to look up
     * @return look up key string
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public synchronized String lookupProperty(String key) {
        return getProperty(key);
    }
}
