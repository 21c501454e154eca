// Stand-in for org.virion.jam.framework.AbstractFrame (JAM Swing toolkit; not served by any registry).
package org.virion.jam.framework;

import javax.swing.JFrame;

/**
 * The base of the application's frames: a frame with a component that can be exported.
 */
public abstract class AbstractFrame extends JFrame implements Exportable {
    protected AbstractFrame() {
    }
}
