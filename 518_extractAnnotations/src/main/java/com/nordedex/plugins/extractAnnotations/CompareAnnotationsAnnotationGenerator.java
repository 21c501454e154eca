/*
 * Compares annotations of two or three chosen types, each optionally limited to a named track, and
 * adds the differences and intersections it finds as new annotation tracks on sequences, sequence
 * lists and alignments. Both generate and generateOnAlignments go through generateForDocuments,
 * which calls compareOnTrack once per sequence or consensus. compareOnTrack selects each type's
 * annotations, combines them with combineTwoWay, combineThreeWay or combineThreeWayDefault, and
 * hands each non-empty list to addComparisonTrack. combineTwoWay either keeps or drops whole
 * annotations, or cuts intervals at shared breakpoints so that pieces can be compared exactly. One
 * RequiredTypeChecker is shared by all compareOnTrack calls of a run and can only be checked once
 * those calls have finished.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.MutableBoolean;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Overrides the generator hooks for the menu entry, the accepted selections and the options. The
 * options object it creates is the one the generate methods later cast back to
 * CompareAnnotationsOptions.
 */
public class CompareAnnotationsAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Used as the menu tooltip text and also returned as the help text.
     */
    static final String description = "Identifies annotations of one type which are not covered by annotations of another type. Ignores reads in contigs";
    static final String minusSeparator = " - ";
    /**
     * Joins the names in difference labels, so differenceLabel("CDS", "gene") gives "CDS - gene".
     */
    public static final String differenceSeparator = " - ";
    /**
     * Joins the names in intersection labels, so intersectionLabel("CDS", "gene") gives "CDS &
     * gene".
     */
    public static final String andSeparator = " & ";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action under Annotate & Predict at position 0.28 and marks it as available
        // only in the Pro edition.
        return new GeneiousActionOptions(
                "Compare Annotations...", description).setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.28).setProOnly(true);
    }

    public String getHelp() {
        return description;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of documents from one upward, as nucleotide sequences, protein
        // sequences or nucleotide alignments.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignment(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignments(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionOptions) throws DocumentOperationException {
        // The options are built from the selected documents, so the choice of types and tracks can
        // depend on the annotations those documents carry.
        return new CompareAnnotationsOptions(documents);
    }

    /**
     * Holds the run's options and one flag per type. compareOnTrack sets a flag as soon as any
     * sequence it processes has at least one annotation of that type, and it never clears one.
     * Because of that, a type only has to appear on one sequence in the run to satisfy
     * verifyAllFound.
     */
    static class RequiredTypeChecker {
        CompareAnnotationsOptions options;
        MutableBoolean firstFound;
        MutableBoolean secondFound;
        MutableBoolean thirdFound;

        RequiredTypeChecker(CompareAnnotationsOptions options) {
            firstFound = new MutableBoolean(false);
            secondFound = new MutableBoolean(false);
            thirdFound = new MutableBoolean(false);
            this.options = options;
        }

        /**
         * Throws for the first missing type in the order first, second, third, and checks the
         * third only when one is configured. It gives a correct answer only after every
         * compareOnTrack call of the run has updated the flags.
         */
        public void verifyAllFound() throws DocumentOperationException {
            if (!firstFound.get()) {
                throw new DocumentOperationException("Didn't find any annotations of type '" + options.getTypesOptions().getFirstType() + "' to compare");
            }
            if (!secondFound.get()) {
                throw new DocumentOperationException("Didn't find any annotations of type '" + options.getTypesOptions().getSecondType() + "' to compare");
            }
            if (options.getTypesOptions().hasThirdType()) {
                if (!thirdFound.get()) {
                    throw new DocumentOperationException("Didn't find any annotations of type '" + options.getTypesOptions().getThirdType() + "' to compare");
                }
            }
        }

    }

    /**
     * Runs the comparison separately on each selected alignment document and groups the results per document.
     */
    @Override
    public List<AnnotationGeneratorResultOnAlignment> generateOnAlignments(AnnotatedPluginDocument[] documents, ProgressListener listener, com.nordedex.geneious.publicapi.plugin.Options options) throws DocumentOperationException {
        // Splits the progress into one equal subtask per alignment.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, documents.length);
        List<AnnotationGeneratorResultOnAlignment> result = new ArrayList<AnnotationGeneratorResultOnAlignment>();
        for (AnnotatedPluginDocument document : documents) {
            compositeProgress.beginSubtask();
            // Each alignment is processed on its own, as a one-element array with isOnAlignment
            // set, so the alignment branch is taken and the contig path skips verifyAllFound.
            List<AnnotationGeneratorResult> resultsForDocument = generateForDocuments(new AnnotatedPluginDocument[]{document}, null, compositeProgress, options, true);
            // Cancellation is checked only between alignments, after each one has been fully
            // compared.
            if (compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Wraps the per-sequence results so that each alignment keeps its own list, in the
            // same order as the input documents.
            result.add(new AnnotationGeneratorResultOnAlignment(resultsForDocument));
        }
        return result;
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionOptions, ProgressListener listener, com.nordedex.geneious.publicapi.plugin.Options options) throws DocumentOperationException {
        // The plain entry point uses isOnAlignment false, so missing types are reported as errors
        // for sequences, sequence lists and contigs.
        return generateForDocuments(documents, selectionOptions, listener, options, false);
    }

    private List<AnnotationGeneratorResult> generateForDocuments(AnnotatedPluginDocument[] documents, SelectionRange selectionOptions, ProgressListener listener, com.nordedex.geneious.publicapi.plugin.Options options, boolean isOnAlignment) throws DocumentOperationException {
        // A new checker per call means the found flags cover only the documents passed in this
        // call.
        RequiredTypeChecker typesFound = new RequiredTypeChecker((CompareAnnotationsOptions) options);
        // Takes the alignment branch when the first document is an alignment and either this is
        // the per-alignment path or that document is not also a sequence. On this branch only
        // documents[0] is compared.
        if ((isOnAlignment || !DocumentType.isSequence(documents[0])) && DocumentType.isAlignment(documents[0])) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) documents[0].getDocument();
            // Compares the consensus annotations against the alignment's own tracks, with the
            // alignment's circular length so that matches can wrap the origin. The result is null
            // when no comparison produced any annotation.
            AnnotationGeneratorResult r = compareOnTrack(alignmentDocument.getAnnotationsOnConsensus(),
                    SequenceTrack.getTrackManager(alignmentDocument),
                    typesFound, alignmentDocument.getCircularLength());
            // For contigs only the consensus and the reference sequence are compared. Every read
            // gets an empty result.
            if (alignmentDocument.isContig()) {
                AnnotationGeneratorResult referenceResult = null;
                // A negative index means the contig has no reference sequence, so only the
                // consensus result can be non-null.
                int referenceSequenceIndex = alignmentDocument.getContigReferenceSequenceIndex();
                if (referenceSequenceIndex >= 0) {
                    SequenceDocument sequence = alignmentDocument.getSequence(referenceSequenceIndex);
                    referenceResult = compareOnTrack(sequence.getSequenceAnnotations(),
                            SequenceTrack.getTrackManager(sequence),
                            typesFound, alignmentDocument.getCircularLength());
                }
                if(!isOnAlignment) {
                    // Only verify when the whole contig is processed at once, not alignment by alignment
                    typesFound.verifyAllFound();
                }
                // Builds one entry per sequence plus a final consensus slot, and every slot shares
                // the same empty result. For example, with 3 sequences and the reference at 0 the
                // list is [reference, empty, empty, consensus].
                if (r != null && referenceResult != null) {
                    List<AnnotationGeneratorResult> result = new ArrayList<AnnotationGeneratorResult>(alignmentDocument.getNumberOfSequences() + 1);
                    AnnotationGeneratorResult nullResult = new AnnotationGeneratorResult();
                    for (int i = 0; i < alignmentDocument.getNumberOfSequences() + 1; i++) {
                        result.add(nullResult);
                    }
                    result.set(referenceSequenceIndex, referenceResult);
                    result.set(alignmentDocument.getNumberOfSequences(), r);
                    return result;
                }
                // Only the consensus produced tracks, so the result is sized for every sequence
                // plus the consensus, with r at the consensus index (the sequence count).
                if (r != null) {
                    return new AnnotationGeneratorResultsOnSingleSequence(alignmentDocument.getNumberOfSequences() + 1,
                            alignmentDocument.getNumberOfSequences(), r);
                }
                // No consensus result, so the consensus slot is left out and the reference result,
                // or an empty result, is placed at the reference index.
                return new AnnotationGeneratorResultsOnSingleSequence(alignmentDocument.getNumberOfSequences(),
                        referenceSequenceIndex, referenceResult != null ? referenceResult : new AnnotationGeneratorResult());
            }
            // For a non-contig alignment each member sequence is compared with its own annotations
            // and tracks, but with the alignment's circular length. The consensus result is
            // appended only when it is non-null, so the list has N or N+1 entries.
            List<AnnotationGeneratorResult> result = new ArrayList<AnnotationGeneratorResult>();
            for (SequenceDocument nucSequence : alignmentDocument.getSequences()) {
                result.add(annotateSequenceWithLength(nucSequence, typesFound, alignmentDocument.getCircularLength()));
            }
            if(r != null) {
                result.add(r);
            }
            return result;

        } else {
            // Results follow the document order. Within a sequence list the nucleotide sequences
            // come first and then the protein sequences. Documents that are neither lists nor
            // sequences add no entry.
            List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
            for (AnnotatedPluginDocument document : documents) {
                PluginDocument pluginDocument = document.getDocument();
                if (pluginDocument instanceof SequenceListDocument) {
                    SequenceListDocument sequenceList = (SequenceListDocument) pluginDocument;
                    // we have to handle protein and nuc separately
                    for (SequenceDocument nucSequence : sequenceList.getNucleotideSequences()) {
                        results.add(annotateSequence(nucSequence, typesFound));
                    }
                    for (SequenceDocument aaSequence : sequenceList.getAminoAcidSequences()) {
                        results.add(annotateSequence(aaSequence, typesFound));
                    }
                } else if (pluginDocument instanceof SequenceDocument) {
                    results.add(annotateSequence((SequenceDocument) pluginDocument, typesFound));
                }
            }
            // The check runs after all documents, so each type only needs to occur somewhere in
            // the selection.
            typesFound.verifyAllFound();
            return results;
        }
    }

    static AnnotationGeneratorResult annotateSequence(SequenceDocument document, RequiredTypeChecker typesFound) {
        // A circular sequence uses its own length for wrap-around matching. A linear one passes
        // -1, which turns off the shifted copies in withShiftedCopies.
        return annotateSequenceWithLength(document, typesFound, document.isCircular() ? document.getSequenceLength() : -1);
    }

    static AnnotationGeneratorResult annotateSequenceWithLength(SequenceDocument document, RequiredTypeChecker typesFound, int circularLength) {
        AnnotationGeneratorResult r = compareOnTrack(document.getSequenceAnnotations(),
                SequenceTrack.getTrackManager(document),
                typesFound, circularLength);
        // A null result becomes an empty one so that the caller's list still holds exactly one
        // entry per sequence.
        if (r == null) {
            return new AnnotationGeneratorResult();
        } else {
            return r;
        }
    }

    static String differenceLabel(String first, String second) {
        return first + differenceSeparator + second;
    }

    static String intersectionLabel(String first, String second) {
        return first + andSeparator + second;
    }

    /**
     * Example: "A - B - C", meaning A with both B and C removed.
     */
    static String threeWayDifferenceLabel(String first, String second, String third) {
        return first + differenceSeparator + second + differenceSeparator + third;
    }

    /**
     * Example: mixedLabel("A", "B", "C") gives "A & B - C", meaning A intersected with B, with C
     * removed.
     */
    static String mixedLabel(String first, String second, String third) {
        return first + andSeparator + second + differenceSeparator + third;
    }

    /**
     * Example: "A & B & C".
     */
    static String threeWayIntersectionLabel(String first, String second, String third) {
        return first + andSeparator + second + andSeparator + third;
    }

    /**
     * Returns the first track whose name equals the given one, or null when there is no manager or
     * no such track. A null result only means addComparisonTrack copies no styling. The special
     * track values match only a track that has exactly that name.
     */
    private static SequenceTrack findTrackByName(SequenceTrack.Manager manager, String name) {
        if (manager == null) {
            return null;
        }
        for (SequenceTrack track : manager.getTracks()) {
            if (track.getName().equals(name)) {
                return track;
            }
        }
        return null;
    }

    /**
     * @param annotations List of annotations
     * @param validLength The circular length of the sequence, or zero or below if no shifted copies are wanted.
     * @return A list of annotations that includes the given <code>annotations</code>, plus copies shifted by
     *         -validLength and +validLength. If <code>validLength</code> is zero or below, or <code>annotations</code>
     *         is null, the given list is returned directly.
     */
    private static List<SequenceAnnotation> withShiftedCopies(List<SequenceAnnotation> annotations, int validLength) {
        if (validLength <= 0 || annotations == null) {
            return annotations;
        }

        // The originals come first, followed by two copies per annotation. For example, with
        // validLength 100 an annotation at 95..105 also appears at -5..5 and 195..205, so a
        // first-list annotation near either end of a circular sequence can overlap it. Only the
        // second list of a comparison is given these copies.
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>(annotations);
        for (SequenceAnnotation annotation : annotations) {
            result.add(new SequenceAnnotation(annotation, -validLength));
            result.add(new SequenceAnnotation(annotation, validLength));
        }

        return result;
    }

    /**
     * Produces at most one new track per requested result kind and returns null when none of them
     * had any annotations. The null tells the callers that this sequence gained nothing.
     */
    private static AnnotationGeneratorResult compareOnTrack(List<SequenceAnnotation> annotations, SequenceTrack.Manager trackManager, RequiredTypeChecker typesFound, int validLength) {
        CompareAnnotationsOptionsTypes typesOptions = typesFound.options.getTypesOptions();
        boolean hasThird = typesOptions.hasThirdType();

        String firstTypeName = typesOptions.getFirstType();
        String secondTypeName = typesOptions.getSecondType();
        String thirdTypeName = hasThird ? typesOptions.getThirdType() : null;
        // Each type is gathered according to its track setting (anywhere, not on a track, or one
        // named track). The lists are unsorted here because boundsOf sorts them later.
        List<SequenceAnnotation> firstAnnotations = selectAnnotationsOfType(annotations, firstTypeName, trackManager, typesOptions.getFirstTrack());

        // These tracks are looked up only so that each result track can copy the qualifier set and
        // colouring of the track its minuend came from.
        SequenceTrack firstTrack = findTrackByName(trackManager, typesOptions.getFirstTrack());
        SequenceTrack secondTract = findTrackByName(trackManager, typesOptions.getSecondTrack());
        SequenceTrack thirdTrack = hasThird ? findTrackByName(trackManager, typesOptions.getThirdTrack()) : null;
        List<SequenceAnnotation> secondAnnotations = selectAnnotationsOfType(annotations, secondTypeName, trackManager, typesOptions.getSecondTrack());
        List<SequenceAnnotation> thirdAnnotations = hasThird ? selectAnnotationsOfType(
                annotations, thirdTypeName, trackManager, typesOptions.getThirdTrack()) : null;

        // Flags are only ever set here, never cleared, so a type found on an earlier sequence
        // stays found for the rest of the run.
        if (!firstAnnotations.isEmpty()) {
            typesFound.firstFound.set(true);
        }
        if (!secondAnnotations.isEmpty()) {
            typesFound.secondFound.set(true);
        }
        if (hasThird && !thirdAnnotations.isEmpty()) {
            typesFound.thirdFound.set(true);
        }
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();

        CompareAnnotationsOptionsComparison comparisonOptions = typesFound.options.getComparisonOptions();

        MatchMethod matchType = comparisonOptions.getMatchMethod();
        SplitMethod splitType = comparisonOptions.getSplitMethod();

        // The name used in labels is the track name, unless a special track value was chosen, in
        // which case it is the type name. For example, type "CDS" on track "Predicted" gives
        // "Predicted - ...", but with the anywhere value it gives "CDS - ...".
        String firstTypeValueName = typesOptions.getFirstTrack();
        if(firstTypeValueName.equals("specialAnywhereValueName") || firstTypeValueName.equals("specialNoTrackValueName")) {
            firstTypeValueName = firstTypeName;
        }
        String secondTypeValueName = typesOptions.getSecondTrack();
        if(secondTypeValueName.equals("specialAnywhereValueName") || secondTypeValueName.equals("specialNoTrackValueName")) {
            secondTypeValueName = secondTypeName;
        }
        String thirdTypeValueName = null;
        if(hasThird) {
            thirdTypeValueName = typesOptions.getThirdTrack();
            if(thirdTypeValueName.equals("specialAnywhereValueName") || thirdTypeValueName.equals("specialNoTrackValueName")) {
                thirdTypeValueName = thirdTypeName;
            }
        }


        // Set when at least one track was added. If it stays false, null is returned instead of an
        // empty result.
        boolean addedSomething = false;
        if (hasThird) {
            CompareAnnotationsOptionsResults resultsOptions = typesFound.options.getThreeWayResultsOptions();
            // Each three-way difference subtracts both other types from one type, and its track
            // takes its styling from that type's track.
            if (resultsOptions.isFirstMinusOthers()) {
                List<SequenceAnnotation> difference = combineThreeWay(firstAnnotations, secondAnnotations, thirdAnnotations,
                        firstTypeValueName, secondTypeValueName, thirdTypeValueName,
                        matchType, splitType, CombineMethod.Subtract, validLength);
                if(addComparisonTrack(result, threeWayDifferenceLabel(firstTypeValueName, secondTypeValueName, thirdTypeValueName), difference, firstTrack)) {
                    addedSomething = true;
                }
            }
            if (resultsOptions.isSecondMinusOthers()) {
                List<SequenceAnnotation> difference2 = combineThreeWay(secondAnnotations, firstAnnotations, thirdAnnotations,
                        secondTypeValueName, firstTypeValueName, thirdTypeValueName,
                        matchType, splitType, CombineMethod.Subtract, validLength);
                if(addComparisonTrack(result, threeWayDifferenceLabel(secondTypeValueName, firstTypeValueName, thirdTypeValueName), difference2, secondTract)) {
                    addedSomething = true;
                }
            }
            if (resultsOptions.isThirdMinusOthers()) {
                List<SequenceAnnotation> difference3 = combineThreeWay(thirdAnnotations, firstAnnotations, secondAnnotations,
                        thirdTypeValueName, firstTypeValueName, secondTypeValueName,
                        matchType, splitType, CombineMethod.Subtract, validLength);
                if(addComparisonTrack(result, threeWayDifferenceLabel(thirdTypeValueName, firstTypeValueName, secondTypeValueName), difference3, thirdTrack)) {
                    addedSomething = true;
                }
            }
            // These intersect two types and then subtract the third. Combinations with the first
            // type take their styling from the first track, and second with third takes its
            // styling from the second track.
            if (resultsOptions.isFirstAndSecondMinusThird()) {
                List<SequenceAnnotation> intersectionAB = combineThreeWayDefault(firstAnnotations, secondAnnotations, thirdAnnotations,
                        firstTypeValueName, secondTypeValueName, thirdTypeValueName,
                        matchType, splitType, validLength);
                if(addComparisonTrack(result, mixedLabel(firstTypeValueName, secondTypeValueName, thirdTypeValueName), intersectionAB, firstTrack)) {
                    addedSomething = true;
                }
            }
            if (resultsOptions.isFirstAndThirdMinusSecond()) {
                List<SequenceAnnotation> intersectionAC = combineThreeWayDefault(firstAnnotations, thirdAnnotations, secondAnnotations,
                        firstTypeValueName, thirdTypeValueName, secondTypeValueName,
                        matchType, splitType, validLength);
                if(addComparisonTrack(result, mixedLabel(firstTypeValueName, thirdTypeValueName, secondTypeValueName), intersectionAC, firstTrack)) {
                    addedSomething = true;
                }
            }
            if (resultsOptions.isSecondAndThirdMinusFirst()) {
                List<SequenceAnnotation> intersectionBC = combineThreeWayDefault(secondAnnotations, thirdAnnotations, firstAnnotations,
                        secondTypeValueName, thirdTypeValueName, firstTypeValueName,
                        matchType, splitType, validLength);
                if(addComparisonTrack(result, mixedLabel(secondTypeValueName, thirdTypeValueName, firstTypeValueName), intersectionBC, secondTract)) {
                    addedSomething = true;
                }
            }
            // The full three-way intersection uses the chosen combine method. combineThreeWay
            // throws UnsupportedOperationException if that method is one of the prefixing ones.
            if (resultsOptions.isIntersection()) {
                List<SequenceAnnotation> intersectionABC = combineThreeWay(firstAnnotations, secondAnnotations, thirdAnnotations,
                        firstTypeValueName, secondTypeValueName, thirdTypeValueName,
                        matchType, splitType, resultsOptions.getCombineMethod(), validLength);
                if(addComparisonTrack(result, threeWayIntersectionLabel(firstTypeValueName, secondTypeValueName, thirdTypeValueName), intersectionABC, firstTrack)) {
                    addedSomething = true;
                }
            }
        }else{
            // The two-way case gives up to three tracks: first minus second, second minus first,
            // and their intersection with the chosen combine method.
            CompareAnnotationsOptionsResults resultsOptions = typesFound.options.getTwoWayResultsOptions();
            if (resultsOptions.isFirstMinusOthers()) {
                List<SequenceAnnotation> difference = combineTwoWay(firstAnnotations, secondAnnotations,
                        firstTypeValueName, secondTypeValueName,
                        matchType, splitType, CombineMethod.Subtract, validLength);
                if(addComparisonTrack(result, differenceLabel(firstTypeValueName, secondTypeValueName), difference, firstTrack)) {
                    addedSomething = true;
                }
            }
            if (resultsOptions.isSecondMinusOthers()) {
                List<SequenceAnnotation> difference2 = combineTwoWay(secondAnnotations, firstAnnotations,
                        secondTypeValueName, firstTypeValueName,
                        matchType, splitType, CombineMethod.Subtract, validLength);
                if(addComparisonTrack(result, differenceLabel(secondTypeValueName, firstTypeValueName), difference2, secondTract)) {
                    addedSomething = true;
                }
            }
            if (resultsOptions.isIntersection()) {
                List<SequenceAnnotation> intersectionAB = combineTwoWay(firstAnnotations, secondAnnotations,
                        firstTypeValueName, secondTypeValueName,
                        matchType, splitType, resultsOptions.getCombineMethod(), validLength);
                if(addComparisonTrack(result, intersectionLabel(firstTypeValueName, secondTypeValueName), intersectionAB, firstTrack)) {
                    addedSomething = true;
                }
            }
        }
        if (!addedSomething) {
            return null;
        }
        return result;
    }

    /**
     * Returns false and adds nothing for an empty list. Otherwise the new track copies the
     * parent's qualifier definitions, colouring qualifier and per-value colour maps, so the
     * results look like their source track. A null parent gives an unstyled track.
     */
    private static boolean addComparisonTrack(AnnotationGeneratorResult result, String trackName, List<SequenceAnnotation> annotations, SequenceTrack parent) {
        if (annotations.isEmpty()) {
            return false;
        }
        SequenceTrack newTrack = new SequenceTrack(trackName);
        if (parent != null) {
            for (SequenceAnnotationQualifier qualifier : parent.getQualifiers()) {
                newTrack.addQualifier(qualifier);
            }
            newTrack.setAnnotationColoringQualifier(parent.getAnnotationColoringQualifier());
            // The colour map entries are copied one key at a time through raw types, because each
            // value is itself a map.
            for (Map.Entry e : (Set<Map.Entry>) (Set) parent.getAnnotationColoringQualifierColors().entrySet()) {
                newTrack.setAnnotationColoringQualifierColors((String) e.getKey(),
                        (Map) e.getValue());
            }
        }
        newTrack.setAnnotations(annotations);
        result.addSequenceTrackToAdd(newTrack);
        return true;
    }

    /**
     * With the anywhere value it gathers the matching annotations on the sequence and on every
     * track. With the no-track value it gathers only those on the sequence. Any other value
     * gathers only those on tracks with exactly that name. Results from several sources are
     * appended, with no de-duplication.
     */
    private static List<SequenceAnnotation> selectAnnotationsOfType(List<SequenceAnnotation> annotations, String type, SequenceTrack.Manager trackManager, String trackType) {

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();

        boolean lookAnywhere = trackType.equals("specialAnywhereValueName");
        boolean noTrack = trackType.equals("specialNoTrackValueName");

        if(lookAnywhere || noTrack) {
            result.addAll(SequenceUtilities.getAnnotationsOfType(annotations, type));
        }
        if (trackManager != null && !noTrack) {
            for (SequenceTrack track : trackManager.getTracks()) {
                if(lookAnywhere || track.getName().equals(trackType)) {
                    result.addAll(SequenceUtilities.getAnnotationsOfType(track.getSequenceAnnotations(ProgressListener.EMPTY), type));
                }
            }
        }
        return result;
    }

    /**
     * Intervals in the first list are subtracted by the second list of intervals.
     * <p>Both lists are walked in order, so they are expected to be sorted by position.
     *
     * @param bases A list of intervals which will have all overlaps with the second list of intervals subtracted from 
     * it
     * @param removeBases A list of intervals to subtract from the intervals on the first list
     * @return A list of the intervals remaining once the second list of intervals has been subtracted from it.
     */
    static List<SequenceAnnotationInterval> subtractIntervals (List<SequenceAnnotationInterval> bases, List<SequenceAnnotationInterval> removeBases) {
        // Both lists must be sorted by position, because the removal iterator only moves forward
        // and a removal that has been passed over is never looked at again.
        List<SequenceAnnotationInterval> result = new NullIgnoringList();
        Iterator<SequenceAnnotationInterval> iterator = removeBases.iterator();

        // A sentinel at Integer.MAX_VALUE stands in for "no more removals", so every remaining
        // base falls before it and is kept whole.
        SequenceAnnotationInterval removeBase = new SequenceAnnotationInterval(Integer.MAX_VALUE, Integer.MAX_VALUE);
        if(iterator.hasNext()) {
            removeBase = iterator.next();
        }
        for (SequenceAnnotationInterval base : bases) {
            boolean baseNeedsFurtherProcessing = true;
            // A base can be cut several times by successive removals. The loop goes on with the
            // remaining right-hand part until that part is fully consumed (clipInterval returns
            // null) or needs no more cutting.
            while (baseNeedsFurtherProcessing && base != null) {
                baseNeedsFurtherProcessing = false;

                // Skips removals that end before this base starts, and uses the sentinel once the
                // iterator runs out.
                while(base.getMinimumIndex() > removeBase.getMaximumIndex()) {
                    if(iterator.hasNext()) {
                        removeBase = iterator.next();
                    } else {
                        removeBase = new SequenceAnnotationInterval(Integer.MAX_VALUE, Integer.MAX_VALUE);
                    }
                }

                // The base ends before the current removal starts, so nothing overlaps it and it
                // is kept unchanged.
                if(base.getMaximumIndex() < removeBase.getMinimumIndex()) {
                    result.add(base);

                } else if(base.getMinimumIndex() >= removeBase.getMinimumIndex()) {
                    base = clipInterval(base, removeBase.getMaximumIndex() + 1, Integer.MAX_VALUE);
                    baseNeedsFurtherProcessing = true;

                } else{
                    // The base starts before the removal, so the part to the left is kept.
                    // Example: base 10..30 with removal 15..20 keeps 10..14 and goes on with
                    // 21..30.
                    result.add(clipInterval(base, Integer.MIN_VALUE, removeBase.getMinimumIndex() - 1));
                    if(base.getMaximumIndex() > removeBase.getMaximumIndex()) {
                        base = clipInterval(base, removeBase.getMaximumIndex() + 1, Integer.MAX_VALUE);
                        baseNeedsFurtherProcessing = true;
                    }
                }
            }
        }


        return result;
    }

    /* Both minimum and maximum are inclusive, even if between bases*/
    public static SequenceAnnotationInterval clipInterval(SequenceAnnotationInterval interval, int minimum, int maximum) {
        // A between-bases interval is never trimmed. It is kept whole if it touches the range and
        // dropped (null) otherwise.
        if(interval.isBetweenBases()) {
            if(interval.getMinimumIndex() > maximum || interval.getMaximumIndex() < minimum) {
                return null;
            }else{
                return interval;
            }
        }else{
            // An interval fully inside the range is returned as the same object, one fully outside
            // gives null, and a partial overlap gives a new interval with the same direction.
            // Example: 10..30 clipped to 21..MAX gives 21..30. The truncation flags are not
            // carried into the new interval.
            if(interval.getMinimumIndex() >= minimum && interval.getMaximumIndex() <= maximum) {
                return interval;
            }else if(interval.getMinimumIndex() > maximum || interval.getMaximumIndex() < minimum) {
                return null;
            }else{
                interval = new SequenceAnnotationInterval(
                        Math.max(minimum, interval.getMinimumIndex()),
                        Math.min(maximum, interval.getMaximumIndex()), interval.getDirection());
                return interval;
            }
        }
    }
    
    /**
     * JustInterval accepts any candidate that passes the positional checks. IntervalAndName also
     * requires equal names, with letter-based matching when both annotations are polymorphisms.
     * IntervalAndNameAndQualifiers additionally requires identical qualifier name/value sets.
     */
    enum MatchMethod {
        JustInterval,
        IntervalAndName,
        IntervalAndNameAndQualifiers
    }

    /**
     * DontSplit matches whole annotations only when their interval lists are equal.
     * SplitButProduceWholeAnnotations also keeps annotations whole, but any interval overlap
     * counts as a match. The other two cut intervals at breakpoints and output either one
     * annotation holding all the pieces or one annotation per piece.
     */
    enum SplitMethod {
        DontSplit,
        SplitIntoSameAnnotation,
        SplitIntoSeparateAnnotations,
        SplitButProduceWholeAnnotations;
    }

    /**
     * Stores an annotation together with its outer span over all of its intervals, including
     * between-bases ones, so that combineTwoWay can sweep over spans sorted by start.
     */
    private static class AnnotationBounds {
        final SequenceAnnotation annotation;
        // inclusive
        final int start;
        // inclusive
        final int end;

        private AnnotationBounds(SequenceAnnotation annotation) {
            this.annotation = annotation;
            this.start = minIndex(annotation, false);
            this.end = maxIndex(annotation, false);
        }
    }

    /**
     * Annotations with no intervals are left out, because their span would be the
     * MAX_VALUE/MIN_VALUE sentinels. The list is then ordered by start only, which is what the
     * forward-only pointers in combineTwoWay depend on.
     */
    private static List<AnnotationBounds> boundsOf(List<SequenceAnnotation> in) {
        List<AnnotationBounds> result = new ArrayList<AnnotationBounds>();
        for (SequenceAnnotation annotation : in) {
            if (annotation.getIntervals().size() > 0) {
                result.add(new AnnotationBounds(annotation));
            }
        }
        Comparator<AnnotationBounds> comparator = new Comparator<AnnotationBounds>() {
            public int compareStarts(AnnotationBounds first, AnnotationBounds second) {
                return first.start - second.start;
            }

            public int compare(AnnotationBounds o1, AnnotationBounds o2) {
                return compareStarts(o1, o2);
            }
        };
        GeneralUtilities.sort(result, comparator);
        return result;
    }

    /**
     * Looks at both ends of each interval, so the result is the lowest position covered. For
     * intervals 10..20 and 5..8 it returns 5. Between-bases intervals are skipped only when asked,
     * and Integer.MAX_VALUE is returned when no interval qualifies.
     */
    static int minIndex(SequenceAnnotation annotation, boolean ignoreBetweenBases) {
        int min = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval i : annotation.getIntervals()) {
            if(!ignoreBetweenBases || !i.isBetweenBases()) {
                if (i.getMinimumIndex() < min) {
                    min = i.getMinimumIndex();
                }
                if (i.getMaximumIndex() < min) {
                    min = i.getMaximumIndex();
                }
            }
        }
        return min;
    }

    /**
     * The mirror of minIndex. It returns the highest position covered, or Integer.MIN_VALUE when
     * no interval qualifies.
     */
    static int maxIndex(SequenceAnnotation annotation, boolean ignoreBetweenBases) {
        int max = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval i : annotation.getIntervals()) {
            if(!ignoreBetweenBases || !i.isBetweenBases()) {
                if (i.getMaximumIndex() > max) {
                    max = i.getMaximumIndex();
                }
                if (i.getMinimumIndex() > max) {
                    max = i.getMinimumIndex();
                }
            }
        }
        return max;
    }

    /**
     * Subtract keeps the first-list annotations or pieces that have no match. The And methods
     * output merged annotations for matches. They differ in how qualifiers are merged: the first
     * annotation's values win, only differing names get a label prefix, or every name gets a label
     * prefix.
     */
    enum CombineMethod {
        Subtract,
        And_UsingPropertiesFromFirstAnnotation,
        And_PrefixingPropertiesThatDiffer,
        And_PrefixingAllProperties
    }

    /**
     * Subtracts some annotations from others.
     *
     * @param minuends     the minuends
     * @param subtrahends  the subtrahends
     * @param matchMethod  if {@link com.nordedex.plugins.extractAnnotations.CompareAnnotationsAnnotationGenerator.MatchMethod#JustInterval}
     *                     is used then only the intervals will be matched, otherwise the names (and possibly qualifiers)
     *                     of the annotations are compared as well.
     * @param intersectHandler  See {@link com.nordedex.plugins.extractAnnotations.CompareAnnotationsAnnotationGenerator.SplitMethod}
     * @return A list of minuends where the intervals from subtrahends have been subtracted from them
     */
    static List<SequenceAnnotation> subtractAnnotations(List<SequenceAnnotation> minuends, List<SequenceAnnotation> subtrahends, MatchMethod matchMethod, SplitMethod intersectHandler) {
        // Passes empty labels and -1 as the length, so no shifted copies are added and the labels
        // never appear in any output.
        return combineTwoWay(minuends, subtrahends, "", "", matchMethod, intersectHandler, CombineMethod.Subtract, -1);
    }

    static List<SequenceAnnotation> subtractAnnotationsNamed(List<SequenceAnnotation> minuends, List<SequenceAnnotation> subtrahends, String label1, String label2, MatchMethod matchMethod, SplitMethod intersectHandler) {
        // Runs combineTwoWay with And_UsingPropertiesFromFirstAnnotation. It therefore returns
        // merged matches with the minuends' qualifiers taking precedence, not a subtraction.
        return combineTwoWay(minuends, subtrahends, label1, label2, matchMethod, intersectHandler, CombineMethod.And_UsingPropertiesFromFirstAnnotation, -1);
    }

    static List<SequenceAnnotation> combineThreeWay(List<SequenceAnnotation> firstList, List<SequenceAnnotation> secondList, List<SequenceAnnotation> thirdList,
                                                    String firstLabel, String secondLabel, String thirdLabel, MatchMethod matchMethod, SplitMethod intersectHandler, CombineMethod combineMethod, int validLength) {
        // The prefixing methods are rejected before any work is done, so nothing partial is
        // returned.
        if(combineMethod == CombineMethod.And_PrefixingAllProperties || combineMethod == CombineMethod.And_PrefixingPropertiesThatDiffer) {
            throw new UnsupportedOperationException("property prefixing isn't supported yet");
        }
        List<SequenceAnnotation> result = firstList;
        // Folds the lists pairwise. The first step's output becomes the left list of the second
        // step and keeps firstLabel. With Subtract this gives first minus both others, and with an
        // And method it gives the intersection of all three.
        result = combineTwoWay(result, secondList, firstLabel, secondLabel, matchMethod, intersectHandler, combineMethod, validLength);
        result = combineTwoWay(result, thirdList, firstLabel, thirdLabel, matchMethod, intersectHandler, combineMethod, validLength);
        return result;
    }

    // Intersects the first two lists, then subtracts the third
    static List<SequenceAnnotation> combineThreeWayDefault(List<SequenceAnnotation> firstList, List<SequenceAnnotation> secondList,
                                                           List<SequenceAnnotation> thirdList, String firstLabel, String secondLabel, String thirdLabel, MatchMethod matchMethod, SplitMethod intersectHandler, int validLength) {
        List<SequenceAnnotation> result = firstList;
        // The intersection step keeps the first list's properties, and the subtraction step then
        // removes anything that matches the third list.
        result = combineTwoWay(result, secondList, firstLabel, secondLabel, matchMethod, intersectHandler, CombineMethod.And_UsingPropertiesFromFirstAnnotation, validLength);
        result = combineTwoWay(result, thirdList, firstLabel, thirdLabel, matchMethod, intersectHandler, CombineMethod.Subtract, validLength);
        return result;
    }

    static List<SequenceAnnotation> combineTwoWay(List<SequenceAnnotation> firstList, List<SequenceAnnotation> secondList, String firstLabel, String secondLabel,
                                                  MatchMethod matchMethod, SplitMethod intersectHandler, CombineMethod combineMethod, int validLength) {
        // bounds of each annotation, sorted by start index
        List<AnnotationBounds> firstListBounds = boundsOf(firstList);
        // Only the second list gets the circular shifted copies, so a first-list annotation near
        // either end can match a second-list annotation across the origin.
        List<AnnotationBounds> secondListBounds = boundsOf(withShiftedCopies(secondList, validLength));

        // Sweep window over the sorted second list. Both pointers only move forward, which is
        // valid because the first list is sorted by start too.
        int matchesStart = 0;
        int matchesEnd = 0;
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (AnnotationBounds first : firstListBounds) {
            // skip second annotations that end before this one starts
            while(matchesStart < secondListBounds.size() && secondListBounds.get(matchesStart).end < first.start) {
                ++matchesStart;
            }

            // Since the spans are sorted by start rather than end, the window can still hold spans
            // that do not overlap this annotation. The interval checks further on reject those.
            while(matchesEnd < secondListBounds.size() && secondListBounds.get(matchesEnd).start <= first.end) {
                ++matchesEnd;
            }

            SequenceAnnotation firstOriginal = first.annotation;
            List<SequenceAnnotation> matchingSecondAnnotations = new ArrayList<SequenceAnnotation>();
            for (int i = matchesStart; i < matchesEnd; i++) {
                SequenceAnnotation secondOriginal =  secondListBounds.get(i).annotation;
                // The returned annotation may be a narrowed copy of the second one when both are
                // polymorphisms with different names. A null return means the candidate does not
                // match.
                SequenceAnnotation match = matchAnnotation(firstOriginal, secondOriginal, matchMethod);
                if(match != null) {
                    matchingSecondAnnotations.add(match);
                }
            }
            // The whole-annotation modes output the first annotation unchanged or as one merged
            // annotation. DontSplit also needs exactly equal interval lists, while
            // SplitButProduceWholeAnnotations only needs an intersecting interval.
            if (intersectHandler == SplitMethod.DontSplit || intersectHandler == SplitMethod.SplitButProduceWholeAnnotations) {
                List<SequenceAnnotation> matchingSecondAnnotation2 = new ArrayList<SequenceAnnotation>();
                for (SequenceAnnotation secondOriginal : matchingSecondAnnotations) {
                    if(intersectHandler == SplitMethod.DontSplit) {
                        if (matchesAnnotation(firstOriginal, secondOriginal, matchMethod, true)) {
                            matchingSecondAnnotation2.add(secondOriginal);
                        }
                    }else{
                        if(intersects(firstOriginal, secondOriginal)) {
                            matchingSecondAnnotation2.add(secondOriginal);
                        }
                    }
                }
                // Subtract keeps the first annotation only if nothing matched it. The And methods
                // output one merged annotation only if something did.
                if (combineMethod == CombineMethod.Subtract) {
                    if (matchingSecondAnnotation2.isEmpty()) {
                        result.add(firstOriginal);
                    }
                } else {
                    if (!matchingSecondAnnotation2.isEmpty()) {
                        result.add(mergeAnnotations(combineMethod, firstOriginal, firstLabel, matchingSecondAnnotation2, secondLabel));
                    }
                }
            } else {
                // Breakpoints come from all matches plus the first annotation itself, so that the
                // pieces of both sides share their edges. Example: first 10..30 and second 20..40
                // give breakpoints [10, 20, 31, 41]. The first splits into 10..19 and 20..30, the
                // second into 20..30 and 31..40, and 20..30 matches.
                List<SequenceAnnotation> annotationsToSplitAt = new ArrayList<SequenceAnnotation>(matchingSecondAnnotations);
                annotationsToSplitAt.add(firstOriginal);
                int[] breakpoints = breakpointsOf(annotationsToSplitAt);
                // The maps are keyed by direction-less, untruncated pieces so that pieces with
                // equal bounds compare equal whatever their direction or truncation. The direction
                // and truncation of matching pieces are gathered separately and combined later.
                Multimap<SequenceAnnotationInterval, SequenceAnnotation> matchingAnnotations = ArrayListMultimap.create();
                SetMultimap<SequenceAnnotationInterval, SequenceAnnotationInterval.Direction> matchingDirection = HashMultimap.create();
                Set<SequenceAnnotationInterval> matchingMinTruncated = new HashSet<SequenceAnnotationInterval>();
                Set<SequenceAnnotationInterval> matchingMaxTruncated = new HashSet<SequenceAnnotationInterval>();
                for (SequenceAnnotation annotationToSplitAt : matchingSecondAnnotations) {
                    for (SequenceAnnotationInterval interval : annotationToSplitAt.getIntervals()) {
                        List<SequenceAnnotationInterval> splitIntervals = splitIntervalAtAll(interval, breakpoints);
                        for (SequenceAnnotationInterval split : splitIntervals) {
                            SequenceAnnotationInterval compare = withoutDirection(split);
                            matchingAnnotations.put(compare, annotationToSplitAt);
                            matchingDirection.put(compare, split.getDirection());
                            if(split.isTruncatedAtMinimumIndex()) {
                                matchingMinTruncated.add(compare);
                            }
                            if(split.isTruncatedAtMaximumIndex()) {
                                matchingMaxTruncated.add(compare);
                            }

                        }
                    }
                }
                // In Subtract mode this is set when some piece matched, so the annotation must be
                // changed. In the And modes it is set when some piece did not match, so the output
                // must be trimmed to the matched pieces.
                boolean needAnnotationUnchanged = false;
                List<SequenceAnnotationInterval> intervalsToInclude = new ArrayList<SequenceAnnotationInterval>();
                Set<SequenceAnnotation> annotationsWithMatches = new LinkedHashSet<SequenceAnnotation>();
                for (SequenceAnnotationInterval interval : splitAllIntervals(firstOriginal.getIntervals(), breakpoints)) {
                    SequenceAnnotationInterval compare = withoutDirection(interval);
                    Collection<SequenceAnnotation> matchesForInterval = matchingAnnotations.get(compare);
                    if (combineMethod == CombineMethod.Subtract) {
                        if (matchesForInterval.isEmpty()) {
                            intervalsToInclude.add(interval);
                        } else {
                            needAnnotationUnchanged = true;
                        }
                    } else {

                        SequenceAnnotationInterval.Direction finalDirection;
                        // The direction is merged over the first piece and all matching pieces.
                        // Only leftward gives rightToLeft, only rightward gives leftToRight, and a
                        // mix or neither gives none. Example: leftToRight with rightToLeft gives
                        // none.
                        boolean hasLeft = interval.getDirection().isDirectedLeft();
                        boolean hasRight = interval.getDirection().isDirectedRight();

                        for (SequenceAnnotationInterval.Direction mD : matchingDirection.get(compare)) {
                            if(mD.isDirectedLeft()) {
                                hasLeft = true;
                            }
                            if(mD.isDirectedRight()) {
                                hasRight = true;
                            }
                        }
                        if(hasLeft && !hasRight) {
                            finalDirection = SequenceAnnotationInterval.Direction.rightToLeft;
                        }else if(hasRight && !hasLeft) {
                            finalDirection = SequenceAnnotationInterval.Direction.leftToRight;
                        }else{
                            finalDirection = SequenceAnnotationInterval.Direction.none;
                        }

                        // A piece is marked truncated at an edge if the first piece or any
                        // matching piece was cut there.
                        boolean truncatedAtMinimumIndex = interval.isTruncatedAtMinimumIndex() || matchingMinTruncated.contains(compare);
                        boolean truncatedAtMaximumIndex = interval.isTruncatedAtMaximumIndex() || matchingMaxTruncated.contains(compare);
                        SequenceAnnotationInterval replacementInterval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), finalDirection, truncatedAtMinimumIndex, truncatedAtMaximumIndex);
                        if (!matchesForInterval.isEmpty()) {
                            // SplitIntoSeparateAnnotations outputs one merged annotation per
                            // matched piece, using only that piece's matches. Otherwise the pieces
                            // and matches are collected and combined after the loop.
                            if (intersectHandler == SplitMethod.SplitIntoSeparateAnnotations) {
                                SequenceAnnotation newAnnotation = withIntervals(firstOriginal, Collections.singletonList(replacementInterval));
                                result.add(mergeAnnotations(combineMethod, newAnnotation, firstLabel, matchesForInterval, secondLabel));
                            } else {
                                intervalsToInclude.add(replacementInterval);
                                annotationsWithMatches.addAll(matchesForInterval);
                            }
                        } else {
                            needAnnotationUnchanged = true;
                        }

                    }
                }
                if (combineMethod == CombineMethod.Subtract) {
                    // Nothing matched, so the original is kept as it is. If every piece matched,
                    // intervalsToInclude is empty and the annotation is dropped.
                    if (!needAnnotationUnchanged) {
                        result.add(firstOriginal);
                    } else if (!intervalsToInclude.isEmpty()) {
                        // SplitIntoSameAnnotation keeps the remaining pieces in one annotation.
                        // SplitIntoSeparateAnnotations turns each remaining piece into its own
                        // annotation.
                        if (intersectHandler == SplitMethod.SplitIntoSameAnnotation) {
                            result.add(withIntervals(firstOriginal, intervalsToInclude));
                        } else {
                            for (SequenceAnnotationInterval interval : intervalsToInclude) {
                                result.add(withIntervals(firstOriginal, Collections.singletonList(interval)));
                            }
                        }
                    }
                } else {
                    // Only SplitIntoSameAnnotation reaches this point with pieces, since separate
                    // annotations were already added in the loop. If every piece matched, a copy
                    // with the original intervals is used; otherwise it is trimmed to the matched
                    // pieces.
                    if (intersectHandler == SplitMethod.SplitIntoSameAnnotation) {
                        if (!intervalsToInclude.isEmpty()) {
                            SequenceAnnotation original = new SequenceAnnotation(firstOriginal);
                            if (needAnnotationUnchanged) {
                                original = withIntervals(firstOriginal, intervalsToInclude);
                            }
                            result.add(mergeAnnotations(combineMethod, original, firstLabel, annotationsWithMatches, secondLabel));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True as soon as any interval of one annotation intersects any interval of the other. This is
     * used only by SplitButProduceWholeAnnotations.
     */
    private static boolean intersects(SequenceAnnotation first, SequenceAnnotation second) {
        for (SequenceAnnotationInterval i1 : first.getIntervals()) {
            for (SequenceAnnotationInterval i2 : second.getIntervals()) {
                if(i1.intersectsWith(i2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the base annotation with new intervals. For polymorphisms it first rejoins
     * neighbouring pieces that were cut apart, meaning they are adjacent and truncated on their
     * shared edge. For example, 10..10 and 11..11 are rejoined as 10..11 with direction none.
     */
    private static SequenceAnnotation withIntervals(SequenceAnnotation base, List<SequenceAnnotationInterval> intervals) {
        SequenceAnnotation result = new SequenceAnnotation(base);
        if(isPolymorphism(result)) {
            List<SequenceAnnotationInterval> replacementIntervals = new ArrayList<SequenceAnnotationInterval>();
            for(int i = 0; i < intervals.size(); ++i) {
                SequenceAnnotationInterval initial = intervals.get(i);
                int max = i + 1;
                boolean doesNeedCollapsing = false;
                while(max < intervals.size() && intervals.get(max - 1).getMaximumIndex() + 1 == intervals.get(max).getMinimumIndex()
                        && intervals.get(max - 1).isTruncatedAtMaximumIndex() && intervals.get(max).isTruncatedAtMinimumIndex()) {
                    max += 1;
                    // The outer index moves along with max so that pieces already rejoined are not
                    // added again.
                    i++;
                    doesNeedCollapsing = true;
                }
                if(doesNeedCollapsing) {
                    initial = new SequenceAnnotationInterval(initial.getMinimumIndex(), intervals.get(max - 1).getMaximumIndex(), SequenceAnnotationInterval.Direction.none, initial.isTruncatedAtMinimumIndex(), intervals.get(max - 1).isTruncatedAtMaximumIndex());
                }
                replacementIntervals.add(initial);
            }
            intervals = replacementIntervals;
        }
        result.setIntervals(intervals);
        // A polymorphism name spells one letter per base, so it is rebuilt to spell only the bases
        // that remain. Names of any other length are left as they are.
        if(isPolymorphism(result)) {
            String name = result.getName();
            // Per-base layout: with base 10..12 named "ACG" and new interval 11..12, the name
            // becomes "CG".
            if(totalIntervalLength(base) == name.length()) {
                Map<Integer, Character> baseMap = charMapOf(base);
                StringBuilder sb = new StringBuilder();
                for (SequenceAnnotationInterval i : intervals) {
                    for (Integer index : i.asInterval()) {
                        sb.append(baseMap.get(index));
                    }
                }
                result.setName(sb.toString());
            }else if(spanLength(base) == name.length() && name.length() > 0) {
                Map<Integer, Character> baseMap = charMapOf(base);
                StringBuilder sb = new StringBuilder();
                int min = minIndex(result, true);
                int max = maxIndex(result, true);
                for(int index = min; index <= max; index++) {
                    sb.append(baseMap.get(index - 1));
                }
                result.setName(sb.toString());
            }
        }
        return result;
    }

    static boolean isPolymorphism(SequenceAnnotation left) {
        return isPolymorphismType(left.getType());
    }

    static boolean isPolymorphismType(String type) {
        // Compares the exact type string, case-sensitively, with the constant first so that a null
        // type gives false.
        return "Polymorphism".equals(type);
    }

    private static SequenceAnnotation mergeAnnotations(CombineMethod method, SequenceAnnotation originalAnnotation, String label,
                                                       Collection<SequenceAnnotation> annotations, String requestedLabel) {
        // Each match is refitted to the original's intervals. Because withIntervals is used, the
        // names of polymorphism matches are also cut to those intervals.
        List<SequenceAnnotation> intervalFix = new ArrayList<SequenceAnnotation>();

        boolean allHaveSameInterval = true;
        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotation replacement = withIntervals(annotation, originalAnnotation.getIntervals());
            intervalFix.add(replacement);
            // Whether the bounds agree is judged on the matches as they were before refitting,
            // ignoring direction and truncation.
            if(!sameIntervalBounds(originalAnnotation, annotation)) {
                allHaveSameInterval = false;
            }
        }

        boolean sameType = true;

        for(SequenceAnnotation annotation : intervalFix) {
            if(!annotation.getType().equals(originalAnnotation.getType())) {
                sameType = false;
            }
        }
        annotations = intervalFix;
        String name = originalAnnotation.getName();
        // Unless the first annotation's properties win, names are joined when every match has the
        // same type and bounds. Example: "A" with matches "B" and "A" gives "A / B".
        if (sameType && allHaveSameInterval && method != CombineMethod.And_UsingPropertiesFromFirstAnnotation) {
            for (SequenceAnnotation annotation : annotations) {
                if (!annotation.getName().equals(originalAnnotation.getName())) {
                    name += " / " + annotation.getName();
                }
            }
        }

        // The null fallbacks use the types as labels. The requestedLabel fallback reads the first
        // match, so it relies on there being at least one match, which holds at every call in
        // combineTwoWay.
        if (label == null) {
            label = originalAnnotation.getType();
        }
        if (requestedLabel == null) {
            requestedLabel = annotations.iterator().next().getType();
        }
        SequenceAnnotation result = new SequenceAnnotation(name, originalAnnotation.getType());
        result.setIntervals(originalAnnotation.getIntervals());
        // Duplicate qualifier names in the original collapse to their last value here.
        Map<String, String> qualifiersInOriginal = new HashMap<String, String>();
        for (SequenceAnnotationQualifier q : originalAnnotation.getQualifiers()) {
            qualifiersInOriginal.put(q.getName(), q.getValue());
        }
        // Collects qualifier names that appear in the original and have a different value in any
        // match. This is used by the prefix-only-differences method.
        Set<String> differentCommonQualifiers = new HashSet<String>();
        for (SequenceAnnotation toMerge : annotations) {
            for (SequenceAnnotationQualifier q : toMerge.getQualifiers()) {
                if (qualifiersInOriginal.containsKey(q.getName()) && !qualifiersInOriginal.get(q.getName()).equals(q.getValue())) {
                    differentCommonQualifiers.add(q.getName());
                }
            }
        }
        // Insertion-ordered, so the original's qualifiers come first. A later put with the same
        // key replaces the value but keeps its position, so among matches sharing a qualifier name
        // the last value wins.
        Map<String, String> qualifiersToWrite = new LinkedHashMap<String, String>();
        for (SequenceAnnotationQualifier q : originalAnnotation.getQualifiers()) {
            String newName = q.getName();
            // The "created by" qualifier is dropped from both sides.
            if (newName.equals("created by")) {
                continue;
            }
            // The && binds first, so prefixing applies for PrefixingAll, or for PrefixingDiffer
            // when the value differs. Example: original note=x and match note=y with labels "CDS"
            // and "gene" give "CDS - note"=x and "gene - note"=y.
            if (method == CombineMethod.And_PrefixingAllProperties || method == CombineMethod.And_PrefixingPropertiesThatDiffer && differentCommonQualifiers.contains(newName)) {
                newName = label + " - " + newName;
            }
            qualifiersToWrite.put(newName, q.getValue());
        }
        for (SequenceAnnotation otherAnnotation : annotations) {
            for (SequenceAnnotationQualifier q : otherAnnotation.getQualifiers()) {
                String newName = q.getName();
                if (newName.equals("created by")) {
                    continue;
                }
                // When the first annotation's properties win, a match's qualifier is added only if
                // the original has no qualifier of that name.
                if (method == CombineMethod.And_UsingPropertiesFromFirstAnnotation && qualifiersInOriginal.containsKey(newName)) {
                    continue;
                }
                // Values equal to the original's are skipped so that they are not written twice
                // under a prefixed name.
                if (method == CombineMethod.And_PrefixingPropertiesThatDiffer && q.getValue().equals(qualifiersInOriginal.get(newName))) {
                    continue;
                }
                if (method == CombineMethod.And_PrefixingAllProperties || method == CombineMethod.And_PrefixingPropertiesThatDiffer && differentCommonQualifiers.contains(newName)) {
                    newName = requestedLabel + " - " + newName;
                }
                qualifiersToWrite.put(newName, q.getValue());
            }
        }
        for (Map.Entry<String, String> e : qualifiersToWrite.entrySet()) {
            result.addQualifier(e.getKey(), e.getValue());
        }

        return result;
    }

    /**
     * Cuts the selected annotation at the breakpoints of the given matches and returns one
     * annotation per piece, each a copy holding a single interval.
     */
    static List<SequenceAnnotation> splitAtBreakpoints(SequenceAnnotation selected, List<SequenceAnnotation> firstMatches) {
        int[] breakpoints = breakpointsOf(firstMatches);
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval originalInterval : selected.getIntervals()) {
            intervals.addAll(splitIntervalAtAll(originalInterval, breakpoints));
        }
        List<SequenceAnnotation> replacementForOverlaps = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotationInterval interval : intervals) {
            SequenceAnnotation replacement = new SequenceAnnotation(selected);
            replacement.setIntervals(Collections.singletonList(interval));
            replacementForOverlaps.add(replacement);
        }
        return replacementForOverlaps;
    }

    /**
     * Each interval that is not between bases adds its first position and the position after its
     * end, so a piece starts there. If every annotation is a polymorphism (which includes an empty
     * list), every covered position also becomes a breakpoint, cutting polymorphisms into single
     * bases. Example: 5..7 gives {5, 8}, or {5, 6, 7, 8} for polymorphisms.
     */
    private static int[] breakpointsOf(List<SequenceAnnotation> matches) {
        Set<Integer> sortedBreakpoints = new LinkedHashSet<Integer>();
        boolean onlyPolys = true;
        for (SequenceAnnotation match : matches) {
            if(!isPolymorphism(match)) {
                onlyPolys = false;
            }
        }
        for (SequenceAnnotation secondOriginal : matches) {
            for (SequenceAnnotationInterval interval : secondOriginal.getIntervals()) {
                if(interval.isBetweenBases()) {
                    continue;
                }
                sortedBreakpoints.add(interval.getMinimumIndex());
                sortedBreakpoints.add(interval.getMaximumIndex() + 1);
                if(onlyPolys) {
                    for(int i = interval.getMinimumIndex(); i <= interval.getMaximumIndex(); i++) {
                        sortedBreakpoints.add(i);
                    }
                }
            }
        }
        return toIntArray(sortedBreakpoints);
    }

    /**
     * The set removes duplicates, and sorting here gives the ascending order that
     * splitIntervalAtAll depends on.
     */
    private static int[] toIntArray(Set<Integer> sortedBreakpoints) {
        List<Integer> list = new ArrayList<Integer>(sortedBreakpoints);
        GeneralUtilities.sort(list);
        int[] breakpoints = new int[list.size()];
        for (int i = 0; i < breakpoints.length; i++) {
            breakpoints[i] = list.get(i);
        }
        return breakpoints;
    }

    /**
     * The pieces of each interval are appended in the input order of the intervals.
     */
    private static List<SequenceAnnotationInterval> splitAllIntervals(List<SequenceAnnotationInterval> intervals, int ... breakpoints) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval i : intervals) {
            result.addAll(splitIntervalAtAll(i, breakpoints));
        }
        return result;
    }

    /**
     * Applies each breakpoint in turn to every current piece. Since the breakpoints ascend, a
     * rightToLeft interval comes out in descending order. For example, 1..10 cut at 4 and 7 gives
     * [7..10, 4..6, 1..3].
     */
    private static List<SequenceAnnotationInterval> splitIntervalAtAll(SequenceAnnotationInterval intervalOfBase, int ... breakpoints) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        result.add(intervalOfBase);

        for (int breakpoint : breakpoints) {
            List<SequenceAnnotationInterval> copyCurrentValues = new ArrayList<SequenceAnnotationInterval>(result);
            result.clear();
            for (SequenceAnnotationInterval i : copyCurrentValues) {
                result.addAll(splitIntervalAt(i, breakpoint));
            }
        }
        return result;
    }

    /**
     * @param intervalOfBase An interval to split at <code>breakpoint</code>
     * @param breakpoint The base-number at which to split
     * @return A list of intervals whose union is <code>intervalOfBase</code>. If intervalOfBase is between bases, or
     * the breakpoint isn't inside it or equals its minimum index, it will be a list including only intervalOfBase.
     */
    private static List<SequenceAnnotationInterval> splitIntervalAt(SequenceAnnotationInterval intervalOfBase, int breakpoint) {
        // A cut at the minimum index would leave an empty left part, so it is skipped. Example:
        // 10..20 cut at 15 gives 10..14, truncated at its maximum, and 15..20, truncated at its
        // minimum, while the outer truncation flags are kept.
        if(!intervalOfBase.isBetweenBases() && intervalOfBase.contains(breakpoint) && intervalOfBase.getMinimumIndex() != breakpoint) {
            SequenceAnnotationInterval firstHalf = new SequenceAnnotationInterval(intervalOfBase.getMinimumIndex(), breakpoint - 1, intervalOfBase.getDirection(),
                    intervalOfBase.isTruncatedAtMinimumIndex(), true);
            SequenceAnnotationInterval secondHalf = new SequenceAnnotationInterval(breakpoint, intervalOfBase.getMaximumIndex(), intervalOfBase.getDirection(),
                    true, intervalOfBase.isTruncatedAtMaximumIndex());
            // For rightToLeft intervals the halves are returned right first, so the pieces keep
            // following the interval's direction.
            if (intervalOfBase.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                return Arrays.asList(secondHalf, firstHalf);
            }
            return Arrays.asList(firstHalf, secondHalf);
        }
        return Collections.singletonList(intervalOfBase);
    }

    private static boolean matchesAnnotation(SequenceAnnotation first, SequenceAnnotation second, MatchMethod matchMethod, boolean includeIntervals) {
        List<SequenceAnnotationInterval> firstIntervals = first.getIntervals();
        List<SequenceAnnotationInterval> secondIntervals = second.getIntervals();
        // The strict form needs equal interval lists. The loose form compares only the bounds at
        // each position, ignoring direction and truncation.
        if (includeIntervals) {
            if (!firstIntervals.equals(secondIntervals)) {
                return false;
            }
        } else {
            if (firstIntervals.size() != secondIntervals.size()) {
                return false;
            }
            for (int i = 0; i < firstIntervals.size(); ++i) {
                SequenceAnnotationInterval firstInterval = firstIntervals.get(i);
                SequenceAnnotationInterval secondInterval = secondIntervals.get(i);
                if(firstInterval.getMinimumIndex() != secondInterval.getMinimumIndex()) {
                    return false;
                }
                if(firstInterval.getMaximumIndex() != secondInterval.getMaximumIndex()) {
                    return false;
                }

            }
        }
        return matchAnnotation(first, second, matchMethod) != null;
    }

    /**
     * Returns the second annotation, or a narrowed copy of it when both are polymorphisms with
     * different names, if it matches. Otherwise it returns null. The interval overlap itself is
     * checked by the callers.
     */
    static SequenceAnnotation matchAnnotation(SequenceAnnotation first, SequenceAnnotation second, MatchMethod matchMethod) {
        if(matchMethod == MatchMethod.JustInterval) {
            return second;
        }
        boolean bothPoly = isPolymorphism(first) && isPolymorphism(second);
        String name1 = first.getName();
        String name2 = second.getName();

        // Polymorphisms are compared by their letters rather than strictly by name. Two unnamed
        // ones go on to the qualifier check, and two with the same name must cover the same merged
        // intervals.
        if(bothPoly) {
            if(name1.equals("") && name2.equals("")) {
                // both unnamed: nothing more to compare here
            }else if(name1.equals(name2)) {
                if(!SequenceAnnotationInterval.merge(first.getIntervals(), true).equals(
                        SequenceAnnotationInterval.merge(second.getIntervals(), true))) {
                    return null;
                }
            }else{
                // The letters are compared base by base. If either name does not fit the
                // annotation's length it cannot be laid out on bases, so there is no match.
                Map<Integer, Character> char1Map = charMapOf(first);
                Map<Integer, Character> char2Map = charMapOf(second);
                if(char1Map == null || char2Map == null) {
                    return null;
                }
                boolean anyMatch = false;
                for (Map.Entry<Integer, Character> e : char1Map.entrySet()) {
                    Character original = char2Map.get(e.getKey());
                    if(original != null && original.equals(e.getValue())) {
                        anyMatch = true;
                    }
                }
                if(!anyMatch) {
                    return null;
                }
                // The second annotation is narrowed to the runs of positions where the two maps
                // give the same letter. Cuts inside an interval are marked truncated, and a run
                // reaching the interval's end keeps it untruncated there.
                List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
                for (SequenceAnnotationInterval second1 : second.getIntervals()) {
                    int min = Integer.MIN_VALUE;
                    if(second1.isBetweenBases()) {
                        continue;
                    }
                    for(int index = second1.getMinimumIndex(); index <= second1.getMaximumIndex(); index++) {
                        if(char2Map.get(index - 1) != char1Map.get(index - 1)) {
                            if(min != Integer.MIN_VALUE) {
                                intervals.add(new SequenceAnnotationInterval(min, index - 1, SequenceAnnotationInterval.Direction.none, min > second1.getMinimumIndex(), true));
                            }
                            min = Integer.MIN_VALUE;
                        }else if(min == Integer.MIN_VALUE) {
                            min = index;
                        }
                    }
                    if(min != Integer.MIN_VALUE) {
                        intervals.add(new SequenceAnnotationInterval(min, second1.getMaximumIndex(), SequenceAnnotationInterval.Direction.none, min > second1.getMinimumIndex(), false));
                    }
                }
                second = withIntervals(second, intervals);
            }
        }else{
            // Outside the two-polymorphism case the names must match exactly.
            if(!name1.equals(name2)) {
                return null;
            }
        }

        if (matchMethod == MatchMethod.IntervalAndName) {
            return second;
        } else {
            Multimap<String, String> q1 = qualifierMultimap(first);
            Multimap<String, String> q2 = qualifierMultimap(second);
            // The qualifier multimaps are set-based, so equality means the same name/value pairs
            // regardless of order, and repeated identical pairs count once.
            if (q1.equals(q2)) {
                return second;
            } else {
                return null;
            }
        }
    }

    /**
     * Maps positions to the letters of the name. If the name's length equals the number of covered
     * bases, each covered position gets the next letter: "AG" on 5..5 and 9..9 gives {5:A, 9:G}.
     * If it equals the span instead, the keys are position minus one: "ACG" on 10..12 gives keys
     * 9..11. Otherwise it returns null.
     */
    private static Map<Integer, Character> charMapOf(SequenceAnnotation first) {
        Map<Integer, Character> char1Map = new HashMap<Integer, Character>();
        String name = first.getName();
        int totalBases = totalIntervalLength(first);
        int matched = 0;
        if(totalBases == name.length()) {
            for (SequenceAnnotationInterval interval : first.getIntervals()) {
                for (Integer i : interval.asInterval()) {
                    char1Map.put(i, name.charAt(matched++));
                }
            }
        }else if(spanLength(first) == name.length() && name.length() > 0){
            int min = minIndex(first, true);
            int max = maxIndex(first, true);
            for(int index = min; index <= max; index++) {
                char1Map.put(index - 1, name.charAt(matched++));
            }
        }else{
            char1Map = null;
        }
        return char1Map;
    }

    /**
     * Sums the interval lengths, so bases covered by more than one interval are counted again.
     */
    private static int totalIntervalLength(SequenceAnnotation first) {
        int totalBases = 0;
        for (SequenceAnnotationInterval interval : first.getIntervals()) {
            totalBases += interval.getLength();
        }
        return totalBases;
    }

    private static int spanLength(SequenceAnnotation first) {
        int nonSpecialIntervals = 0;
        for (SequenceAnnotationInterval interval : first.getIntervals()) {
            if(interval.isBetweenBases()) {
                continue;
            }
            nonSpecialIntervals += 1;
        }
        // Returns zero when only between-bases intervals exist, which avoids subtracting the
        // MAX/MIN sentinels. Example: 10..12 and 20..21 span 12.
        if(nonSpecialIntervals == 0) {
            return 0;
        }
        return maxIndex(first, true) - minIndex(first, true) + 1;
    }

    private static Multimap<String, String> qualifierMultimap(SequenceAnnotation annotation) {
        // Insertion-ordered and set-based, so repeated identical qualifiers count once when the
        // multimaps are compared.
        Multimap<String, String> answer = LinkedHashMultimap.create();
        for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            answer.put(q.getName(), q.getValue());
        }
        return answer;
    }

    private static SequenceAnnotationInterval withoutDirection(SequenceAnnotationInterval interval) {
        // Serves as the key for matching pieces, so that equal bounds compare equal whatever their
        // direction or truncation.
        return new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none, false, false);
    }

    /**
     * Compares the intervals position by position, so the same bounds listed in a different order
     * do not count as equal.
     */
    private static boolean sameIntervalBounds(SequenceAnnotation first, SequenceAnnotation second) {
        List<SequenceAnnotationInterval> intervalsA = first.getIntervals();
        List<SequenceAnnotationInterval> intervalsB = second.getIntervals();
        if(intervalsA.size() != intervalsB.size()) {
            return false;
        }
        for(int i = 0; i < intervalsA.size(); i++) {
            SequenceAnnotationInterval intervalA = intervalsA.get(i);
            SequenceAnnotationInterval intervalB = intervalsB.get(i);
            if(!withoutDirection(intervalA).equals(withoutDirection(intervalB))) {
                return false;
            }
        }
        return true;
    }
}
