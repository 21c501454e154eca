/*
 * Builds the options panel for comparing two annotation types on the selected sequence documents,
 * optionally restricted to particular sequence tracks. The constructor first scans every document
 * into a collector, which yields sorted distinct annotation types and track names. If there is
 * nothing to compare, it throws; otherwise it lays out one row for the first type, one for the
 * match mode and second type, and an inverse checkbox. The package-private getters then read the
 * chosen names. When no track combo boxes were built, the track getters fall back to the
 * "anywhere" sentinel, so callers never see null tracks.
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
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

class TypeOptions extends Options {

    private ComboBoxOption<OptionValue> firstTypeOption;
    private ComboBoxOption<OptionValue> secondTypeOption;
    private ComboBoxOption<OptionValue> firstTrackOption;
    private ComboBoxOption<OptionValue> secondTrackOption;
    private ComboBoxOption<OptionValue> exactOption;
    /**
     * Set when any track exists in the documents, even if the track combo boxes are not built. For
     * example, one track with no direct annotations leaves a single track choice and no combos,
     * but this stays true.
     */
    private boolean hasTrackAnnotations = false;

    private BooleanOption inverseOption;

    private static final OptionValue EXACT_MATCH = new OptionValue("exact", "exactly matched");
    private static final OptionValue COVERED_MATCH = new OptionValue("covered", "covered");

    /**
     * Throws DocumentOperationException when no annotation type is found, or when there is only
     * one type and no track choice to tell two selections apart.
     */
    TypeOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<OptionValue> optionValues = new ArrayList<OptionValue>();
        List<OptionValue> trackValues = new ArrayList<OptionValue>();
        List<String> annotationTypes = new ArrayList<String>();
        List<String> trackNames = new ArrayList<String>();

        int totalAnnotations = collectAnnotations(documents, annotationTypes, trackNames);

        for (String type : annotationTypes) {
            optionValues.add(new OptionValue(type, type));
        }

        if(totalAnnotations > 0) {
            trackValues.add(new OptionValue("specialNoTrackValueName", "on no track"));
        }

        if(trackNames.size() > 0) {
            hasTrackAnnotations = true;
        }

        for(String track : trackNames) {
            trackValues.add(new OptionValue(track, "on track " + track));
        }

        // "anywhere" is added only when there are at least two real choices. A lone choice
        // therefore never produces track combo boxes, because hasTracks below would be false.
        if(trackValues.size() > 1) {
            trackValues.add(0, new OptionValue("specialAnywhereValueName", "anywhere"));
        }

        // Both track combo boxes are created under this flag, so they are either both present or
        // both null.
        boolean hasTracks = trackValues.size() > 1;

        if(optionValues.isEmpty()) {
            throw new DocumentOperationException("There are no annotations on " + (documents.length > 1 ? "these documents" : "this document") + " to compare.");
        }
        else if(optionValues.size() == 1 && !hasTracks) {
            throw new DocumentOperationException("There is only one annotation type (" + optionValues.get(0) + ") on " + (documents.length > 1 ? "these documents" : "this document") + ". There needs to be another type to compare to.");
        }

        beginAlignHorizontally(null, false);

        firstTypeOption = addComboBoxOption("type1", "Identify which annotations of type", optionValues, optionValues.get(0));
        if(hasTracks) {
            firstTrackOption = addComboBoxOption("trackType1", "", trackValues, trackValues.get(0));
        }
        addLabel(" ").setFillHorizontalSpace(true);
        endAlignHorizontally();
        beginAlignHorizontally(null, false);
        exactOption = addComboBoxOption("findExact", "are not", new OptionValue[] {EXACT_MATCH, COVERED_MATCH}, EXACT_MATCH);
        exactOption.setDescription("Whether to find only annotations which are covered by other annotations, or identify annotation intervals which match exactly");
        // Defaults to the second sorted type so the initial selection differs from the first. With
        // only one type, both rows start on it and differ only by track.
        secondTypeOption = addComboBoxOption("type2", "by annotations of type", optionValues, optionValues.size() >= 2 ? optionValues.get(1) : optionValues.get(0));
        if(hasTracks) {
            secondTrackOption = addComboBoxOption("trackType2", "", trackValues, trackValues.get(0));
        }
        addLabel(" ").setFillHorizontalSpace(true);
        endAlignHorizontally();

        firstTypeOption.setSpanningComponent(true);
        secondTypeOption.setSpanningComponent(true);
        exactOption.setSpanningComponent(true);

        inverseOption = addBooleanOption("findInverse", "Also identify inverse annotations", false);
        inverseOption.setDescription("Also identifies the inverse (i.e. annotations of the second type which are covered by annotations of the first type");
        inverseOption.setSpanningComponent(true);
    }

    public void listenToChanges(SimpleListener listener) {
        exactOption.addChangeListener(listener);
        if(firstTrackOption != null) {
            firstTrackOption.addChangeListener(listener);
        }
        if(secondTrackOption != null) {
            secondTrackOption.addChangeListener(listener);
        }
    }

    /**
     * The hash sets remove duplicates across documents and tracks. The count covers only
     * annotations read from annotation lists, not types listed by tracks.
     */
    private static class AnnotationCollector {
        Set<String> annotationTypes = new HashSet<String>();
        Set<String> trackNames = new HashSet<String>();
        int annotationCount = 0;
    }
    /**
     * Fills the two caller-supplied lists with sorted distinct values and returns the direct
     * annotation count. For a sequence list, only its first nucleotide and first amino acid
     * sequence are scanned. For a contig, only the reference sequence is scanned, and only when
     * its index is non-negative. Other alignments scan every sequence. Documents of any other kind
     * add nothing.
     */
    private int collectAnnotations(AnnotatedPluginDocument[] documents, List<String> annotationTypes, List<String> trackNames) throws DocumentOperationException {
        AnnotationCollector collector = new AnnotationCollector();

        for (AnnotatedPluginDocument doc : documents) {
            PluginDocument doc1 = doc.getDocument();
            if (doc1 instanceof SequenceListDocument) {
                SequenceListDocument sl = (SequenceListDocument) doc1;
 
                List<NucleotideSequenceDocument> nucs = sl.getNucleotideSequences();
                if (!nucs.isEmpty()) {
                    addFromSequence(collector, nucs.get(0));
                }

                List<AminoAcidSequenceDocument> aas = sl.getAminoAcidSequences();
                if (!aas.isEmpty()) {
                    addFromSequence(collector, aas.get(0));
                }
            } else if (doc1 instanceof SequenceDocument) {
                addFromSequence(collector, (SequenceDocument) doc1);
            } else if (doc1 instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument align = (SequenceAlignmentDocument) doc1;

                // Consensus annotations and tracks on the alignment itself are gathered before any
                // member sequence is read.
                addFromAnnotations(collector, align.getAnnotationsOnConsensus());
                addFromTracks(collector, SequenceTrack.getTrackManager(align));

                if(align.isContig()) {
                    int referenceSequenceIndex = align.getContigReferenceSequenceIndex();
                    if(referenceSequenceIndex >= 0) {
                        addFromSequence(collector, align.getSequence(referenceSequenceIndex));
                    }
                }
                else {
                    for (SequenceDocument seq1 : align.getSequences()) {
                        addFromSequence(collector, seq1);
                    }
                }
            }
        }
        // Sorting after copying out of the hash sets gives alphabetical order, which decides the
        // default selections in the combo boxes.
        annotationTypes.addAll(collector.annotationTypes);
        Collections.sort(annotationTypes);
        trackNames.addAll(collector.trackNames);
        Collections.sort(trackNames);
        return collector.annotationCount;
    }

    private void addFromSequence(AnnotationCollector collector, SequenceDocument seq) {
        addFromAnnotations(collector, seq.getSequenceAnnotations());
        addFromTracks(collector, SequenceTrack.getTrackManager(seq));
    }

    /**
     * A null manager means the sequence has no tracks. Track names and their annotation types are
     * recorded without raising annotationCount.
     */
    private void addFromTracks(AnnotationCollector collector, SequenceTrack.Manager tracks) {
        if(tracks == null) {
            return;
        }

        for(SequenceTrack track : tracks.getTracks()) {
            collector.trackNames.add(track.getName());
            for(String type : track.getSequenceAnnotationTypes()) {
                collector.annotationTypes.add(type);
            }
        }
    }

    private void addFromAnnotations(AnnotationCollector collector, List<SequenceAnnotation> annotations) {
        for (SequenceAnnotation a : annotations) {
            collector.annotationTypes.add(a.getType());
            collector.annotationCount++;
        }
    }

    /**
     * True only in exact-match mode when tracks play no part: either the documents have no tracks,
     * or both track combos are set to the "no track" sentinel. If tracks exist but the combos were
     * never built, the result is false.
     */
    boolean isNoTrackComparison() {
        boolean hasTracks = hasTrackAnnotations;
        if(firstTrackOption != null && secondTrackOption != null && firstTrackOption.getValue().getName().equals("specialNoTrackValueName") && secondTrackOption.getValue().getName().equals("specialNoTrackValueName")) {
            hasTracks = false;
        }
        return !hasTracks && isExactMatch();
    }

    String getFirstType() {
        return firstTypeOption.getValue().getName();
    }

    String getSecondType() {
        return secondTypeOption.getValue().getName();
    }

    /**
     * With no combo boxes, "anywhere" stands for every location, matching the sentinel name used
     * in the combo choices.
     */
    String getFirstTrack() {
        return firstTrackOption != null ? firstTrackOption.getValue().getName() : "specialAnywhereValueName";
    }

    String getSecondTrack() {
        return secondTrackOption != null ? secondTrackOption.getValue().getName() : "specialAnywhereValueName";
    }

    /**
     * Returns null when valid, otherwise a message. Equal types pass only if their tracks differ,
     * e.g. "gene" on track A against "gene" anywhere. An empty type name is rejected.
     */
    public String verifyOptionsAreValid() {
        if(getFirstType().equals(getSecondType()) && getFirstTrack().equals(getSecondTrack())) {
            return "You must select 2 different annotation types";
        }
        else if(getFirstType().length() == 0 || getSecondType().length() == 0) {
            return "No annotation type specified";
        }
        
        return null;
    }

    /**
     * Compares by reference against the EXACT_MATCH constant that was passed as one of the combo's
     * choices.
     */
    boolean isExactMatch() {
        return exactOption.getValue() == EXACT_MATCH;
    }

    /**
     * Maps the two sentinel names to readable text. Any real track or type name is returned
     * unchanged.
     */
    static String displayName(String name) {
        if(name.equals("specialAnywhereValueName")) {
            return "anywhere";
        }
        else if(name.equals("specialNoTrackValueName")) {
            return "no track";
        }
        return name;
    }

    /**
     * The boolean option's value is cast to Boolean and unboxed, so a null value here would throw.
     */
    boolean isFindInverse() {
        return (Boolean)inverseOption.getValue();
    }
}
