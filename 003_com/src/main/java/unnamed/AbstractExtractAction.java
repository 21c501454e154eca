/*
 * Holds the shared state and helpers for extraction actions, and builds the concrete action for a
 * viewer selection. createExtractor checks its cases in a fixed priority order: in-place reverse
 * complement, then annotation, then trimmed, then alignment, then plain selection. Subclasses
 * implement process() and fill results and extras, which callers read back through the getters.
 * Region extraction goes through extractRegions: intervals become annotation intervals, pass
 * through the ExtractionStrategy filter, and the remaining ones go to SequenceExtractionUtilities
 * with the settings' genetic code and translation frame.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.CantLoadDocumentException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.RegionGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.BaseExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

/**
 * Base class for all extraction behaviour.
 */
public abstract class AbstractExtractAction {
    /**
     * Source documents keyed by viewer index. getDocument looks up entries here, so any index
     * passed to it must be a key.
     */
    protected final Map<Integer, SequenceSource> docsByIndex;
    protected final Component parent;
    protected final ExtractionStrategy filter;
    protected final ExtractionSettings options;
    /**
     * Not assigned here, so getResults returns null until a subclass sets it.
     */
    protected List<AnnotatedPluginDocument> results;
    /**
     * Starts as an empty list, so getExtras has a list to return even when a subclass adds
     * nothing.
     */
    protected List<AnnotatedPluginDocument> extras = new ArrayList<AnnotatedPluginDocument>();
    protected final ExtractType type;

    /**
     * Keeps the given map and settings by reference, so the map is shared with the caller.
     */
    AbstractExtractAction(ExtractType type, ExtractionSettings options, Map<Integer, SequenceSource> docsByIndex, Component parent, ExtractionStrategy filter) {
        this.options = options;
        this.type = type;
        this.docsByIndex = docsByIndex;
        this.parent = parent;
        this.filter = filter;
    }

    public abstract void process();

    /**
     * Pairs each sequence with the viewer's document view at the same key. When viewerModel is
     * null, every view is null. Keys are kept unchanged.
     */
    static Map<Integer, SequenceSource> wrapDocuments(Map<Integer, SequenceDocument> docsByIndex, SequenceViewer2 viewerModel) {
        Map<Integer, SequenceSource> wrapped = new HashMap<Integer, SequenceSource>();
        for (Map.Entry<Integer, SequenceDocument> entry : docsByIndex.entrySet()) {
            AnnotatedPluginDocument view = viewerModel == null ? null : viewerModel.getDocumentView(entry.getKey());
            wrapped.put(entry.getKey(), new SequenceSource(entry.getValue(), view));
        }
        return wrapped;
    }

