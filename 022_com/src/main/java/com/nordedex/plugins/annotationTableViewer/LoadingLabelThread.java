/*
 * Thread whose run builds the loading view on the parent: a "Loading Table" label at the top and a
 * progress panel capped at 400 by 20 pixels in the centre, followed by a revalidate of the
 * container.
 */
package com.nordedex.plugins.annotationTableViewer;

import java.awt.Dimension;

import javax.swing.JLabel;

class LoadingLabelThread extends Thread {
    final AnnotationTableComponent$1 parent;

    LoadingLabelThread(AnnotationTableComponent$1 parent, String name) {
        this.parent = parent;
        super(name);
    }

    @Override
    public void run() {
        this.parent.panel.add(new JLabel("Loading Table"), "North");
        this.parent.progressPanel.setSize(400, 20);
        this.parent.progressPanel.setMaximumSize(new Dimension(400, 20));
        this.parent.panel.add(this.parent.progressPanel, "Center");
        this.parent.container.validate();
    }
}
