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
 * A sequence annotation generator generates annotations for given set of sequences.
 */
public abstract class SequenceAnnotationGenerator {
    /**
     * The label text that appears in the sequence viewer.
     *
     * @return The name. Defaults to null.
     */
    public String getNameInSequenceViewer() {
        return null;
    }

    /**
     * An option shown as a button that copies the current selection in the sequence viewer to this setting.
     * The option is hidden by default.
     */
    public static class SelectionGrabOption extends Options.Option<Interval, JButton>{
        /**
         * @param name the name of the option
         * @param defaultValue the default interval
         */
        public SelectionGrabOption(String name, Interval defaultValue) {
            // The empty label leaves the button icon as the only visible part; the option also
            // starts hidden and is shown only by a later setVisible call.
            super(name, "", defaultValue);
            this.setVisible(false);
        }

        protected SelectionGrabOption(Element e) throws XMLSerializationException {
            super(e);
        }

        @Override
        public Interval getValueFromString(String valueString) {
            // Values round-trip through Interval's own string form, so saved values must be
            // strings produced by Interval.
            return new Interval(valueString);
        }

        /**
         * Left empty because the button shows no value; the interval is only changed from outside
         * through the action listener.
         */
        @Override
        protected void setValueOnComponent(JButton component, Interval value) {
        }

        @Override
        protected JButton createComponent() {
            GButton button = new GButton(IconUtilities.getIcons("grabSelection16.png").getOriginalIcon());
            // Height is taken from a fresh JSpinner so the button lines up with spinner rows in
            // the same options panel.
            button.setPreferredSize(new Dimension(30, new JSpinner().getPreferredSize().height));
            button.setToolTipText("Copies the current selection in the sequence viewer to this setting.");
            return button;
        }

        /**
         * Restore default and restore preference are both turned off, so a grabbed selection is
         * never replaced by a stored value.
         */
        @Override
        public boolean isRestoreDefaultApplies() {
            return false;
        }

        @Override
        public boolean isRestorePreferenceApplies() {
            return false;
        }

        /**
         * Adds a listener for the button
         * @param listener
         */
        public void addActionListener(ActionListener listener){
            // getComponent must already return the button created above, so this may only be
            // called once the component exists.
            getComponent().addActionListener(listener);
        }
    }

    /**
     * Get the options for an annotation generator
     *
     * @param selectionRange The {@link SelectionRange}. May be null if there is no selection.
     * @param documents The annotated documents that the annotation generator will be applied too.
     * @return The Options Panel for the Annotation Generator or null if the Annotation Generator does not have options.
     * @throws DocumentOperationException if the options can't be built
     */
    public final Options getOptions(SelectionRange selectionRange, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // Both public getOptions entry points pass false for the legacy flag and end up in the
        // overridable three-argument overload.
        return getOptionsForDocuments(documents.toArray(new AnnotatedPluginDocument[documents.size()]), selectionRange, false);
    }

    /**
     * @param selectionRange The {@link SelectionRange}. May be null if there is no selection.
     * @param documents The annotated documents that the annotation generator will be applied too.
     * @return The Options Panel for the Annotation Generator or null if the Annotation Generator does not have options.
     * @throws DocumentOperationException if the options can't be built
     */
    public final Options getOptions(SelectionRange selectionRange, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return getOptionsForDocuments(documents, selectionRange, false);
    }

    /**
     * Indirection so the final entry points call getOptions from this class, not from a different
     * method name the recursion guard would not recognise.
     */
    private Options getOptionsForDocuments(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, boolean unloadSequenceDocumentDontUse) throws DocumentOperationException {
        return getOptions(documents, selectionRange, unloadSequenceDocumentDontUse);
    }

