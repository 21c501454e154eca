/*
 * Annotates the selected regions of nucleotide sequences with primer characteristics such as
 * melting point. createOptions checks the documents and selection lengths and decides whether the
 * Pair type is offered. generate then walks each sequence, takes its selected residue intervals
 * (or the whole sequence when there is no selection) and passes them to generateForSequence. That
 * method turns each interval into an OrientedOligo whose text is read in the interval's direction.
 * It then calls PrimerDesigner.calculateAnnotations once for a forward/reverse pair, or once per
 * oligo for a single chosen type.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class CharacteristicsAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Parent menu action for the submenu entry; null makes this instance hidden.
     */
    private final GeneiousActionOptions rootAction;
    private final boolean isHidden;

    public CharacteristicsAnnotationGenerator() {
        this(null);
    }

    public CharacteristicsAnnotationGenerator(GeneiousActionOptions rootAction) {
        this.rootAction = rootAction;
        // Derived once from the constructor argument; it drives the id suffix, the blank action
        // options and whether a missing selection is accepted in createOptions.
        this.isHidden = rootAction == null;
    }

    @Override
    public String getUniqueId() {
        String baseId = super.getUniqueId();

        if (isHidden) {
            // The suffix gives a hidden instance a different id from a visible one, so the two can
            // be registered side by side.
            return baseId + "-hidden";
        }

        return baseId;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // A hidden instance gets an action with an empty label instead of a submenu entry under
        // rootAction.
        return isHidden ?
                new GeneiousActionOptions("") :
                GeneiousActionOptions.createSubmenuActionOptions(
                        rootAction,
                        new GeneiousActionOptions(
                                "Characteristics for Selection...",
                                "Determine the primer characteristics of your current selection",
                                IconUtilities.getIcons("primerStats16.png", "primerStats24.png", "primerStats32.png", "primerStats48.png", "primerStats64.png")
                        ).setInPopupMenu(true, 0.15).setProOnly(true))
                        .setAvailableToWorkflows(false);
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no upper limit.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public String getHelp() {
        return "Select one or more short region of DNA sequence in the Sequence View (less than 60 bp) to annotate with primer characteristics (melting point etc.)";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        return createOptions(annotatedDocuments, selectionRange, false);
    }

    /**
     * forcePairAvailable lets a caller offer the Pair type even when the current selection would
     * not qualify for it.
     */
    public Options createOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, boolean forcePairAvailable) throws DocumentOperationException {
        String documentError = InputValidation.findDocumentError(annotatedDocuments);
        if (documentError != null) {
            throw new DocumentOperationException(documentError);
        }
        SequenceAnnotationInterval.Direction direction;
        // With no selection, a visible instance refuses to continue, while a hidden one uses
        // Direction.none so the default type is not switched to Reverse.
        if (selectionRange == null) {
            if (!isHidden) {
                throw new DocumentOperationException("<html><b>No region selected.</b><br><br>Select one or more regions in the Sequence View or use \"Convert to Oligo\" to convert the entire sequence to an oligo.</html>");
            }
            direction = SequenceAnnotationInterval.Direction.none;
        } else {
            direction = selectionRange.getDirection();
        }
        List<SourceSelection> selections = PrimerDesigner.wrapSelections(annotatedDocuments, selectionRange);
        boolean exactlyTwoSelected = true;
        boolean oppositeDirections = true;
        for (SourceSelection selection : selections) {
            // A single sequence with other than two intervals turns Pair off for the whole run,
            // because both flags must hold for every sequence.
            if (selection.intervals.size() != 2) {
                exactlyTwoSelected = false;
                oppositeDirections = false;
            } else if (selection.intervals.get(0).isDirectedLeft() == selection.intervals.get(1).isDirectedLeft()
                    || !selection.intervals.get(0).isDirectedLeft() == !selection.intervals.get(1).isDirectedLeft()) {
                // Two intervals pointing the same way rule out Pair but leave exactlyTwoSelected
                // set.
                oppositeDirections = false;
            }
            for (Interval interval : selection.intervals) {
                // Each interval is checked against its own sequence's length and circularity,
                // whether or not Pair is still possible.
                InputValidation.checkSelectionLength(interval.getLength(), selection.source.getLength(), selection.source.isCircular());
            }
        }
        // Pair is offered when every sequence has exactly two selections facing opposite directions
        boolean isPairAvailable = exactlyTwoSelected && oppositeDirections || forcePairAvailable;
        // The selection direction is passed on so the options can default to Reverse for a
        // right-to-left selection.
        return new CharacteristicsOptions(CharacteristicsAnnotationGenerator.class, isPairAvailable, direction);
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // One result is produced per sequence, in sequence order, so results line up with sequence
        // indexes.
        SequenceSelectionWithDocuments sequenceSelectionWithDocuments = new SequenceSelectionWithDocuments(Arrays.asList(annotatedPluginDocuments));
        int selections = sequenceSelectionWithDocuments.getSequences().size();
        List<DesignSource> sequences = PrimerDesigner.wrapSequences(annotatedPluginDocuments);
        List<AnnotationGeneratorResult> annotationGeneratorResultList = new ArrayList<>();
        // Progress is split into one subtask per sequence.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, selections);
        for (int i = 0; i < selections; i++) {
            compositeProgressListener.beginSubtask();
            // Cancellation is checked at the start of each sequence, before any work on it.
            if (compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // With no selection the whole sequence is one interval from 0 to its length; otherwise
            // the selected residue intervals of sequence i are used.
            List<Interval> selectedIntervals = selectionRange == null ? Collections.singletonList(new Interval(0, sequences.get(i).getLength())) : selectionRange.getResidueIntervals(i, true, null);
            // True only when two annotations were selected and they produced two intervals; in
            // pair mode this enables the same-direction check.
            boolean wasExactlyTwoPrimers = selectionRange != null && selectionRange.getSelectedAnnotations(i).size() == 2 && selectedIntervals.size() == 2;
            AnnotationGeneratorResult result;
            // A sequence with nothing selected still gets an empty result, which keeps the list
            // aligned with the sequence index.
            if (!selectedIntervals.isEmpty()) {
                List<SequenceAnnotation> sequenceOligos = generateForSequence(sequences.get(i), selectedIntervals, (CharacteristicsOptions) options, compositeProgressListener, wasExactlyTwoPrimers);
                result = new AnnotationGeneratorResult(sequenceOligos);
            } else {
                result = new AnnotationGeneratorResult();
            }
            annotationGeneratorResultList.add(result);
        }
        return annotationGeneratorResultList;
    }

    /**
     * Builds annotations for one sequence, either as a forward/reverse pair or as one oligo of the
     * chosen type per selected interval.
     */
    private static List<SequenceAnnotation> generateForSequence(DesignSource source, List<Interval> selectedIntervals,
                                                                CharacteristicsOptions options, ProgressListener uberProgressListener, boolean wasExactlyTwoPrimers)
            throws DocumentOperationException {
        List<OrientedOligo> orientedOligos = findOrientedOligos(source, selectedIntervals);
        List<SequenceAnnotation> oligos = new ArrayList<>();
        NucleotideSequenceDocument document = source.getDocument();
        // Extensions come from both extension child options, which CharacteristicsOptions creates
        // disabled and hidden.
        PrimerExtensions primerExtensions = new PrimerExtensions(options.getForwardExtensionOptions().getExtension(), options.getReverseExtensionOptions().getExtension());
        PrimerDesigner designer = new PrimerDesigner(document, options.getTmOptions());
        if (options.isPairSelected()) {
            // Do some special checks then call calculateAnnotations with the forward and reverse slots filled correctly
            if (orientedOligos.size() != 2) {
                // Pair mode needs exactly two intervals; with three selected regions the message
                // reports 3.
                throw new DocumentOperationException("<html><b>Cannot determine primer characteristics</b><br/><br/>" +
                        "A selection of exactly 2 primers is expected, but there are " + orientedOligos.size() + " selected.</html>");
            }
            Interval leftSelectedInterval = orientedOligos.get(0).interval;
            Interval rightSelectedInterval = orientedOligos.get(1).interval;
            // The same-direction check applies only when the two intervals came from exactly two
            // selected annotations; two plain region selections skip it.
            if (wasExactlyTwoPrimers && leftSelectedInterval.isDirectedLeft() == rightSelectedInterval.isDirectedLeft()) {
                throw new DocumentOperationException("<html><b>Cannot determine primer characteristics</b><br /><br />" +
                        "The selected primer pair must be facing opposite directions.</html>");
            }
            // Three slots indexed by oligo type; pair mode fills slots 0 and 1 as forward and
            // reverse and leaves the third null.
            List<String> primers = Arrays.asList(null, null, null);
            List<Interval> intervals = Arrays.asList(null, null, null);
            // false sorts before true, so a right-pointing interval becomes the forward primer and
            // a left-pointing one the reverse. Ties are broken by start position on linear
            // sequences; on circular ones every key is 0 and the stable sort keeps selection
            // order. For example, two left-to-right intervals starting at 50 and 10 on a linear
            // sequence make the one at 10 forward and the one at 50 reverse.
            orientedOligos.sort(Comparator.<OrientedOligo, Boolean>comparing(orientedOligo -> orientedOligo.interval.isDirectedLeft())
                    .thenComparing(orientedOligo -> source.getDocument().isCircular() ? 0 : orientedOligo.interval.getMin()));
            // getSequenceFor re-orients the text if the interval points the other way from the
            // role it is given.
            primers.set(0, orientedOligos.get(0).getSequenceFor(OligoType.Forward));
            primers.set(1, orientedOligos.get(1).getSequenceFor(OligoType.Reverse));
            intervals.set(0, orientedOligos.get(0).getIntervalFor(OligoType.Forward));
            intervals.set(1, orientedOligos.get(1).getIntervalFor(OligoType.Reverse));
            List<SequenceAnnotation> result = designer.calculateAnnotations(primers, intervals, primerExtensions, null, uberProgressListener);
            //noinspection ConstantConditions
            oligos.addAll(new NullIgnoringList<>(result));
        } else {
            // Safe to read here, because getOligoType throws only when Pair is selected and this
            // branch runs only when it is not.
            OligoType oligoType = options.getOligoType();
            // Per-oligo subtasks nest inside this sequence's share of the overall progress.
            CompositeProgressListener specificProgressListener = new CompositeProgressListener(uberProgressListener, orientedOligos.size());
            for (OrientedOligo oligo : orientedOligos) {
                specificProgressListener.beginSubtask();
                if (specificProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                List<String> primers = Arrays.asList(null, null, null);
                List<Interval> intervals = Arrays.asList(null, null, null);
                // Only the slot at the chosen type's ordinal is filled; the other two stay null,
                // so each call covers a single oligo.
                primers.set(oligoType.getOrdinal(), oligo.getSequenceFor(oligoType));
                intervals.set(oligoType.getOrdinal(), oligo.getIntervalFor(oligoType));
                List<SequenceAnnotation> result = designer.calculateAnnotations(primers, intervals, primerExtensions, null, specificProgressListener);
                //noinspection ConstantConditions
                oligos.addAll(new NullIgnoringList<>(result));
            }
        }
        return oligos;
    }

    /**
     * Keeps the oligos in the same order as the selected intervals.
     */
    private static List<OrientedOligo> findOrientedOligos(DesignSource source, List<Interval> selectedIntervals) throws DocumentOperationException {
        List<OrientedOligo> result = new ArrayList<>();
        for (Interval selectedInterval : selectedIntervals) {
            result.add(new OrientedOligo(selectedInterval, getOrientedSequence(selectedInterval, source)));
        }
        return result;
    }

    /**
     * Returns the selected residues read in the direction the interval points,
     * reverse-complemented for a left-directed interval.
     */
    private static CharSequence getOrientedSequence(Interval selectedInterval, DesignSource source) throws DocumentOperationException {
        CharSequence sequenceChars = source.getCharSequence();
        if (source.getDocument().isCircular()) {
            // Doubling a circular sequence lets an interval that wraps past the end be read in one
            // piece; for a 100-base sequence, an interval from 95 to 105 reads positions 95 to 104
            // of the doubled text.
            sequenceChars = CharSequenceUtilities.repeatedCharSequence(sequenceChars, 2);
        }
        // Any end beyond the available text, including past the doubled length on a circular
        // sequence, is reported as a selection beyond the end.
        if (selectedInterval.getMaxExclusive() > sequenceChars.length()) {
            throw new DocumentOperationException("Invalid input - you have made a partial selection beyond the end of a sequence.");
        }
        CharSequence result = sequenceChars.subSequence(selectedInterval.getMin(), selectedInterval.getMaxExclusive());

        boolean isDirectedLeft = selectedInterval.isDirectedLeft();
        if (isDirectedLeft) {
            return SequenceUtilities.reverseComplement(result);
        }
        return result;
    }

    /**
     * Pairs a selected interval with its text already oriented in that interval's direction.
     */
    private static class OrientedOligo {
        private Interval interval;
        private CharSequence sequence;

        public OrientedOligo(Interval interval, CharSequence sequence) {
            this.interval = interval;
            this.sequence = sequence;
        }

        public String getSequenceFor(OligoType oligoType) {
            // Flips when the requested role disagrees with the orientation, that is Reverse from a
            // right-pointing interval or Forward/Probe from a left-pointing one. For a
            // left-directed interval asked for Forward, the stored reverse complement is
            // complemented again, which gives back the plain selected text.
            if ((oligoType == OligoType.Reverse) != interval.isDirectedLeft()) {
                return SequenceUtilities.reverseComplement(sequence).toString();
            }
            return sequence.toString();
        }

        public Interval getIntervalFor(OligoType oligoType) {
            // Applies the same rule as getSequenceFor, so the returned interval always matches the
            // returned text.
            if ((oligoType == OligoType.Reverse) != interval.isDirectedLeft()) {
                return interval.reverse();
            }
            return interval;
        }
    }
}
