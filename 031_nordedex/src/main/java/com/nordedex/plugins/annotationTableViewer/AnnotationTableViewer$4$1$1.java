/*
 * Swing action that empties the viewer's outer component, puts the table panel in its center and
 * revalidates it so the new child is laid out.
 */
package com.nordedex.plugins.annotationTableViewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AnnotationTableViewer$4$1$1 extends AbstractAction {
    final i outer;

    AnnotationTableViewer$4$1$1(i owner, String name) {
		super(name);
        outer = owner;
	}

	public void actionPerformed(ActionEvent e) {
        outer.a.viewer.component.removeAll();
        outer.a.viewer.component.add(outer.a.viewer.tablePanel, BorderLayout.CENTER);
        outer.a.viewer.component.revalidate();
    }
}
