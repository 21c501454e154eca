package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * The sequencing preferences: the binning thresholds (a {@link BinningOptions}, shown under a
 * heading) and whether advanced binning is switched on.
 */
public class BinningSelectionOptions extends Options {

    private final LabelOption profileLabelOption;
    private final BinningOptions binningOptions;
    private final BooleanOption advancedBinningOption;

    /**
     * @param sourceClass the class under whose name the values are stored as preferences
     */
    public BinningSelectionOptions(Class sourceClass) {
        this(sourceClass, null);
    }

    /**
     * @param preferenceNameSuffix keeps these values apart in preferences from the program-wide binning preferences
     */
    public BinningSelectionOptions(Class sourceClass, String preferenceNameSuffix) {
        super(sourceClass, preferenceNameSuffix);
        profileLabelOption = addLabel("");
        binningOptions = addChildOptions("binningOptions", "", "", new BinningOptions());
        advancedBinningOption = addBooleanOption("advancedBinning", "Enable advanced binning (takes effect after a restart)",
                ClipboardAccess.getDefaultBinningPreference());
    }

    /**
     * @param label the heading shown above the binning thresholds
     */
    public void setProfileLabel(String label) {
        profileLabelOption.setDefaultValue(label);
        profileLabelOption.setValue(label);
    }

    /**
     * @param perDocument true when these options set the binning of particular documents, false for the
     *                    program-wide preferences; the advanced binning switch is program-wide, so it is
     *                    shown only in the latter
     */
    public void setOptionFlag(boolean perDocument) {
        advancedBinningOption.setVisible(!perDocument);
    }

    /**
     * @return the binning thresholds
     */
    public BinningOptions getBinningOptions() {
        return binningOptions;
    }

    /**
     * @param selectionEnabled true when these options set the binning of selected documents or a folder rather
     *                         than the program-wide preferences (see {@link #setOptionFlag(boolean)})
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        setOptionFlag(selectionEnabled);
    }

    /**
     * @return the binning thresholds chosen in these options
     */
    public BinningOptions getSelectedBinningOptions() {
        return binningOptions;
    }

    public boolean isTrackBinningHistory() {
        return binningOptions.isTrackBinningHistory();
    }

    public boolean isAdvancedBinning() {
        return advancedBinningOption.getValue();
    }
}
