/*
 * Holds the sequence viewer's display settings and maps them to keys in a java.util.prefs node.
 * The key names are built from the current viewing context: alignment or not, consensus, sequence
 * count, nucleotide or amino acid, contig, circular and query-centric. setup, setContig and
 * setNucleotide store that context and then call reloadSettings, which reads every setting again.
 * Callers change the fields or setters, and savePreferences writes them back under the keys for
 * the current context. The circular and linear layouts each keep their own copy of a few
 * annotation settings, and getLayout picks one through isCircularView.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameRelativeTo;

import java.util.prefs.Preferences;

import jebl.evolution.sequences.GeneticCode;

/**
 * Provides getting and setting of preferences that are saved using {@link Preferences}.
 * It manages which defaults to load depending on factors like the following:
 * <ul>
 * <li>Were we opening a sequence alignment or a single sequence or multiple sequences?</li>
 * <li>In an alignment did we have just two sequences or more than two?</li>
 * <li>Were we opening an amino acid sequence or a nucleotide one?</li>
 * </ul>
 */
public final class SequenceViewerPreferences {

    /**
     * Chooses the "nucelotide_" or "aminoacid_" part of many keys and the default returned by
     * getHighlightWhat; setNucleotide reloads because of this.
     */
    private boolean nucleotide = true;

    private boolean showRestrictionSites = true;

    /**
     * When true, getAlignmentPrefix returns "alignment_contig_" whatever the alignment flag is.
     * Several defaults also use it: consensus residue height 5 and translation frame relative to
     * Consensus.
     */
    private boolean isConsensus;

    private boolean compressContigs = false;
    private boolean hideGapsInReference = false;
    /**
     * The context values below are set only through setup, and each one affects key names or
     * defaults during loading.
     */
    private boolean queryCentric;
    private URN sourceUrn;
    private int sequenceCount;

    /**
     * Residue kinds the viewer can highlight; Gaps and Ambiguities are the only constants with
     * isComparative false.
     */
    public enum HighlightWhat {
        Disagreements("disagreement", true), Agreements("agreement", true),
        Gaps("gap", false), Ambiguities("ambiguity", false),
        Transitions("transition", true), Transversions("transversion", true);
        private final String singularText;
        private final boolean isComparative;
        HighlightWhat(String singularText, boolean isComparative) {
            this.isComparative = isComparative;
            this.singularText = singularText;
        }
        public String getSingularText() {
            return singularText;
        }
        public boolean isComparative() {
            return isComparative;
        }
    }

    /**
     * Where annotation labels are drawn; the constant's name(), not the display text, is what gets
     * stored in preferences.
     */
    public static enum AnnotationTextLocation implements GComboBox.DescriptionProvider {
        AlwaysInArrow("Inside", "Display labels inside the annotations, truncating if necessary"),
        AlwaysOutsideArrow("Outside", "Only display labels outside the annotations"),
        InsideArrowWhenPossible("Inside or Outside", "Display labels inside the annotations if they fit"),
        None("None", "Never display labels");

        private final String name;
        private final String description;

        AnnotationTextLocation(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Returns the short display text so a combo box shows "Inside" and not the constant name;
         * the longer text is given through getDescription.
         */
        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isDisplayInsideIfPossible() {
            return this == InsideArrowWhenPossible;
        }

        /**
         * True only for AlwaysInArrow and InsideArrowWhenPossible; None returns false here and in
         * the other two predicates.
         */
        public boolean mayContainText() {
            return this == AlwaysInArrow || this == InsideArrowWhenPossible;
        }

        /**
         * True for InsideArrowWhenPossible and AlwaysOutsideArrow, so a label may be drawn outside
         * the annotation's shape.
         */
        public boolean mayHaveTextOutsideImage() {
            return this == InsideArrowWhenPossible || this == AlwaysOutsideArrow;
        }
    }

    public boolean showSequenceNumbers = true;

    /**
     * Instance field initializers, including preferences and sandboxed, run before this body, so
     * the load already has its node and sandbox state.
     */
    public SequenceViewerPreferences() {
        reloadSettings();
    }

    /**
     * Settings kept separately for circular and linear drawing; the loops in loadPreferences and
     * savePreferences use index 0 for circular and 1 for linear.
     */
    private static class LayoutSettings {
        boolean hideCrowdedLabels = true;  //if true will hide crowded annotation labels
        boolean showNames = true;  // if true will show the sequence names
        AnnotationTextLocation textLocation; //where the text will go on the arrows
        private int residueHeightZoomedOut;
    }

