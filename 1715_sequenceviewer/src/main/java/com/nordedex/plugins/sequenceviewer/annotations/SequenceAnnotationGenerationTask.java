/*
 * Runs one annotation generation job on a worker and hands its results back. It first creates an
 * Objective-C proxy and publishes it through proxyRef. If the viewer has a sequence list document
 * the work goes to generateInto; otherwise the generator runs on the selected documents in one
 * batch or one at a time. A signature mismatch in batch mode or a cancel returns without
 * completing the handle or calling back; success completes the handle, runs onDone, then queues
 * the callback.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.operations.OperationRunner;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.utilities.ObjcUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class SequenceAnnotationGenerationTask extends OperationRunner.Task {

    final GenerationScope generators;
    /**
     * Receives the proxy created at the start of runTask, so other code holding the reference can
     * reach it.
     */
    final AtomicReference proxyRef;

    SequenceAnnotationGenerationTask(GenerationScope generators, AtomicReference proxyRef) {
        super();
        this.generators = generators;
        this.proxyRef = proxyRef;
    }

    public void runTask() throws DocumentOperationException {
        final Proxy proxy = ObjcUtilities.createProxy();
        this.proxyRef.set(proxy);
        DefaultSequenceListDocument sequenceListDocument = generators.viewer.getSequenceListDocument();
        if (sequenceListDocument != null) {
            SequenceViewerAnnotationGenerators.generateInto(generators.viewer, generators.viewer.getAnnotationContext(), sequenceListDocument, generators.generator, generators.handle, generators.options, generators.callback, generators.onDone, generators.settings);
            generators.handle.setComplete();
        } else {
            final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> list;
            if (generators.batch) {
                // In batch mode the whole selection must match the generator's signatures;
                // otherwise nothing is generated and neither the handle nor the callback is
                // touched.
                if (!DocumentSelectionSignature.matches(generators.generator.getSelectionSignatures(), Arrays.asList(generators.documents))) {
                    return;
                }
                list = generators.generator.generate(generators.documents, generators.settings, generators.progress, generators.options);
                if (generators.handle.isCanceled()) {
                    return;
                }
            } else {
                list = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();
                for (final AnnotatedPluginDocument document : generators.documents) {
                    generators.progress.beginSubtask();
                    // A non-matching document still adds one empty result, so it keeps a place in
                    // the list.
                    if (!DocumentSelectionSignature.matches(generators.generator.getSelectionSignatures(), Arrays.asList(document))) {
                        list.add(new SequenceAnnotationGenerator.AnnotationGeneratorResult());
                    } else {
                        // Per-document runs pass null settings, unlike the batch call.
                        list.addAll(generators.generator.generate(new AnnotatedPluginDocument[]{document}, null, generators.progress, generators.options));
                        if (generators.handle.isCanceled()) {
                            return;
                        }
                    }
                }
            }
            generators.handle.setComplete();
            generators.onDone.run();
            // The callback runs later through Utils.invokeLater and checks the handle again, so a
            // cancel after completion still suppresses the results.
            Utils.invokeLater(new Runnable() {
                public void run() {
                    if (!generators.handle.isCanceled()) {
                        generators.callback.accept(list);
                    }
                }
            });
        }
    }
}