    /**
     * Get the options for an annotation generator. By default delegates to
     * {@link #getOptions(AnnotatedPluginDocument[], SelectionRange)}.
     *
     * @param documents The sequence documents to supply the annotation options for.
     * @param selectionRange The selection ranges the user has made on the sequence viewer if appropriate
     * @param unloadSequenceDocumentDontUse legacy flag, not used by the default implementation
     *
     * @return the Options for this Annotation Generator given the input.
     *
     * @see #getOptions
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, boolean unloadSequenceDocumentDontUse) throws DocumentOperationException {
        // Stops the endless delegation between the two getOptions overloads: if the caller is the
        // two-argument default in this class, neither overload was overridden, so the answer is
        // "no options" rather than a stack overflow.
        if (isCalledFromMethod(SequenceAnnotationGenerator.class, "getOptions")) {
            return null;
        }
        return getOptions(documents, selectionRange);
    }

    /**
     * Used to stop the default implementations of overloaded methods from delegating to each other forever
     * when a subclass overrides neither of them.
     * @param c The class of the calling method to check for
     * @param method the name of the calling method to check for
     * @return true if the method that called this method's caller is the given method of the given class
     */
    private boolean isCalledFromMethod(Class c, String method) {
        // The stack of a fresh Throwable holds this method at index 0 and its caller at index 1,
        // so index 2 is the method that called the caller.
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        // A JVM may leave frames out of the stack trace or return it empty, so a short trace gives
        // false and the default delegation goes ahead.
        if(stackTraceElements.length < 3) {
            return false;
        }
        StackTraceElement element = stackTraceElements[2];
        // The match is on the name alone, so a call from any getOptions overload declared in this
        // class counts, whatever its parameters.
        return element.getClassName().equals(c.getName()) &&
                element.getMethodName().equals(method);
    }

    /**
     * Get the options for an annotation generator. By default delegates to
     * {@link #getOptions(AnnotatedPluginDocument[], SelectionRange, boolean)}.
     *
     * @param documents The annotated documents that the annotation generator will be applied too.
     *
     * @return The Options Panel for the Annotation Generator or null if the Annotation Generator does not have options.
     * @throws DocumentOperationException if the options can't be built
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // Mirror of the check in the three-argument overload: whichever default runs second sees
        // the other as its caller and returns null.
        if (isCalledFromMethod(SequenceAnnotationGenerator.class, "getOptions")) {
            return null;
        }
        return getOptions(documents, selectionRange, false);
    }

    public abstract GeneiousActionOptions getActionOptions();

    /**
     * Collects every change an annotation generator wants made to one document; the owner adds to
     * it and readers get lists back.
     */
    public static final class AnnotationGeneratorResult {
        private final List<SequenceAnnotation> annotationsToAdd = new ArrayList<SequenceAnnotation>();
        private final List<SequenceAnnotation> annotationsToRemove = new ArrayList<SequenceAnnotation>();
        private final List<DocumentFieldAndValue> documentFieldsToSet = new ArrayList<DocumentFieldAndValue>();
        private final List<DocumentNote> documentNotesToSet = new ArrayList<DocumentNote>();
        private final List<ResidueAdjustment> residueAdjustments = new ArrayList<ResidueAdjustment>();

        public AnnotationGeneratorResult() {
        }

        /**
         * Creates a result that adds the given annotations.
         * @param annotationsToAdd
         */
        public AnnotationGeneratorResult(List<SequenceAnnotation> annotationsToAdd) {
            // The given list is copied, so later changes to it by the caller do not affect this
            // result.
            this.annotationsToAdd.addAll(annotationsToAdd);
        }

        public void addAnnotationToAdd(SequenceAnnotation sequenceAnnotation) {
            this.annotationsToAdd.add(sequenceAnnotation);
        }

        public void addAnnotationToRemove(SequenceAnnotation sequenceAnnotation) {
            this.annotationsToRemove.add(sequenceAnnotation);
        }

        public static final class ResidueAdjustment {
            private final int firstResidueToReplaceInclusive;
            private final int lastResidueToReplaceExclusive;
            private final String newResidues;
            private final ImmutableSequence newSequence;

