/*
 * Builds the options for sending construct designs to Luma. They are a set name that defaults to
 * the user name plus today's date, a warning shown when a document already carries a Luma set
 * name, and an optional "predicted product" section with a genetic code and repeatable start/end
 * annotation pairs. The constructor gathers each document's visible annotations by name and a
 * name-sorted set that fills the combos, noting names repeated within a document. When translation
 * is on, verifyOptionsAreValid turns each start/end pair into one interval per document and stores
 * it in selectedIntervals. getSelectedIntervals reads that map, so validation has to run first.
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

public class SendConstructDesignsOptions extends Options {
    private static final String NAME_OPTION = "name";
    private static final String START_ANNOTATION_OPTION = "startAnnotationName";
    private static final String END_ANNOTATION_OPTION = "endAnnotationName";

    private final ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    private final BooleanOption submitTranslationOption;
    private final Options translationOptions;
    /**
     * Per document, maps each visible annotation name to the first visible annotation with that
     * name; it is filled by collectAnnotations in the constructor.
     */
    private final Map<AnnotatedPluginDocument, Map<String, SequenceAnnotation>> documentAnnotations = new HashMap<>();
    /**
     * Null until verifyOptionsAreValid runs with translation enabled; it is rebuilt from scratch
     * on each such run.
     */
    private Map<AnnotatedPluginDocument, Set<SelectedInterval>> selectedIntervals;
    /**
     * Sorted by lowercase name; TreeSet drops entries whose comparator result is equal, so names
     * matching across documents or differing only in case appear once, keeping the first.
     */
    private final Set<SequenceAnnotation> annotations;
    /**
     * Names that occur more than once among the visible annotations of any single document; a name
     * used once in each of two documents is not included.
     */
    final Set<String> duplicateNames = new HashSet<>();

    public SendConstructDesignsOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0]);
    }

    @SuppressWarnings("unchecked")
    public SendConstructDesignsOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(SendConstructDesignsOptions.class);
        final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

        // The date part uses the pattern yyyy-MM-dd.
        String defaultSetName = DocumentHistory.getUserName() + " " + DATE_FORMAT.format(new Date());
        addStringOption(NAME_OPTION, "Set Name:", defaultSetName).setRestorePreferenceApplies(false);

        // Warn if any documents already have a Luma set name
        List<AnnotatedPluginDocument> alreadySubmittedDocs = new ArrayList<>();
        for(AnnotatedPluginDocument doc : documents) {
            // Any non-null value in the "dotmaticsLuma.setName" field counts as already submitted.
            String setName = (String) doc.getFieldValue("dotmaticsLuma.setName");
            if(setName != null) {
                alreadySubmittedDocs.add(doc);
            }
        }
        Options warning = new Options(SendConstructDesignsOptions.class);
        warning.beginAlignHorizontally("", false);
        warning.addLabelWithIcon("Some sequences already have Luma meta-data", StandardIcons.warning.getIcons());
        warning.addHelpButton("Re-submission help", "<html>All constructs in your set will be submitted and assigned new Luma IDs even if they have been submitted previously.<br><br></html>");
        warning.endAlignHorizontally();
        addChildOptions("label", null, null, warning);
        // The warning block is always added; only its visibility depends on whether any document
        // was already submitted.
        warning.setVisible(!alreadySubmittedDocs.isEmpty());

        annotations = collectAnnotations(documents, documentAnnotations, duplicateNames);
        // Also thrown when no documents are given, as with the no-argument constructor, because
        // the collected set is then empty.
        if(annotations.isEmpty()) {
            throw new DocumentOperationException("No visible annotations found on all selected documents");
        }

        submitTranslationOption = addBooleanOption("submitPredictedTranslation",
                "Submit predicted product(s)", false);

        translationOptions = new Options(getClass());
        translationOptions.beginAlignHorizontally("", false);
        geneticCodeOption = GeneticCodeOption.a(translationOptions, "geneticCode", "Genetic Code: ");
        geneticCodeOption.setFillHorizontalSpace(true);
        translationOptions.endAlignHorizontally();

        Options selectAnnotationsOptions = new Options(getClass());
        selectAnnotationsOptions.beginAlignHorizontally("", false);

        // Each option's value is the annotation name, and an empty name is shown as "(no name)".
        // The earlier emptiness check guarantees that get(0) exists; both combos default to the
        // alphabetically first name.
        List<OptionValue> annotationOptions = annotations.stream()
                .map(annotation -> new OptionValue(annotation.getName(), annotation.getName().isEmpty() ? "(no name)" : annotation.getName()))
                .collect(Collectors.toList());

        selectAnnotationsOptions.addComboBoxOption(START_ANNOTATION_OPTION, "Region from ",
                        annotationOptions, annotationOptions.get(0));

        selectAnnotationsOptions.addComboBoxOption(END_ANNOTATION_OPTION, "to ",
                        annotationOptions, annotationOptions.get(0));
        selectAnnotationsOptions.endAlignHorizontally();

        // The start/end row is repeatable, so the user can add several pairs;
        // getAnnotationSelections reads one AnnotationNameSelection per row.
        translationOptions.addMultipleOptions("multi", selectAnnotationsOptions, false);

        addChildOptions("submitPredictedTranslations", "", "", translationOptions);
        // The genetic code and annotation rows are made dependent on the "Submit predicted
        // product(s)" checkbox.
        submitTranslationOption.addChildOptionsDependent(translationOptions, true, true);
    }

    @Override
    public String verifyOptionsAreValid() {
        String validationError = super.verifyOptionsAreValid();
        if(validationError != null) {
            return validationError;
        }

        // With translation off, selectedIntervals is left as it was and no annotation checks run.
        if(!isSubmitTranslation()) {
            return null;
        }

        // Check that the specified annotations actually exist

        selectedIntervals = new HashMap<>();

        // selectedIntervals has just been replaced by an empty map. Every pair is checked against
        // the duplicate names first, before any interval is built, so a name repeated in any one
        // document rejects the selection.
        List<AnnotationNameSelection> translationRegionSelections = getAnnotationSelections();
        for(AnnotationNameSelection annotationNameSelection : translationRegionSelections) {
            if(duplicateNames.contains(annotationNameSelection.getStartName())) {
                return "The start annotation entered (" + annotationNameSelection.getStartName() + ") is duplicated";
            }
            if(duplicateNames.contains(annotationNameSelection.getEndName())) {
                return "The end annotation entered (" + annotationNameSelection.getEndName() + ") is duplicated";
            }
        }

        // Walks every document given to the constructor, because documentAnnotations has an entry
        // for each one, even when it is empty.
        for(AnnotatedPluginDocument document : documentAnnotations.keySet()) {
            for(AnnotationNameSelection annotationNameSelection : translationRegionSelections) {
                String startAnnotationName = annotationNameSelection.getStartName();
                String endAnnotationName = annotationNameSelection.getEndName();

                SequenceAnnotation start = documentAnnotations.get(document).get(startAnnotationName);
                SequenceAnnotation end = documentAnnotations.get(document).get(endAnnotationName);

                // A pair whose start or end name is absent from this document is skipped; the
                // document fails only if no pair produces an interval.
                if(start == null || end == null) {
                    continue;
                }
                // The span runs from the first interval of the start annotation to the last
                // interval of the end annotation.
                SequenceAnnotationInterval startInterval = start.getIntervals().get(0);
                SequenceAnnotationInterval endInterval = end.getIntervals().get(end.getNumberOfIntervals() - 1);

                SequenceAnnotationInterval.Direction partDirection = startInterval.getDirection();
                SequenceAnnotationInterval.Direction endPartDirection = endInterval.getDirection();
                if (partDirection != endPartDirection) {
                    return "Start and end translation annotations (" + startAnnotationName + "," + endAnnotationName + ") are in different directions";
                }

                SequenceDocument sequence = (SequenceDocument) document.getDocumentOrCrash();
                // On a circular sequence, an end that lies before the start in the reading
                // direction is accepted. The annotation on the far side is rebuilt with the
                // sequence length, and both boundary intervals are re-read from the rebuilt
                // annotations. On a linear sequence, the same arrangement is rejected.
                if (sequence.isCircular()) {
                    if (partDirection.isDirectedRight() && endInterval.getMinimumIndex() < startInterval.getMinimumIndex()) {
                        end = new SequenceAnnotation(end, sequence.getSequenceLength());
                    }
                    if (partDirection.isDirectedLeft() && endInterval.getMinimumIndex() > startInterval.getMinimumIndex()) {
                        start = new SequenceAnnotation(start, sequence.getSequenceLength());
                    }
                    startInterval = start.getIntervals().get(0);
                    endInterval = end.getIntervals().get(end.getNumberOfIntervals() - 1);
                } else if (partDirection.isDirectedLeft() && endInterval.getMinimumIndex() > startInterval.getMinimumIndex() ||
                        partDirection.isDirectedRight() && endInterval.getMinimumIndex() < startInterval.getMinimumIndex()) {
                    return "Invalid start and end translation annotations (" + startAnnotationName + "," + endAnnotationName + "): Their interval positions do not match the specified direction.";
                }

                // Rightward, the span is start.from to end.to; leftward, it is end.to to
                // start.from. For example, rightward start 10–40 and end 100–130 give the interval
                // 10–130.
                int minimum = partDirection.isDirectedLeft() ? endInterval.getTo() : startInterval.getFrom();
                int maximum = partDirection.isDirectedLeft() ? startInterval.getFrom() : endInterval.getTo();

                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(minimum, maximum, partDirection);
                addSelectedInterval(document, interval, annotationNameSelection);
            }

            // Checked after all pairs for this document. This local variable shadows the field and
            // holds only this document's set.
            Set<SelectedInterval> selectedIntervals = getSelectedIntervals(document);
            if(selectedIntervals == null || selectedIntervals.isEmpty()) {
                return "No annotation entered is usable or exist on document: " + document.getName();
            }
        }
        return null;
    }

    /**
     * Creates the document's set on first use. Because SelectedInterval equality uses only the
     * interval, a second pair producing the same interval is not added, and the first pair's
     * selection is kept.
     */
    private void addSelectedInterval(AnnotatedPluginDocument selectedDocument, SequenceAnnotationInterval interval, AnnotationNameSelection start) {
        Set<SelectedInterval> selectedIntervals = getSelectedIntervals(selectedDocument);
        if (selectedIntervals == null){
            selectedIntervals = new HashSet<>();
            this.selectedIntervals.put(selectedDocument, selectedIntervals);
        }
        selectedIntervals.add(new SelectedInterval(interval, start));
    }
    public Set<SelectedInterval> getSelectedIntervals(AnnotatedPluginDocument selectedDocument) {
        return selectedIntervals.get(selectedDocument);
    }

    private Set<SequenceAnnotation> collectAnnotations(AnnotatedPluginDocument[] documents,
                                                       Map<AnnotatedPluginDocument, Map<String, SequenceAnnotation>> documentAnnotations,
                                                       Set<String> duplicateNames) throws DocumentOperationException {
        List<Map<String, SequenceAnnotation>> nameToVisibleAnnotations = new ArrayList<>();
        for(AnnotatedPluginDocument document : documents) {

            Set<String> allNames = new HashSet<>();
            Map<String, SequenceAnnotation> visibleAnnotations = new HashMap<>();

            // For an alignment, annotations come from every sequence track (when a track manager
            // exists) and then from the consensus. Otherwise they come from the document's
            // nucleotide sequences followed by its protein sequences.
            if(document.getDocument() instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument sad = (SequenceAlignmentDocument)document.getDocument();
                SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sad);
                if(manager != null) {
                    for(SequenceTrack track : manager.getTracks()) {
                        collectVisibleAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY),
                                duplicateNames, visibleAnnotations, allNames);
                    }
                }
                collectVisibleAnnotations(sad.getAnnotationsOnConsensus(), duplicateNames, visibleAnnotations, allNames);
            }
            else {
                for(SequenceDocument sd : getSequenceDocuments(document)) {
                    collectVisibleAnnotations(SequenceUtilities.getSequenceAndTrackAnnotations(sd), duplicateNames, visibleAnnotations, allNames);
                }
            }
            nameToVisibleAnnotations.add(visibleAnnotations);
            documentAnnotations.put(document, visibleAnnotations);
        }

        // Flattens every document's name-to-annotation map into the single sorted,
        // case-insensitive set used for the combos.
        return nameToVisibleAnnotations.stream()
                .flatMap(m -> m.values().stream())
                .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing((SequenceAnnotation annotation) -> annotation.getName().toLowerCase()))));
    }

    /**
     * Invisible annotations are ignored. The first visible annotation with a name goes into the
     * map, and later ones with the same name only add that name to duplicateNames. allNames is
     * fresh for each document, so repeats are counted only within a document.
     */
    private void collectVisibleAnnotations(Iterable<SequenceAnnotation> annotations, Set<String> duplicateNames, Map<String, SequenceAnnotation> visibleAnnotations, Set<String> allNames) {
        annotations.forEach(annotation -> {
            if (!annotation.isInvisible()) {
                if (!allNames.add(annotation.getName())) {
                    duplicateNames.add(annotation.getName());
                } else {
                    visibleAnnotations.put(annotation.getName(), annotation);
                }
            }
        });
    }

    /**
     * Nucleotide sequences come first, then protein sequences, as one list.
     */
    private List<? extends SequenceDocument> getSequenceDocuments(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return ConcatenatedList.create(
                SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY),
                SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY)
        );
    }

    public String getSetName() {
        return (String) getValueAsString(NAME_OPTION);
    }

    public boolean isSubmitTranslation() {
        return (Boolean) submitTranslationOption.getValue();
    }

    /**
     * Reads the start and end names of each row in display order; a null name makes
     * AnnotationNameSelection throw IllegalArgumentException.
     */
    protected List<AnnotationNameSelection> getAnnotationSelections() {
        MultipleOptions multi = translationOptions.getMultipleOptions("multi");
        List<AnnotationNameSelection> annotationNameSelections = new ArrayList<>();
        for(Options options : multi.getValues()) {
            String firstAnnotationName = options.getValueAsString(START_ANNOTATION_OPTION);
            String secondAnnotationName = options.getValueAsString(END_ANNOTATION_OPTION);
            annotationNameSelections.add(new AnnotationNameSelection(firstAnnotationName, secondAnnotationName));
        }
        return annotationNameSelections;
    }

    public GeneticCode getGeneticCode() {
        return ((GeneticCodeOption) geneticCodeOption.getValue()).a();
    }
    /**
     * Immutable pair of start and end annotation names; the constructor rejects null for either
     * name.
     */
    protected static class AnnotationNameSelection {
        private final String startName;
        private final String endName;
        private AnnotationNameSelection(String sName, String eName) {
            if(sName == null || eName == null) {
                throw new IllegalArgumentException("startAnnotationName and " +
                        "endAnnotationName must not be null");
            }
            this.startName = sName;
            this.endName = eName;
        }
        protected String getStartName() {
            return startName;
        }
        protected String getEndName() {
            return endName;
        }
    }
    /**
     * Equality and hash depend only on the interval, so two selections that yield the same
     * interval count as one element in a set.
     */
    @SuppressWarnings("ClassCanBeRecord")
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
            return this.interval.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SelectedInterval)) {
                return false;
            }
            SelectedInterval other = (SelectedInterval) obj;
            return this.interval.equals(other.interval);
        }
    }
}
