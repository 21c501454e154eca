/*
 * Reads a list of annotation wrappers once, in the constructor, and reduces them to sorted lists
 * without duplicates: qualifier names, annotation types, track names and sequence names. It also
 * keeps three flags: whether every annotation has exactly one interval, whether no interval runs
 * right to left, and whether a primer carrying an "Extension" qualifier was seen. Qualifier names
 * serve as table column codes. getColumnNames places them after the special columns in
 * SpecialColumn.ALL_VISIBLE, and indexOfColumn and getColumnCode look up positions in that
 * combined list. Nothing changes once the constructor returns.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants;
import com.nordedex.utilities.PrimerQualifiers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnnotationSummary {
    private List<String> qualifierNames;
    private List<String> annotationTypes;
    private List<String> trackNames;
    private List<String> sequenceNames;
    private boolean allSingleInterval = true;
    private boolean allLeftToRight = true;
    private boolean hasPrimers = false;

    public AnnotationSummary(List<SequenceViewerExtension.SequenceAnnotationWrapper> annotations, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
        long start = Logs.start();
        Set<String> qualifierNameSet = new HashSet<String>();
        Set<String> typeSet = new HashSet<String>();
        Set<String> trackSet = new HashSet<String>();
        Set<String> sequenceSet = new HashSet<String>();

        // Both indices start at Integer.MIN_VALUE, so the first wrapper is treated as a new track
        // and a new sequence unless its own index equals that value.
        int currentTrackIndex = Integer.MIN_VALUE;
        int currentSequenceIndex = Integer.MIN_VALUE;
        boolean showAnnotationGroupColumn = UserEditablePreferences.getBooleanSettingIfNotPresent("AnnotationTable.showAnnotationGroupColumn", false);
        for (SequenceViewerExtension.SequenceAnnotationWrapper wrapper : annotations) {
            int trackIndex = wrapper.getTrackIndex();
            int sequenceIndex = wrapper.getSequenceIndex();

            // Names are fetched only when the (sequence, track) pair differs from the previous
            // wrapper, so a run of wrappers on one track costs one lookup. Input that is not
            // grouped still gives correct results, because the sets drop repeats.
            if (trackIndex != currentTrackIndex || sequenceIndex != currentSequenceIndex) {
                String trackName = propertyRetriever.getTrackName(sequenceIndex, trackIndex);
                // A missing track name is stored as an empty string, so the set and the later sort
                // never hold null.
                if (trackName == null) {
                    trackName = "";
                }
                trackSet.add(trackName);
            }
            if (sequenceIndex != currentSequenceIndex) {
                sequenceSet.add(propertyRetriever.getSequenceName(sequenceIndex));
            }

            currentTrackIndex = trackIndex;
            currentSequenceIndex = sequenceIndex;

            typeSet.add(wrapper.getType());

            for (SequenceAnnotationQualifier qualifier : wrapper.getQualifiers()) {
                // "annotation group" qualifiers become a column only when the
                // AnnotationTable.showAnnotationGroupColumn preference is true, and it defaults to
                // false when absent.
                if (!showAnnotationGroupColumn && qualifier.getName().equals("annotation group")) {
                    continue;
                }
                // A "translation" qualifier is listed under the ANNOTATED_TRANSLATION special
                // column code instead of its own name.
                if(qualifier.getName().equals("translation")) {
                    qualifierNameSet.add(AnnotationTableConstants.SpecialColumn.ANNOTATED_TRANSLATION.getCode());
                }
                else {
                    qualifierNameSet.add(qualifier.getName());
                }
                // The |= keeps the flag set once any primer annotation shows an "Extension"
                // qualifier. Skipped "annotation group" qualifiers never reach this check.
                hasPrimers |= qualifier.getName().equals("Extension") && wrapper.getSequenceAnnotation().isPrimer();
            }

            int numberOfIntervals = wrapper.getNumberOfIntervals();
            // Annotations with zero intervals also clear allSingleInterval, not only those with
            // several.
            if (numberOfIntervals != 1) {
                allSingleInterval = false;
            }
            // After one right-to-left interval is found, the interval scan is skipped for all
            // remaining annotations.
            if (allLeftToRight) {
                for (int i = 0; i < numberOfIntervals; i++) {
                    if (wrapper.getInterval(i).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        allLeftToRight = false;
                    }
                }
            }
        }

        // A "Sequence" qualifier never becomes a column name.
        qualifierNameSet.remove("Sequence");

        // The primer substitution only runs after the whole list is scanned, so one primer
        // anywhere changes the columns for every annotation.
        if(hasPrimers) {
            // primer qualifiers are replaced by the binding region columns
            qualifierNameSet.removeAll(Arrays.asList(PrimerQualifiers.PRIMER_GC, PrimerQualifiers.PRIMER_GC_PERCENT, PrimerQualifiers.PRIMER_TM, PrimerQualifiers.PRIMER_TM_VALUE, PrimerQualifiers.PRIMER_HAIRPIN, PrimerQualifiers.PRIMER_HAIRPIN_TM, PrimerQualifiers.PRIMER_SELF_DIMER, PrimerQualifiers.PRIMER_SELF_DIMER_TM));
            qualifierNameSet.addAll(Arrays.asList(AnnotationTableConstants.SpecialColumn.GC_BINDING_REGION.getCode(), AnnotationTableConstants.SpecialColumn.TM_BINDING_REGION.getCode(), AnnotationTableConstants.SpecialColumn.HAIRPIN_TM.getCode(), AnnotationTableConstants.SpecialColumn.SELF_DIMER_TM.getCode()));
        }

        qualifierNames = toSortedList(qualifierNameSet);
        // Names starting with ".hidden_" are removed after sorting, so they never appear as
        // columns. The list must be mutable for removeIf, which toSortedList provides.
        qualifierNames.removeIf(s -> s.startsWith(".hidden_"));
        annotationTypes = toSortedList(typeSet);
        trackNames = toSortedList(trackSet);
        sequenceNames = toSortedList(sequenceSet);
        Logs.duration(start, 100, "get qualifier names etc of " + StringUtilities.commaFormat(annotations.size()) + " annotations");
    }

    /**
     * Copies the set into a new ArrayList and sorts it ignoring case, e.g. {"note", "CDS", "gene"}
     * becomes ["CDS", "gene", "note"].
     */
    private static List<String> toSortedList(Set<String> annotationTypeSet) {
        List<String> ret = new ArrayList<String>(annotationTypeSet);
        ret.sort(String.CASE_INSENSITIVE_ORDER);
        return ret;
    }

    public boolean getHasPrimers() {
        return hasPrimers;
    }

    /**
     * Builds a new ListFromCombinationOfLists over ALL_VISIBLE and qualifierNames on every call.
     * The special columns come first, then the qualifier codes.
     */
    public List<String> getColumnNames() {
        return new ListFromCombinationOfLists(new List[]{AnnotationTableConstants.SpecialColumn.ALL_VISIBLE, qualifierNames});
    }

    /**
     * Returns -1 when the code is not among the current columns, per List.indexOf.
     */
    public int indexOfColumn(String columnCode) {
        return getColumnNames().indexOf(columnCode);
    }

    public String getColumnCode(int index) {
        return getColumnNames().get(index);
    }

    public List<String> getAnnotationTypes() {
        return annotationTypes;
    }

    public List<String> getTrackNames() {
        return trackNames;
    }

    public List<String> getSequenceNames() {
        return sequenceNames;
    }

    public boolean getAllSingleInterval() {
        return allSingleInterval;
    }

    public boolean getAllLeftToRight() {
        return allLeftToRight;
    }
}
