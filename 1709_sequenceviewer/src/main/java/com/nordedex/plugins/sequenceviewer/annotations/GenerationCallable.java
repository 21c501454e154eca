/*
 * Background call that runs the generator on the given documents, using the generation runnable's
 * monitor for progress and cancellation and the options held by the selection holder. The
 * generator's list of results, or its DocumentOperationException, passes straight out of compute.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.operations.background.BackgroundCall;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.List;

class GenerationCallable extends BackgroundCall<List<SequenceAnnotationGenerator.AnnotationGeneratorResult>> {
    final AnnotatedPluginDocument[] documents;
    final SelectionHolder selection;
    final GenerationRunnable runnable;

    GenerationCallable(GenerationRunnable runnable, AnnotatedPluginDocument[] documents, SelectionHolder selection) {
        this.runnable = runnable;
        this.documents = documents;
        this.selection = selection;
    }

    @SuppressWarnings({"NullableProblems"})
    @Override
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> compute() throws DocumentOperationException {
        return runnable.task.state.generator.generate(documents, null, runnable.monitor, selection.options);
    }
}
