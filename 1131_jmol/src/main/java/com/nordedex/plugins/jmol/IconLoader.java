/*
 * Resolves a resource path against the given class with Class.getResource, so a path without a
 * leading slash is looked up in that class's package, and wraps the resulting URL in a Swing
 * ImageIcon.
 */
package com.nordedex.plugins.jmol;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons from class resources, throwing if the resource can't be found.
 */
public class IconLoader {
    public static Icon loadIcon(Class loader, String path) {
        return createIcon(requireResourceUrl(loader, path));
    }

    private static URL getResourceUrl(Class loader, String path) {
        return loader.getResource(path);
    }

    /**
     * Fails at once, naming the path, when getResource finds nothing.
     */
    private static URL requireResourceUrl(Class loader, String path) {
        final URL resource = getResourceUrl(loader, path);
        if (resource == null) {
            throw new IllegalArgumentException("no path for " + path);
        }
        return resource;
    }

    private static Icon createIcon(URL resourceUrl) {
        return new ImageIcon(resourceUrl);
    }
}
