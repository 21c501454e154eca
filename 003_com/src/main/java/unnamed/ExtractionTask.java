/*
 * Turns region groups into extracted sequence documents. buildDocuments either joins the intervals
 * at the first group's first position into one document, or gives each group its own
 * SequenceDocumentBuilder holding one sequence per position. For each position, the source is
 * reused unchanged when extraction would not alter it; otherwise a sub-document is cut for the
 * group's interval. Names come from the settings when there is a single group, and from each
 * group's sources otherwise.
 */
package unnamed;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.RegionGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ExtractionTask extends AbstractExtractAction {
    private final List<RegionGroup> extractors;
    private final boolean trimToSelection;

    ExtractionTask(List<RegionGroup> extractors, ExtractionSettings settings, Map<Integer, SequenceSource> sequenceDocuments, Component progressParent, ExtractType extractType, ExtractionStrategy strategy, boolean trimToSelection) {
        super(extractType, settings, sequenceDocuments, progressParent, strategy);
        this.extractors = extractors;
        this.trimToSelection = trimToSelection;
    }

    @Override
    public void buildDocuments() {
        documents = new ArrayList<AnnotatedPluginDocument>();
        if (settings.isConcatenated()) {
            // Concatenation reads only the first position of the first group, so it needs at least
            // one group with at least one position; other positions are ignored in this mode.
            int position = extractors.get(0).getPositions().get(0);
            SequenceDocument source = getDocument(position);
            List<Interval> intervals = getIntervalsAt(position);
            documents.add(extractConcatenated(source, intervals, settings.getExtractionName()));
        } else {
            for (RegionGroup extractor : extractors) {
                SequenceDocumentBuilder builder = createExtractor(extractor);
                Logs.temp("building extractor");
                builder.addSequences(buildSequenceMap(extractor));
                Logs.temp("getting documents");
                documents.addAll(builder.getExtraDocuments());
                Logs.temp("done");
            }
        }
    }

    /**
     * Intervals come back in group order, one for each group that includes the position, so
     * repeats are kept if two groups share an interval.
     */
    public List<Interval> getIntervalsAt(int position) {
        List<Interval> intervals = new ArrayList<Interval>();
        for (RegionGroup extractor : extractors) {
            if (extractor.getPositions().contains(position)) {
                intervals.add(extractor.getInterval());
            }
        }
        return intervals;
    }

    private SequenceDocumentBuilder createExtractor(RegionGroup extractor) {
        // A lone group takes the user's chosen name. With several groups, each gets a name built
        // from its sources and made unique.
        String defaultDocumentName = extractors.size() == 1 ? settings.getExtractionName() : DocumentUtilities.getUniqueNameForDocument(getUniqueDocumentName(extractor));
        return new SequenceDocumentBuilder(defaultDocumentName, trimToSelection);

    }

    private Map<SequenceDocumentBuilder.SequenceKey, SequenceDocument> buildSequenceMap(RegionGroup rg) {
        // The LinkedHashMap keeps the sequences in the group's position order for the builder.
        Map<SequenceDocumentBuilder.SequenceKey, SequenceDocument> map = new LinkedHashMap<SequenceDocumentBuilder.SequenceKey, SequenceDocument>();
        for (Integer position : rg.getPositions()) {
            SequenceDocument source = getDocument(position);
            Interval interval = rg.getInterval();
            SequenceDocument document;
            // The source is reused only when there is no translation and no reverse complement,
            // the sequence has no '-' gaps, and the interval runs from 0 to at least the sequence
            // end. For example, interval 0..100 on a gapless 100-base sequence is reused.
            boolean wholeSeq = isWholeSequence() && !CharSequenceUtilities.contains(source.getCharSequence(), '-')
                    && interval.getMin() == 0 && interval.getMaxExclusive() >= source.getSequenceLength();
            if (wholeSeq) {
                document = source;
            } else {
                List<Interval> intervals = Collections.singletonList(interval);
                document = extractDocument(source, intervals, getDocumentName(source, intervals));
            }
            // A null extraction result is skipped, so the map can hold fewer entries than there
            // are positions.
            if (document != null) {
                map.put(new SequenceDocumentBuilder.SequenceKey(position, interval, source.getCharSequence()), document);
            }

        }
        return map;
    }

    private boolean isWholeSequence() {
        return settings.getGeneticCode() == null && settings.getReverseComplement() == ExtractionSettings.ReverseComplement.None;
    }

    private String getDocumentName(SequenceDocument source, List<Interval> intervals) {
        // The settings name is used only for one group spanning a single column; otherwise nameFor
        // builds a name from the first interval.
        boolean simple = extractors.size() == 1 && ExtractionUtils.isSingleColumn(extractors);
        return simple ? settings.getExtractionName()
                : nameFor(source, extractType, intervals.get(0));
    }

    private String getUniqueDocumentName(RegionGroup extractor) {
        // Maps a position index to its annotated document, so the common name is taken from this
        // group's own sources.
        String commonDocumentName = ExtractionUtils.commonDocumentName(new ExtractionUtils.DocumentSource() {
            public AnnotatedPluginDocument getSourceDocument(int index) {
                return sources.get(index).getAnnotatedDocument();
            }
        }, extractor);
        // The result name combines the number of positions in the group, that common name and the
        // extraction type.
        return ExtractionUtils.resultName(extractor.getPositions().size(), commonDocumentName, extractType);
    }
}