    /**
     * The getters and setters for names, text location, crowded labels and zoomed-out residue
     * height act on whichever of these two getLayout returns at call time.
     */
    private LayoutSettings circularLayout = new LayoutSettings();
    private LayoutSettings linearLayout = new LayoutSettings();

    private LayoutSettings getLayout() {
        if(isCircularView()) {
            return circularLayout;
        } else {
            return linearLayout;
        }
    }

    /**
     * The node for this class's package in the user preference tree; every key read or written
     * here lives in it.
     */
    protected Preferences preferences = Preferences.userNodeForPackage(getClass());


    public boolean showResiduePositionLabels = true;

    public boolean consensusShowOnlyDifferentResidues = true;

    /**
     * Stores which kind of residues to highlight
     */
    public HighlightWhat highlightWhat;

    /**
     * Read and written under alignmentPrefix, so two-sequence and multiple alignments keep
     * separate values; defaults to !isConsensus on load.
     */
    private boolean highlightComparedToReference = false;

    boolean showPerSequencePositionLabels = false;

    public boolean showSpaces = false;
    public boolean defaultAllAnnotationsVisible = false;
    private boolean circularCapable;
    public int showSpacesEvery = 10;

    private int residueFontSize = 16;
    private int annotationFontSize = 11;
    private int sequenceNameFontSize = 12;
    private int positionLabelFontSize = 9;

    private boolean wrapping = true;

    public boolean showAnnotations = true;
    public boolean compressAnnotations = false;
    public boolean showColors = true;
    public String displayedNameCode = "";

    public boolean showTree = true;

    private boolean showFancyTree = false;

    protected boolean showQuality = true;

    public int multiGraphHeight = 70;
    private boolean linearViewForCircular = false;
    public double defaultZoom = 0;
    public double scrollOffset = 0;
    public boolean showGraphs = true;
    public int graphWindowSize = 1;

    public boolean showConsensus = true;

    public boolean showBlackBoxes = false;

    private boolean drawAnnotationsOnResidues = true;

    public boolean isEnabled = true;

    public boolean slantedView = false;

    public boolean showResidues = true;

    private boolean showReverseComplement = false;

    private boolean showTranslation = false;

    boolean showBlackBox = true;

    /**
     * Two frame choices are kept. useSelectionFrame picks which one getTranslationFrame and
     * setTranslationFrame use, and savePreferences writes each under its own key.
     */
    private SequenceViewerTranslationFrameOption presentTranslationFrame = SequenceViewerTranslationFrameOption.Frame1;
    private SequenceViewerTranslationFrameOption translationFrame = SequenceViewerTranslationFrameOption.Frame1;
    private boolean useSelectionFrame = false;

    /**
     * Default depends on context when loading: Sequence, then Alignment for alignments, then
     * Consensus if isConsensus, the last check winning.
     */
    private SequenceViewerTranslationFrameRelativeTo translationFrameRelativeTo = SequenceViewerTranslationFrameRelativeTo.Sequence;

    public String geneticCodeText = "";

    public GeneticCode geneticCode = null;

    private boolean circular;
    private boolean contig = false;
    public int alignmentIndex = 0;
    public int maxSequenceNameWidth = 95;
    private boolean alignmentView = false;

    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * Loads the other mode first, then the current one. Most reads use the field's present value
     * as their default, so a key stored only for the other mode still fills the field, while keys
     * stored for the current mode win because they are read last.
     */
    public void reloadSettings() {
        loadPreferences(!alignmentView);
        loadPreferences(alignmentView);
    }


    /**
     * Stores the whole viewing context before the one reload, since almost every key and default
     * depends on these values.
     */
    public void setup(boolean alignment, int sequenceCount, boolean circularCapable, final boolean consensus, final boolean queryCentric, final URN sourceUrn) {
        this.queryCentric = queryCentric;
        this.sourceUrn = sourceUrn;
        this.sequenceCount = sequenceCount;
        this.alignmentView = alignment;
        this.isConsensus = consensus;
        this.circularCapable = circularCapable;
        reloadSettings();
    }

    /**
     * Contig changes the "_contig" suffix of the consensus key, so settings are read again.
     */
    public void setContig(boolean contig) {
        this.contig = contig;
        reloadSettings();
    }

    /**
     * Changes alphabet-dependent keys and the highlight default, so settings are read again.
     */
    public void setNucleotide(boolean nucleotide) {
        this.nucleotide = nucleotide;
        reloadSettings();
    }

