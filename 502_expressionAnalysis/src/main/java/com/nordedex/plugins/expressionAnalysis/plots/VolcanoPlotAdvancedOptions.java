/*
 * Builds the advanced display settings for the volcano plot viewer: toggles for a zero line, for
 * vertical lines at a fold-change threshold and for a horizontal line at a p-value threshold, plus
 * colours for outliers, clipped values and selected points. The constructor wires change listeners
 * so that helper labels show the thresholds in log scale and outlier highlighting is enabled only
 * while a threshold line is shown. The viewer reads the settings through the package-private
 * getters, while setMaxDisplayValue and setClippedVisible let it adjust the clipped-value
 * controls. Colours use a nested option type that keeps the alpha channel in its string form.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.ColorOption;

import java.awt.Color;

import org.virion.jam.util.SimpleListener;

public class VolcanoPlotAdvancedOptions extends Options {
    private final BooleanOption showVerticalLines;
    private final BooleanOption showZeroLine;
    private final BooleanOption showHorizontalLine;
    private final DoubleOption pValueThreshold;
    private final IntegerOption foldChangeThreshold;
    private final ColorOption outlierColor;
    private final ColorOption clippedColor;
    private final ColorOption selectedColor;
    /**
     * Clip magnitude quoted in the clipped-value description; changing it through
     * setMaxDisplayValue rewrites that text.
     */
    private int maxDisplayValue = 10000;

    private final BooleanOption highlightClipped;

    VolcanoPlotAdvancedOptions() {
        super(VolcanoPlotViewer.class);

        showZeroLine = addBooleanOption("showZeroLine", "Show zero line", true);
        showZeroLine.setDescription("<html>Show vertical line at <emph>log<sub>2</sub></emp> ratio = 0 (fold change = 1)</html>");
        Option spacer1 = addLabel("");
        showZeroLine.addDependent(spacer1, true, true);

        beginAlignHorizontally();
        showVerticalLines = addBooleanOption("showVLines", "Show vertical lines at expression ratio:", false);
        String description = "<html>Show vertical lines at &plusmn;<emph>log<sub>2</sub></emp> ratio values.<br/></html>";
        showVerticalLines.setDescription(description);
        // Whole-number fold change, default 2, accepted from 2 to 1000.
        foldChangeThreshold = addIntegerOption("foldChange", "", 2, 2, 1000);
        foldChangeThreshold.setPreferredWidth(60);
        foldChangeThreshold.setDescription(description);
        Option label =  addLabel(" ");
        label.setDescription(description);
        // Rewrites the label beside the field with the log2 ratio for the current fold change, to
        // two decimals.
        SimpleListener updateListener = () -> {
            label.setValue(String.format("<html><small>Log<sub>2</sub> ratio: &plusmn;%1.2f&nbsp;</small></html>",
                    VolcanoPlotViewer.getLog2Ratio(foldChangeThreshold.getValue())));
        };
        foldChangeThreshold.addChangeListener(updateListener);
        // Run once now so the label shows the default value before any change event.
        updateListener.objectChanged();
        showVerticalLines.addDependent(foldChangeThreshold, true, false);
        showVerticalLines.addDependent(label, true, false);
        endAlignHorizontally();

        beginAlignHorizontally();
        showHorizontalLine = addBooleanOption("showHLine", "Show horizontal line at p-value:", false);
        description = "<html>Show horizontal line at <emph>-log<sub>10</sub></emp> p-value. \"Significant\" values will be above this line.</html>";
        showHorizontalLine.setDescription(description);

        // Default 0.01, range 0 to 1, stepped by 0.01; for 0.01 the label below reads 2.00. At 0
        // the negated log10 is infinite and %1.2f prints Infinity.
        pValueThreshold = addDoubleOption("pValue", "", 0.01, 0.0, 1.0);
        pValueThreshold.setIncrement(0.01);
        pValueThreshold.setDescription(description);
        pValueThreshold.setPreferredWidth(60);
        Option pValueLabel = addLabel(" ");
        pValueLabel.setDescription(description);
        updateListener = () -> {
            pValueLabel.setValue(String.format("<html><small>-Log<sub>10</sub> p-value: %1.2f&nbsp;</small></html>",
                    -Math.log10(pValueThreshold.getValue())));
        };
        pValueThreshold.addChangeListener(updateListener);
        // Same initial run as for the fold-change label.
        updateListener.objectChanged();
        endAlignHorizontally();

        showHorizontalLine.addDependent(pValueThreshold, true, false);
        showHorizontalLine.addDependent(pValueLabel, true, false);

        description = "<html>Outliers are defined with respect to the specified p-value and expression ratio thresholds.<br/>" +
                "Values with p-value less than the threshold and <emph>log<sub>2</sub></emp> ratio outside the inter-quantile interval will be indicated by this color.</html>";
        // Not kept in a field; its state reaches callers only through whether outlierColor is
        // enabled.
        BooleanOption highlightOutliers = addBooleanOption("highlightOutliers", "Highlight values outside threshold lines:", false);
        highlightOutliers.setDescription(description);
        highlightOutliers.setDisabledValue(false);
        outlierColor = addCustomOption(new ColorOptionWithTransparency("outlierColour", "", new Color(0xff, 0x45, 0x00, 128)));
        outlierColor.setDescription(description);
        highlightOutliers.addDependent(outlierColor, true, true);
        // Starts disabled; the two listeners below enable it whenever either threshold line is
        // switched on and disable it when both are off.
        highlightOutliers.setEnabled(false);
        showHorizontalLine.addChangeListener(() -> {
            highlightOutliers.setEnabled(isShowHorizontalLine() || isShowVerticalLines());
        });
        showVerticalLines.addChangeListener(() -> {
            highlightOutliers.setEnabled(isShowHorizontalLine() || isShowVerticalLines());
        });

        // Default true; its colour option is made a dependent, and both can be hidden with
        // setClippedVisible.
        highlightClipped = addBooleanOption("blank", "Highlight clipped values:", true);
        clippedColor = addCustomOption(new ColorOptionWithTransparency("clippedColor", "", new Color(0xbe, 0x31, 0x5b, 128)));
        // Fills in both descriptions from the initial maxDisplayValue of 10000.
        updateClippedDescriptions();
        highlightClipped.addDependent(clippedColor, true, true);

        selectedColor = addCustomOption(new ColorOptionWithTransparency("selectedColour", "Selected color:", new Color(0x18, 0xbf, 0x0a, 128)));
    }

    boolean isShowVerticalLines() {
        return showVerticalLines.getValue();
    }

    boolean isShowHorizontalLine() {
        return showHorizontalLine.getValue();
    }

    boolean isShowZeroLine() {
        return showZeroLine.getValue();
    }

    double getPValueThreshold() {
        return pValueThreshold.getValue();
    }

    int getFoldChangeThreshold() {
        return foldChangeThreshold.getValue();
    }


    /**
     * Example: 500 makes the description say large or small fold changes are displayed as ±500.
     */
    void setMaxDisplayValue(int maxDisplayValue) {
        this.maxDisplayValue = maxDisplayValue;
        updateClippedDescriptions();
    }

    void setClippedVisible(boolean visible) {
        highlightClipped.setVisible(visible);
        clippedColor.setVisible(visible);
    }

    /**
     * The checkbox and its colour option get the same text, built from maxDisplayValue.
     */
    private void updateClippedDescriptions() {
        final String description = String.format("<html>Because of limitations on the precision of computed values, logs of very small p-values are displayed as -100<br>" +
                "and logs of very large or small fold change values are displayed as &plusmn;%d. These values will be displayed in the selected colour.</html>", maxDisplayValue);
        highlightClipped.setDescription(description);
        clippedColor.setDescription(description);

    }

    /**
     * Returns null whenever the colour option is disabled, so callers can take null as no
     * highlighting.
     */
    Color getOutlierColor() {
        if (outlierColor.isEnabled()) {
            return (Color) outlierColor.getValue();
        } else {
            return null;
        }
    }

    /**
     * Same null convention as getOutlierColor, for clipped values.
     */
    Color getClippedColor() {
        if (clippedColor.isEnabled()) {
            return (Color) clippedColor.getValue();
        } else {
            return null;
        }
    }

    /**
     * No enabled check here, unlike the other two colour getters.
     */
    Color getSelectedColor() {
        return (Color) selectedColor.getValue();
    }


    /**
     * Colour option whose string form includes alpha; the default outlier colour formats as
     * [r=255,g=69,b=0,a=128].
     */
    private class ColorOptionWithTransparency extends ColorOption {
        private final int alphaMask = 0xFF << 24;// same as 0xFF000000

        public ColorOptionWithTransparency(String name, String label, Color defaultValue) {
            super(name, label, defaultValue);
        }

        @Override
        public Color parseColor(String value) {
            return parseWithAlpha(value);
        }

        @Override
        public String formatColor(Color value) {
            return "[r=" + value.getRed() +
                    ",g=" + value.getGreen() +
                    ",b=" + value.getBlue() +
                    ",a=" + value.getAlpha() + "]";
        }

        private Color parseWithAlpha(String value) {
            Color prelim = parseRgbColor(value);
            int alpha = parseColorComponent(value, 'a');
            alpha = alpha << 24;
            // Subtracting the mask clears the top byte only when the parsed colour is opaque
            // (alpha 255); the parsed alpha then fills it, e.g. 128 gives 0x80, and Color(int,
            // true) reads that byte as alpha.
            return new Color(prelim.getRGB() - alphaMask + alpha, true);
        }

        /**
         * Both string conversions go through the alpha-aware format and parser, so a stored colour
         * keeps its transparency.
         */
        @Override
        public String getValueAsString(Object value) {
            return formatColor((Color) value);
        }

        @Override
        public Object getValueFromString(String string) {
            return parseColor(string);
        }
    }


}
