// Stand-in for org.virion.jam.util.IconUtils (JAM Swing toolkit; not served by any registry).
package org.virion.jam.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons and images from class-path resources.
 */
public class IconUtils {
    private IconUtils() {
    }

    /**
     * @param cls  the class the resource name is relative to
     * @param name the resource name
     * @return the icon, or null if there is no such resource
     */
    public static Icon getIcon(Class<?> cls, String name) {
        URL url = cls.getResource(name);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * @param cls  the class the resource name is relative to
     * @param name the resource name
     * @return the image, or null if there is no such resource
     */
    public static Image getImage(Class<?> cls, String name) {
        URL url = cls.getResource(name);
        return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
    }
}
