/*
 * Builds the panel for picking two or three annotation sets to compare, each set being an
 * annotation type plus, when there is more than one track choice, a track. The constructor first
 * scans the documents through collectAnnotationTypes, which fills an AnnotationCollector from
 * sequence lists, sequences and alignments. It then turns the collected names into combo-box
 * values and picks defaults. Track combo boxes are built only when there are at least two track
 * choices; otherwise the track getters return the anywhere marker. After construction, callers
 * read the choices through the getters, and verifyOptionsAreValid checks sets A and B.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.common.text.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * User options for choosing the annotation types and tracks to compare
 *
 */
class CompareAnnotationsOptionsTypes extends Options {
    /**
     * Value name for annotations on no track; offered only when at least one annotation was read
     * directly from a sequence or consensus.
     */
    static final String NO_TRACK_VALUE_NAME = "specialNoTrackValueName";
    /**
     * Value name meaning any track; it is also what the track getters return when no track combo
     * box was built.
     */
    static final String ANYWHERE_VALUE_NAME = "specialAnywhereValueName";

    /**
     * Checkbox that switches set C on; the set C type and track combo boxes depend on it.
     */
    private final BooleanOption hasThirdType;

    private ComboBoxOption<OptionValue> annotationType1Option;
    private ComboBoxOption<OptionValue> annotationType2Option;
    private ComboBoxOption<OptionValue> annotationType3Option;
    /**
     * The track combo boxes stay null when there are fewer than two track choices, which the track
     * getters check.
     */
    private ComboBoxOption<OptionValue> trackType1Option;
    private ComboBoxOption<OptionValue> trackType2Option;
    private ComboBoxOption<OptionValue> trackType3Option;

