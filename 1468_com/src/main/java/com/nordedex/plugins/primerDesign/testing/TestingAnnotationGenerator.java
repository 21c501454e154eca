package com.nordedex.plugins.primerDesign.testing;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.PrimerExtensions;
import com.nordedex.plugins.primerDesign.AlignmentOptions;
import com.nordedex.plugins.primerDesign.PrimerDialogs;
import com.nordedex.plugins.primerDesign.PrimerSearchParameters;
import com.nordedex.plugins.primerDesign.ExistingOligoOptionValue;
import com.nordedex.plugins.primerDesign.SelectionSummary;
import com.nordedex.plugins.primerDesign.PrimerDesignUtils;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.plugins.primerDesign.DesignSource;
import com.nordedex.plugins.primerDesign.SelectionSequenceSource;
import com.nordedex.plugins.primerDesign.PrimerSequenceUtils;
import com.nordedex.plugins.primerDesign.PrimerDesigner;
import com.nordedex.plugins.primerDesign.PrimerAnnotator;
import com.nordedex.plugins.primerDesign.MatchAndOligo;
import com.nordedex.plugins.primerDesign.SequenceRegion;
import com.nordedex.plugins.primerDesign.exception.AccumulatingException;
import com.nordedex.plugins.primerDesign.testinginput.OligoTuple;
import com.nordedex.plugins.primerDesign.testinginput.PrimerCombinations;
import com.nordedex.utilities.bn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Annotation generator that tests existing oligos against the selected sequences.
 */
