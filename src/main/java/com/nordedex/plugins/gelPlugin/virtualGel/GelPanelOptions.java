/*
 * Holds the gel panel's settings (colour scheme, ladder, names shown and direction, band
 * intensity, single-enzyme digest) and wires each to the panel: look-only changes repaint, while
 * colour scheme and digest changes also revalidate. A ladder change also resets the panel's label
 * margin so it is measured again. The names-strip height is a plain field, not an option: the
 * panel sets it when dragging or resizing, and the digest option resets it to 70 or 100. The
 * constructor reads panel.getLanes(), so the panel's lanes must already exist.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.SliderOption;
import com.nordedex.plugins.gelPlugin.virtualGel.colorScheme.ColorScheme;
import com.nordedex.plugins.gelPlugin.virtualGel.colorScheme.DefaultColorScheme;
import com.nordedex.plugins.gelPlugin.virtualGel.colorScheme.UltravioletColorScheme;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class GelPanelOptions extends Options {
    /**
     * colorSchemeValues is built from this array in the same order and getColorScheme maps back by
     * index, so the two must stay aligned.
     */
    private static final ColorScheme[] colorSchemes = {
            new DefaultColorScheme(false),
            new DefaultColorScheme(true),
            new UltravioletColorScheme()
    };

    private final ComboBoxOption<OptionValue> colorSchemeOption;
    private final ComboBoxOption<Ladder> ladderOption;
    private final BooleanOption showNamesOption;
    private final BooleanOption namesGoUpOption;
    private final SliderOption intensityOption;
    private final LaneBuilder lanes;

    /**
     * Each choice uses the scheme's display name as both its value name and its label.
     */
    private static final List<OptionValue> colorSchemeValues = Lists.transform(Arrays.asList(colorSchemes), new Function<ColorScheme, OptionValue>() {
        public OptionValue apply(ColorScheme colorScheme) {
            return new OptionValue(colorScheme.getDisplayName(), colorScheme.getDisplayName());
        }
    });

    GelPanelOptions(final GelPanel panel) {
        this.lanes  = panel.getLanes();
        colorSchemeOption = createColorSchemeOption();
        final SimpleListener repaintListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                panel.repaint();
            }
        };
        // Revalidates before repainting so layout and preferred size are recomputed first.
        final SimpleListener revaliateListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                panel.revalidate();
                panel.repaint();
            }
        };

        colorSchemeOption.addChangeListener(revaliateListener);
        ladderOption = createLadderOption();
        // Makes the panel remeasure its ladder-label margin on the next paint, since the new
        // ladder's labels may differ in width.
        ladderOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                panel.labelOffset = -1;
            }

        });
        ladderOption.addChangeListener(repaintListener);
        showNamesOption = createShowNamesOption();
        showNamesOption.addChangeListener(repaintListener);
        namesGoUpOption = createNamesGoUpOption();
        namesGoUpOption.addChangeListener(repaintListener);
        intensityOption = createIntensityOption();
        intensityOption.addChangeListener(repaintListener);
        final BooleanOption splitEnzymeOption = createSplitEnzymesOption();
        splitEnzymeOption.addChangeListener(revaliateListener);

        // Runs only after every option has been added.
        restorePreferences();
    }

    private ComboBoxOption<OptionValue> createColorSchemeOption() {
        // Defaults to the first scheme; saving on each change keeps the choice for a later
        // restorePreferences.
        final ComboBoxOption<OptionValue> colorSchemeOption = this.addComboBoxOption("colorScheme", "Color Scheme:", colorSchemeValues, colorSchemeValues.get(0));
        colorSchemeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                savePreferences();
            }
        });
        return colorSchemeOption;
    }

    private ComboBoxOption<Ladder> createLadderOption() {
        // The system ladders, with the user's own ladders replacing or following them.
        List<Ladder> ladders = Ladder.loadLadders();
        // The first ladder is the default, so the loaded list must not be empty.
        final ComboBoxOption<Ladder> ladderOption = this.addComboBoxOption("ladder", "Ladder:", ladders, ladders.get(0));
        ladderOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                savePreferences();
            }
        });
        return ladderOption;        
    }

    Ladder getLadder() {
        return ladderOption.getValue();
    }

    ColorScheme getColorScheme() {
        // The selected value's index among the choices picks the matching scheme.
        return colorSchemes[colorSchemeValues.indexOf(colorSchemeOption.getValue())];
    }

    private BooleanOption createShowNamesOption() {
        return this.addBooleanOption("showNames", "Show Names", true);
    }

    boolean showNames() {
        return (Boolean)showNamesOption.getValue();
    }

    private BooleanOption createNamesGoUpOption() {
        return this.addBooleanOption("namesGoUp", "Names face right", true);
    }    

    boolean isNamesGoUp() {
        return (Boolean)namesGoUpOption.getValue();
    }

    private SliderOption createIntensityOption() {
        // Default is 8 divided by the sequence count, capped at 1: 16 sequences give 0.5, 4 give
        // 1.0, and 0 gives infinity, which the cap turns into 1.0.
        SliderOption intensityOption = new SliderOption("intensity", "Intensity:", Math.min(8.0 / lanes.getSequenceCount(), 1.0));
        intensityOption.setRestorePreferenceApplies(false);
        intensityOption.setRestoreDefaultApplies(true);
        this.addCustomOption(intensityOption);
        return intensityOption;
    }

    double getIntensity() {
        return (Double)intensityOption.getValue();
    }

    /**
     * Enabled only when lanes has pending documents, holding false while disabled. Each change
     * sets the digest mode, rebuilds the digest lanes and resets the names height to 70 for a
     * single digest or 100 otherwise.
     */
    private BooleanOption createSplitEnzymesOption() {
        final BooleanOption option = this.addBooleanOption("splitEnzymes", "Digest by single enzymes", false);
        option.setDisabledValue(false);
        option.setEnabled(lanes.hasPendingDocuments());
        SimpleListener splitEnzymeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                lanes.setDigestBySingleEnzyme((Boolean)option.getValue());
                lanes.buildDigestLanes();
                namesHeight = lanes.isSingleDigest() ? 70 : 100;
            }
        };
        option.addChangeListener(splitEnzymeListener);
        // Called once directly so the digest lanes and namesHeight are set from the initial value
        // before the panel first paints.
        splitEnzymeListener.objectChanged();
        return option;
    }

    /**
     * Names-strip height in pixels, first set by the digest listener and later by the panel's drag
     * and resize handlers.
     */
    private int namesHeight;
    int getNamesHeight() {
        return namesHeight;
    }

    public void setNamesHeight(int newHeight) {
        this.namesHeight = newHeight;
    }

}