    @SuppressWarnings({"unchecked"})
    CompareAnnotationsOptionsTypes(AnnotatedPluginDocument[] docs) throws DocumentOperationException {

        final List<OptionValue> types = new ArrayList<OptionValue>();
        final List<OptionValue> tracks = new ArrayList<OptionValue>();
        final List<String> annotationTypes = new ArrayList<String>();
        final List<String> trackTypes = new ArrayList<String>();
        // Not final, because it may be replaced below by its subset without combined names.
        List<String> combinedTrackTypes = new ArrayList<String>();

        // Fills the three name lists and returns how many annotations were found outside any
        // track.
        int numberOfAnnotationsWithNoTrack = collectAnnotationTypes(docs, annotationTypes, trackTypes, combinedTrackTypes);

        for (String type : annotationTypes) {
            types.add(new OptionValue(type, type));
        }
        // Guarantees that types.get(0) below has an element.
        if (types.isEmpty()) {
            throw new DocumentOperationException("There are no annotations on " + (docs.length > 1 ? "these documents" : "this document") + " to compare.");
        }
        // The no-track choice goes first, ahead of the case-insensitively sorted track names.
        if (numberOfAnnotationsWithNoTrack > 0) {
            tracks.add(new OptionValue(NO_TRACK_VALUE_NAME, "on no track"));
        }
        for (String track : trackTypes) {
            tracks.add(new OptionValue(track, "on track " + track));
        }

        OptionValue trackDefault1 = null;
        OptionValue trackDefault2 = null;
        OptionValue trackDefault3 = null;

        OptionValue typesDefault1 = types.get(0);
        // With a single type, set B reuses it; this is accepted only when there are several track
        // choices (checked below), e.g. type CDS with tracks "on no track" and "on track T1" lets
        // A and B differ by track.
        OptionValue typesDefault2 = types.size() >= 2 ? types.get(1) : types.get(0); // If there's only one annotation type then we have more than one track
        OptionValue typesDefault3 = types.size() >= 3 ? types.get(2) : typesDefault2;

        // "anywhere" is inserted at index 0 only when two or more other choices exist, and every
        // track default starts on it.
        if(tracks.size() > 1) {
            // Set the defaults for tracks.
            tracks.add(0, new OptionValue(ANYWHERE_VALUE_NAME, "anywhere"));

            trackDefault1 = tracks.get(0);
            trackDefault2 = tracks.get(0);
            trackDefault3 = tracks.get(0);

            // When at least two tracks hold Polymorphism annotations, the defaults switch to
            // comparing those tracks. Names containing " - " or " & " are dropped if at least two
            // remain, e.g. ["T1", "T1 & T2", "T2"] becomes ["T1", "T2"], giving A on T1, B on T2
            // and C on T2.
            if(combinedTrackTypes.size() >= 2) {
                List<String> baseTrackTypes = withoutCombinedTypes(combinedTrackTypes);
                if(baseTrackTypes.size() >= 2) {
                    combinedTrackTypes = baseTrackTypes;
                }

                if (combinedTrackTypes.size() >= 2) {
                    for (OptionValue optionValue : tracks) {
                        if (optionValue.getName().equals(combinedTrackTypes.get(0))) {
                            trackDefault1 = optionValue;
                        }
                        if (optionValue.getName().equals(combinedTrackTypes.get(1))) {
                            trackDefault2 = optionValue;
                        }
                        // Set C takes the third track name when there is one; otherwise it reuses
                        // set B's track.
                        if(combinedTrackTypes.size() >= 3) {
                            if (optionValue.getName().equals(combinedTrackTypes.get(2))) {
                                trackDefault3 = optionValue;
                            }
                        } else if(optionValue.getName().equals(combinedTrackTypes.get(1))) {
                            trackDefault3 = optionValue;
                        }
                    }

                    // With those track defaults, sets A and B both default to the Polymorphism
                    // type if it exists, so they compare the same type on different tracks; set
                    // C's type default is unchanged.
                    for(OptionValue optionValue : types) {
                        if(optionValue.getName().equals("Polymorphism")) {
                            typesDefault1 = optionValue;
                            typesDefault2 = optionValue;
                        }
                    }
                }
            }
        }

        // False means at most one track choice, so sets can differ only by annotation type, and
        // the check below then demands a second type.
        boolean isGuiEnabled = tracks.size() > 1;
        if (types.size() == 1 && !isGuiEnabled) {
            throw new DocumentOperationException("There is only one annotation type (" + types.get(0) + ") on " + (docs.length > 1 ? "these documents" : "this document") + ". There needs to be another type to compare to.");
        }

        final String typeDescription = "Optionally compare 3 sets of annotations instead of just 2 sets";

        // Each row pairs a type combo box with a track combo box; when there is no track combo
        // box, a blank label takes the horizontal space instead.
        beginAlignHorizontally(null, false);
        annotationType1Option = addComboBoxOption("type1", "Set A - Annotation type:", types, typesDefault1);
        if (isGuiEnabled) {
            trackType1Option = addComboBoxOption("trackType1", "", tracks, trackDefault1);
            trackType1Option.setFillHorizontalSpace(true);
        }
        else {
            addLabel(" ").setFillHorizontalSpace(true);
        }
        endAlignHorizontally();
        beginAlignHorizontally(null, false);
        annotationType2Option = addComboBoxOption("type2", "Set B - Annotation type:", types, typesDefault2);
        if (isGuiEnabled) {
            trackType2Option = addComboBoxOption("trackType2", "", tracks, trackDefault2);
            trackType2Option.setFillHorizontalSpace(true);
        }
        else {
            addLabel(" ").setFillHorizontalSpace(true);
        }
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // The checkbox carries the row label, and the set C combo boxes below are made dependent
        // on it.
        hasThirdType = addBooleanOption("hasType3", "Set C - Annotation type:", false);
        hasThirdType.setDescription(typeDescription);
        annotationType3Option = addComboBoxOption("type3", "", types, typesDefault3);
        hasThirdType.addDependent(annotationType3Option, true);
        if (isGuiEnabled) {
            trackType3Option = addComboBoxOption("trackType3", "", tracks, trackDefault3);
            hasThirdType.addDependent(trackType3Option, true);
            trackType3Option.setFillHorizontalSpace(true);
        }
        else {
            addLabel(" ").setFillHorizontalSpace(true);
        }
        endAlignHorizontally();

        annotationType1Option.setSpanningComponent(true);
        annotationType2Option.setSpanningComponent(true);
        annotationType3Option.setSpanningComponent(true);
    }