    /**
     * Unlike the other context setters this does not reload, so the new circular state affects
     * keys and defaults only at the next reloadSettings or savePreferences.
     */
    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    /**
     * For example, with sequenceCount 1 this gives "single_showNames", which the layout loops
     * prefix to "circular_single_showNames" or "linear_single_showNames".
     */
    private String getShowNamesKey() {
        String key = "";
        key += sequenceCount > 1 ? "multi_" : "single_";
        return key + "showNames";
    }

    /**
     * Reads every setting for the given mode into the fields. Any missing key leaves either the
     * current field value or a context-based default. Stored enum names are parsed with valueOf,
     * which throws IllegalArgumentException for an unknown name.
     */
    private void loadPreferences(boolean alignment) {
        String prefix = getAlignmentPrefix(alignment);

        String queryCentricPrefix = queryCentric ? "query_centric_" : "";
        // Only alignments of three or more sequences count as multiple; a pairwise alignment keeps
        // the plain alignment keys.
        boolean multipleAlignment = (alignment && sequenceCount > 2);
        String alphabetString = nucleotide ? "nucelotide_" : "aminoacid_";
        // Example: a nucleotide alignment of 3 sequences, not consensus, gives prefix "alignment_"
        // and alignmentPrefix "multiple_alignment_", so the next read uses
        // "nucelotide_multiple_alignment_consensusShowOnlyDifferentResidues" with default true.
        String alignmentPrefix = alignment ? ((multipleAlignment ? "multiple_" : "") + prefix) : "";
        String contigLabel = contig ? "_contig" : "";
        String sequencesPrefix = sequenceCount > 1 ? "multipleSequences_" : "singleSequence_";
        String circularPrefix = circular ? "circular_" : "";

        // When the first key holds true it is replaced by a true value under the newer key name,
        // and then removed, so this block acts only while that key is still stored.
        if (preferences.getBoolean(prefix + "consensusColorOnlyDifferentResidues", false)) {
            preferences.putBoolean(alignmentPrefix + "consensusShowOnlyDifferentResidues", true);
            preferences.remove(prefix + "consensusColorOnlyDifferentResidues");
        }

        consensusShowOnlyDifferentResidues = preferences.getBoolean(alphabetString + alignmentPrefix + "consensusShowOnlyDifferentResidues" + contigLabel, multipleAlignment || isConsensus);

        // The default comes from getHighlightWhat, not from the current field: Disagreements for
        // nucleotides, Agreements otherwise.
        highlightWhat = HighlightWhat.valueOf(preferences.get(alphabetString + prefix + "highlightWhat", getHighlightWhat().name()));
        showResiduePositionLabels = preferences.getBoolean(prefix + "showResiduePositionLabels", showResiduePositionLabels);
        showSpacesEvery = preferences.getInt(prefix + alphabetString + "showSpacesEvery", showSpacesEvery);
        residueFontSize = preferences.getInt(prefix + "residueFontSizeAt100PercentZoom", residueFontSize);
        // The three font sizes use keys without any prefix, so one value is shared across all
        // contexts.
        annotationFontSize = preferences.getInt("annotationFontSize", annotationFontSize);
        sequenceNameFontSize = preferences.getInt("sequenceNameFontSize", sequenceNameFontSize);
        positionLabelFontSize = preferences.getInt("positionLabelFontSize", positionLabelFontSize);
        graphWindowSize = preferences.getInt(prefix + "graphWindowSize", graphWindowSize);

        showSpaces = preferences.getBoolean(prefix + alphabetString + "showSpaces", showSpaces);
        // With no stored value, wrapping is on only for a single sequence outside an alignment.
        setWrapping(preferences.getBoolean(prefix + sequencesPrefix + "wrapping", !alignment && sequenceCount == 1));
        showAnnotations = preferences.getBoolean(prefix + "showAnnotations", showAnnotations);
        compressAnnotations = preferences.getBoolean(prefix + "compressAnnotations", compressAnnotations);
        defaultAllAnnotationsVisible = preferences.getBoolean(prefix + "defaultAllAnnotationsVisible", defaultAllAnnotationsVisible);

        displayedNameCode = preferences.get(prefix + "displayedNameCode", displayedNameCode);


        showTree = preferences.getBoolean(prefix + "showTree", showTree);
        showFancyTree = preferences.getBoolean(prefix + "showFancyTree", showFancyTree);
        showQuality = preferences.getBoolean(prefix + "showQuality", showQuality);
        multiGraphHeight = preferences.getInt(prefix + "multiGraphHeight", multiGraphHeight);

        showGraphs = preferences.getBoolean(prefix + "showGraphs", showGraphs);

        showConsensus = preferences.getBoolean(prefix + "showConsensus", showConsensus);

        // Defaults to on unless this is a multiple alignment or a circular sequence; the key
        // carries both the alignment and circular prefixes.
        showPerSequencePositionLabels = preferences.getBoolean(alignmentPrefix + circularPrefix + "showPerSequencePositionLabels", !multipleAlignment && !circular);
        highlightComparedToReference = preferences.getBoolean(alignmentPrefix + "highlightComparedToReferenceInsteadOfConsensus", !isConsensus);

        linearViewForCircular = preferences.getBoolean(prefix + "linearViewForCircularSequences", linearViewForCircular);
        showSequenceNumbers = preferences.getBoolean(prefix + "showSequenceNumbers", showSequenceNumbers);

        showBlackBoxes = preferences.getBoolean(prefix + "isShowUglyBlackBoxesAroundResidues", showBlackBoxes);
        // Annotations are drawn on residues by default unless this is a plain alignment that is
        // not a consensus.
        drawAnnotationsOnResidues = preferences.getBoolean(prefix + "isDrawAnnotationsOnResidues", !alignment || isConsensus);

        slantedView = preferences.getBoolean(prefix + "slantedView", slantedView);

        showResidues = preferences.getBoolean(prefix + "showResidues", showResidues);

        showReverseComplement = preferences.getBoolean(prefix + "showReverseComplement", showReverseComplement);

        showTranslation = preferences.getBoolean(prefix + "showTranslation", showTranslation);

        // The frame used with a selection and the plain frame are loaded through the same lookup,
        // which differs only in the "_present" suffix and the fallback option.
        presentTranslationFrame = loadTranslationFrame(prefix, true);
        translationFrame = loadTranslationFrame(prefix, false);

        // The consensus check comes after the alignment check, so a consensus alignment defaults
        // to Consensus.
        String defaultTranslationFrameRelativeTo = SequenceViewerTranslationFrameRelativeTo.Sequence.name();
        if(alignment) {
            defaultTranslationFrameRelativeTo = SequenceViewerTranslationFrameRelativeTo.Alignment.name();
        }
        if(isConsensus) {
            defaultTranslationFrameRelativeTo = SequenceViewerTranslationFrameRelativeTo.Consensus.name();
        }

        translationFrameRelativeTo = SequenceViewerTranslationFrameRelativeTo.valueOf(preferences.get(prefix + "translationFrameRelativeTo", defaultTranslationFrameRelativeTo));

        geneticCodeText = preferences.get(prefix + "translationGeneticCodeText", geneticCodeText);

        showBlackBox = preferences.getBoolean(prefix + "showBlackBox", showBlackBox);
        // The key depends on the sequence count band, and the default is on from 10 sequences up;
        // for example 42 sequences reads "compressContig_10_To_99" with default true.
        compressContigs = preferences.getBoolean(getCompressContigKey(), sequenceCount >= 10);
        // Query-centric views store this under their own "query_centric_" key and default to
        // hiding gaps.
        hideGapsInReference = preferences.getBoolean(queryCentricPrefix + prefix + "hideGapsInAlignmentReference", queryCentric);

        // Has no prefix, so every context shares one alignment index.
        alignmentIndex = preferences.getInt("alignmentIndex", alignmentIndex);

        maxSequenceNameWidth = preferences.getInt(prefix + "maximumSequenceNamePixelWidth", maxSequenceNameWidth);

        showRestrictionSites = preferences.getBoolean(prefix + "showRestrictionSitePositions", true);

        // Reads both layouts every time, whichever one is active, so switching between circular
        // and linear needs no reload.
        for(int i = 0; i < 2; i++) {
            LayoutSettings layoutSettings = (i == 0) ? circularLayout : linearLayout;
            boolean isCircularLayout = (i == 0);
            String layoutPrefix = isCircularLayout ? "circular_" : "linear_";

            layoutSettings.hideCrowdedLabels = preferences.getBoolean(layoutPrefix + prefix + alphabetString + "hideCrowdedAnnotationLabels", layoutSettings.hideCrowdedLabels);
            layoutSettings.showNames = preferences.getBoolean(layoutPrefix + getShowNamesKey(), layoutSettings.showNames);
            // The checks run in order, so a consensus always gets 5 and an alignment 7 even in the
            // circular pass; only single views split into 2 for circular and 3 for linear.
            int defaultResidueHeight;
            if(isConsensus) {
                defaultResidueHeight = 5;
            }
            else if(alignment) {
                defaultResidueHeight = 7;
            }
            else if(isCircularLayout) {
                defaultResidueHeight = 2;
            }
            else {
                defaultResidueHeight = 3;
            }
            layoutSettings.residueHeightZoomedOut = preferences.getInt(layoutPrefix + prefix + "residueHeightWhenZoomedOut", defaultResidueHeight);

            // Circular layouts default to labels outside; linear ones put labels inside for
            // alignments or several sequences, and inside when they fit for a single sequence.
            AnnotationTextLocation defaultLocation;
            if(isCircularLayout) {
                defaultLocation = AnnotationTextLocation.AlwaysOutsideArrow;
            } else {
                if(alignment || sequenceCount > 1) {
                    defaultLocation = AnnotationTextLocation.AlwaysInArrow;
                }
                else {
                    defaultLocation = AnnotationTextLocation.InsideArrowWhenPossible;
                }
            }
            layoutSettings.textLocation = AnnotationTextLocation.valueOf(preferences.get(layoutPrefix + prefix + sequencesPrefix
                    + "annotationTextLocation", defaultLocation.name()));
        }
    }