            /**
             * Create an adjustment to be applied to a sequence.
             * @param firstResidueToReplaceInclusive 0-based inclusive index of first character to be replaced.
             * @param lastResidueToReplaceExclusive 0-based exclusive index of last character to be replaced.
             * @param newResidues Replacement residues for the given range. These will be inserted between
             *        <code>firstResidueToReplaceInclusive</code> and <code>lastResidueToReplaceExclusive</code>,
             *        replacing those residues.
             */
            public ResidueAdjustment(int firstResidueToReplaceInclusive, int lastResidueToReplaceExclusive, String newResidues) {
                // Rules: 0 <= first <= lastExclusive, newResidues not null. first == lastExclusive
                // inserts without removing, e.g. (3,3,"AC") inserts two residues before index 3;
                // an empty string with (3,5) deletes two residues.
                if(newResidues == null) {
                    throw new NullPointerException("newResidues cannot be null");
                }
                if(firstResidueToReplaceInclusive < 0) {
                    throw new IllegalArgumentException("firstResidueToReplaceInclusive("+firstResidueToReplaceInclusive+") must be >=0");
                }

                // An upper bound against the sequence length is not checked here; it can only be
                // checked when the adjustment is applied.
                if(lastResidueToReplaceExclusive < firstResidueToReplaceInclusive) {
                    throw new IllegalArgumentException("firstResidueToReplaceInclusive must be <=lastResidueToReplaceExclusive, " +
                            "but got firstResidueToReplaceInclusive=" + firstResidueToReplaceInclusive + " lastResidueToReplaceExclusive=" + lastResidueToReplaceExclusive);
                }
                this.firstResidueToReplaceInclusive = firstResidueToReplaceInclusive;
                this.lastResidueToReplaceExclusive = lastResidueToReplaceExclusive;
                this.newResidues = newResidues;
                this.newSequence = null;
            }


            /**
             * Create an adjustment to replace the entire sequence text.
             * @param newSequence New sequence that will replace what existing in the document. May not be null.
             */
            public ResidueAdjustment(ImmutableSequence newSequence) {
                if(newSequence == null) {
                    throw new NullPointerException("newCharSequence cannot be null");
                }
                // The whole-sequence form is recognised by newResidues being null; the 0,0 range
                // has no meaning for it.
                this.firstResidueToReplaceInclusive = 0;
                this.lastResidueToReplaceExclusive = 0;
                this.newResidues = null;
                this.newSequence = newSequence;
            }

            public int getFirstResidueToReplaceInclusive() {
                return firstResidueToReplaceInclusive;
            }

            public int getLastResidueToReplaceExclusive() {
                return lastResidueToReplaceExclusive;
            }

            /**
             *
             * @return the residues that will be inserted between firstResidueToReplaceInclusive and lastResidueToReplaceExclusive,
             * or the text of newSequence if the whole sequence is replaced.
             */
            public String getNewResidues() {
                // Every instance has exactly one of newResidues and newSequence set, so
                // newSequence is not null on this branch.
                if (newResidues == null) {
                    return newSequence.toString();
                }
                return newResidues;
            }

            /**
             * @return the replacement sequence if the whole sequence is replaced, otherwise null
             */
            public ImmutableSequence getNewSequence() {
                return newSequence;
            }

            @Override
            public String toString() {
                // For a whole-sequence replacement this prints Text='null' and the range [0,0).
                return "ResidueAdjustment [" + firstResidueToReplaceInclusive + "," + lastResidueToReplaceExclusive + ") Text='" + newResidues + "'";
            }
        }

        public void addResidueAdjustment(ResidueAdjustment newSequence) {
            this.residueAdjustments.add(newSequence);
        }

        /**
         * @return residue adjustments added via {@link #addResidueAdjustment}
         */
        public List<ResidueAdjustment> getResidueAdjustments() {
            // Annotation and adjustment lists are handed out read-only, but field and note lists
            // below are returned directly, so callers can change those in place.
            return Collections.unmodifiableList(residueAdjustments);
        }

