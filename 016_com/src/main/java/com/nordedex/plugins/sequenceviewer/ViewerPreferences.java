/*
 * Holds display settings for the sequence viewer and keeps them in the user Preferences node for
 * this class's package. Keys carry a prefix by mode: none for sequences, alignment_ for alignments
 * and alignment_contig_ for contigs. update records the document's mode and reloads, and
 * savePreferences writes the current mode only. The class also caches whether the program runs
 * restricted and hands out a per-document translation frame once.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;

import java.util.prefs.Preferences;

public final class ViewerPreferences {

    /**
     * Field initializers, including the Preferences node and the restricted flag, run before this
     * body, so loading can use them.
     */
    public ViewerPreferences() {
        loadPreferences();
    }

    protected Preferences preferences = Preferences.userNodeForPackage(this.getClass());

    public double scale = 0;
    public double offset = 0;
    public boolean slantedView = false;
    boolean showBlackBox = true;
    public int maximumSequenceNamePixelWidth = 95;

    private boolean alignment = false;
    private int sequenceCount;
    private boolean contig;
    private URN documentUrn;

    public Preferences getPreferences() {
        return preferences;
    }

    public void loadPreferences() {
        // The other mode is loaded first and the current one second, so a value stored for the
        // current mode wins and a missing one keeps the value just read. For a contig both calls
        // use the same prefix.
        loadSettings(!alignment);
        loadSettings(alignment);
    }

    public void update(boolean alignment, int sequenceCount, boolean contig, URN documentUrn) {
        this.sequenceCount = sequenceCount;
        this.alignment = alignment;
        this.contig = contig;
        this.documentUrn = documentUrn;
        loadPreferences();
    }

    private void loadSettings(boolean alignment) {
        String key = getKeyPrefix(alignment);

        boolean multipleAlignment = alignment && sequenceCount > 2;

        // The old key moves to one that, for alignments, adds multiple_ when there are more than
        // two sequences; it is then removed, so the move happens only once.
        String displayKey = (alignment ? (multipleAlignment ? "multiple_" : "") + key : "");

        // migrate the old consensus setting to its new key
        if (preferences.getBoolean(key + "consensusColorOnlyDifferentResidues", false)) {
            preferences.putBoolean(displayKey + "consensusShowOnlyDifferentResidues", true);
            preferences.remove(key + "consensusColorOnlyDifferentResidues");
        }

        slantedView = preferences.getBoolean(key + "slantedView", slantedView);

        showBlackBox = preferences.getBoolean(key + "showBlackBox", showBlackBox);

        maximumSequenceNamePixelWidth = preferences.getInt(key + "maximumSequenceNamePixelWidth", maximumSequenceNamePixelWidth);
    }

    private String getKeyPrefix(boolean alignment) {
        if(contig) {
            return "alignment_contig_";
        }
        return alignment ? "alignment_" : "";
    }

    /**
     * Writes under the current mode's prefix only; the other mode's stored values stay as they
     * were.
     */
    public void savePreferences() {
        String key = getKeyPrefix(alignment);

        preferences.putBoolean(key + "slantedView", slantedView);
        preferences.putBoolean(key + "showBlackBox", showBlackBox);
        preferences.putInt(key + "maximumSequenceNamePixelWidth", maximumSequenceNamePixelWidth);
    }

    private static boolean computeRestricted() {
        // An applet run is always restricted; otherwise RuntimeFlags decides.
        if (Program.isRunningFromAnApplet()) {
            return true;
        } else {
            return RuntimeFlags.isRestricted();
        }
    }
    private boolean restricted = computeRestricted();

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * The flag is computed at construction and changes only when this is called.
     */
    public void refreshRestricted() {
        restricted = computeRestricted();
    }

    public SequenceViewerTranslationFrameOption consumeNewTranslationFrame() {
        String newTranslationFrame;
        // The stored frame name is removed as soon as it is read, even when no frame matches it,
        // so it is returned at most once.
        if(documentUrn != null && (newTranslationFrame = preferences.get(documentUrn.toString() + "newTranslationFrame", null)) != null) {
            preferences.remove(documentUrn.toString() + "newTranslationFrame");
            for (SequenceViewerTranslationFrameOption frame : SequenceViewerTranslationFrameOption.getAllFrames()) {
                if(frame.getName().equals(newTranslationFrame)) {
                    return frame;
                }
            }
        }
        return null;
    }
}
