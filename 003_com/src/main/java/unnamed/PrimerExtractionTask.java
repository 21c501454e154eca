/*
 * Extracts an annotation's intervals from one sequence, after the strategy has processed them, and
 * turns each gap-free extraction into a primer document through ExtractionFromPrimerAnnotation.
 * Concatenated mode builds one document from all intervals. Otherwise each interval gets its own
 * document under a unique name based on the extraction name. When an extraction is empty or no
 * primer document comes back, null is added to the results.
 */
package unnamed;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class PrimerExtractionTask extends AbstractExtractAction {

    /**
     * Key into sources for the sequence that is extracted from.
     */
    private final int documentIndex;
    /**
     * Supplies the intervals to extract and is also passed to the primer lookup.
     */
    private final SequenceAnnotation annotation;

    PrimerExtractionTask(int documentIndex, SequenceAnnotation annotation, ExtractionSettings settings,
                         Map<Integer, SequenceSource> sources, ExtractType extractType, Component component, ExtractionStrategy strategy) {
        super(extractType, settings, sources, component, strategy);
        this.documentIndex = documentIndex;
        this.annotation = annotation;
    }

    @Override
    public void performExtraction() {
        String name = settings.getExtractionName();
        // Intervals are used in the order the strategy returns them.
        List<SequenceAnnotationInterval> intervals = strategy.process(annotation.getIntervals());
        SequenceDocument document = documentAt(documentIndex);

        results = new NullIgnoringList<AnnotatedPluginDocument>();
        if (settings.isConcatenated()) {
            results.add(extractPrimerDocument(name, intervals, document));
        } else {
            for (SequenceAnnotationInterval interval : intervals) {
                // Each interval asks for its own unique name, so separate outputs don't share the
                // extraction name.
                String intervalName = DocumentUtilities.getUniqueNameForDocument(name);
                results.add(extractPrimerDocument(intervalName, Collections.singletonList(interval), document));
            }
        }
    }

    /**
     * Returns null when the extraction has no residues or the primer lookup returns null. Gaps are
     * always removed here, and the requested name is set on the wrapped document.
     */
    private AnnotatedPluginDocument extractPrimerDocument(String name, List<SequenceAnnotationInterval> intervals, SequenceDocument document) {
        AnnotatedPluginDocument extractedDocument = null;
        DefaultSequenceDocument extractedSubsequence = extractIntervals(document, settings, name, intervals, true);

        // A zero-length extraction skips the primer lookup and leaves the result null.
        if (extractedSubsequence.getSequenceLength() != 0) {
            SequenceDocument fivePrimerSequence = new ExtractionFromPrimerAnnotation().getPrimerDocumentIfNecessary(extractedSubsequence, annotation, parentComponent);
            if (fivePrimerSequence != null) {
                extractedDocument = createDocument(fivePrimerSequence);
                extractedDocument.setName(name);
            }
        }

        return extractedDocument;
    }

    /**
     * Builds extraction options from the given intervals, the settings' genetic code and
     * translation frame, an override name and the gap flag. Being static, it needs no task
     * instance.
     */
    protected static DefaultSequenceDocument extractIntervals(SequenceDocument document, ExtractionSettings settings, String name, List<SequenceAnnotationInterval> intervals, boolean removeGaps) {
        return SequenceExtractionUtilities.extractIntervals(document, new SequenceExtractionUtilities.ExtractionOptions(intervals)
                .setTranslation(settings.getGeneticCode(), settings.getTranslationFrame())
                .setOverrideName(name)
                .setRemoveGaps(removeGaps));
    }
}
