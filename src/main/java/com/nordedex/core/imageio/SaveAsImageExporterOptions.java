/*
 * Holds the image export settings: pixel width and height, a percentage scale, the viewer's own
 * print options as a child group, and a choice between raster and vector output, each with its own
 * format combo box. The constructor builds one child group per Format constant, files it in
 * formatOptions under the radio value's name, and makes it dependent on that radio value.
 * getExporterFormat uses the selected radio value to find that group and asks the matching Format
 * for an ImageExporter. isRaster and getScale build on it, and a change listener keeps the scale
 * field enabled only for non-vector formats.
 */
package com.nordedex.core.imageio;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

/**
 * Options for save as image exporter.
 *
 */
public class SaveAsImageExporterOptions extends Options {
    private final IntegerOption widthOption;
    private final IntegerOption heightOption;
    private final IntegerOption scaleOption;
    private final RadioOption<OptionValue> formatOption;
    /**
     * Keyed by radio value name ("rasterOptionValue" or "vectorOptionValue"), in Format
     * declaration order.
     */
    private final Map<String, VectorOrRasterOptions> formatOptions = new LinkedHashMap<String, VectorOrRasterOptions>();

    public SaveAsImageExporterOptions(Options viewerPrintableOptions) {
        // The defaults of 1000 by 200 match the exporter's DEFAULT_DIMENSION, and the minimum is 1
        // pixel on each axis.
        widthOption = addIntegerOption("dimensionXOption", "Dimension (X):", 1000, 1, Integer.MAX_VALUE);
        heightOption = addIntegerOption("dimensionYOption", "Dimension (Y):", 200, 1, Integer.MAX_VALUE);
        beginAlignHorizontally();
        // Percent: 100 means 1.0, and the lowest accepted value is 10, which means 0.1.
        scaleOption = addIntegerOption("resolutionOption", "Scale:", 100, 10, Integer.MAX_VALUE);
        scaleOption.setDefaultValue(100);
        addLabel("%");
        endAlignHorizontally();

        // getViewerPrintableOptions reads this group back by the same key.
        addChildOptions("viewerPrintableOptions", "Sequence View Options", "", viewerPrintableOptions);

        // Filled in Format declaration order, so values[0] (Raster) becomes the default radio
        // choice.
        final OptionValue[] values = new OptionValue[Format.values().length];
        for(int i = 0; i < Format.values().length; i++) {
            values[i] = Format.values()[i].getOptionValue();
        }

        formatOption = addRadioOption("vectorOrRasterOption", "", values, values[0], Alignment.VERTICAL_ALIGN);

        for(int i = 0; i < Format.values().length; i++) {
            Format format = Format.values()[i];
            VectorOrRasterOptions vectorOrRasterOptions = format.constructOptions();
            addChildOptions(format.getOptionsName(), "", "", vectorOrRasterOptions);
            formatOptions.put(format.getOptionValue().getName(), vectorOrRasterOptions);
            // Ties each format's child group to its own radio value.
            formatOption.addDependent(values[i], vectorOrRasterOptions, true);
        }

        SimpleListener simpleListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                boolean isRaster = isRaster();
                scaleOption.setEnabled(isRaster);
            }
        };
        formatOption.addChangeListener(simpleListener);
        // Called once directly, so the scale field's enabled state matches the default Raster
        // choice before any change happens.
        simpleListener.objectChanged();
    }

    public IntegerOption getWidthOption() {
        return widthOption;
    }

    public IntegerOption getHeightOption() {
        return heightOption;
    }

    public Options getViewerPrintableOptions() {
        return (Options)getChildOptions().get("viewerPrintableOptions");
    }

    public ImageExporter getExporterFormat() {
        String name = formatOption.getValue().getName();
        // Looks up the child group for the selected format so that its combo-box choice can be
        // passed on.
        VectorOrRasterOptions options = formatOptions.get(name);
        for (Format format : Format.values()) {
            if (format.getOptionValue().getName().equals(name)) {
                return format.getSaveImageFormat(options);
            }
        }
        // Thrown when the selected name matches no Format constant's option value name.
        throw new IllegalStateException("No format corresponded to " + name + "??");
    }

    public Dimension getDimension() {
        return new Dimension(widthOption.getValue(), heightOption.getValue());
    }

    public boolean isRaster() {
        // Builds a new ImageExporter on every call just to ask isVector.
        return !getExporterFormat().isVector();
    }

    public Double getScale() {
        // Multiplying by 1.0 forces floating-point division, so 150 gives 1.5 instead of the
        // integer result 1. A disabled field yields null, and createPrintable then does no
        // scaling.
        return scaleOption.isEnabled() ? scaleOption.getValue() * 1.0 / 100 : null;
    }

    public enum Format {
        Raster(new OptionValue("rasterOptionValue", "Raster"), "rasterOptions") {
            @Override
            public ImageExporter getSaveImageFormat(VectorOrRasterOptions ourOptions) {
                // For example, the combo name "png" gives the extension ".png", the description
                // "png image" and the format name "png".
                String s = ourOptions.getFormatName();
                return new RasterImageExporter("." + s, s + " image", s);
            }

            @Override
            public VectorOrRasterOptions constructOptions() {
                return new RasterOptions();
            }
        },
        Vector(new OptionValue("vectorOptionValue", "Vector"), "vectorOptions") {
            @Override
            public ImageExporter getSaveImageFormat(VectorOrRasterOptions ourOptions) {
                // VectorOptions builds its combo names from SaveImageVector.Format.name(), so
                // valueOf finds a constant for any choice from that combo.
                SaveImageVector.Format format = SaveImageVector.Format.valueOf(ourOptions.getFormatName());
                return new SaveImageVector(format);
            }

            @Override
            public VectorOrRasterOptions constructOptions() {
                return new VectorOptions();
            }
        };
        private OptionValue optionValue;
        private String optionsName;
        Format(OptionValue optionValue, String optionsName) {
            this.optionValue = optionValue;
            this.optionsName = optionsName;
        }
        public OptionValue getOptionValue() {
            return optionValue;
        }

        public String getOptionsName() {
            return optionsName;
        }

        public abstract VectorOrRasterOptions constructOptions();
        public abstract ImageExporter getSaveImageFormat(VectorOrRasterOptions ourOptions);
    }

    public static abstract class VectorOrRasterOptions extends Options {
        protected ComboBoxOption<OptionValue> formatOption;

        public VectorOrRasterOptions(List<OptionValue> formatEnumOptionValues) {
            // The first list entry is the default, so an empty list fails here at get(0).
            formatOption = addComboBoxOption("format", "", formatEnumOptionValues, formatEnumOptionValues.get(0));
        }

        public String getFormatName() {
            return formatOption.getValue().getName();
        }
    }

    public static class VectorOptions extends VectorOrRasterOptions {
        public VectorOptions() {
            // Makes one combo entry per SaveImageVector.Format, using the constant's name as both
            // value name and label.
            super(Arrays.asList(SaveImageVector.Format.values()).stream().map(
                    new Function<SaveImageVector.Format, OptionValue>() {
                        @Override
                        public OptionValue apply(SaveImageVector.Format format) {
                            return new OptionValue(format.name(), format.name());
                        }
                    }).collect(Collectors.<OptionValue>toList()));
        }
    }

    public static class RasterOptions extends VectorOrRasterOptions {
        public RasterOptions() {
            super(Arrays.asList(new OptionValue("png", "PNG"), new OptionValue("jpg", "JPG")));
        }
    }
}