public abstract class TestingAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Parent action under which getActionOptions places this generator's submenu entry.
     */
    private final GeneiousActionOptions rootAction;

    /**
     * Passed to PrimerDialogs.showNoResultsForTupleErrors when tuple failures are reported; it is
     * null when the one-argument constructor is used.
     */
    @Nullable
    private final FailureNotifier failureNotifier;

    public TestingAnnotationGenerator(GeneiousActionOptions rootAction) {
        this(rootAction, null);
    }

    public TestingAnnotationGenerator(GeneiousActionOptions rootAction,
                                      FailureNotifier failureNotifier) {
        this.rootAction = rootAction;
        this.failureNotifier = failureNotifier;
    }

    /**
     * Builds a submenu entry under rootAction, using the subclass's label and description and the
     * primer-test icon at five sizes. The entry is also shown in the popup menu at the subclass's
     * popup order and is flagged as pro-only.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(rootAction,
                new GeneiousActionOptions(getMenuLabel(), getMenuDescription(),
                        IconUtilities.getIcons("primerTest16.png", "primerTest24.png", "primerTest32.png",
                                "primerTest48.png", "primerTest64.png"))
                        .setInPopupMenu(true, getPopupOrder())
                        .setProOnly(true));
    }
    
    /**
     * Subclasses supply the text and the popup position that getActionOptions uses to build the
     * menu entry.
     */
    abstract String getMenuDescription();
    
    abstract String getMenuLabel();

    abstract double getPopupOrder();

    /**
     * Accepts either one or more nucleotide alignments or one or more nucleotide sequences, with
     * no upper limit in practice.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideAlignment(1, Integer.MAX_VALUE), 
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    /**
     * Stops with the message from PrimerDesignUtils when any document is invalid, may ask the user
     * to confirm a very large selection, and then hands a SelectionSummary of the selection to the
     * subclass.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        String warning = PrimerDesignUtils.getInvalidDocumentsMessage(annotatedDocuments);
        if(warning != null) {
            throw new DocumentOperationException(warning);
        }
        warnIfTooManySequences(annotatedDocuments, selectionRange);
        SelectionSummary summary = SelectionSummary.create(annotatedDocuments, selectionRange);
        return createOptions(annotatedDocuments, summary);
    }
    
    /**
     * generate casts the options it receives to PrimerSearchParameters, so the object built here
     * is expected to be of that type.
     */
    abstract Options createOptions(AnnotatedPluginDocument[] input, SelectionSummary selectionSummary) throws DocumentOperationException;

    /**
     * Does nothing when p.m() is true. It counts the sequences involved: all nucleotide sequences
     * in the input when there is no selection range, or otherwise the inclusive span of every
     * linked range. A count above 10,000 shows a continue/cancel dialog, and cancelling throws
     * Canceled, so getOptions is aborted.
     */
    private static void warnIfTooManySequences(AnnotatedPluginDocument[] input, SelectionRange selectionRange) throws DocumentOperationException.Canceled {
        if(p.m()) {
            return;
        }
        long sequenceCount = 0;
        if(selectionRange == null) {
            sequenceCount = SequenceUtilities.getNumberOfSequences(Arrays.asList(input), SequenceDocument.Alphabet.NUCLEOTIDE);
        } else {
            // Selection ranges form a linked list through getNext. Each range counts last minus
            // first plus one, so a range from sequence 3 to sequence 7 adds 5.
            while (selectionRange != null) {
                sequenceCount += selectionRange.getLastSelectedSequence() - selectionRange.getFirstSelectedSequence() + 1;
                selectionRange = selectionRange.getNext();
            }
        }
        
        // The comparison is strict, so exactly 10,000 sequences produce no warning.
        if(sequenceCount > 10000) {
            String message = String.format("Testing with saved primers on %,d sequences could take a long time. You may be better off either using primer trimming from '" +
                    GeneiousActionOptions.MainMenu.AnnotateAndPredict.toString() + " -> Trim Ends' or mapping your reads to your primer using 'Map to reference'", sequenceCount);
            Dialogs.DialogOptions messageOptions = new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "This might take a while");
            if(Dialogs.showDialogWithDontShowAgain(messageOptions, message, "TestingPrimersMightBeSlow", "Don't show again") == Dialogs.CANCEL) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * In Consensus mode only the consensus of the first document is tested. Otherwise the selected
     * sequence-index intervals are used, and EverySequence mode swaps them for an empty list,
     * which generateForSelection reads as "every sequence".
     */
    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] input,
                                                    SelectionRange selectionRange,
                                                    ProgressListener progressListener,
                                                    Options _options) throws DocumentOperationException {
        PrimerSearchParameters options = (PrimerSearchParameters) _options;
        final AlignmentOptions alignment = options.getAlignmentOptions();
        // Alignment options may be null; in that case the selection path is always taken.
        if (alignment != null && alignment.getDesignOnWhat() == AlignmentOptions.DesignOnWhat.Consensus) {
            return generateForSingleDocument(input, progressListener, options);
        } else {
            // These intervals hold sequence indices, not residue positions: generateForSelection
            // iterates over them as indices into the result list.
            List<Interval> intervalsToDesignOn = SelectionSummary.create(input, selectionRange).getIntervalsExcludingAlignment();
            if (alignment != null && alignment.getDesignOnWhat() == AlignmentOptions.DesignOnWhat.EverySequence) {
                intervalsToDesignOn = Collections.emptyList();
            }
            return generateForSelection(new SequenceSelectionWithDocuments(Arrays.asList(input)), intervalsToDesignOn, progressListener, options);
        }
    }

    /**
     * Uses only input[0]. It tests the consensus document that the alignment options build from
     * it, and wraps that single result together with sequenceCount + 1 and sequenceCount, both
     * taken from the alignment's SEQUENCE_COUNT field.
     */
    private List<AnnotationGeneratorResult> generateForSingleDocument(AnnotatedPluginDocument[] input,
                                                                      ProgressListener progressListener,
                                                                      PrimerSearchParameters options) throws DocumentOperationException {
        AnnotatedPluginDocument in = input[0];
        AnnotatedPluginDocument consensus = options.getAlignmentOptions().getConsensusDocument(in);
        SequenceSelectionWithDocuments selection = new SequenceSelectionWithDocuments(Arrays.asList(consensus));
        // Interval(0, 1) covers index 0 only, the lone consensus sequence, since the end is
        // exclusive here just as in Interval(0, size) below.
        List<AnnotationGeneratorResult> results = generateForSelection(selection, Collections.singletonList(new Interval(0, 1)), progressListener, options);
        // The cast assumes the alignment document has an Integer SEQUENCE_COUNT value.
        int sequenceCount = (Integer)in.getFieldValue(DocumentField.SEQUENCE_COUNT);
        return new AnnotationGeneratorResultsOnSingleSequence(sequenceCount + 1, sequenceCount, results.get(0));
    }

    private List<AnnotationGeneratorResult> generateForSelection(SequenceSelectionWithDocuments selection,
                                                                 List<Interval> intervalsToDesignOn,
                                                                 ProgressListener progressListener,
                                                                 PrimerSearchParameters parameters) throws DocumentOperationException {
        //Must return the same number of results as the number of input sequences
        List<AnnotationGeneratorResult> results = new ArrayList<>();
        // Pre-filling one empty result per sequence keeps indices outside the chosen intervals
        // valid and lets results.set place each result by sequence index.
        for(int i = 0; i < selection.getSequences().size(); i++) {
            results.add(new AnnotationGeneratorResult());
        }

        // An empty interval list means every sequence, that is indices 0 up to size (exclusive).
        if (intervalsToDesignOn.isEmpty()) {
            intervalsToDesignOn = Collections.singletonList(new Interval(0, selection.getSequences().size()));
        }
        // The sum of interval lengths equals the number of sequences that will be processed, so
        // each sequence gets one equal progress subtask.
        int totalLength = 0;
        for (Interval intervalToDesignOn : intervalsToDesignOn) {
            totalLength += intervalToDesignOn.getLength();
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, totalLength);

        // Insertion order is kept so the failure report lists sequences in the order they were
        // processed.
        Map<Integer, TupleNotValidException> errorsForEachSequence = new LinkedHashMap<>();
        for (Interval intervalToDesignOn : intervalsToDesignOn) {
            for (int currentSequence : intervalToDesignOn) {
                // The subtask is started before the cancel check, so progress advances even for
                // the sequence that sees the cancellation.
                compositeProgressListener.beginSubtask();
                if (compositeProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                // Stays empty when every tuple is invalid, so that sequence still gets an empty
                // result while its reason is recorded.
                List<SequenceAnnotation> sequenceAnnotations = Collections.emptyList();
                try {
                    DesignSource sequenceSource = new SelectionSequenceSource(selection, currentSequence);
                    sequenceAnnotations = designAnnotations(sequenceSource, parameters, compositeProgressListener);
                } catch (AllTuplesInvalidException e) {
                    // Only the single most relevant reason is kept per sequence, and processing
                    // continues with the next sequence instead of failing the whole run.
                    errorsForEachSequence.put(currentSequence, e.getHighestPriorityReason());
                }
                sequenceAnnotations = mergeAnnotationGroups(sequenceAnnotations);
                results.set(currentSequence, new AnnotationGeneratorResult(sequenceAnnotations));
            }
        }
        // Reported once after all sequences are done, keyed by sequence index and shown with the
        // sequence names from the selection.
        PrimerDialogs.showNoResultsForTupleErrors(errorsForEachSequence, PrimerDesignUtils.getSequenceNames(selection), failureNotifier);
        return results;
    }

    /**
     * Groups annotations by their "annotation group" qualifier value. Any group holding two or
     * more primer annotations is kept exactly as it is. Every other annotation goes through
     * mergeDuplicateAnnotations, and the result lists those merged annotations first, followed by
     * the intact groups.
     */
    static ArrayList<SequenceAnnotation> mergeAnnotationGroups(List<SequenceAnnotation> annotations) {
        //If there are two primers in any group, this is a designed primer
        ArrayList<SequenceAnnotation> merged = new ArrayList<>();
        Map<Object, List<SequenceAnnotation>> primers = annotations.stream()
                .collect(Collectors.groupingBy(a -> a.getQualifierValue("annotation group")));
        for(List<SequenceAnnotation> annotationList : primers.values()) {
            long primerGroupCount = annotationList.stream().filter(SequenceAnnotation::isPrimer).count();
            if(primerGroupCount >= 2) {
                merged.addAll(annotationList);
            }
        }
        // removeAll relies on SequenceAnnotation equality to drop the intact groups from this
        // copy, leaving the input list unchanged.
        ArrayList<SequenceAnnotation> nonPrimersOrNonDesignedAnnotations = new ArrayList<>(annotations);
        nonPrimersOrNonDesignedAnnotations.removeAll(merged);
        ArrayList<SequenceAnnotation> result = mergeDuplicateAnnotations(nonPrimersOrNonDesignedAnnotations);
        result.addAll(merged);
        return result;
    }
    
    /**
     * Hands PrimerSequenceUtils.groupAnnotations a filter (at least one interval) and three keys:
     * the first interval, the type, and every qualifier except "annotation group". For each group
     * it keeps the first annotation, changing it in place; annotations that fall in no group are
     * appended unchanged at the end.
     */
    private static ArrayList<SequenceAnnotation> mergeDuplicateAnnotations(List<SequenceAnnotation> annotationList) {
        annotationList = new ArrayList<>(annotationList);
        //We make a copy of annotationList here, because we modify it in the loop below
        Collection<List<SequenceAnnotation>> sets = PrimerSequenceUtils.groupAnnotations(annotationList,
                (SequenceAnnotation annotation) -> !annotation.getIntervals().isEmpty(),
                annotation -> annotation.getInterval(0), 
                SequenceAnnotation::getType,
                annotation -> annotation.getQualifiers().stream().filter(q -> !q.getName().equals("annotation group")).collect(Collectors.toList()));
        ArrayList<SequenceAnnotation> merged = new ArrayList<>();
        for(List<SequenceAnnotation> set : sets) {
            SequenceAnnotation toKeep = set.get(0);
            if(set.size() > 1) {
                String annotationName;
                // Names are joined from every member, not only the distinct ones, so names A, A, B
                // become "A; A; B". When all names agree, the shared name is kept.
                if(set.stream().map(SequenceAnnotation::getName).collect(Collectors.toSet()).size() > 1) {
                    annotationName = set.stream().map(SequenceAnnotation::getName).collect(Collectors.joining("; "));
                }else {
                    annotationName = set.get(0).getName();
                }
                toKeep.setName(annotationName);
                // Because only the annotation group qualifier is ignored when grouping, the
                // members can differ in that qualifier and in qualifiers that the group keys do
                // not compare.
                toKeep.setQualifiers(mergeQualifiers(set));
            }
            merged.add(toKeep);
            // Removing each group's members leaves only the annotations no group claimed, such as
            // those without intervals, for the final addAll.
            annotationList.removeAll(set);
        }
        merged.addAll(annotationList);
        return merged;
    }

    /**
     * Builds the union of all members' qualifiers by name, in first-seen order. A value is
     * appended only when it differs from the text accumulated so far, so values x, y, x give "x;
     * y; x" while x, x give "x". Every ".hidden_extensionAnnotations" value that parses is
     * collected and merged recursively, then written back as one qualifier placed last.
     */
    private static List<SequenceAnnotationQualifier> mergeQualifiers(List<SequenceAnnotation> set) {
        Map<String, String> qualifiers = new LinkedHashMap<>();
        List<SequenceAnnotation> extensionSubAnnotations = new ArrayList<>();
        set.forEach(a -> a.getQualifiers().forEach(q -> {
            if(".hidden_extensionAnnotations".equals(q.getName())) {
                try {
                    // The qualifier value is parsed as XML with SAXBuilder, and its root element
                    // is read back as a list of annotations.
                    Element rootElement = new SAXBuilder().build(new com.nordedex.utilities.parsing.implementations.p(q.getValue())).getRootElement();
                    extensionSubAnnotations.addAll(DefaultSequenceDocument.annotationsFromXML(rootElement));
                } catch (XMLSerializationException | JDOMException | IOException e) {
                    Logs.warning("Unable to get extension annotations:\n\n" + q.getValue() + "\n\nError: " + e.getMessage());
                    // When parsing fails, the raw text is kept as an ordinary qualifier, and
                    // differing values are joined with a newline rather than "; ".
                    qualifiers.merge(q.getName(), q.getValue(), (s1, s2) -> s1.equals(s2) ? s1 : s1 + "\n" + s2);
                }
            } else {
                qualifiers.merge(q.getName(), q.getValue(), (s1, s2) -> s1.equals(s2) ? s1 : s1 + "; " + s2);
            }
        }));
        List<SequenceAnnotationQualifier> result = new ArrayList<>();
        for(Map.Entry<String, String> q : qualifiers.entrySet()) {
            result.add(new SequenceAnnotationQualifier(q.getKey(), q.getValue()));
        }
        // The extension qualifier is added only when at least one value parsed into annotations;
        // values that failed to parse stay in the map added above.
        if(!extensionSubAnnotations.isEmpty()) {
            List<SequenceAnnotation> mergedExtensionSubAnnotations = mergeDuplicateAnnotations(extensionSubAnnotations);
            result.add(new SequenceAnnotationQualifier(".hidden_extensionAnnotations", StringUtilities.formatElement(DefaultSequenceDocument.sequenceAnnotationsToXML("annotations", mergedExtensionSubAnnotations))));
        }
        return result;
    }

    /**
     * Converts the oligo binding positions surrounding target in the supplied sequence to annotations.
     *
     * @param source the source of the sequence
     * @param parameters the options for the search
     * @param progressListener to report progress to
     * @return a list of annotations for the oligos
     */
    public static List<SequenceAnnotation> designAnnotations(DesignSource source, PrimerSearchParameters parameters,
                                                             ProgressListener progressListener) throws DocumentOperationException, AllTuplesInvalidException {
        // Progress is split into three equal parts: finding tuples, building annotations, and the
        // final com.nordedex.c.a.a step.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 3);
        compositeProgress.beginSubtask();
        // The left and excluded regions are lists tied to this sequence's reference, while the
        // right region and the excluded right region are single values shared by all regions.
        List<Interval> leftRegions = parameters.getRegionIntervals(source.getSequenceReference());
        Interval rightRegion = parameters.getRegion();
        List<Interval> excludedRegions = parameters.getExcludedIntervals(source.getSequenceReference());
        Interval excludedRightRegion = parameters.getExcludedRegion();
        PrimerConstraint testResults = parameters.getTestResults();
        boolean useAlignmentInTest = parameters.shouldRunTests();
        PrimerCombinations testingInputs = parameters.getTestingInput();
        boolean isDesignDirect = parameters.usesAlignment();
        TmOptions tmOptions = parameters.getTmOptions();

        List<List<MatchAndOligo>> tuples;
        // With no per-sequence regions, a single unrestricted search runs, and an
        // AllTuplesInvalidException from it propagates straight to the caller.
        if(leftRegions == null && excludedRegions == null) {
            tuples = findTuples(source.getCharSequence(), source.getSequence().isCircular(), null, rightRegion,
                    null, excludedRightRegion, testResults, false, testingInputs, compositeProgress);
        } else {
            // The excluded regions decide how many passes run when present. When both lists exist,
            // the assertion expects them to line up, so pass i uses the i-th entry of each.
            int regionCount = excludedRegions != null ? excludedRegions.size() : leftRegions.size();

            assert leftRegions == null || excludedRegions == null || excludedRegions.size() == leftRegions.size();

            CompositeProgressListener regionProgress = null;
            tuples = new ArrayList<>();
            boolean onAnnotationFoundSoFar = false;
            Set<TupleNotValidException> reasonsSoFar = new LinkedHashSet<>();
            for (int i = 0; i < regionCount; i++) {
                Interval excludedRegion = excludedRegions == null ? null : excludedRegions.get(i);
                Interval leftRegion = leftRegions == null ? null : leftRegions.get(i);
                // The region listener is created on the first pass, which calls beginSubtask;
                // every later pass calls beginNextSubtask.
                if (regionProgress == null) {
                    regionProgress = new CompositeProgressListener(compositeProgress, regionCount);
                    regionProgress.beginSubtask();
                } else {
                    regionProgress.beginNextSubtask();
                }

                // A failure in one region is only remembered, so another region that succeeds can
                // still produce tuples.
                try {
                    List<List<MatchAndOligo>> currentTuples = findTuples(source.getCharSequence(), source.getSequence().isCircular(),
                            leftRegion, rightRegion, excludedRegion, excludedRightRegion,
                            testResults, false, testingInputs, regionProgress);
                    tuples.addAll(currentTuples);
                    // Set once any region's search returns without throwing, even when that region
                    // found no tuples.
                    onAnnotationFoundSoFar = true;
                } catch (AllTuplesInvalidException e) {
                    reasonsSoFar.addAll(e.reasons);
                }
            }
            //only throw an exception if no tuples were found
            if (!reasonsSoFar.isEmpty() && !onAnnotationFoundSoFar) {
                throw new AllTuplesInvalidException(reasonsSoFar);
            }
        }
        
        compositeProgress.beginSubtask();
        CompositeProgressListener progressListener2 = new CompositeProgressListener(compositeProgress, tuples.size());
        List<SequenceAnnotation> annotations = new ArrayList<>();
        
        // Each tuple has three slots (forward, reverse, probe), and null marks an oligo that is
        // absent. The oligo sequences and target intervals extracted below follow the same slot
        // order, and calculateAnnotations returns annotations in those slots too, possibly null.
        for (List<MatchAndOligo> tuple : tuples) {
            progressListener2.beginSubtask();
            List<String> oligoSequences = extractOligoSequences(tuple);
            List<Interval> targetIntervals = extractTargetIntervals(tuple);
            PrimerExtensions extensionSequences = collectExtensionSequences(tuple);
            // The customizer takes the oligo document from the tuple slot given by the oligo
            // type's ordinal and casts it to OligoSequenceDocument, so every oligo that gets
            // annotated must be of that type.
            PrimerAnnotator.AnnotationCustomizer annotationCustomizer = PrimerAnnotator.existingPrimerCustomizer((a, oligoType) -> ((OligoSequenceDocument)tuple.get(oligoType.getOrdinal()).oligo.getDocument().getNucleotideSequence()));
            List<SequenceAnnotation> currentAnnotations = new PrimerDesigner(source.getSequence(), tmOptions).calculateAnnotations(oligoSequences, targetIntervals, extensionSequences, annotationCustomizer, progressListener2);

            for(OligoType oligoType : OligoType.values()) {
                int i = oligoType.getOrdinal();
                // Match qualifiers are copied only where both the tuple slot and the designed
                // annotation exist.
                if(Objects.nonNull(tuple.get(i)) && Objects.nonNull(currentAnnotations.get(i))) {
                    QualifierUpdater.addQualifiers(tuple.get(i).match, currentAnnotations.get(i));
                }
            }
            annotations.addAll(currentAnnotations.stream().filter(Objects::nonNull).collect(Collectors.toList()));
            // Mismatch annotations are added only when shouldRunTests is true.
            // createMismatchAnnotations reads the annotation for every tuple slot that holds a
            // match.
            if (useAlignmentInTest) {
                List<SequenceAnnotation> mismatchAnnotations = createMismatchAnnotations(currentAnnotations, tuple, source);
                annotations.addAll(mismatchAnnotations);
            }
        }
        
        // When the alignment is used, every primer annotation is also saved as a new oligo
        // document.
        if(isDesignDirect) {
            annotations.forEach(a -> addOligoDocument(a, source.getAlignmentName()));
        }
        compositeProgress.beginSubtask();

        List<SequenceAnnotation> allPrimers = annotations.stream()
                .filter(a -> a.getType().equals("primer_bind") || a.getType().equals("primer_bind_reverse"))
                .collect(Collectors.toList());
        // The smallest total interval length among the primer annotations, summed over each
        // annotation's intervals, or 0 when there are none.
        int maxOligoSize = allPrimers.stream().mapToInt(a -> a.getIntervals().stream().mapToInt(SequenceAnnotationInterval::getLength).sum()).min().orElse(0);
        com.nordedex.c.a.a(source.getSequence(), allPrimers, maxOligoSize, testResults.getMaxCount(), compositeProgress);
        return annotations;
    }

    /**
     * Non-primers are skipped. A new nucleotide sequence is built, named after the annotation,
     * with residues from its bn.g qualifier. A copy of the annotation, moved to span position 1
     * through the new sequence's length, is attached to it, and the result is saved as a generated
     * oligo document, while the original annotation keeps its intervals.
     */
    private static void addOligoDocument(SequenceAnnotation a, String alignmentName) {
        if(!a.isPrimer()) {
            return;
        }
        DefaultNucleotideSequence seq = new DefaultNucleotideSequence(a.getName(), a.getQualifierValue(bn.g));
        SequenceAnnotation copy = new SequenceAnnotation(a);
        copy.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(1, seq.getSequenceLength())));
        seq.addSequenceAnnotation(copy);
        DocumentUtilities.addGeneratedPluginDocument(new OligoSequenceDocument(seq), false);
    }

    /**
     * Keeps the tuple's slot order and returns null for absent slots, so index i still matches
     * OligoType ordinal i.
     */
    private static List<String> extractOligoSequences(List<MatchAndOligo> tuple) {
        return tuple.stream().map(t -> {
            if(t == null) {
                return null;
            } else {
                return String.valueOf(t.oligo.getBindingSequence2());
            }
        }).collect(Collectors.toList());
    }

    /**
     * Same slot-by-slot mapping as extractOligoSequences, giving each match's interval as a plain
     * Interval.
     */
    private static List<Interval> extractTargetIntervals(List<MatchAndOligo> tuple) {
        return tuple.stream().map(t -> {
            if(t == null) {
                return null;
            } else {
                return t.match.getInterval().asInterval();
            }
        }).collect(Collectors.toList());
    }


    /**
     * Records only oligos whose document is an OligoSequenceDocument with a non-empty extension
     * sequence; every other slot is left unset.
     */
    private static PrimerExtensions collectExtensionSequences(List<MatchAndOligo> tuple) {
        PrimerExtensions extensionSequences = new PrimerExtensions();
        for(OligoType oligoType : OligoType.values()) {
            MatchAndOligo matchAndOligo = tuple.get(oligoType.getOrdinal());
            if(Objects.nonNull(matchAndOligo)) {
                NucleotideSequenceDocument document = matchAndOligo.oligo.getDocument().getNucleotideSequence();
                if(document instanceof OligoSequenceDocument) {
                    if(StringUtils.isNotEmpty(((OligoSequenceDocument) document).getExtensionSequence())) {
                        extensionSequences.setSequence(oligoType, (DefaultNucleotideSequence) document);
                    }
                }
            }            
        }
        return extensionSequences;
    }

    /**
     * @param sequence                The sequence over which the oligo test will be performed
     * @param isCircular              Whether the sequence should be interrogated as a circular sequence or not
     * @param leftSequenceRegion      Optional region, used to limit the search when no excludedLeftRegion is given
     * @param rightRegion             Optional target region for the oligos
     * @param excludedLeftRegion      Optional. When given, the search is limited to it and the target region is
     *                                projected from it for each tuple
     * @param excludedRightRegion     Optional range that the span of a primer pair must lie in
     * @param testResults             The Settings to be used for finding Primers
     * @param hasGaps                 Whether the sequence has gaps in it. This is passed on to the oligo search.
     * @param testingInput            Details about what primers should be tested
     * @param progressListener        A place to put Progress
     * @return The tuples (forward, reverse, probe) of oligo matches that represent where oligos could theoretically bind.
     */
    public static List<List<MatchAndOligo>> findTuples(CharSequence sequence, boolean isCircular, Interval leftSequenceRegion, Interval rightRegion, 
                                                       Interval excludedLeftRegion, Interval excludedRightRegion,
                                                       PrimerConstraint testResults, boolean hasGaps,
                                                       PrimerCombinations testingInput, ProgressListener progressListener) throws AllTuplesInvalidException, DocumentOperationException {
        // The excluded left region, when given, takes over from the left region as the limit for
        // every oligo search.
        Interval limitInterval = excludedLeftRegion != null ? excludedLeftRegion : leftSequenceRegion;
        // Null unless both the left region and the excluded left region are given; otherwise the
        // left region is moved forward in whole sequence lengths until it starts at or after the
        // excluded region.
        Interval excludedRightInterval = advanceIntervalPast(leftSequenceRegion, excludedLeftRegion, sequence.length());
        // Repeating the sequence lets a limit interval that runs past the end, as a shifted region
        // can, still be searched.
        sequence = extendSequenceTo(sequence, limitInterval);

        // Mapping binding sites takes 70% of this step's progress and validating combinations
        // takes 30%.
        CompositeProgressListener findLocationsPartMainProgressListener = new CompositeProgressListener(progressListener, new double[] {.7, .3});
        findLocationsPartMainProgressListener.beginSubtask("Mapping positions of oligos");
        // Both maps go from an oligo's binding sequence to the set of regions it binds: the first
        // for forward-direction searches, the second for reverse-direction ones. A repeated
        // binding sequence simply overwrites its own entry.
        Map matchedIntervalToPrimers = new LinkedHashMap<>();
        Map revComplementMatchedIntervalToPrimers = new LinkedHashMap<>();

        //Check for matches
        List<ExistingOligoOptionValue> fwdPrimers = testingInput.getForwards();
        List<ExistingOligoOptionValue> revPrimers = testingInput.getReverses();
        List<ExistingOligoOptionValue> probes = testingInput.getProbes();
        // Probes are searched in both directions, so they join both lists. collectOligoSets later
        // combines their sense and antisense hits.
        List<ExistingOligoOptionValue> searchForwardPrimers = new ArrayList<>();
        List<ExistingOligoOptionValue> searchReversePrimers = new ArrayList<>();
        searchForwardPrimers.addAll(fwdPrimers);
        searchForwardPrimers.addAll(probes);
        searchReversePrimers.addAll(revPrimers);
        searchReversePrimers.addAll(probes);

        List<List<MatchAndOligo>> tuples = new ArrayList<>(); //each tuple is the forward, reverse, and probe

        // Having no oligos at all is a plain DocumentOperationException, not a tuple failure, so
        // generateForSelection does not catch it.
        if(searchForwardPrimers.size() == 0 && searchReversePrimers.size() == 0) {
            throw new DocumentOperationException("There were no Oligos to test!");
        }

        // The forward and reverse halves of the mapping progress are weighted by the number of
        // oligos in each list.
        CompositeProgressListener findLocationsProgressListener = new CompositeProgressListener(findLocationsPartMainProgressListener, new double[]{searchForwardPrimers.size(), searchReversePrimers.size()});
        //keep progress split between forward and reverse primers
        CompositeProgressListener findLocationsProgressListenerForwardPrimers = new CompositeProgressListener(findLocationsProgressListener, searchForwardPrimers.size());

        for (ExistingOligoOptionValue e : searchForwardPrimers) {
            findLocationsProgressListenerForwardPrimers.beginSubtask();
            // The flag after hasGaps is true here and false in the reverse loop; that is the only
            // difference between the two searches.
            Set<SequenceRegion> matchLocations = PrimerSearcher.searchAll(e.getBindingSequence2(), sequence, isCircular, limitInterval, testResults, hasGaps, true, findLocationsProgressListenerForwardPrimers);
            matchedIntervalToPrimers.put(e.getBindingSequence2(), matchLocations);
        }

        findLocationsProgressListener.beginNextSubtask();
        CompositeProgressListener findLocationsProgressListenerReversePrimers = new CompositeProgressListener(findLocationsProgressListener, searchReversePrimers.size());
        for (ExistingOligoOptionValue e : searchReversePrimers) {
            findLocationsProgressListenerReversePrimers.beginSubtask();
            Set<SequenceRegion> revComplementMatchedIntervalSet = PrimerSearcher.searchAll(e.getBindingSequence2(), sequence, isCircular, limitInterval, testResults, hasGaps, false, findLocationsProgressListenerReversePrimers);
            revComplementMatchedIntervalToPrimers.put(e.getBindingSequence2(), revComplementMatchedIntervalSet);
        }

        findLocationsPartMainProgressListener.beginSubtask("Validating primer groups");
        int combinations = 0;
        int invalidCombinations = 0;
        List<TupleNotValidException> reasons = new ArrayList<>();

        //Now check all combinations
        SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();
        for(OligoTuple primers : testingInput.getTuples()) {
            // Cancelling returns the tuples found so far instead of throwing.
            if (findLocationsPartMainProgressListener.isCanceled()) {
                return tuples;
            }
            try {
                Interval forwardLeftTarget = null, forwardRightTarget = null;
                // With an excluded left region, the target is projected separately for each tuple.
                // Forward oligos must then lie between the start of the excluded region and the
                // start of the target, and other oligos between the end of the target and the end
                // of the excluded region. The rightRegion parameter is overwritten, so the value
                // carries over to later tuples.
                if(excludedLeftRegion != null) {
                    Interval currentRightInterval = projectTargetRegion(excludedLeftRegion, primers, excludedRightInterval);
                    rightRegion = currentRightInterval;
                    if(currentRightInterval != null) {
                        forwardLeftTarget = new Interval(excludedLeftRegion.getMin(), currentRightInterval.getFrom());
                        forwardRightTarget = new Interval(currentRightInterval.getToExclusive(), excludedLeftRegion.getMaxExclusive());
                        // A left-directed projected target still sets the side bounds, but it is
                        // not passed on as a target region to buildTupleCombinations.
                        if(currentRightInterval.isDirectedLeft()) {
                            rightRegion = null;
                        }
                    }

                }

                // Throws TupleNotValidException when a complete tuple is missing a forward or
                // reverse match, or when its primers are reverse complements of each other.
                List<Set<SequenceRegion>> matches = collectOligoSets(primers, testingInput.isComplete(), matchedIntervalToPrimers, revComplementMatchedIntervalToPrimers);

                List<List<SequenceRegion>> combinationInIntervals = buildTupleCombinations(
                        matches,
                        sequence, isCircular, testingInput.isComplete(),
                        rightRegion, excludedRightRegion);

                for(List<SequenceRegion> l : combinationInIntervals) {
                    List<MatchAndOligo> newInvalidCombionation = new ArrayList<>();
                    for(int i = 0; i < 3; i++) {
                        SequenceRegion tuple = l.get(i);
                        // Slot 0 is checked against the forward-side bounds; reverse and probe
                        // matches are both checked against the other side. A single failing slot
                        // clears the list, so the combination is dropped.
                        if(tuple != null && excludedLeftRegion != null && !isWithinPairBounds(tuple, i, forwardLeftTarget, forwardRightTarget, l)) {
                            //An oligo lies outside its side of the target, so skip this combination
                            newInvalidCombionation.clear();
                            break;
                        }
                        newInvalidCombionation.add(tuple == null ? null : new MatchAndOligo(tuple, (ExistingOligoOptionValue) primers.getOligos().get(i)));
                    }
                    if(tuples.size() > 0 && tuples.size() % 100 == 0){
                            lowMemoryChecker.throwExceptionIfLowOnMemory();
                    }
                    // Only lists that passed all three slots reach size 3; cleared lists are
                    // skipped.
                    if(newInvalidCombionation.size() == 3) {
                        tuples.add(newInvalidCombionation);
                    }
                }
            } catch (TupleNotValidException e) {
                // Reasons are compared by reason and priority, so each distinct pair is kept once
                // while invalidCombinations still counts every failed tuple.
                if(!reasons.contains(e)) {
                    reasons.add(e);
                }
                invalidCombinations++;
            }
            combinations++;
        }
        // Throws only when every tuple failed and there was at least one tuple; with no tuples at
        // all an empty list is returned.
        if(invalidCombinations == combinations && combinations > 0) {
            throw new AllTuplesInvalidException(reasons);
        }

        return tuples;
    }

    /**
     * Appends copies until the combined length reaches the limit's exclusive end, then adds one
     * more copy. For a 100-base sequence and a limit ending at 250, the loop stops at 3 copies and
     * the result has 4 (400 bases). A limit inside the sequence returns the sequence unchanged.
     */
    private static CharSequence extendSequenceTo(CharSequence sequence, Interval limitInterval) {
        //If the intervals are past the end of the sequence
        List<CharSequence> repeated = new ArrayList<>();
        repeated.add(sequence);
        while (limitInterval != null && limitInterval.getMaxExclusive() > sequence.length() * repeated.size()) {
            repeated.add(sequence);
        }
        if(repeated.size() > 1){
            //concat the sequence
            repeated.add(sequence);
            sequence = CharSequenceUtilities.concatenate(repeated);
        }
        return sequence;
    }

    /**
     * Index 0 is the forward slot and is checked against forwardLeftTarget; any other index uses
     * forwardRightTarget. With no bound on that side, the match is compared with the other primer
     * of the pair instead.
     */
    private static boolean isWithinPairBounds(SequenceRegion match, int indexInTuple, Interval forwardLeftTarget, Interval forwardRightTarget, List<SequenceRegion> matchAndOligos) {
        boolean forwardPrimer = (indexInTuple == 0);
        Interval targetBounds = forwardPrimer ? forwardLeftTarget : forwardRightTarget;
        if(targetBounds == null) { //No bounds on this side, so compare with the other primer of the pair
            SequenceRegion match2 = matchAndOligos.get(forwardPrimer ? 1 : 0);
            if(match2 == null) {
                return true;
            }
            if(forwardPrimer) {
                // With no left bound, a forward match starting at 100 passes only if its partner's
                // maximum index is above 100.
                return match.getInterval().getMinimumIndex() < match2.getInterval().getMaximumIndex();
            } else {
                // With no right bound, a reverse or probe match passes only if its maximum index
                // is above the forward match's minimum index.
                return match.getInterval().getMaximumIndex() > match2.getInterval().getMinimumIndex();
            }
        } else {
            return targetBounds.contains(match.getInterval().asInterval());
        }
    }

    /**
     * The distance is the advanced left region's start minus the excluded region's start. The
     * target runs from the advanced start plus that distance plus the forward length, to the
     * advanced end minus that distance minus the reverse length, floored at 0. For excluded
     * (1000,1500), advanced (1010,1400), forward 20 and reverse 22, the distance is 10 and the
     * target is (1040,1368). A missing oligo adds length 0.
     */
    private static Interval projectTargetRegion(
            Interval intervalToAdvance,
            OligoTuple forwardAndReverseOligos,
            Interval sequenceIntervalToAdvancePast) {

        final int forwardLength = forwardAndReverseOligos.getForward() != null ?
                forwardAndReverseOligos.getForward().getBindingSequence2().length() : 0;
        final int reverseLength = forwardAndReverseOligos.getReverse() != null ?
                forwardAndReverseOligos.getReverse().getBindingSequence2().length() : 0;

        final int intervalsDistanceToAdvance = sequenceIntervalToAdvancePast.getMin() - intervalToAdvance.getMin();

        final int from = sequenceIntervalToAdvancePast.getMin() + intervalsDistanceToAdvance +
                forwardLength;
        final int to = Math.max(0, sequenceIntervalToAdvancePast.getMaxExclusive() - intervalsDistanceToAdvance - reverseLength);

        // Only a negative start can trigger this, because the end is already floored at 0.
        if(from < 0 || to < 0){
            throw new IllegalStateException("Target region should not be negative, but was " + from + ", " + to);
        }
        return new Interval(from, to);
    }

    /**
     * Advances the supplied interval by the offset until it starts at or after the other interval.
     * @param intervalToAdvance the interval to advance
     * @param sequenceIntervalToAdvancePast the interval to advance the intervalToAdvance past
     * @param offset the amount to advance by on each step
     * @return the advanced interval, or null if either interval is null
     */
    private static Interval advanceIntervalPast(Interval intervalToAdvance, Interval sequenceIntervalToAdvancePast, int offset) {
        if(sequenceIntervalToAdvancePast == null || intervalToAdvance == null){
           return null;
        }
        // For a 1000-base sequence, a left region (50,80) and an excluded start of 1200, the
        // region moves to (1050,1080) and then to (2050,2080), where the loop stops.
        Interval advancedInterval = new Interval(intervalToAdvance.getMin(), intervalToAdvance.getMaxExclusive());
        while(advancedInterval.getMin() < sequenceIntervalToAdvancePast.getMin()){
           advancedInterval = advancedInterval.offsetBy(offset);
        }
        return advancedInterval;
    }
    
    /**
     * Produces mismatch annotations for each tuple slot that holds a match, using the designed
     * annotation's name and annotation group from the same slot; those annotations must therefore
     * exist.
     */
    private static List<SequenceAnnotation> createMismatchAnnotations(List<SequenceAnnotation> newAnnotations, List<MatchAndOligo> currentTuple, DesignSource source) {
        List<SequenceAnnotation> mismatchAnnotations = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (currentTuple.get(i) != null) {
                List<SequenceAnnotation> current = buildMismatchAnnotations(currentTuple.get(i).match, newAnnotations.get(i).getName(), source, newAnnotations.get(i).getQualifierValue("annotation group"));
                mismatchAnnotations.addAll(current);
            }
        }
        return mismatchAnnotations;
    }

    /**
     * For a given sequence region + the oligo used to find that region, return a list of mismatch annotations
     * @param match Sequence region from matching an oligo against a template
     * @param oligo Name of the oligo that created match
     * @param source DesignSource object
     * @param annotationGroup the group to which the generated annotation should belong
     * @return List of SequenceAnnotations documenting mismatches between the oligo and the template
     */
    public static List<SequenceAnnotation> buildMismatchAnnotations(SequenceRegion match, String oligo, DesignSource source, String annotationGroup) {
        List<SequenceAnnotation> mismatchAnnotations = new ArrayList<>();
        // Each position is an offset within the oligo, used to index the match's sequence string
        // for the oligo base.
        for (Integer mismatchPosition : match.getPositions()) {
            char oligoSequenceChar = match.getSequenceString().charAt(mismatchPosition);

            //Convert from a relative index from the oligo to the absolute base index.
            int absolutePosition;
            // For a match covering 101..120, offset 3 maps to base 104 on a left-to-right match
            // and to base 117 on a right-to-left match.
            if (match.getInterval().getDirection().equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                absolutePosition = match.getInterval().getMaximumIndex() - mismatchPosition;
            } else {
                absolutePosition = match.getInterval().getMinimumIndex() + mismatchPosition;
            }
            int PAIR_COUNT = 2;
            // Positions are 1-based, hence the minus one. The source is read as two copies in a
            // row, so positions past the end of the sequence, up to twice its length, can still be
            // read.
            char templateSequenceChar = Character.toUpperCase(CharSequenceUtilities.repeatedCharSequence(source.getCharSequence(), PAIR_COUNT).charAt(absolutePosition - 1));
            if (match.getInterval().getDirection().equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                // A right-to-left match is compared on the opposite strand, so the template base
                // is complemented to match the oligo's orientation.
                templateSequenceChar = SequenceUtilities.reverseComplement("" + templateSequenceChar).charAt(0);
            }

            String annotationName = formatBasePair(templateSequenceChar, oligoSequenceChar);
            SequenceAnnotation mismatchAnnot = new SequenceAnnotation(
                    annotationName,
                    "mismatch",
                    new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(absolutePosition, absolutePosition)});

            mismatchAnnot.setQualifier("Target base", "" + templateSequenceChar);
            mismatchAnnot.setQualifier("Oligo base", "" + oligoSequenceChar);
            mismatchAnnot.setQualifier("Oligo name", oligo);
            mismatchAnnot.setQualifier("annotation group", annotationGroup);
            // Every mismatch annotation carries the oligo's annotation group, so
            // mergeAnnotationGroups keeps it with its primer pair.
            mismatchAnnot.setQualifier(".hidden_Do Not Count As Generated Result", "true");
            mismatchAnnotations.add(mismatchAnnot);
        }
        return mismatchAnnotations;
    }

    /**
     * Target base first, then oligo base: target A with oligo G gives "A/G".
     */
    private static String formatBasePair(char targetBase, char oligoBase) {
        return targetBase + "/" + oligoBase;
    }
    
    /**
     * Returns the forward, reverse and probe match sets in ordinal order. A slot is null when the
     * tuple lacks that oligo and an empty set when the oligo is present but bound nowhere. In
     * complete mode, a missing forward or reverse match is rejected with priority 0, and
     * reverse-complementary primers with priority 1.
     */
    private static List<Set<SequenceRegion>> collectOligoSets(OligoTuple primers, boolean isComplete, Map<CharSequence, Set<SequenceRegion>> matchedIntervalToForwardPrimerMap, Map<CharSequence, Set<SequenceRegion>> matchedIntervalToReversePrimerMap) throws TupleNotValidException {
        Set<SequenceRegion> returnOligoSets[] = new Set[3];
        //FORWARD
        Set<SequenceRegion> fwdSet = null;
        boolean missingForwardPrimer = false;
        if (primers.getForward() != null) {
            fwdSet = lookupOligoSet(primers.getForward().getBindingSequence2(), matchedIntervalToForwardPrimerMap);
            missingForwardPrimer = fwdSet.isEmpty();
        }
        returnOligoSets[OligoType.Forward.getOrdinal()] = fwdSet;

        //REVERSE
        Set<SequenceRegion> reverseSet = null;
        boolean missingReversePrimer = false;
        if (primers.getReverse() != null) {
            reverseSet = lookupOligoSet(primers.getReverse().getBindingSequence2(), matchedIntervalToReversePrimerMap);
            missingReversePrimer = reverseSet.isEmpty();
        }
        returnOligoSets[OligoType.Reverse.getOrdinal()] = reverseSet;

        //PROBE
        Set<SequenceRegion> probeSet = null;
        // Complete mode reads both the forward and the reverse oligo, so a complete tuple is
        // expected to have both.
        if(isComplete){
            if(missingForwardPrimer || missingReversePrimer) {
                TupleNotValidException.Reason reason = null;
                if(missingForwardPrimer) {
                    if(missingReversePrimer) {
                        reason = TupleNotValidException.Reason.NO_FORWARD_OR_REVERSE_PRIMER_FOUND;
                    } else {
                        reason = TupleNotValidException.Reason.NO_FORWARD_FOUND;
                    }
                } else {
                    reason = TupleNotValidException.Reason.NO_REVERSE_FOUND;
                }
                throw new TupleNotValidException(reason, 0);
            }
            //The forward sequence must not be the reverse complement of the reverse sequence
            CharSequence fwdSeq = primers.getForward().getBindingSequence2();
            CharSequence revComp = SequenceUtilities.reverseComplement(primers.getReverse().getBindingSequence2());
            if(fwdSeq.toString().equals(revComp.toString())){
                throw new TupleNotValidException(TupleNotValidException.Reason.IDENTICAL_BINDING_SITES, 1);
            }
        }
        // The probe set is the union of its forward-direction and reverse-direction matches, so a
        // probe may bind either strand.
        if (primers.getProbe() != null) {
            CharSequence probeBindingSite = primers.getProbe().getBindingSequence2();
            probeSet = new LinkedHashSet<>();
            Set<SequenceRegion> sense = lookupOligoSet(probeBindingSite, matchedIntervalToForwardPrimerMap);
            Set<SequenceRegion> antiSense = lookupOligoSet(probeBindingSite, matchedIntervalToReversePrimerMap);
            probeSet.addAll(sense);
            probeSet.addAll(antiSense);
        }
        returnOligoSets[OligoType.Probe.getOrdinal()] = probeSet;
        
        return Arrays.asList(returnOligoSets);
    }

    /**
     * Missing entries give an empty set, so callers can call isEmpty without a null check.
     */
    private static Set<SequenceRegion> lookupOligoSet(CharSequence primer, Map<CharSequence, Set<SequenceRegion>> matchedIntervalToPrimerMap) {
        //Map of oligo sequences -> regions to which they bind
        if (matchedIntervalToPrimerMap.get(primer) != null) {
            return matchedIntervalToPrimerMap.get(primer);
        }

        return Collections.emptySet();

    }

    /**
     * Given a 3 item List representing the match sets of the oligos in a potential tuple (Forward, Reverse, and
     * Probe respectively), build the combinations of matches that are valid for their oligo types.
     */    
    private static List<List<SequenceRegion>> buildTupleCombinations(List<Set<SequenceRegion>> tupleMatches, CharSequence sequence,
                                                                    boolean isCircular,
                                                                    boolean isComplete,
                                                                    Interval rightRegion, Interval excludedRegion) throws DocumentOperationException, TupleNotValidException {
        // The three flags record which slots have a non-null set: isPair for forward, isSingle for
        // reverse, isProbe for probe.
        List<List<SequenceRegion>> combinationInIntervals = new ArrayList<>();
        boolean isPair = tupleMatches.get(OligoType.Forward.getOrdinal()) != null;
        boolean isSingle = tupleMatches.get(OligoType.Reverse.getOrdinal()) != null;
        boolean isProbe = tupleMatches.get(OligoType.Probe.getOrdinal()) != null;
        int bpCount = sequence.length();
        if(sequence.length() == 0){
            throw new DocumentOperationException("Target was 0 length");
        }
        //Fix the passed in region since it may be past the sequence end
        SequenceAnnotationInterval targetRegion = null;
        if(rightRegion != null) {
            targetRegion = PrimerDesignUtils.clampIntervalToSequence(
                    new SequenceAnnotationInterval(rightRegion),
                    sequence,
                    isCircular);
        }
        // Complete path: every forward match is tried with every reverse match. Each failure flag
        // is cleared once some pair gets past that stage (facing, surrounding the target, product
        // size, probe placement), so the reason thrown, with priority 2 to 5, names the furthest
        // stage any pair reached.
        if (isPair && isSingle && isComplete) {
            boolean noFacing = true;
            boolean onlyOneLessThan = true;
            boolean doesntMatchProductSize = true;
            boolean probeNotInside = isProbe;
            Set<SequenceRegion> leftPrimers = tupleMatches.get(OligoType.Forward.getOrdinal());
            Set<SequenceRegion> rightPrimers = tupleMatches.get(OligoType.Reverse.getOrdinal());
            for (SequenceRegion leftPrimer : leftPrimers) {
                for(SequenceRegion rightPrimerMatch : rightPrimers) {
                    SequenceAnnotationInterval interval = rightPrimerMatch.getInterval();
                    SequenceAnnotationInterval targetRegionForTest = targetRegion;
                    // On a circular sequence, a reverse match starting before the forward match is
                    // shifted by one sequence length, and so is the target if it also starts
                    // before the forward match, so the ordering compares as though the sequence
                    // were unrolled.
                    if(isCircular && // primer pairs are allowed to be either way around
                            rightPrimerMatch.getInterval().getFrom() < leftPrimer.getInterval().getFrom()) {
                        //On a circular sequence a match across the origin is shifted by the sequence length
                        //to compare the upstream/downstream ordering correctly.
                        interval = rightPrimerMatch.getInterval().offsetBy(bpCount);
                        if(targetRegion != null && targetRegion.getFrom() < leftPrimer.getInterval().getFrom()) {
                            targetRegionForTest = targetRegion.offsetBy(bpCount);
                        }
                    }
                    if(IntervalStrands.isConvergent(leftPrimer.getInterval(), interval)) {
                        noFacing = false;
                        // The product lies strictly between the primers: if the forward match ends
                        // at 29 and the reverse interval's getTo is 200, the product is 30..199.
                        SequenceAnnotationInterval productRegion = new SequenceAnnotationInterval(leftPrimer.getInterval().getTo()+1, interval.getTo()-1);
                        if (targetRegionForTest != null && !productRegion.contains(targetRegionForTest)) {
                            continue;
                        }
                        onlyOneLessThan = false;
                        try {
                            // The span of the pair must fall within the given size range; the
                            // unshifted right match is stored in the combination.
                            if(excludedRegion != null && !excludedRegion.contains(PrimerSequenceUtils.getPrimerPairSpanLength(sequence, isCircular, leftPrimer.getInterval(), interval, null))){
                                continue;
                            }
                            doesntMatchProductSize = false;

                            if (isProbe) {
                                Set<SequenceRegion> probePrimers = tupleMatches.get(OligoType.Probe.getOrdinal());
                                for (SequenceRegion probeMatch : probePrimers) {
                                    SequenceAnnotationInterval primerInterval = probeMatch.getInterval();
                                    // A probe starting before the forward primer on a circular
                                    // sequence is shifted by one length so it can be found inside
                                    // a product that crosses the origin.
                                    if(isCircular && probeMatch.getInterval().getMinimumIndex() < leftPrimer.getInterval().getMinimumIndex()) {
                                        primerInterval = new SequenceAnnotationInterval(probeMatch.getInterval().getFrom()+bpCount, probeMatch.getInterval().getTo()+bpCount);
                                    }
                                    if(productRegion.contains(primerInterval)) {
                                        probeNotInside = false;
                                        combinationInIntervals.add(Arrays.asList(leftPrimer, rightPrimerMatch, probeMatch));
                                    }
                                }

                            } else {
                                combinationInIntervals.add(Arrays.asList(leftPrimer, rightPrimerMatch, (SequenceRegion)null));
                            }
                        } catch(AccumulatingException e) {
                            // The matches involved are added to the exception's info before it is
                            // rethrown, so the failing pair can be identified.
                            throw e.addInfo("leftMatch=" + leftPrimer + "\n")
                                    .addInfo("rightIntervalToPerformComparisonWith=" + interval +"\n");
                        }
                    }
                }
            }
            if(combinationInIntervals.size() == 0) {
                // If the forward and reverse sets are both empty, and the probe set is empty or
                // unused, nothing bound anywhere, which takes priority 1.
                if(
                        (tupleMatches.get(OligoType.Forward.getOrdinal()).isEmpty() 
                                && 
                        tupleMatches.get(OligoType.Reverse.getOrdinal()).isEmpty()) 
                                && 
                        (!isProbe || tupleMatches.get(OligoType.Probe.getOrdinal()).isEmpty())){
                    throw new TupleNotValidException(TupleNotValidException.Reason.NO_PRIMERS_FOUND, 1);
                } else if(noFacing) {
                    throw new TupleNotValidException(TupleNotValidException.Reason.NONE_FACING, 2);
                } else if(onlyOneLessThan) {
                    throw new TupleNotValidException(TupleNotValidException.Reason.DID_NOT_SURROUND_TARGET, 3);
                } else if(doesntMatchProductSize) {
                    throw new TupleNotValidException(TupleNotValidException.Reason.DID_NOT_MATCH_PRODUCT_SIZE_RANGE, 4);
                } else if(probeNotInside) {
                    throw new TupleNotValidException(TupleNotValidException.Reason.PROBE_NOT_INSIDE_PRODUCTS, 5);
                } else {
                    throw new TupleNotValidException(TupleNotValidException.Reason.UNKNOWN_REASON, 0);
                }
            }
        } else {
            boolean overlapping = true;
            boolean correctSide = true;
            //single oligos, not tested as complete pairs
            for (OligoType oligo : OligoType.values()) {
                int oligoIndex = oligo.getOrdinal();
                Set<SequenceRegion> set = tupleMatches.get(oligoIndex);
                if(set != null) {
                    for (SequenceRegion seqReg : set) {

                        SequenceAnnotationInterval matchInterval = seqReg.getInterval();
                        //Skip oligos overlapping the target, except probes
                        if(oligo != OligoType.Probe) {
                            // Forward and reverse matches that intersect the target are skipped;
                            // probes may overlap it.
                            if (targetRegion != null && matchInterval.asInterval().intersects(targetRegion.asInterval())) {
                                continue;
                            }
                        }
                        overlapping = false;

                        //Skip primers on the wrong side of the target on non-circular sequences
                        if (!isCircular
                                && targetRegion != null
                                && (oligo == OligoType.Forward || oligo == OligoType.Reverse)
                                && (!isWithinSearchRange(matchInterval, oligo, targetRegion, bpCount))) {
                            continue;
                        }
                        correctSide = false;

                        List<SequenceRegion> newList = Arrays.asList(null, null, null);
                        newList.set(oligoIndex, seqReg);
                        combinationInIntervals.add(newList);
                    }
                }
            }
            if(combinationInIntervals.size() == 0) {
                // When some set had matches, the reason names the furthest check they reached;
                // otherwise no oligo bound at all.
                if((isPair && !tupleMatches.get(OligoType.Forward.getOrdinal()).isEmpty()) || (isSingle && !tupleMatches.get(OligoType.Reverse.getOrdinal()).isEmpty())
                || (isProbe && !tupleMatches.get(OligoType.Probe.getOrdinal()).isEmpty())) {
                    if(overlapping) {
                        throw new TupleNotValidException(TupleNotValidException.Reason.OVERLAPPING_TARGET, 2);
                    } else if(correctSide) {
                        throw new TupleNotValidException(TupleNotValidException.Reason.WERE_NOT_ON_CORRECT_SIDE_OF_TARGET, 3);
                    } else {
                        throw new TupleNotValidException(TupleNotValidException.Reason.UNKNOWN_REASON, 0);
                    }
                } else {
                    throw new TupleNotValidException(TupleNotValidException.Reason.NO_PRIMERS_FOUND, 1);
                }
            }
        }
        return combinationInIntervals;
    }

    /**
     * A forward match must lie within 1 through the target's last base, and a reverse match within
     * the target's first base through the sequence end. For a target at 400..450 on 1000 bases,
     * forward matches must fit in 1..450 and reverse matches in 400..1000.
     */
    private static boolean isWithinSearchRange(SequenceAnnotationInterval sequence, OligoType type,
                                               SequenceAnnotationInterval targetRegion, int bpCount) {
        SequenceAnnotationInterval searchRange;
        if (type == OligoType.Forward) {
            searchRange = new SequenceAnnotationInterval(1, targetRegion.getMaximumIndex());
        } else if (type == OligoType.Reverse) {
            searchRange = new SequenceAnnotationInterval(targetRegion.getMinimumIndex(), bpCount);
        } else {
            throw new IllegalArgumentException("Can only call this method on forward or reverse primers, not probes.");
        }
        return searchRange.contains(sequence);
    }

    /**
     * One reason why a tuple was rejected. Equality and hashing use both reason and priority,
     * which removes duplicates in findTuples' list and in designAnnotations' LinkedHashSet; a
     * higher priority marks a failure that happened at a later check.
     */
    public static class TupleNotValidException extends Exception {
        public final Reason reason;
        protected final int priority;

        protected TupleNotValidException(Reason reason, int priority) {
            super(reason.reasonText);
            this.reason = reason;
            this.priority = priority;
        }

        protected int getPriority() {
            return priority;
        }

        public enum Reason {
            UNKNOWN_REASON("Unknown reason"),
            NO_PRIMERS_FOUND("No primers were found"),
            NO_FORWARD_OR_REVERSE_PRIMER_FOUND("Neither forward nor reverse primer was found"),
            NO_FORWARD_FOUND("Forward primer not found"),
            NO_REVERSE_FOUND("Reverse primer not found"),
            NONE_FACING("Pairs of primers were found, but none were facing each other"),
            OVERLAPPING_TARGET("Primers were found, but were partially or completely inside the target region"),
            DID_NOT_SURROUND_TARGET("Pairs of primers were found, but didn't surround the target region specified"),
            WERE_NOT_ON_CORRECT_SIDE_OF_TARGET("Primers were found, but did not flank the target region"),
            DID_NOT_MATCH_PRODUCT_SIZE_RANGE("Pairs of primers were found, but none matched the specified product size range"),
            PROBE_NOT_INSIDE_PRODUCTS("Pairs of primers were found, but the specified DNA probe was not inside any of the products"),
            IDENTICAL_BINDING_SITES("Forward and reverse primer sequences are reverse complements");

            public final String reasonText;

            Reason(String reasonText) {
                this.reasonText = reasonText;
            }
        };

        @Override
        public boolean equals(Object other) {
            if(other instanceof TupleNotValidException) {
                TupleNotValidException e = (TupleNotValidException)other;
                return e.reason == this.reason && e.priority == this.priority;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = reason.hashCode();
            result = 31*result + (int)priority;
            return result;
        }
    }

    /**
     * Built only with a non-empty collection, which it copies. findTuples builds it only after at
     * least one tuple failed, and designAnnotations only when its reason set is non-empty, so the
     * empty-list guard is not reached from those callers.
     */
    public static class AllTuplesInvalidException extends Exception {
        private List<TupleNotValidException> reasons;

        private AllTuplesInvalidException(Collection<TupleNotValidException> reasons) {
            if(reasons.isEmpty()) {
                throw new IllegalArgumentException("You cannot create this with an empty list of reasons. If there is an empty list of reasons, you should probably just be returning an empty list of annotations");
            }
            this.reasons = new ArrayList<>(reasons);
        }

        public List<TupleNotValidException> getReasons() {
            return Collections.unmodifiableList(reasons);
        }

        /**
         * Returns the reason with the highest priority; because the comparison is >=, ties go to
         * the later entry, so priorities 3, 1, 3 return the second 3. It never returns null, since
         * the list is never empty.
         */
        public TupleNotValidException getHighestPriorityReason() {
            TupleNotValidException reason = null;
            for(TupleNotValidException pairError : getReasons()) {
               if(reason == null || pairError.getPriority() >= reason.getPriority()) {
                   reason = pairError;
               }
            }
            return reason;
        }
    }

    /**
     * Returning false opts out of a separate no-results dialog; generateForSelection already
     * reports each sequence's failure through PrimerDialogs.
     */
    @Override
    public boolean showDialogIfNoResultsFound(){
        return false;
    }

}
