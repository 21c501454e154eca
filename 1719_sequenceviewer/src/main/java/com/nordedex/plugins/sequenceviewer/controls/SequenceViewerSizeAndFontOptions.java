/*
 * Builds the always-visible "Sizes" panel of bounded integer options: residue font at 100% zoom,
 * residue height when zoomed out, annotation label size and thickness, sequence name size and
 * position label size. A listener on the whole options object sends every change to
 * refreshListener, and annotation thickness also triggers recalculation of annotation heights.
 * Each control is stretched to fill its row with a 50-pixel component width.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerSizeAndFontOptions extends AbstractSequenceViewerOptions {

    public OptionHolder<Integer,IntegerOption> fontSizeOption;
    public IntegerOption zoomedOutHeightOption;

    public OptionHolder<Integer,IntegerOption> annotationFontSizeOption;
    public OptionHolder<Integer,IntegerOption> sequenceNameFontSizeOption;
    public OptionHolder<Integer,IntegerOption> positionLabelFontSizeOption;

    public OptionHolder<Integer,IntegerOption> annotationThicknessOption;

    public SequenceViewerSizeAndFontOptions(SequenceViewerConfig c, final SequenceViewerContext context) {
        super(c, context);
        // Default 16, allowed range 1 to 128.
        fontSizeOption = new OptionHolder<Integer,IntegerOption>((IntegerOption)addIntegerOption("fontSize", context.getResidueNameTitle() + " at 100% zoom: ", 16, 1, 128));
        fontSizeOption.option.setDescription("The font size of " + context.getResidueNamePlural() + " when at 100% zoom");
        makeFullWidth(fontSizeOption.option);
        // Contigs get -1 as the minimum, alignments 3 and everything else 1; the maximum is 99 in
        // every case.
        int minSize = c.isContig ? -1 : (c.isAlignment ? 3 : 1);
        zoomedOutHeightOption = addIntegerOption("residueHeightWhenZoomedOut", context.getResidueNameTitle() + " zoomed out: ", zoomedOutHeight(c), minSize, 99);
        makeFullWidth(zoomedOutHeightOption);
        annotationFontSizeOption = new OptionHolder<Integer,IntegerOption>((IntegerOption)addIntegerOption("annotationFontSize", "Annotation labels: ", 11, 8, 128));
        makeFullWidth(annotationFontSizeOption.option);
        // Default 8, range 2 to 999; changes also recalculate annotation heights in sequenceData.
        annotationThicknessOption = new OptionHolder<Integer,IntegerOption>((IntegerOption)addIntegerOption("annotationThickness", "Annotation thickness: ", 8, 2, 999));
        makeFullWidth(annotationThicknessOption.option);
        annotationThicknessOption.option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                context.sequenceData.updateAnnotationHeights();
            }
        });

        sequenceNameFontSizeOption = new OptionHolder<Integer,IntegerOption>((IntegerOption)addIntegerOption("sequenceNameFontSize", "Sequence names: ", 12, 8, 128));
        makeFullWidth(sequenceNameFontSizeOption.option);
        positionLabelFontSizeOption = new OptionHolder<Integer,IntegerOption>((IntegerOption)addIntegerOption("positionLabelFontSize", context.getResidueName() + " numbers: ", 9, 8, 128));
        makeFullWidth(positionLabelFontSizeOption.option);
        // One listener on the whole options object covers every option added above.
        this.addChangeListener(refreshListener);
    }

    @Override
    public String getIdentifier() {
        return "fonts";
    }

    @Override
    public String getTitle() {
        return "Sizes";
    }

    @Override
    public boolean isAlwaysVisible() {
        return true;
    }

    private void makeFullWidth(IntegerOption option) {
        option.setFillHorizontalSpace(true);
        setComponentWidth(option.getComponent(), 50);
    }

    /**
     * Contig is checked first, so a config flagged as both contig and alignment gets 5. Compact
     * applies only to non-contig, non-alignment views and gives 2; anything else gives 3.
     */
    private int zoomedOutHeight(SequenceViewerConfig c) {
        if(c.isContig) {
            return 5;
        } else if(c.isAlignment) {
            return 7;
        }
        else if(c.isCompact) {
            return 2;
        }
        else {
            return 3;
        }
    }

    @Override
    public void refresh() {
        super.refresh();
    }
}
