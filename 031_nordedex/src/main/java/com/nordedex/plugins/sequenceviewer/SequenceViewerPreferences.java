/*
 * Holds the sequence viewer's display options and persists them in a Java Preferences node for
 * this package, with a separate key set prefixed "alignment_" for alignment views. The constructor
 * loads the stored values, setContext saves under the current prefix before switching context and
 * reloading, and saveSettings writes back. Several getters combine stored flags with the license,
 * the selection state and the linear-view flag to give the effective behaviour, so callers should
 * use shouldWrap, isShowNames, isReverseComplementEnabled and isTranslationEnabled rather than the
 * raw fields.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.License;

import java.util.prefs.Preferences;

import jebl.evolution.sequences.GeneticCode;

public final class SequenceViewerPreferences {
    /**
     * All field initializers, including the license check, run before this body, so the declared
     * defaults are in place and act as fallbacks when loadSettings finds no stored key.
     */
    public SequenceViewerPreferences() {
        loadSettings();
    }

    /**
     * Shared by loadPrefs and savePrefs; every key is an optional "alignment_" prefix plus a
     * setting name.
     */
    public Preferences preferences = Preferences.userNodeForPackage(getClass());

    public boolean showResiduePositionLabels = true;
    public boolean consensusShowOnlyDifferentResidues = false;
    public boolean showPerSequencePositionLabels = true;
    public boolean showSpaces = true;
    public boolean defaultAllAnnotationsVisible = false;
    private boolean hasSelection;
    /**
     * Group size for spacing residues; the properties class divides by it and, when wrapping,
     * rounds characters per line down to a multiple of it.
     */
    public int spacesEvery = 10;
    /**
     * Raw stored wrap flag; the effective value comes from shouldWrap.
     */
    private boolean wrapping = true;
    public boolean automaticZoom = false;
    public boolean showAnnotations = true;
    public boolean compressAnnotations = false;
    public boolean showColors = true;
    public boolean showNames = true;
    public String displayedNameCode = "";
    public boolean showTree = true;

    public boolean showQuality = true;
    public int multiGraphHeight = 70;
    private boolean linearViewForCircularSequences = false;
    public double defaultZoomWithAnnotations = 0.0;
    public double defaultZoomWithoutAnnotations = 0.5;
    public boolean showGraphs = true;
    public int graphWindowSize = 1;
    public boolean showConsensus = true;
    public boolean showSpecialCharacters = true;
    public boolean slantedView = false;
    public boolean showResidues = true;
    private boolean showReverseComplement = false;
    private boolean showTranslation = false;
    public boolean showBlackBox = true;

    public int translationFrame = 0; //-1 shows all frames
    public String translationGeneticCodeText = "";
    /**
     * Neither loaded nor saved here; only translationGeneticCodeText is persisted.
     */
    public GeneticCode geneticCode = null;
    private boolean sequenceSelected;
    /**
     * Only selects the "_contig" suffix on the consensusShowOnlyDifferentResidues key.
     */
    private boolean contig = false;
    private boolean alignment = false;

    public Preferences getPreferences() {
        return preferences;
    }


    /**
     * Reads the other context's keys first and then the current context's, so a setting stored
     * only under the other prefix carries over while keys present for the current context win. For
     * example, if "alignment_showTree" is unset but "showTree" is false, an alignment view starts
     * with showTree false. The wrap flag is the exception, because each pass supplies its own
     * default.
     */
    public void loadSettings() {
        loadPrefs(!alignment);
        loadPrefs(alignment);

    }

    /**
     * Saving before the fields change puts the current values under the old prefix; reversing the
     * order would write one context's settings into the other's keys.
     */
    public void setContext(boolean alignment, boolean hasSelection) {
        saveSettings();
        this.alignment = alignment;
        this.hasSelection = hasSelection;
        loadSettings();
    }

    /**
     * Unlike setContext, this reloads without saving first, so in-memory values are replaced by
     * the stored ones and the consensus setting is read from the key for the new contig state.
     */
    public void setContig(boolean contig) {
        this.contig = contig;
        loadSettings();
    }

    /**
     * Only stored, with no reload; it matters through isSelectionActive.
     */
    public void setSequenceSelected(boolean sequenceSelected) {
       this.sequenceSelected = sequenceSelected;
    }

    private void loadPrefs(boolean alignment) {
        String prefix = alignment ? "alignment_" : "";
        // Migrates the old key only when it is stored as true: the new key is set true and the old
        // one removed.
        if (preferences.getBoolean(prefix + "consensusColorOnlyDifferentResidues", false)) {//migrate the old name of this setting
            preferences.putBoolean(prefix + "consensusShowOnlyDifferentResidues", true);
            preferences.remove(prefix + "consensusColorOnlyDifferentResidues");
        }

        consensusShowOnlyDifferentResidues = preferences.getBoolean(prefix + "consensusShowOnlyDifferentResidues" + (contig ? "_contig" : ""), consensusShowOnlyDifferentResidues);
        automaticZoom = preferences.getBoolean(prefix + "automaticZoom", automaticZoom);
        showResiduePositionLabels = preferences.getBoolean(prefix + "showResiduePositionLabels", showResiduePositionLabels);
        spacesEvery = preferences.getInt(prefix + "showSpacesEvery", spacesEvery);
        graphWindowSize = preferences.getInt(prefix + "graphWindowSize", graphWindowSize);
        showSpaces = preferences.getBoolean(prefix + "showSpaces", showSpaces);
         // The default is wrapping for plain keys and no wrapping for alignment keys, taken from
         // this pass's prefix rather than the current field, so the first pass's value does not
         // carry over.
         setWrapping(preferences.getBoolean(prefix + "wrapping", !alignment));

        showAnnotations = preferences.getBoolean(prefix + "showAnnotations", showAnnotations);
        compressAnnotations = preferences.getBoolean(prefix + "compressAnnotations", compressAnnotations);
        defaultAllAnnotationsVisible = preferences.getBoolean(prefix + "defaultAllAnnotationsVisible", defaultAllAnnotationsVisible);
        defaultZoomWithAnnotations = preferences.getDouble(prefix + "defaultZoomWithAnnotations", defaultZoomWithAnnotations);
        defaultZoomWithoutAnnotations = preferences.getDouble(prefix + "defaultZoomWithoutAnnotations", defaultZoomWithoutAnnotations);
        showNames = preferences.getBoolean(prefix + "showNames", showNames);
        displayedNameCode = preferences.get(prefix + "displayedNameCode", displayedNameCode);
        showTree = preferences.getBoolean(prefix + "showTree", showTree);
        showQuality = preferences.getBoolean(prefix + "showQuality", showQuality);
        multiGraphHeight = preferences.getInt(prefix + "multiGraphHeight", multiGraphHeight);
        showGraphs=preferences.getBoolean(prefix + "showGraphs", showGraphs);
        showConsensus=preferences.getBoolean(prefix + "showConsensus", showConsensus);
        showPerSequencePositionLabels=preferences.getBoolean(prefix + "showPerSequencePositionLabels", showPerSequencePositionLabels);
        linearViewForCircularSequences =  preferences.getBoolean(prefix + "linearViewForCircularSequences", linearViewForCircularSequences);
        slantedView=preferences.getBoolean(prefix + "slantedView", slantedView);
        showResidues=preferences.getBoolean(prefix + "showResidues", showResidues);
        showReverseComplement=preferences.getBoolean(prefix + "showReverseComplement", showReverseComplement);
        showTranslation=preferences.getBoolean(prefix + "showTranslation", showTranslation);
        translationFrame=preferences.getInt(prefix + "translationFrame", translationFrame);
        translationGeneticCodeText=preferences.get(prefix + "translationGeneticCodeText", translationGeneticCodeText);
        showBlackBox = preferences.getBoolean(prefix + "showBlackBox", showBlackBox);
    }


    /**
     * Writes only under the current context's prefix; the other context's stored values stay as
     * they are.
     */
    public void saveSettings() {
        savePrefs(alignment ? "alignment_" : "");
    }

    private void savePrefs(String prefix) {
        preferences.putBoolean(prefix + "consensusShowOnlyDifferentResidues" + (contig ? "_contig" : ""), consensusShowOnlyDifferentResidues);
        preferences.putBoolean(prefix + "showPerSequencePositionLabels", showPerSequencePositionLabels);

        preferences.putDouble(prefix + "defaultZoomWithAnnotations", defaultZoomWithAnnotations);
        preferences.putDouble(prefix + "defaultZoomWithoutAnnotations", defaultZoomWithoutAnnotations);
        preferences.putBoolean(prefix + "showColors", showColors);
        // Stores the effective value, so wrapping that is switched on but suppressed by a slanted
        // or special view is saved as false and loads back as off.
        preferences.putBoolean(prefix + "wrapping", shouldWrap());
        preferences.putBoolean(prefix + "defaultAllAnnotationsVisible", defaultAllAnnotationsVisible);
        preferences.putBoolean(prefix + "compressAnnotations", compressAnnotations);
        preferences.putBoolean(prefix + "showSpaces", showSpaces);
        preferences.putInt(prefix + "showSpacesEvery", spacesEvery);
        preferences.putBoolean(prefix + "showResiduePositionLabels", showResiduePositionLabels);
        preferences.putBoolean(prefix + "automaticZoom", automaticZoom);
        preferences.putBoolean(prefix + "showNames", showNames);
        preferences.put(prefix + "displayedNameCode", displayedNameCode);
        preferences.putBoolean(prefix + "showTree", showTree);
        preferences.putBoolean(prefix + "showQuality", showQuality);
        preferences.putInt(prefix + "multiGraphHeight", multiGraphHeight);
        preferences.putBoolean(prefix + "showAnnotations", showAnnotations);
        preferences.putBoolean(prefix + "showGraphs", showGraphs);
        preferences.putInt(prefix + "graphWindowSize", graphWindowSize);
        preferences.putBoolean(prefix + "showConsensus", showConsensus);
        preferences.putBoolean(prefix + "linearViewForCircularSequences", linearViewForCircularSequences);
        preferences.putBoolean(prefix + "slantedView", slantedView);
        preferences.putBoolean(prefix + "showResidues", showResidues);
        preferences.putBoolean(prefix + "showReverseComplement", showReverseComplement);
        preferences.putBoolean(prefix + "showTranslation", showTranslation);
        preferences.putBoolean(prefix + "showBlackBox", showBlackBox);

        preferences.putInt(prefix + "translationFrame", translationFrame);
        preferences.put(prefix + "translationGeneticCodeText", translationGeneticCodeText);
    }


    /**
     * Wrapping is off whenever the view is special or slanted, whatever the stored flag says.
     */
    public boolean shouldWrap() {
        return wrapping && !isSpecialView() && !slantedView;
    }

    public boolean isWrapping() {
        return wrapping;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    /**
     * Names are hidden in the special view even when showNames is true.
     */
    public boolean isShowNames() {
        return showNames && !isSpecialView();
    }

    /**
     * Because isLinearView is true without a pro license, this reduces to pro, an active selection
     * and linearViewForCircularSequences off.
     */
    public boolean isSpecialView() {
        return isPro() && isSelectionActive() && !isLinearView();
    }


    /**
     * Without a pro license the view is always linear, regardless of the stored flag.
     */
    public boolean isLinearView() {
        return linearViewForCircularSequences || !isPro();
    }

    public void setLinearView(boolean linearView) {
        //set linear view is only enabled in pro mode
        if (isPro()) {
            linearViewForCircularSequences = linearView;
        }
    }


    public boolean isSelectionActive() {
        return hasSelection && this.sequenceSelected;
    }

    /**
     * Read once when the object is built; refreshLicense must be called before a license change
     * affects isPro and every check built on it.
     */
    private boolean proVersion = License.isProVersion();

    public boolean isPro() {
        return proVersion;
    }

    public void refreshLicense() {
        this.proVersion = License.isProVersion();
    }

    /**
     * Gates the stored flag on the license; the properties class uses this form when sizing rows.
     */
    public boolean isReverseComplementEnabled() {
        return isPro() && showReverseComplement;
    }

     public boolean isShowReverseComplement() {
        return showReverseComplement;
    }

    public void setShowReverseComplement(boolean showReverseComplement) {
        this.showReverseComplement = showReverseComplement;
    }

    public boolean isTranslationEnabled() {
        return isPro() && showTranslation;
    }

    public boolean isShowTranslation() {
        return showTranslation;
    }

    public void setShowTranslation(boolean showTranslation) {
        this.showTranslation = showTranslation;
    }
}
