/*
 * Loads and saves the sequence viewer's slanted view, black box and maximum name width in the user
 * Preferences node for this package. Keys use prefixes chosen by whether multiple sequences, a
 * contig or annotations are shown. configure sets these choices and reloads, so the constructor's
 * load uses every flag false. The class also migrates an old consensus key, keeps a restricted
 * flag computed at construction, and hands out a one-time translation frame stored per document
 * URN.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.Restrictions;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;

import java.util.prefs.Preferences;

/**
 * Stores options which are remembered between invocations of the {@link SequenceViewer} {@link com.nordedex.geneious.publicapi.plugin.DocumentViewer}.
 * <p/>
 * The options are stored using {@link java.util.prefs.Preferences}.
 */
public final class SequenceViewerPreferences {

    /**
     * Field initialisers, including prefs and restricted, run before this body, so loadSettings
     * already has a node to read.
     */
    public SequenceViewerPreferences() {
        loadSettings();
    }

    protected Preferences prefs = Preferences.userNodeForPackage(getClass());
    public double horizontalScale = 0;
    public double verticalScale = 0;
    public boolean slantedView = false;
    boolean showBlackBox = true;
    //the maximum number of pixels the name column should take up
    public int maxNameWidth = 95;

    private static final String ALIGNMENT_PREFIX = "alignment_";

    private boolean multiple = false;

    public Preferences getPreferences() {
        return prefs;
    }

    /**
     * Loads both the single- and multiple-sequence prefixes, with the one matching the current
     * multiple flag last. Its stored values therefore win, and the other prefix only supplies
     * values for keys it lacks.
     */
    public void loadSettings() {
        loadFromPreferences(multiple == false);
        loadFromPreferences(multiple == true);
    }

    private boolean contig;
    private URN urn;
    private int frameCount;

    /**
     * Configures these SequenceViewerPreferences.
     *
     * @param multiple Whether multiple sequences will be shown.
     * @param count    Number of sequences that will be shown.
     * @param contig   If <code>true</code> then these preferences will only apply to contigs.
     */
    public void configure(boolean multiple, int count, boolean contig, URN urn, final boolean annotations) {
        this.frameCount = count;
        this.multiple = multiple;
        this.contig = contig;
        this.urn = urn;
        this.annotations = annotations;
        loadSettings();
    }


    private boolean annotations;

    /**
     * Each get uses the field's current value as its default, so a missing key keeps what an
     * earlier load found. Only a true old consensus value is moved to the new key and removed.
     * Example: multiple, no contig or annotations and frameCount 3 give prefix alignment_ and new
     * key multiple_alignment_consensusShowOnlyDifferentResidues; frameCount 2 drops multiple_; a
     * non-multiple view uses no prefix on the new key.
     */
    private void loadFromPreferences(boolean multiple) {
        String prefix = getPrefix(multiple);
        boolean multi = multiple && frameCount > 2;
        String tempPrefix = multiple ? (multi ? "multiple_" : "") + prefix : "";

        // migrate the old setting name to the new one
        if (prefs.getBoolean(prefix + "consensusColorOnlyDifferentResidues", false)) {
            prefs.putBoolean(tempPrefix + "consensusShowOnlyDifferentResidues", true);
            prefs.remove(prefix + "consensusColorOnlyDifferentResidues");
        }
        slantedView = prefs.getBoolean(prefix + "slantedView", slantedView);
        showBlackBox = prefs.getBoolean(prefix + "showBlackBox", showBlackBox);
        maxNameWidth = prefs.getInt(prefix + "maximumSequenceNamePixelWidth", maxNameWidth);
    }

    /**
     * Example: annotations with a contig give annotations_alignment_contig_, while no flags and a
     * single sequence give an empty prefix.
     */
    private String getPrefix(boolean multiple) {
        String po = annotations ? "annotations_" : "";
        return po + getBasePrefix(multiple);
    }

    /**
     * Contigs share one prefix whatever the multiple argument.
     */
    private String getBasePrefix(boolean multiple) {
        if (contig) {
            return "alignment_contig_";
        } else {
            return multiple ? ALIGNMENT_PREFIX : "";
        }
    }

    /**
     * Writes only under the prefix for the current multiple flag, leaving the other prefix's
     * values as they were.
     */
    public void saveSettings() {
        String prefix = getPrefix(multiple);
        prefs.putBoolean(prefix + "slantedView", slantedView);
        prefs.putBoolean(prefix + "showBlackBox", showBlackBox);
        prefs.putInt(prefix + "maximumSequenceNamePixelWidth", maxNameWidth);
    }

    public static final boolean DEBUG_ENABLED = false;

    private static boolean isRestrictedMode() {
        if(Restrictions.isRestricted()) {
            return true;
        }
        return ProVersionState.isProVersion();
    }

    /**
     * Computed once per instance; call refreshRestricted to recompute it.
     */
    private boolean restricted = isRestrictedMode();

    public boolean isRestricted() {
        return restricted;
    }

    public void refreshRestricted() {
        restricted = isRestrictedMode();
    }

    /**
     * Returns the translation frame stored under the document's URN and deletes the key, so it is
     * returned at most once. The key is removed even when no option has that name. Null comes back
     * when there is no URN, no stored name or no matching option.
     */
    public SequenceViewerTranslationFrameOption takeTranslationFrame() {
        if(urn != null) {
            String frameName = prefs.get(urn.toString() + "newTranslationFrame", null);
            if (frameName != null) {
                prefs.remove(urn.toString() + "newTranslationFrame");
                for(SequenceViewerTranslationFrameOption option : SequenceViewerTranslationFrameOption.getAll()) {
                    if(option.getName().equals(frameName)) {
                        return option;
                    }
                }
            }
        }
        return null;
    }

}