    /**
     * Builds extraction options from the intervals, the genetic code, the translation frame and
     * the override name, then extracts. addGaps is passed as the argument of setRemoveGaps.
     */
    protected static DefaultSequenceDocument extractWithOptions(SequenceDocument source, ExtractionSettings options,
                                                                String overrideName, List<SequenceAnnotationInterval> intervals, boolean addGaps) {
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals)
                .setTranslation(options.getGeneticCode(), options.getTranslationFrame()).setOverrideName(overrideName).setRemoveGaps(addGaps);
        return SequenceExtractionUtilities.extractIntervals(source, extractionOptions);
    }

    /**
     * @param index Viewer index for the document being requested.
     * @return the underlying document
     */
    protected SequenceDocument getDocument(int index) {
        SequenceSource source = docsByIndex.get(index);
        SequenceDocument original = source.getDocument();
        // A source whose document could not be loaded reports it as CantLoadDocumentException
        // instead of returning null to callers.
        if (original == null) {
            throw new CantLoadDocumentException();
        }
        return original;
    }

    public static AbstractExtractAction createExtractor(final SequenceViewer2 viewer, List<SequenceRegion> extractionRegion, SequenceAnnotation annotation,
                                                        BaseExtractionDialog options, ExtractType extractionType, ExtractionStrategy filter) {

        final Map<Integer, SequenceDocument> documentDict = ExtractionUtils.documentsByIndex(viewer);
        // In-place reverse complement wins over every other case and ignores the regions, the
        // annotation and the filter.
        if(options.getReverseComplement().isInPlace()) {
            return new ReverseComplementExtractor(viewer, options.getReverseComplement());
        } else if(annotation != null) {
            // The annotation path uses only the minimum of the first region's sequence-index
            // interval as the selection start.
            int selectionStart = extractionRegion.get(0).getFirst().getMin();
            return new PrimerExtractionTask(selectionStart, annotation, options, wrapDocuments(documentDict, viewer), extractionType, viewer.canvas, filter);
        } else if(options.isTrimmed()) {
            // The trimmed path builds its context without the consensus row (false).
            return new AlignmentBuilder(extractionType, options, new ExtractionContext(viewer, extractionRegion, false),
                    viewer.canvas, filter);
        } else if(viewer.isAlignment()) {
            // Lets the builder ask the viewer to save and refresh once it has changed the
            // alignment.
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    viewer.saveAndRefresh();
                }
            };
            // Save and refresh is requested only when no edit-history operation is active and the
            // extraction is not a translation.
            boolean saveAndRefresh = !viewer.editHistory.isActive() && extractionType != ExtractType.translate;
            SequenceAlignmentDocument alignment = viewer.getAlignmentDocument2();
            // The builder's name is the alignment name, a space, and the extract type's sequence
            // name.
            SequenceDocumentBuilder builder = new SequenceDocumentBuilder(listener, alignment, saveAndRefresh, alignment.getName() + " " + extractionType.getExtractedSequenceName());
            // The alignment path includes the consensus row (true), unlike the trimmed path.
            ExtractionContext context = new ExtractionContext(viewer, extractionRegion, true);
            return new DocumentExtractionTask(context, options, extractionType, builder, viewer.canvas, filter);
        } else {
            // Plain sequences: regions are grouped with gaps merged, and the whole-document check
            // decides extractingWholeSequence.
            List<RegionGroup> extractions = RegionGroup.groupAndMergeGaps(extractionRegion, viewer);
            boolean extractingWholeSequence = ExtractionUtils.isWholeDocumentSelection(extractionType, viewer, extractions);
            return new ExtractionTask(extractions, options, wrapDocuments(documentDict, viewer), viewer.canvas, extractionType, filter, extractingWholeSequence);
        }
    }

    public List<AnnotatedPluginDocument> getResults() {
        return results;
    }

    public List<AnnotatedPluginDocument> getExtras() {
        return extras;
    }

    protected AnnotatedPluginDocument toAnnotated(PluginDocument source) {
        return DocumentUtilities.createAnnotatedPluginDocument(source);
    }

    /**
     * Returns null in two cases: the filter leaves no intervals, or the extraction has zero
     * length. Callers such as extractAnnotated must handle null.
     */
    protected SequenceDocument extractRegions(SequenceDocument original, List<Interval> intervals, String name) {
        // The conversion uses the sequence length and circularity, so the intervals fit the
        // original document before the strategy sees them.
        List<SequenceAnnotationInterval> filtered = filter.process(ExtractionUtils.toAnnotationIntervals(intervals, original.getSequenceLength(), original.isCircular()));
        if (filtered.isEmpty()) {
            return null;
        }
        // true is passed to setRemoveGaps for every region extraction.
        DefaultSequenceDocument result = extractWithOptions(original, options, name, filtered, true);
        if (result.getSequenceLength() == 0) {
            return null;
        }
        return result;
    }

    protected AnnotatedPluginDocument extractAnnotated(SequenceDocument original, List<Interval> intervals, String name) {
        SequenceDocument document = extractRegions(original, intervals, name);
        // Keeps extractRegions' null so callers can tell that nothing was extracted.
        return document == null ? null : toAnnotated(document);
    }

    /**
     * When isGapOutside holds, the document's own name is reused. Otherwise the name is "name -
     * extracted name", made unique. If the type has a suffix, the suffix is appended and the
     * result is made unique again. For example, document "ABC" with extracted name "extraction"
     * and no suffix gives a unique form of "ABC - extraction".
     */
    public static String getExtractionName(SequenceDocument document, ExtractType type, Interval interval) {
        if (ExtractionUtils.isGapOutside(interval, document.getCharSequence())) {
            return document.getName();
        }
        String baseTranslatedName = document.getName() + " - " + type.getExtractedSequenceName();
        baseTranslatedName = DocumentUtilities.getUniqueNameForDocument(baseTranslatedName);
        String suffix = type.getExtractedSequenceNameSuffix();
        return suffix == null ? baseTranslatedName : DocumentUtilities.getUniqueNameForDocument(baseTranslatedName + " " + suffix);
    }
}
