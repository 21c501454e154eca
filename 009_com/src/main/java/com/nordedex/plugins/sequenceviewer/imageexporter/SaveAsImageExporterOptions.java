/*
 * SaveAsImageExporterOptions describes an image export of the sequence view: a profile, width,
 * height, a scale percentage and a file format. The profile list starts with a current-view entry,
 * followed by each name in a hidden database folder of saved profiles; a database failure during
 * construction is rethrown unchecked. Scale is enabled only for vector formats, through a listener
 * that also runs once at the end of the constructor. The getters turn the choices into a format, a
 * Dimension, a profile name and a scale factor.
 */
package com.nordedex.plugins.sequenceviewer.imageexporter;

import com.nordedex.geneious.common.imageio.SaveImageFormat;
import com.nordedex.geneious.common.imageio.SaveImageRaster;
import com.nordedex.geneious.common.imageio.SaveImageVector;
import com.nordedex.geneious.common.privateapi.AnnotationType;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

public class SaveAsImageExporterOptions extends Options {

    /**
     * Sentinel entry meaning no saved profile; getProfileName compares the chosen value against it
     * and returns null.
     */
    private final ProfileOptionValue currentViewOption = new ProfileOptionValue("currentSettings", "Use Current View");

    private Options.IntegerOption widthOption;
    private Options.IntegerOption heightOption;
    private Options.IntegerOption scaleOption;
    private Options.ComboBoxOption<Options.OptionValue> formatComboBox;
    private Options.ComboBoxOption<OptionValue> profileComboBox;

    private Options wrappedOptions;

    public SaveAsImageExporterOptions() {
        Options.OptionValue[] profileOptions;
        try {
            List<Options.OptionValue> profileOptionList = new ArrayList<>();
            profileOptionList.add(currentViewOption);
            // Each hidden element name serves as both the value's name and its label.
            profileOptionList.addAll(Arrays.stream(AnnotationType.getDatabase().getHiddenFolder("sequenceViewProfiles", true).getHiddenElementNames())
                    .map(s -> new ProfileOptionValue(s, s)).collect(Collectors.toList()));
            profileOptions = profileOptionList.toArray(new Options.OptionValue[0]);
        } catch (DatabaseServiceException e) {
            throw new RuntimeException(e);
        }
        // The current-view entry is always added first, so profileOptions[0] exists even with no
        // saved profiles and is the default.
        profileComboBox = addComboBoxOption("profileOption", "Profile", profileOptions, profileOptions[0]);
        profileComboBox.setHelp("Save a Sequence View profile in Sequence View settings to apply a different view here.");
        // Width and height must be at least 1 and scale at least 10 percent.
        widthOption = addIntegerOption("dimensionXOption", "Width:", 1000, 1, Integer.MAX_VALUE);
        heightOption = addIntegerOption("dimensionYOption", "Height:", 200, 1, Integer.MAX_VALUE);
        scaleOption = addIntegerOption("resolutionOption", "Scale:", 100, 10, Integer.MAX_VALUE);
        scaleOption.setDefaultValue(100);
        scaleOption.setUnits("%");

        OptionValue[] formatOptions = new OptionValue[] {
                new FormatOptionValue(new SaveImageRaster(SaveImageRaster.Format.PNG)),
                new FormatOptionValue(new SaveImageRaster(SaveImageRaster.Format.JPG)),
                new FormatOptionValue(new SaveImageVector(SaveImageVector.Format.PDF)),
                new FormatOptionValue(new SaveImageVector(SaveImageVector.Format.EMF)),
                new FormatOptionValue(new SaveImageVector(SaveImageVector.Format.SWF)),
                new FormatOptionValue(new SaveImageVector(SaveImageVector.Format.SVG)),
                new FormatOptionValue(new SaveImageVector(SaveImageVector.Format.EPS))};

        // Keeps the scale option in step with the format: enabled for vector formats, disabled for
        // raster ones.
        SimpleListener objectChangeListener = () -> {
            boolean isVectorImage = isVectorFormat();
            scaleOption.setEnabled(isVectorImage);
        };

        formatComboBox = addComboBoxOption("formatOption", "Format:", formatOptions, formatOptions[0]);
        formatComboBox.addChangeListener(objectChangeListener);
        // Running the listener once aligns the scale option with the default format before the
        // user changes anything.
        objectChangeListener.objectChanged();
    }

    /**
     * Wraps one image format and uses its name as both the option name and the label shown.
     */
    private class FormatOptionValue extends Options.OptionValue {
        SaveImageFormat format;

        public FormatOptionValue(SaveImageFormat format) {
            super(format.getName(), format.getName());
            this.format = format;
        }

        public SaveImageFormat getFormat() {
            return format;
        }
    }

    /**
     * apply has an empty body.
     */
    private class ProfileOptionValue extends OptionValue {

        private ProfileOptionValue(String name, String label) {
            super(name, label);
        }

        public void apply() {

        }


    }

    /**
     * The wrapped options are only stored and returned here and are not used by the other options.
     */
    public Options getWrappedOptions() {
        return wrappedOptions;
    }

    public void setWrappedOptions(Options wrappedOptions) {
        this.wrappedOptions = wrappedOptions;
    }

    public SaveImageFormat getFormat() {
        return ((FormatOptionValue)formatComboBox.getValue()).getFormat();
    }

    public Dimension getDimension() {
        return new Dimension(widthOption.getValue(), heightOption.getValue());
    }

    /**
     * For saved profiles the label equals the name, so this returns the stored profile name.
     */
    public String getProfileName() {
        ProfileOptionValue value = (ProfileOptionValue) profileComboBox.getValue();
        if (value.equals(currentViewOption)) {
            return null;
        } else {
            return value.getLabel();
        }
    }

    public boolean isVectorFormat() {
        return !getFormat().isRaster();
    }

    /**
     * Example: a value of 150 gives 1.5. It is null whenever scale is disabled, which follows the
     * format through the listener.
     */
    public Double getScale() {
        return scaleOption.isEnabled() ? 1.0 * scaleOption.getValue() / 100 : null;
    }
}
