/*
 * Builds the annotations to add to one sequence. First it finds every source annotation from the
 * options' FeatureCollector in that sequence and merges the transfers with the sequence's existing
 * annotations. It then appends whatever the optional gateway generator produces. The progress bar
 * gives 90% to the transfer step and 10% to the gateway step.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.AnnotationMerger;

class SequenceAnnotator {

    private final FeatureFinderOptions options;

    SequenceAnnotator(FeatureFinderOptions options) {
        this.options = options;
    }


    SequenceAnnotationGenerator.AnnotationGeneratorResult annotate(SequenceDocument sequence, ProgressListener progressListener) throws DocumentOperationException {

        FeatureCollector searcher = options.getSearcher();

        int minimumLength = searcher.getMinimumLength();
        SequenceAnnotationGenerator.AnnotationGeneratorResult result = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
        // An empty result is returned, with no searching, when the minimum source length is
        // Integer.MAX_VALUE or the sequence is shorter than that minimum.
        if(minimumLength == Integer.MAX_VALUE || sequence.getSequenceLength() < minimumLength) {
            return result;
        }

        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 0.9, 0.1);

        compositeProgress.beginSubtask();
        // The sequence being annotated becomes the searcher's indexed subject. It is indexed once
        // here and then queried by every source.
        SequenceSearcher blaster = new SequenceSearcher(sequence, options.getWordSize(), options.getSimilarity());
        AnnotationMerger annotateResult = new AnnotationMerger();
        // Seeding the merger with the sequence's own and track annotations lets it weigh each
        // transfer against what is already there.
        annotateResult.addExistingAnnotations(SequenceUtilities.getSequenceAndTrackAnnotations(sequence));
        List<AnnotationSource> sources = searcher.getSources();
        for (int i = 0; i < sources.size(); i++) {
            AnnotationSource source = sources.get(i);
            Map<SequenceAnnotation,Double> annotationMap = source.findTransferredAnnotations(blaster);
            for (Map.Entry<SequenceAnnotation, Double> entry : annotationMap.entrySet()) {
                annotateResult.addTransferredAnnotation(entry.getKey(), source.getName(), entry.getValue());
            }
            // A true return from setProgress means the user cancelled. The check runs after each
            // source is finished, never partway through one.
            if(compositeProgress.setProgress(i, sources.size())) {
                throw new DocumentOperationException.Canceled();
            }
        }
        for (SequenceAnnotation annotation : annotateResult.getAnnotations()) {
            result.addAnnotationToAdd(annotation);
        }

        // The second subtask is begun even without a gateway generator, so the progress bar still
        // reaches its end.
        compositeProgress.beginSubtask();
        SequenceAnnotationGenerator gatewayGenerator = options.getGatewayGenerator();
        if(gatewayGenerator != null) {
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> gatewayResults = gatewayGenerator.generate(
                    new AnnotatedPluginDocument[] {DocumentUtilities.createAnnotatedPluginDocument(sequence)},
                    null, compositeProgress, null);
            // Only one document is passed in, so only the first result is read, and only its
            // annotations to add are kept.
            for (SequenceAnnotation annotation : gatewayResults.get(0).getAnnotationsToAdd()) {
                result.addAnnotationToAdd(annotation);
            }
        }

        return result;
    }

}
