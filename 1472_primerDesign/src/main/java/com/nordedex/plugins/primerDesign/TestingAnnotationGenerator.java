/*
 * Finds where saved primers and probes bind on each selected target sequence and turns each valid
 * arrangement into annotations on that target. generate walks every selected position and calls
 * generateAnnotations for each. That call uses findOligoGroups, which searches each oligo on both
 * strands with findMatches and then checks every input tuple with getTupleSets and
 * findValidTuples. createAnnotations, addMatchQualifiers and the mismatch helpers then build
 * annotations that share one random group qualifier. When every tuple of a target fails, the
 * reason with the highest priority is kept and combined into a single error message after all
 * targets are done.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.EnvironmentUtils;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.testinginput.TestingInputTuple;
import com.nordedex.plugins.primerDesign.testinginput.TestingInputSet;
import com.nordedex.utilities.AnnotationConstants;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Annotates target sequences with the matches of saved primers and probes, and reports why no valid
 * primer groups were found where that is the case.
 */
public class TestingAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Submenu parent that getActionOptions nests this action under, fixed at construction.
     */
    private final GeneiousActionOptions parentActionOptions;

    /**
     * Creates the TestingAnnotationGenerator
     *
     * @param parentActionOptions
     *            the parent tag in which to put the submenu for this action
     */
    public TestingAnnotationGenerator(GeneiousActionOptions parentActionOptions) {
        this.parentActionOptions = parentActionOptions;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action in a submenu of parentActionOptions, also shows it in the popup menu
        // at getPopupPriority, and marks it pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(parentActionOptions,
                new GeneiousActionOptions(getMenuText(),
                        "Search for primers from your database that match the target sequence",
                        IconUtilities.getIcons("primerTest16.png"))
                        .setInPopupMenu(true, getPopupPriority())
                        .setProOnly(true));
    }

    String getMenuText() {
        return "Test with Saved Primers...";
    }

    /**
     * Popup menu priority passed to setInPopupMenu by getActionOptions.
     */
    double getPopupPriority() {
        return 0.45;
    }

    @Override
    public String getHelp() {
        return "Select one or more target sequences and one or more primer/probe sequences to test against the target(s).";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts a selection of one up to Integer.MAX_VALUE nucleotide sequences in a single
        // signature.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] sequenceDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // The documents are checked before a selection is built from them, so a failing check
        // stops the dialog before any options exist.
        TestingUtils.checkDocuments(sequenceDocuments);

        TestingSelection selection = TestingSelection.fromDocuments(sequenceDocuments, selectionRange);

        // The region and mismatch options come pre-filled from the selection, and the selection
        // itself is then stored on the region options for later use.
        TestingOptions options = new TestingOptions(selection.regionOptions, selection.mismatchOptions);
        options.getRegionOptions().setSelection(selection);

        return options;
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] sequenceDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {

        // This cast expects the Options built by getOptions; any other Options type makes it throw
        // ClassCastException.
        final TestingOptions options2 = (TestingOptions) options;

        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();

        // This selection gives the number of result slots and the sequence keys used in the error
        // message.
        SequenceSelectionWithDocuments selection = new SequenceSelectionWithDocuments(Arrays.asList(sequenceDocuments));

        int numSequences = selection.getSequences().size();

        // One empty result is created per sequence so that results.set(i, ...) below replaces a
        // slot rather than growing the list.
        for(int i = 0; i < numSequences; i++) {
            results.add(new AnnotationGeneratorResult());
        }

        // Built a second time from the same arguments to get the intervals of selected indices
        // that are walked below.
        TestingSelection selection2 = TestingSelection.fromDocuments(sequenceDocuments, selectionRange);

        int totalLength = 0;

        // The total number of indices across all intervals becomes the subtask count, so each
        // index gets an equal share of progress. For example, intervals of length 2 and 3 give 5
        // subtasks.
        for(Interval interval : selection2.intervals) {
            totalLength += interval.getLength();
        }

        CompositeProgressListener progressListener2 = new CompositeProgressListener(progressListener, totalLength);
        // Maps each index whose tuples were all invalid to its most relevant failure. The
        // LinkedHashMap keeps them in the order encountered for the error message.
        Map<Integer, TupleNotValidException> reasonsEncountered = new LinkedHashMap<Integer, TupleNotValidException>();

        for(Interval interval : selection2.intervals) {
            for(Integer i : interval) {
                // Each index starts its own subtask, and cancellation is checked before any
                // matching work for that index.
                progressListener2.beginSubtask();
                if(progressListener2.isCanceled()) throw new DocumentOperationException.Canceled();

                //stays empty when no tuple was valid for this sequence
                List<SequenceAnnotation> annotations = Collections.emptyList();
                try {
                    // The TargetIndex ties the sequence at index i to the shared selection and is
                    // passed on as the TargetSequence.
                    annotations = generateAnnotations(new TargetIndex(selection, i), options2, progressListener2);
                } catch(AllTuplesInvalidException e) {
                    // Only the highest-priority reason for this index is kept; the sequence still
                    // gets an empty annotation result below.
                    reasonsEncountered.put(i, e.getHighestPriorityReason());
                }
                // Written even on failure, so that slot holds an empty result rather than
                // annotations from elsewhere.
                results.set(i, new AnnotationGeneratorResult(annotations));
            }
        }

        // A null message means there is nothing to report, for example when no index threw
        // AllTuplesInvalidException.
        String error = TestingUtils.ErrorReporter.buildErrorMessage(reasonsEncountered, TestingUtils.getSequenceKey(selection));
        if(error != null) {
            // In headless or test runs the message goes to the overridable report method;
            // otherwise it goes to ErrorReporter.report.
            if(EnvironmentUtils.isHeadless() || TestGeneious.isRunningTest()) {
                //the error can't be shown to the user here, so it is passed to report(String)
                report(error);
            } else {
                TestingUtils.ErrorReporter.report(error);
            }
        }

        return results;

    }


    /**
     * Gets the actual annotations for a given <code>TargetSequence</code>, based on the <code>GenericRegionOptions</code> and <code>MismatchOptions</code> given
     *
     * @param target The <code>TargetSequence</code> that describes the <code>AnnotatedPluginDocument</code> you want annotations for and the region of that document.
     * @param options The <code>GenericRegionOptions</code> and <code>MismatchOptions</code> to use
     * @return The list of annotations
     * @throws DocumentOperationException If the annotations are invalid
     * @throws AllTuplesInvalidException If there are primers, but they don't form valid arrangements
     */
    static List<SequenceAnnotation> generateAnnotations(TargetSequence target, TestingOptions options, ProgressListener progressListener)
            throws DocumentOperationException, AllTuplesInvalidException
    {
        MismatchOptions mismatchOptions = options.getMismatchOptions();
        // Progress is split into two equal halves: locating the oligo groups, then annotating each
        // group.
        CompositeProgressListener progressListener2 = new CompositeProgressListener(progressListener, 2);

        progressListener2.beginSubtask();
        List<List<MatchedOligo>> oligoGroups = findOligoGroups(target, options, progressListener2);
        progressListener2.beginSubtask();
        // The second half is divided evenly across the groups found, one subtask per group.
        CompositeProgressListener progressListener3 = new CompositeProgressListener(progressListener2, oligoGroups.size());

        List<SequenceAnnotation> outputList = new ArrayList<SequenceAnnotation>();
        for(List<MatchedOligo> matchedOligoList : oligoGroups) {

            progressListener3.beginSubtask();
            // The tuple list always has one entry per oligo type, with null for types the group
            // lacks, so it can be indexed by OligoType ordinal.
            List<SequenceAnnotation> tuple = createAnnotations(matchedOligoList);


            // Characteristics are calculated only when none of the group's annotations has a first
            // interval longer than 36. Otherwise the annotations are still output, just without
            // those qualifiers.
            if(!hasLongInterval(new NullIgnoringList<SequenceAnnotation>(tuple))) {
                // The result is a lazy Guava view that still holds null where the group has no
                // oligo, so its indices line up with the tuple.
                List<String> tupleSequences = getSequenceStrings(tuple, target);

                // Characteristics are calculated for the whole group together, and the per-oligo
                // qualifier lists come back in the same order as the sequences.
                List<List<SequenceAnnotationQualifier>> qualifierLists = TestingUtils.getQualifierLists(CharacteristicsAnnotationGenerator.calculateAnnotations(tupleSequences, options.getCharacteristicsOptions(), progressListener3), 0);

                // Each present oligo's annotation gets its own characteristic qualifiers;
                // setQualifier replaces any existing value with the same name.
                for(OligoType oligoType : OligoType.values()) {
                    SequenceAnnotation annotation = tuple.get(oligoType.getOrdinal());
                    if(annotation != null) {
                        for (SequenceAnnotationQualifier sequenceAnnotationQualifier : qualifierLists.get(oligoType.getOrdinal())) {
                            annotation.setQualifier(sequenceAnnotationQualifier.getName(), sequenceAnnotationQualifier.getValue());
                        }
                    }
                }
            }

            // Null slots are skipped, so only annotations for oligos actually present are output.
            outputList.addAll(new NullIgnoringList<SequenceAnnotation>(tuple)); //should disregard null matches
            // Mismatch annotations follow their group's main annotations and reuse the same group
            // qualifier.
            if(mismatchOptions.isIncludeMismatches()) {
                outputList.addAll(createAllMismatchAnnotations(tuple, matchedOligoList, target));
            }
            
        }
        return outputList;
    }


    /**
     * Returns sequences in the same order as the annotations, including nulls. Because
     * Lists.transform is lazy, apply runs each time an element is read.
     */
    static List<String> getSequenceStrings(List<SequenceAnnotation> annotations, final TargetSequence target) {
        //Function is from Guava
        return Lists.transform(annotations, new Function<SequenceAnnotation, String>() {
            @Override
            public String apply(SequenceAnnotation annotation) {
                // Keeps missing oligo types as nulls so positions still match the OligoType
                // ordinals.
                if(annotation == null) return null;
                String sequence = annotation.getQualifierValue(AnnotationConstants.SEQUENCE);
                // With an empty Sequence qualifier, the bases under the annotation's interval are
                // read from the target instead.
                if(sequence.isEmpty()) {
                    sequence = SequenceExtractionUtilities.extractIntervals(
                            target.getSequenceDocument(), annotation.getInterval()).getSequenceString();
                }
                return sequence;
            }
        });
    }

    /**
     * Checks only each annotation's first interval. The caller wraps the list in NullIgnoringList
     * so null slots are never dereferenced here.
     */
    private static boolean hasLongInterval(List<SequenceAnnotation> annotations) {
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getIntervals().size() > 0 && annotation.getIntervals().get(0).getLength() > 36) return true;
        }
        return false;
    }


    /**
     * @throws AllTuplesInvalidException If there are primers, but they don't form valid arrangements
     */
    public static List<List<MatchedOligo>> findOligoGroups(TargetSequence target, TestingOptions options, ProgressListener progressListener) throws AllTuplesInvalidException, DocumentOperationException {
        // Weights progress 70% to locating oligos and 30% to validating tuples.
        CompositeProgressListener progressListener2 = new CompositeProgressListener(progressListener, new double[] {0.7, 0.3});

        progressListener2.beginSubtask("Mapping positions of oligos");


        GenericRegionOptions regionOptions = options.getRegionOptions();
        MismatchOptions matchOptions = options.getMismatchOptions();
        TestingInputOptions inputOptions = options.getInputOptions();
        TestingInputSet inputSet = inputOptions.getInputSet();

        // Decides whether forward and reverse matches must form a pair (findValidTuples) or are
        // each reported alone.
        boolean requirePairs = inputOptions.requirePairs();


        Map<CharSequence, Set<OligoMatch>> forwardMatches = new LinkedHashMap<CharSequence, Set<OligoMatch>>();
        Map<CharSequence, Set<OligoMatch>> reverseMatches = new LinkedHashMap<CharSequence, Set<OligoMatch>>();


        List<ExistingOligoOptionValue> forwardPrimers = inputSet.getForwardOligos();
        List<ExistingOligoOptionValue> reversePrimers = inputSet.getReverseOligos();
        List<ExistingOligoOptionValue> probes = inputSet.getProbeOligos();

        // Probes are added to both the forward and reverse lists so they are searched on both
        // strands. getTupleSets later merges both of their match sets.
        final List<ExistingOligoOptionValue> allForwards = new ArrayList<ExistingOligoOptionValue>();
        final List<ExistingOligoOptionValue> allReverses = new ArrayList<ExistingOligoOptionValue>();

        allForwards.addAll(forwardPrimers);
        allForwards.addAll(probes);

        allReverses.addAll(reversePrimers);
        allReverses.addAll(probes);

        // Every oligo of every type is checked for a usable annotation before any search, so one
        // bad oligo fails the whole operation early.
        checkOligoAnnotations(new ListFromCombinationOfLists<ExistingOligoOptionValue>(
                inputSet.getForwardOligos(), inputSet.getReverseOligos(), inputSet.getProbeOligos()));


        /* forwardMatches and reverseMatches:
         * Each oligo (forwardPrimers, reversePrimers, probes) is matched against the target region.
         * The maps key all of its possible locations on the target sequence by its binding sequence
         */

        CompositeProgressListener progressListener3 = new CompositeProgressListener(progressListener2,
                new double[] {
                        allForwards.size(),
                        allReverses.size()});

        // Each forward oligo gets an equal subtask, and findMatches marks its subtask done when
        // finished.
        CompositeProgressListener progressListener4 = new CompositeProgressListener(progressListener3, allForwards.size());
        for(ExistingOligoOptionValue matchedOligoValue : allForwards) {
                progressListener4.beginSubtask();
                Set<OligoMatch> alignmentMatches = findMatches(matchedOligoValue.getBindingSequence(), target, regionOptions, matchOptions, true, progressListener4);
                // Matches are keyed by binding sequence, so oligos with identical binding
                // sequences share one entry and a later put replaces an earlier one.
                forwardMatches.put(matchedOligoValue.getBindingSequence(), alignmentMatches);
        }

        // Moves progress to the reverse-strand share, weighted by the number of reverse searches.
        progressListener3.beginNextSubtask();
        CompositeProgressListener progressListener5 = new CompositeProgressListener(progressListener3, allReverses.size());
        for(ExistingOligoOptionValue matchedOligoValue : allReverses) {
                progressListener5.beginSubtask();
                Set<OligoMatch> alignmentMatches = findMatches(matchedOligoValue.getBindingSequence(), target, regionOptions, matchOptions, false, progressListener5);
                reverseMatches.put(matchedOligoValue.getBindingSequence(), alignmentMatches);
        }

        // Starts the 30% validation share of progress.
        progressListener2.beginSubtask("Validating primer groups");

        List<List<MatchedOligo>> allValidTuples = new ArrayList<List<MatchedOligo>>();
        List<TupleNotValidException> invalidTupleReasons = new ArrayList<TupleNotValidException>();
        int numTuples = 0;
        // Each tuple is checked on its own; a failing tuple records its reason and does not stop
        // the others.
        for(TestingInputTuple tuple : inputSet.getTuples()) {

            try {
                // Throws straight away if pairs are required and the forward or reverse oligo
                // matched nowhere.
                List<Set<OligoMatch>> alignmentMatchesPerPrimerType = getTupleSets(tuple, requirePairs, forwardMatches, reverseMatches);


                //entries of a matched tuple are null where the tuple has no oligo of that type
                List<List<OligoMatch>> matchedTupleList = findValidTuples(alignmentMatchesPerPrimerType, target, requirePairs, regionOptions);
                for(List<OligoMatch> matchedTuple : matchedTupleList) {

                    List<MatchedOligo> resultTuple = new ArrayList<MatchedOligo>();
                    // Positions 0 to 2 pair each match with the tuple's oligo in the same slot, so
                    // tuple.getOligos() must follow the same forward, reverse, probe order.
                    for(int i = 0; i < 3; i++) {
                        MatchedOligo oligo = matchedTuple.get(i) == null ? null : new MatchedOligo(matchedTuple.get(i), tuple.getOligos().get(i));
                        resultTuple.add(oligo);
                    }


                    allValidTuples.add(resultTuple);
                }
            } catch(TupleNotValidException e) {
                invalidTupleReasons.add(e);
            }
            numTuples++;
        }

        // Throws only when there was at least one tuple and every one failed. With no tuples, or
        // at least one valid tuple, the valid groups are returned and the failures are dropped.
        if(invalidTupleReasons.size() == numTuples && numTuples > 0) {
            //if there are primers, but none of them were in the right positions/formed valid pairs, we should
            //tell the user what went wrong
            throw new AllTuplesInvalidException(invalidTupleReasons);

        }

        // Groups from all tuples in input order, each a three-slot list with null for absent oligo
        // types.
        return allValidTuples;
    }


    //every oligo needs a recognisable primer or probe annotation
    private static void checkOligoAnnotations(List<ExistingOligoOptionValue> allOligos) throws DocumentOperationException {
        // Stops at the first oligo without an annotation and names it in the message.
        for(ExistingOligoOptionValue oligoValue : allOligos) {
            if(oligoValue.getAnnotation() == null) {
                throw new DocumentOperationException("The Oligo '"+oligoValue+"' did not have a recognisable primer or probe annotation. Please omit it from your selected oligos.");
            }
        }
    }


    /**
     * Creates one annotation per oligo type for a group of matched oligos (null where the group has no oligo of that
     * type). All annotations of the group share a random "annotation group" qualifier.
     */
    private static List<SequenceAnnotation> createAnnotations(List<MatchedOligo> matchedOligos) {

        // One UUID per group becomes the "annotation group" qualifier that links the group's
        // annotations and its mismatch annotations.
        String randomString = UUID.randomUUID() + "";

        List<SequenceAnnotation> annotationGroup = new ArrayList<SequenceAnnotation>();
        for(OligoType oligoType : OligoType.values()) {
            MatchedOligo matchedOligo = matchedOligos.get(oligoType.getOrdinal());
            if(matchedOligo != null) {

                ExistingOligoOptionValue oligoOption = matchedOligo.option;
                OligoMatch matchToCopy = matchedOligo.match;
                // The oligo's own annotation is the template; its qualifiers carry over to the
                // copy.
                SequenceAnnotation originalAnnotation = oligoOption.getAnnotation();
                SequenceAnnotationInterval matchIntervalOnTarget = matchToCopy.getInterval();

                SequenceAnnotation annotationToAdd;
                // Without a template, a bare annotation is built from the oligo name, the type's
                // annotation type and the match interval.
                if(originalAnnotation == null) {
                    String annotationType = oligoType.getSequenceAnnotationType();
                    annotationToAdd = new SequenceAnnotation(oligoOption.getName(), annotationType, new SequenceAnnotationInterval[] {matchIntervalOnTarget});
                } else {

                    //create a carbon copy
                    annotationToAdd = new SequenceAnnotation(originalAnnotation);
                    //use the oligo's type and name rather than those of the annotation
                    annotationToAdd.setType(oligoType.getSequenceAnnotationType());
                    annotationToAdd.setName(oligoOption.getName());


                    // Only the first interval of the copy is compared with the match length.
                    final SequenceAnnotationInterval annotationInterval = annotationToAdd.getIntervals().get(0);

                    // The template must be exactly as long as the match. When it is not, the error
                    // says whether the annotation and binding sequence already disagreed on the
                    // oligo itself, or only the match length differs.
                    if(matchIntervalOnTarget.getLength() != annotationInterval.getLength()) {

                        int annotationLength = oligoOption.getAnnotation().getInterval().getLength();
                        int bindingSequenceLength = oligoOption.getBindingSequence().length();
                        if(annotationLength != bindingSequenceLength) {
                            throw new IllegalStateException("OSD in an inconsistent state: annotation length " +
                                    annotationLength + " but binding sequence length (probably from Sequence qualifier string) " +
                                    bindingSequenceLength);
                        } else {
                            throw new IllegalStateException("Existing annotation length didn't match the Match length: " +
                                    "anno length=" + annotationInterval.getLength() + ", Match length=" +
                                    matchIntervalOnTarget.getLength() + ", anno=" + annotationToAdd + ", match=" +matchToCopy);
                        }
                    }

                    // After the length check, the copy's intervals are replaced by the single
                    // match interval, which moves it onto the target.
                    annotationToAdd.setIntervals(Collections.singletonList(matchIntervalOnTarget));

                    // This expects the oligo's document to be an OligoSequenceDocument; any other
                    // document type throws ClassCastException.
                    String extension = getExtensionSequence((OligoSequenceDocument)oligoOption.getDocumentOption().getDocument());
                    if(extension != null) {
                        annotationToAdd.addQualifier("Extension", extension);
                    }
                }

                // setQualifier replaces any group value copied from the template, so only this
                // group's UUID remains.
                annotationToAdd.setQualifier("annotation group", randomString);

                annotationToAdd.setQualifier(".hidden_source_urn", oligoOption.getDocumentOption().getAnnotatedDocument().getURN().toString()); //this value is the urn of the object that the original Oligo is from, not the target sequence.
                // Match qualifiers are added last so they can be placed right after the Sequence
                // qualifier.
                addMatchQualifiers(matchToCopy, annotationToAdd);
                annotationGroup.add(annotationToAdd);
            } else {
                annotationGroup.add(null);
            }
        }

        // Always three entries in OligoType order, with null for absent types.
        return annotationGroup;
    }


    /**
     * Returns the part of the oligo outside its binding sequence, or null when the computed
     * interval's length is not positive.
     */
    private static String getExtensionSequence(OligoSequenceDocument oligoSequence) {


        SequenceAnnotationInterval extensionInterval = null;
        // A right-to-left binding interval puts the extension after the binding part; otherwise it
        // comes at the start. For an oligo of length 25 with a 20-base binding sequence, that
        // gives positions 21..25 or 1..5.
        boolean isRightToLeftAnnotation = oligoSequence.getBindingInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
        if(isRightToLeftAnnotation) {
            extensionInterval = new SequenceAnnotationInterval(
                oligoSequence.getBindingSequence().length()+1,
                oligoSequence.getSequenceLength(),
                SequenceAnnotationInterval.Direction.rightToLeft);
        } else {
            extensionInterval = new SequenceAnnotationInterval(
                1,
                oligoSequence.getSequenceLength() - oligoSequence.getBindingSequence().length(),
                SequenceAnnotationInterval.Direction.leftToRight);
        }

        // The 1-based interval is read from the oligo document itself, not from the target.
        if(extensionInterval.getLength() > 0) {
            return SequenceExtractionUtilities.extractIntervals(oligoSequence,
                        extensionInterval).getSequenceString();
        }

        return null;
    }


    private static void addMatchQualifiers(OligoMatch match, SequenceAnnotation annotation) {
        // Works on a mutable copy of the qualifiers, which is set back on the annotation at the
        // end.
        final List<SequenceAnnotationQualifier> qualifiers = new LinkedList<SequenceAnnotationQualifier>(annotation.getQualifiers());

        int sequenceIndex = -1;
        // If several qualifiers are named Sequence, the last one sets the insertion point.
        for(int i = 0; i < qualifiers.size(); i++) {
            if(qualifiers.get(i).getName().equals(AnnotationConstants.SEQUENCE)) {
                sequenceIndex = i;
            }
        }

        // NUM_MISMATCHES holds the count of the match's matched indices, which this class treats
        // as mismatch positions; it is added even when the count is 0.
        SequenceAnnotationQualifier numMatches = new SequenceAnnotationQualifier(AnnotationConstants.NUM_MISMATCHES, match.getMatchedIndices().size()+"");
        SequenceAnnotationQualifier matchScore = null;
        // The pattern qualifier is added only when there is at least one such index.
        if(match.getMatchedIndices().size() > 0) {
            String matchPattern = getMatchPattern(match);
            matchScore = new SequenceAnnotationQualifier(AnnotationConstants.OLIGO_MATCH, matchPattern.toString());
        }
        if(sequenceIndex != -1) {
            //inserted right after the sequence qualifier
            qualifiers.add(sequenceIndex + 1, numMatches);
            if(matchScore != null) {
                qualifiers.add(sequenceIndex + 1, matchScore);
            }
        } else {
            qualifiers.add(numMatches);
            if(matchScore != null) {
                qualifiers.add(matchScore);
            }
        }

        // The whole qualifier list is replaced, so the new order takes effect.
        annotation.setQualifiers(qualifiers);
    }


    /* This creates a String of the form:
            ==C==AT=G=CG=G=======
     */
    private static String getMatchPattern(OligoMatch match) {
        // Marks each position of the matched sequence whose index is in getMatchedIndices with its
        // own base, and every other position with '='. For example, "ACGT" with indices {1, 3}
        // gives "=C=T".
        StringBuilder output = new StringBuilder();
        
        for(int i = 0; i < match.getSequence().length(); i++) {
            if(match.getMatchedIndices().contains(i)) {
                output.append(match.getSequence().charAt(i));
            } else {
                output.append('=');
            }
        }
        return output.toString();
    }


    private static List<SequenceAnnotation> createAllMismatchAnnotations(List<SequenceAnnotation> originalAnnotations, List<MatchedOligo> matchedOligos, TargetSequence target) {
        List<SequenceAnnotation> output = new ArrayList<SequenceAnnotation>();
        // Slots 0 to 2 follow the OligoType order. A non-null matched oligo always has a non-null
        // annotation at the same slot, because createAnnotations fills slots the same way.
        for(int i = 0; i < 3; i++) {
            if(matchedOligos.get(i) != null) {
                // Each mismatch annotation takes the oligo's display name and group UUID from its
                // main annotation.
                output.addAll(createMismatchAnnotations(matchedOligos.get(i).match, originalAnnotations.get(i).getName(), target, originalAnnotations.get(i).getQualifierValue("annotation group")));
            }
        }
        return output;
    }


    /**
     * creates all the necessary annotations to mark the mismatches for a single OligoMatch
     * @param oligoMatch the OligoMatch to mark
     * @param oligoName the name it came from, for later matching and sanity
     * @param target the target sequence
     * @param annotationGroup the annotation group that the original annotation belongs to
     * @return all of the annotations marking the mismatches
     */
    private static List<SequenceAnnotation> createMismatchAnnotations(OligoMatch oligoMatch, String oligoName, TargetSequence target, String annotationGroup) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        // Each index is an offset into the oligo's matched sequence. It is mapped to a 1-based
        // target position that depends on strand.
        for(Integer matchedIndex : oligoMatch.getMatchedIndices()) {
            char oligoBase = oligoMatch.getSequence().charAt(matchedIndex);
            final int intervalIndex;
            if(oligoMatch.getInterval().getDirection().equals(SequenceAnnotationInterval.Direction.rightToLeft)) {

                // On the reverse strand, offsets count down from the interval's maximum index.
                // With a maximum of 120 and offset 2, the position is 118.
                intervalIndex = oligoMatch.getInterval().getMaximumIndex() - matchedIndex;
            } else {

                // On the forward strand, offsets count up from the minimum index. With a minimum
                // of 100 and offset 2, the position is 102.
                intervalIndex = oligoMatch.getInterval().getMinimumIndex() + matchedIndex;
            }
            // The index is 1-based while charAt is 0-based, hence the -1. Upper-casing keeps
            // labels consistent for lower-case targets.
            char targetBase = Character.toUpperCase(target.getSequenceText().charAt(intervalIndex - 1));

            // For a reverse match the target base is complemented so that it is on the same strand
            // as the oligo base it is compared with.
            if(oligoMatch.getInterval().getDirection().equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                targetBase = SequenceUtilities.reverseComplement(targetBase+"").charAt(0);
            }
            String mismatchLabel = mismatchLabel(targetBase, oligoBase);
            // Each mismatch gets a single-base annotation of type "mismatch" at that target
            // position.
            SequenceAnnotation mismatchAnnotation = new SequenceAnnotation(mismatchLabel, "mismatch",
                    new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(intervalIndex, intervalIndex)});
            mismatchAnnotation.setQualifier("Target base", targetBase+"");
            mismatchAnnotation.setQualifier("Oligo base", oligoBase+"");
            mismatchAnnotation.setQualifier("Oligo name", oligoName);
            mismatchAnnotation.setQualifier("annotation group", annotationGroup);

            annotations.add(mismatchAnnotation);
        }
        return annotations;
    }

    /* these annotations will say stuff like "T/A" for a T in the sequence and an A in the primer */
    private static String mismatchLabel(char target, char oligo) {
        // Puts the target base before the oligo base. For example, target 'T' and oligo 'A' give
        // "T/A".
        return target + "/" + oligo;
    }


    private static List<Set<OligoMatch>> getTupleSets(TestingInputTuple tuple, boolean requirePairs, Map<CharSequence, Set<OligoMatch>> forwardMatches, Map<CharSequence, Set<OligoMatch>> reverseMatches) throws TupleNotValidException {

        Set<OligoMatch> forwardAlignmentMatches = null;
        Set<OligoMatch> reverseAlignmentMatches = null;
        Set<OligoMatch> probeAlignmentMatches = null;
        boolean hasNoForwardMatches = false;
        // A null slot means the tuple has no oligo of that type; an empty set means it has one
        // that matched nowhere.
        if(tuple.getForward() != null) {
            CharSequence forwardSeq = tuple.getForward().getBindingSequence();
            forwardAlignmentMatches = getMatchesFor(forwardSeq, forwardMatches);
            hasNoForwardMatches = forwardAlignmentMatches.isEmpty();
        }


        boolean hasNoReverseMatches = false;

        if(tuple.getReverse() != null) {
            CharSequence reverseSeq = tuple.getReverse().getBindingSequence();
            reverseAlignmentMatches = getMatchesFor(reverseSeq, reverseMatches);
            hasNoReverseMatches = reverseAlignmentMatches.isEmpty();
        }

        // This check applies only with requirePairs. A tuple without a forward or reverse oligo is
        // not rejected here, because its flag stays false.
        if(requirePairs && (hasNoForwardMatches || hasNoReverseMatches)) {
            String reason = "";
            if(hasNoForwardMatches) {
                if(hasNoReverseMatches) {
                    reason = "forward or reverse";
                } else {
                    reason = "forward";
                }
            } else {
                reason = "reverse";
            }
            // Both sides missing gives "No forward or reverse primers matched in the pair".
            // Priority 0 is the lowest used.
            throw new TupleNotValidException("No "+reason+" primers matched in the pair", 0);
        }

        // Probe matches from both strands go into one insertion-ordered set, with forward hits
        // first.
        if(tuple.getProbe() != null) {
            CharSequence probeSeq = tuple.getProbe().getBindingSequence();
            probeAlignmentMatches = new LinkedHashSet<OligoMatch>();
            probeAlignmentMatches.addAll(getMatchesFor(probeSeq, forwardMatches));
            probeAlignmentMatches.addAll(getMatchesFor(probeSeq, reverseMatches));

        }

        // Always three entries in forward, reverse, probe order, matching OligoType ordinals.
        return Arrays.asList(forwardAlignmentMatches, reverseAlignmentMatches, probeAlignmentMatches); //if one of these is null, should disregard it, since the user can have no primer in the tuple

    }

    /*
     * Should return an empty set if there were no matched sequences.
     */
    private static Set<OligoMatch> getMatchesFor(CharSequence sequence, Map<CharSequence, Set<OligoMatch>> matchMap) {
        // An absent key or a stored null both give an immutable empty set, so callers can call
        // isEmpty without a null check.
        if(matchMap.get(sequence) != null) {
            return matchMap.get(sequence);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * @param alignmentMatchesPerPrimerType the matches for each oligo type, null where the tuple has no oligo of that type
     * @throws TupleNotValidException If the matched pairs don't form a valid arrangement (note that this does not check for hair-pins)
     */

    private static List<List<OligoMatch>> findValidTuples(
            final List<Set<OligoMatch>> alignmentMatchesPerPrimerType,
            final TargetSequence target,
            boolean requirePairs,
            GenericRegionOptions regionOptions)
                throws DocumentOperationException, TupleNotValidException {

        List<List<OligoMatch>> output = new ArrayList<List<OligoMatch>>();

        // A null slot means the tuple has no oligo of that type. That differs from an empty match
        // set, which means the oligo matched nowhere.
        final boolean hasForward = alignmentMatchesPerPrimerType.get(OligoType.Forward.getOrdinal()) != null;
        final boolean hasReverse = alignmentMatchesPerPrimerType.get(OligoType.Reverse.getOrdinal()) != null;
        final boolean hasProbe = alignmentMatchesPerPrimerType.get(OligoType.Probe.getOrdinal()) != null;
        //on circular targets, matches past the origin are shifted by the target length

        if(target.getLength() == 0) {
            // A zero-length target is rejected before any region clipping or circular offset uses
            // its length.
            throw new DocumentOperationException("Target was 0 length");
        }

        boolean isCircular = target.getSequenceDocument().isCircular();
        int targetLength = target.getLength();
        SequenceAnnotationInterval regionInterval = null;
        // The requested region is copied and then clipped to the target document before it is
        // compared with primer positions.
        if(regionOptions.getRegionInterval() != null) {
            regionInterval = new SequenceAnnotationInterval(regionOptions.getRegionInterval());
            regionInterval = IntervalUtils.clip(regionInterval, target.getSequenceDocument());
        }
        Interval sizeRange = regionOptions.getSizeRange();



        // Paired mode checks every forward and reverse combination; otherwise each match is
        // reported on its own in the else branch.
        if(hasForward && hasReverse && requirePairs) {
            // Each flag stays true until some pair passes that stage. The first flag still true
            // after the loops names the earliest stage no pair got through, and so the error
            // reported.
            boolean overlappingTuples = true;
            boolean targetRegionTuples = true;
            boolean sizeRangeTuples = true;
            // Starts true only when the tuple has a probe, and is cleared once any probe lies
            // inside an accepted product.
            boolean noValidProbe = hasProbe;
            for(OligoMatch forward : alignmentMatchesPerPrimerType.get(OligoType.Forward.getOrdinal())) {
                for(OligoMatch reverse : alignmentMatchesPerPrimerType.get(OligoType.Reverse.getOrdinal())) {
                    SequenceAnnotationInterval forBoundedReverse = reverse.getInterval();

                    // On a circular target, a reverse match starting before the forward match is
                    // shifted by one target length. With length 1000, forward at 900-920 and
                    // reverse at 10-30 becomes 1010-1030.
                    if(isCircular && reverse.getInterval().getFrom() < forward.getInterval().getFrom()) {
                        forBoundedReverse = new SequenceAnnotationInterval(reverse.getInterval().getFrom() + targetLength,
                                reverse.getInterval().getTo() + targetLength);
                    }

                    // Only pairs that pass IntervalOverlap.overlaps continue to the region, size
                    // and probe checks.
                    if(IntervalOverlap.overlaps(forward.getInterval(), forBoundedReverse)) {
                        overlappingTuples = false;

                        // The span strictly between the primers. In the example above that is 921
                        // to 1029.
                        SequenceAnnotationInterval forRegionInterval = new SequenceAnnotationInterval(forward.getInterval().getTo()+1, forBoundedReverse.getTo()-1);

                        // With a region set, the span between the primers must contain the whole
                        // region.
                        if(regionInterval == null || forRegionInterval.contains(regionInterval)) {
                            targetRegionTuples = false;


                            // The product interval must fall within the size range, if one is
                            // given.
                            if(sizeRange == null || sizeRange.contains(SequenceMatcher.getProductInterval(target.getSequenceDocument(), forward.getInterval(), forBoundedReverse))) {
                                sizeRangeTuples = false;
                                if(hasProbe) {
                                    for(OligoMatch probe : alignmentMatchesPerPrimerType.get(OligoType.Probe.getOrdinal())) {
                                        SequenceAnnotationInterval probeInterval = probe.getInterval();
                                        // A probe before the forward primer on a circular target
                                        // is shifted by one target length, as the reverse primer
                                        // is.
                                        if(isCircular && probe.getInterval().getMinimumIndex() < forward.getInterval().getMinimumIndex()) {
                                            probeInterval = new SequenceAnnotationInterval(probe.getInterval().getFrom() + targetLength,
                                                    probe.getInterval().getTo() + targetLength);
                                        }
                                        // A pair gives one group per probe inside the span, so one
                                        // pair can produce several groups or none.
                                        if(forRegionInterval.contains(probeInterval)) {
                                            noValidProbe = false;
                                            output.add(Arrays.asList(forward, reverse, probe));
                                        }
                                    }
                                } else {
                                    // Without a probe, each accepted pair is one group with a null
                                    // probe slot.
                                    output.add(Arrays.asList(forward, reverse, (OligoMatch)null));
                                }
                            }
                        }
                    }
                }
            }


            // Errors are raised only when no group at all was produced for this tuple.
            if(output.size() == 0) {
                // Priority 1 applies when the forward, reverse and any probe sets are all empty.
                if(alignmentMatchesPerPrimerType.get(0).isEmpty() && alignmentMatchesPerPrimerType.get(1).isEmpty() && (!hasProbe || alignmentMatchesPerPrimerType.get(2).isEmpty())) {
                    throw new TupleNotValidException("No primers were found", 1);
                }

                // Checked in pipeline order, so a tuple with some facing pairs that all miss the
                // region reports priority 3, not 2.
                if(overlappingTuples) {
                    throw new TupleNotValidException("Pairs of primers were found, but none were facing each other", 2);
                }
                else if(targetRegionTuples) {
                    throw new TupleNotValidException("Pairs of primers were found, but didn't surround the target region specified", 3);
                } else if(sizeRangeTuples) {
                    throw new TupleNotValidException("Pairs of primers were found, but none matched the specified product size range", 4);
                } else if(noValidProbe) {
                    throw new TupleNotValidException("Pairs of primers were found, but the specified DNA probe was not inside any of the products", 5);
                }else {
                    throw new TupleNotValidException("Unknown reason", 0);
                }
            }

        } else {

            // Stays true only if no match was accepted. It then means every match found was a
            // primer touching the region.
            boolean primerIsInTargetRegion = true;
            for(OligoType oligoType : OligoType.values()){
                int index = oligoType.getOrdinal();
                Set<OligoMatch> alignmentMatches = alignmentMatchesPerPrimerType.get(index);
                if(alignmentMatches == null) continue;
                for(OligoMatch alignmentMatch : alignmentMatches) {
                    //probes may lie inside the target region
                    if(oligoType == OligoType.Probe || regionInterval == null || !alignmentMatch.getInterval().asInterval().intersects(regionInterval.asInterval())) {
                        // Each accepted match becomes its own group with one slot filled and the
                        // other two null.
                        List<OligoMatch> matchedGroup = Arrays.asList(null, null, null);
                        matchedGroup.set(index, alignmentMatch);
                        output.add(matchedGroup);
                        primerIsInTargetRegion = false;
                    }

                }
            }
            // An empty result is split into matches that were all excluded by the region (priority
            // 2) and no matches at all (priority 1).
            if(output.size() == 0) {
                if(hasForward && !alignmentMatchesPerPrimerType.get(OligoType.Forward.getOrdinal()).isEmpty() || hasReverse && !alignmentMatchesPerPrimerType.get(OligoType.Reverse.getOrdinal()).isEmpty() || hasProbe && !alignmentMatchesPerPrimerType.get(OligoType.Probe.getOrdinal()).isEmpty()) {
                    if(primerIsInTargetRegion) {
                        throw new TupleNotValidException("Primers were found, but were partially or completely inside the target region", 2);
                    } else {
                        throw new TupleNotValidException("Unknown reason", 0);
                    }
                } else {
                    throw new TupleNotValidException("No primers were found", 1);
                }
            }
        }

        return output;
    }


    private static Set<OligoMatch> findMatches(CharSequence sequence, TargetSequence target, GenericRegionOptions regionOptions, MismatchOptions mismatchOptions, boolean forward, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        // Matches must lie wholly within this interval; a null interval keeps every match.
        Interval regionRange = regionOptions.getInterval();

        MismatchSettings mismatchSettings = mismatchOptions.getMismatchSettings();

        // Without a region, the limit is the target length.
        int regionLimit = regionRange != null ? regionRange.getMaxExclusive() : target.getLength();

        CharSequence targetContent = target.getSequenceText();

        boolean isCircular = target.getSequenceDocument().isCircular();

        // For a circular target the sequence start is appended so that matches spanning the origin
        // are found. With length 1000, a 20-base oligo and no region, the overlap is max(20, 1000
        // % 1000) = 20 bases.
        if(isCircular) {
            //append the start of the sequence so that matches spanning the origin are found
            int overlapLength = Math.max(sequence.length(), regionLimit%target.getLength());
            CharSequence postfix = targetContent.subSequence(0, overlapLength);
            targetContent = CharSequenceUtilities.concatenate(Arrays.asList(targetContent, postfix));
        }

        //The target length is needed to figure out what indices 'merge' when doing forward and reverse searches on circular genomes. If isCircular is false, the value doesn't matter
        SequenceMatcher.CircularComparator comparator = isCircular ? new SequenceMatcher.CircularComparator(target.getLength()) : new SequenceMatcher.CircularComparator();

        //TreeSet ordered by the comparator
        Set<OligoMatch> outputSet = new TreeSet<OligoMatch>(comparator);

        // The forward search uses the target text as it is; the reverse search uses its reverse
        // complement.
        CharSequence seqToMatch = targetContent;
        if(!forward) {
            seqToMatch = SequenceUtilities.reverseComplement(targetContent);
        }
        List<OligoMatch> alignmentMatches = SequenceMatcher.match(seqToMatch, sequence, mismatchSettings, progressListener, true);

        for(OligoMatch alignmentMatch : alignmentMatches) {
            // Reverse-strand hits go through withOffset with the searched length before being
            // stored, and forward hits are stored as found. The TreeSet drops any match its
            // comparator finds equal to one already present.
            outputSet.add(forward ? alignmentMatch : alignmentMatch.withOffset(seqToMatch.length()));
        }

        /* remove all matches that are outside of the region */
        List<OligoMatch> matchesToRemove = new ArrayList<OligoMatch>();
        // Matches to drop are collected first and removed afterwards, because removing from the
        // TreeSet while iterating over it would throw ConcurrentModificationException.
        for(OligoMatch alignmentMatch : outputSet) {
            if(regionRange == null || new SequenceAnnotationInterval(regionRange).contains(new SequenceAnnotationInterval(alignmentMatch.getInterval()))) {
            } else {
                matchesToRemove.add(alignmentMatch);
            }
        }

        outputSet.removeAll(matchesToRemove);
        // Marks this oligo's subtask complete whatever the matcher reported.
        progressListener.setProgress(1.0);




        return outputSet;

    }



    /**
     * Public and non-final, so a subclass can override it to receive the message in headless or
     * test runs.
     */
    public void report(String description) {
        /* Receives the error message when it can't be shown to the user; does nothing here */
    }



    /**
     * Signals why one tuple yielded no groups; the priority ranks how close that tuple came to a
     * valid result.
     */
    public static class TupleNotValidException extends Exception {

        private final int priority;
        /**
         * Priorities used in this class run from 0 (unknown) to 5 (probe outside every product).
         */
        public TupleNotValidException(String message, int priority) {
            super(message);
            this.priority = priority;
        }

        /**
         * Get scale on which to measure how much valid tuples were expected. For example, if there were no
         * valid tuples because the primers weren't in the region, this tuple is more likely to be what the user expected than
         * a valid pair not being found because no primers were present at all.
         * @return the priority; 0 is used for the default failure state.
         */
        public int getPriority() {
            return priority;
        }
    }

    /**
     * Thrown only by findOligoGroups, when every tuple of a target failed; it carries each tuple's
     * failure.
     */
    public static class AllTuplesInvalidException extends Exception {
        private List<TupleNotValidException> reasons;

        /**
         * @param reasons <strong>must</strong> be not empty
         */
        private AllTuplesInvalidException(List<TupleNotValidException> reasons) {
            // An empty list is refused, so getHighestPriorityReason never returns null for a
            // constructed instance.
            if(reasons.isEmpty()) {
                throw new IllegalArgumentException("You cannot create this with an empty list of reasons. If " +
                        "there is an empty list of reasons, you should probably just be returning an empty list of annotations");
            }
            // Copies the list so later changes to the caller's list don't affect the stored
            // reasons.
            this.reasons = new ArrayList<TupleNotValidException>(reasons);
        }

        public List<TupleNotValidException> getReasons() {
            // Read-only view; callers cannot change the stored reasons.
            return Collections.unmodifiableList(reasons);
        }

        public TupleNotValidException getHighestPriorityReason() {
            TupleNotValidException highestPrio = null;
            for(TupleNotValidException e : getReasons()) {
                // Using >= means a later reason replaces an earlier one of equal priority. For
                // priorities [2, 4, 4] the third reason is returned.
                if (highestPrio == null || e.getPriority() >= highestPrio.getPriority()) {
                    //select the last one with highest priority
                    highestPrio = e;
                }
            }
            return highestPrio;
        }

    }


}
