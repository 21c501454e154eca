package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JSpinner;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Generates annotations, and optionally residue adjustments, document fields and notes, for sequence documents.
 * <p/>
 * Subclasses must implement at least one of generate and generateAnnotations; the default implementations
 * call each other.
 */
public abstract class SequenceAnnotationGenerator {

    /**
     * The name this SequenceAnnotationGenerator has in the Sequence Viewer.  The default
     * implementation returns <code>null</code>.
     *
     * @return The name of this generator as seen in the Sequence Viewer.
     */
    public String getNameInSequenceViewer() {
        return null;
    }

    /**
     * @param options the options the annotations were generated with
     * @return the names of qualifiers whose values the sequence viewer shows after the name of each annotation
     * this generator makes in real time; none by default.
     */
    public List<String> getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(Options options) {
        return Collections.emptyList();
    }

    /**
     * Whether this generator uses the annotations on its input sequences.  The default implementation returns true.
     */
    public boolean usesAnnotationsOnInputSequences() {
        return true;
    }

    /**
     * @return Signatures describing the various selections of documents acceptable to the generator
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * Returns the options for this operation.  The default implementation delegates to
     * {@link #getOptions(AnnotatedPluginDocument[], SelectionRange, boolean)}.
     *
     * @param documents      the documents for which this generator may be called to generate annotations
     * @param selectionRange the range of the selection
     * @return the options for the generator for a particular set of documents, or null.
     */
    public Options getOptions(final AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // Both getOptions overloads delegate to each other by default; when this call came from
        // the other overload, a subclass has overridden neither, so null is returned instead of
        // recursing until the stack overflows.
        if (isCalledFromMethod(SequenceAnnotationGenerator.class, "getOptions")) {
            // Detected infinite loop
            return null;
        }
        return getOptions(documents, selectionRange, false);
    }

    /**
     * Returns the options for this operation.  The default implementation delegates to
     * {@link #getOptions(AnnotatedPluginDocument[], SelectionRange)}.
     *
     * @param documents      the documents for which this generator may be called to generate annotations
     * @param selectionRange the range of the selection
     * @param fullOptions    whether the full set of options is requested
     * @return the options for the generator for a particular set of documents, or null.
     */
    public Options getOptions(final AnnotatedPluginDocument[] documents, SelectionRange selectionRange, boolean fullOptions) throws DocumentOperationException {
        // Mirror of the guard in the two-argument overload: a direct call from it means neither
        // overload is overridden, so stop here with null.
        if (isCalledFromMethod(SequenceAnnotationGenerator.class, "getOptions")) {
            // Detected infinite loop
            return null;
        }
        return getOptions(documents, selectionRange);
    }


