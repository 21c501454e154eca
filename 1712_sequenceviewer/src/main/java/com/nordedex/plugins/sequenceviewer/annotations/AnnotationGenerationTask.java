/*
 * Wraps one annotation-generation call so it can run as a task, returning the generator's results
 * for the stored documents.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.operations.a;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.List;

/**
 * Runs the owning task's annotation generator over the given documents.
 */
class AnnotationGenerationTask extends a.c<List<SequenceAnnotationGenerator.AnnotationGeneratorResult>> {

    /**
     * Supplies both the generator, reached through outer.context, and the sequences handed to it.
     */
    final GenerateAnnotationsTask owner;
    final AnnotatedPluginDocument[] documents;
    final AnnotationSettings settings;

    AnnotationGenerationTask(GenerateAnnotationsTask owner, AnnotatedPluginDocument[] documents, AnnotationSettings settings) {
        this.owner = owner;
        this.documents = documents;
        this.settings = settings;
    }

    @Override
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> a() throws DocumentOperationException {
        // Reads owner.sequences at call time, not at construction, and passes null as the second
        // argument; any DocumentOperationException from generate propagates out of a().
        return owner.outer.context.generator.generate(documents, null, owner.sequences, settings.parameters);
    }
}