        public void addDocumentFieldToSet(DocumentFieldAndValue documentFieldAndValue) {
            this.documentFieldsToSet.add(documentFieldAndValue);
        }

        public void addDocumentNoteToSet(DocumentNote documentNote){
            this.documentNotesToSet.add(documentNote);
        }

        public List<SequenceAnnotation> getAnnotationsToAdd() {
            return Collections.unmodifiableList(annotationsToAdd);
        }

        public List<SequenceAnnotation> getAnnotationsToRemove() {
            return Collections.unmodifiableList(annotationsToRemove);
        }

        public List<DocumentFieldAndValue> getDocumentFieldsToSet() {
            return documentFieldsToSet;
        }

        public List<DocumentNote> getDocumentNotesToSet() {
            return documentNotesToSet;
        }
    }

    /**
     * Keeps a single result; every other index gets a new empty result built on each get, so
     * changes to those are lost.
     */
    public static class AnnotationGeneratorResultsOnSingleSequence extends AbstractList<AnnotationGeneratorResult>{

        private final int size;
        private final int resultIndex;
        private final AnnotationGeneratorResult result;

        /**
         * A list in which only a single sequence has a result and the rest of them are empty.
         *
         * @param size number of sequences in the input
         * @param resultIndex For a single result, the index you want it to be applied too.
         * @param result The result you wish to be shown at the position specified by <code>resultIndex</code>.
         */
        public AnnotationGeneratorResultsOnSingleSequence(int size, int resultIndex, AnnotationGeneratorResult result) {
            // resultIndex is not checked against size; if it lies outside 0..size-1 every index
            // reads as empty.
            this.size = size;
            this.resultIndex = resultIndex;
            this.result = result;
        }

        @Override
        public AnnotationGeneratorResult get(int i) {
            if(i < 0 || i >= size) {
                throw new IndexOutOfBoundsException("index = " + i + " but expeted in range 0->" + size);
            }

            if (i == resultIndex) {
                return result;
            }
            // Each call returns a new object, so two gets at the same other index are not the same
            // instance.
            return new AnnotationGeneratorResult();
        }

        @Override
        public int size() {
            return size;
        }

        /**
         *
         * @return the index that we expect to contain a non-empty result
         */
        public int getResultIndex() {
            return resultIndex;
        }
    }

