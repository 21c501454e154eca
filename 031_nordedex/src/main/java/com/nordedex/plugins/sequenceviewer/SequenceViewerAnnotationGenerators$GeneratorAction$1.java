/*
 * Receives an annotation generator's results, one annotation list per sequence. It rejects the
 * results if the viewer's sequence count differs from the count at launch, and throws on a null
 * result. Otherwise it builds a new SequenceAnnotation from each one, and hands the lists either
 * to the editor, when editing, or to the viewer's temporary annotations.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequenceViewerAnnotationGenerators$GeneratorAction$1
        implements SequenceViewerAnnotationGenerators$SequenceAnnotationGeneratorResultsHandler {
    public final int expectedCount;
    public final SequenceViewerAnnotationGenerators.GeneratorAction generatorAction;

    public SequenceViewerAnnotationGenerators$GeneratorAction$1(SequenceViewerAnnotationGenerators.GeneratorAction action,
                                                                 int expectedCount) {
        this.generatorAction = action;
        this.expectedCount = expectedCount;
    }


    public void handleResults(List results) {
        /*if true then the sequences we are painting for have changed*/
        if (expectedCount != SequenceViewerAnnotationGenerators.getManager(generatorAction.owner).getSequenceCount()) {
            // The results are discarded after the message; nothing is added.
            Dialogs.showMessage("The number of sequences changed while the operation was in progress");
            return;
        }

        // This check comes after the count check, so a null result arriving after the sequence
        // count changed only shows the message.
        if (results == null) {
            throw new RuntimeException("SequenceAnnotationGenerator cannot return null from generateAnnotations");
        }
        // Only checked when assertions are enabled; otherwise a size mismatch passes through
        // unchecked.
        assert results.size() == expectedCount;
        List toAdd = new ArrayList();
        for (Iterator generatedAnnotations = results.iterator(); generatedAnnotations.hasNext();) {
            List annotations = (List) generatedAnnotations.next();
            List generated = new ArrayList();
            for (Iterator iterator = annotations.iterator(); iterator.hasNext();) {
                SequenceAnnotation annotation = (SequenceAnnotation) iterator.next();
                generated.add(new SequenceAnnotation(annotation));
            }
            toAdd.add(generated);
        }

        // While editing, annotations go through the editor. Otherwise they replace the viewer's
        // temporary annotations.
        if (SequenceViewerAnnotationGenerators.getManager(generatorAction.owner).isEditing()) {
            SequenceViewerEditing.addAnnotations(SequenceViewerAnnotationGenerators.getManager(generatorAction.owner).getEditor
                                                    (), toAdd);
        } else {
            SequenceViewerAnnotationGenerators.getManager(generatorAction.owner).temporaryAnnotations.setAnnotations(toAdd);
        }
    }
}