    /**
     * A consensus always uses "alignment_contig_", so both passes of reloadSettings read the same
     * keys in that case; otherwise alignments use "alignment_" and other views use no prefix.
     */
    private String getAlignmentPrefix(boolean alignment) {
        String prefix;
        if(isConsensus) {
            prefix = "alignment_contig_";
        }
        else {
            prefix = alignment ? "alignment_" : "";
        }
        return prefix;
    }

    /**
     * A value stored for the source document takes precedence. Only when it is absent or sourceUrn
     * is null does this fall back to the prefixed key, whose default is SelectionOrAnnotation for
     * the present frame and Frame1 otherwise.
     */
    private SequenceViewerTranslationFrameOption loadTranslationFrame(String prefix, boolean present) {
        String selectedTranslationFrameFromEditor = null;
        if(present) {
            prefix += "_present";    
        }

        // The per-document key has no "_present" part, so when it exists both frames load the same
        // value.
        if(sourceUrn != null) {
            selectedTranslationFrameFromEditor = preferences.get(sourceUrn.toString() + "newTranslationFrame", null);
        }
        if(selectedTranslationFrameFromEditor == null) {
            String defaultTranslationFrameString = present ? SequenceViewerTranslationFrameOption.SelectionOrAnnotation.name() : SequenceViewerTranslationFrameOption.Frame1.name();
            selectedTranslationFrameFromEditor = preferences.get(prefix + "newTranslationFrame", defaultTranslationFrameString);
        }
        // valueOf throws IllegalArgumentException if the stored text is not an option name.
        return SequenceViewerTranslationFrameOption.valueOf(selectedTranslationFrameFromEditor);

    }

