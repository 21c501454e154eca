/*
 * Designs primers and probes with Primer3 and turns the results into sequence annotations, either
 * on the consensus of one nucleotide alignment or separately for each selected nucleotide
 * sequence. getOptions picks alignment or selection options, and generate sends the work to
 * designForAlignment or designForSelection, which both call runDesign. runDesign builds a Primer3
 * input from the slice chosen by buildRegion and runs either a new design or a design around
 * existing primers. It maps Primer3 coordinates back through IntervalMapper chains and reruns with
 * a halved degeneracy limit while the output is not acceptable. On the alignment path,
 * buildAnnotations copies each accepted oligo set onto every aligned sequence with product sizes,
 * mismatch counts and degenerate bases.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.EnvironmentUtils;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.primerDesign.primer3io.IntervalConverter;
import com.nordedex.plugins.primerDesign.primer3io.ModifiedOutput;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Input;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Parameters;
import com.nordedex.plugins.primerDesign.primer3io.Primer3RawOutput;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Runner;
import com.nordedex.plugins.primerDesign.primer3io.Primer3SequenceTags;
import com.nordedex.plugins.primerDesign.primer3io.PrimerResultCollector;
import com.nordedex.utilities.AnnotationConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.FileUtilities;

/**
 * Annotation generator for the host application: getActionOptions, getSelectionSignatures and
 * getOptions set up the action, and generate does the design. The only instance state is the
 * parent action options, so all design state lives in locals and the static helpers below.
 */
public class DesignAnnotationGenerator extends SequenceAnnotationGenerator{
    /**
     * Parent menu entry under which this generator's action is nested as a submenu item; used only
     * by getActionOptions.
     */
    private final GeneiousActionOptions actionOptions;
    public static final int defaultLimit = 36;

    public DesignAnnotationGenerator(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Builds the item's own label, tooltip and 16 and 24 pixel icons;
        // createSubmenuActionOptions then nests it under the parent options held in actionOptions.
        GeneiousActionOptions designOptions = new GeneiousActionOptions("Design New Primers...", "Design new primers for sequences",
                IconUtilities.getIcons("primers16.png", "primers24.png")).setInPopupMenu(true, 0.44).setProOnly(true);
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, designOptions);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Both signatures have no practical upper bound. getOptions sends only a single selected
        // alignment down the alignment path, so several alignments fall through to the selection
        // options.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAlignment(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // Validation runs before any options are built, so an unusable selection fails with its
        // message as a DocumentOperationException instead of opening a dialog.
        String errorIfUnusable = PrimerDesignUtilities.validateDocuments(documents);
        if (errorIfUnusable != null) throw new DocumentOperationException(errorIfUnusable);

        TestingSelection selection = TestingSelection.fromSelection(documents, selectionRange);

