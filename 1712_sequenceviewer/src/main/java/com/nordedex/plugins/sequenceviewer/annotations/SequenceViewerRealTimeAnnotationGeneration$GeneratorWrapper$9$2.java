/*
 * Swing action, labelled with the name it is given, that restores the default values of the
 * options held by the enclosing ShowOptionsDialogAction's captured value.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SequenceViewerRealTimeAnnotationGeneration$GeneratorWrapper$9$2 extends AbstractAction {
    SequenceViewerRealTimeAnnotationGeneration$GeneratorWrapper$9$2(ShowOptionsDialogAction outer, String name) {
        super(name);
        this.outer = outer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        outer.capturedValue.options.restoreDefaults();
    }
    final ShowOptionsDialogAction outer;
}
