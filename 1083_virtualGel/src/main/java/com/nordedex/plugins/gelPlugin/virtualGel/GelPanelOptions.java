package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.SliderOption;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * Display options for a GelPanel: colour scheme, ladder, names, intensity, and whether digests are
 * split by single enzymes. Colour, ladder and the other stored options persist through
 * preferences, but intensity does not.
 */
class GelPanelOptions extends Options {
    private static final o[] colorSchemes = {
            new g(),
            new n(),
            new y()
    };

    private final ComboBoxOption<OptionValue> colorSchemeOption;
    private final ComboBoxOption<OptionValue> ladderOption;
    private final BooleanOption showNamesOption;
    private final BooleanOption namesGoUpOption;
    private final SliderOption intensityOption;
    private final f[] ladders;
    private final C lanes;

    private static final List<OptionValue> colorSchemeValues = Lists.transform(Arrays.asList(colorSchemes), new Function<o, OptionValue>() {
        public OptionValue apply(o colorScheme) {
            return new OptionValue(colorScheme.a_3(), colorScheme.a_3());
        }
    });

    private static final List<OptionValue> ladderValues = Lists.transform(Arrays.asList(VirtualGelDocumentViewer.a_7), new Function<f, OptionValue>() {
        public OptionValue apply(f ladder) {
            return new OptionValue(ladder.a_2(), ladder.a_2());
        }
    });

    GelPanelOptions(f[] ladders, int selectedLadder, final GelPanel panel) {
        this.lanes  = panel.getLanes();
        colorSchemeOption = createColorSchemeOption();
        final SimpleListener repaintListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                panel.repaint();
            }
        };
        final SimpleListener revaliateListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                panel.revalidate();
                panel.repaint();
            }
        };

        colorSchemeOption.addChangeListener(revaliateListener);
        this.ladders = ladders;
        ladderOption = createLadderOption(selectedLadder);
        ladderOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Resetting labelOffset makes the panel measure the new ladder's widest label
                // again on the next paint.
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

        // Preferences are restored last, after all listeners are attached, so restored values go
        // through the same listeners.
        restorePreferences();
    }

    private ComboBoxOption<OptionValue> createColorSchemeOption() {
        final ComboBoxOption<OptionValue> colorSchemeOption = this.addComboBoxOption("colorScheme", "Color Scheme:", colorSchemeValues, colorSchemeValues.get(0));
        colorSchemeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                savePreferences();
            }
        });
        return colorSchemeOption;
    }

    private ComboBoxOption<OptionValue> createLadderOption(int selectedLadder) {
        final ComboBoxOption<OptionValue> ladderOption = this.addComboBoxOption("ladder", "Ladder:", ladderValues, ladderValues.get(0));
        // selectedLadder indexes ladderValues, which come from VirtualGelDocumentViewer.a_7.
        // getLadder, however, uses the same index into the ladders array passed in, so the two
        // must list ladders in the same order.
        ladderOption.setValue(ladderValues.get(selectedLadder));
        ladderOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                savePreferences();
            }
        });
        return ladderOption;        
    }

    f getLadder() {
        return ladders[ladderValues.indexOf(ladderOption.getValue())];
    }

    o getColorScheme() {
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
        // The default intensity is 8 divided by the highest lane weight, capped at 1, so heavy
        // lanes do not saturate. A weight of 16 gives 0.5.
        SliderOption intensityOption = new SliderOption("intensity", "Intensity:", Math.min(8.0 / lanes.d(), 1.0));
        // The intensity depends on the document being shown, so it is not restored from saved
        // preferences.
        intensityOption.setRestorePreferenceApplies(false);
        intensityOption.setRestoreDefaultApplies(true);
        this.addCustomOption(intensityOption);
        return intensityOption;
    }

    double getIntensity() {
        return (Double)intensityOption.getValue();
    }

    private BooleanOption createSplitEnzymesOption() {
        final BooleanOption option = this.addBooleanOption("splitEnzymes", "Digest by single enzymes", false);
        option.setDisabledValue(false);
        option.setEnabled(lanes.b_2());
        SimpleListener splitEnzymeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                lanes.a((Boolean)option.getValue());
                lanes.a_4();
                // splitEnzymeListener is called once right away so that the lanes and the names
                // height match the option's initial value. Splitting changes the lanes, and the
                // names strip height is then reset to 70 or 100.
                namesHeight = lanes.a_3() ? 70 : 100;
            }
        };
        option.addChangeListener(splitEnzymeListener);
        splitEnzymeListener.objectChanged();
        return option;
    }

    private int namesHeight;
    int getNamesHeight() {
        return namesHeight;
    }

    public void setNamesHeight(int newHeight) {
        this.namesHeight = newHeight;
    }

}