    /**
     * Generate annotations for the given input sequence.
     *
     * @param annotatedDocuments Documents to generate annotations for.
     * @param selectedRange Annotation generators may choose to generate annotations only for a selection range.
     * @param progressListener Progress listener to notify of annotation generator's progress.
     * @param options Options for the annotation generator.
     * @return a list of annotations and metadata that should be applied to the given annotatedDocuments which have a
     *         one to one relationship, or null if the generation was canceled.
     * @throws DocumentOperationException thrown if something goes wrong.
     */
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments,
                                                    SelectionRange selectedRange, ProgressListener progressListener,
                                                    Options options) throws DocumentOperationException{
        // If generateAnnotations' default called this one, a subclass has overridden neither
        // method, and delegating back would recurse until the stack overflows; failing fast names
        // the class instead.
        if(isCalledFromMethod(SequenceAnnotationGenerator.class, "generateAnnotations")){
            throw new RuntimeException("SequenceAnnotationGenerator " + getClass() + " must implement either generateAnnotations() or generate()");
        }
        List<List<SequenceAnnotation>> backwardsCompatibleResults = generateAnnotations(annotatedDocuments, selectedRange, progressListener, options);
        // A null result counts as a cancel only when the listener says so; a null without
        // cancellation reaches the loop below and throws NullPointerException.
        if (backwardsCompatibleResults == null && progressListener.isCanceled()) {
            //user canceled
            return null;
        }
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        // One result per inner list, in order, so the one-to-one match with the input documents
        // holds.
        for (List<SequenceAnnotation> generatedAnnotations : backwardsCompatibleResults) {
            results.add(new AnnotationGeneratorResult(generatedAnnotations));
        }
        return results;
     }

    /**
     * Generate annotations for the given input sequence.
     *
     * @param annotatedDocuments Documents to generate annotations for.
     * @param selectedRange Annotation generators may choose to generate annotations only for a selection range.
     * @param progressListener Progress listener to notify of annotation generator's progress.
     * @param options Options for the annotation generator.
     * @return a list of annotations that should be applied to the given annotatedDocuments which have a
     * one to one relationship.
     * @throws DocumentOperationException thrown if something goes wrong.
     */
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments,
                                                    SelectionRange selectedRange, ProgressListener progressListener,
                                                    Options options) throws DocumentOperationException{
        // Same guard as in generate, seen from the other side: whichever default runs second
        // throws.
        if(isCalledFromMethod(SequenceAnnotationGenerator.class, "generate")){
            throw new RuntimeException("SequenceAnnotationGenerator " + getClass() + " must implement either generateAnnotations() or generate()");
        }
        List<AnnotationGeneratorResult> results = generate(annotatedDocuments, selectedRange, progressListener, options);
        List<List<SequenceAnnotation>> backwardsCompatibleResults = new ArrayList<List<SequenceAnnotation>>();
        // Only the annotations to add survive this conversion; removals, field values, notes and
        // residue adjustments from generate are dropped.
        for (AnnotationGeneratorResult result : results) {
            backwardsCompatibleResults.add(result.getAnnotationsToAdd());
        }
        return backwardsCompatibleResults;
    }

    /**
     * Generate annotations for the given input sequence.
     *
     * @param annotatedDocuments Documents to generate annotations for.
     * @param selectedRange Annotation generators may choose to generate annotations only for a selection range.
     * @param progressListener Progress listener to notify of annotation generator's progress.
     * @param options Options for the annotation generator.
     * @return a list of annotations that should be applied to the given annotatedDocuments which have a
     * one to one relationship.
     * @throws DocumentOperationException thrown if something goes wrong.
     */

    public final List<List<SequenceAnnotation>> generateAnnotations(SelectionRange selectedRange, ProgressListener progressListener,
                                                                  Options options, List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        // The list is copied into an array so the overridable array overload is the single point
        // subclasses have to implement.
        return generateAnnotations(
                annotatedDocuments.toArray(new AnnotatedPluginDocument[annotatedDocuments.size()]),
                selectedRange, progressListener, options);
    }

    /**
     * Generate annotations for the given input sequence.
     *
     * @param annotatedDocuments Documents to generate annotations for.
     * @param selectedRange Annotation generators may choose to generate annotations only for a selection range.
     * @param progressListener Progress listener to notify of annotation generator's progress.
     * @param options Options for the annotation generator.
     * @return a list of annotations that should be applied to the given annotatedDocuments which have a
     * one to one relationship.
     * @throws DocumentOperationException thrown if something goes wrong.
     */
    public final List<List<SequenceAnnotation>> generateAnnotations(SelectionRange selectedRange, ProgressListener progressListener,
                                         Options options, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return generateAnnotations(annotatedDocuments, selectedRange, progressListener, options);
    }

    /**
     * @return Help for the annotation generator or null if there is no help for this annotation generator.
     */
    public abstract String getHelp();

    /**
     * @return the selection signatures of documents this annotation generator can be applied to.
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * Determine if two annotations are similar enough to treat as the same item.
     * The base implementation is just {@link SequenceAnnotation#equals(Object)}.
     *
     * @param a1 one to check
     * @param a2 second one to check
     * @return true if they are equal false otherwise.
     */
    public boolean isSimilarAnnotation(SequenceAnnotation a1, SequenceAnnotation a2) {
        // Subclasses can loosen this so re-running the generator can recognise existing
        // annotations that match new ones.
        return a1.equals(a2);
    }

    /**
     * @return the group the generated annotations belong to, or null by default.
     */
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return null;
    }

    /**
     * Subclasses can provide a unique id for the annotation generator.
     * The default implementation returns the name of the class.
     * @return a unique id for the annotation generator.
     */
    public String getUniqueId() {
        // Two generators of the same class share this id unless it is overridden.
        return getClass().getName();
    }

    /**
     * A range of selected sequences and residues, optionally linked to further ranges.
     */
    public static class SelectionRange {
        private int firstSelectedSequence;
        private int lastSelectedSequence;
        private int firstSelectedResidue;
        private int lastSelectedResidue;
        private SelectionRange next;

        /**
         * Unlike the five-argument constructor, this one does not check that first <= last, and
         * next stays null.
         */
        public SelectionRange(int firstSelectedSequence, int lastSelectedSequence, int firstSelectedResidue, int lastSelectedResidue) {
            this.firstSelectedSequence = firstSelectedSequence;
            this.lastSelectedSequence = lastSelectedSequence;

            this.firstSelectedResidue = firstSelectedResidue;
            this.lastSelectedResidue = lastSelectedResidue;
        }
        
        public SelectionRange(int firstSelectedSequence, int lastSelectedSequence, int firstSelectedResidue, int lastSelectedResidue, SelectionRange next) {
            // Both checks build the same residue message, so a reversed sequence range is reported
            // with residue values.
            if(firstSelectedResidue > lastSelectedResidue) {
                throw new IllegalArgumentException("firstSelectedResidue=" + firstSelectedResidue + " lastSelectedResidue=" + lastSelectedResidue);
            }
            if(firstSelectedSequence > lastSelectedSequence) {
                throw new IllegalArgumentException("firstSelectedResidue=" + firstSelectedResidue + " lastSelectedResidue=" + lastSelectedResidue);
            }

            this.firstSelectedSequence = firstSelectedSequence;
            this.lastSelectedSequence = lastSelectedSequence;

            this.firstSelectedResidue = firstSelectedResidue;
            this.lastSelectedResidue = lastSelectedResidue;
            this.next = next;
        }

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
            return "sequences: " + firstSelectedSequence + "->" + lastSelectedSequence + " residues: " +
                firstSelectedResidue + "->" + lastSelectedResidue;
        }

        /**
         * Residue ends are inclusive, so each range becomes a half-open Interval by adding one;
         * e.g. residues 4..9 become Interval(4,10).
         */
        public List<Interval> getResidueIntervals() {
            // A linked set drops duplicate intervals from ranges over different sequences, yet
            // keeps first-seen order down the chain.
            LinkedHashSet<Interval> intervals = new LinkedHashSet<Interval>();

            SelectionRange currentRange = this;
            // Follows next until null; a chain that loops back on itself would never end.
            while(currentRange != null) {
                intervals.add(new Interval(currentRange.getFirstSelectedResidue(), currentRange.getLastSelectedResidue() + 1));
                currentRange = currentRange.getNext();
            }
            return new ArrayList<Interval>(intervals);

        }
    }

    /**
     * Generates a result for a single document.
     */
    public static  abstract class SingleSequenceResultGenerator {
        /**
         * @param annotatedDocument
         * @param selectedRange
         * @param progressListener
         * @return the result for the given document
         */
        public abstract AnnotationGeneratorResult generate(PluginDocument annotatedDocument,
                                                    SelectionRange selectedRange, ProgressListener progressListener) throws DocumentOperationException;

    }

    /**
     * See {@link SingleSequenceResultGenerator}
     * @return a single sequence generator, or null by default
     */
    public SingleSequenceResultGenerator getSingleSequenceGenerator(Options options) {
        // Null means the generator offers no per-document form; callers must then use generate.
        return null;
    }

}