    /**
     * Writes one of the two frame choices. The per-document key and the shared key are each
     * written only under their own conditions.
     */
    private void saveTranslationFrame(String prefix, boolean saveReadSelection) {
        SequenceViewerTranslationFrameOption optionToSave = saveReadSelection ? presentTranslationFrame : translationFrame;
        if(saveReadSelection) {
            prefix += "_present";
        }
        // Nothing is written when the option equals what loadTranslationFrame returns for this
        // prefix.
        if(!optionToSave.equals(loadTranslationFrame(prefix, saveReadSelection))) {
            // The per-document value is written only for the frame currently in use, as chosen by
            // setPresentTranslationFrame.
            if(sourceUrn != null && saveReadSelection == useSelectionFrame) {
                preferences.put(sourceUrn.toString() + "newTranslationFrame", optionToSave.name());
            }
            // Whether the choice also becomes the shared default is decided by the option itself.
            if(optionToSave.setAsDefaultForAllSequencesWhenUserChoosesThisOption()) {
                preferences.put(prefix + "newTranslationFrame", optionToSave.name());
            }
        }
    }

    /**
     * The default highlight, used when no highlightWhat key is stored.
     */
    public HighlightWhat getHighlightWhat() {
        return nucleotide ? HighlightWhat.Disagreements : HighlightWhat.Agreements;
    }

