/*
 * Builds one alignment document per selected region group from the source sequences listed in that
 * group, and hands the list to the inherited results field. A region is skipped when it holds only
 * one position once the consensus entry is dropped. It is also skipped when all, or all but one,
 * of its sequences are gap-only inside the region interval, and counters record each of these
 * reasons. Each kept sequence passes its interval through the strategy and is then cut out twice
 * by extractIntervals, once for the row's document and once for the characters placed in the
 * alignment. After the loop, a lone result takes the extraction name, and at most one information
 * dialog reports what was left out.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.RegionGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Region groups and the base name come from the same context whose sources feed the base class, so
 * the position numbers in each group are the keys used with getDocument and sources.get.
 */
class AlignmentBuilder extends ExtractionBase {
    private final List<RegionGroup> regions;
    private final ExtractionContext context;

    AlignmentBuilder(ExtractType extractType, ExtractionSettings settings, ExtractionContext extractionContext, Component parent, ExtractionStrategy strategy) {
        super(extractType, settings, extractionContext.getSources(), parent, strategy);
        this.regions = extractionContext.getRegionGroups();
        context = extractionContext;
    }

    @Override
    public void buildAlignments() {
        List<AnnotatedPluginDocument> result = new ArrayList<>();
        
        // Keep track of the different ways we can have no data extracted
        int allGapSequences = 0;
        // Counts every sequence examined in regions that still have two or more positions. It is
        // compared with allGapSequences to spot the case where no examined sequence had any
        // non-gap residue.
        int anySequences = 0;
        int allGapRegions = 0;
        int allButOneGapRegion = 0;
        int someGapRegion = 0;
        // Counts regions skipped for holding a single position once the consensus entry is
        // removed; such regions never reach the gap checks.
        int oneSequenceInLastRegion = 0;
        // Set once any region listed the consensus as position -1; it only changes the wording of
        // the single-sequence message.
        boolean consensusSequenceOnly = false;
        
        for (RegionGroup region : regions) {
            List<CharSequence> regionAligned = new ArrayList<>();
            List<SequenceDocument> regionDocuments = new ArrayList<>();
            List<SequenceAlignmentDocument.ReferencedSequence> consensusSequence = new ArrayList<>();
            
            int allGapsThisRegion = 0;
            List<Integer> positions = region.getPositions();
            if(positions.contains(-1)) {
                consensusSequenceOnly = true;
                // The cast selects List.remove(Object), so the value -1 is removed rather than the
                // element at index -1. This changes the list that getPositions returned.
                positions.remove((Integer)(-1)); // Remove consensus sequence
            }
            // For example, positions [-1, 4] become [4] here, and the region is skipped without
            // building anything.
            if(positions.size() == 1) {
                oneSequenceInLastRegion++;
                continue;
            }
            for (int i : positions) {
                anySequences++;
                SequenceDocument sequence = getDocument(i);
                Interval documentInterval = region.getInterval();

                // A sequence with only gaps inside the region adds no row; it is counted for the
                // region and in total.
                if(isGapOnlyInterval(sequence.getCharSequence(), documentInterval)) {
                    allGapsThisRegion++;
                    allGapSequences++;
                    continue;
                }

                SequenceAnnotationInterval sourceInterval = ExtractionUtils.toAnnotationInterval(
                        documentInterval, sequence.getSequenceLength(), sequence.isCircular()
                );
                List<SequenceAnnotationInterval> resultIntervals = strategy.process(
                        Collections.singletonList(sourceInterval)
                );

                // When the sequence has a gap outside the interval, the row document keeps the
                // source name and its referenced sequence is recorded below. Otherwise a null name
                // and a null reference are used, so consensusSequence stays the same length as
                // regionDocuments.
                boolean atLeastOneGap = ExtractionUtils.isGapOutside(documentInterval, sequence.getCharSequence());
                DefaultSequenceDocument trimmed = extractIntervals(sequence, settings, atLeastOneGap ? sequence.getName() : null, resultIntervals, true);
                // This second extraction, made with the last flag false, supplies the characters
                // for the alignment row; only its characters are kept, so the placeholder name
                // never appears.
                SequenceDocument noGapTrimmed = extractIntervals(sequence, settings, "xxx", resultIntervals, false);
                regionAligned.add(noGapTrimmed.getCharSequence());
                regionDocuments.add(trimmed);
                if(atLeastOneGap) {
                    consensusSequence.add(sources.get(i).getReferencedSequence());
                }
                else {
                    consensusSequence.add(null);
                }
            }
            // Example with positions [0,1,2]: two gap-only rows make allGapsThisRegion 2, which
            // equals size - 1, so the region counts as all-but-one and is skipped below. One
            // gap-only row counts as someGapRegion, and the alignment is still built from the
            // other two. An empty positions list counts as an all-gap region.
            if(allGapsThisRegion == positions.size()) {
                allGapRegions++;
            }
            else if(allGapsThisRegion == positions.size() - 1) {
                allButOneGapRegion++;
            }
            else if(allGapsThisRegion > 0) {
                someGapRegion++;
            }
            // Regions left with zero or one non-gap sequence produce no document.
            if(allGapsThisRegion == positions.size() || allGapsThisRegion == positions.size() - 1) continue;
            
            // The name comes from resultName using the position count after the consensus was
            // removed, then is made unique among existing documents.
            result.add(createDocument(
                    regionAligned, consensusSequence, regionDocuments,
                    DocumentUtilities.getUniqueNameForDocument(
                            ExtractionUtils.resultName(
                                    positions.size(),
                                    context.getBaseName(), extractType
                            )
                    ), positions));
        }
        // A single alignment is renamed to the user's extraction name instead of the generated
        // one.
        if(result.size() == 1) {
            result.get(0).setName(settings.getExtractionName());
        }

        // When every examined sequence was gap-only, a short count-based warning replaces the
        // detailed message. The anySequences != 0 test keeps runs that examined nothing out of
        // this branch.
        if(anySequences != 0 && allGapSequences == anySequences) {
            showGapSequenceWarning(anySequences);
        }
        else if(allGapSequences > 0 ||  oneSequenceInLastRegion != 0) {
            // gapRegion is true when a whole region was dropped for gaps, which picks the "not
            // from all regions" wording over the per-sequence one; an empty result overrides both.
            boolean gapRegion = allButOneGapRegion > 0 || allGapRegions > 0;
            boolean noResults = result.isEmpty();
            final String title = noResults ? "Could Not Build Alignment" : "Not All Sequences Included";
            final String message = (noResults ? "Alignments could not be built from any selected regions" :
                                    gapRegion ? "Alignments could not be built from all selected regions" :
                                    "Not all sequences could be included in the alignment"+(regions.size() == 1 ? "" : "s"))
                                   +". ";
            StringBuilder buffer = new StringBuilder(message);
            if (allGapRegions == 1) {
                buffer.append("One region was excluded because it consisted entirely of gaps. ");
            }
            else if (allGapRegions > 1) {
                buffer.append("").append(allGapRegions).append(" regions were excluded because they consisted entirely of gaps. ");
            }
            if (allButOneGapRegion == 1) {
                buffer.append("One region was excluded because all but one sequence consisted entirely of gaps. ");
            }
            else if (allButOneGapRegion > 1) {
                buffer.append("").append(allButOneGapRegion).append(" regions were excluded because all but one sequence consisted entirely of gaps. ");
            }
            if (someGapRegion > 0) {
                buffer.append("One or more sequences were excluded because they consisted entirely of gaps. ");
            }
            // The single-sequence note adds "(excluding the consensus)" whenever any region listed
            // the consensus, not only the regions counted here.
            if (oneSequenceInLastRegion == 1) {
                buffer.append("One region was excluded because it contained only one sequence ").append(consensusSequenceOnly ? " (excluding the consensus)" : "").append(".");
            }
            else if (oneSequenceInLastRegion > 1) {
                buffer.append(oneSequenceInLastRegion).append(" regions were excluded because they contained only one sequence").append(consensusSequenceOnly ? " (excluding the consensus)" : "").append(".");
            }
            showMessage(title, buffer.toString());
        }
        // The list is stored even when empty, and only after any dialog has been shown.
        results = result;
    }

    protected void showMessage(String title, String message) {
        Dialogs.showMessageDialog(message, title, component, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Builds the alignment from parallel lists in which index k refers to the same row in each;
     * consensusList holds nulls for rows that had no gap outside the interval. The positions list,
     * already without -1, goes to context.applyRowMapping with the new document before the
     * document is wrapped by toPluginDocument.
     */
    private AnnotatedPluginDocument createDocument(List<CharSequence> alignedSequences,
                                                   List<SequenceAlignmentDocument.ReferencedSequence> consensusList,
                                                   List<SequenceDocument> contents,
                                                   String name, List<Integer> positions)
    {
        CharSequence[] sequences = alignedSequences.toArray(new CharSequence[alignedSequences.size()]);
        SequenceDocument[] contentsA = contents.toArray(new SequenceDocument[contents.size()]);
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(
                contentsA, consensusList, sequences,
                "", null,
                name, ProgressListener.EMPTY
        );
        context.applyRowMapping(result, positions);
        return toPluginDocument(result);
    }
}
