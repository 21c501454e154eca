// Stand-in for org.virion.jam.framework.JeblDialog (JAM Swing toolkit; not served by any registry).
package org.virion.jam.framework;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A plain dialog of the toolkit.
 */
public class JeblDialog extends JDialog {
    public JeblDialog(Frame owner) {
        super(owner);
    }

    public JeblDialog(java.awt.Dialog owner) {
        super(owner);
    }

    public JeblDialog(Frame owner, String title) {
        super(owner, title);
    }
}
