/*
 * Builds the settings for comparing expression level tracks on sequence documents and offers two
 * method pages. One is a single-replicate Geneious comparison with two track pickers; the other is
 * a DESeq2 page held in a DESeqOptions object. The constructor gathers the unique expression
 * tracks across all given documents, rejects fewer than two, and feeds their sorted names into the
 * combo boxes. Tracks are recognised by a qualifier check and matched between documents by name
 * only, so the getters that return tracks or groups look them up again on each document when
 * called. A chooser change listener keeps the useDESeq2 flag in step with the selected page, and
 * that flag steers verifyOptionsAreValid.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class CompareExpressionLevelsOptions extends Options {
    /**
     * Null when the options are built without documents; in that case noDocuments is set and
     * tracks stays null.
     */
    private AnnotatedPluginDocument[] documents;
    private final ComboBoxOption<OptionValue> track1Option;
    private final ComboBoxOption<OptionValue> track2Option;
    private final ComboBoxOption<OptionValue> normalizedByOption;
    private final ComboBoxOption<OptionValue> compareWhatOption;

    private final Option methodChooserOption;
    private final DESeqOptions deSeqOptions;
    /**
     * Only the chooser's change listener sets this, so it stays false until the method page
     * changes.
     */
    protected boolean useDESeq2;
    /**
     * True only when the constructor got null documents, which lets verifyOptionsAreValid skip the
     * DESeq2 condition checks.
     */
    private boolean noDocuments;

    /**
     * Unique expression tracks across all documents, held as annotation-free copies sorted by name
     * ignoring case; null when no documents were given.
     */
    private List<SequenceTrack> tracks;

    public CompareExpressionLevelsOptions(AnnotatedPluginDocument[] documents, boolean showWarningToSelectAllContigs) throws DocumentOperationException {
        List<OptionValue> valuesForComboBoxes = new ArrayList<OptionValue>();

        this.documents = documents;

        if (documents != null) {
            // Wrapped unmodifiable because getTracks hands this list out directly.
            tracks = Collections.unmodifiableList(collectTracks(documents));
            if(tracks.isEmpty()) {
                //If there are no expression tracks on these documents, display an error.
                throw new DocumentOperationException("This sequence doesn't have any expression level tracks. Run 'Calculate Expression Levels' on two contigs (mappings) that reference this sequence first.");
            }

            // Two distinct track names are needed, and buildOptions relies on this because it
            // reads index 1 of the value list for the Track 2 default.
            if(tracks.size() < 2) {
                //If there is only one expression track, display an error.
                throw new DocumentOperationException("This sequence has only one expression level track. Run 'Calculate Expression Levels' on another contig (mappings) that references this sequence first.");
            }

            // Each option uses the track name as both key and label, so a selection maps back to a
            // track by name alone.
            valuesForComboBoxes.addAll(tracks.stream().map(sequenceTrack -> new OptionValue(sequenceTrack.getName(), sequenceTrack.getName())).collect(Collectors.toList()));
            valuesForComboBoxes.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        }
        else{
            this.noDocuments = true;
        }
        // With an empty value list, which only happens without documents, buildOptions leaves out
        // both track pickers.
        Options path1Options = buildOptions(valuesForComboBoxes, showWarningToSelectAllContigs);
        addChildOptions("methodGeneious", "Geneious", "Geneious' built in RNAseq expression analysis", path1Options);

        // The track pickers exist only when names were found, so these stay null without
        // documents; normalizedBy and compareWhat are always created.
        track1Option = valuesForComboBoxes.isEmpty() ? null : ((ComboBoxOption<OptionValue>)path1Options.getOption("track1"));
        track2Option = valuesForComboBoxes.isEmpty() ? null : ((ComboBoxOption<OptionValue>)path1Options.getOption("track2"));
        normalizedByOption = ((ComboBoxOption<OptionValue>)path1Options.getOption("normalizedBy"));
        compareWhatOption = ((ComboBoxOption<OptionValue>)path1Options.getOption("compareWhat"));

        String hoverDescription = "<html>Results will be presented as expression levels of 'Track 2' relative to 'Track 1'. For example, if 'Track 2' has" +
                "<br>higher expression levels, then the gene is considered to be over expressed.</html>";
        if(track1Option != null) {
            track1Option.setDescription(hoverDescription);
        }
        if(track2Option != null) {
            track2Option.setDescription(hoverDescription);
        }
        // DESeqOptions receives the same documents and track list, and both are null in the
        // no-documents case.
        deSeqOptions = new DESeqOptions(documents, tracks, showWarningToSelectAllContigs);

        addChildOptions("methodDESeq2", "DESeq2", "The popular R package for RNAseq analysis ", deSeqOptions, 1.0, false);

        methodChooserOption = addChildOptionsPageChooser("rnaSeqMethod", "Method", Collections.<String>emptyList(), PageChooserType.BUTTONS, true);
        // The flag is true only when the selected page key is "methodDESeq2"; any other key leaves
        // it false.
        methodChooserOption.addChangeListener(() -> useDESeq2 = methodChooserOption.getValueAsString().equals("methodDESeq2"));
        methodChooserOption.setDescription("The method to use when performing differential expression analysis");
    }

    /**
     * Looks through all the documents given and returns a list of the unique expression level tracks on these documents.
     * Tracks with the same name are deemed to be the same.
     * @param docs The documents to look through
     * @return A list of expression tracks found on these documents.
     * @throws DocumentOperationException
     */
    private List<SequenceTrack> collectTracks(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        // Keyed by exact name, so names that differ only in case stay separate even though the
        // final sort ignores case.
        Map<String, SequenceTrack> tracks = new LinkedHashMap<>();

        for (AnnotatedPluginDocument doc : docs) {
            SequenceDocument sequenceDocument = new DocumentAdapter(doc).getSequenceDocument();
            for (SequenceTrack track : getExpressionTracks(sequenceDocument)) {
                // The first document holding a name wins and later tracks with that name are
                // skipped. For example, document A with "ctrl" and "treat" plus document B with
                // "ctrl" give two entries, with ctrl taken from A.
                if(!tracks.containsKey(track.getName())) {
                    // The copy drops annotations, so the list keeps only track-level data such as
                    // the name.
                    tracks.put(track.getName(), track.createCopyWithoutAnnotations());
                }
            }
        }

        List<SequenceTrack> uniqueTracks = new ArrayList<>(tracks.values());
        uniqueTracks.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return uniqueTracks;
    }

    //Builds the options for Geneious' built in expression analysis
    private Options buildOptions(List<OptionValue> valuesForComboBoxes, boolean atLeastTwoContigs) {
        Options options = new Options(CompareExpressionLevelsOptions.class);

        String description = "<html><center><font color=gray>Find differentially expressed genes between two conditions with a single replicate each.</font></center></html>";
        options.addLabel(description);
        options.addLabel(" ");
        options.beginAlignHorizontally(null, false);
        if (!valuesForComboBoxes.isEmpty()) {
            // Track 1 defaults to the first name alphabetically and Track 2 to the second, so the
            // two defaults never start out equal.
            options.addComboBoxOption("track1", "Track 1:", valuesForComboBoxes, valuesForComboBoxes.get(0));
        }
        options.endAlignHorizontally();
        options.beginAlignHorizontally(null, false);
        if (!valuesForComboBoxes.isEmpty()) {
            options.addComboBoxOption("track2", "Track 2:", valuesForComboBoxes, valuesForComboBoxes.get(1));
        }
        options.endAlignHorizontally();

        options.beginAlignHorizontally(null, false);
        options.addComboBoxOption("compareWhat", "Compare", ValueToCompare.getOptionValues(), ValueToCompare.Transcripts.getOptionValue());

        //add Normalization combo box
        options.addComboBoxOption("normalizedBy", "Normalized By", NormalizationMethod.getOptionValues(), NormalizationMethod.DESeq.getOptionValue());
        options.addHelpButton("Normalization Help", HelpTexts.getNormalizationHelp());
        options.endAlignHorizontally();


        // The multi-reference warning label appears only when the caller's flag is true.
        if(atLeastTwoContigs) {
            options.addLabel(" ");
            options.beginAlignHorizontally(null, false);
            options.addLabel("<html><center><b>Warning:</b> If reads were mapped to multiple reference<br>sequences, for correct results when using " + NormalizationMethod.DESeq.getLabel() + " normalization,<br>you must select and run this on all reference sequences at once.</center></html>").setSpanningComponent(true);
            options.endAlignHorizontally();
        }
        return options;
    }

    public SequenceTrack getTrack1(SequenceDocument document) throws DocumentOperationException {
        // Looks up the selected name on the given document and returns null if that document has
        // no such expression track. Documents are needed at construction, since otherwise this
        // picker is null.
        return getTrackByName(document, track1Option.getValue().getName());
    }

    public SequenceTrack getTrack2(SequenceDocument document) throws DocumentOperationException {
        return getTrackByName(document, track2Option.getValue().getName());
    }

    public boolean isUsingDESeq2(){
        return useDESeq2;
    }

    public List<SequenceTrack> getTracks(){
        return this.tracks;
    }

    /**
     * Returns one group per track whose name is not excluded. Each group holds the track with that name from every
     * document, in document order. Where a document lacks the track, an empty copy with zeroed expression
     * annotations is used instead.
     *
     * @return The list of groups of tracks
     */
    public List<List<SequenceTrack>> getTrackGroups(List<String> fieldValueExclusions) throws DocumentOperationException {
        // One group is made per non-excluded name, in the sorted order of tracks. Each group has
        // one entry per document in array order, so groups line up by document. For example, 3
        // tracks with 1 excluded and 4 documents give 2 groups of 4.
        List<List<SequenceTrack>> trackGroups = new ArrayList<>();
        for(SequenceTrack track1 : tracks) {
            // Exclusions match exact track names.
            if (!fieldValueExclusions.contains(track1.getName())) {
                List<SequenceTrack> trackGroup = new ArrayList<>();
                trackGroups.add(trackGroup);
                for (AnnotatedPluginDocument document : this.documents) {
                    SequenceTrack trackFromDocument = getTrackForDocument(document, track1);
                    trackGroup.add(trackFromDocument);
                }
            }
        }

        return trackGroups;
    }

    private  SequenceTrack getTrackForDocument(AnnotatedPluginDocument document, SequenceTrack track) throws DocumentOperationException {
        SequenceDocument sequenceDocument = new DocumentAdapter(document).getSequenceDocument();
        // A name match returns the document's own track object, not a copy.
        List<SequenceTrack> expressionTracks = getExpressionTracks(sequenceDocument);
        for (SequenceTrack expressionTrack : expressionTracks) {
            if(expressionTrack.getName().equals(track.getName())) {
                return expressionTrack;
            }
        }

        //The document lacks the track: build a copy whose expression annotations all have zero counts
        List<SequenceAnnotation> emptyAnnotations = new ArrayList<>();
        // The zero template comes from the document's first expression track in case-insensitive
        // name order. A document with no expression tracks yields a placeholder with no
        // annotations at all.
        for (SequenceAnnotation annotation : expressionTracks.size() > 0 ? expressionTracks.get(0).getSequenceAnnotations(ProgressListener.EMPTY) : Collections.<SequenceAnnotation>emptyList()) {
            // Only "Expression Level" annotations with at least one interval are carried over; all
            // others are dropped.
            if(!annotation.getType().equals("Expression Level") || annotation.getIntervals().isEmpty()) {
                continue;
            }

            // Built from the source annotation, then every raw count and normalized value
            // qualifier is overwritten with 0.
            SequenceAnnotation emptyAnnotation = new SequenceAnnotation(annotation);
            emptyAnnotation.setQualifier("Raw Read Count", "0");
            emptyAnnotation.setQualifier("Raw Fragment Count", "0");
            emptyAnnotation.setQualifier("Raw Transcript Count", "0");
            emptyAnnotation.setQualifier("RPKM", "0");
            emptyAnnotation.setQualifier("FPKM", "0");
            emptyAnnotation.setQualifier("TPM", "0");

            emptyAnnotations.add(emptyAnnotation);
        }
        // The placeholder is built from the requested track, so it carries that track's name and
        // falls into the right group.
        SequenceTrack emptyTrack = track.createCopyWithoutAnnotations();
        emptyTrack.setAnnotations(emptyAnnotations);
        return emptyTrack;
    }

    /**
     * Counts the genes that DeseqDataExporter.getSortedGenes finds on the document's first
     * expression track in name order, or returns 0 when the document has none.
     */
    public int getAnnotationCount(AnnotatedPluginDocument document) throws DocumentOperationException {
        SequenceDocument sequenceDocument = new DocumentAdapter(document).getSequenceDocument();
        List<SequenceTrack> expressionTracks = getExpressionTracks(sequenceDocument);
        if(expressionTracks.size() > 0) {
            return DeseqDataExporter.getSortedGenes(expressionTracks.get(0), ProgressListener.EMPTY).size();
        }
        return 0;
    }

    public String verifyOptionsAreValid() {
        // The Geneious method without track pickers (no documents) passes at once, which also
        // skips the Linux R check below.
        if(!useDESeq2 && (track1Option == null || track2Option == null)) {
            return null;
        }

        // Since key and label are both the track name, equal option values mean the same track was
        // picked twice.
        if(!useDESeq2 && track1Option.getValue().equals(track2Option.getValue())) {
            return "A track can't be compared with itself. You must specify different tracks for 'Track 1' and 'Track 2'.";
        }
        else if(useDESeq2 && !noDocuments) {
            // The condition checks run in order: nothing assigned, then all samples in one
            // condition, then fewer than two samples per condition. The first check that fails
            // returns its message.
            Map<String, String> assignments = deSeqOptions.getAssignments();
            if (DeseqDataExporter.allUnassigned(assignments)) {
                // One of two wordings is returned depending on p.c().
                return p.c() ? "The provided field was not found on any tracks. Please use another." :"Can't compare expression levels if no conditions are selected. You must assign two or more sample to each condition.";
            }
            else if (DeseqDataExporter.allSameCondition(assignments)) {
                String message = "Can't compare expression levels if all samples have been treated with the same levels. ";
                message += p.c() ? "You must use a field which has two or more samples per condition." : "You must assign two or more samples to each conditions.";
                return message;
            }
            else if (DeseqDataExporter.lacksReplicates(assignments)) {
                return "Comparing expression levels with DESeq2 requires two or more samples be assigned to each condition.";
            }
        }

        // On Linux, any path that reaches here, including the Geneious method with tracks, also
        // needs the DESeq executable to be an existing, runnable file. Otherwise an R install help
        // text is returned.
        if(SystemUtilities.isLinux()) {
            File deseqExecutable = getDESeqExecutable();
            if(deseqExecutable == null || !deseqExecutable.isFile() || !deseqExecutable.canExecute()) {
                return RRunner.getRInstallHelpMessage();
            }
        }

        return null;
    }

    /**
     * Returns the named expression level track on the given sequence document. Tracks are considered the same if they
     * have the same name. Annotation level information will be ignored.
     * @param sequenceDocument The document to look for tracks on
     * @param trackName The name of the track to look for
     * @return The exact track requested or null if no track with the name trackName can be found.
     * @throws DocumentOperationException
     */
    private SequenceTrack getTrackByName(SequenceDocument sequenceDocument, String trackName) throws DocumentOperationException {
        List<SequenceTrack> expressionTracks = getExpressionTracks(sequenceDocument);
        for(SequenceTrack expressionTrack : expressionTracks) {
            if(expressionTrack.getName().equals(trackName)) {
                return expressionTrack;
            }
        }
        return null;
    }

    /**
     * Returns all the expression tracks on the given sequence document.
     * @param sequenceDocument The document to look for tracks on
     * @return A list of all tracks on the provided sequence document.
     */
    private static List<SequenceTrack> getExpressionTracks(SequenceDocument sequenceDocument) {

        // Without a track manager the document has no tracks, so an empty list is returned.
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequenceDocument);
        if(trackManager == null) {
            return Collections.emptyList();
        }
        
        List<SequenceTrack> tracks = trackManager.getTracks().stream().filter(CompareExpressionLevelsOptions::isExpressionTrack).collect(Collectors.toList());
        // This sort makes index 0, which getTrackForDocument and getAnnotationCount use, the
        // alphabetically first expression track.
        tracks.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return tracks;
    }

    /**
     * Looks at whether the given sequence track has any qualifiers that only expression tracks have.
     *
     * @return Whether the provided track is an expression level track
     */
    private static boolean isExpressionTrack(final SequenceTrack track) {
        List<SequenceAnnotationQualifier> qualifiers = track.getQualifiers();
        for(SequenceAnnotationQualifier qualifier : qualifiers) {
            // A track counts as an expression track when any of its track-level qualifiers has
            // exactly this name; the annotations are not inspected.
            if(qualifier.getName().equals("Transcripts - Total Expressed")) {
                return true;
            }
        }

        return false;
    }

    public ValueToCompare getValueToCompare() {
        // The selected option value is mapped back to its enum constant.
        return ValueToCompare.forOptionValue((OptionValue)compareWhatOption.getValue());
    }

    public void setValueToCompare(final ValueToCompare value) {
        compareWhatOption.setValue(value.getOptionValue());
    }

    public NormalizationMethod getNormalizationMethod() {
        return NormalizationMethod.forOptionValue((OptionValue)normalizedByOption.getValue ());
    }

    public void setNormalizationMethod(final NormalizationMethod value) {
        normalizedByOption.setValue(value.getOptionValue());
    }

    @Override
    public String getOptionsHelp() {
        return HelpTexts.getOptionsHelp();
    }

    public void selectDESeq2Method(){
        // setStringValue returns false when the page key is not accepted, and that result is
        // turned into an IllegalStateException.
        boolean okay = setStringValue(methodChooserOption.getName(), "methodDESeq2");
        if(!okay){
            throw new IllegalStateException();
        }
    }

    public File getDESeqExecutable(){
        // The R executable location comes from the DESeq2 page.
        return deSeqOptions.getRExecutable();

    }

    public Map<String, String> getConditionAssignments() {        
        // Condition assignments are read and written through the DESeq2 page, which holds them.
        return deSeqOptions.getAssignments();
    }

    public void setConditionAssignments(Map<String, String> assignments){
        deSeqOptions.setAssignments(assignments);
    }

    public Map<String, String> getSampleFieldValues() {
        // Returns the replacement map held by the DESeq2 page.
        return deSeqOptions.getReplacements();
    }


    public String getRScriptPath(){
        // Returns the qualifier name assigned on the DESeq2 page.
        return deSeqOptions.getAssignedQualifier();
    }

    public String getRLibraryPath(){
        // Returns the fit type chosen on the DESeq2 page.
        return deSeqOptions.getFitType();
    }

    public boolean isDESeqFlagSet() {
        // True when the DESeq2 page is in manual assignment mode.
        return deSeqOptions.isManualAssignment();
    }

    public Map<String, Map<String, String>> getSampleDesign() {
        // Returns the nested condition value map held by the DESeq2 page.
        return deSeqOptions.getConditionValues();
    }
}