        DesignOptions options;
        // A lone alignment gets alignment-based options, and generate later checks
        // getAlignmentSource to choose its path. Any other selection, including several
        // alignments, uses the documents and range taken from TestingSelection.
        if (documents.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass())){
            AnnotatedPluginDocument alignment = documents[0];
            options  = new DesignOptions(alignment);
        } else {
            options = new DesignOptions(selection.documents, selection.range);
        }

        // Applied to both kinds of options, so the region settings always start from the current
        // selection computed above.
        options.getGenericRegionOptions().applySelection(selection);

        return options;
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] docs, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast assumes the options came from getOptions. Each per-sequence annotation list
        // becomes one AnnotationGeneratorResult, in sequence order, and the alignment path reads
        // only docs[0].
        DesignOptions designOptions = (DesignOptions)options;
        if (designOptions.getAlignmentSource() != null) {
            List<AnnotationGeneratorResult> list = new ArrayList<AnnotationGeneratorResult>();
            for (List<SequenceAnnotation> annotations : designForAlignment(docs[0], designOptions, progressListener)) {
                list.add(new AnnotationGeneratorResult(annotations));
            }
            return list;
        }
        List<AnnotationGeneratorResult> list = new ArrayList<AnnotationGeneratorResult>();
        for (List<SequenceAnnotation> annotations : designForSelection(docs, designOptions, selectionRange, progressListener)) {
            list.add(new AnnotationGeneratorResult(annotations));
        }
        return list;
    }

    /**
     * Designs once on the selected target of the alignment and returns one annotation list per
     * aligned sequence, indexed like the alignment's sequences. The early returns hand back these
     * lists unfilled, so the caller always gets count lists, some possibly empty.
     */
    private List<List<SequenceAnnotation>> designForAlignment(AnnotatedPluginDocument alignmentDoc, DesignOptions currentOptions, ProgressListener progressListener) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)alignmentDoc.getDocument();
        int count = alignment.getNumberOfSequences();

        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
        for (int i = 0; i < count; i++) {
            results.add(new ArrayList<SequenceAnnotation>());
        }

        TargetSequence target = new AlignmentTargetSequence(currentOptions.getAlignmentSource().select(alignmentDoc));
        SequenceRegion region = buildRegion(target.getSequence(), currentOptions);
        String consensus = region.sequence;
        Interval targetInterval = region.interval;
        // Spans the whole region string and is the range within which each gap-free region is
        // complemented below.
        Interval alignmentInterval = new Interval(0, consensus.length());

        // Stretches of the region string with no gaps and at least the minimum primer length.
        List<Interval> gapFreeRegions = OligoUtils.findGapFreeRegions(
                new SequenceGapInformation(consensus),
                currentOptions.getPrimerLengthOptions().getMinLength()
        );

        // Each entry is what lies outside one gap-free region within alignmentInterval.
        // Intersecting all of them gives gapsToAvoid, the stretches that lie outside every
        // gap-free region.
        List intervalCollector = new ArrayList();
        for (Interval gapFreeRegion : gapFreeRegions) {
            intervalCollector.add(alignmentInterval.getComplement(gapFreeRegion));
        }
        List<Interval> gapsToAvoid = Interval.getIntersection(intervalCollector);

        // With no included region, the consensus counts as gappy exactly when gapsToAvoid is
        // empty. Otherwise it is gappy when any area the pair options ask to check (left flank,
        // right flank or the target) contains none of the gapsToAvoid intervals. The flanks run
        // from 0 to the region start and from the region end to the end of the string.
        boolean gappyConsensus;
        if (targetInterval == null) {
            gappyConsensus = gapsToAvoid.size() == 0;
        } else {
            boolean containsLeft = containsAnyOf(new Interval(0, targetInterval.getFrom()), gapsToAvoid);
            boolean containsRight = containsAnyOf(new Interval(targetInterval.getToExclusive(), consensus.length()), gapsToAvoid);
            boolean containsTarget = containsAnyOf(targetInterval, gapsToAvoid);

            gappyConsensus =
                    (currentOptions.getPairOptions().isCheckLeftFlank() && !containsLeft)
                            || (currentOptions.getPairOptions().isCheckRightFlank() && !containsRight)
                            || (currentOptions.getPairOptions().isCheckTarget() && !containsTarget)
            ;
        }

        // The notice appears only in interactive runs, and its "Don't show again" state is stored
        // under gappyAlignmentOptions. The gappy flag still changes the request whether or not the
        // dialog is shown.
        if (gappyConsensus && !EnvironmentUtils.isHeadless() && !TestGeneious.isRunningTest()) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Gappy Alignment", null, Dialogs.DialogIcon.INFORMATION
            ), "<html><b>The alignment you are designing on does not have sufficient non-gap regions across all sequences.</b><br/><br/>" +
                    "Primers will be designed over gaps in the consensus.</html>", "gappyAlignmentOptions", "Don't show again");
        }

        // 70% of the progress goes to the Primer3 run and 30% to building annotations;
        // beginNextSubtask below switches between the two.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, .7, .3);

        Primer3Output raw;
        try {
            // A gappy consensus makes buildRequest strip gaps from the template and map results
            // back through a gap-adjusting mapper.
            raw = runDesign(target, currentOptions, gappyConsensus, progress);
        } catch (TestingAnnotationGenerator.TupleNotValidException e) {
            // An invalid tuple on the consensus is reported under the single label Consensus at
            // key 0, and the per-sequence lists are returned empty.
            String message = PrimerDesignUtilities.ErrorReporter.buildWarning(Collections.<Integer, TestingAnnotationGenerator.TupleNotValidException>singletonMap(0, e), Collections.singletonList("Consensus"));
            if (message != null && !EnvironmentUtils.isHeadless() && !TestGeneious.isRunningTest()) {
                PrimerDesignUtilities.ErrorReporter.showMessage(message);
            }
            return results;
        }

        progress.beginNextSubtask();

        // Zero entries under OutputTag.g means nothing was designed. The collector gathers the
        // output for reportResults, and its files are deleted once the report is made.
        int oligoCount = raw.count(OutputTag.g);
        if (oligoCount == 0) {
            PrimerResultCollector collector = new PrimerResultCollector(currentOptions.getPairOptions().isPairDesign());
            collector.add(raw);
            PrimerDesignUtilities.ErrorReporter.reportResults(collector);
            FileUtilities.deleteFiles(collector.getFiles());
            return results;
        }

        // One three-slot list per designed set, indexed by OligoType ordinal. A slot stays null
        // when the output has no interval data for that type, and the intervals are already in
        // target coordinates after the mapping in runDesign.
        List<List<Interval>> allIntervals = new ArrayList<List<Interval>>();
        for (int i = 0; i < oligoCount; i++) {
            List<Interval> oligoIntervals = Arrays.asList((Interval)null, null, null);
            for (OligoType type : OligoType.values()) {
                List<Integer> intervalData = raw.get(OutputTag.f, i, type.getTypeMarker());
                Interval interval = intervalData == null ? null : IntervalConverter.toInterval(intervalData, type);
                oligoIntervals.set(type.getOrdinal(), interval);
            }
            allIntervals.add(oligoIntervals);
        }

        return buildAnnotations(alignment, target.getSequence(), allIntervals, currentOptions, progress);
    }

    /**
     * True when at least one candidate lies inside haystack according to Interval.contains; an
     * empty candidate list gives false.
     */
    private static boolean containsAnyOf(Interval haystack, List<Interval> candidates) {
        for (Interval candidate : candidates) {
            if (haystack.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns designed interval triples, given in consensus coordinates, into annotations on every
     * aligned sequence. A set is dropped when any sequence's product falls outside the product
     * size range. Accepted sets are labelled by ProductNaming in acceptance order, so a dropped
     * set does not use up a label. At the end each sequence's list is filtered through
     * SequenceMatcher.filterMatches.
     */
    static List<List<SequenceAnnotation>> buildAnnotations(SequenceAlignmentDocument alignment, NucleotideSequenceDocument consensus, List<List<Interval>> intervals, DesignOptions options, ProgressListener progressListener) throws DocumentOperationException {
        int count = alignment.getNumberOfSequences();

        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
        for (int i = 0; i < count; i++) {
            results.add(new ArrayList<SequenceAnnotation>());
        }

        // May be null; then no set is rejected for its product size.
        Interval productSizeRange = options.getGenericRegionOptions().getProductSizeRange();

        // Shared by every extractOligoWithDegeneracy call in this method, so an "Apply to all"
        // answer is reused for the remaining oligos instead of asking again.
        AtomicReference<WhatToDo> whatToDoAboutDegeneracy = new AtomicReference<WhatToDo>(null);
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, intervals.size());

        int numberOfProducts = 0, productSizeRejections = 0, lengthRejections = 0;
        oligoLoop: for (List<Interval> oligoIntervals : intervals) {
            compositeProgress.beginSubtask();

            // Stays null unless both forward and reverse intervals exist. Otherwise it ends with
            // one size per aligned sequence in sequence order, because any rejection skips the
            // whole set.
            List<Integer> productSizes = null;

            for (int i = 0; i < count; i++) {
                SequenceDocument sequence = alignment.getSequence(i);
                Interval fIntv = oligoIntervals.get(OligoType.Forward.getOrdinal());
                Interval rIntv = oligoIntervals.get(OligoType.Reverse.getOrdinal());
                if (fIntv != null && rIntv != null) {
                    if (productSizes == null) {
                        productSizes = new ArrayList<Integer>();
                    }
                    // Measured on each aligned sequence from the same forward and reverse
                    // intervals. A single sequence out of range rejects the set for all sequences
                    // through continue oligoLoop.
                    int productSize = SequenceMatcher.productSize(sequence, new SequenceAnnotationInterval(fIntv), new SequenceAnnotationInterval(rIntv));
                    if (productSizeRange != null && !productSizeRange.contains(productSize)) {
                        productSizeRejections++;
                        continue oligoLoop;
                    }
                    productSizes.add(productSize);
                }
            }

            // Three-slot lists indexed by OligoType ordinal: oligoStrings holds the gap-free text
            // passed to analyzePrimers, and oligos keeps each type's binding result for the loop
            // below.
            List<String> oligoStrings = Arrays.asList((String)null, null, null);
            List<ExtractedOligo> oligos = Arrays.asList((ExtractedOligo)null, null, null);
            for (OligoType type : OligoType.values()) {
                Interval oligoInterval = oligoIntervals.get(type.getOrdinal());
                if (oligoInterval != null) {
                    ExtractedOligo extractedOligo = extractOligoWithDegeneracy(alignment, oligoInterval, consensus, options.getDegeneracyOptions().getMaxDegeneracy(), whatToDoAboutDegeneracy);
                    oligos.set(type.getOrdinal(), extractedOligo);
                    // Gaps are removed only for the analysis; the annotation intervals set below
                    // still use gapped alignment coordinates.
                    oligoStrings.set(type.getOrdinal(),SequenceUtilities.removeGaps(extractedOligo.sequence).toString());
                } else {
                    oligoStrings.set(type.getOrdinal(), null);
                }
            }
            // analyzePrimers receives all three slots together. The first extracted list is then
            // read by ordinal, matching oligoStrings.
            List<SequenceAnnotation> oligoAnnotations = PrimerDesignUtilities.extractAnnotations(CharacteristicsAnnotationGenerator.analyzePrimers(oligoStrings, options.getSaltConcentrationOptions(), compositeProgress)).get(0);

            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                List<SequenceAnnotation> annotationsThisSequence = new ArrayList<SequenceAnnotation>();
                // Appended to the annotation group so each aligned sequence gets its own group
                // value; for example, group G on the sequence with reference R becomes G_R.
                String referenceThisSequence = "_" + getSequenceReference(alignment, i);
                for (OligoType type : OligoType.values()) {
                    int ordinal = type.getOrdinal();
                    SequenceAnnotation annotation = oligoAnnotations.get(ordinal);
                    if (annotation != null) {
                        // Copied for each sequence so the analysed annotation is not shared
                        // between the sequences' lists.
                        annotation = copyAnnotation(annotation);
                        // The name joins the label for this accepted set's index with the type's
                        // readable name.
                        annotation.setName(ProductNaming.labelFor(numberOfProducts) + type.getReadableName());
                        annotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(oligoIntervals.get(ordinal))));
                        if (productSizes != null && (type == OligoType.Forward || type == OligoType.Reverse)) {
                            annotation.setQualifier("Product Size", "" + productSizes.get(i));
                        }
                        String annotationGroup = annotation.getQualifierValue("annotation group");
                        annotation.setQualifier("annotation group",  annotationGroup + referenceThisSequence);

                        // Binding rows follow alignment order, so row i belongs to this sequence.
                        // BINDING_SEQUENCE is set only when there are mismatches and then holds
                        // the '=' pattern from computeMismatches. MISMATCH_COUNT is always set,
                        // and it is 0 when there is no binding data.
                        BindingResult binding = oligos.get(ordinal).binding;
                        int mismatchCount = 0;
                        if (binding != null) {
                            BindingRow bindingRow = binding.rows.get(i);
                            mismatchCount = bindingRow.getMismatchCount();
                            if (mismatchCount > 0) {
                                annotation.setQualifier(AnnotationConstants.BINDING_SEQUENCE, bindingRow.getSequence());
                            }
                        }
                        annotation.setQualifier(AnnotationConstants.MISMATCH_COUNT, "" + mismatchCount);
                        annotationsThisSequence.add(annotation);
                    }
                }
                results.get(i).addAll(annotationsThisSequence);
            }

            // Counts only accepted sets, so it is also the label index of the next set.
            numberOfProducts++;
        }

        // Explanations are shown only when no set was accepted. The generic text is used when no
        // rejection counter is positive.
        if (numberOfProducts == 0) {
            List<String> explanations = new ArrayList<String>();
            if (productSizeRejections > 0) {
                explanations.add("<b>One or more pairs didn't match the given product size for all sequences.</b> Consider increasing the number of pairs generated or relaxing the product size range.");
            }
            if (lengthRejections > 0) {
                explanations.add("<b>One or more oligos did not bind to some sequences due to insufficient length</b>. " +
                        "This is most likely due to Primer3 designing primers near the ends of the consensus and some of the sequences having too many gaps. " +
                        "Consider constraining the areas" +
                        "in which oligos are designed away from these regions.");
            }
            if (explanations.isEmpty()) {
                explanations.add("<b>No results found.</b>. No additional explanations were given.");
            }

            PrimerDesignUtilities.ErrorReporter.showExplanations(true, true, explanations, "");
        }

        // Filtering happens per sequence after all sets are added, and the alignment source's
        // keepGapped flag is passed on to filterMatches.
        boolean keepGaps = options.getAlignmentSource().keepGapped();
        for (int i = 0; i < count; i++) {
            SequenceDocument sequence = alignment.getSequence(i);
            results.set(i, SequenceMatcher.filterMatches(results.get(i), sequence, keepGaps));
        }

        return results;
    }

    /**
     * Builds a degenerate oligo for interval that covers the non-gap bases of every aligned
     * sequence at each non-gap consensus column. Degeneracy is the product of the number of
     * canonical states per column; for example, two columns covering A and G plus one fixed column
     * give 2 x 2 x 1 = 4. If that exceeds maxDegeneracy and the limited oligo mismatches some
     * sequences, the stored choice or the user decides between the limited oligo and the full one.
     */
    private static ExtractedOligo extractOligoWithDegeneracy(
            SequenceAlignmentDocument alignment, Interval interval, NucleotideSequenceDocument consensus, int maxDegeneracy,
            AtomicReference<WhatToDo> whatToDo) throws DocumentOperationException {

        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(interval);
        // Gaps are kept so every extracted string shares column positions with the consensus
        // slice; the length check below enforces this.
        options.setRemoveGaps(false);

        String oligoFromConsensus = SequenceExtractionUtilities.extractIntervals(consensus, options).getSequenceString();

        List<String> oligosWithGappedPositions = new ArrayList<String>();
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            String sequence = SequenceExtractionUtilities.extract(alignment.getSequence(i), options).getSequenceString();
            if (sequence.length() != oligoFromConsensus.length()) {
                throw new IllegalStateException("(with gaps:) extraction length " + sequence.length()  + ", consensus oligo length " + oligoFromConsensus.length());
            }
            oligosWithGappedPositions.add(sequence);
        }

        final StringBuilder oligoWithGaps = new StringBuilder();
        int degeneracy = 1;
        for (int p = 0; p < oligoFromConsensus.length(); p++) {
            List<Character> states = new ArrayList<Character>();
            NucleotideState consensusState = Nucleotides.getState(oligoFromConsensus.charAt(p));
            // Columns that are gaps in the consensus stay gaps and do not raise the degeneracy,
            // whatever the sequences hold there.
            if (consensusState.isGap()) {
                oligoWithGaps.append("-");
                continue;
            }
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                char c = oligosWithGappedPositions.get(i).charAt(p);
                // Gaps in a sequence are left out, so a column where one sequence has a gap is
                // built from the others only.
                if (!Nucleotides.isGap(Nucleotides.getState(c))) {
                    states.add(c);
                }
            }
            State state = SequenceMatcher.combineStates(states);
            degeneracy *= state.getCanonicalStates().size();
            oligoWithGaps.append(state.getCode());
        }

        String oligo = oligoWithGaps.toString();
        String result = oligo;

        // The binding is computed for the limited oligo against each sequence's gapped slice. Its
        // mismatchPositions count is then the number of sequences that do not fully bind.
        String limitedDegeneracy = OligoUtils.limitDegeneracy(oligoFromConsensus, oligo, maxDegeneracy);
        BindingResult binding = computeMismatches(limitedDegeneracy, oligosWithGappedPositions);

        // When the degeneracy is within the limit, or the limited oligo still binds every
        // sequence, result keeps the full-degeneracy string.
        if (degeneracy > maxDegeneracy) {
            int mismatchingSequences = binding.mismatchPositions.size();
            if (mismatchingSequences > 0) {
                WhatToDo choice = whatToDo.get();
                // With no stored choice the user is asked, and the answer is stored only when
                // "Apply to all" was ticked.
                if (choice == null) {
                    DegeneracyChoice degeneracyChoice = askDegeneracyChoice(alignment, degeneracy, alignment.getNumberOfSequences() - mismatchingSequences, maxDegeneracy);
                    choice = degeneracyChoice.whatToDo;
                    if (degeneracyChoice.applyToAll) {
                        whatToDo.set(degeneracyChoice.whatToDo);
                    }
                }
                if (choice == WhatToDo.KEEP) {
                    result = limitedDegeneracy;
                }
            }
        }

        return new ExtractedOligo(result, binding);
    }

    /**
     * Compares the primer column by column with each extracted sequence. For each sequence it
     * builds a string with '=' where the two match and the primer's own character where they do
     * not, and counts the mismatches. For example, ACGT against ACTT gives ==G= with one mismatch,
     * while R against A matches because R's canonical states include A. Each sequence must be at
     * least as long as the primer, since charAt is read at every primer position.
     */
    static BindingResult computeMismatches(String primer, List<String> extractedSequences) {
        List<BindingRow> rows = new ArrayList<BindingRow>();
        for (String ignored : extractedSequences) {
            rows.add(new BindingRow());
        }

        // Indices of sequences with at least one mismatch, in order of their first mismatch;
        // returned as BindingResult.mismatchPositions.
        Set<Integer> affectedSequences = new LinkedHashSet<Integer>();
        for (int p = 0; p < primer.length(); p++) {
            NucleotideState state = Nucleotides.getState(primer.charAt(p));

            for (int i = 0; i < extractedSequences.size(); i++) {
                BindingRow row = rows.get(i);
                NucleotideState state2 = Nucleotides.getState(extractedSequences.get(i).charAt(p));
                // a gap only matches a gap; otherwise one state must include the other
                if (state.isGap() != state2.isGap()
                        || !(state2.getCanonicalStates().containsAll(state.getCanonicalStates())
                        || state.getCanonicalStates().containsAll(state2.getCanonicalStates()))) {
                    row.sequenceBuilder.append(primer.charAt(p));
                    row.mismatchCount++;
                    affectedSequences.add(i);
                } else {
                    row.sequenceBuilder.append("=");
                }
            }
        }
        return new BindingResult(rows, affectedSequences);
    }

    /**
     * KEEP makes extractOligoWithDegeneracy return the limited oligo; BIND_TO_ALL leaves the
     * full-degeneracy oligo in place.
     */
    private enum WhatToDo {KEEP, BIND_TO_ALL}
    /**
     * Answer from the degeneracy dialog; applyToAll makes the caller store whatToDo for the oligos
     * that follow.
     */
    private static class DegeneracyChoice {
        final WhatToDo whatToDo;
        final boolean applyToAll;

        private DegeneracyChoice(WhatToDo whatToDo, boolean applyToAll) {
            this.whatToDo = whatToDo;
            this.applyToAll = applyToAll;
        }
    }

    /**
     * Runs a separate design for each selected position and stores that position's annotations at
     * the same index in results, which has one list per sequence of the selection. Invalid tuples
     * are collected by position and shown together in a single warning after the loop. Positions
     * whose output is empty go to the collector for reportResults.
     */
    private List<List<SequenceAnnotation>> designForSelection(AnnotatedPluginDocument[] sequences, DesignOptions currentOptions, SelectionRange selectionRange, ProgressListener progressListener) throws DocumentOperationException {
        SequenceSelectionWithDocuments selectionDocuments = new SequenceSelectionWithDocuments(Arrays.asList(sequences));
        int count = selectionDocuments.getSequences().size();

        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
        for (int i = 0; i < count; i++) {
            results.add(new ArrayList<SequenceAnnotation>());
        }

        TestingSelection selection = TestingSelection.fromSelection(sequences, selectionRange);
        // The progress total is the number of positions across all selected intervals, with one
        // subtask for each.
        int selectionLength = 0;
        for (Interval selectedRange : selection.intervals) {
            selectionLength += selectedRange.getLength();
        }

        PrimerResultCollector collector = new PrimerResultCollector(currentOptions.getPairOptions().isPairDesign());
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, selectionLength);

        Map<Integer, TestingAnnotationGenerator.TupleNotValidException> invalidTuples = new LinkedHashMap<Integer, TestingAnnotationGenerator.TupleNotValidException>();

        for (Interval selectedRange : selection.intervals) {
            for (int pos : selectedRange){
                compositeProgress.beginSubtask();
                // Cancellation is checked once per position, before that position's Primer3 run
                // starts.
                if (compositeProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                Primer3Output raw;
                try {
                    raw = runDesign(
                            new SelectionTargetSequence(selectionDocuments, pos), currentOptions, compositeProgress
                    );
                } catch (TestingAnnotationGenerator.TupleNotValidException e) {
                    invalidTuples.put(pos, e);
                    continue;
                }

                // Only outputs with no entries under OutputTag.g reach the collector, so
                // reportResults sees the empty runs.
                if (raw.count(OutputTag.g) == 0) {
                    collector.add(raw);
                }
                // extractMatches returns several annotation lists; they are merged into one flat
                // list for this position, each passing through a NullIgnoringList wrapper.
                List<List<SequenceAnnotation>> allAnnotations = PrimerDesignUtilities.extractMatches(raw, null, null);

                List<SequenceAnnotation> tupleResults = new ArrayList<SequenceAnnotation>();
                for (List<SequenceAnnotation> oligoList : allAnnotations) {
                    tupleResults.addAll(new NullIgnoringList<SequenceAnnotation>(oligoList));
                }

                // Relies on pos being a valid index into results, which means it must be below the
                // number of selected sequences.
                results.set(pos, tupleResults);
            }
        }

        // The warning is shown only in interactive runs; reportResults is called either way.
        String warning = PrimerDesignUtilities.ErrorReporter.buildWarning(invalidTuples, PrimerDesignUtilities.describeSelection(selectionDocuments));
        if (warning != null && !EnvironmentUtils.isHeadless() && !TestGeneious.isRunningTest()) {
            PrimerDesignUtilities.ErrorReporter.showMessage(warning);
        }

        PrimerDesignUtilities.ErrorReporter.reportResults(collector);

        return results;
    }

    /**
     * Convenience overload with gappyConsensus set to false.
     */
    private static Primer3Output runDesign(TargetSequence seq, DesignOptions currentOptions, ProgressListener progressListener) throws DocumentOperationException, TestingAnnotationGenerator.TupleNotValidException {
        return runDesign(seq, currentOptions, false, progressListener);
    }

    /**
     * Builds and runs a request, then rewrites the oligo strings from the target itself before
     * checking whether to stop. The loop stops at a limit of 1, or when the output is overflowing
     * and no oligo exceeds the current limit. Otherwise the limit is halved with integer division
     * (12, 6, 3, 1) and the request is rebuilt and rerun. The listener is set to complete only
     * after the loop.
     */
    private static Primer3Output runDesign(TargetSequence target, DesignOptions currentOptions, boolean gappyConsensus, ProgressListener progressListener) throws DocumentOperationException, TestingAnnotationGenerator.TupleNotValidException {
        setDesignMessage(currentOptions, "Performing Design New Primers...", progressListener);

        int degeneracyLimit = currentOptions.getDegeneracyOptions().getMaxDegeneracy();
        // retry with half the degeneracy limit until the results are acceptable or the limit reaches 1
        while (true) {

            // Rebuilt every round because buildRequest turns the current limit into Primer3's
            // degeneracy settings.
            Primer3Request request = buildRequest(target, currentOptions, degeneracyLimit, gappyConsensus);

            Options options = currentOptions.getDesignStrategy();
            Primer3Output rawOutput;
            // The strategy is chosen by the class of getDesignStrategy(); any other class throws.
            if (options instanceof DesignNewOptions) {
                rawOutput = runNewDesign(request, (DesignNewOptions)options, progressListener);
            } else if (options instanceof DesignWithExistingOptions) {
                rawOutput = runExistingDesign(target, request, currentOptions, progressListener);
            } else {
                throw new IllegalArgumentException("Unknown design options implementation! Class was " + currentOptions.getClass());
            }

            ModifiedOutput modifiedOutput;
            // A ModifiedOutput, such as one from applyIntervalMapper, is edited in place; a plain
            // output is wrapped so its values can be overwritten.
            if (rawOutput instanceof  ModifiedOutput) {
                modifiedOutput = (ModifiedOutput)rawOutput;
            } else {
                modifiedOutput = new ModifiedOutput(rawOutput);
            }

            // For each set and type with a value under OutputTag.g, that value is replaced with
            // the target's own bases at the interval under OutputTag.f. That interval is already
            // in target coordinates when a mapper was applied, so exceedsDegeneracy checks the
            // target's characters at each oligo.
            int pairCount = (Integer) modifiedOutput.getValue(OutputTag.c);
            for (int p = 0; p < pairCount; p++) {
                for (OligoType type : OligoType.values()) {
                    String template = modifiedOutput.get(OutputTag.g, p, type.getTypeMarker());
                    if (template == null) {
                        continue;
                    }
                    Interval interval = IntervalConverter.toInterval(modifiedOutput.get(OutputTag.f, p, type.getTypeMarker()), type);
                    String oligo = SequenceExtractionUtilities.extractIntervals(target.getSequence(), interval).getSequenceString();
                    modifiedOutput.set(OutputTag.g, oligo, p, (type.getTypeMarker()));
                }
            }

            if (degeneracyLimit == 1) {
                rawOutput = modifiedOutput;
                break;
            } else if (modifiedOutput.isOverflowing() && !exceedsDegeneracy(modifiedOutput, degeneracyLimit)) {
                rawOutput = modifiedOutput;
                break;
            }

            // Integer halving: a limit of 3 becomes 1, which ends the loop on the next round.
            degeneracyLimit /= 2;
        }

        progressListener.setProgress(1.0);
        return rawOutput;
    }

    /**
     * The chosen strategy's Primer3 settings are applied on top of the request input before the
     * run.
     */
    private static Primer3Output runNewDesign(Primer3Request request, DesignNewOptions newOptions, Cancelable cancelable) throws DocumentOperationException {
        request.primer3Input.apply(newOptions.getSettings().toPrimer3Settings());
        return runPrimer3(request, cancelable);
    }


    /**
     * Replaces the request with one that carries the existing primers found in target, then runs
     * Primer3 on it. The original request's mapper is kept.
     */
    private static Primer3Output runExistingDesign(TargetSequence target, Primer3Request request, DesignOptions currentOptions, ProgressListener progressListener) throws DocumentOperationException, TestingAnnotationGenerator.TupleNotValidException {
        GenericRegionOptions region = currentOptions.getGenericRegionOptions();

        setDesignMessage(currentOptions, "Finding existing primers", progressListener);
        request = applyExistingPrimers(target, request, (DesignWithExistingOptions)currentOptions.getDesignStrategy(), region);

        setDesignMessage(currentOptions, "Designing new primers", progressListener);
        return runPrimer3(request, progressListener);
    }


    /**
     * Runs Primer3 on the request input. When buildRegion or gap removal supplied a mapper, the
     * result intervals are converted back to the target's coordinates.
     */
    private static Primer3Output runPrimer3(Primer3Request request, Cancelable cancelable) throws DocumentOperationException {
        Primer3RawOutput raw = Primer3Runner.run(request.primer3Input, cancelable);
        if (request.intervalMapper != null) {
            return applyIntervalMapper(raw, request.intervalMapper);
        }
        return raw;
    }

    /**
     * Rewrites the interval under OutputTag.f for each set and type through the mapper; for
     * example, a slice mapper starting at 200 turns 10-30 into 210-230. The raw output comes back
     * unchanged when there is no interval data at all.
     */
    private static Primer3Output applyIntervalMapper(Primer3RawOutput raw, IntervalMapper intervalMapper) {
        ModifiedOutput modified = new ModifiedOutput(raw);
        boolean modifiedSoFar = false;
        for (int p = 0; p < raw.getPairCount(); p++) {
            for (OligoType type : OligoType.values()) {
                List<Integer> intervalData = raw.get(OutputTag.f, p, type.getTypeMarker());
                if (intervalData != null) {
                    Interval interval = IntervalConverter.toInterval(intervalData, type);
                    interval = intervalMapper.map(interval);
                    modified.set(OutputTag.f, IntervalConverter.toPrimer3(interval), p, type.getTypeMarker());
                    modifiedSoFar = true;
                }
            }
        }
        return modifiedSoFar ? modified : raw;
    }

    /**
     * Assembles the Primer3 input from buildRegion's slice: template, target, excluded regions,
     * length and salt settings, product size ranges, pick weights, return count and degeneracy
     * limits. The mapper returned with it converts Primer3 coordinates back to the target's
     * coordinates.
     */
    private static Primer3Request buildRequest(TargetSequence target, DesignOptions currentOptions, int maxDegeneracy, boolean gappyConsensus) throws DocumentOperationException {
        boolean circular = target.getSequence().isCircular();
        boolean pairDesign = currentOptions.getPairOptions().isPairDesign();
        GenericRegionOptions region = currentOptions.getGenericRegionOptions();

        SequenceRegion sequenceRegion = buildRegion(target.getSequence(), currentOptions);
        String sequence = sequenceRegion.sequence;
        Interval includedRegion = sequenceRegion.interval;
        Interval degeneracyRegion = sequenceRegion.degenerateInterval;
        Interval productSizeRegion = sequenceRegion.fullInterval;
        IntervalMapper intervalMapper = sequenceRegion.mapper;

        List<Interval> gapFreeRegions;

        // In the gappy case gapFreeRegions stays empty, so no EXCLUDED_REGIONS are set. Instead,
        // any gaps are stripped, the included region is moved into ungapped coordinates, and a
        // gap-adjusting mapper is put in front of any region mapper.
        if (gappyConsensus) {
            gapFreeRegions = Collections.emptyList();
            SequenceGapInformation gapInfo = new SequenceGapInformation(sequence);

            // Nothing changes when the region string has no gaps.
            if (gapInfo.getUngappedSequenceLength() < sequence.length()) {

                if (includedRegion != null) {
                    includedRegion = removeGapAdjusted(includedRegion, gapInfo);
                }
                sequence = SequenceUtilities.removeGaps(sequence).toString();
                GapAdjustingMapper gapAdjustingMapper = new GapAdjustingMapper(gapInfo);

                if (intervalMapper == null) {
                    intervalMapper = gapAdjustingMapper;
                } else {
                    //we composite mappers from right to left because mappers are mapping FROM primer3 results TO the original selected sequence
                    //and the sequence primer3 sees was passed through them from left to right
                    intervalMapper = new ChainedIntervalMapper(gapAdjustingMapper, intervalMapper);
                }

                // After stripping, a template shorter than the minimum primer length cannot hold
                // any primer, so the request fails here. The message names the included region
                // when a selected input region was used, and the target's description otherwise.
                if (sequence.length() < currentOptions.getPrimerLengthOptions().getMinLength()) {
                    String field;
                    if (degeneracyRegion != null) {
                        field = "Your included region";
                    } else {
                        field = target.getDescription();
                    }
                    throw new DocumentOperationException("Cannot design any primers.  " +
                            field + " only contains " + sequence.length() + " non-gap bases, " +
                            "but the minimum primer length is " + currentOptions.getPrimerLengthOptions().getMinLength());
                }
            }
        } else {
            // Non-gappy case: the intervals from findGapFreeRegions become EXCLUDED_REGIONS below.
            gapFreeRegions = OligoUtils.findGapFreeRegions(
                    new SequenceGapInformation(sequence),
                    currentOptions.getPrimerLengthOptions().getMinLength()
            );
        }

        Primer3Input primer3Input = new Primer3Input();
        // Applies to single-oligo design with an included region, on a linear sequence or a
        // selected chunk. A forward design excludes from 0 to the end of the included region, and
        // a reverse design excludes from its start to the end of the template. For example, with a
        // 500-long template and included region 100-200, forward excludes 0-200 and reverse
        // excludes 100-500.
        if (!pairDesign && includedRegion != null) {
            if (!circular || degeneracyRegion != null) {
                OligoType designedOligoType = currentOptions.getPairOptions().getDesignedOligoType();
                if (designedOligoType == OligoType.Forward) {
                    Interval include = new Interval(0, includedRegion.getToExclusive());
                    primer3Input.set(Primer3SequenceTags.EXCLUDED_REGION, IntervalConverter.toPrimer3(include));
                } else if (designedOligoType == OligoType.Reverse) {
                    Interval include = new Interval(includedRegion.getFrom(), sequence.length());
                    primer3Input.set(Primer3SequenceTags.EXCLUDED_REGION, IntervalConverter.toPrimer3(include));
                }
            }
        }
        if (!gapFreeRegions.isEmpty()) {
            List<List<Integer>> excludedRegions = new ArrayList<List<Integer>>();
            for (Interval gapFreeRegion : gapFreeRegions) {
                excludedRegions.add(IntervalConverter.toPrimer3(gapFreeRegion));
            }
            primer3Input.set(Primer3SequenceTags.EXCLUDED_REGIONS, excludedRegions);
        }

        primer3Input.set(Primer3Parameters.TASK, "generic");
        // The template is upper-cased. When present, the included region becomes SEQUENCE_TARGET
        // as start and length, so 100-200 gives [100, 100].
        primer3Input.set(Primer3SequenceTags.SEQUENCE_TEMPLATE, sequence.toUpperCase());
        if (includedRegion != null) {
            primer3Input.set(Primer3SequenceTags.SEQUENCE_TARGET, Collections.singletonList(Arrays.asList(includedRegion.getFrom(), includedRegion.getLength())));
        }
        primer3Input.apply(currentOptions.getPrimerLengthOptions().toPrimer3Settings());
        primer3Input.apply(currentOptions.getSaltConcentrationOptions().toPrimer3Settings());

        // Read after the length and salt settings are applied; it caps the degeneracy value below.
        int maxReturnCount = (Integer)primer3Input.get(Primer3Parameters.MAX_PRIMER_COUNT);

        // Without a product size interval the range is 1 to Integer.MAX_VALUE, so any product size
        // is accepted.
        if (productSizeRegion != null) {
            primer3Input.set(Primer3Parameters.PRODUCT_SIZE_RANGES, Arrays.asList(productSizeRegion));
        } else {
            primer3Input.set(Primer3Parameters.PRODUCT_SIZE_RANGES, Arrays.asList(new Interval(1, Integer.MAX_VALUE)));
        }
        // The pick weights are 1.0 only when an optimal product size is set, and 0.0 otherwise.
        if (region.getOptimalProductSize() != null) {
            primer3Input.set(Primer3Parameters.OPTIMAL_PRODUCT_SIZE, region.getOptimalProductSize());
            primer3Input.set(Primer3Parameters.PICK_LEFT, 1.0);
            primer3Input.set(Primer3Parameters.PICK_RIGHT, 1.0);
        } else {
            primer3Input.set(Primer3Parameters.PICK_LEFT, 0.0);
            primer3Input.set(Primer3Parameters.PICK_RIGHT, 0.0);
        }

        int limit = (Integer)currentOptions.getResultCountOption().getValue();
        primer3Input.set(Primer3Parameters.PRIMERS_TO_RETURN, limit);

        // Turns the limit into a whole number by flooring its base-2 logarithm, capped by
        // maxReturnCount. For example, 12 gives about 3.58 and so 3, while a limit of 1 gives 0.
        // Left and right get the same value.
        maxDegeneracy = Math.min(maxReturnCount, (int)(Math.log(maxDegeneracy) / Math.log(2)));
        primer3Input.set(Primer3Parameters.DEGENERACY_LIMIT, maxDegeneracy);
        primer3Input.set(Primer3Parameters.DEGENERACY_LIMIT_RIGHT, maxDegeneracy);

        return new Primer3Request(primer3Input, intervalMapper);
    }

    /**
     * Chooses the string Primer3 will see and the mapper back to sequence coordinates. With a
     * selected input region it cuts that slice, taken from a doubled string when circular so a
     * rotated region may cross the origin, and makes the included region relative to it. Without
     * one, a circular sequence is tripled and the included region moved into the middle copy,
     * while a linear sequence is used whole with no mapper. The product size range changes only
     * for circular pair design without a selected region.
     */
    private static SequenceRegion buildRegion(SequenceDocument seq, DesignOptions currentOptions) {
        boolean circular = seq.isCircular();
        boolean pairDesign = currentOptions.getPairOptions().isPairDesign();
        int length = seq.getSequenceLength();
        
        GenericRegionOptions region = currentOptions.getGenericRegionOptions();
        Interval clippedRegion = region.getIncludedRegion();
        Interval inputRegion = region.getSelectedRegion();
        // The two regions are rotated together only when both exist on a circular sequence.
        if (clippedRegion != null && inputRegion != null && circular) {
            List<Interval> rotated = CircularUtilities.rotate(inputRegion, clippedRegion, length, circular);
            inputRegion = rotated.get(0);
            clippedRegion = rotated.get(1);
        }

        IntervalMapper late = null;

        Interval targetRegion = region.getProductSizeRange();
        String sequence;
        if (inputRegion != null) {
            String sequenceStr = seq.getSequenceString();
            if (circular) {
                sequenceStr = sequenceStr + sequenceStr;
            }

            sequence = sequenceStr.substring(inputRegion.getFrom(), inputRegion.getToExclusive());

            if (clippedRegion != null) {
                // Shifted by the slice's start; for example, included region 250-300 inside
                // selected region 200-500 becomes 50-100.
                clippedRegion = new Interval(clippedRegion.getFrom() - inputRegion.getMin(), clippedRegion.getToExclusive() - inputRegion.getMin());
            }

            final Interval chunkRegion = inputRegion;
            // Adds the slice start back, so Primer3's 10-30 on a slice starting at 200 maps to
            // 210-230.
            late = new IntervalMapper() {
                @Override
                public Interval map(Interval interval) {
                    return new Interval(interval.getFrom() + chunkRegion.getFrom(), interval.getToExclusive() + chunkRegion.getFrom());
                }
            };

        } else if (circular) {
            // three copies so that oligos can span the origin
            String sequenceStr = seq.getSequenceString();
            sequence = sequenceStr + sequenceStr + sequenceStr;

            int expandDist = seq.getSequenceLength();

            // Pair products are capped at length+1 exclusive, which keeps them no longer than the
            // sequence; with length 1000 and no range set, the range becomes 1-1001.
            if (pairDesign) {
                if (targetRegion == null) {
                    targetRegion = new Interval(1, expandDist + 1);
                } else {
                    targetRegion = new Interval(targetRegion.getFrom(), Math.min(targetRegion.getToExclusive(), expandDist + 1));
                }
            }

            if (clippedRegion != null) {
                // Moved into the middle copy; for example, 100-200 on a 1000-long sequence becomes
                // 1100-1200.
                clippedRegion = new Interval(clippedRegion.getFrom() + expandDist, clippedRegion.getToExclusive() + expandDist);
            }

            late = new IntervalMapper() {
                @Override
                public Interval map(Interval interval) {
                    // Subtracts the length until the interval starts in the first copy; with
                    // length 1000, 2150-2170 becomes 1150-1170 and then 150-170. An interval that
                    // crosses the end of a copy keeps its full span, so it can run past the
                    // length.
                    while (interval.getMin() >= expandDist) {
                        interval = new Interval(interval.getFrom() - expandDist,  interval.getToExclusive() - expandDist);
                    }
                    return interval;
                }
            };

        } else {
            sequence = seq.getSequenceString();
        }

        // This argument order puts the included region in interval, the selected input region in
        // degenerateInterval, the product size range in fullInterval and late in mapper.
        return new SequenceRegion(clippedRegion, inputRegion, targetRegion, sequence, late);
    }


    /**
     * Finds the existing oligos in the target by running a test, then copies the request input and
     * adds them with the existing-primer flags. In existing-primer mode a single oligo is searched
     * and must be found on one strand only; in pair mode the first pair found is used. The
     * original mapper is carried over unchanged.
     */
    private static Primer3Request applyExistingPrimers(TargetSequence target, Primer3Request request, DesignWithExistingOptions options, final GenericRegionOptions region) throws DocumentOperationException, TestingAnnotationGenerator.TupleNotValidException {
        Primer3Input newInput = new Primer3Input(request.primer3Input);
        Options.OptionValue existingStrategyOption = (Options.OptionValue)options.getValue("designingForOption");
        // The mode is chosen by comparing the selected option value's name with EXISTING_VALUE;
        // any other value takes the pair branch.
        if (DesignWithExistingOptions.EXISTING_VALUE.equals(existingStrategyOption.getName())) {
            final AnnotatedPluginDocument testDocument = options.getExistingDocument();

            final AtomicReference<TestingOptions> testingOptionsRef = new AtomicReference<TestingOptions>();
            final AtomicReference<DocumentOperationException> errorRef = new AtomicReference<DocumentOperationException>();
            // TestingOptions are built inside invokeNowOrWait and handed out through atomic
            // references. A construction failure is stored and rethrown on the calling thread once
            // the runnable has finished.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    TestingOptions testingOptions;
                    try {
                        testingOptions = new TestingOptions();
                    } catch (DocumentOperationException e) {
                        errorRef.set(e);
                        return;
                    }

                    // Region settings are copied through XML so the test searches the same region
                    // the design uses.
                    copyOptionValues(region, testingOptions.getRegionOptions());

                    TestingInputOptions inputOptions = new TestingInputOptions();
                    inputOptions.setTestType(TestingInputOptions.TestType.PRIMER_SET);
                    inputOptions.setStrict(true);
                    inputOptions.setAllowMismatches(true);
                    inputOptions.setIncludeProbe(false);
                    inputOptions.setReportAll(false);
                    inputOptions.setDocuments(Collections.singletonList(testDocument));

                    copyOptionValues(inputOptions, testingOptions.getInputOptions());
                    testingOptionsRef.set(testingOptions);
                }
            });
            if (errorRef.get() != null) {
                throw errorRef.get();
            }

            List<List<MatchedOligo>> existingTuples;

            try {
                // When every tuple is invalid, the highest-priority reason is thrown as the design
                // error.
                existingTuples = TestingAnnotationGenerator.runTests(target, testingOptionsRef.get(), ProgressListener.EMPTY);
            } catch (TestingAnnotationGenerator.AllTuplesInvalidException e) {
                throw e.getHighestPriorityReason();
            }
            if (existingTuples.isEmpty()) {
                throw new DocumentOperationException("Could not find primer in sequence");
            }

            Boolean forwardStrand = null;
            String designingFor = null;
            // All matches must lie on one strand; when several agree, the sequence of the last one
            // is used.
            for (List<MatchedOligo> existingTuple : existingTuples) {
                boolean forward = existingTuple.get(OligoType.Forward.getOrdinal()) != null;
                if (forwardStrand != null && forwardStrand != forward) {
                    throw new DocumentOperationException("Primer was found on both strands!");
                }
                MatchedOligo oligo = forward ? existingTuple.get(OligoType.Forward.getOrdinal()) : existingTuple.get(OligoType.Reverse.getOrdinal());
                designingFor = oligo.oligo.getSequence();
                forwardStrand = forward;
            }

            // One-oligo mode sets flags 1 and 2 and clears flag 3. The oligo goes to
            // SEQUENCE_PRIMER when found forward and to SEQUENCE_PRIMER_REVCOMP when found
            // reverse.
            newInput.set(Primer3Parameters.EXISTING_PRIMER_FLAG_1, true);
            newInput.set(Primer3Parameters.EXISTING_PRIMER_FLAG_2, true);
            newInput.set(Primer3Parameters.EXISTING_PRIMER_FLAG_3, false);
            if (forwardStrand) {
                newInput.set(Primer3SequenceTags.SEQUENCE_PRIMER, designingFor);
            } else {
                newInput.set(Primer3SequenceTags.SEQUENCE_PRIMER_REVCOMP, designingFor);
            }

        } else {
            final AnnotatedPluginDocument forwardDocument = options.getForwardDocument();
            final AnnotatedPluginDocument reverseDocument = options.getReverseDocument();

            final AtomicReference<TestingOptions> testingOptionsRef = new AtomicReference<TestingOptions>();
            final AtomicReference<DocumentOperationException> errorRef = new AtomicReference<DocumentOperationException>();
            // Same thread hand-off as the existing-primer branch, but configured for a normal test
            // of the forward and reverse documents with no probe.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    TestingOptions testingOptions;
                    try {
                        testingOptions = new TestingOptions();
                    } catch (DocumentOperationException e) {
                        errorRef.set(e);
                        return;
                    }

                    copyOptionValues(region, testingOptions.getRegionOptions());

                    TestingInputOptions inputOptions = new TestingInputOptions();
                    inputOptions.setTestType(TestingInputOptions.TestType.NORMAL_TEST);
                    inputOptions.setOligo(forwardDocument, OligoType.Forward);
                    inputOptions.setOligo(reverseDocument, OligoType.Reverse);
                    inputOptions.setOligo(null, OligoType.Probe);

                    copyOptionValues(inputOptions, testingOptions.getInputOptions());
                    testingOptionsRef.set(testingOptions);

                }
            });
            if (errorRef.get() != null) {
                throw errorRef.get();
            }


            List<List<MatchedOligo>> existingTuples;

            try {
                existingTuples = TestingAnnotationGenerator.runTests(target, testingOptionsRef.get(), ProgressListener.EMPTY);
            } catch (TestingAnnotationGenerator.AllTuplesInvalidException e) {
                throw e.getHighestPriorityReason();
            }
            
            if (existingTuples.isEmpty()) {
                throw new DocumentOperationException("Could not find primer pair in sequence");
            }

            // Only the first pair found is used: both of its oligos are placed and all three flags
            // are set.
            List<MatchedOligo> pair = existingTuples.get(0);
            String forward = pair.get(OligoType.Forward.getOrdinal()).oligo.getSequence();
            String reverse = pair.get(OligoType.Reverse.getOrdinal()).oligo.getSequence();

            newInput.set(Primer3SequenceTags.SEQUENCE_PRIMER, forward);
            newInput.set(Primer3SequenceTags.SEQUENCE_PRIMER_REVCOMP, reverse);
            newInput.set(Primer3Parameters.EXISTING_PRIMER_FLAG_1, true);
            newInput.set(Primer3Parameters.EXISTING_PRIMER_FLAG_2, true);
            newInput.set(Primer3Parameters.EXISTING_PRIMER_FLAG_3, true);
        }

        return new Primer3Request(newInput, request.intervalMapper);
    }

    /**
     * True as soon as any set's value under OutputTag.g has a degeneracyOf above limit. Null
     * values are skipped, and an output with no sets gives false.
     */
    private static boolean exceedsDegeneracy(Primer3Output output, int limit) {
        int pairCount = output.getPairCount();
        for (int p = 0; p < pairCount; p++){
            for (OligoType type : OligoType.values()) {
                String template = output.get(OutputTag.g, p, type.getTypeMarker());
                if (template != null && OligoUtils.degeneracyOf(template) > limit) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the referenced document's URN with _index appended unless the index is -1, then the
     * sequence's own URN, then its name. The result becomes the per-sequence suffix of annotation
     * group values.
     */
    private static String getSequenceReference(SequenceAlignmentDocument alignment, int index) {
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignment.getReferencedSequence(index);
        if (referencedSequence != null) {
            String documentUrn = referencedSequence.getReferencedDocument().getURN().toString();
            int indexInSequenceList = referencedSequence.getIndexInSequenceListDocument();
            return documentUrn + (indexInSequenceList == -1 ? "" : "_" + indexInSequenceList);
        }
        SequenceDocument sequence = alignment.getSequence(index);
        URN urn = sequence.getURN();
        if (urn != null) {
            return urn.toString();
        }
        return sequence.getName();
    }

    /**
     * Result of buildRegion; any of its intervals and its mapper may be null.
     */
    private static class SequenceRegion {
        public final Interval interval;
        public final Interval degenerateInterval;
        public final Interval fullInterval;
        public final String sequence;
        public final IntervalMapper mapper;

        private SequenceRegion(Interval interval, Interval degenerateInterval, Interval fullInterval, String sequence, IntervalMapper mapper) {
            this.interval = interval;
            this.degenerateInterval = degenerateInterval;
            this.fullInterval = fullInterval;
            this.sequence = sequence;
            this.mapper = mapper;
        }
    }

    /**
     * One row per sequence, filled by computeMismatches with the '=' and mismatch-character
     * pattern and its mismatch count.
     */
    private static class BindingRow {
        private final StringBuilder sequenceBuilder = new StringBuilder();
        private int mismatchCount = 0;
        public String getSequence() {
            return sequenceBuilder.toString();
        }

        public int getMismatchCount() {
            return mismatchCount;
        }
    }

    /**
     * Rows in sequence order plus the indices of sequences with mismatches. Both are copied into
     * unmodifiable collections, so later changes to the caller's collections do not show here.
     */
    static class BindingResult {
        public final List<BindingRow> rows;
        public final Set<Integer> mismatchPositions;

        public BindingResult(List<BindingRow> rows, Set<Integer> mismatchPositions) {
            this.rows = Collections.unmodifiableList(new ArrayList<BindingRow>(rows));
            this.mismatchPositions = Collections.unmodifiableSet(new LinkedHashSet<Integer>(mismatchPositions));
        }
    }

    /**
     * The oligo string chosen by extractOligoWithDegeneracy, with '-' at consensus gap columns,
     * together with the binding of the limited oligo.
     */
    private static class ExtractedOligo {
        public final String sequence;
        public final BindingResult binding;

        private ExtractedOligo(String sequence, BindingResult binding) {
            this.sequence = sequence;
            this.binding = binding;
        }
    }

    /**
     * Primer3 input paired with the mapper that converts its result intervals back; a null mapper
     * means no conversion is applied.
     */
    private static class Primer3Request {
        public final Primer3Input primer3Input;
        public final IntervalMapper intervalMapper;

        private Primer3Request(Primer3Input primer3Input, IntervalMapper intervalMapper) {
            this.primer3Input = primer3Input;
            this.intervalMapper = intervalMapper;
        }
    }

    /**
     * Maps an interval from the coordinates of the string Primer3 saw to the coordinates of the
     * sequence that string came from.
     */
    private interface IntervalMapper {
        public Interval map(Interval interval);
    }

    /**
     * Applies its mappers in the given order, each on the previous result; buildRequest passes the
     * gap mapper first and the region mapper second.
     */
    private static class ChainedIntervalMapper implements IntervalMapper {
        private List<IntervalMapper> mappers;

        private ChainedIntervalMapper(IntervalMapper... mappers) {
            this.mappers = Arrays.asList(mappers);
        }

        @Override
        public Interval map(Interval interval) {
            for (IntervalMapper mapper : mappers) {
                interval = mapper.map(interval);
            }
            return interval;
        }
    }

    /**
     * Maps ungapped intervals back to gapped coordinates, using the gap information of the
     * template taken before gaps were stripped.
     */
    private static class GapAdjustingMapper implements IntervalMapper {
        private final SequenceGapInformation information;

        private GapAdjustingMapper(SequenceGapInformation information) {
            this.information = information;
        }

        @Override
        public Interval map(Interval interval) {
            return insertGapAdjusted(interval, information);
        }
    }


    /**
     * Copies values by serialising source to XML and reading that into dest; temp is only the
     * element name used for the round trip.
     */
    private static <T extends Options> void copyOptionValues(T source, T dest) {
        dest.valuesFromXML(source.valuesToXML("temp"));
    }

    /**
     * Null-tolerant copy through the copy constructor.
     */
    private static SequenceAnnotation copyAnnotation(SequenceAnnotation annotation) {
        return annotation == null ? null : new SequenceAnnotation(annotation);
    }
    /**
     * Uses the sequence's own gap information when it is a DefaultNucleotideSequence; otherwise it
     * computes the information from the character sequence.
     */
    static SequenceGapInformation gapInformationOf(SequenceDocument sequence) {
        if (sequence instanceof DefaultNucleotideSequence) {
            return ((DefaultNucleotideSequence)sequence).getSequenceGapInformation();
        }

        return new SequenceGapInformation(sequence.getCharSequence());
    }

    /**
     * Reuses annotation gap insertion by wrapping the interval in a throwaway single-interval
     * annotation and reading back its first interval.
     */
    private static Interval insertGapAdjusted(Interval interval, SequenceGapInformation information) {
        return information.adjustAnnotationsForGapInsertion(
                Collections.singletonList(
                        new SequenceAnnotation("x", "misc_feature", new SequenceAnnotationInterval(interval))
                )
        ).get(0).getInterval().asInterval();
    }

    /**
     * Same wrapping as insertGapAdjusted, but for gap removal; buildRequest uses it to move the
     * included region into ungapped coordinates.
     */
    private static Interval removeGapAdjusted(Interval interval, SequenceGapInformation information) {
        return information.adjustAnnotationsForGapRemoval(
                Collections.singletonList(
                        new SequenceAnnotation("x", "misc_feature", new SequenceAnnotationInterval(interval))
                )
        ).get(0).getInterval().asInterval();
    }

    /**
     * Wraps the message and note in html only when the note is non-empty, so plain messages stay
     * plain text.
     */
    private static void setDesignMessage(DesignOptions currentOptions, String message, ProgressListener progressListener) {
        String note = buildDesignNote(currentOptions);
        if (!note.isEmpty()) {
            progressListener.setMessage("<html>" + message + "<br>" + note + "</html>");
        } else {
            progressListener.setMessage(message);
        }
    }

    /**
     * Adds grey hints for single-oligo design and for an optimal product size, and returns an
     * empty string when neither applies.
     */
    private static String buildDesignNote(DesignOptions currentOptions) {
        StringBuilder noteBuilder = new StringBuilder();
        if (!currentOptions.getPairOptions().isPairDesign()) {
            noteBuilder.append("<br>Note: primer3 may run slowly when designing a single primer.<br>Consider designing pairs instead.");
        }
        if (currentOptions.getGenericRegionOptions().getOptimalProductSize() != null) {
            noteBuilder.append("<br>Note: primer3 may run slowly when an optimal product size is set.<br>Consider setting max and min product size instead.");
        }
        if (noteBuilder.length() > 0) {
            noteBuilder.insert(0, "<font color=gray>").append("</font>");
        }
        return noteBuilder.toString();
    }

    /**
     * Asks how to treat an oligo whose full degeneracy exceeds the limit; headless and test runs
     * get KEEP with apply-to-all and no dialog. The label reads, for example, "matches only 3 out
     * of 5 sequences when limited to 4 degeneracy", with "none of the 5" when bindsTo is 0 and "no
     * degeneracy" when the limit is 1. Cancelling throws Canceled.
     */
    private static DegeneracyChoice askDegeneracyChoice(SequenceAlignmentDocument alignment, int degeneracy, int bindsTo, int maxDegeneracy) throws DocumentOperationException.Canceled {
        if (EnvironmentUtils.isHeadless() || TestGeneious.isRunningTest()) {
            return new DegeneracyChoice(WhatToDo.KEEP, true);
        }
        Options options = new Options(DesignAnnotationGenerator.class);
        String limit = maxDegeneracy > 1 ? "" + maxDegeneracy : "no";
        options.addLabel("A primer matches " + (bindsTo == 0 ? "none of the " : "only " + bindsTo + " out of ") + alignment.getNumberOfSequences() + " sequences when limited to " + limit + " degeneracy");

        Options.OptionValue keepOption = new Options.OptionValue(WhatToDo.KEEP.name(), "Keep primer with " + limit + " degeneracy, allowing mismatches where necessary");
        Options.OptionValue bindToAllOption = new Options.OptionValue(WhatToDo.BIND_TO_ALL.name(), "Give the primer " + degeneracy + " degeneracy so it can bind to all sequences");
        final Options.RadioOption<Options.OptionValue> whatToDoOption = options.addRadioOption("whatToDo", "",
                new Options.OptionValue[] {
                        keepOption,
                        bindToAllOption,
                }, keepOption, Options.Alignment.VERTICAL_ALIGN
        );

        Options.BooleanOption applyToAllSequenceOption = options.addBooleanOption("all", "Apply to all", false);

        final AtomicBoolean confirm = new AtomicBoolean(false);
        // The dialog is shown through invokeNowOrWait, and its result is read back through
        // confirm.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                confirm.set(Dialogs.showOptionsDialog(options, "Designed primer did not bind to all sequences", true));
            }
        });
        if (!confirm.get()) {
            throw new DocumentOperationException.Canceled();
        }

        // The option values were named after the WhatToDo constants, so valueOf maps the radio
        // choice back to a constant.
        return new DegeneracyChoice(WhatToDo.valueOf(whatToDoOption.getValue().getName()), applyToAllSequenceOption.getValue());
    }
}