    /**
     * Keeps only names without " - " or " & ", e.g. "T1 & T2" is removed while "T1" stays.
     */
    private static List<String> withoutCombinedTypes(List<String> types) {
        List<String> baseTypes = new ArrayList<String>();
        for(String type : types) {
            if(type.contains(" - ")|| type.contains(" & ")) {
                continue;
            }
            baseTypes.add(type);
        }
        return baseTypes;
    }

    /**
     * Accumulates names across all documents; the sets drop exact duplicates, and addType skips
     * invisible annotation types.
     */
    private static class AnnotationCollector {
        Set<String> annotationTypes = new HashSet<String>();
        Set<String> trackNames = new HashSet<String>();
        Set<String> combinedTrackNames = new HashSet<String>();
        int numberOfAnnotationsWithNoTrack = 0;
        public void addType(String type) {
            if (!SequenceAnnotation.isInvisibleAnnotationType(type)) {
                annotationTypes.add(type);
            }
        }
    }

    /**
     * A sequence list contributes only its first nucleotide and first amino acid sequence. An
     * alignment contributes its consensus annotations and its tracks, then only the reference
     * sequence (if its index is non-negative) for a contig, or else every sequence. Other document
     * kinds add nothing.
     */
    private int collectAnnotationTypes(AnnotatedPluginDocument[] documents, List<String> annotationTypes, List<String> trackTypes, List<String> containAmbiguityTrackTypes) throws DocumentOperationException {
        AnnotationCollector collector = new AnnotationCollector();
        for (AnnotatedPluginDocument annotatedDoc : documents) {
            PluginDocument doc = annotatedDoc.getDocument();
            if(doc instanceof SequenceListDocument) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)doc;
                List<? extends SequenceDocument> sequences = sequenceListDocument.getNucleotideSequences();
                if(!sequences.isEmpty()) {
                    collectFromSequence(collector, sequences.get(0));
                }
                List<? extends SequenceDocument> aaSeqs = sequenceListDocument.getAminoAcidSequences();
                if(!aaSeqs.isEmpty()) {
                    collectFromSequence(collector, aaSeqs.get(0));
                }
            }
            else if (doc instanceof SequenceDocument) {
                SequenceDocument seqDoc = (SequenceDocument)doc;
                collectFromSequence(collector, seqDoc);

            } else if (doc instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc;
                collectFromAnnotations(collector, alignment.getAnnotationsOnConsensus());
                collectFromTracks(collector, SequenceTrack.getTrackManager(alignment));
                if(alignment.isContig()) {
                    int referenceIndex = alignment.getContigReferenceSequenceIndex();
                    if(referenceIndex >= 0) {
                        collectFromSequence(collector, alignment.getSequence(referenceIndex));
                    }
                }
                else {
                    for(SequenceDocument sequenceDocument : alignment.getSequences()) {
                        collectFromSequence(collector, sequenceDocument);
                    }
                }
            }
        }
        annotationTypes.addAll(collector.annotationTypes);
        // The sets only removed exact duplicates; this also merges names that differ only in case.
        removeDuplicatesIgnoreCase(annotationTypes);

        trackTypes.addAll(collector.trackNames);
        Collections.sort(trackTypes, StringUtilities.caseInsensitiveOrder());

        containAmbiguityTrackTypes.addAll(collector.combinedTrackNames);
        // Unlike the track list, this uses natural, case-sensitive order, which fixes which names
        // become the A, B and C defaults.
        Collections.sort(containAmbiguityTrackTypes);

        return collector.numberOfAnnotationsWithNoTrack;
    }

    /**
     * Sorting puts names equal ignoring case next to each other; an entry is kept only when the
     * next one differs ignoring case, so one survivor (the last) remains from each run, e.g. "CDS"
     * and "cds". The list is rewritten in place.
     */
    private static void removeDuplicatesIgnoreCase(List<String> list) {
        Collections.sort(list, StringUtilities.caseInsensitiveOrder());
        List<String> newList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            String current = list.get(i);
            String next = i + 1 < list.size() ? list.get(i + 1) : null;
            if (next == null || !current.equalsIgnoreCase(next)) {
                newList.add(current);
            }
        }
        list.clear();
        list.addAll(newList);
    }

    private void collectFromSequence(AnnotationCollector collector, SequenceDocument seqDoc) {
        collectFromAnnotations(collector, seqDoc.getSequenceAnnotations());
        collectFromTracks(collector, SequenceTrack.getTrackManager(seqDoc));
    }

    /**
     * A null manager contributes nothing. Every track name is recorded even if all its types are
     * invisible, and a track listing Polymorphism is also recorded as a combined track.
     */
    private void collectFromTracks(AnnotationCollector collector, SequenceTrack.Manager trackManager) {
        if (trackManager == null) {
            return;
        }
        for (SequenceTrack track : trackManager.getTracks()) {
            collector.trackNames.add(track.getName());
            for (String annotationType : track.getSequenceAnnotationTypes()) {
                if("Polymorphism".equals(annotationType)) {
                    collector.combinedTrackNames.add(track.getName());
                }
                collector.addType(annotationType);
            }
        }
    }

    /**
     * Each annotation here counts toward the no-track total, including invisible types that
     * addType does not record.
     */
    private void collectFromAnnotations(AnnotationCollector collector, List<SequenceAnnotation> annotations) {
        for (SequenceAnnotation annotation : annotations) {
            collector.addType(annotation.getType());
            collector.numberOfAnnotationsWithNoTrack++;
        }
    }

    /**
     * The getters return the chosen OptionValue's name, which for types is the raw annotation type
     * string.
     */
    String getAnnotationType1() {
        return ((OptionValue)annotationType1Option.getValue()).getName();
    }
    String getAnnotationType2() {
        return ((OptionValue)annotationType2Option.getValue()).getName();
    }
    String getAnnotationType3() {
        return ((OptionValue)annotationType3Option.getValue()).getName();
    }

    /**
     * Falls back to ANYWHERE_VALUE_NAME when no track combo box was built.
     */
    String getTrackType1() {
        return trackType1Option != null ? ((OptionValue)trackType1Option.getValue()).getName() : ANYWHERE_VALUE_NAME;
    }
    String getTrackType2() {
        return trackType2Option != null ? ((OptionValue)trackType2Option.getValue()).getName() : ANYWHERE_VALUE_NAME;
    }
    String getTrackType3() {
        return trackType3Option != null ? ((OptionValue)trackType3Option.getValue()).getName() : ANYWHERE_VALUE_NAME;
    }

    public boolean getHasThirdType() {
        return (Boolean) hasThirdType.getValue();
    }

    /**
     * Ticks the set C checkbox, which enables its dependent combo boxes.
     */
    public void enableThirdSet() {
        hasThirdType.setValue(true);
    }

    /**
     * Returns null when the choices are valid, otherwise a message. Sets A and B fail only when
     * both type and track match; e.g. CDS on T1 versus CDS on T2 passes. Set C is not checked.
     */
    public String verifyOptionsAreValid() {
        if (getAnnotationType1().equals(getAnnotationType2()) && getTrackType1().equals(getTrackType2())) {
            return "You must select 2 different annotation types";
        }
        if (getAnnotationType1().length() == 0 || getAnnotationType2().length() == 0) {
            return "No annotation type specified";
        }
        return null;
    }
}
