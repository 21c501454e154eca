/*
 * Outer panel of the viewer, made in initComponents with a BorderLayout. On its first paint it
 * queues one i on the event thread, then paints as usual.
 */
package com.nordedex.plugins.annotationTableViewer;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class AnnotationTableViewer$4 extends JPanel {
    boolean firstPaint = true;
    final AnnotationTableViewer viewer;

    AnnotationTableViewer$4(AnnotationTableViewer viewer, LayoutManager layout) {
        super(layout);
        this.viewer = viewer;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (firstPaint) {
            // runs on a later pass of the EDT, after this first paint
            firstPaint = false;
            SwingUtilities.invokeLater(new i(this));
        }

        super.paintComponent(g);
    }
}