    /**
     * Single entry point used by the final convenience overloads, so the stack frame seen by
     * isCalledFromMethod is this class's resolveOptions rather than getOptions, and the loop
     * guards do not fire on a legitimate first call.
     */
    private Options resolveOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, boolean fullOptions) throws DocumentOperationException {
        return getOptions(documents, selectionRange, fullOptions);
    }

    // Checks whether the method that called our caller is the given method of the given class
    private boolean isCalledFromMethod(Class clazz, String methodName) {
        // Index 0 is this method and index 1 is its caller; index 2 is the method that called the
        // caller, which is the frame being tested.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();

        // Some JVMs may omit frames, giving a short trace; then no recursion can be proven, so
        // report false.
        if (stackTrace.length < 3) {
            return false;
        }

        StackTraceElement callingFrame = stackTrace[2];

        // Only class and method names are compared, so any overload of that name in this class
        // matches, not just one signature.
        return callingFrame.getClassName().equals(clazz.getName()) && callingFrame.getMethodName().equals(methodName);
    }
    
    /**
     * The options for running this generator without knowing its input documents, e.g. from the
     * command line or in a workflow. By default the options for no documents and no selection.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return getOptions(new AnnotatedPluginDocument[0], null);
    }

    public final Options getOptions(SelectionRange selectionRange, List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        return resolveOptions(annotatedDocuments.toArray(new AnnotatedPluginDocument[annotatedDocuments.size()]), selectionRange, false);
    }

    public final Options getOptions(SelectionRange selectionRange, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return resolveOptions(annotatedDocuments, selectionRange, false);
    }

    /**
     * Gets how this generator appears as an action (name, menu, icon).
     *
     * @return the action options of this generator.
     */
    public abstract GeneiousActionOptions getActionOptions();

    /**
     * Help for this generator.
     *
     * @return html for the help panel, or null.
     */
    public abstract String getHelp();

    /**
     * Return a group containing all annotations this generator will and only generate. The default is <code>null</code>
     * which indicates there is no such group.
     *
     * @return a group containing all annotations this generator will and only generate.
     */
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return null;
    }

    /**
     * Hidden option whose button copies the viewer selection into an Interval value; the button
     * never reflects the value, and restore-default and restore-preference do not apply.
     */
    public static class SelectionGrabOption extends Options.Option<Interval, JButton> {
        public SelectionGrabOption(String name, Interval value) {
            super(name, "", value);
            this.setVisible(false);
        }

        protected SelectionGrabOption(Element element) throws XMLSerializationException {
            super(element);
        }

        @Override
        public Interval getValueFromString(String valueString) {
            return new Interval(valueString);
        }

        @Override
        protected void setValueOnComponent(JButton component, Interval value) {
        }

        @Override
        protected JButton createComponent() {
            GButton butt = new GButton(IconUtilities.getIcons("grabSelection16.png").getOriginalIcon());
            // Width 30, height matched to a default spinner so the button lines up with
            // neighbouring option rows.
            butt.setPreferredSize(new Dimension(30, new JSpinner().getPreferredSize().height));
            butt.setToolTipText("Copies the current selection in the sequence viewer to this setting.");
            return butt;
        }

        @Override
        public boolean isRestoreDefaultApplies() {
            return false;
        }

        @Override
        public boolean isRestorePreferenceApplies() {
            return false;
        }

        public void addActionListener(ActionListener listener) {
            // getComponent creates the component on first use, so calling this also builds the
            // button.
            getComponent().addActionListener(listener);
        }
    }

    /**
     * Compares two SequenceAnnotations to see if they are similar enough to be considered the same annotation.
     * The default implementation uses equals().
     *
     * @param a1 first SequenceAnnotation
     * @param a2 second SequenceAnnotation
     * @return true if these SequenceAnnotations are considered to be the same.
     */
    public boolean isSimilarAnnotation(SequenceAnnotation a1, SequenceAnnotation a2) {
        return a1.equals(a2);
    }

    /**
     * Returns the unique id describing this generator.  The default is the class name.
     *
     * @return the uniqueId for this generator.
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    public final List<List<SequenceAnnotation>> generateAnnotations(SelectionRange selectionRange, ProgressListener progress, Options options, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return generateAnnotations(annotatedDocuments, selectionRange, progress, options);
    }

    public final List<List<SequenceAnnotation>> generateAnnotations(SelectionRange selectionRange, ProgressListener progress, Options options, List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        return generateAnnotations(annotatedDocuments.toArray(new AnnotatedPluginDocument[annotatedDocuments.size()]), selectionRange, progress, options);
    }

    public static final class AnnotationGeneratorResult {

        private final List<SequenceAnnotation> annotationsToAdd = new ArrayList<SequenceAnnotation>();
        private final List<SequenceAnnotation> annotationsToRemove = new ArrayList<SequenceAnnotation>();
        private final List<DocumentFieldAndValue> documentFieldsToSet = new ArrayList<DocumentFieldAndValue>();
        private final List<DocumentNote> documentNotesToSet = new ArrayList<DocumentNote>();
        private final List<ResidueAdjustment> residueAdjustments = new ArrayList<ResidueAdjustment>();
        private final List<SequenceTrack> sequenceTracksToAdd = new ArrayList<SequenceTrack>();

        /**
         * The list is copied, so later changes to the caller's list do not affect this result.
         */
        public AnnotationGeneratorResult(List<SequenceAnnotation> annotationsToAdd) {
            this.annotationsToAdd.addAll(annotationsToAdd);
        }

        public AnnotationGeneratorResult() {
        }

        /**
         * Add an annotation to be added to the annotated document.  This method can be called multiple times to add multiple annotations.
         * See also {@link #addSequenceTrackToAdd(com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack)}
         *
         * @param annotationToAdd An annotation to be added to the annotated document.
         */
        public void addAnnotationToAdd(SequenceAnnotation annotationToAdd) {
            annotationsToAdd.add(annotationToAdd);
        }

        /**
         * Add an annotation to be removed from the annotated document.
         *
         * @param annotationToRemove the annotation to be removed.
         */
        public void addAnnotationToRemove(SequenceAnnotation annotationToRemove) {
            annotationsToRemove.add(annotationToRemove);
        }

        public void addSequenceTrackToAdd(SequenceTrack sequenceTrackToAdd) {
            sequenceTracksToAdd.add(sequenceTrackToAdd);
        }

        /**
         * Either a replacement of the residues in [first, last) by a string, or, through the other
         * constructor, a whole new sequence. An insertion uses first == last, e.g. (5, 5, "AC")
         * inserts two residues before index 5.
         */
        public static final class ResidueAdjustment {
            private final int firstResidueToReplaceInclusive;
            private final int lastResidueToReplaceExclusive;
            private final String newResidues;
            private final ImmutableSequence newSequence;

            /**
             * @param firstResidueToReplaceInclusive the first residue to replace. 0 based inclusive.
             * @param lastResidueToReplaceExclusive  the last residue to replace 0 based exclusive. This can be the same as firstResidueToReplaceInclusive, for insertions.
             * @param newResidues                    the new residues. Must not be null, but can be empty.
             */
            public ResidueAdjustment(int firstResidueToReplaceInclusive, int lastResidueToReplaceExclusive, String newResidues) {
                if (newResidues == null) {
                    throw new NullPointerException("newResidues cannot be null");
                }
                if (firstResidueToReplaceInclusive < 0) {
                    throw new IllegalArgumentException("firstResidueToReplaceInclusive(" + firstResidueToReplaceInclusive + ") must be >=0");
                }
                if (lastResidueToReplaceExclusive < firstResidueToReplaceInclusive) {
                    throw new IllegalArgumentException("firstResidueToReplaceInclusive must be <=lastResidueToReplaceExclusive, but got firstResidueToReplaceInclusive=" + firstResidueToReplaceInclusive + " lastResidueToReplaceExclusive=" + lastResidueToReplaceExclusive);
                }
                this.firstResidueToReplaceInclusive = firstResidueToReplaceInclusive;
                this.lastResidueToReplaceExclusive = lastResidueToReplaceExclusive;
                this.newResidues = newResidues;
                newSequence = null;
            }

            /**
             * @param newSequence a sequence to completely replace the existing one with
             */
            public ResidueAdjustment(ImmutableSequence newSequence) {
                if (newSequence == null) {
                    throw new NullPointerException("newCharSequence cannot be null");
                }
                // Both bounds are 0 for whole-sequence replacement; callers tell the two forms
                // apart by getNewSequence being non-null, not by the bounds.
                firstResidueToReplaceInclusive = 0;
                lastResidueToReplaceExclusive = 0;
                this.newSequence = newSequence;
                this.newResidues = null;
            }

            public int getFirstResidueToReplaceInclusive() {
                return firstResidueToReplaceInclusive;
            }

            public int getLastResidueToReplaceExclusive() {
                return lastResidueToReplaceExclusive;
            }

            public String getNewResidues() {
                // For whole-sequence replacement the text comes from the new sequence's toString.
                return newResidues == null ? newSequence.toString() : newResidues;
            }

            public ImmutableSequence getNewSequence() {
                return newSequence;
            }

            @Override
            public String toString() {
                // toString prints Text='null' for a whole-sequence replacement, because it uses
                // the field rather than getNewResidues.
                return "ResidueAdjustment [" + firstResidueToReplaceInclusive + "," + lastResidueToReplaceExclusive + ") Text='" + newResidues + "'";
            }
        }

        /**
         * Adds a residue adjustment to this result.
         *
         * @param resideAdjustment the adjustment to execute
         */
        public void addResidueAdjustment(ResidueAdjustment resideAdjustment) {
            residueAdjustments.add(resideAdjustment);
        }

        public List<ResidueAdjustment> getResidueAdjustments() {
            return Collections.unmodifiableList(residueAdjustments);
        }

        public void addDocumentFieldToSet(DocumentFieldAndValue documentFieldToSet) {
            documentFieldsToSet.add(documentFieldToSet);
        }

        public void addDocumentNoteToSet(DocumentNote documentNoteToSet) {
            documentNotesToSet.add(documentNoteToSet);
        }

        public List<SequenceAnnotation> getAnnotationsToAdd() {
            return Collections.unmodifiableList(annotationsToAdd);
        }

        public List<SequenceAnnotation> getAnnotationsToRemove() {
            return Collections.unmodifiableList(annotationsToRemove);
        }

        public List<SequenceTrack> getSequenceTracksToAdd() {
            return Collections.unmodifiableList(sequenceTracksToAdd);
        }

        /**
         * Unlike the other getters, this returns the live list, so callers can change it.
         */
        public List<DocumentFieldAndValue> getDocumentFieldsToSet() {
            return documentFieldsToSet;
        }

        /**
         * Returns the live list, as getDocumentFieldsToSet does.
         */
        public List<DocumentNote> getDocumentNotesToSet() {
            return documentNotesToSet;
        }
    }

    /**
     * Generates results for the given documents.  The default implementation wraps the lists returned by
     * {@link #generateAnnotations(AnnotatedPluginDocument[], SelectionRange, ProgressListener, Options)}.
     *
     * @param inputDocuments The input documents.
     * @param selectionRange The range of sequences and bases which are currently selected.
     * @param progressListener A listener used for reporting progress.  Also has a cancel option.
     * @param options The options for the generator.  Normally created by calling {@link #getOptions(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[], SelectionRange)}
     * @return A list of AnnotationGeneratorResults, one per input document, or null if cancelled.
     * @throws DocumentOperationException if the generation fails.
     */
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] inputDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // generate and generateAnnotations call each other by default; being called from
        // generateAnnotations here means the subclass implemented neither, so fail fast rather
        // than recurse without end.
        if (isCalledFromMethod(SequenceAnnotationGenerator.class, "generateAnnotations")) {
            throw new RuntimeException("SequenceAnnotationGenerator " + getClass() + " must implement either generateAnnotations() or generate()");
        }
        List<List<SequenceAnnotation>> annotationsByDocument = generateAnnotations(inputDocuments, selectionRange, progressListener, options);
        // A null result with the listener cancelled means cancellation and yields null. A null
        // result without cancellation falls through to the loop below and throws
        // NullPointerException.
        if (annotationsByDocument == null) {
            if (progressListener.isCanceled()) {
                return null;
            }
        }
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        // One result per input document, in the same order as the lists returned by
        // generateAnnotations.
        for (List<SequenceAnnotation> annotations : annotationsByDocument) {
            results.add(new AnnotationGeneratorResult(annotations));
        }
        return results;
    }

    /**
     * Generates results on alignments.  The default implementation throws UnsupportedOperationException.
     *
     * @param inputDocuments  The inputs to the generation.
     * @param progressListener A listener used for reporting progress.  Also has a cancel option.
     * @param options The options for the annotation generator
     * @return A list of AnnotationGeneratorResultOnAlignment.
     * @throws DocumentOperationException if the generation fails.
     */
    public List<AnnotationGeneratorResultOnAlignment> generateOnAlignments(final AnnotatedPluginDocument[] inputDocuments,
                                                                           final ProgressListener progressListener,
                                                                           final Options options) throws DocumentOperationException  {
        throw new UnsupportedOperationException(getClass().getName() + " does not implement generateOnAlignments");
    }

    public static final class AnnotationGeneratorResultOnAlignment {

        private List<AnnotationGeneratorResult> results;

        public AnnotationGeneratorResultOnAlignment(List<AnnotationGeneratorResult> results) {
            this.results = results;
        }

        public List<AnnotationGeneratorResult> getResults() {
            return results;
        }
    }

    /**
     * A read-only list of count results where only resultIndex holds the real result; every other
     * index yields a fresh empty result on each get, so repeated get calls on those indices return
     * different objects.
     */
    public static class AnnotationGeneratorResultsOnSingleSequence extends AbstractList<AnnotationGeneratorResult> {
        private final int count;
        private final int resultIndex;
        private final AnnotationGeneratorResult result;

        public AnnotationGeneratorResultsOnSingleSequence(int count, int resultIndex, AnnotationGeneratorResult result) {
            this.count = count;
            this.resultIndex = resultIndex;
            this.result = result;
        }

        @Override
        public AnnotationGeneratorResult get(int index) {
            // Valid indices are 0 to count-1 inclusive.
            if (index < 0 || index >= count) {
                throw new IndexOutOfBoundsException("index = " + index + " but expeted in range 0->" + count);
            }
            return index == resultIndex ? result : new AnnotationGeneratorResult();
        }

        @Override
        public int size() {
            return count;
        }

        public int getResultIndex() {
            return resultIndex;
        }
    }

    /**
     * Generates annotations for the given documents.  The default implementation collects the annotations and
     * sequence track annotations from the results of
     * {@link #generate(AnnotatedPluginDocument[], SelectionRange, ProgressListener, Options)}.
     *
     * @param inputDocuments                The input documents.
     * @param selectionRange                The range of sequences and bases which are currently selected.
     * @param progressListener A listener used for reporting progress.  Also has a cancel option.
     * @param options                       The options for the generator.  Normally created by calling {@link #getOptions(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[], SelectionRange)}
     * @return A list of lists, one per input document.
     * @throws DocumentOperationException if the generation fails.
     */
    public List<List<SequenceAnnotation>> generateAnnotations(final AnnotatedPluginDocument[] inputDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Counterpart of the guard in generate: reaching here from generate means neither method
        // was overridden.
        if (isCalledFromMethod(SequenceAnnotationGenerator.class, "generate")) {
            throw new RuntimeException("SequenceAnnotationGenerator " + getClass() + " must implement either generateAnnotations() or generate()");
        }
        // Unlike generate, there is no null check here, so a generate that returns null on cancel
        // makes this loop throw NullPointerException.
        List<AnnotationGeneratorResult> annotationsByDocument = generate(inputDocuments, selectionRange, progressListener, options);
        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
        for (AnnotationGeneratorResult result : annotationsByDocument) {
            ArrayList<SequenceAnnotation> annotationsForDoc = new ArrayList<SequenceAnnotation>();
            // Only additions are carried over; removals, residue adjustments, fields and notes in
            // the result are dropped by this list-of-annotations view.
            annotationsForDoc.addAll(result.getAnnotationsToAdd());
            for (SequenceTrack sequenceTrack : result.getSequenceTracksToAdd()) {
                // Track annotations are appended after the plain annotations, in track order.
                annotationsForDoc.addAll(sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY));
            }
            results.add(annotationsForDoc);
        }
        return results;
    }

    /**
     * Selection bounds are inclusive for both sequences and residues; further disjoint selections
     * are chained through next.
     */
    public static class SelectionRange {
        private int firstSelectedSequence;
        private int lastSelectedSequence;
        private int firstSelectedResidue;
        private int lastSelectedResidue;
        private SelectionRange next;

        /**
         * See also {@link #SelectionRange(int, int, int, int, com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SelectionRange)}.
         */
        public SelectionRange(int firstSelectedSequence, int lastSelectedSequence, int firstSelectedResidue, int lastSelectedResidue) {
            this.firstSelectedSequence = firstSelectedSequence;
            this.lastSelectedSequence = lastSelectedSequence;
            this.firstSelectedResidue = firstSelectedResidue;
            this.lastSelectedResidue = lastSelectedResidue;
        }

        public SelectionRange(int firstSelectedSequence, int lastSelectedSequence, int firstSelectedResidue, int lastSelectedResidue, SelectionRange next) {
            if (firstSelectedResidue > lastSelectedResidue) {
                throw new IllegalArgumentException("firstSelectedResidue=" + firstSelectedResidue + " lastSelectedResidue=" + lastSelectedResidue);
            }
            if (firstSelectedSequence > lastSelectedSequence) {
                throw new IllegalArgumentException("firstSelectedSequence=" + firstSelectedSequence + " lastSelectedSequence=" + lastSelectedSequence);
            }
            this.firstSelectedSequence = firstSelectedSequence;
            this.lastSelectedSequence = lastSelectedSequence;
            this.firstSelectedResidue = firstSelectedResidue;
            this.lastSelectedResidue = lastSelectedResidue;
            this.next = next;
        }

        /**
         * @return the next SelectionRange, or null if there are no more
         */
        public SelectionRange getNext() {
            return next;
        }

        public int getFirstSelectedSequence() {
            return firstSelectedSequence;
        }

        public int getLastSelectedSequence() {
            return lastSelectedSequence;
        }

        public int getFirstSelectedResidue() {
            return firstSelectedResidue;
        }

        public int getLastSelectedResidue() {
            return lastSelectedResidue;
        }

        @Override
        public String toString() {
            return "sequences: " + firstSelectedSequence + "->" + lastSelectedSequence + " residues: " + firstSelectedResidue + "->" + lastSelectedResidue;
        }

        /**
         * @return the residue selections within this range and the following ones as intervals
         */
        public List<Interval> getResidueIntervals() {
            LinkedHashSet<Interval> intervals = new LinkedHashSet<Interval>();
            SelectionRange selectionRange = this;
            while (selectionRange != null) {
                // The residue bounds are inclusive, so add 1 for the exclusive interval end, e.g.
                // residues 3->7 become Interval(3, 8). The set drops duplicate intervals from
                // several sequences but keeps first-seen order.
                intervals.add(new Interval(selectionRange.getFirstSelectedResidue(), selectionRange.getLastSelectedResidue() + 1));
                selectionRange = selectionRange.getNext();
            }
            return new ArrayList<Interval>(intervals);
        }
    }

    /**
     * Returns a generator that calculates an AnnotationGeneratorResult for a single sequence.
     * The default implementation returns null.
     *
     * @return a SingleSequenceResultGenerator, or null.
     */
    public SingleSequenceResultGenerator getSingleSequenceGenerator(Options options) {
        return null;
    }

    public static abstract class SingleSequenceResultGenerator {
        /**
         * Generates the annotations requested for the given single sequence document.
         *
         * @param singleSequenceDocument the single sequence to run the generator on
         * @param selectionRangeInSequence the selection of the sequence that the generator will run on
         * @return The result of running the generator on the given document.
         * @throws DocumentOperationException if the generation fails.
         */
        public abstract AnnotationGeneratorResult generate(PluginDocument singleSequenceDocument,
                                                           SelectionRange selectionRangeInSequence,
                                                           ProgressListener progressListener)
                throws DocumentOperationException;
    }
}
