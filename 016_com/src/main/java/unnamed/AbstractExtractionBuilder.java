/*
 * Base for the tasks that extract, translate or reverse complement selected regions of a sequence
 * viewer. The static factory picks the concrete task from the dialog settings and the selection,
 * and each subclass's build() fills results and may add to skippedDocuments. sourceMap links each
 * viewer sequence index to its sequence and editable document. The shared helpers clip intervals
 * through intervalFilter, extract them into new sequences, and wrap each one in an annotated
 * document with a history entry. For paired reads, mate links are recomputed against the extracted
 * region.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.CantLoadDocumentException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public abstract class AbstractExtractionBuilder {

    /**
     * Keyed by viewer sequence index. getDocument and getMatePairs look sequences up here, so
     * every index a subclass passes them must have been put into this map.
     */
    protected final IntervalIndex sourceMap;
    protected final Component parentComponent;

    /**
     * Applied to the annotation intervals before any extraction; if it returns an empty list,
     * extractIntervals produces nothing.
     */
    protected final IntervalTransform intervalFilter;
    /**
     * May be null, in which case getMatePairs returns no pairs.
     */
    private PairedReadManager pairedReads;
    protected final ExtractionOptions dialogSettings;

    /**
     * Remains null until a subclass's build() assigns it, so getResults only has meaning after
     * build().
     */
    protected List<AnnotatedPluginDocument> results;

    protected List<AnnotatedPluginDocument> skippedDocuments = new ArrayList<AnnotatedPluginDocument>();

    protected final ExtractType extractType;

    AbstractExtractionBuilder(ExtractType extractType, ExtractionOptions dialogSettings, IntervalIndex sourceMap, Component parentComponent, IntervalTransform intervalFilter, PairedReadManager pairedReadManager) {
        this.dialogSettings = dialogSettings;
        this.extractType = extractType;
        this.sourceMap= sourceMap;
        this.parentComponent = parentComponent;
        this.intervalFilter = intervalFilter;
        this.pairedReads = pairedReadManager;
    }

    /**
     * Implementations must assign results. The caller then reads getResults() and
     * getSkippedDocuments().
     */
    public abstract void build();

    /**
     * Pairs each input sequence with the viewer's editable document at the same index. The first
     * index with no document throws CantLoadDocumentException, so a partly filled map is never
     * returned.
     */
    static IntervalIndex buildSources(Map<Integer, SequenceDocument> inputIntervals, final SequenceViewerController sequenceViewer) {
        IntervalIndex sourceMap = new IntervalIndex(sequenceViewer.getSequenceCount(), inputIntervals.size());
        for(Map.Entry<Integer, SequenceDocument> intervalMapEntry : inputIntervals.entrySet()) {
            AnnotatedPluginDocument doc = sequenceViewer == null ? null : sequenceViewer.getDocumentForEditing(intervalMapEntry.getKey());
            if(doc == null) {
                throw new CantLoadDocumentException();
            }
            sourceMap.put(intervalMapEntry.getKey(), new SequenceSource(intervalMapEntry.getValue(), doc));
        }
        return sourceMap;
    }


    /**
     * All extraction options come from the dialog: the genetic code, a translation frame already
     * reduced to 0..2, the output name, and whether to strip gaps.
     */
    protected static SequenceDocument extractRegion(SequenceDocument sequenceDocument, ExtractionOptions dialogSettings,
                                                    String newName, final List<SequenceAnnotationInterval> intervals, boolean removeGaps) {
        return SequenceExtractionUtilities.extract(sequenceDocument, new SequenceExtractionUtilities.ExtractionOptions(intervals).
                setTranslation(dialogSettings.getGeneticCode(), dialogSettings.getFrameOption().getFrameBetweenZeroAndTwo()).
                setOverrideName(newName).setRemoveGaps(removeGaps)
        );
    }

    /**
     * Throws rather than returning null, so callers can use the result directly.
     */
    protected SequenceDocument getDocument(int index) {
        SequenceDocument document = sourceMap.get(index).getSequence();
        if(document != null){
            return document;
        }
        throw new CantLoadDocumentException();
    }

    /**
     * The order of checks decides the task. An in-place reverse complement wins even when an
     * annotation is selected. An annotation needs exactly one selected sequence. Translation is
     * checked before alignment mode, so translated alignment regions go to RegionAlignmentBuilder.
     * Untranslated alignment regions go to IntervalExtraction with a collector. Everything else
     * becomes a SequenceExtractionTask.
     */
    public static AbstractExtractionBuilder create(final SequenceViewerController sequenceViewer, SelectedRegions selectedRegions, SequenceAnnotation annotation, ExtractionOptions dialogSettings, ExtractType extractType, IntervalTransform intervalFilter) {
        Map<Integer, SequenceDocument> sourceMap = selectedRegions.getSourceMap(sequenceViewer);

        if(dialogSettings.getReverseComplement().isInPlace()) {
            return new ReverseComplementTask(sequenceViewer, dialogSettings.getReverseComplement());
        }
        else if(annotation != null) {
            // The message carries the annotation's intervals and the selected sequence count, to
            // help diagnose how the selection reached this state.
            if(!selectedRegions.isSingleSequence()) {
                throw new IllegalStateException("An annotation is selected but there is not exactly one sequence selected.  The annotation has intervals [" + StringUtilities.join(", ", annotation.getIntervals()) + "] and there are " + selectedRegions.getSequenceCount() + " sequences selected.");
            }
            int selectedDocumentIndex = selectedRegions.getSingleSource().getIndex();
            return new ExtractionTask(selectedDocumentIndex, annotation,
                    dialogSettings, buildSources(sourceMap, sequenceViewer), extractType, sequenceViewer.canvas, intervalFilter);
        }
        else if(dialogSettings.isTranslating()) {
            return  new RegionAlignmentBuilder(
                    extractType,
                    dialogSettings,
                    new AlignmentExtractor(sequenceViewer, selectedRegions, false),
                    sequenceViewer.canvas,
                    intervalFilter,
                    sequenceViewer.pairedReads);
        }

        else if(sequenceViewer.isAlignmentMode()){
            // Handed to the collector. Whenever it is notified, the viewer saves and refreshes.
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    sequenceViewer.saveAndRefresh();
                }
            };
            // Extracted regions are editable only when the viewer is writable and the extraction
            // does not translate.
            boolean regionsEditable =
                    !sequenceViewer.editingModel.isReadOnly()
                    &&
                    !(extractType == ExtractType.translate);

            final SequenceAlignmentDocument alignment = sequenceViewer.getAlignmentDocument2();
            String alignmentName = buildAlignmentName(selectedRegions, extractType, dialogSettings, alignment);

            ExtractedDocumentCollector builder = new ExtractedDocumentCollector(
                    listener,
                    alignment,
                    regionsEditable,
                    alignmentName,
                    selectedRegions.getRegionNames());

            return new IntervalExtraction(
                    new AlignmentExtractor(sequenceViewer, selectedRegions, true),
                    dialogSettings, extractType, builder, sequenceViewer.canvas, intervalFilter, sequenceViewer.pairedReads);
        }
        else {
            // Passed on to SequenceExtractionTask, which decides from it whether to show the
            // dialog.
            boolean isSimpleExtraction = ExtractionUtilities.canExtractWithoutDialog(extractType, sequenceViewer, selectedRegions);

            return new SequenceExtractionTask(selectedRegions, dialogSettings, buildSources(sourceMap, sequenceViewer),
                    sequenceViewer.canvas, extractType, intervalFilter, isSimpleExtraction, sequenceViewer.pairedReads
            );
        }
    }

    /**
     * Returns null for a single region. For several regions it derives one name from the
     * alignment's name, passing false as the first flag and null for the numeric-suffix flag.
     */
    private static String buildAlignmentName(SelectedRegions selectedRegions, ExtractType extractType, ExtractionOptions dialogSettings, SequenceAlignmentDocument alignment) {
        if(selectedRegions.isSingleRegion()) {
            return null;
        }
        else {
            return ExtractedNames.createName(false, alignment.getName(), extractType, dialogSettings.isModifyingNames(), null);
        }
    }

    public List<AnnotatedPluginDocument> getResults() {
        return results;
    }

    public List<AnnotatedPluginDocument> getSkippedDocuments() {
        return skippedDocuments;
    }

    /**
     * Adds a history entry with a fixed description. If the history throws IOException, the trace
     * is printed and the document is still returned, only without that entry.
     */
    protected AnnotatedPluginDocument createAnnotatedDocument(PluginDocument pluginDocument) {
        AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);

        try {
            DocumentHistory history = result.getDocumentHistory();
            DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
            String header = "Extraction/Reverse Complement/Translation";
            entry.addField("description", header, "");
            history.addHistoryEntry(entry, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Intervals are first converted using the sequence's length and circularity, then filtered.
     * The method returns null in two cases: the filter leaves no intervals, or the extracted
     * sequence has length zero once gaps are removed.
     */
    protected SequenceDocument extractIntervals(SequenceDocument sequence, List<Interval> intervals, String name) {
        List<SequenceAnnotationInterval> sequenceAnnotationIntervals = ExtractionUtilities.toAnnotationIntervals(intervals, sequence.getSequenceLength(),sequence.isCircular());
        List<SequenceAnnotationInterval> corrected = intervalFilter.extract(sequenceAnnotationIntervals);

        if (corrected.isEmpty()) {
            return null;
        }

        // The name check runs only when there is a single source sequence.
        if(sourceMap.size()==1) {
            checkName(name);
        }

        SequenceDocument result = extractRegion(sequence, dialogSettings, name, corrected, true);
        if(result.getSequenceLength() == 0) {
            return null;
        }
        return result;
    }

    /**
     * A null from extractIntervals passes through as null, so callers must handle "nothing
     * extracted".
     */
    protected AnnotatedPluginDocument extractAnnotated(SequenceDocument sequence, List<Interval> intervals, String name) {
        SequenceDocument result = extractIntervals(sequence, intervals, name);
        return result == null ? null : createAnnotatedDocument(result);
    }

    /**
     * A false includeNumericSuffix is passed as null, not Boolean.FALSE.
     */
    public String buildRegionName(SequenceDocument s, Interval interval, boolean includeNumericSuffix) {
        return ExtractedNames.createName(
                        ExtractionUtilities.isGapOnlyOutside(interval, s.getCharSequence()),
                        s.getName(),
                        this.extractType,
                        this.dialogSettings.isModifyingNames(),
                        includeNumericSuffix ? Boolean.TRUE : null);
    }

    protected void checkName(String name) {
        resetIfDefault(name, dialogSettings);
    }

    /**
     * Calls getGeneratedName(true) only when the given name equals what getGeneratedName(false)
     * currently returns.
     */
    static void resetIfDefault(final String name, final ExtractionOptions dialogSettings) {
        if (name.equals(dialogSettings.getGeneratedName(false))){
            dialogSettings.getGeneratedName(true);
        }
    }

    /**
     * Returns triples of the form {position of a read in the group's index list, position of its
     * mate, adjusted expected distance}. Both reads must be in the group. A pair whose reads name
     * each other is added once from each side.
     */
    protected List<int[]> getMatePairs(SelectedRegions.RegionGroup regionGroup, boolean filterModeledMates) {
        if(pairedReads == null || !pairedReads.hasAnyPairedReads()) {
            return Collections.emptyList();
        }
        List<Integer> indices = new ArrayList<Integer>(regionGroup.getIndices());

        if(filterModeledMates) {
            // The -1 entry is taken out first. If it stays in, the group needs three entries
            // rather than two before any pairing is possible.
            indices.remove(Integer.valueOf(-1));
        }

        int requiredNumberOfSequencesForPairing = indices.contains(-1)?3:2;
        if(indices.size() < requiredNumberOfSequencesForPairing) {
            return Collections.emptyList();
        }
        int maxIndex = 0;
        for(Integer i : indices) {
            if(i > maxIndex) {
                maxIndex = i;
            }
        }
        // Maps each sequence index to its position in the index list, with -1 meaning not in the
        // group. Positions count the -1 entry when it is kept.
        int[] indicesMap = new int[maxIndex+1];
        Arrays.fill(indicesMap, -1);
        for(int i = 0; i < indices.size(); ++i) {
            int index = indices.get(i);
            if(index != -1) {
                indicesMap[index] = i;
            }
        }


        Interval interval = regionGroup.getInterval();
        List<int[]> mates = new ArrayList<int[]>();
        for(Integer index : indices) {
            if(index == -1) {
                continue;
            }
            int mateIndex = pairedReads.getMateIndex(index);
            // The bounds test stops a mate index beyond maxIndex from overrunning indicesMap. The
            // -1 test ensures the mate is actually in this group.
            if(mateIndex >= 0 && mateIndex <= maxIndex && indicesMap[mateIndex] >= 0) {
                int distanceAtoB = pairedReads.getMateExpectedDistance(index);
                int distanceBtoA = pairedReads.getMateExpectedDistance(mateIndex);

                SequenceCharSequence sequenceA = sourceMap.get(index).getSequence().getCharSequence();
                SequenceCharSequence sequenceB = sourceMap.get(mateIndex).getSequence().getCharSequence();
                // The sign of each read's expected distance decides which side's overhang is
                // measured: leading when positive, trailing otherwise.
                int overhangA;
                if(distanceAtoB > 0) {
                    overhangA = leadingOverhang(interval, sequenceA);
                } else {
                    overhangA = trailingOverhang(interval, sequenceA);
                }
                int overhangB;
                if(distanceBtoA > 0) {
                    overhangB = leadingOverhang(interval, sequenceB);
                } else {
                    overhangB = trailingOverhang(interval, sequenceB);
                }
                int totalOverhang = overhangA + overhangB;
                // The distance shrinks toward zero by the total overhang but never changes sign.
                // For example, 300 with overhangs 40 and 70 gives 190; with a total overhang of
                // 350 it is clamped to 1. For negative distances the clamp is -1.
                int adjustedDistance;
                if(distanceAtoB > 0) {
                    adjustedDistance = distanceAtoB - totalOverhang;
                    if(adjustedDistance < 1) {
                        adjustedDistance = 1;
                    }
                } else {
                    adjustedDistance = distanceAtoB + totalOverhang;
                    if(adjustedDistance > -1) {
                        adjustedDistance = -1;
                    }
                }
                mates.add(new int[] {indicesMap[index], indicesMap[mateIndex], adjustedDistance});
            }
        }
        return mates;
    }

    /**
     * Returns how far the interval start lies past the end of the leading gaps. For example,
     * leading gaps of 10 and an interval min of 25 give 15; otherwise 0.
     */
    private int leadingOverhang(Interval interval, SequenceCharSequence sequence) {
        if(sequence.getLeadingGapsLength() < interval.getMin()) {
            return interval.getMin() - sequence.getLeadingGapsLength();
        }
        return 0;
    }

    /**
     * Returns how far the trailing gaps start beyond the interval end. For example, trailing gaps
     * starting at 120 and an interval max exclusive of 100 give 20; otherwise 0.
     */
    private int trailingOverhang(Interval interval, SequenceCharSequence sequence) {
        if(sequence.getTrailingGapsStartIndex() > interval.getMaxExclusive()) {
            return sequence.getTrailingGapsStartIndex() - interval.getMaxExclusive();
        }
        return 0;
    }
}
