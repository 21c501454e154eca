/*
 * Defers each typed key to TypeFieldUpdateTask through invokeLater, so the colour editor update
 * reads the type field text after the typed character has been applied.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

class TypeFieldKeyListener extends KeyAdapter {
    final SequenceViewerAnnotationEditingPanel editingPanel;

    TypeFieldKeyListener(SequenceViewerAnnotationEditingPanel editingPanel) { 
        this.editingPanel = editingPanel;
    }

    public void keyTyped(KeyEvent e) {
        SwingUtilities.invokeLater(new TypeFieldUpdateTask(this));
    }
}
