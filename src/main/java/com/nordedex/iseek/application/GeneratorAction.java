package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * The main-menu action of an annotation generator, which re-checks whether it is enabled each
 * time the document selection changes.
 */
class GeneratorAction extends AnnotationGeneratorAction implements DocumentSelectionListener {

    GeneratorAction(SequenceAnnotationGenerator generator) {
        super(generator);
    }

    @Override
    public void selectionChanged() {
        updateEnabledState();
    }
}
