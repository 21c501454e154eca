/*
 * Defines the size and font panel: residue font size, zoomed-out residue height, annotation label
 * size and thickness, animation size and duration, and sequence-name and position-label sizes.
 * Most defaults pass through scaledSize and most preference keys carry a scale-factor suffix, so
 * each scale keeps its own stored values. getGlyphKerning gives per-letter horizontal adjustments
 * for single-character annotation text. All changes reach the shared changeListener, and a
 * thickness change also updates annotation sizes.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.font.FontRenderContext;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerSizeAndFontOptions extends AbstractSequenceViewerOptions {

    private static final boolean bundledFontFlag = true;
    private static final boolean bundledAnnotationFlag = true;

    public OptionWrapper<Integer, Options.IntegerOption> residueFontSizeOption;
    public Options.IntegerOption residueHeightZoomedOutOption;
    public OptionWrapper<Integer, Options.IntegerOption> annotationFontSizeOption;
    public OptionWrapper<Integer, Options.IntegerOption> sequenceNameFontSizeOption;
    public OptionWrapper<Integer, Options.IntegerOption> positionLabelFontSizeOption;
    public OptionWrapper<Integer, IntegerOption> annotationThicknessOption;
    public final Options.IntegerOption annotationAnimationSizeOption;
    public final Options.IntegerOption annotationAnimationDurationOption;

    public static boolean usesBundledFonts() {
        return true;
    }

    public static boolean usesBundledAnnotationFonts() {
        return bundledAnnotationFlag;
    }

    /**
     * Returns 0 unless bundled annotation fonts are used and the text is exactly one character. N,
     * H, K and M vary with the annotation font size. For example, K gives -0.15 at size 12 and
     * -0.8 at size 13.
     */
    public double getGlyphKerning(String text, FontRenderContext frc) {
        if(!usesBundledAnnotationFonts()) {
            return 0;
        }
        if(text.length() != 1) {
            return 0;
        }

        int fontSize = annotationFontSizeOption.getValue();
        switch(text.charAt(0)) {
            case 'A':
                return 0.5;
            case 'C':
                return -0.2;
            case 'G':
                return -0.2;
            case 'T':
                return 0.4;
            case 'N':
                return fontSize >= 13 ? -0.75 : -0.65;
            case 'R':
            case 'B':
                return -0.4;
            case 'V':
            case 'W':
                return 0.4;
            case 'Y':
                return 0.4;
            case 'D':
                return -0.4;
            case 'H':
                return fontSize >= 13 ? -0.8 : -0.65;
            case 'S':
                return -0.2;
            case 'K':
                return fontSize >= 13 ? -0.8 : -0.15;
            case 'M':
                return fontSize >= 13 ? -0.8 : -0.65;
            default:
                return 0;
        }
    }

    public SequenceViewerSizeAndFontOptions(SequenceViewerDescriptor info, SequenceViewerManager manager) {
        super(info, manager);
        float scaleFactor = GuiUtilities.getScaleFactor();
        // A scale of 1 gives no suffix and 1.5 gives "_1.50", so keys for different scales do not
        // collide.
        String suffix = scaleFactor == 1 ? "" : String.format("_%1.2f", scaleFactor);
        // Default 13 scaled (16 without bundled fonts), at least 1, within 1 to 128.
        residueFontSizeOption = new OptionWrapper<Integer, Options.IntegerOption>(
                addIntegerOption((usesBundledFonts() ? "bundledFontSize" : "fontSize") + suffix, " " + manager.getUnitsPluralCapitalised() + " at 100% zoom: ",
                        scaledSize(usesBundledFonts() ? 13 : 16, 1), 1, 128)
        );
        residueFontSizeOption.option.setDescription("The font size of " + manager.getUnitsPlural() + " when at 100% zoom");
        setNarrowWidth(residueFontSizeOption.option);
        // The minimum is -1 for contigs, 3 for alignments and 1 otherwise. The scaled default from
        // getDefaultResidueHeight is clamped to it, so an alignment at scale 1 starts at 7 with
        // minimum 3.
        int minimumResidueHeight = info.contig ? -1 : info.alignment ? 3 : 1;
        residueHeightZoomedOutOption = addIntegerOption("residueHeightWhenZoomedOutNew" + suffix, manager.getUnitsPluralCapitalised() + " zoomed out: ", scaledSize(getDefaultResidueHeight(info), minimumResidueHeight), minimumResidueHeight, 99);
        setNarrowWidth(residueHeightZoomedOutOption);

        annotationFontSizeOption = new OptionWrapper<Integer, Options.IntegerOption>(
                addIntegerOption((usesBundledAnnotationFonts() ? "bundledAnnotationFontSize" : "annotationFontSize")+suffix, "Annotation labels: ", scaledSize(usesBundledAnnotationFonts() ? 12 : 11, 8), 8, 128)
        );
        setNarrowWidth(annotationFontSizeOption.option);

        // Thickness defaults to 13 scaled, never below 3, up to 999.
        int defaultAnnotationThickness = 13;
        int minAnnotationThickness = 3;
        annotationThicknessOption = new OptionWrapper<Integer, IntegerOption>(
                addIntegerOption("annotationThicknessNew"+suffix, " Annotation thickness: ", scaledSize(defaultAnnotationThickness, minAnnotationThickness), minAnnotationThickness, 999)
        );
        setNarrowWidth(annotationThicknessOption.option);
        // On top of the general listener, a thickness change makes the annotations recompute their
        // sizes.
        annotationThicknessOption.option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                manager.annotations.updateAnnotationSizes();
            }
        });

        annotationAnimationSizeOption = addIntegerOption("annotationAnimationSize2"+suffix, " Animation size: ", scaledSize(8, 0), 0, 999);
        // Duration is in milliseconds and unaffected by screen scale, so its key has no suffix and
        // its default is not scaled.
        annotationAnimationDurationOption = addIntegerOption("annotationAnimationDuration2", " Animation duration: ", 200, 0, 9999);
        // The spinners step by 2 for size and 50 ms for duration.
        annotationAnimationSizeOption.setIncrement(2);
        annotationAnimationDurationOption.setIncrement(50);
        annotationAnimationDurationOption.setUnits("ms");
        setNarrowWidth(annotationAnimationDurationOption);
        setNarrowWidth(annotationAnimationSizeOption);

        sequenceNameFontSizeOption = new OptionWrapper<Integer, Options.IntegerOption>(
                addIntegerOption("sequenceNameFontSize"+suffix, "Sequence names: ", scaledSize(12, 8), 8, 128)
        );
        setNarrowWidth(sequenceNameFontSizeOption.option);

        positionLabelFontSizeOption = new OptionWrapper<Integer, Options.IntegerOption>(
                addIntegerOption("positionLabelFontSize"+suffix, manager.getUnitsSingularCapitalised() + " numbers: ", scaledSize(9, 8), 8, 128)
        );
        setNarrowWidth(positionLabelFontSizeOption.option);

        // Any value change in the panel is forwarded to the shared changeListener.
        addChangeListener(changeListener);
    }

    /**
     * Rounds the scaled size and never returns less than minSize. Example: 9 at scale 0.75 gives
     * 6.75, rounds to 7, then is raised to the minimum 8.
     */
    private static int scaledSize(int fontPixelSize, int minSize) {
        return Math.max(minSize, Math.round(fontPixelSize * GuiUtilities.getScaleFactor()));
    }

    @Override
    public String getLabel() {
        return "fonts";
    }

    @Override
    public String getSubtitle() {
        return "Sizes";
    }

    @Override
    public boolean supportsEditing() {
        return true;
    }

    private void setNarrowWidth(Options.IntegerOption option) {
        // Every integer field gets the same narrow 60-pixel width.
        option.setPreferredWidth(60);
    }

    /**
     * The contig test comes first, so a descriptor that is both contig and alignment gets 5.
     */
    private int getDefaultResidueHeight(SequenceViewerDescriptor descriptor) {
        if(descriptor.contig) {
            return 5;
        }
        if(descriptor.alignment) {
            return 7;
        }
        return 3;
    }

    /**
     * Delegates to the base class with no extra work.
     */
    @Override
    public void updateChildren() {
        super.updateChildren();
    }
}
