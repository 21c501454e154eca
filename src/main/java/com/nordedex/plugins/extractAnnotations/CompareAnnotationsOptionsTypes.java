/*
 * Builds the options panel that picks two sets of annotations to compare, with an optional third
 * set, each set chosen by annotation type and, where there is a choice, by track. The constructor
 * scans the given documents for visible annotation types, track names, tracks that hold
 * Polymorphism annotations, and the count of annotations outside tracks. From these it builds the
 * combo box values, picks default choices, and lays out one row per set. It throws when there is
 * nothing to compare. The name getters read the chosen values and fall back to ANYWHERE_VALUE_NAME
 * when no track combos were created, and verifyOptionsAreValid rejects two identical sets.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class CompareAnnotationsOptionsTypes extends Options {

    /**
     * These special names mark the "on no track" and "anywhere" choices so they are not confused
     * with real track names.
     */
    static final String NO_TRACK_VALUE_NAME = "specialNoTrackValueName";
    static final String ANYWHERE_VALUE_NAME = "specialAnywhereValueName";

    /**
     * This checkbox controls set C; the set C type and track combos are added as its dependents.
     */
    private final BooleanOption hasType3Option;
    private ComboBoxOption<OptionValue> type1Option;
    private ComboBoxOption<OptionValue> type2Option;
    private ComboBoxOption<OptionValue> type3Option;
    /**
     * The track combos are created only when there is more than one track choice, so they can be
     * null, and the track getters handle that case.
     */
    private ComboBoxOption<OptionValue> trackType1Option;
    private ComboBoxOption<OptionValue> trackType2Option;
    private ComboBoxOption<OptionValue> trackType3Option;

    /**
     * @param documents documents to look for annotations in.
     * @throws DocumentOperationException if there are no annotation types in the documents, or if there is only one type and no tracks to compare
     */
    CompareAnnotationsOptionsTypes(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<OptionValue> optionValues = new ArrayList<OptionValue>();
        List<OptionValue> trackOptionValues = new ArrayList<OptionValue>();
        List<String> annotationTypes = new ArrayList<String>();
        List<String> trackNames = new ArrayList<String>();
        List<String> polymorphismTracks = new ArrayList<String>();
        // The returned number counts every annotation read from sequences and alignment
        // consensuses, including those whose type is invisible. Annotations held in tracks are not
        // counted.
        int numberOfUntrackedAnnotations = collectAnnotationTypes(
                documents, annotationTypes, trackNames, polymorphismTracks
        );

        for (String name : annotationTypes) {
            optionValues.add(new OptionValue(name, name));
        }
        // With no visible types there is nothing to choose, so construction fails here.
        if (optionValues.isEmpty()) {
            throw new DocumentOperationException("There are no annotations on " +
                    (documents.length > 1 ?  "these documents" : "this document")
                    + " to compare.");
        }
        // The "on no track" choice exists only when at least one annotation outside any track was
        // counted.
        if (numberOfUntrackedAnnotations > 0) {
            trackOptionValues.add(new OptionValue(
                    NO_TRACK_VALUE_NAME,
                    "on no track"));
        }
        for (String trackName : trackNames) {
            trackOptionValues.add(new OptionValue(
                    trackName,
                    "on track " + trackName));
        }

        // The defaults take the first, second and third types when they exist. For example, [A, B]
        // gives A, B, B, and [A] alone gives A, A, A.
        OptionValue type1Value = optionValues.get(0);
        OptionValue type2Value = optionValues.size() >= 2 ? optionValues.get(1) : optionValues.get(0);
        OptionValue type3Value = optionValues.size() >= 3 ? optionValues.get(2) : type2Value;

        OptionValue anywhereTrackOptionValue = null;
        OptionValue track1Value = null;
        OptionValue track2Value = null;
        OptionValue track3Value = null;

        // "anywhere" is added only when there is more than one track choice, and it is put first
        // so every set starts on it. With a single choice there is no track combo at all.
        if(trackOptionValues.size() > 1) {
            anywhereTrackOptionValue = new OptionValue(
                    ANYWHERE_VALUE_NAME,
                    "anywhere");
            trackOptionValues.add(0, anywhereTrackOptionValue);

            track1Value = anywhereTrackOptionValue;
            track2Value = anywhereTrackOptionValue;
            track3Value = anywhereTrackOptionValue;

            // Choose some default tracks.  Prefer choosing different tracks if possible.
            if (polymorphismTracks.size() >= 2) {
                // Names containing " - " or " & " are dropped only if at least two polymorphism
                // tracks remain after dropping them.
                List<String> nonRecombinedPolymorphismTracks = filterOutCombinedTypes(polymorphismTracks);
                if (nonRecombinedPolymorphismTracks.size() >= 2) {
                    polymorphismTracks = nonRecombinedPolymorphismTracks;
                }
                if (polymorphismTracks.size() >= 2) {
                    // For example, polymorphism tracks [P1, P2] give track1 P1, track2 P2 and
                    // track3 P2, while [P1, P2, P3] give P3 for track3.
                    for (OptionValue trackOptionValue : trackOptionValues) {
                        if (trackOptionValue.getName().equals(polymorphismTracks.get(0))) {
                            track1Value = trackOptionValue;
                        }
                        if (trackOptionValue.getName().equals(polymorphismTracks.get(1))) {
                            track2Value = trackOptionValue;
                        }
                        // track3 defaults to the third polymorphism track if there is one, otherwise to the same track as track2.
                        if(polymorphismTracks.size() >= 3) {
                            if (trackOptionValue.getName().equals(polymorphismTracks.get(2))) {
                                track3Value = trackOptionValue;
                            }
                        } else {
                            if (trackOptionValue.getName().equals(polymorphismTracks.get(1))) {
                                track3Value = trackOptionValue;
                            }
                        }
                    }
                    // When a type named exactly Polymorphism exists, sets A and B both default to
                    // it, since they are already on different tracks; set C keeps its earlier
                    // default.
                    for (OptionValue type : optionValues) {
                        if (type.getName().equals("Polymorphism")) {
                            type1Value = type;
                            type2Value = type;
                        }
                    }
                }
            }
        }


        boolean multipleTracks = trackOptionValues.size() > 1;
        // A single type is still allowed when several track choices exist, because the same type
        // can be compared across tracks.
        if(optionValues.size() == 1 && !multipleTracks) {
            throw new DocumentOperationException("There is only one annotation type (" + optionValues.get(0) + ") " +
                    "on " + (documents.length > 1 ?  "these documents" : "this document") + ". There needs to be another type to compare to.");
        }

        // When there is no track combo, each row ends with a blank label that fills the space
        // instead, so all three rows share the same layout.
        beginAlignHorizontally(null, false);
        type1Option = addComboBoxOption("type1", "Set A - Annotation type:", optionValues, type1Value);
        if(multipleTracks) {
            trackType1Option = addComboBoxOption("trackType1", "", trackOptionValues, track1Value);
            trackType1Option.setFillHorizontalSpace(true);
        } else {
            addLabel(" ").setFillHorizontalSpace(true);
        }
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        type2Option = addComboBoxOption("type2", "Set B - Annotation type:", optionValues, type2Value);
        if(multipleTracks) {
            trackType2Option = addComboBoxOption("trackType2", "", trackOptionValues, track2Value);
            trackType2Option.setFillHorizontalSpace(true);
        } else {
            addLabel(" ").setFillHorizontalSpace(true);
        }
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Set C starts switched off; enableType3 can switch it on.
        hasType3Option = addBooleanOption("hasType3", "Set C - Annotation type:", false);
        hasType3Option.setDescription("Optionally compare 3 sets of annotations instead of just 2 sets");
        type3Option = addComboBoxOption("type3", "", optionValues, type3Value);
        hasType3Option.addDependent(type3Option, true);
        if(multipleTracks) {
            trackType3Option = addComboBoxOption("trackType3", "", trackOptionValues, track3Value);
            hasType3Option.addDependent(trackType3Option, true);
            trackType3Option.setFillHorizontalSpace(true);
        } else {
            addLabel(" ").setFillHorizontalSpace(true);
        }
        endAlignHorizontally();

        type1Option.setSpanningComponent(true);
        type2Option.setSpanningComponent(true);
        type3Option.setSpanningComponent(true);
    }

    /**
     * Keeps only names with neither " - " nor " & ". For example, [P1, P1 - P2, P1 & P2] becomes
     * [P1].
     */
    private static List<String> filterOutCombinedTypes(List<String> annotationTypes) {
        List<String> filteredTypes = new ArrayList<String>();
        for (String type : annotationTypes) {
            if (!type.contains(" - ") && !type.contains(" & ")) {
                filteredTypes.add(type);
            }
        }
        return filteredTypes;
    }

    /**
     * The sets remove exact duplicates. Invisible annotation types are skipped by add, but
     * annotationCount is incremented separately by collectFromAnnotations.
     */
    private static class AnnotationTypeCollector {
        Set<String> types = new HashSet<String>();
        Set<String> trackNames = new HashSet<String>();
        Set<String> polymorphismTrackNames = new HashSet<String>();
        int annotationCount = 0;

        public void add(String type) {
            if (!SequenceAnnotation.isInvisibleAnnotationType(type)) {
                types.add(type);
            }
        }
    }

    /**
     * Fills the three output lists and returns the count of annotations outside tracks. For an
     * alignment, types are read from the consensus annotations and the alignment's tracks. Then
     * only the reference row is read for a contig, or every row otherwise.
     */
    private int collectAnnotationTypes(
            AnnotatedPluginDocument[] documents,
            List<String> annotationTypes,
            List<String> trackNames,
            List<String> polymorphismTracks
    ) throws DocumentOperationException {
        final AnnotationTypeCollector allTypes = new AnnotationTypeCollector();

        for (AnnotatedPluginDocument document : documents) {
            PluginDocument sequenceDocument = document.getDocument();
            // The sequence list check must come before the single-sequence check so that lists go
            // through collectFromList.
            if(sequenceDocument instanceof SequenceListDocument) {
                SequenceListDocument sequenceList = (SequenceListDocument) sequenceDocument;
                List<? extends NucleotideSequenceDocument> nucleotideSequences = sequenceList.getNucleotideSequences();
                // The emptiness checks here matter because collectFromList reads the first element
                // of the list.
                if(!nucleotideSequences.isEmpty()) {
                    collectFromList(allTypes, nucleotideSequences);
                }
                List<? extends AminoAcidSequenceDocument> aminoAcidSequences = sequenceList.getAminoAcidSequences();
                if(!aminoAcidSequences.isEmpty()) {
                    collectFromList(allTypes, aminoAcidSequences);
                }
            } else if(sequenceDocument instanceof SequenceDocument) {
                collectFromDocument(allTypes, (SequenceDocument) sequenceDocument);
            } else if(sequenceDocument instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) sequenceDocument;
                collectFromAnnotations(allTypes, alignment.getAnnotationsOnConsensus());
                collectFromTracks(allTypes, SequenceTrack.getTrackManager(alignment));
                if(alignment.isContig()) {
                    int referenceIndex = alignment.getContigReferenceSequenceIndex();
                    if(referenceIndex >= 0) {
                        collectFromDocument(allTypes, alignment.getSequence(referenceIndex));
                    }
                } else {
                    for (SequenceDocument sequence : alignment.getSequences()) {
                        collectFromDocument(allTypes, sequence);
                    }
                }
            }
            
        }

        // Types are de-duplicated ignoring case, track names are sorted with the same comparator,
        // and polymorphism track names use natural string order.
        annotationTypes.addAll(allTypes.types);
        removeDuplicatesIgnoreCase(annotationTypes);
        trackNames.addAll(allTypes.trackNames);
        java.util.Collections.sort(trackNames, com.utils.text.StringComparators.getComparator());
        polymorphismTracks.addAll(allTypes.polymorphismTrackNames);
        java.util.Collections.sort(polymorphismTracks);
        return allTypes.annotationCount;
    }

    /**
     * Sorts the list, then keeps only the last entry of each run of neighbouring names that are
     * equal ignoring case. For example, a sorted [CDS, cds, gene] becomes [cds, gene]. Case
     * variants collapse only if the comparator places them next to each other.
     */
    private static void removeDuplicatesIgnoreCase(List<String> annotationTypes) {
        java.util.Collections.sort(annotationTypes, com.utils.text.StringComparators.getComparator());

        List<String> uniqueTypes = new ArrayList<String>();
        for (int i = 0; i < annotationTypes.size(); i++) {
            String type = annotationTypes.get(i);
            if(i < annotationTypes.size() - 1 && type.equalsIgnoreCase(annotationTypes.get(i + 1))) {
                continue;
            }
            uniqueTypes.add(type);
        }
        annotationTypes.clear();
        annotationTypes.addAll(uniqueTypes);
    }    

    /**
     * Types come from the list summary when one is available. Beyond that, only the first
     * sequence's own annotations and tracks are read, so other sequences contribute only what the
     * summary reports.
     */
    private void collectFromList(AnnotationTypeCollector allTypes, List<? extends SequenceDocument> sequences) {
        if (sequences instanceof SequenceListSummary.Provider) {
            SequenceListSummary summary = ((SequenceListSummary.Provider) sequences).getSummary();
            if (summary != null) {
                for (String type: summary.getAnnotationTypes()) {
                    allTypes.add(type);
                }
            }
        }
        collectFromDocument(allTypes, sequences.get(0));
    }

    private void collectFromDocument(AnnotationTypeCollector allTypes, SequenceDocument document) {
        collectFromAnnotations(allTypes, document.getSequenceAnnotations());
        collectFromTracks(allTypes, SequenceTrack.getTrackManager(document));
    }

    /**
     * Every track name is recorded even if the track holds no types, and a track is marked as a
     * polymorphism track as soon as it holds that type.
     */
    private void collectFromTracks(AnnotationTypeCollector allTypes, SequenceTrack.Manager trackManager) {
        if(trackManager == null) {
            return;
        }
        List<SequenceTrack> tracks = trackManager.getTracks();
        for (SequenceTrack track : tracks) {
            allTypes.trackNames.add(track.getName());
            for (String type : track.getSequenceAnnotationTypes()) {
                if("Polymorphism".equals(type)) {
                    allTypes.polymorphismTrackNames.add(track.getName());
                }
                allTypes.add(type);
            }
        }
    }

    private void collectFromAnnotations(AnnotationTypeCollector allTypes, List<SequenceAnnotation> annotations) {
        for (SequenceAnnotation annotation : annotations) {
            allTypes.add(annotation.getType());
            allTypes.annotationCount++;
        }
    }

    String getType1Name() {
        return type1Option.getValue().getName();
    }

    String getType2Name() {
        return type2Option.getValue().getName();
    }

    String getType3Name() {
        return type3Option.getValue().getName();
    }

    /**
     * Without track combos, each track getter reports "anywhere", which matches how
     * verifyOptionsAreValid compares sets.
     */
    String getTrack1Name() {
        return trackType1Option != null ? trackType1Option.getValue().getName() : ANYWHERE_VALUE_NAME;
    }

    String getTrack2Name() {
        return trackType2Option != null ? trackType2Option.getValue().getName() : ANYWHERE_VALUE_NAME;
    }

    String getTrack3Name() {
        return trackType3Option != null ? trackType3Option.getValue().getName() : ANYWHERE_VALUE_NAME;
    }

    public boolean hasType3() {
        return hasType3Option.getValue();
    }

    /**
     * Lets callers switch set C on after construction, which also affects its dependent combos.
     */
    public void enableType3() {
        hasType3Option.setValue(true);
    }

    /**
     * Sets A and B are rejected when both the type and the track are equal, and empty type names
     * are rejected after that. A null result means the options are valid; set C is not checked.
     */
    @Override
    public String verifyOptionsAreValid() {
        String type1 = getType1Name();
        String type2 = getType2Name();
        String track1 = getTrack1Name();
        String track2 = getTrack2Name();
        if(type1.equals(type2) && track1.equals(track2)) {
            return "You must select 2 different annotation types";
        }
        if(type1.length() == 0 || type2.length() == 0) {
            return "No annotation type specified";
        }
        return null;
    }
}
