/*
 * Resolves an image path against a class's resources and wraps it in a Swing icon.
 */
package com.nordedex.plugins.jmol;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons that live relative to a given class
 */
public class IconLoader {

    public static Icon loadIcon(Class clazz, String path) {
        URL url = requireResource(clazz, path);
        return createImageIcon(url);
    }

    private static URL findResource(Class clazz, String path) {
        return clazz.getResource(path);
    }

    private static URL requireResource(Class clazz, String path) {
        URL resource = findResource(clazz, path);
        // A missing resource makes getResource return null, so the call fails here instead of
        // building an icon from a null URL.
        if(resource == null) throw new IllegalArgumentException("no path for "+path);
        return resource;
    }

    private static Icon createImageIcon(URL resource) {
        return new ImageIcon(resource);
    }
}
