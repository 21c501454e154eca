/*
 * Designs PCR primers and hybridisation probes on nucleotide sequences or alignments by running a
 * bundled Primer3 executable and turning its text output into sequence annotations.
 * generateAnnotations picks one of several paths. Alignments go through designForAlignment and
 * then resolveDegeneracy. In design mode, saved oligos are tested by designFromSavedOligos, and
 * entered oligos are characterised by designPrimers via findBindingSites, combineBindingSites,
 * designBatch and designSingle. In batch mode the work goes to designFromTextInputs or
 * designPrimersRetrying, both ending in designSingleTarget. Every Primer3 run passes through
 * runPrimer3, parseOptionsBatch and collectUniquePrimers, and results are reported by
 * reportDesignResults and converted by toAnnotationLists. Several steps write to the shared
 * Primer3Options (PRIMER_TASK, MAXIMUM_DEGENERACY, the input sequences), so later steps see values
 * left by earlier ones.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.Transform;
import com.nordedex.geneious.common.TransformedList;
import com.nordedex.geneious.common.privateapi.PrivateGeneious;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.QualifierKeys;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.PlatformUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.NaturalOrder;

abstract public class PrimerAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Action options given at construction; the field is protected, so subclasses can read it.
     */
    protected GeneiousActionOptions actionOptions;

    public PrimerAnnotationGenerator(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return null;
    }

    @Override
    public String getHelp() {
        return null;
    }

    /**
     * Accepts any selection of one or more nucleotide sequence documents; the upper bound is
     * Integer.MAX_VALUE.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    /**
     * Builds one TargetSequence per selected sequence. It takes the total nucleotide selection
     * over all the given documents and wraps each index of that selection in a SequenceEntry, so
     * the returned order follows the selection's sequence order.
     */
    public static List<TargetSequence> toSequenceWrappers(AnnotatedPluginDocument[] annotatedDocs) throws DocumentOperationException {
        List<TargetSequence> toReturn = new LinkedList<TargetSequence>();
        List<AnnotatedPluginDocument> docs = Arrays.<AnnotatedPluginDocument>asList(annotatedDocs);

        SequenceSelection selection = SequenceSelection.getTotalSelection(docs, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
        SequenceSelectionWithDocuments selectionWithDocs = new SequenceSelectionWithDocuments(docs, selection);
        for (int i = 0; i < selectionWithDocs.getSequences().size(); i++) {
            toReturn.add(new SequenceEntry(selectionWithDocs, i));
        }
        return toReturn;
    }

    /**
     * Puts into the map the part of the oligo that lies outside its binding sequence. For a
     * right-to-left binding it takes the bases after the binding sequence: an oligo of 25 bases
     * with 20 binding gives interval 21..25. For a forward binding it takes the leading bases: the
     * same oligo gives 1..5.
     */
    private static void addExtensionQualifier(Map<String, String> specificMap, OligoSequenceDocument oligoSequenceDocument) {
        SequenceAnnotationInterval extensionInterval;
        if (oligoSequenceDocument.getBindingInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            extensionInterval = new SequenceAnnotationInterval(oligoSequenceDocument.getBindingSequence().length() + 1, oligoSequenceDocument.getSequenceLength(), SequenceAnnotationInterval.Direction.rightToLeft);
        } else {
            extensionInterval = new SequenceAnnotationInterval(1, oligoSequenceDocument.getSequenceLength() - oligoSequenceDocument.getBindingSequence().length(), SequenceAnnotationInterval.Direction.leftToRight);
        }
        // The qualifier is written only when the computed interval has a positive length.
        if (extensionInterval.getLength() > 0) {
            specificMap.put("Extension", SequenceExtractionUtilities.extractIntervals(oligoSequenceDocument, new SequenceAnnotationInterval[]{extensionInterval}).getSequenceString());
        }
    }

    /**
     * Acts only when the chosen target is a saved OligoSequenceDocument and a map exists for that
     * slot; the map is null when that oligo type was not designed. It adds the extension and
     * records the oligo's source document URN under a hidden qualifier key.
     */
    private static void addOligoQualifiers(TargetSequence targetSequence, Map<String, String> specificMap) {
        if (targetSequence != null && targetSequence.getDocument() instanceof OligoSequenceDocument) {
            if (specificMap != null) {
                addExtensionQualifier(specificMap, (OligoSequenceDocument)targetSequence.getDocument());
                specificMap.put(".hidden_source_urn", targetSequence.getAnnotatedDocument().getURN().toString());
            }

        }
    }

    /**
     * Splits Primer3 output into records separated by a line holding only "=" and parses each
     * record into its own Primer3Options. The DO_ flags are copied from the document options
     * before loading, so the parsed record knows which oligo types were requested. The salt
     * settings of the document options are then applied to each parsed copy after loading.
     */
    private static Primer3Options[] parseOptionsBatch(String outputText, Primer3Options documentOptions, List<TargetSequence> targets) throws DocumentOperationException {

        String [] batchOutputs = outputText.split("\n=\n");
        // An empty output must give zero records, but split on an empty string returns one empty
        // element, so that case is replaced explicitly.
        if (outputText.length() == 0) {
            batchOutputs = new String[0];
        }
        Primer3Options[] allOptions = new Primer3Options[batchOutputs.length];
        for (int i = 0; i < batchOutputs.length; i++) {
            String batchOutput = batchOutputs[i];
            allOptions[i] = new Primer3Options(documentOptions.getSettings(), targets);
            allOptions[i].setValue("DO_LEFT_PRIMER", documentOptions.getValue("DO_LEFT_PRIMER"));
            allOptions[i].setValue("DO_RIGHT_PRIMER", documentOptions.getValue("DO_RIGHT_PRIMER"));
            allOptions[i].setValue("DO_PROBE", documentOptions.getValue("DO_PROBE"));
            try {
                allOptions[i].loadFromText(batchOutput);
            } catch (IOException e) {
                // Only the message of the IOException is kept in the wrapped exception.
                throw new DocumentOperationException(e.getMessage());
            }
            documentOptions.getSaltOptions().applyTo(allOptions[i]);
        }
        return allOptions;
    }

    /**
     * Same as parseOptionsBatch with no target sequences; designSingle uses it because it runs on
     * a built template and not on a document.
     */
    private static Primer3Options[] parseOptions(String outputText, Primer3Options documentOptions) throws DocumentOperationException {
        return parseOptionsBatch(outputText, documentOptions, Collections.<TargetSequence>emptyList());
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocs, SelectionRange selectionRange, ProgressListener progressListener, Options optionsGenerated) throws DocumentOperationException {
        Primer3Options primer3Options = (Primer3Options)optionsGenerated;
        if (DocumentType.isAlignment(annotatedDocs[0])) {//alignment
            return designForAlignment(annotatedDocs[0], primer3Options, progressListener);
        }
        List<TargetSequence> targetSequences = toSequenceWrappers(annotatedDocs);

        // Returned instead of the real annotations when reportDesignResults returns false, for
        // example when the user answers No to annotating the successful sequences; it has one
        // entry per target.
        List<List<SequenceAnnotation>> emptyList = IterationUtils.createNullList(targetSequences.size());

        Map<TargetSequence, PrimerDesignResult> allResults = new HashMap<TargetSequence, PrimerDesignResult>();

        // In design mode each target gets an equal subtask of the progress listener, and every
        // target gets an entry in allResults, which collectAnnotations relies on.
        if (primer3Options.isDesignMode()) {
            if (primer3Options.usesSavedOligos()) {
                List<ExistingOligoOptionValue> parsedOligos = primer3Options.getSavedOligos();
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, targetSequences.size());
                for (TargetSequence targetSequence : targetSequences) {
                    compositeProgress.beginSubtask();
                    allResults.put(targetSequence, designFromSavedOligos(targetSequence, parsedOligos, compositeProgress, primer3Options));
                }
            }
            else {
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, targetSequences.size());
                for (TargetSequence targetSequence : targetSequences) {
                    compositeProgress.beginSubtask();
                    allResults.put(targetSequence, designPrimers(targetSequence, compositeProgress, primer3Options));
                }
            }

            progressListener.setProgress(1.0);
            // reportDesignResults may show a dialog; its answer decides whether any annotations
            // are returned.
            if (reportDesignResults(allResults, primer3Options)) {
                return collectAnnotations(targetSequences, allResults);
            }
            else {
                return emptyList;
            }
        }
        else {//batch mode
            // In batch mode there is no per-target split of progress. designPrimersRetrying may
            // lower MAXIMUM_DEGENERACY, and the lowered value stays in the options for the
            // following targets.
            if (primer3Options.usesTextInput()) {
                for (TargetSequence targetSequence : targetSequences) {
                    allResults.put(targetSequence, designFromTextInputs(targetSequence, progressListener, primer3Options));
                }
            }
            else {
                for (TargetSequence targetSequence : targetSequences) {
                    allResults.put(targetSequence, designPrimersRetrying(targetSequence, primer3Options));
                }
            }
            progressListener.setProgress(1.0);
            if (reportDesignResults(allResults, primer3Options)) {
                List<List<SequenceAnnotation>> resultList = collectAnnotations(targetSequences, allResults);
                // The option may be absent, so it is checked for null before unboxing. Inverse
                // mode then swaps forward and reverse annotations for every target.
                Object o = primer3Options.getValue("INVERSE_PRIMERS");
                if (o != null && (Boolean)o) {
                    return invertPrimers(resultList);
                }
                else {
                    return resultList;
                }
            }
            else {
                return emptyList;
            }
        }

    }

    /**
     * Flattens each target's candidates into one list, in target order. Each candidate contributes
     * its left, right and probe annotations, and the NullIgnoringList drops the empty slots. A
     * target whose result has no oligos gets an empty list. Every target must have an entry in
     * allResults, because the lookup result is dereferenced directly.
     */
    public static List<List<SequenceAnnotation>> collectAnnotations(List<TargetSequence> targetSequences, Map<TargetSequence, PrimerDesignResult> allResults) {
        List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>(targetSequences.size());
        for (TargetSequence targetSequence : targetSequences) {
            List<SequenceAnnotation> targetAnnotations = new NullIgnoringList<SequenceAnnotation>(new SequenceAnnotation[0]);
            List<List<SequenceAnnotation>> primerPairs = allResults.get(targetSequence).hasOligos() ? toAnnotationLists(allResults.get(targetSequence).getOligos()) : Collections.<List<SequenceAnnotation>>emptyList();
            for (List<SequenceAnnotation> primerPair : primerPairs) {
                targetAnnotations.addAll(primerPair);
            }
            annotations.add(targetAnnotations);
        }
        return annotations;
    }

    /**
     * Runs designSingleTarget repeatedly, halving MAXIMUM_DEGENERACY after each run that finds
     * nothing. It stops when oligos are found, when the degeneracy that was used is 1, or when
     * degeneracy is fixed. Starting from 16 it tries 16, 8, 4, 2 and 1; starting from 5, integer
     * division gives 5, 2 and 1. The last result is returned even if it is a failure.
     */
    public PrimerDesignResult designPrimersRetrying(TargetSequence targetSequence, final Primer3Options options) throws DocumentOperationException {
        while (true) {
            int maxDegeneracy = options.getMaxDegeneracy();
            PrimerDesignResult result = designSingleTarget(targetSequence, options);
            if (result.hasOligos() || maxDegeneracy == 1 || options.isFixedDegeneracy()) {
                return result;
            }
            // The change is made through ThreadUtilities.invokeNowOrWait, so it has been applied
            // before the next loop pass reads getMaxDegeneracy. The reduced value remains in the
            // options after this method returns.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    options.setValue("MAXIMUM_DEGENERACY", options.getMaxDegeneracy() / 2);
                }
            });
        }
    }

    /**
     * Designs primers around user-entered text inputs in batch mode. First it finds where the
     * entered left and right oligos bind, taking 3 of 10 parts of the progress. Then it runs
     * designPrimersRetrying once for every combination of distinct bound sequences, taking the
     * other 7 parts. PRIMER_LEFT_INPUT and PRIMER_RIGHT_INPUT are overwritten for each run and put
     * back at the end. All successful candidates from all combinations are merged into one result.
     */
    public PrimerDesignResult designFromTextInputs(final TargetSequence targetSequence, ProgressListener progressListener, final Primer3Options primer3Options) throws DocumentOperationException {
        String leftInput = primer3Options.getValueAsString("PRIMER_LEFT_INPUT");
        String rightInput = primer3Options.getValueAsString("PRIMER_RIGHT_INPUT");
        final boolean hasLeft = leftInput != null && leftInput.length() > 0;
        final boolean hasRight = rightInput != null && rightInput.length() > 0;
        final CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{3, 7});

        compositeProgress.beginSubtask();
        // The probe slot is null, so no probe search is made here, and findBindingSites also
        // returns null for an empty left or right input.
        List<Set<PrimerSequenceUtilities.OligoMatch>> bindingSites = findBindingSites(Arrays.asList(leftInput, rightInput, null), targetSequence, compositeProgress, primer3Options);
        String error = describeMissingBindings(bindingSites);

        // If any entered oligo binds nowhere, the method returns at once with that error and runs
        // no design.
        if (error != null) {
            return PrimerDesignResult.withErrors(Collections.singletonList(error));
        }


        compositeProgress.beginSubtask();

        // The case-insensitive ordering merges binding sequences that differ only in letter case,
        // so "acgt" and "ACGT" give one run. An unused side gets a single null entry, so the
        // combination count stays at one for that side.
        final TreeSet<String> leftInputs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        if (!hasLeft) {
            leftInputs.add(null);
        }
        else {
            for (PrimerSequenceUtilities.OligoMatch leftMatch : bindingSites.get(0)) {
                leftInputs.add(leftMatch.sequence.toString());
            }
        }
        final TreeSet<String> rightInputs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        if (!hasRight) {
            rightInputs.add(null);
        }
        else {
            for (PrimerSequenceUtilities.OligoMatch rightMatch : bindingSites.get(1)) {
                rightInputs.add(rightMatch.sequence.toString());
            }
        }

        // The number of design runs is the product of the set sizes. For example, 3 distinct left
        // sequences and 2 right sequences give 6 runs.
        final int totalDesigns = leftInputs.size() * rightInputs.size();
        final List<PrimerCandidate> allPrimerPairs = new ArrayList<PrimerCandidate>();
        final TreeSet<String> allWarnings = new TreeSet<String>();
        try {
            List<List<String>> lists = Arrays.asList(new LinkedList<String>(leftInputs), new LinkedList<String>(rightInputs), Collections.singletonList((String)null));
            IterationUtils.forEachCombination(lists, new IterationUtils.Callback<String>() {
                @Override
                public void call(List<List<String>> targets, int iteration) throws IterationUtils.CodeException {
                    // The iteration number is capped at totalDesigns, so the progress passed on
                    // never goes above 1.
                    compositeProgress.setProgress(iteration > totalDesigns ? totalDesigns : iteration, totalDesigns);
                    // Only a side the user entered is overwritten; an unused input keeps its
                    // existing value.
                    if (hasLeft) {
                        primer3Options.setValue("PRIMER_LEFT_INPUT", targets.get(0).get(0));
                    }
                    if (hasRight) {
                        primer3Options.setValue("PRIMER_RIGHT_INPUT", targets.get(1).get(0));
                    }

                    try {
                        // The options object is shared across runs, so a MAXIMUM_DEGENERACY
                        // lowered by one combination is also used by every later combination.
                        PrimerDesignResult primerDesignResult = designPrimersRetrying(targetSequence, primer3Options);
                        if (primerDesignResult.hasOligos()) {
                            allPrimerPairs.addAll(primerDesignResult.getOligos());
                        }
                        else {
                            // Errors of failed combinations go into a sorted set, which removes
                            // duplicates. They are reported only if no combination produced
                            // oligos.
                            allWarnings.addAll(primerDesignResult.getErrors());
                        }
                    } catch (DocumentOperationException e) {
                        // The callback may throw only CodeException, so the checked exception is
                        // wrapped here and unwrapped in the catch below.
                        throw new IterationUtils.CodeException(e);
                    }
                }
            });

        }
        catch (IterationUtils.CodeException e) {
            // The original exception type is rethrown. A checked cause of any other type is
            // wrapped in a RuntimeException.
            if (e.getCause() instanceof DocumentOperationException) {
                throw (DocumentOperationException)e.getCause();
            }
            else if(e.getCause() instanceof RuntimeException) {
                throw (RuntimeException)e.getCause();
            }
            else{
                throw new RuntimeException(e.getCause());
            }
        }


        // The user's original entries are put back, so that after the loop the options hold the
        // entered text and not the last tried sequence.
        if (hasLeft) {
            primer3Options.setValue("PRIMER_LEFT_INPUT", leftInput);
        }
        if (hasRight) {
            primer3Options.setValue("PRIMER_RIGHT_INPUT", rightInput);
        }
        progressListener.setProgress(1.0);
        if (allPrimerPairs.isEmpty()) {
            return PrimerDesignResult.withErrors(new ArrayList<String>(allWarnings));
        }
        return PrimerDesignResult.withOligos(allPrimerPairs);
    }

    /**
     * Designs on an alignment and returns one annotation list per row. Primer3 runs with
     * MAXIMUM_DEGENERACY forced to 1 on the sequence produced by the options' alignment splitter.
     * The original degeneracy is then given to resolveDegeneracy, which decides each oligo's final
     * degenerate sequence. The forced value of 1 stays in the options after return.
     */
    private static List<List<SequenceAnnotation>> designForAlignment(AnnotatedPluginDocument annotatedDocument, final Primer3Options options, ProgressListener progressListener) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocument.getDocument();
        int numSequences = alignment.getNumberOfSequences();
        // Each row's entry is filled only after a successful design. On failure or cancel the list
        // is returned as created, with one entry per row.
        List<List<SequenceAnnotation>> annotationList = IterationUtils.createNullList(numSequences);
        // Two equal progress parts: the Primer3 design, then the processing of results.
        CompositeProgressListener pl = new CompositeProgressListener(progressListener, 2);
        pl.beginSubtask();

        final int maxDegeneracy = options.getMaxDegeneracy();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                options.setValue("MAXIMUM_DEGENERACY", 1);
            }
        });
        DocumentSequence alignedSeq = new DocumentSequence(options.getAlignmentSplitter().split(annotatedDocument));
        PrimerDesignResult primerDesignResult = designSingleTarget(alignedSeq, options);
        // On failure the error is shown through reportDesignResults; its answer does not matter,
        // since no annotations can be made.
        if (!primerDesignResult.hasOligos()) {
            reportDesignResults(Collections.<TargetSequence, PrimerDesignResult>singletonMap(alignedSeq, primerDesignResult), options);
            return annotationList;
        }

        List<PrimerCandidate> primerResults = primerDesignResult.getOligos();
        pl.beginSubtask("Processing results");

        resolveDegeneracy(annotatedDocument, options.getSaltOptions(), maxDegeneracy, primerResults, pl);
        if (pl.isCanceled()) {
            return annotationList;
        }
        // Each element is a three-slot list of left, right and probe annotations, with null for a
        // missing slot.
        List<List<SequenceAnnotation>> primerCandidates = toAnnotationLists(primerResults);
        for (int i = 0; i < numSequences; i++) {
            SequenceDocument referencedSequence = alignment.getSequence(i);
            // The row label is added to each annotation group, so that the same primer pair forms
            // a separate group on every row.
            String groupId = "_" + getSequenceLabel(alignment, i);
            List<SequenceAnnotation> thisSeqAnnotations = new ArrayList<SequenceAnnotation>();
            for (List<SequenceAnnotation> candidates: primerCandidates) {
                // Product size is set only when both primers exist. It is measured on each row's
                // own sequence from the first interval of each primer, so rows whose gaps differ
                // can get different sizes.
                boolean hasProduct = candidates.get(0) != null && candidates.get(1) != null;
                // New annotation objects are made for each row before the row-specific qualifiers
                // are set on them.
                SequenceAnnotation forward = copyAnnotation(candidates.get(0));
                SequenceAnnotation reverse = copyAnnotation(candidates.get(1));
                SequenceAnnotation probe = copyAnnotation(candidates.get(2));

                if (hasProduct) {
                    int ungappedSpan = PrimerSequenceUtilities.getUngappedSpan(
                            referencedSequence,
                            candidates.get(0).getIntervals().get(0),
                            candidates.get(1).getIntervals().get(0));

                    forward.setQualifier("Product Size", ungappedSpan + "");
                    reverse.setQualifier("Product Size", ungappedSpan + "");
                }
                for (SequenceAnnotation primerOrProbe: new SequenceAnnotation[] {forward, reverse, probe}) {
                    if (primerOrProbe != null) {
                        // Appends the row suffix to the group set by toAnnotationLists. For
                        // example, "PrimerPlugin Group0_U" on row label "V_2" becomes
                        // "PrimerPlugin Group0_U_V_2".
                        primerOrProbe.setQualifier("annotation group", primerOrProbe.getQualifierValue("annotation group") + groupId);
                        // Mismatches are counted against this row's sequence and stored in the
                        // COUNT qualifier.
                        int mismatches = DegeneratePrimerUtils.countMismatches(primerOrProbe, referencedSequence);
                        primerOrProbe.setQualifier(QualifierKeys.COUNT, mismatches + "");
                        thisSeqAnnotations.add(primerOrProbe);
                    }
                }
            }
            annotationList.set(i, thisSeqAnnotations);
        }
        // A second pass, after every row has been built, keeps on each row only the annotations
        // that PrimerSequenceUtilities.filterTrimmedAnnotations allows for that row's sequence.
        for (int i = 0, annotationListSize = numSequences; i < annotationListSize; i++) {
            SequenceDocument referencedSequence = alignment.getSequence(i);
            List<SequenceAnnotation> annotations = annotationList.get(i);
            annotationList.set(i, PrimerSequenceUtilities.filterTrimmedAnnotations(annotations, referencedSequence));
        }
        
        return annotationList;
    }

    /**
     * Makes a new annotation from the given one and returns null for null, so slots without an
     * oligo stay empty.
     */
    private static SequenceAnnotation copyAnnotation(SequenceAnnotation sequenceAnnotation) {
        return sequenceAnnotation == null ? null : new SequenceAnnotation(sequenceAnnotation);
    }

    /**
     * Builds the label from the row's referenced document URN. A row that comes from a sequence
     * list document also gets "_" and its index, so a URN U with index 3 gives "U_3". A row with
     * no reference uses its own URN, or its name when the URN is null.
     */
    private static String getSequenceLabel(SequenceAlignmentDocument alignment, int index) {
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignment.getReferencedSequence(index);
        if (referencedSequence != null) {
            String name = referencedSequence.getReferencedDocument().getURN().toString();
            int indexInSequenceListDocument = referencedSequence.getIndexInSequenceListDocument();
            return name + (indexInSequenceListDocument == -1 ? "" : "_" + indexInSequenceListDocument);
        }
        else {
            SequenceDocument sequence = alignment.getSequence(index);
            URN urn = sequence.getURN();
            return urn != null ? urn.toString() : sequence.getName();
        }
    }

    /**
     * The two answers to the mismatch dialog. KEEP leaves the sequence limited to the maximum
     * degeneracy; BIND_TO_ALL uses the full consensus so that every row matches.
     */
    private enum WhatToDo {
        KEEP, BIND_TO_ALL
    }
    @SuppressWarnings("unchecked")
    private static void resolveDegeneracy(AnnotatedPluginDocument annotatedDocument, SaltConcentrationOptions saltOptions, int maxDegeneracy, List<PrimerCandidate> results, ProgressListener progressListener) throws DocumentOperationException {
        PluginDocument document = annotatedDocument.getDocumentOrNull();
        if (!DocumentType.isAlignment(document)) {
            throw new IllegalStateException("Must call on alignment");
        }
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
        WhatToDo whatToDo = null;
        // In debugging or tests the answer is fixed to KEEP, so no dialog is shown.
        if(PrivateGeneious.isDebugging() || TestGeneious.isRunningTest()) {
            whatToDo = WhatToDo.KEEP;
        }
        List<PrimerCandidate> toPrune = new ArrayList<PrimerCandidate>();
        for(PrimerCandidate result: results) {
            // Slots 0, 1 and 2 are left, right and probe; a slot without an interval was not
            // designed and is skipped.
            for(int i=0; i < 3; i++) {

                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceAnnotationInterval interval = result.getIntervals().get(i);
                if(interval == null) {
                    continue;
                }
                Map<String, String> oligoProperties = result.getResult().getOligoMaps().get(i);
                String originalSequence = oligoProperties.get(QualifierKeys.SEQUENCE);

                DegeneratePrimerUtils.DegeneratePrimer targetAllPrimer = DegeneratePrimerUtils.createConsensusPrimer(annotatedDocument, interval);
                // For example, with maxDegeneracy 4, a consensus with 8 variants is cut down,
                // while one with 2 variants replaces the designed sequence directly.
                if(targetAllPrimer.variantCount > maxDegeneracy) {
                    String resolvedSequence = DegeneratePrimerUtils.resolveDegenerateBases(originalSequence, targetAllPrimer, maxDegeneracy);
                    oligoProperties.put(QualifierKeys.SEQUENCE, resolvedSequence);

                    int count = DegeneratePrimerUtils.countMatchingSequences(resolvedSequence, interval, alignment);
                    // The dialog is needed only when the cut-down oligo misses at least one row.
                    if(count != alignment.getNumberOfSequences()) {
                        WhatToDo whatToDoNow = whatToDo;
                        if(whatToDo == null) {
                            Options options = new Options(PrimerAnnotationGenerator.class);
                            // A limit of 1 is worded as "no" degeneracy in the dialog text.
                            String maxDegeneracyString = maxDegeneracy > 1 ? maxDegeneracy+"" : "no";
                            options.addLabel("A primer matches "+(count == 0 ? "none of the " : "only "+count+" out of ")
                                    +alignment.getNumberOfSequences()+" sequences when limited to "+maxDegeneracyString+" degeneracy");
                            Options.OptionValue keepOption = new Options.OptionValue(WhatToDo.KEEP.name(), "Keep primer with "+maxDegeneracyString+" degeneracy, allowing mismatches where necessary");
                            Options.OptionValue bindAllOption = new Options.OptionValue(WhatToDo.BIND_TO_ALL.name(), "Give the primer "+targetAllPrimer.variantCount+" degeneracy so it can bind to all sequences");
                            final Options.RadioOption whatToDoOption = options.addRadioOption("whatToDo", "", new Options.OptionValue[]{keepOption, bindAllOption}, keepOption, Options.Alignment.VERTICAL_ALIGN);
                            final Options.BooleanOption applyDecisionToAll = options.addBooleanOption("all", "Apply to all", false);
                            final AtomicBoolean ok = new AtomicBoolean(false);
                            try {
                                // The dialog runs on the Swing event thread, and this thread waits
                                // for the answer. invokeAndWait throws an Error when called from
                                // the event thread itself, so this method must run off it.
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        ok.set(Dialogs.showOptionsDialog(options, "Designed primer did not bind to all sequences", true));
                                    }
                                });
                            } catch (InterruptedException e) {
                                throw new DocumentOperationException(e.getMessage(), e);
                            } catch (InvocationTargetException e) {
                                throw new DocumentOperationException(e.getMessage(), e);
                            }
                            // Closing the dialog without OK cancels the whole operation.
                            if(!ok.get()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            whatToDoNow = WhatToDo.valueOf(whatToDoOption.getValue().getName());
                            // With "Apply to all" checked, the answer is stored, and later
                            // mismatching oligos reuse it without asking.
                            if(applyDecisionToAll.getValue()) {
                                whatToDo = whatToDoNow;
                            }
                        }
                        if(whatToDoNow == WhatToDo.BIND_TO_ALL) {
                            oligoProperties.put(QualifierKeys.SEQUENCE, targetAllPrimer.sequence.toString());
                        }
                    }
                }
                else {
                    oligoProperties.put(QualifierKeys.SEQUENCE, targetAllPrimer.sequence.toString());
                }
                // Any change from the Primer3 sequence marks the candidate for redesign.
                if(!oligoProperties.get(QualifierKeys.SEQUENCE).equals(originalSequence)) {
                    toPrune.add(result);
                }
            }
        }
        // Each candidate to redesign gets an equal share of the progress, and cancellation is
        // checked before each one.
        CompositeProgressListener pl = new CompositeProgressListener(progressListener, toPrune.size());
        for(PrimerCandidate result : toPrune) {
            pl.beginSubtask();
            if(pl.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            List<Map<String, String>> oligoMaps = result.getResult().getOligoMaps();
            // Reads the now final sequences from the oligo maps, with null for slots that have no
            // map.
            List<String> sequences = Arrays.asList((oligoMaps.get(0) == null ? null : oligoMaps.get(0).get(QualifierKeys.SEQUENCE)),
            (oligoMaps.get(1) == null ? null : oligoMaps.get(1).get(QualifierKeys.SEQUENCE)),
            (oligoMaps.get(2) == null ? null : oligoMaps.get(2).get(QualifierKeys.SEQUENCE)));
            try {
                // Characteristics are recomputed with the same salt settings. The number of
                // Primer3 runs per candidate is capped by a user preference that defaults to 50.
                result.replaceResult(designBatch(sequences, saltOptions, UserEditablePreferences.getIntSettingIfNotPresent("PrimerAnnotationGenerator.maxRunsOfPrimer3", 50)));
            } catch (Primer3NoResultsException e) {
                throw new DocumentOperationException(e);
            } catch (Primer3WarningOrErrorException e) {
                throw new DocumentOperationException(e);
            }
        }
    }

    /**
     * Tests the user's saved oligos against one target. Saved oligos are split into primers and
     * probes; the NullIgnoringList drops the nulls the transform leaves for the other kind.
     * Without Cartesian mode, each primer is tried alone as a left primer, then alone as a right
     * primer, and each probe alone. With Cartesian mode, every left × right × probe combination is
     * tried. The shared callback runs Primer3 and collects every binding set into foundOligoSets.
     */
    static PrimerDesignResult designFromSavedOligos(final TargetSequence targetSequence, List<ExistingOligoOptionValue> existingOligos, final ProgressListener progress, final Primer3Options primer3Options) throws DocumentOperationException {
        boolean useLeftPrimers = primer3Options.isLeftEnabled();
        boolean useRightPrimers = primer3Options.isRightEnabled();
        boolean useProbe = primer3Options.isProbeEnabled();

        List<ExistingOligoOptionValue> primers = new NullIgnoringList<ExistingOligoOptionValue>(Lists.transform(existingOligos, new Function<ExistingOligoOptionValue, ExistingOligoOptionValue>() {
            @Override
            public ExistingOligoOptionValue apply(ExistingOligoOptionValue input) {
                return !input.isProbe() ? input : null;
            }
        }));

        List<ExistingOligoOptionValue> probes = new NullIgnoringList<ExistingOligoOptionValue>(Lists.transform(existingOligos, new Function<ExistingOligoOptionValue, ExistingOligoOptionValue>() {
            @Override
            public ExistingOligoOptionValue apply(ExistingOligoOptionValue input) {
                return input.isProbe() ? input : null;
            }
        }));

        // These objects are shared with PrimerDesignCallback: the target, the list it fills with
        // found sets, and the expected number of calls it uses for progress.
        final AtomicReference<TargetSequence> target = new AtomicReference<TargetSequence>(targetSequence);
        final List<PrimerCandidate> foundOligoSets = new ArrayList<PrimerCandidate>();
        final AtomicInteger counter = new AtomicInteger();
        PrimerDesignCallback callback = new PrimerDesignCallback(primer3Options, target, foundOligoSets, progress, counter);
        try {
            if(!primer3Options.usesCartesianProduct()) {
                int progressCount = 0;
                if(useLeftPrimers) {
                    progressCount += primers.size();
                }
                if(useRightPrimers) {
                    progressCount += primers.size();
                }
                if(useProbe) {
                    progressCount += probes.size();
                }
                // The expected count is a sum here. For example, 4 primers and 2 probes with every
                // type enabled give 4 + 4 + 2 = 10 calls.
                counter.set(progressCount);
                int progressTracker = 0;
                if(useLeftPrimers) {
                    for(ExistingOligoOptionValue primer : primers) {
                        List<ExistingOligoOptionValue> left = Collections.singletonList(primer);
                        // A singleton null keeps the right slot present but empty, so the callback
                        // receives three slots every time.
                        List<ExistingOligoOptionValue> right = Collections.singletonList(null);
                        List<ExistingOligoOptionValue> probe = Collections.singletonList(null);
                        List<List<ExistingOligoOptionValue>> input = Arrays.asList(left, right, probe);
                        callback.call(input, progressTracker++);
                    }
                }
                if(useRightPrimers) {
                    for(ExistingOligoOptionValue primer : primers) {
                        List<ExistingOligoOptionValue> left = Collections.singletonList(null);
                        List<ExistingOligoOptionValue> right = Collections.singletonList(primer);
                        List<ExistingOligoOptionValue> probe = Collections.singletonList(null);
                        List<List<ExistingOligoOptionValue>> input = Arrays.asList(left, right, probe);
                        callback.call(input, progressTracker++);
                    }
                }
                if(useProbe) {
                    for(ExistingOligoOptionValue primer : probes) {
                        List<ExistingOligoOptionValue> left = Collections.singletonList(null);
                        List<ExistingOligoOptionValue> right = Collections.singletonList(null);
                        List<ExistingOligoOptionValue> probe = Collections.singletonList(primer);
                        List<List<ExistingOligoOptionValue>> input = Arrays.asList(left, right, probe);
                        callback.call(input, progressTracker++);
                    }
                }
            }
            else {
                List<ExistingOligoOptionValue> left = useLeftPrimers ? primers : Collections.singletonList(null);
                List<ExistingOligoOptionValue> right = useRightPrimers ? primers : Collections.singletonList(null);
                List<ExistingOligoOptionValue> probe = useProbe ? probes : Collections.singletonList(null);
                List<List<ExistingOligoOptionValue>> input = Arrays.asList(left, right, probe);
                // In Cartesian mode the count is a product: the same 4 primers and 2 probes give 4
                // × 4 × 2 = 32 runs. A disabled type contributes a factor of 1 through its
                // singleton null.
                counter.set(left.size()*right.size()*probe.size());
                IterationUtils.forEachCombination(input, callback);
            }
        }
        catch (IterationUtils.CodeException e) {
            // Primer3 warnings or errors are wrapped as a DocumentOperationException; the other
            // causes are rethrown with their own type.
            if (e.getCause() instanceof Primer3WarningOrErrorException){
                throw new DocumentOperationException(e.getCause());
            }
            else if (e.getCause() instanceof DocumentOperationException) {
                throw (DocumentOperationException)e.getCause();
            }
            else if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException)e.getCause();
            }
        }
        progress.setProgress(1);
        // Cancellation is checked after the loops, so a cancelled run never returns a partial
        // result.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if(!foundOligoSets.isEmpty()) {
            return PrimerDesignResult.withOligos(foundOligoSets);
        }
        else {
            // The error message depends on whether left and right were both enabled.
            boolean both = useLeftPrimers && useRightPrimers;
            return PrimerDesignResult.withErrors(Collections.singletonList((both ? "None of the possible primers" : "No saved primers") + " bind to the selected sequence using the specified options."));
        }
    }

    /**
     * Converts primer annotations for inverse PCR. Forward and reverse types are swapped, and the
     * first interval's ends are exchanged: forward 100..120 becomes 120..100. The qualifiers are
     * copied, the SEQUENCE qualifier is reverse-complemented, and the name gets an "Inverse "
     * prefix. Only the first interval of each annotation is kept.
     */
    private List<List<SequenceAnnotation>> invertPrimers(List<List<SequenceAnnotation>> inputAnnotations) throws DocumentOperationException {
        List<List<SequenceAnnotation>> toReturn = new ArrayList<List<SequenceAnnotation>>();
        for (List<SequenceAnnotation> sequenceAnnotations : inputAnnotations) {
            List<SequenceAnnotation> invertedAnnotationGroup = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
                SequenceAnnotation invertedAnnotation;
                if (sequenceAnnotation.getType().equals("primer_bind")) {
                    invertedAnnotation = new SequenceAnnotation("Primer", "primer_bind_reverse");
                }
                else if (sequenceAnnotation.getType().equals("primer_bind_reverse")) {
                    invertedAnnotation = new SequenceAnnotation("Primer", "primer_bind");
                }
                else {
                    // Any probe annotation fails the whole inversion, for all targets.
                    throw new DocumentOperationException("Cannot do inverse PCR with a probe");
                }
                invertedAnnotation.addInterval(new SequenceAnnotationInterval(sequenceAnnotation.getIntervals().get(0).getTo(), sequenceAnnotation.getIntervals().get(0).getFrom()));
                // The qualifiers are copied before the sequence is overridden, so the
                // reverse-complemented value replaces the copied one.
                invertedAnnotation.setQualifiers(sequenceAnnotation.getQualifiers());
                String existingSequence = sequenceAnnotation.getQualifierValue(QualifierKeys.SEQUENCE);
                if (existingSequence != null && existingSequence.length() > 0) {
                    invertedAnnotation.setQualifier(QualifierKeys.SEQUENCE, SequenceUtilities.reverseComplement(existingSequence).toString());
                }

                invertedAnnotation.setName("Inverse "+sequenceAnnotation.getName());

                invertedAnnotationGroup.add(invertedAnnotation);
            }
            toReturn.add(invertedAnnotationGroup);
        }
        return toReturn;
    }

    /**
     * Takes a list of 3 sequences (left, right and probe; any may be null) and runs Primer3 on every combination of
     * their degenerate variants, merging the results.
     * If maxRuns is non-zero and the number of combinations exceeds it, only the two best-scoring variants of the
     * left and right sequences are used.
     *
     * @param sequences the left, right and probe sequences
     * @param saltOptions
     * @param maxRuns
     * @throws DocumentOperationException
     * @throws com.nordedex.plugins.primerDesign.Primer3WarningOrErrorException
     * @throws Primer3NoResultsException
     */
    public static OligoResult designBatch(List<? extends CharSequence> sequences, final SaltConcentrationOptions saltOptions, int maxRuns) throws DocumentOperationException, Primer3WarningOrErrorException, Primer3NoResultsException {
        List<String> allLeftBases = new ArrayList<String>();
        List<String> allRightBases = new ArrayList<String>();
        List<String> allProbeBases = new ArrayList<String>();

        if (sequences.get(0) != null) {
            // Each non-null input is expanded into its concrete variants; an input left null keeps
            // an empty list.
            allLeftBases = PrimerSequenceUtilities.expandAmbiguities(sequences.get(0).toString());
        }
        if (sequences.get(1) != null) {
            allRightBases = PrimerSequenceUtilities.expandAmbiguities(sequences.get(1).toString());
        }
        if (sequences.get(2) != null) {
            allProbeBases = PrimerSequenceUtilities.expandAmbiguities(sequences.get(2).toString());
        }

        try {
            // The product is computed in long so that three large variant counts cannot overflow
            // int; each empty list counts as 1. For example, 4 left × 8 right × no probe gives 32
            // runs, under the default limit of 50, while 16 × 8 = 128 is over it.
            long maxCreated = ((long)Math.max(1, allLeftBases.size()) * Math.max(1, allRightBases.size())) * Math.max(1, allProbeBases.size());

            // maxRuns of 0 means no limit.
            final boolean truncated = maxRuns != 0 && maxCreated > maxRuns;

            //too many combinations: keep only the two best-scoring variants of the left and right primers
            if(truncated) {
                List<String> subsetLeft = new ArrayList<String>();
                // The first and second best-scoring variants are kept, with nulls and duplicates
                // dropped, so each side ends up with one or two variants. Probe variants are never
                // cut down.
                String firstLeft = PrimerSequenceUtilities.findMaxScoring(allLeftBases, true);
                String secondLeft = PrimerSequenceUtilities.findMaxScoring(allLeftBases, false);
                for(String left : new String[]{firstLeft, secondLeft}) {
                    if(left != null && !subsetLeft.contains(left+"")) {
                        subsetLeft.add(left);
                    }
                }
                allLeftBases = subsetLeft;
                List<String> subsetRight = new ArrayList<String>();
                String firstRight = PrimerSequenceUtilities.findMaxScoring(allRightBases, true);
                String secondRight = PrimerSequenceUtilities.findMaxScoring(allRightBases, false);
                for(String right : new String[]{firstRight, secondRight}) {
                    if(right != null && !subsetRight.contains(right)) {
                        subsetRight.add(right);
                    }
                }
                allRightBases = subsetRight;
            }

            //give them all at least 1 in case we are just designing 1 oligo
            for(List<String> base : Arrays.asList(allLeftBases, allRightBases, allProbeBases)) {
                if(base.size() == 0) {
                    base.add(null);
                }
            }

            final List<OligoResult> allResults = new ArrayList<OligoResult>();
            IterationUtils.forEachCombination(Arrays.asList(allLeftBases, allRightBases, allProbeBases), new IterationUtils.Callback<String>() {
                @Override
                public void call(List<List<String>> thisBatch, int iteration) throws IterationUtils.CodeException {
                    // Takes the single element from each slot list to form the left, right and
                    // probe set passed to designSingle; the same set describes the failing oligos
                    // if the run fails.
                    List<String> copy = Arrays.asList(thisBatch.get(0).get(0), thisBatch.get(1).get(0), thisBatch.get(2).get(0));
                    try {
                        allResults.add(designSingle(copy, saltOptions));
                    } catch (DocumentOperationException e) {
                        throw new IterationUtils.CodeException(PrimerSequenceUtilities.describePrimerSet(copy), e);
                    } catch (Primer3WarningOrErrorException e) {
                        throw new IterationUtils.CodeException(PrimerSequenceUtilities.describePrimerSet(copy), e);
                    } catch (Primer3NoResultsException e) {
                        throw new IterationUtils.CodeException(PrimerSequenceUtilities.describePrimerSet(copy), e);
                    }
                }
            });
            // Merges every run into the first result; its sequences are reset to the degenerate
            // inputs.
            OligoResult result = mergeResults(allResults, sequences);

            // Only a subset of variants was run, so the qualifiers listed as removed are dropped
            // from the left and right maps and from the pair map.
            if (truncated) {
                if (result.getOligoMaps().get(0) != null) {
                    result.getOligoMaps().get(0).keySet().removeAll(Arrays.asList(QualifierKeys.REMOVED_QUALIFIERS));
                }
                if (result.getOligoMaps().get(1) != null) {
                    result.getOligoMaps().get(1).keySet().removeAll(Arrays.asList(QualifierKeys.REMOVED_QUALIFIERS));
                }
                if (result.getExtraMap() != null) {
                    result.getExtraMap().keySet().removeAll(Arrays.asList(QualifierKeys.REMOVED_OLIGO_QUALIFIERS));
                }
            }

            return result;
        }
        catch (IterationUtils.CodeException e){
            // The three checked exception types are unwrapped back to their original types to
            // match this method's throws clause.
            if (e.getCause() instanceof DocumentOperationException) {
                throw (DocumentOperationException)e.getCause();
            }
            else if(e.getCause() instanceof Primer3WarningOrErrorException) {
                throw (Primer3WarningOrErrorException)e.getCause();
            }
            else if(e.getCause() instanceof Primer3NoResultsException) {
                throw (Primer3NoResultsException)e.getCause();
            }            else{
                throw new RuntimeException(e);
            }
        }
        
    }

    /**
     * Merges the oligo and pair maps of all results into the first result, and sets each oligo's sequence
     * (and degeneracy) from the sequences passed in.
     *
     * @param allResults
     * @param sequences those passed in
     * @return
     */
    private static OligoResult mergeResults(List<OligoResult> allResults, List<? extends CharSequence> sequences) {
        // The first result is changed in place and returned, so the list must not be empty.
        OligoResult result = allResults.get(0);
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // Collects the slot-i map of every result and merges them through
            // IterationUtils.mergeMaps.
            Map<String, String> aggregatedOligoMap = IterationUtils.mergeMaps(new TransformedList<OligoResult, Map<String, String>>(allResults, new Transform<OligoResult, Map<String, String>>() {
                @Override
                public Map<String, String> transform(OligoResult input) {
                    return input.getOligoMaps().get(index);
                }
            }), null);
            // Slots the first result did not design are left null. For designed slots, the merged
            // values are added and SEQUENCE is reset to the original input, which may be
            // degenerate.
            if (result.getOligoMaps().get(i) != null) {
                result.getOligoMaps().get(i).putAll(aggregatedOligoMap);
                result.getOligoMaps().get(i).put(QualifierKeys.SEQUENCE, sequences.get(i) + "");
                // For example, an input with 4 concrete variants gets a DEGENERACY qualifier of
                // "4"; a plain sequence gets none.
                int degeneracy = PrimerSequenceUtilities.countCombinations(sequences.get(i));
                if(degeneracy > 1) {
                    result.getOligoMaps().get(i).put(QualifierKeys.DEGENERACY, degeneracy+"");
                }
            }
        }
        Map<String, String> aggregatedExtraMap = IterationUtils.mergeMaps(new TransformedList<OligoResult, Map<String, String>>(allResults, new Transform<OligoResult, Map<String, String>>() {
            @Override
            public Map<String, String> transform(OligoResult input) {
                return input.getExtraMap();
            }
        }), null);
        // The first result must have a non-null extra map.
        result.getExtraMap().putAll(aggregatedExtraMap);
        return result;
    }

    /** Runs Primer3 once on a single set of left, right and probe sequences.
     */
    public static OligoResult designSingle(List<? extends CharSequence> sequences, SaltConcentrationOptions saltOptions) throws Primer3WarningOrErrorException, DocumentOperationException, Primer3NoResultsException {
        Primer3Options options = new Primer3Options(PrimerCharacteristicAnnotationGenerator.class, null, new ArrayList<TargetSequence>(), true, null);
        Options child = options.getChildOptions().get("saltConcentration");
        child.valuesFromXML(saltOptions.valuesToXML("doesntMatter"));
        options.setValue("PRIMER_MAX_SIZE", 150);
        options.setValue("PRIMER_PRODUCT_SIZE_RANGE_ENABLE", false);

        String leftBase = sequences.get(0) == null ? null : sequences.get(0).toString();
        String rightBase = sequences.get(1) == null ? null : sequences.get(1).toString();
        String probeBase = sequences.get(2) == null ? null : sequences.get(2).toString();
        
        // A slot is designed only when its input is non-empty; this is what setPrimerTask reads to
        // choose the task.
        options.setValue("DO_LEFT_PRIMER", leftBase != null && leftBase.length() > 0);
        options.setValue("DO_RIGHT_PRIMER", rightBase != null && rightBase.length() > 0);
        options.setValue("DO_PROBE", probeBase != null && probeBase.length() > 0);

        if (leftBase != null) {
            options.setValue("PRIMER_LEFT_INPUT", leftBase);
        }
        if (rightBase != null) {
            options.setValue("PRIMER_RIGHT_INPUT", rightBase);
        }
        if (probeBase != null) {
            options.setValue("PRIMER_INTERNAL_OLIGO_INPUT", probeBase);
        }        

        setPrimerTask(options);

        // Builds a template on which each oligo can be found: left, then probe, then the reverse
        // complement of right. For example, left AAAC and right GGGT give the template AAACACCC.
        CharSequence inputText = CharSequenceUtilities.concatenate(Arrays.<CharSequence>asList((leftBase == null ? "" : leftBase),
                (probeBase == null ? "" : probeBase),
                (rightBase == null ? "" : SequenceUtilities.reverseComplement(rightBase))));

        String rawOutput = runPrimer3(Collections.singletonList(inputText), options, ProgressListener.EMPTY);
        // Only the first output record is used, since one template was sent.
        Primer3Options childOptions = parseOptions(rawOutput, options)[0];//pulls out all the oligo details from primer3
        checkPrimer3Errors(childOptions);

        // Without a target, no circular shifting happens. The first key in the LinkedHashMap is
        // the first unique set in Primer3's output order.
        Set<PrimerCandidate> annotationGeneratorResults = collectUniquePrimers(null, options, childOptions).keySet();
        if (annotationGeneratorResults.size() == 0) {
            String reason = childOptions.describeEnabledPrimers(childOptions.isLeftEnabled(), childOptions.isRightEnabled(), childOptions.isProbeEnabled());
            throw new Primer3NoResultsException(reason);
        }
        else {
            OligoResult bestMatch = annotationGeneratorResults.iterator().next().getResult();
            // The product size of the built template is removed; designPrimers sets the real size
            // measured on the target.
            if (bestMatch.getExtraMap().containsKey(QualifierKeys.PRODUCT_SIZE)) {
                bestMatch.getExtraMap().remove(QualifierKeys.PRODUCT_SIZE);
            }
            return bestMatch;
        }
    }

    /**
     * Returns null when the included region is off; otherwise it parses the region against the
     * target length and clips it to the document.
     */
    private static SequenceAnnotationInterval getIncludedRegion(Primer3Options options, TargetSequence targetSequence) {
        return !((Boolean)options.getValue("INCLUDED_REGION_ENABLE")) ? null
                : IterationUtils.clip(PrimerSequenceUtilities.parseInterval("INCLUDED_REGION", options, targetSequence.getLength()), targetSequence.getDocument());
    }

    /**
     * Returns the from and to percentages of the oligo where mismatches are allowed. The default
     * is 0 to 100, the whole oligo.
     */
    private static int[] getMismatchLimits(Primer3Options options) {
        int from = 0;
        int to = 100;
        boolean limit = (Boolean)options.getValue("LIMIT_MISMATCH_REGION");
        if(limit) {
            from = (Integer)options.getValue("MISMATCHES_FROM_PERCENT");
            to = (Integer)options.getValue("MISMATCHES_TO_PERCENT");
        }
        return new int[]{from, to};
    }
    /**
     * Returns 0 unless the limit is enabled; the option is read as a string and parsed.
     */
    private static int getMaxNonMatching(Primer3Options options) {
        int maxNonMatching = 0;
        if((Boolean)options.getValue("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE")) {
            maxNonMatching = Integer.parseInt(options.getValueAsString("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES"));
        }
        return maxNonMatching;
    }
    /**
     * Returns three sets of binding matches for left, right and probe. A set is null when that
     * input is null or empty, and empty when the input matches nowhere. Progress is weighted 1 for
     * each searched side, 0.1 for an unused side, and 2 for a probe, which is searched on both
     * strands. Left, right and probe with only left and right used give weights 1, 1 and 0.1.
     */
    private static List<Set<PrimerSequenceUtilities.OligoMatch>> findBindingSites(List<String> sequences, TargetSequence targetSequence, ProgressListener progressListener, Primer3Options primer3Options) throws DocumentOperationException.Canceled {
        SequenceAnnotationInterval includedRegion = getIncludedRegion(primer3Options, targetSequence);
        int maxNonMatching = getMaxNonMatching(primer3Options);
        int[] limits = getMismatchLimits(primer3Options);
        int mismatchesFrom = limits[0];
        int mismatchesTo = limits[1];
        int targetTo = (targetSequence.getLength());

        if(includedRegion != null) {
            targetTo = includedRegion.getTo();
        }

        String leftSequenceStr = sequences.get(0) == null ? "" : sequences.get(0);
        String rightSequenceStr = sequences.get(1) == null ? "" : sequences.get(1);
        String probeSequenceStr = sequences.get(2) == null ? "" : sequences.get(2);

        //on circular sequences append the start so matches can wrap around the origin
        CharSequence target = targetSequence.getSequence();
        boolean circular = targetSequence.getDocument().isCircular();
        if (circular) {
            // The appended prefix lets matches run across the origin. With length 1000 and an
            // included region ending at 1030, 30 bases are appended; with no included region, 1000
            // % 1000 = 0 and nothing is appended.
            target = CharSequenceUtilities.concatenate(Arrays.asList(target, target.subSequence(0, targetTo % targetSequence.getLength())));
        }

        // The circular comparator is given the sequence length; linear targets use the default
        // comparator.
        PrimerSequenceUtilities.OligoMatchComparator comparator = circular ? new PrimerSequenceUtilities.OligoMatchComparator((Integer)targetSequence.getLength())
                : new PrimerSequenceUtilities.OligoMatchComparator();
        Set<PrimerSequenceUtilities.OligoMatch> leftMatches = null;
        Set<PrimerSequenceUtilities.OligoMatch> rightMatches = null;
        Set<PrimerSequenceUtilities.OligoMatch> probeMatches = null;
        double probeEmphasis = 2;
        double[] weights = new double[] {(leftSequenceStr.length() == 0 ? 0.1 : 1), (rightSequenceStr.length() == 0 ? 0.1 : 1), (probeSequenceStr.length() == 0 ? 0.1 : probeEmphasis)};
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, weights);
        compositeProgress.beginSubtask();
        if (leftSequenceStr.length() > 0) {
            //if the left does not match anywhere then this stays an empty set
            leftMatches = new TreeSet<PrimerSequenceUtilities.OligoMatch>(comparator);
            leftMatches.addAll(PrimerSequenceUtilities.findMatchingOligos(target, leftSequenceStr, maxNonMatching, mismatchesFrom, mismatchesTo, compositeProgress, true));
        }
        compositeProgress.beginSubtask();
        if (rightSequenceStr.length() > 0) {
            rightMatches = new TreeSet<PrimerSequenceUtilities.OligoMatch>(comparator);
            //search for the reverse complement, then turn the matches back into reverse-direction matches
            rightMatches.addAll(PrimerSequenceUtilities.findMatchingOligos(target, SequenceUtilities.reverseComplement(rightSequenceStr), maxNonMatching, mismatchesFrom, mismatchesTo, compositeProgress, true));
            for (PrimerSequenceUtilities.OligoMatch oligoMatch : rightMatches) {
                oligoMatch.interval = oligoMatch.interval.getReverse();
                oligoMatch.sequence = SequenceUtilities.reverseComplement(oligoMatch.sequence);
            }
        }
        compositeProgress.beginSubtask();
        if (probeSequenceStr.length() > 0) {
            CompositeProgressListener probeProgress = new CompositeProgressListener(compositeProgress, 2);
            probeMatches = new TreeSet<PrimerSequenceUtilities.OligoMatch>(comparator);
            //probes may bind in either direction
            probeProgress.beginSubtask();
            // Probes can bind either strand, so both orientations are searched and merged into one
            // set.
            probeMatches.addAll(PrimerSequenceUtilities.findMatchingOligos(target, probeSequenceStr, maxNonMatching, mismatchesFrom, mismatchesTo, probeProgress, true));
            TreeSet<PrimerSequenceUtilities.OligoMatch> probeMatchesReverse = new TreeSet<PrimerSequenceUtilities.OligoMatch>(comparator);
            probeProgress.beginSubtask();
            probeMatchesReverse.addAll(PrimerSequenceUtilities.findMatchingOligos(target, SequenceUtilities.reverseComplement(probeSequenceStr), maxNonMatching, mismatchesFrom, mismatchesTo, probeProgress, true));
            for (PrimerSequenceUtilities.OligoMatch oligoMatch : probeMatchesReverse) {
                oligoMatch.interval = oligoMatch.interval.getReverse();
                oligoMatch.sequence = SequenceUtilities.reverseComplement(oligoMatch.sequence);
            }
            probeMatches.addAll(probeMatchesReverse);
        }

        List<Set<PrimerSequenceUtilities.OligoMatch>> toReturn = Arrays.<Set<PrimerSequenceUtilities.OligoMatch>>asList(leftMatches, rightMatches, probeMatches);
        for (Set<PrimerSequenceUtilities.OligoMatch> bindingMatches : toReturn) {
            if (bindingMatches != null) {
                //drop matches that lie outside the included region
                List<PrimerSequenceUtilities.OligoMatch> alternativeLeftMatches = new ArrayList<PrimerSequenceUtilities.OligoMatch>();
                for (PrimerSequenceUtilities.OligoMatch leftMatch : bindingMatches) {
                    if (includedRegion != null && !includedRegion.contains(leftMatch.interval)) {
                        alternativeLeftMatches.add(leftMatch);
                    }
                }
                bindingMatches.removeAll(alternativeLeftMatches);
            }
        }
        progressListener.setProgress(1.0);
        return toReturn;
    }


    /**
     * Runs the Primer3 executable once, with input built by Primer3Options.buildInput sent on
     * stdin. Standard output lines are joined with newlines and returned. Standard error lines
     * lose the "command: " prefix and are joined the same way; any error text of more than one
     * non-blank character fails the call. A process killed by the host becomes a cancellation.
     */
    private static String runPrimer3(List<CharSequence> sequenceTexts, Primer3Options primer3Options, ProgressListener progressListener) throws DocumentOperationException {
        File primer3Path = getPrimer3Executable();
        try {
            if (!primer3Path.exists()) {
                throw new DocumentOperationException("Primer3 could not be found:\n" + primer3Path.getCanonicalPath());
            }
            StringBuilder inputBuilder = new StringBuilder();
            inputBuilder.append(primer3Options.buildInput(sequenceTexts));
            String primer3Command = primer3Path.getCanonicalPath();
            CompositeProgressListener totalProgress = new CompositeProgressListener(progressListener, 1);

            final StringBuilder stdout = new StringBuilder();
            final StringBuilder stderr = new StringBuilder();
            final String prefix = primer3Command + ": ";
            Execution.OutputListener outputListener = new Execution.OutputListener() {

                public void stdoutWritten(String line) {
                    if(stdout.length() != 0) {
                        stdout.append("\n");
                    }
                    stdout.append(line);
                }

                public void stderrWritten(String line) {
                    if(line.startsWith(prefix)) {
                        line = line.substring(prefix.length());
                    }
                    if(stderr.length() != 0) {
                        stderr.append("\n");
                    }
                    stderr.append(line);
                }
            };
            Execution execution = new Execution(new String[]{primer3Command}, totalProgress, outputListener, inputBuilder.toString(), false);
            execution.execute();
            if (execution.wasKilledByGeneious()) {
                throw new DocumentOperationException.Canceled();
            }
            String resultText = stderr.toString();
            // One stray character on standard error is tolerated; anything longer is reported as a
            // Primer3 error.
            if (resultText.trim().length() > 1) {
                throw new DocumentOperationException("Primer3 returned an error:\n" + resultText);
            }

            return  stdout.toString();
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage());
        } catch (InterruptedException e) {
            throw new DocumentOperationException(e.getMessage());
        }
    }

    /**
     * Picks the executable name for the current platform and finds it as a class resource next to
     * this class. In the resource path only "%20" is decoded, to a space.
     */
    private static File getPrimer3Executable() throws DocumentOperationException {
        String fileName;
        Utils.Platform platform = PlatformUtils.current();
        switch(platform) {
            case MACINTOSH:
                fileName = "primer3_core_mac";
                break;
            case WINDOWS:
                fileName = "primer3.exe";
                break;
            case LINUX:
                fileName = "primer3_core_linux";
                break;
            case SOLARIS_X86:
                fileName = "primer3_core_solaris_x86";
                break;
            default:
                throw new DocumentOperationException("Primer3 executable is not available for this operating system");
        }
        URL primer3URL = PrimerAnnotationGenerator.class.getResource(fileName);
        if(primer3URL != null) {
            return new File(primer3URL.getFile().replace("%20", " "));
        }
        // A missing resource fails here; runPrimer3 still checks that the file exists before
        // running it.
        throw new DocumentOperationException("Unable to find Primer3 executable");
    }

    /**
     * Primer3 warnings with exactly this text are ignored by checkPrimer3Errors.
     */
    private static final List<String> ignoredWarnings = new ArrayList<String>();
    static {
        ignoredWarnings.add("Non-default inside penalty or outside penalty has no effect when number of targets is 0");
        ignoredWarnings.add("Unrecognized base in input sequence");
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        // Options requested by the host are built without dialogs.
        return createOptions(false, annotatedDocuments, selectionRange);
    }

    /**
     * Builds Primer3Options for the selection. An alignment whose first row is not nucleotide is
     * rejected, and a pure alignment document, not also a sequence, is passed on so the options
     * can work with its rows.
     */
    public Options createOptions(boolean showDialogs, AnnotatedPluginDocument[] annotatedDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        if (DocumentType.isAlignment(annotatedDocuments[0])) {//alignment
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();
            if (SequenceType.NUCLEOTIDE != SequenceUtilities.getSequenceType(alignment.getSequence(0))) {
                throw new DocumentOperationException("Primers can only be designed on nucleotide sequences or alignments");
            }
        }
        AnnotatedPluginDocument alignment = null;
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument pluginDocument = annotatedDocument.getDocumentOrNull();
            if (DocumentType.isAlignment(pluginDocument) && !DocumentType.isSequence(pluginDocument)) {
                // An alignment is expected only as the single selected document.
                assert annotatedDocuments.length == 1;
                alignment = annotatedDocument;
            }
        }
        List<TargetSequence> seqWrappers = toSequenceWrappers(annotatedDocuments);
        return new Primer3Options(Primer3Options.class, selectionRange, seqWrappers, showDialogs, alignment);
    }

    /**
     * Group name shared by the oligos of one candidate. For example, index 2 and URN U give
     * "PrimerPlugin Group2_U".
     */
    private static String annotationGroupName(URN urn, int from) {
        return "PrimerPlugin Group" + from + "_" + urn.toString();
    }

    /**
     * Finds where the entered (possibly degenerate) primers and probe bind on the target and runs Primer3 on each
     * valid combination of binding sites to determine their characteristics.
     */
    static PrimerDesignResult designPrimers(TargetSequence targetSequence, ProgressListener progressListener, Primer3Options primer3Options) throws DocumentOperationException {
        // An input counts as used only when its text is non-empty.
        boolean usesLeftInput = primer3Options.getValueAsString("PRIMER_LEFT_INPUT") != null  && primer3Options.getValueAsString("PRIMER_LEFT_INPUT").length() > 0;
        boolean usesRightInput = primer3Options.getValueAsString("PRIMER_RIGHT_INPUT") != null  && primer3Options.getValueAsString("PRIMER_RIGHT_INPUT").length() > 0;
        boolean usesProbeInput = primer3Options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT") != null  && primer3Options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT").length() > 0;

        final TargetSequence leftTarget = primer3Options.getLeftTarget();
        final TargetSequence rightTarget = primer3Options.getRightTarget();
        final TargetSequence probeTarget = primer3Options.getProbeTarget();
        // Slot names come from the chosen saved targets. A null name later falls back to a
        // generated name in toAnnotationLists.
        List<String> targetNames = Arrays.asList(leftTarget == null ? null : leftTarget.getName(),
                                                            rightTarget == null ? null : rightTarget.getName(),
                                                            probeTarget == null ? null : probeTarget.getName());
        setPrimerTask(primer3Options);
        List<String> degeneratePrimerSequences = Arrays.asList(
                primer3Options.getValueAsString("PRIMER_LEFT_INPUT"),
                primer3Options.getValueAsString("PRIMER_RIGHT_INPUT"),
                primer3Options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT"));

        // The binding search is weighted by target length against a fixed 5 for the Primer3 runs.
        // For example, a 150000-base target gives 0.5 against 5.
        double[] weights = new double[]{(double)(targetSequence.getLength()) * 1 / 300000, 5};
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, weights);
        // setProgress returns true when the user has cancelled.
        if (compositeProgressListener.setProgress(0)) {
            throw new DocumentOperationException.Canceled();
        }

        compositeProgressListener.beginSubtask();
        List<Set<PrimerSequenceUtilities.OligoMatch>> bindingSites = findBindingSites(degeneratePrimerSequences, targetSequence, compositeProgressListener, primer3Options);

        String errorMessage = describeMissingBindings(bindingSites);
        if (errorMessage != null) {
            return PrimerDesignResult.withErrors(Collections.singletonList(errorMessage));
        }

        // Each tuple holds one binding site for each used slot and null for unused slots;
        // combineBindingSites reports through NoValidTuplesException when no valid tuple exists.
        List<List<PrimerSequenceUtilities.OligoMatch>> tuples;//each tuple is left, right, probe; missing entries are null
        try {
            tuples = combineBindingSites(bindingSites, targetSequence, primer3Options);
        } catch (NoValidTuplesException e) {
            return PrimerDesignResult.withErrors(Collections.singletonList(e.getMessage()));
        }
        List<PrimerCandidate> primerCandidates = new ArrayList<PrimerCandidate>();

        compositeProgressListener.beginSubtask();
        int tuplesDone = 0;
        for(final List<PrimerSequenceUtilities.OligoMatch> tuple : tuples) {
            if(compositeProgressListener.setProgress(tuplesDone, tuples.size())) {
                throw new DocumentOperationException.Canceled();
            }
            try {
                // Gives designBatch the sequence each site matched on the target, which may differ
                // from the entered degenerate oligo; unused slots stay null, and designBatch skips
                // them.
                List<CharSequence> primerDesignInput = new TransformedList<PrimerSequenceUtilities.OligoMatch, CharSequence>(tuple, new Transform<PrimerSequenceUtilities.OligoMatch, CharSequence>() {

                @Override
                public CharSequence transform(PrimerSequenceUtilities.OligoMatch input) {
                    return input == null ? null : input.sequence;
                }
                });
                List<SequenceAnnotationInterval> intervals = Arrays.asList(usesLeftInput ? tuple.get(0).interval : null,
                        usesRightInput ? tuple.get(1).interval : null,
                        usesProbeInput ? tuple.get(2).interval : null);
                int maxRunsOfPrimer3 = UserEditablePreferences.getIntSettingIfNotPresent("PrimerAnnotationGenerator.maxRunsOfPrimer3", 50);
                OligoResult designResult = PrimerAnnotationGenerator.designBatch(primerDesignInput, primer3Options.getSaltOptions(), maxRunsOfPrimer3);
                //with both a left and a right primer, set the PCR product size
                if(usesLeftInput && usesRightInput) {
                    // The real product size is measured on the target between the two binding
                    // intervals and replaces anything from the built template.
                    designResult.getExtraMap().put(QualifierKeys.PRODUCT_SIZE, PrimerSequenceUtilities.getUngappedSpan(targetSequence.getDocument(),
                            intervals.get(0),
                            intervals.get(1)) * 1.0 + "");
                }
                addOligoQualifiers(primer3Options.getLeftTarget(), designResult.getOligoMaps().get(0));
                addOligoQualifiers(primer3Options.getRightTarget(), designResult.getOligoMaps().get(1));
                addOligoQualifiers(primer3Options.getProbeTarget(), designResult.getOligoMaps().get(2));
                // COUNT is set to the size of the match's score collection, for each slot that has
                // a match.
                for(int i=0; i < 3; i++) {
                    if(tuple.get(i) != null) {
                        designResult.getOligoMaps().get(i).put(QualifierKeys.COUNT, tuple.get(i).score.size() + "");
                    }
                }
                primerCandidates.add(new PrimerCandidate(targetSequence, intervals, targetNames, designResult));
            } catch (Primer3WarningOrErrorException e) {
                // A Primer3 failure on any tuple ends the whole target with one error result;
                // tuples already done are discarded.
                return PrimerDesignResult.withErrors(Collections.singletonList("Primer3 gave the following error message for characteristic determining target "+targetSequence.getName()+" and primers "+tuple + ":\n" + e.getMessage()));


            } catch (Primer3NoResultsException e) {
                return PrimerDesignResult.withErrors(Collections.singletonList("Primer3 was unable to determine characteristics on " + tuple + ": " + e.getMessage()));
            }
            tuplesDone++;
        }
        compositeProgressListener.setComplete();
        return PrimerDesignResult.withOligos(primerCandidates);
    }

    /**
     * Returns an english description of any sites that don't bind anywhere.
     * Returns null if everything is ok
     * @param bindingSites
     * @return
     */
    private static String describeMissingBindings(List<Set<PrimerSequenceUtilities.OligoMatch>> bindingSites) {
        // Null sets are inputs that were not used and are ignored; only empty sets count. A lone
        // empty reverse set gives "Reverse primer does not match target sequence". Several names
        // are joined by humanJoin with "do".
        List<String> mismatches = new ArrayList<String>();
        if(bindingSites.get(0) != null && bindingSites.get(0).isEmpty()) {
            mismatches.add("forward primer");
        }
        if(bindingSites.get(1) != null && bindingSites.get(1).isEmpty()) {
            mismatches.add("reverse primer");
        }
        if(bindingSites.get(2) != null && bindingSites.get(2).isEmpty()) {
            mismatches.add("probe");
        }
        if(!mismatches.isEmpty()) {
            String mismatchListHasHave = StringUtilities.humanJoin(mismatches) + (mismatches.size()  > 1 ? " do" : " does") + " not match target sequence";
            return mismatchListHasHave.substring(0, 1).toUpperCase() + mismatchListHasHave.substring(1);//capitalise
        }
        return null;
    }

    /**
     * Turns binding sites into tuples for Primer3. With both left and right used, it tries every
     * left × right pair and keeps those that pass four checks in order: facing, surrounding the
     * target, product size, and containing a probe when a probe is used. Each flag records whether
     * no pair got past that check, and the first such flag that is still true picks the error.
     * With only one of left and right used, each of its matches is a tuple on its own.
     */
    private static List<List<PrimerSequenceUtilities.OligoMatch>> combineBindingSites(List<Set<PrimerSequenceUtilities.OligoMatch>> bindingSites, TargetSequence targetSequence, Primer3Options primer3Options) throws NoValidTuplesException {
        List<List<PrimerSequenceUtilities.OligoMatch>> toReturn = new ArrayList<List<PrimerSequenceUtilities.OligoMatch>>();
        boolean usesLeftInput = bindingSites.get(0) != null;
        boolean usesRightInput = bindingSites.get(1) != null;
        boolean usesProbeInput = bindingSites.get(2) != null;
        if(targetSequence.getLength() == 0) {
            throw new NoValidTuplesException("Target was 0 length");
        }
        boolean isCircular = targetSequence.getDocument().isCircular();
        int seqLength = targetSequence.getLength();

        boolean targetEnabled = (Boolean)primer3Options.getValue("TARGET_ENABLE");
        boolean productSizeEnabled = (Boolean)primer3Options.getValue("PRIMER_PRODUCT_SIZE_RANGE_ENABLE");
        SequenceAnnotationInterval target = !targetEnabled
                ? null
                : IterationUtils.clip(PrimerSequenceUtilities.parseInterval("TARGET", primer3Options, seqLength), targetSequence.getDocument());
        SequenceAnnotationInterval productSizeRange = !productSizeEnabled
                ? null
                : IterationUtils.clip(PrimerSequenceUtilities.parseInterval("PRIMER_PRODUCT_SIZE_RANGE", primer3Options, seqLength), targetSequence.getDocument());

        boolean pairsNotFacing = true;
        boolean pairsDontSurround = true;
        boolean pairsDontMeetProductSizeRange = true;
        boolean probeNotFound = usesProbeInput;
        if(usesLeftInput && usesRightInput) {
            for(PrimerSequenceUtilities.OligoMatch left : bindingSites.get(0)) {
                for(PrimerSequenceUtilities.OligoMatch right : bindingSites.get(1)) {
                    SequenceAnnotationInterval toCheck = right.interval;
                    if(isCircular) {
                        // On a circular target, a right match that starts before the left is moved
                        // past the origin. With length 1000, a from of 30 becomes 1030, so the
                        // pair is measured across the origin.
                        if(right.interval.getFrom() < left.interval.getFrom()) {
                            toCheck = new SequenceAnnotationInterval(
                                    right.interval.getFrom() + seqLength,
                                    right.interval.getTo() + seqLength);
                        }
                    }

                    // Pairs for which IntervalUtils.overlaps gives false are skipped; the first
                    // pair that passes clears pairsNotFacing.
                    if(!IntervalUtils.overlaps(left.interval, toCheck)) {
                        continue;
                    }
                    pairsNotFacing = false;
                    // The region strictly between the primers: one past the left end to one before
                    // the right end. A target, when set, must fit inside it.
                    SequenceAnnotationInterval innerInterval = new SequenceAnnotationInterval(
                            left.interval.getTo() + 1,
                            toCheck.getTo() - 1);
                    if(target != null && !innerInterval.contains(target)) {
                        continue;
                    }
                    pairsDontSurround = false;
                    if(productSizeRange != null &&
                            !productSizeRange.contains(PrimerSequenceUtilities.getUngappedSpan(targetSequence.getDocument(), left.interval, toCheck))) {
                        continue;
                    }
                    pairsDontMeetProductSizeRange = false;
                    if(usesProbeInput) {
                        //iterate over all of the possible probes
                        for(PrimerSequenceUtilities.OligoMatch probe : bindingSites.get(2)) {
                            // Every probe inside the product makes its own tuple, so one pair can
                            // give several tuples.
                            if(innerInterval.contains(probe.interval)) {
                                probeNotFound = false;
                                toReturn.add(Arrays.asList(left, right, probe));
                            }
                        }
                    }
                    else {
                        //no probe check
                        toReturn.add(Arrays.asList(left, right, null));
                    }
                }
            }
        }
        else {
            //only one oligo type is used: each of its matches is a tuple on its own
            int indexToUse = usesLeftInput ? 0 : (usesRightInput ? 1 : 2);
            for(PrimerSequenceUtilities.OligoMatch present : bindingSites.get(indexToUse)) {
                PrimerSequenceUtilities.OligoMatch[] thisList = new PrimerSequenceUtilities.OligoMatch[3];
                thisList[indexToUse] = present;
                toReturn.add(Arrays.asList(thisList));
            }
        }
        // The message names the earliest check that no pair passed. "Unknown reason" stays only if
        // every check was passed by some pair.
        if(toReturn.size() == 0) {
            String error = "Unknown reason";
            if(pairsNotFacing) {
                error = "Pairs of primers were found, but none were facing each other";
            }
            else if(pairsDontSurround) {
                error = "Pairs of primers were found, but didn't surround the target region specified";
            }
            else if(pairsDontMeetProductSizeRange) {
                error = "Pairs of primers were found, but none matched the specified product size range";
            }
            else if(probeNotFound) {
                error = "Pairs of primers were found, but the specified DNA probe was not inside any of the products.";
            }
            else if(bindingSites.get(0).isEmpty() && bindingSites.get(1).isEmpty() && bindingSites.get(2).isEmpty()) {
                error = "No primers were found";
            }
            throw new NoValidTuplesException(error);
        }
        return toReturn;
    }

    /**
     * Carries the reason no tuple was valid; designPrimers turns the message into an error result.
     */
    public static class NoValidTuplesException extends Exception {
        public NoValidTuplesException(String message) {
            super(message);
        }
    }

    /**
     * Designs new primers on the target sequence with a single run of Primer3.
     */
    static PrimerDesignResult designSingleTarget(TargetSequence targetSequence, Primer3Options primer3Options) throws DocumentOperationException {
        // The Primer3 task is set from the enabled types before the length check and the run.
        setPrimerTask(primer3Options);
        if(targetSequence.getLength() < primer3Options.getMinimumLength()) {
            return PrimerDesignResult.withErrors(
                Collections.singletonList("Target " + targetSequence.getDocument().getName() + " is shorter than the combined primer "+(primer3Options.isProbeEnabled() ?  "and probe " : "")+" minimum length."));
        }
        // Any U or u becomes T or t, so RNA targets are given to Primer3 as DNA.
        String primerDesignInput = targetSequence.getSequence().toString().replace('u', 't').replace('U', 'T');
        String rawOutput = runPrimer3(Collections.<CharSequence>singletonList(primerDesignInput), primer3Options, ProgressListener.EMPTY);
        // Only the first record is used, since one target sequence was sent.
        Primer3Options childOptions = parseOptionsBatch(rawOutput, primer3Options, Collections.singletonList(targetSequence))[0];//pulls out all the designResult details from primer3
        try {
            // A warning or error becomes an error result here instead of being thrown.
            checkPrimer3Errors(childOptions);
        } catch (Primer3WarningOrErrorException e) {
            return PrimerDesignResult.withErrors(Collections.singletonList(e.getMessage()));
        }

        Map<PrimerCandidate, Integer> results = collectUniquePrimers(targetSequence, primer3Options, childOptions);
        if (results.size() == 0) {
            String reason = childOptions.describeEnabledPrimers(childOptions.isLeftEnabled(), childOptions.isRightEnabled(), childOptions.isProbeEnabled());
            // An empty reason gives an error result with no messages; reportDesignResults counts
            // it as a failure but writes no details for it.
            if (reason == null || reason.equals("")) {
                return PrimerDesignResult.withErrors(Collections.<String>emptyList());
            }
            return PrimerDesignResult.withErrors(Collections.singletonList(reason));
        }
        else {
            return PrimerDesignResult.withOligos(new ArrayList<PrimerCandidate>(results.keySet()));
        }
    }

    /**
     * Outcome of one target: the factories set either the error list or the oligo list, never
     * both. hasOligos tests only whether the oligo list is set, so withOligos on an empty list
     * still counts as a success.
     */
    public static class PrimerDesignResult {
        private List<String> errors;
        private List<PrimerCandidate> oligos;

        private PrimerDesignResult() {}

        public static PrimerDesignResult withErrors(List<String> errors) {
            PrimerDesignResult result = new PrimerDesignResult();
            result.errors = errors;
            return result;
        }

        public static PrimerDesignResult withOligos(List<PrimerCandidate> oligos) {
            PrimerDesignResult result = new PrimerDesignResult();
            // Callers get a read-only view; the list passed in is not copied.
            result.oligos = Collections.unmodifiableList(oligos);
            return result;
        }

        public List<String> getErrors() {
            return errors;
        }

        public List<PrimerCandidate> getOligos() {
            return oligos;
        }

        public boolean hasOligos() {
            return oligos != null;
        }
    }

    /**
     *
     * @param options Tells us which primers we are interested in, for describing warnings
     * @throws com.nordedex.plugins.primerDesign.Primer3WarningOrErrorException
     */
    static void checkPrimer3Errors(Primer3Options options) throws Primer3WarningOrErrorException {
        boolean usesLeftInput = options.isLeftEnabled();
        boolean usesRightInput = options.isRightEnabled();
        boolean usesProbeInput = options.isProbeEnabled();
        // A warning counts only if it is not in ignoredWarnings and is not blank or "null". The
        // exception then describes the enabled primers and not the warning text. The warning is
        // checked before any error.
        if (options.getValueAsString("PRIMER_WARNING").length() > 0) {
            String warning = options.getValueAsString("PRIMER_WARNING");
            if(!ignoredWarnings.contains(warning) && warning != null && !warning.equals("") && !warning.matches("\\s+") && !warning.equals("null")) {
                throw new Primer3WarningOrErrorException(true, options.describeEnabledPrimers(usesLeftInput, usesRightInput, usesProbeInput));
            }
        }
        if (options.getValueAsString("PRIMER_ERROR").length() > 0) {
            throw new Primer3WarningOrErrorException(false, options.getValueAsString("PRIMER_ERROR"));
        }
    }

    /**
     * Converts each candidate into a three-slot list of left, right and probe annotations, with
     * null for slots that have no interval. Unnamed slots get a generated description, with an
     * index prefix when there is more than one candidate. Pair values such as product size go only
     * to the left and right annotations. The group name joins the target URN with the candidate's
     * position i, so one candidate's oligos share a group.
     */
    public static List<List<SequenceAnnotation>> toAnnotationLists(Collection<PrimerCandidate> candidates) {
        List<List<SequenceAnnotation>> toReturn = new ArrayList<List<SequenceAnnotation>>();
        int i = 0;
        for(PrimerCandidate candidate : candidates) {
            List<SequenceAnnotation> byKey = Arrays.<SequenceAnnotation>asList(null, null, null);
            for(int type=0; type < 3; type++) {
                if(candidate.getIntervals().get(type) == null) {
                    continue;
                }
                String name;
                List<String> names = candidate.getNames();
                if(names == null || names.get(type) == null) {
                    name = (candidates.size() > 1 ? IterationUtils.indexPrefix(i) : "")
                        + PrimerSequenceUtilities.getPrimerDescription(
                            primerTypeName(type)
                        );
                }
                else {
                    name = names.get(type);
                }
                SequenceAnnotation primerBindAnnotation = new SequenceAnnotation(name, primerBindType(type), candidate.getIntervals().get(type));
                // Each slot that has an interval must also have an oligo map in the result.
                for(Map.Entry<String, String> entry : candidate.getResult().getOligoMaps().get(type).entrySet()) {
                    primerBindAnnotation.addQualifier(entry.getKey(), entry.getValue());
                }
                if(primerTypeName(type).equals("_LEFT") || primerTypeName(type).equals("_RIGHT")){
                    for(Map.Entry<String, String> extraQ : candidate.getResult().getExtraMap().entrySet()) {
                        primerBindAnnotation.addQualifier(extraQ.getKey(), extraQ.getValue());
                    }
                }
                if(candidate.getTarget() != null) {
                    primerBindAnnotation.setQualifier("annotation group", annotationGroupName(candidate.getTarget().getAnnotatedDocument().getURN(), i));    
                }
                byKey.set(type, primerBindAnnotation);
            }
            toReturn.add(byKey);
            i++;
        }
        return toReturn;
    }
    /**
     * Three-slot annotation list for one candidate; the list has no index prefix, since it holds
     * only one candidate.
     */
    public static List<SequenceAnnotation> annotationsFor(PrimerCandidate candidate) {
        return toAnnotationLists(Collections.singletonList(candidate)).get(0);
    }


    /**
     * Moves every interval that starts beyond roundGreaterThan back by that amount, changing the
     * list in place. With length 1000, 1005..1025 becomes 5..25, while an interval starting at or
     * before 1000 is left alone. Null slots are skipped.
     */
    public static void shiftIntervals(List<SequenceAnnotationInterval> toShift, int roundGreaterThan) {
        for(int i=0, toShiftSize = toShift.size(); i < toShiftSize; i++) {
            SequenceAnnotationInterval interval = toShift.get(i);
            if(interval != null && interval.getMinimumIndex() > roundGreaterThan) {
                toShift.set(i, new SequenceAnnotationInterval(interval.getFrom() - roundGreaterThan, interval.getTo() - roundGreaterThan));
            }
        }
    }
    /**
     * Collects the distinct primer sets found by Primer3, up to the number of results requested,
     * mapped to their index in the Primer3 output.
     *
     * @param targetSequence
     * @param primer3Options
     * @param optionsWithResult
     * @return
     */
    static Map<PrimerCandidate, Integer> collectUniquePrimers(TargetSequence targetSequence, Primer3Options primer3Options, Primer3Options optionsWithResult) {
        boolean usesLeft = optionsWithResult.hasPrimerType("_LEFT");
        boolean usesRight = optionsWithResult.hasPrimerType("_RIGHT");
        boolean usesInternal = optionsWithResult.hasPrimerType("_INTERNAL_OLIGO");
        int maxOptions = Integer.parseInt(primer3Options.getValueAsString("PRIMER_NUM_RETURN"));
        LinkedHashMap<PrimerCandidate, Integer> primers = new LinkedHashMap<PrimerCandidate, Integer>();
        HashSet<List<SequenceAnnotationInterval>> alreadySeen = new HashSet<List<SequenceAnnotationInterval>>();
        for(int i=0; i < optionsWithResult.getPrimerCount(); i++) {
            List<SequenceAnnotationInterval> actualDirectionIntervals = Arrays.<SequenceAnnotationInterval>asList(usesLeft ? parseInterval("_LEFT", optionsWithResult, i) : null,
                    usesRight ? parseInterval("_RIGHT", optionsWithResult, i) : null,
                    usesInternal ? parseInterval("_INTERNAL_OLIGO", optionsWithResult, i) : null);
            // On circular targets, positions past the end are shifted back before the duplicate
            // check, so a set found on the wrapped copy matches the same set at its true position.
            if(targetSequence != null && targetSequence.getDocument().isCircular()) {
                shiftIntervals(actualDirectionIntervals, targetSequence.getLength());
            }
            // The loop keeps going past the limit but adds nothing more; duplicates of the
            // interval triple are skipped.
            if(alreadySeen.contains(actualDirectionIntervals) || primers.size() >= maxOptions) {
                continue;
            }
            alreadySeen.add(actualDirectionIntervals);
            Map<String, String> leftValues = usesLeft ? getPrimer3Characteristics("_LEFT", optionsWithResult, i) : null;
            Map<String, String> rightValues = usesRight ? getPrimer3Characteristics("_RIGHT", optionsWithResult, i) : null;
            Map<String, String> internalValues = usesInternal ? getPrimer3Characteristics("_INTERNAL_OLIGO", optionsWithResult, i) : null;
            // Pair values exist only when both primers were designed; getPairCharacteristics
            // throws if Primer3 gave no pair.
            Map<String, String> extraValues = (usesLeft && usesRight) ? getPairCharacteristics(optionsWithResult, i) : null;
            OligoResult result = new OligoResult(Arrays.asList(leftValues, rightValues, internalValues), extraValues);
            PrimerCandidate option = new PrimerCandidate(targetSequence, actualDirectionIntervals, null, result);
            primers.put(option, i);
        }
        return primers;
    }

    /**
     * Maps slot 0, 1 and 2 to the Primer3 field suffixes; primerTypeIndex below is its inverse.
     */
    static String primerTypeName(int primerIndex) {
        if(primerIndex < 0 || primerIndex > 2) {
            throw new IllegalArgumentException("Cant have position "+primerIndex);
        }
        return primerIndex == 0 ? "_LEFT" : (primerIndex == 1 ? "_RIGHT" : "_INTERNAL_OLIGO");
    }
    static int primerTypeIndex(String primerType) {
        if(primerType.equals("_LEFT")) {
            return 0;
        }
        if(primerType.equals("_RIGHT")) {
            return 1;
        }
        if(primerType.equals("_INTERNAL_OLIGO")) {
            return 2;
        }
        throw new IllegalArgumentException("unrecognised type \""+primerType+"\"");
    }
    /**
     * Annotation type for each slot; invertPrimers swaps the first two.
     */
    static String primerBindType(int primerIndex) {
        if(primerIndex < 0 || primerIndex > 2) {
            throw new IllegalArgumentException("Cant have position "+primerIndex);
        }
        return primerIndex == 0 ? "primer_bind" : (primerIndex == 1 ? "primer_bind_reverse" : "DNA probe bind");
    }

    /**
     * Chooses the Primer3 task from the enabled types: both primers, with or without a probe, one
     * primer alone, or the probe alone. With nothing enabled, the existing task is left unchanged.
     */
    static void setPrimerTask(Primer3Options options) {
        boolean usesProbeInput = options.isProbeEnabled();
        boolean usesLeftInput = options.isLeftEnabled();
        boolean usesRightInput = options.isRightEnabled();
        if (usesLeftInput && usesRightInput) {
            if (usesProbeInput) {
                options.setValue("PRIMER_TASK", "pick_pcr_primers_and_hyb_probe");
            }
            else {
                options.setValue("PRIMER_TASK", "pick_pcr_primers");
            }
        }
        else if (usesLeftInput) {
            options.setValue("PRIMER_TASK", "pick_left_only");
        }
        else if (usesRightInput) {
            options.setValue("PRIMER_TASK", "pick_right_only");
        }
        else if (usesProbeInput) {
            options.setValue("PRIMER_TASK", "pick_hyb_probe_only");
        }
    }
    /**
     * Reads one oligo's values for result i into an ordered map. GC content and the
     * self-complementarity scores get one decimal and Tm gets two. The salt values are read back
     * from the options. The sequence is upper-cased, and DEGENERACY is added only when it has more
     * than one variant.
     */
    public static Map<String, String> getPrimer3Characteristics(String type, Primer3Options options, int i) {
        LinkedHashMap<String, String> characteristics = new LinkedHashMap<String, String>();
        characteristics.put("created by", "primer3");
        characteristics.put(QualifierKeys.GC_PERCENT, String.format("%.1f", Double.valueOf(options.getPrimerField(type, "PRIMER&#_GC_PERCENT", i))));
        characteristics.put(QualifierKeys.TM, String.format("%.2f", Double.valueOf(options.getPrimerField(type, "PRIMER&#_TM", i))));
        characteristics.put(QualifierKeys.SELF_ANY, String.format("%.1f", Double.valueOf(options.getPrimerField(type, "PRIMER&#_SELF_ANY", i))));
        characteristics.put(QualifierKeys.SELF_END, String.format("%.1f", Double.valueOf(options.getPrimerField(type, "PRIMER&#_SELF_END", i))));
        characteristics.put(QualifierKeys.SALT_NA, String.format("%.1f", Double.valueOf(options.getPrimerField(type, "saltConcentration." + SaltConcentrationOptions.SODIUM_KEY, i))));
        characteristics.put(QualifierKeys.SALT_MG, String.format("%.1f", Double.valueOf(options.getPrimerField(type, "saltConcentration." + SaltConcentrationOptions.MAGNESIUM_KEY, i))));
        characteristics.put(QualifierKeys.SALT_DNTP, String.format("%.1f", Double.valueOf(options.getPrimerField(type, "saltConcentration." + SaltConcentrationOptions.DNTP_KEY, i))));
        String sequence = options.getPrimerField(type, "PRIMER&#_SEQUENCE", i);
        sequence = sequence.toUpperCase();
        characteristics.put(QualifierKeys.SEQUENCE, sequence);
        int bindingSiteDegeneracy = PrimerSequenceUtilities.countCombinations(sequence);
        if(bindingSiteDegeneracy > 1) {
            characteristics.put(QualifierKeys.DEGENERACY, "" + bindingSiteDegeneracy);
        }
        return characteristics;
    }

    /**
     * Pair values exist only when the pair penalty field for result i is non-empty. Product size
     * is parsed as a double, so 250 is stored as "250.0". The Tm difference is absolute: 60.12 and
     * 58.50 give "1.62".
     */
    public static Map<String, String> getPairCharacteristics(Primer3Options options, int i) {
        boolean pairsExist = options.getPrimerField("_PAIR", "PRIMER&_PENALTY#", i).length() != 0;

        if (pairsExist) {
            LinkedHashMap<String, String> characteristics = new LinkedHashMap<String, String>();
            characteristics.put(QualifierKeys.PRODUCT_SIZE, Double.parseDouble(options.getPrimerField("_PAIR", "PRIMER_PRODUCT_SIZE#", i)) + "");
            characteristics.put(QualifierKeys.PAIR_COMPL_ANY, String.format("%.1f", Double.valueOf(options.getPrimerField("_PAIR", "PRIMER_PAIR#_COMPL_ANY", i))));
            characteristics.put(QualifierKeys.PAIR_COMPL_END, String.format("%.1f", Double.valueOf(options.getPrimerField("_PAIR", "PRIMER_PAIR#_COMPL_END", i))));

            double forwardTm = Double.parseDouble(options.getPrimerField("_LEFT", "PRIMER&#_TM", i));
            double reverseTm = Double.parseDouble(options.getPrimerField("_RIGHT", "PRIMER&#_TM", i));
            characteristics.put(QualifierKeys.TM_DIFFERENCE, "" + String.format("%.2f", Math.abs(forwardTm - reverseTm)));
            return characteristics;
        }
        else {
            throw new IllegalArgumentException("The output for this result doesn't have pairs. Should not be attempting to get pair characteristics");
        }
    }
    /**
     * Primer3 reports a position as "start,length". For left and internal oligos, start is the
     * leftmost base, so "200,20" gives 200..219. For right primers, start is the rightmost base
     * and the interval runs back to 181. A missing field gives null.
     */
    static SequenceAnnotationInterval parseInterval(String type, Primer3Options options, int i) {
        String intervalString = options.getPrimerField(type, "PRIMER&#", i);
        if (intervalString == null || intervalString.equals("")) {
            return null;
        }
        String[] parts = intervalString.split(",");
        int startIndex = Integer.parseInt(parts[0]);
        int length = Integer.parseInt(parts[1]);


        int endIndex;
        if (type.equals("_RIGHT")) {
            //right primers extend leftwards from their reported start
            endIndex = startIndex - length + 1;
        }
        else {
            endIndex = startIndex + length - 1;
        }
        return new SequenceAnnotationInterval(startIndex, endIndex);
    }

    /**
     * Summarises the outcome over all targets and returns whether annotations should be added.
     * With every target failed, it shows an information dialog and returns true. With some failed,
     * it asks Yes/No when dialogs are allowed and otherwise returns true. Dialogs are suppressed
     * in tests.
     */
    static boolean reportDesignResults(Map<TargetSequence, PrimerDesignResult> designResults, Primer3Options primer3Options) {
        boolean usesLeftPrimer = primer3Options.isLeftEnabled();
        boolean usesRightPrimer = primer3Options.isRightEnabled();
        int numFailures = 0;
        for(Map.Entry<TargetSequence, PrimerDesignResult> result : designResults.entrySet()) {
            if(!result.getValue().hasOligos()) {
                numFailures++;
            }
        }
        int numTargets = designResults.size();
        boolean plural = numTargets > 1;
        String primerDescription;
        if (!usesLeftPrimer && !usesRightPrimer) {
            primerDescription = "DNA probe";
        }
        else {
            if (primer3Options.isProbeEnabled()) {
                primerDescription = "primers and DNA probe";
            }
            else if (usesRightPrimer && usesLeftPrimer) {
                primerDescription = "primers";
            }
            else {
                primerDescription = "primer";
            }
        }
        // The article follows the wording: "primers" and "primers and DNA probe" give "these ...",
        // while "primer" and "DNA probe" give "this ...".
        String thisThese = primerDescription.contains("s") ? "these " + primerDescription : "this " + primerDescription;
        if(numFailures > 0) {
            StringBuilder message = new StringBuilder();
            String reasons = "<b><u>Reasons Primers Were Rejected";
            StringBuilder fullDetails = new StringBuilder();
            // Details are written for at most 100 failed targets, and each name is cut to 50
            // characters.
            int max = 100;
            int numReasonsWritten = 0;


            SortedMap<TargetSequence, PrimerDesignResult> sortedMap = new TreeMap<TargetSequence, PrimerDesignResult>(new Comparator<TargetSequence>() {
                @Override
                public int compare(TargetSequence o1, TargetSequence o2) {
                    // Sorts by natural order of target name, with a null target first.
                    return o1 == null ? (o2 == null ? 0 : -1) : (o2 == null ? 1 : NaturalOrder.compare(o1.getName(), o2.getName()));
                }
            });
            // Failures are listed in the sorted name order.
            sortedMap.putAll(designResults);

            for(Map.Entry<TargetSequence, PrimerDesignResult> target : sortedMap.entrySet()) {
                if(numReasonsWritten >= max) {
                    break;
                }
                if(!target.getValue().hasOligos()) {
                    List<String> reasonList = target.getValue().getErrors();
                    if(!reasonList.isEmpty()) {
                        String targetName = target.getKey().getName();
                        if(targetName.length() > 50) {
                            targetName = targetName.substring(0, 50);
                        }
                        fullDetails.append("<b>").append(targetName).append("</b>");
                        fullDetails.append("\n");
                        for(String reason : reasonList) {
                            fullDetails.append(reason).append("\n");
                        }
                        fullDetails.append("\n");
                    }
                    
                    numReasonsWritten++;
                }
            }
            if(numReasonsWritten >= max) {
                reasons += "(Showing first "+numReasonsWritten+" only)";
            }

            reasons += "</u></b>";
            reasons += "\n\n";
            fullDetails = new StringBuilder(reasons + fullDetails);
            // Every target failed; nothing can be annotated.
            if(numFailures == numTargets) {//every rejected
                String plusDescripton = "No Primers or Probes Found";
                String thisThese2 = primerDescription.contains("s") ? primerDescription + " were" : primerDescription + " was";
                message.append("No suitable ").append(thisThese2).append(" found in any of the sequences.");
                if(primer3Options.showsDialogs() && !TestGeneious.isRunningTest()) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, plusDescripton, null, Dialogs.DialogIcon.INFORMATION);
                    options.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(options, message.toString(), fullDetails.toString());
                }
                return true;
            }
            else {
                String plusDescripton = "No Primers or Probes Found";
                String thisThese2 = primerDescription.contains("s") ? primerDescription + " were" : primerDescription + " was";
                message.append("No suitable ").append(thisThese2).append(" found in ");
                if (plural) {
                    message.append(numFailures).append(" of the ").append(numTargets).append(" possible target sequences.");
                }
                else {
                    message.append("the sequence.");
                }
                if (primer3Options.showsDialogs() && !TestGeneious.isRunningTest()) {
                    // For example, 5 targets with 3 failures leave 2 successes, so the question
                    // says "sequences?"; with 4 failures only one remains and it says "sequence?".
                    boolean multipleRemaining = numFailures < numTargets - 1;
                    message.append("\n\nDo you wish to annotate ").append(thisThese).append(" on the successful sequence").append(multipleRemaining ? "s?" : "?");
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, plusDescripton, null, Dialogs.DialogIcon.QUESTION);
                    options.setMoreOptionsButtonText("Details", "Hide Details");
                    return Dialogs.showMoreOptionsDialog(options, message.toString(), fullDetails.toString()) == Dialogs.YES;
                }
                else {
                    return true;
                }
            }
        }
        else if (primer3Options.isDesignMode() && primer3Options.usesSavedOligos()) {
            // Reached only when every target succeeded in design mode with saved oligos; the
            // message says the sequences are compatible with the chosen oligos.
            StringBuilder message = new StringBuilder((plural ? "All of the sequences are" : " The sequence is")
                    + " compatible with ").append(thisThese);
            message.append("\n\nDo you wish to annotate ").append(thisThese).append(" on the sequence").append(plural ? "s?" : "?");
            return !primer3Options.usesSavedOligos() && primer3Options.showsDialogs() ? Dialogs.showYesNoDialog(message.toString(), "Test Results", null, Dialogs.DialogIcon.QUESTION) : true;

        }
        return true;
    }
}
