/*
 * After each typed key, passes the type text currently in typeField, normalised by
 * correctCapitalisationOfAnnotationTypeAndStripNiceName, to the colour editor. invokeLater defers
 * the read until the typed character has reached the editor.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

class SequenceViewerAnnotationEditingPanel$4 extends KeyAdapter {
    final SequenceViewerAnnotationEditingPanel this$0;

    SequenceViewerAnnotationEditingPanel$4(SequenceViewerAnnotationEditingPanel patchedOuterThis) {
        this.this$0 = patchedOuterThis;
    }

    @Override public void keyTyped(KeyEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                this$0.colorEditor.setAnnotationType(this$0.correctCapitalisationOfAnnotationTypeAndStripNiceName(this$0.typeField.getEditor().getItem().toString()));
            }
        });
    }
}
