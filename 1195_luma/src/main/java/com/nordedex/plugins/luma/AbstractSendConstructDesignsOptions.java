/*
 * Builds the options for submitting a set of construct designs: a set name, a warning when some
 * sequences already carry Luma meta-data, a toggle for submitting predicted products, and a manual
 * mode where the user picks start/end annotation pairs and a genetic code. The constructor gathers
 * each document's visible annotations into annotationsByDocument, records names repeated within
 * one document in duplicateAnnotationNames, and offers the rest in the region combo boxes.
 * verifyOptionsAreValid then turns every chosen pair into one interval per document and stores it
 * in selectedIntervalsByDocument. getSelectedIntervals reads that map, so it only has content
 * after validation has run with both the submit and manual toggles on.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.GeneticCodeOption;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public abstract class AbstractSendConstructDesignsOptions extends Options {

    private static final String NAME_KEY = "name";
    private static final String START_ANNOTATION_KEY = "startAnnotationName";
    private static final String END_ANNOTATION_KEY = "endAnnotationName";

    private final ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    private final BooleanOption submitPredictedTranslationOption;
    private final BooleanOption manualSpecifyProductsOption;
    private final Options productOptions;
    // Visible annotations by name, kept per document so that two documents may have an annotation with the same name but different intervals
    private final Map<AnnotatedPluginDocument, Map<String, SequenceAnnotation>> annotationsByDocument = new HashMap<>();
    /**
     * Rebuilt by verifyOptionsAreValid and null until that method gets past its early returns;
     * holds at most one entry per distinct interval for each document.
     */
    private Map<AnnotatedPluginDocument, Set<SelectedInterval>> selectedIntervalsByDocument;

    /**
     * Names that occur more than once among the visible annotations of a single document;
     * validation rejects any pair that uses one, because the region would be ambiguous.
     */
    final Set<String> duplicateAnnotationNames = new HashSet<>();

    public AbstractSendConstructDesignsOptions(AnnotatedPluginDocument[] seqs, boolean showManualSpecifyProductsOptions) throws DocumentOperationException {
        super(AbstractSendConstructDesignsOptions.class);

        // The default set name is the current user name followed by today's date, and it is not
        // restored from saved preferences, so each dialog starts with today's date.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        addStringOption(NAME_KEY, "Set Name:", DocumentHistory.getUserName() + " " + dateFormat.format(new Date())).setRestorePreferenceApplies(false);

        // A document counts as already submitted when it carries a "dotmaticsLuma" note; the list
        // only decides whether the warning row is shown.
        List<AnnotatedPluginDocument> alreadySubmitted = new ArrayList<>();
        for (AnnotatedPluginDocument seq : seqs) {
            if (seq.getDocumentNotes(false).getNote("dotmaticsLuma") != null) {
                alreadySubmitted.add(seq);
            }
        }
        Options resubmitNoteOptions = new Options(AbstractSendConstructDesignsOptions.class);
        resubmitNoteOptions.beginAlignHorizontally("", false);
        resubmitNoteOptions.addLabelWithIcon("Some sequences already have Luma meta-data", StandardIcons.warning.getIcons());
        resubmitNoteOptions.addHelpButton("Re-submission help", "<html>All constructs in your set will be submitted and assigned new Luma IDs even if they have been submitted previously.<br><br></html>");
        resubmitNoteOptions.endAlignHorizontally();
        addChildOptions("label", null, null, resubmitNoteOptions);
        resubmitNoteOptions.setVisible(!alreadySubmitted.isEmpty());

        submitPredictedTranslationOption = addBooleanOption("submitPredictedTranslation", "Submit predicted product(s)", false);

        // Groups the manual toggle, genetic code and region rows so the whole group can depend on
        // the submit toggle below.
        productOptions = new Options(this.getClass());

        manualSpecifyProductsOption = productOptions.addBooleanOption("manualSpecifyProducts", "Specify products manually", false);
        manualSpecifyProductsOption.setHelp("<html>" +
                "When unchecked, products are detected automatically. A CDS annotation is submitted<br>" +
                "as a predicted product when it meets all of the following criteria:<br>" +
                "<ul>" +
                "<li>Qualifier <b>Subtype</b> = \"product\" (case-insensitive)</li>" +
                "<li>Qualifier <b>Product</b> is non-empty</li>" +
                "<li>Its interval lies wholly within an <b>Insert</b> fragment region</li>" +
                "</ul>" +
                "Check this box to manually specify the region and genetic code instead." +
                "</html>");
        productOptions.beginAlignHorizontally("", false);
        geneticCodeOption = GeneticCodeOption.a(productOptions, "geneticCode", "Genetic Code: ");

        geneticCodeOption.setFillHorizontalSpace(true);
        productOptions.endAlignHorizontally();

        Options multikeyOption = new Options(this.getClass());
        multikeyOption.beginAlignHorizontally("", false);
        // Besides returning the annotations to offer, this fills annotationsByDocument and
        // duplicateAnnotationNames, which validation needs later.
        Set<SequenceAnnotation> annotations = collectAnnotationsByDocument(seqs, annotationsByDocument, duplicateAnnotationNames);
        // Each entry uses the annotation name as both value and label, except that an empty name
        // is labelled "(no name)".
        List<OptionValue> startAnnotationNames = annotations.stream().map(annotation ->
                new OptionValue(annotation.getName(), annotation.getName().isEmpty() ? "(no name)" : annotation.getName()))
                .collect(Collectors.toList());
        // With no visible annotations the combo boxes still need a default, so a placeholder entry
        // is used; the listener below keeps the region rows disabled in that case.
        if(startAnnotationNames.isEmpty()) {
            startAnnotationNames = List.of(new OptionValue("invalid", "(no annotations)"));
        }
        // Start and end combos share the same list and both default to its first entry, which is
        // the alphabetically first name.
        multikeyOption.addComboBoxOption(START_ANNOTATION_KEY, "Region from ", startAnnotationNames, startAnnotationNames.get(0));
        multikeyOption.addComboBoxOption(END_ANNOTATION_KEY, "to ", startAnnotationNames, startAnnotationNames.get(0));
        multikeyOption.endAlignHorizontally();
        // multikey is a special option that handles adding an unspecified number of other options
        productOptions.addMultipleOptions("multi", multikeyOption, false);

        final boolean hasAnnotations = !annotations.isEmpty();
        // Genetic code is editable only when manual mode is checked, and the region rows only when
        // it is checked and at least one annotation exists.
        SimpleListener annotationSelectionOptionController = new SimpleListener() {
            @Override
            public void objectChanged() {
                final boolean selected = manualSpecifyProductsOption.getValue();
                geneticCodeOption.setEnabled(selected);
                productOptions.getMultipleOptions("multi").setEnabled(selected && hasAnnotations);
            }
        };
        manualSpecifyProductsOption.addChangeListener(annotationSelectionOptionController);
        // Run once by hand so the initial enabled state matches the unchecked default before any
        // change event fires.
        annotationSelectionOptionController.objectChanged();
        // When showManualSpecifyProductsOptions is false the checkbox is hidden and disabled, and
        // its disabled value of true makes manual mode the one in effect.
        manualSpecifyProductsOption.setDisabledValue(true);
        manualSpecifyProductsOption.setEnabled(showManualSpecifyProductsOptions);
        manualSpecifyProductsOption.setVisible(showManualSpecifyProductsOptions);

        addChildOptions("submitPredictedTranslations", "", "", productOptions);
        submitPredictedTranslationOption.addChildOptionsDependent(productOptions, true, true);
    }

    @Override
    public String verifyOptionsAreValid() {
        String superValidation = super.verifyOptionsAreValid();
        if(superValidation != null) {
            return superValidation;
        }
        if(!isSubmitPredictedTranslation()) {
            return null;
        }
        if(!isManualSpecifyProducts()) {
            return null;
        }


        // Recreated on each validation so intervals from an earlier pass cannot survive a changed
        // selection.
        selectedIntervalsByDocument = new HashMap<>();
        List<AnnotationNameSelection> annotationNameSelections = this.getAnnotationNameSelections();

        // Duplicate names are checked across all pairs before any interval is built, so no partial
        // map is kept for such input.
        for (AnnotationNameSelection annotationNameSelection : annotationNameSelections) {
            if (duplicateAnnotationNames.contains(annotationNameSelection.getStartAnnotationName())) {
                return "The start annotation entered (" + annotationNameSelection.getStartAnnotationName() + ") is duplicated";
            }
            if (duplicateAnnotationNames.contains(annotationNameSelection.getEndAnnotationName())) {
                return "The end annotation entered (" + annotationNameSelection.getEndAnnotationName() + ") is duplicated";
            }
        }
        // A pair whose start or end name is absent from a document is skipped for that document
        // rather than reported.
        for (AnnotatedPluginDocument pluginDocument : annotationsByDocument.keySet()) {
            for(AnnotationNameSelection annotationNameSelection : annotationNameSelections) {
                String startName = annotationNameSelection.getStartAnnotationName();
                String endName = annotationNameSelection.getEndAnnotationName();
                SequenceAnnotation startAnnotation = annotationsByDocument.get(pluginDocument).get(startName);
                SequenceAnnotation endAnnotation = annotationsByDocument.get(pluginDocument).get(endName);
                if(startAnnotation == null || endAnnotation == null) {
                    continue;
                }
                // The region runs from the first interval of the start annotation to the last
                // interval of the end annotation, and both ends must point the same way.
                SequenceAnnotationInterval startInterval = startAnnotation.getIntervals().get(0);
                SequenceAnnotationInterval endInterval = endAnnotation.getIntervals().get(endAnnotation.getNumberOfIntervals() - 1);
                SequenceAnnotationInterval.Direction annotationDirection = startInterval.getDirection();

                if(annotationDirection != endInterval.getDirection()) {
                    return "Start and end translation annotations (" + startName + "," + endName + ") are in different directions";
                }

                SequenceDocument seq = (SequenceDocument) pluginDocument.getDocumentOrCrash();
                // A circular sequence may have a region crossing the origin: when the end lies
                // before the start for a rightward region, or after it for a leftward one, that
                // annotation is rebuilt from itself and the sequence length; on a linear sequence
                // the same layout is an error.
                if(seq.isCircular()) {
                    if (annotationDirection.isDirectedRight() && endInterval.getMinimumIndex() < startInterval.getMinimumIndex()) {
                        endAnnotation = new SequenceAnnotation(endAnnotation, seq.getSequenceLength());
                    }
                    if (annotationDirection.isDirectedLeft() && endInterval.getMinimumIndex() > startInterval.getMinimumIndex()) {
                        startAnnotation = new SequenceAnnotation(startAnnotation, seq.getSequenceLength());
                    }
                    // Intervals are read again because either annotation may have just been
                    // replaced.
                    startInterval = startAnnotation.getIntervals().get(0);
                    endInterval = endAnnotation.getIntervals().get(endAnnotation.getNumberOfIntervals() - 1);
                } else if ((annotationDirection.isDirectedLeft() && endInterval.getMinimumIndex() > startInterval.getMinimumIndex()) ||
                    (annotationDirection.isDirectedRight() && endInterval.getMinimumIndex() < startInterval.getMinimumIndex())) {
                    return "Invalid start and end translation annotations (" + startName + "," + endName + "): Their interval positions do not match the specified direction.";
                }

                // Rightward regions span the start's From to the end's To; leftward ones swap the
                // ends. Example: rightward start 100..150 and end 400..450 give 100..450.
                SequenceAnnotationInterval interval = annotationDirection.isDirectedLeft() ?
                        new SequenceAnnotationInterval(endInterval.getTo(), startInterval.getFrom(), annotationDirection) :
                        new SequenceAnnotationInterval(startInterval.getFrom(), endInterval.getTo(), annotationDirection);
                // Because SelectedInterval equality uses only the interval, two pairs giving the
                // same region on a document are stored once, keeping the first pair.
                addSelectedInterval(pluginDocument, interval, annotationNameSelection);
            }
            // Every document passed to the constructor must end up with at least one interval,
            // otherwise the whole validation fails naming that document.
            Set<SelectedInterval> selectedIntervals = getSelectedIntervals(pluginDocument);
            if(selectedIntervals == null || selectedIntervals.isEmpty()) {
                return "No annotation entered is usable or exist on document: " + pluginDocument.getName();
            }
        }
        return null;
    }

    private void addSelectedInterval(AnnotatedPluginDocument pluginDocument, SequenceAnnotationInterval interval, AnnotationNameSelection startEndAnnotationName) {
        // The set for a document is created lazily on its first interval.
        Set<SelectedInterval> selectedIntervals = getSelectedIntervals(pluginDocument);
        if(selectedIntervals == null) {
            selectedIntervals = new HashSet<>();
            selectedIntervalsByDocument.put(pluginDocument, selectedIntervals);
        }
        selectedIntervals.add(new SelectedInterval(interval, startEndAnnotationName));
    }

    /**
     * Returns null for a document that got no interval, and the map itself is null before
     * validation has built it.
     */
    public Set<SelectedInterval> getSelectedIntervals(AnnotatedPluginDocument pluginDocument) {
       return selectedIntervalsByDocument.get(pluginDocument);
    }


    /**
     * Alignments contribute annotations from their sequence tracks and from the consensus; other
     * documents contribute the sequence and track annotations of their nucleotide and protein
     * sequences. Each document's name-to-annotation map is stored under that document, and the
     * union of all maps is returned in a set ordered by lower-cased name, where names equal
     * ignoring case collapse to one entry, e.g. "CDS" in one document and "cds" in another are
     * offered once.
     */
    private Set<SequenceAnnotation> collectAnnotationsByDocument(AnnotatedPluginDocument[] selectedDocuments, Map<AnnotatedPluginDocument, Map<String, SequenceAnnotation>> annotationNamesByDocument, Set<String> duplicateAnnotationNames) throws DocumentOperationException {
        List<Map<String, SequenceAnnotation>> documentToAnnotations = new ArrayList<>();
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            // Tracks names per document, so the same name in two different documents is not a
            // duplicate.
            Set<String> duplicateAnnotations = new HashSet<>();
            Map<String, SequenceAnnotation> annotationsByName = new HashMap<>();
            if (selectedDocument.getDocument() instanceof SequenceAlignmentDocument) {
                final SequenceAlignmentDocument doc = (SequenceAlignmentDocument) selectedDocument.getDocument();
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(doc);
                if (trackManager != null) {
                    for (SequenceTrack track : trackManager.getTracks()) {
                        Iterable<SequenceAnnotation> trackAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                        collectVisibleAnnotations(trackAnnotations, duplicateAnnotationNames, annotationsByName, duplicateAnnotations);
                    }
                }
                collectVisibleAnnotations(doc.getAnnotationsOnConsensus(), duplicateAnnotationNames, annotationsByName, duplicateAnnotations);
            } else {
                List<? extends SequenceDocument> sequences = getSequencesForDocuments(selectedDocument);
                for (SequenceDocument sequence : sequences) {
                    List<SequenceAnnotation> annotations = SequenceUtilities.getSequenceAndTrackAnnotations(sequence);
                    collectVisibleAnnotations(annotations, duplicateAnnotationNames, annotationsByName, duplicateAnnotations);
                }
            }
            documentToAnnotations.add(annotationsByName);
            annotationNamesByDocument.put(selectedDocument, annotationsByName);

        }

        // Sorted by lower-case name to make the order deterministic
        return documentToAnnotations.stream()
                .flatMap(sequenceAnnotationMap -> sequenceAnnotationMap.values().stream())
                .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(s -> s.getName().toLowerCase()))));
    }

    /**
     * The first visible annotation with a given name is kept in annotationsByName; any later one
     * with that name only records the name as a duplicate. Example: two visible "promoter"
     * annotations in one document keep the first and add "promoter" to duplicateAnnotationNames.
     * Invisible annotations are skipped before counting, so they never cause a duplicate.
     */
    private void collectVisibleAnnotations(Iterable<SequenceAnnotation> annotations, Set<String> duplicateAnnotationNames, Map<String, SequenceAnnotation> annotationsByName, Set<String> allAnnotationNames) {
        annotations.forEach(annotation -> {
            // Invisible annotations are not offered to the user
            if (annotation.isInvisible()) {
                return;
            }
            if (!allAnnotationNames.add(annotation.getName())) {
                duplicateAnnotationNames.add(annotation.getName());
            } else {
                annotationsByName.put(annotation.getName(), annotation);
            }
        });
    }


    // Includes both nucleotide and protein sequences
    private List<? extends SequenceDocument> getSequencesForDocuments(AnnotatedPluginDocument ... documents) throws DocumentOperationException {
        // Nucleotide sequences come first in the combined list, followed by protein sequences.
        return ConcatenatedList.create(
                SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY),
                SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY));
    }


    public String getSetName() {
        return getValueAsString(NAME_KEY);
    }

    public boolean isSubmitPredictedTranslation() {
        return submitPredictedTranslationOption.getValue();
    }

    public boolean isManualSpecifyProducts() {
        return manualSpecifyProductsOption.getValue();
    }

    /**
     * One selection per added region row, taken from the row's start and end combo values; those
     * values are annotation names, or the placeholder when no annotation existed.
     */
    protected List<AnnotationNameSelection> getAnnotationNameSelections() {
        MultipleOptions multipleOptions = productOptions.getMultipleOptions("multi");
        List<AnnotationNameSelection> selections = new ArrayList<>();
        for (Options options : multipleOptions.getValues()) {
            selections.add(new AnnotationNameSelection(options.getValueAsString(START_ANNOTATION_KEY), options.getValueAsString(END_ANNOTATION_KEY)));
        }
        return selections;
    }

    public GeneticCode getGeneticCode() {
        return geneticCodeOption.getValue().a();
    }

    /**
     * A start/end annotation name pair from one region row; both names are required.
     */
    protected static class AnnotationNameSelection {
        private final String startAnnotationName;
        private final String endAnnotationName;

        private AnnotationNameSelection(String startAnnotationName, String endAnnotationName) {
            if (startAnnotationName == null || endAnnotationName == null) {
                throw new IllegalArgumentException("startAnnotationName and endAnnotationName must not be null");
            }

            this.startAnnotationName = startAnnotationName;
            this.endAnnotationName = endAnnotationName;
        }


        protected String getStartAnnotationName() {
            return startAnnotationName;
        }

        protected String getEndAnnotationName() {
            return endAnnotationName;
        }
    }

    /**
     * Pairs a computed region with the selection that produced it; equality and hashing use only
     * the region, so a set holds one entry per region.
     */
    protected static class SelectedInterval {
        private final SequenceAnnotationInterval interval;
        private final AnnotationNameSelection selection;

        private SelectedInterval(SequenceAnnotationInterval interval, AnnotationNameSelection selection) {
            if (interval == null || selection == null) {
                throw new IllegalArgumentException("Cannot create SelectedInterval with null sequenceAnnotationInterval or annotationNameSelection");
            }
            this.interval = interval;
            this.selection = selection;
        }

        protected SequenceAnnotationInterval getInterval() {
            return interval;
        }

        protected AnnotationNameSelection getSelection() {
            return selection;
        }

        @Override
        public int hashCode() {
            return interval.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SelectedInterval)) {
                return false;
            }
            SelectedInterval otherSelectedInterval = (SelectedInterval) obj;
            return this.interval.equals(otherSelectedInterval.interval);
        }
    }
}
