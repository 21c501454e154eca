/*
 * Holds the user's choices for a Luma submission and works out, for each document, the interval to
 * translate. The constructor scans the visible annotations of the documents, keeps the names found
 * on every document and notes the names repeated within any one document, then offers the kept
 * names in the start and end combo boxes. verifyOptionsAreValid must run before
 * getPredictedTranslationInterval, because only it fills the per-document interval map from the
 * chosen start and end annotations. A warning row is shown when any selected document already
 * carries a Luma set name.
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

public class LumaUploadOptions extends Options {
    private static final String NAME_KEY = "name";
    private static final String START_ANNOTATION_NAME_KEY = "startAnnotationName";
    private static final String END_ANNOTATION_NAME_KEY = "endAnnotationName";
    private static final String SUBMIT_PREDICTED_TRANSLATIONS_KEY = "submitPredictedTranslations";

    private final ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    private final BooleanOption submitPredictedTranslationOption;
    /**
     * For each document, the first visible annotation of each name; filled once by
     * collectCommonAnnotationNames in the constructor.
     */
    private final Map<AnnotatedPluginDocument, Map<String, SequenceAnnotation>> annotationsByDocument = new HashMap<>();
    /**
     * Null until verifyOptionsAreValid runs with translations enabled; each such run starts from a
     * new empty map.
     */
    private Map<AnnotatedPluginDocument, SequenceAnnotationInterval> intervalsByDocument;
    /**
     * Names present on every document. An empty document array gives an empty set, and a single
     * document gives all of its visible names.
     */
    private final Set<String> annotationNames;
    /**
     * Names seen more than once within one document, pooled across all documents; a name that
     * appears once on each of two documents is not a duplicate.
     */
    final Set<String> duplicateNames = new HashSet<>();

    public LumaUploadOptions() throws DocumentOperationException {
        // The no-argument form builds options for an empty selection, so no annotation names are
        // offered.
        this(new AnnotatedPluginDocument[0]);
    }

    public LumaUploadOptions(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        super(LumaUploadOptions.class);

        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The default set name is the user name, a space, then today's date as yyyy-MM-dd;
        // restoring from preferences is turned off so each run starts with the current date.
        addStringOption(NAME_KEY, "Set Name:", DocumentHistory.getUserName() + " " + format.format(new Date()))
                .setRestorePreferenceApplies(false);

        List<AnnotatedPluginDocument> documentsWithLumaMetadata = new ArrayList<>();
        // A previously submitted document carries a value in this set-name field; any one such
        // document makes the resubmission warning visible.
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            String setName = (String) document.getFieldValue("dotmaticsLuma.setName");
            if (setName != null) {
                documentsWithLumaMetadata.add(document);
            }
        }
        Options resubmissionWarningOptions = new Options(LumaUploadOptions.class);
        resubmissionWarningOptions.beginAlignHorizontally("", false);
        {
            resubmissionWarningOptions.addLabelWithIcon("Some sequences already have Luma meta-data", StandardIcons.warning.getIcons());
            resubmissionWarningOptions.addHelpButton("Re-submission help",
                    "<html>" +
                    "All constructs in your set will be submitted and assigned new Luma IDs even if they have " +
                            "been submitted previously." +
                    "<br><br>" +
                    "</html>");
        }
        resubmissionWarningOptions.endAlignHorizontally();
        addChildOptions("label", null, null, resubmissionWarningOptions);
        resubmissionWarningOptions.setVisible(!documentsWithLumaMetadata.isEmpty());

        // Must run before the combo boxes are built, because their selectable values come from
        // this set.
        this.annotationNames = collectCommonAnnotationNames(annotatedDocuments, annotationsByDocument, duplicateNames);
        String[] annotationNamesArray = annotationNames.toArray(new String[0]);
        submitPredictedTranslationOption = addBooleanOption("submitPredictedTranslation", "Submit predicted translation", false);
        Options predictedTranslationsOptions = new Options(getClass());
        {
            predictedTranslationsOptions.beginAlignHorizontally("", false);
            predictedTranslationsOptions.addEditableComboBoxOption(START_ANNOTATION_NAME_KEY, "Start Annotation Name:", "").setSelectableValues(annotationNamesArray);
            predictedTranslationsOptions.endAlignHorizontally();

            predictedTranslationsOptions.beginAlignHorizontally("", false);
            predictedTranslationsOptions.addEditableComboBoxOption(END_ANNOTATION_NAME_KEY, "End Annotation Name:", "").setSelectableValues(annotationNamesArray);
            predictedTranslationsOptions.endAlignHorizontally();

            predictedTranslationsOptions.beginAlignHorizontally("", false);
            geneticCodeOption = GeneticCodeOption.a(predictedTranslationsOptions, "geneticCode", "Genetic Code:");
            geneticCodeOption.setFillHorizontalSpace(true);
            predictedTranslationsOptions.endAlignHorizontally();
        }
        addChildOptions(SUBMIT_PREDICTED_TRANSLATIONS_KEY, "", "", predictedTranslationsOptions);
        // Makes the start, end and genetic code inputs depend on the checkbox above.
        submitPredictedTranslationOption.addChildOptionsDependent(predictedTranslationsOptions, true, true);
    }

    @Override
    public String verifyOptionsAreValid() {
        // Base checks come first; the annotation checks below run only if they pass and only when
        // translations are requested.
        String result = super.verifyOptionsAreValid();
        if (result != null) {
            return result;
        }

        // With translations off, nothing annotation-related is checked and intervalsByDocument is
        // left as it was.
        if (!isSubmitPredictedTranslations()) {
            return null;
        }

        intervalsByDocument = new HashMap<>();
        // Checks run in this order: start present, end present, start not duplicated, end not
        // duplicated; the first failure is the message returned.
        if (!annotationNames.contains(getStartAnnotationName())) {
            return "The start annotation entered is not present on all sequences";
        }
        if (!annotationNames.contains(getEndAnnotationName())) {
            return "The end annotation entered is not present on all sequences";
        }
        // A repeated name is rejected because annotationsByDocument keeps only the first
        // occurrence, so the annotation actually used could be ambiguous.
        if (duplicateNames.contains(getStartAnnotationName())) {
            return "The start annotation entered is duplicated";
        }
        if (duplicateNames.contains(getEndAnnotationName())) {
            return "The end annotation entered is duplicated";
        }

        // The first document that fails a check ends validation with its message, leaving
        // intervalsByDocument only partly filled.
        for (AnnotatedPluginDocument document : annotationsByDocument.keySet()) {
            SequenceAnnotation startAnnotation = annotationsByDocument.get(document).get(getStartAnnotationName());
            SequenceAnnotation endAnnotation = annotationsByDocument.get(document).get(getEndAnnotationName());

            if (startAnnotation == null) {
                return "The start annotation entered is not usable or does not exist on document " + document.getName();
            }
            if (endAnnotation == null) {
                return "The end annotation entered is not usable or does not exist on document " + document.getName();
            }

            // The span runs from the first interval of the start annotation to the last interval
            // of the end annotation, and only these two intervals' directions are compared.
            SequenceAnnotationInterval startInterval = startAnnotation.getIntervals().get(0);
            SequenceAnnotationInterval endInterval = endAnnotation.getIntervals().get(endAnnotation.getNumberOfIntervals() - 1);

            SequenceAnnotationInterval.Direction direction = startInterval.getDirection();
            
            if (direction != endInterval.getDirection()) {
                return "Start and end translation annotations are in different directions";
            }
            
            SequenceDocument sequence = (SequenceDocument) document.getDocumentOrCrash();

            // On a circular sequence an end that lies before the start in the reading direction is
            // accepted: for a right-directed pair with start at 900 and end at 50, the end
            // annotation is rebuilt with the sequence length, and both intervals are then re-read
            // from the possibly rebuilt annotations.
            if (sequence.isCircular()) {
                if (direction.isDirectedRight() && endInterval.getMinimumIndex() < startInterval.getMinimumIndex()) {
                    endAnnotation = new SequenceAnnotation(endAnnotation, sequence.getSequenceLength());
                }
                if (direction.isDirectedLeft() && endInterval.getMinimumIndex() > startInterval.getMinimumIndex()) {
                    startAnnotation = new SequenceAnnotation(startAnnotation, sequence.getSequenceLength());
                }
                startInterval = startAnnotation.getIntervals().get(0);
                endInterval = endAnnotation.getIntervals().get(endAnnotation.getNumberOfIntervals() - 1);
                
            } else if (direction.isDirectedLeft() && endInterval.getMinimumIndex() > startInterval.getMinimumIndex() || 
                       direction.isDirectedRight() && endInterval.getMinimumIndex() < startInterval.getMinimumIndex()) {
                
                // On a linear sequence the order of the start and end intervals must agree with their direction.
                return "Invalid start and end translation annotations: Their interval positions do not match the specified direction.";
            }

            // Left-directed spans run from the end's getTo to the start's getFrom, right-directed
            // spans from the start's getFrom to the end's getTo, keeping the shared direction.
            intervalsByDocument.put(document, direction.isDirectedLeft() ? 
                    new SequenceAnnotationInterval(endInterval.getTo(), startInterval.getFrom(), direction) : 
                    new SequenceAnnotationInterval(startInterval.getFrom(), endInterval.getTo(), direction));
        }

        return null;
    }

    /**
     * Returns the interval stored by the last validation with translations on, or null for a
     * document that is not in that map.
     */
    public SequenceAnnotationInterval getPredictedTranslationInterval(AnnotatedPluginDocument document) {
        return intervalsByDocument.get(document);
    }

    /**
     * Alignments contribute their track annotations and consensus annotations, while other
     * documents contribute the annotations of their nucleotide and protein sequences. seenNames is
     * reset for each document, so duplicates are only counted within one document. A name is kept
     * only if every document's map has it, so names {A,B} on one document and {B,C} on another
     * yield {B}.
     */
    private Set<String> collectCommonAnnotationNames(AnnotatedPluginDocument[] annotatedDocuments, Map<AnnotatedPluginDocument, Map<String, SequenceAnnotation>> annotationsByDocument, Set<String> duplicateNames) throws DocumentOperationException {
        List<Map<String, SequenceAnnotation>> mapsPerDocument = new ArrayList<>();
        List<Set<String>> sequenceAndTrackAnnotationNamesPerDocument = new ArrayList<>();
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            Set<String> seenNames = new HashSet<>();
            Map<String, SequenceAnnotation> currentMap = new HashMap<>();
            if (document.getDocument() instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(alignment);
                if (trackManager != null) {
                    for (SequenceTrack track : trackManager.getTracks()) {
                        collectAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY), duplicateNames, currentMap, seenNames);
                    }
                }
                collectAnnotations(alignment.getAnnotationsOnConsensus(), duplicateNames, currentMap, seenNames);
            } else {
                List<? extends SequenceDocument> sequences = getSequencesForDocuments(document);

                for (SequenceDocument sequence : sequences) {
                    collectAnnotations(SequenceUtilities.getSequenceAndTrackAnnotations(sequence), duplicateNames, currentMap, seenNames);
                }
            }

            mapsPerDocument.add(currentMap);
            annotationsByDocument.put(document, currentMap);
            sequenceAndTrackAnnotationNamesPerDocument.add(new HashSet<>(currentMap.keySet()));
        }
        return mapsPerDocument.stream().flatMap(t -> t.values().stream())
                .map(SequenceAnnotation::getName)
                .filter(t -> sequenceAndTrackAnnotationNamesPerDocument.stream().allMatch(u -> u.contains(t)))
                .collect(Collectors.toSet());
    }

    /**
     * Invisible annotations are skipped entirely, so they are neither stored nor counted as
     * duplicates; for a repeated name the first annotation stays in the map and the name is
     * recorded as a duplicate.
     */
    private void collectAnnotations(Iterable<SequenceAnnotation> annotations, Set<String> duplicateNames, Map<String, SequenceAnnotation> currentMap, Set<String> seenNames) {
        annotations.forEach(annotation -> {
            if (annotation.isInvisible()) {
                return;
            }

            if (!seenNames.add(annotation.getName())) {
                duplicateNames.add(annotation.getName());
            } else {
                currentMap.put(annotation.getName(), annotation);
            }
        });
    }

    /**
     * Nucleotide sequences come first, then protein sequences, joined into one list.
     */
    private List<? extends SequenceDocument> getSequencesForDocuments(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return ConcatenatedList.create(
                SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY),
                SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY));
    }

    public String getSetName() {
        return getValueAsString(NAME_KEY);
    }

    public boolean isSubmitPredictedTranslations() {
        return (boolean) submitPredictedTranslationOption.getValue();
    }

    /**
     * Read from the child options group registered under the submit-predicted-translations key,
     * not from the top-level options.
     */
    public String getStartAnnotationName() {
        return getChildOptions().get(SUBMIT_PREDICTED_TRANSLATIONS_KEY).getValueAsString(START_ANNOTATION_NAME_KEY);
    }

    public String getEndAnnotationName() {
        return getChildOptions().get(SUBMIT_PREDICTED_TRANSLATIONS_KEY).getValueAsString(END_ANNOTATION_NAME_KEY);
    }

    public GeneticCode getGeneticCode() {
        return geneticCodeOption.getValue().a();
    }
}