    /**
     * Writes the current fields under the keys for the current mode only; the other mode's values
     * read by reloadSettings stay as stored. Prefixes are rebuilt here the same way as in
     * loadPreferences.
     */
    public void savePreferences() {
        String prefix = getAlignmentPrefix(alignmentView);
        boolean multipleAlignment = (alignmentView && sequenceCount > 2);
        // Unlike loadPreferences, this does not check alignmentView, so outside an alignment it
        // equals prefix, for example "alignment_contig_" for a consensus.
        String alignmentPrefix = (multipleAlignment ? "multiple_" : "") + prefix;

        String queryCentricPrefix = queryCentric ? "query_centric_" : "";

        String sequencesPrefix = sequenceCount > 1 ? "multipleSequences_" : "singleSequence_";
        String alphabetString = this.nucleotide ? "nucelotide_" : "aminoacid_";
        String circularPrefix = circular ? "circular_" : "";

        // The contig suffix is added inline, as in loadPreferences, so contig and non-contig views
        // keep separate values.
        preferences.putBoolean(alphabetString + alignmentPrefix + "consensusShowOnlyDifferentResidues" + (contig ? "_contig" : ""), consensusShowOnlyDifferentResidues);

        preferences.put(alphabetString + prefix + "highlightWhat", highlightWhat.name());
        preferences.putBoolean(alignmentPrefix + circularPrefix + "showPerSequencePositionLabels", showPerSequencePositionLabels);
        preferences.putBoolean(alignmentPrefix + "highlightComparedToReferenceInsteadOfConsensus", highlightComparedToReference);
        preferences.putBoolean(prefix + "showColors", showColors);

        preferences.putBoolean(prefix + sequencesPrefix + "wrapping", isWrapping());
        preferences.putBoolean(prefix + "defaultAllAnnotationsVisible", defaultAllAnnotationsVisible);
        preferences.putBoolean(prefix + "compressAnnotations", compressAnnotations);

        preferences.putBoolean(prefix + alphabetString + "showSpaces", showSpaces);
        preferences.putInt(prefix + alphabetString + "showSpacesEvery", showSpacesEvery);
        preferences.putInt(prefix + "residueFontSizeAt100PercentZoom", residueFontSize);
        preferences.putInt("annotationFontSize", annotationFontSize);
        preferences.putInt("sequenceNameFontSize", sequenceNameFontSize);
        preferences.putInt("positionLabelFontSize", positionLabelFontSize);
        preferences.putBoolean(prefix + "showResiduePositionLabels", showResiduePositionLabels);
        preferences.putBoolean(prefix + "showSequenceNumbers", showSequenceNumbers);

        preferences.putBoolean(prefix + "isShowUglyBlackBoxesAroundResidues", showBlackBoxes);
        preferences.putBoolean(prefix + "isDrawAnnotationsOnResidues", drawAnnotationsOnResidues);
        preferences.put(prefix + "displayedNameCode", displayedNameCode);
        preferences.putBoolean(prefix + "showTree", showTree);
        preferences.putBoolean(prefix + "showFancyTree", showFancyTree);
        preferences.putBoolean(prefix + "showQuality", showQuality);
        preferences.putInt(prefix + "multiGraphHeight", multiGraphHeight);
        preferences.putBoolean(prefix + "showAnnotations", showAnnotations);
        preferences.putBoolean(prefix + "showGraphs", showGraphs);
        preferences.putInt(prefix + "graphWindowSize", graphWindowSize);
        preferences.putBoolean(prefix + "showConsensus", showConsensus);

        preferences.putBoolean(prefix + "linearViewForCircularSequences", linearViewForCircular);
        preferences.putBoolean(prefix + "slantedView", slantedView);
        preferences.putBoolean(prefix + "showResidues", showResidues);
        preferences.putBoolean(prefix + "showReverseComplement", showReverseComplement);
        preferences.putBoolean(prefix + "showTranslation", showTranslation);
        preferences.putBoolean(prefix + "showBlackBox", showBlackBox);
        preferences.putBoolean(getCompressContigKey(), compressContigs);
        preferences.putBoolean(queryCentricPrefix + prefix + "hideGapsInAlignmentReference", hideGapsInReference);

        // The plain frame is saved before the present frame; each call decides separately whether
        // to write anything.
        saveTranslationFrame(prefix, false);            
        saveTranslationFrame(prefix, true);

        preferences.put(prefix + "translationFrameRelativeTo", translationFrameRelativeTo.name());
        preferences.putBoolean(prefix + "showRestrictionSitePositions", showRestrictionSites);
        preferences.put(prefix + "translationGeneticCodeText", geneticCodeText);

        preferences.putInt("alignmentIndex", alignmentIndex);
        preferences.putInt(prefix + "maximumSequenceNamePixelWidth", maxSequenceNameWidth);

        // Writes both layouts with the same index order and key shapes that the loading loop
        // reads.
        for(int i = 0; i < 2; i++) {
            LayoutSettings layoutSettings = (i == 0) ? circularLayout : linearLayout;
            String layoutPrefix = (i == 0) ? "circular_" : "linear_";

            preferences.putBoolean(layoutPrefix + prefix + alphabetString + "hideCrowdedAnnotationLabels", layoutSettings.hideCrowdedLabels);
            preferences.putBoolean(layoutPrefix + getShowNamesKey(), layoutSettings.showNames);
            preferences.put(layoutPrefix + prefix + sequencesPrefix + "annotationTextLocation", layoutSettings.textLocation.name());
            preferences.putInt(layoutPrefix + prefix + "residueHeightWhenZoomedOut", layoutSettings.residueHeightZoomedOut);
        }

    }

