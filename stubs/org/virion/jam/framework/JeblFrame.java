// Stand-in for org.virion.jam.framework.JeblFrame (JAM Swing toolkit; not served by any registry).
package org.virion.jam.framework;

import javax.swing.JFrame;

/**
 * A plain frame of the toolkit.
 */
public class JeblFrame extends JFrame {
    public JeblFrame(String title) {
        super(title);
    }
}
