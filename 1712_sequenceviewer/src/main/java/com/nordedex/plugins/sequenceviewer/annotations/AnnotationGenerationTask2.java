/*
 * A background task that runs annotation generation over a fixed array of documents. generate()
 * reaches through the owning generation task to its action's outer generator. It passes the
 * documents, the owner's progress listener and the copier's first options.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.operations.BackgroundOperations;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.List;

class AnnotationGenerationTask2 extends BackgroundOperations.Task<List<SequenceAnnotationGenerator.AnnotationGeneratorResult>> {
    final DocumentOperationGUI.GenerationTask owner;
    final AnnotatedPluginDocument[] documents;
    final GeneratorOptionsCopier generator;

    AnnotationGenerationTask2(DocumentOperationGUI.GenerationTask owner, AnnotatedPluginDocument[] documents, GeneratorOptionsCopier generator) {
        this.owner = owner;
        this.documents = documents;
        this.generator = generator;
    }

    @Override
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generate() throws DocumentOperationException {
        // The second argument is always null. A DocumentOperationException from the generator
        // propagates out of generate() to whoever runs the task.
        final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> annotationGeneratorResults = owner.action.outer.generator.generate(documents, null, owner.progressListener, generator.firstOptions);
        return annotationGeneratorResults;
    }
}
