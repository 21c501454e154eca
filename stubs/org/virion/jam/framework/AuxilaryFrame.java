// Stand-in for org.virion.jam.framework.AuxilaryFrame (JAM Swing toolkit; not served by any registry).
package org.virion.jam.framework;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

/**
 * A secondary frame that belongs to a {@link DocumentFrame}: its save actions save that frame's
 * document.
 */
public abstract class AuxilaryFrame extends AbstractFrame {
    private final DocumentFrame documentFrame;
    private final Action saveAction;
    private final Action saveAsAction;

    protected AuxilaryFrame(DocumentFrame documentFrame) {
        this.documentFrame = documentFrame;
        saveAction = new AbstractAction("Save") {
            public void actionPerformed(ActionEvent e) {
                documentFrame.doSave();
            }
        };
        saveAsAction = new AbstractAction("Save As...") {
            public void actionPerformed(ActionEvent e) {
                documentFrame.doSaveAs();
            }
        };
    }

    /**
     * @return the frame that owns this one; may be null
     */
    @Override
    public JFrame getOwner() {
        return documentFrame;
    }

    public Action getSaveAction() {
        return saveAction;
    }

    public Action getSaveAsAction() {
        return saveAsAction;
    }
}