    /**
     * Groups counts into three bands: 0 to 9, 10 to 99, and 100 or more. Views with different
     * sizes in the same band share one compression setting.
     */
    private String getCompressContigKey() {
        String key = "compressContig_";
        if(sequenceCount >= 100) {
            key += "100_Plus";
        }
        else if(sequenceCount >= 10) {
            key += "10_To_99";
        }
        else {
            key += "0_To_9";
        }
        return key;
    }


    /**
     * The stored wrapping flag takes effect only in a linear, non-slanted view.
     */
    public boolean shouldWrap() {
        return wrapping && !isCircularView() && !slantedView;
    }

    public boolean isWrapping() {
        return wrapping;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    public boolean isShowNames() {
        return getLayout().showNames;
    }

    public void setShowNames(boolean showNames) {
        getLayout().showNames = showNames;
    }

    /**
     * Circular drawing needs all of the following: the sandbox state, a circular-capable view with
     * a circular sequence, and the linear override off; getLayout depends on this.
     */
    public boolean isCircularView() {
        return isSandboxed() && isCircularCapable() && !isLinearView();
    }

    public boolean getShowPerSequencePositionLabels() {
        return showPerSequencePositionLabels;
    }

    public void setShowPerSequencePositionLabels(boolean showPerSequencePositionLabels) {
        this.showPerSequencePositionLabels = showPerSequencePositionLabels;
    }

    /**
     * Outside the sandbox the view is always linear, whatever linearViewForCircular holds.
     */
    public boolean isLinearView() {
        return linearViewForCircular || !isSandboxed();
    }

    /**
     * Ignored when not sandboxed, so the stored flag does not change there.
     */
    public void setLinearViewForCircular(boolean linearViewForCircular) {
        if(isSandboxed()) {
            this.linearViewForCircular = linearViewForCircular;
        }
    }

    /**
     * Both the capability passed to setup and the flag from setCircular must be true.
     */
    public boolean isCircularCapable() {
        return circularCapable && circular;
    }

    /**
     * Checks the applet state first and returns true for it without asking ProVersionChecker.
     */
    private static boolean detectSandbox() {
		if (Program.isRunningFromAnApplet()) {
			return true;
		}
        return ProVersionChecker.isProVersion();
	}

    /**
     * Computed once per instance; call refreshSandbox to compute it again.
     */
    private boolean sandboxed = detectSandbox();

    public boolean isSandboxed() {
        return sandboxed;
    }

    public void refreshSandbox() {
        sandboxed = detectSandbox();
    }


    /**
     * The effective value: the stored flag counts only when sandboxed, while
     * getShowReverseComplement returns the raw flag that is saved.
     */
    public boolean isReverseComplementShown() {
        return isSandboxed() && showReverseComplement;
    }

    public boolean getShowReverseComplement() {
        return showReverseComplement;
    }

    public void setShowReverseComplement(boolean showReverseComplement) {
        this.showReverseComplement = showReverseComplement;
    }

    /**
     * As with the reverse complement, the stored translation flag takes effect only when
     * sandboxed.
     */
    public boolean isTranslationShown() {
        return isSandboxed() && showTranslation;
    }

    public boolean getShowTranslation() {
        return showTranslation;
    }

    public void setShowTranslation(boolean showTranslation) {
        this.showTranslation = showTranslation;
    }

    @SuppressWarnings("ConstantIfStatement")
    public boolean hasFancyTree() {
        if (showFancyTree) {
        }
        return false;
    }

    public AnnotationTextLocation getTextLocation() {
        return getLayout().textLocation;
    }

    public void setTextLocation(AnnotationTextLocation textLocation) {
        getLayout().textLocation = textLocation;
    }

    /**
     * Depends on the active layout's text location, so the answer can change when the view
     * switches between circular and linear.
     */
    public boolean mayShowText() {
        return getTextLocation().mayContainText();
    }

    public boolean getHideCrowdedLabels() {
        return getLayout().hideCrowdedLabels;
    }

    public void setHideCrowdedLabels(boolean hideCrowdedLabels) {
        getLayout().hideCrowdedLabels = hideCrowdedLabels;
    }

    public int getResidueFontSize() {
        return residueFontSize;
    }

    public void setResidueFontSize(int residueFontSize) {
        this.residueFontSize = residueFontSize;
    }

    public int getAnnotationFontSize() {
        return annotationFontSize;
    }

    public void setAnnotationFontSize(int annotationFontSize) {
        this.annotationFontSize = annotationFontSize;
    }

    public int getSequenceNameFontSize() {
        return sequenceNameFontSize;
    }

    public void setSequenceNameFontSize(int sequenceNameFontSize) {
        this.sequenceNameFontSize = sequenceNameFontSize;
    }

    public int getPositionLabelFontSize() {
        return positionLabelFontSize;
    }

    public void setPositionLabelFontSize(int positionLabelFontSize) {
        this.positionLabelFontSize = positionLabelFontSize;
    }

    public boolean getDrawAnnotationsOnResidues() {
        return drawAnnotationsOnResidues;
    }

    public void setDrawAnnotationsOnResidues(boolean drawAnnotationsOnResidues) {
        this.drawAnnotationsOnResidues = drawAnnotationsOnResidues;
    }

    public boolean getShowRestrictionSites() {
        return showRestrictionSites;
    }

    public void setShowRestrictionSites(boolean showRestrictionSites) {
        this.showRestrictionSites = showRestrictionSites;
    }

    /**
     * The value comes from the active layout; the two layouts load with different defaults.
     */
    public int getResidueHeightZoomedOut() {
        return getLayout().residueHeightZoomedOut;
    }

    public void setResidueHeightZoomedOut(int residueHeightZoomedOut) {
        getLayout().residueHeightZoomedOut = residueHeightZoomedOut;
    }

    public boolean getCompressContigs() {
        return compressContigs;
    }

    public void setCompressContigs(boolean compressContigs) {
        this.compressContigs = compressContigs;
    }

    public boolean getHideGapsInReference() {
        return hideGapsInReference;
    }

    public void setHideGapsInReference(boolean hideGapsInReference) {
        this.hideGapsInReference = hideGapsInReference;
    }

    public boolean getHighlightComparedToReference() {
        return highlightComparedToReference;
    }

    public void setHighlightComparedToReference(boolean highlightComparedToReference) {
        this.highlightComparedToReference = highlightComparedToReference;
    }

    /**
     * Returns the present frame when setPresentTranslationFrame(true) was last called, and the
     * plain frame otherwise.
     */
    public SequenceViewerTranslationFrameOption getTranslationFrame() {
        return useSelectionFrame ? presentTranslationFrame : translationFrame;
    }

    /**
     * Updates only the frame that getTranslationFrame currently returns, so call
     * setPresentTranslationFrame first to choose which one.
     */
    public void setTranslationFrame(SequenceViewerTranslationFrameOption translationFrame) {
        if(useSelectionFrame) {
            presentTranslationFrame = translationFrame;
        }
        else {
            this.translationFrame = translationFrame;
        }
    }

    public SequenceViewerTranslationFrameRelativeTo getTranslationFrameRelativeTo() {
        return translationFrameRelativeTo;
    }

    public void setTranslationFrameRelativeTo(SequenceViewerTranslationFrameRelativeTo translationFrameRelativeTo) {
        this.translationFrameRelativeTo = translationFrameRelativeTo;
    }

    /**
     * Only switches which stored frame is active; neither frame value changes.
     */
    public void setPresentTranslationFrame(boolean present) {
        this.useSelectionFrame = present;    
    }
}
