/*
 * Holds the gel view's user settings: color scheme, ladder, whether lane names show and which way
 * they face, band intensity, splitting digests by single enzyme, and the names strip height. The
 * constructor adds the options in display order and hooks each to repaint, or to revalidate and
 * repaint, the given panel. It then restores saved preferences. The panel reads these values
 * through the accessors on every paint. Toggling enzyme splitting also recomputes the model's
 * digests and resets the strip height.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.options.SliderOption;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class GelPanelOptions extends Options {

    /**
     * The order must match colorSchemeValues, because getSelectedColorScheme indexes this array by
     * the chosen value's position in that list.
     */
    private static final ColorScheme[] colorSchemes = new ColorScheme[]{new ColorSchemeClassic(),
            new ColorSchemeGrey(),
            new ColorSchemeBlue()
    };
    private final ComboBoxOption<OptionValue> colorSchemeOption;
    private final ComboBoxOption<Ladder> ladderOption;
    private final BooleanOption showNamesOption;
    private final BooleanOption namesGoUpOption;
    private final SliderOption intensityOption;

    /**
     * Model used for the sequence count, the pending-document check and digest computation.
     */
    private final VirtualGelModel lanes;

    GelPanelOptions(final GelPanel panel) {
        this.lanes = panel.getLanes();

        colorSchemeOption = addColorSchemeOption();
        final SimpleListener repaintListener = new SimpleListener() {
            public void objectChanged() {
                panel.repaint();
            }
        };

        final SimpleListener revalidateListener = new SimpleListener() {
            public void objectChanged() {
                panel.revalidate();
                panel.repaint();
            }
        };

        colorSchemeOption.addChangeListener(revalidateListener);
        ladderOption = addLadderOption();
        ladderOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Forces the label margin to be measured again for the new ladder on the next
                // paint.
                panel.labelOffset = -1;
            }
        });
        ladderOption.addChangeListener(repaintListener);

        showNamesOption = addShowNamesOption();
        showNamesOption.addChangeListener(repaintListener);

        namesGoUpOption = addNamesGoUpOption();
        namesGoUpOption.addChangeListener(repaintListener);

        intensityOption = addIntensityOption();
        intensityOption.addChangeListener(repaintListener);
        // Digest splitting changes the lane count, which getPreferredSize uses, so it revalidates
        // before repainting.
        addSplitEnzymesOption().addChangeListener(revalidateListener);
        // Runs only after every option has been added.
        restorePreferences();
    }

    /**
     * A Guava transformed view, so each access builds a new OptionValue that uses the scheme's
     * name as both key and label.
     */
    private static final List<OptionValue> colorSchemeValues = Lists.transform(Arrays.asList(colorSchemes), new Function<ColorScheme, OptionValue>() {

        @Override
        public OptionValue apply(ColorScheme colorScheme) {
            return new OptionValue(colorScheme.getName(), colorScheme.getName());
        }
    });

    /**
     * Instance initializers run before the constructor body, so this list is loaded before
     * addLadderOption reads it. At least one ladder is needed to supply the default.
     */
    private final List<Ladder> ladders = Ladder.loadLadders();

    private ComboBoxOption<OptionValue> addColorSchemeOption() {
        // Defaults to the first scheme and saves preferences whenever the choice changes.
        ComboBoxOption<OptionValue> colorSchemeOption = addComboBoxOption("colorScheme", "Color Scheme: ", colorSchemeValues, colorSchemeValues.get(0));
        colorSchemeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                savePreferences();
            }
        });
        return colorSchemeOption;
    }

    /**
     * Built once when the class loads, with the absolute paths of both ladder files.
     */
    static final String ladderHelpText = "The list of ladders and their positions are in text files that can be edited.\nThe system wide file (may require administrative access to edit) is:\n" +
            Ladder.getSystemLadderFile().getAbsolutePath() + "\nYou can copy this file to your data directory and it will also " +
            "be loaded. To do so, copy the file to:\n" + Ladder.getUserLadderFile().getAbsolutePath();

    private static GButton createLadderHelpButton() {
        final GButton ladderHelpButton = GuiUtilities.createHelpButton();
        ladderHelpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // On first use, copies the system ladder file to the user location, skipping the
                // copy if the target already exists. A failed copy is only printed.
                if(!Ladder.getUserLadderFile().exists()) {
                    try {
                        FileUtilities.copyFile(Ladder.getSystemLadderFile(), Ladder.getUserLadderFile(),
                                FileUtilities.TargetExistsAction.Skip, ProgressListener.EMPTY);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Without a user file that exists and is writable, only the explanation with both
                // paths is shown.
                if(!Ladder.getUserLadderFile().exists() || !Ladder.getUserLadderFile().canWrite()) {
                    Dialogs.showMessageDialog(ladderHelpText, "Custom Ladders", ladderHelpButton, Dialogs.DialogIcon.INFORMATION);
                }
                else {
                    try {
                        String editLadders = "Edit Ladders File";
                        Object response = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{editLadders, "Cancel"}, "Edit Ladders", ladderHelpButton, Dialogs.DialogIcon.INFORMATION), "The list of ladders is stored in a text file that can be " +
                                "edited to add new ladders.\n\nIf you edit the file, save it then reselect your documents to load the changes.");
                        if(editLadders.equals(response)) {
                            LaddersEditPanel editPanel = new LaddersEditPanel();
                            // Here "this" is the button's action listener.
                            Dialogs.DialogAction saveAction = new SaveLadderAction(this, "Save", editPanel);
                            Object response2 = Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{saveAction, Dialogs.CANCEL}, "Ladders"), editPanel);
                            
                            // Only the Save action writes the editor text to the user file; any
                            // other response leaves the file unchanged.
                            if(saveAction == response2) {
                                FileUtilities.writeTextToFile(Ladder.getUserLadderFile(), editPanel.getText());
                            }

                        }
                    } catch (IOException e1) {
                        ErrorReporter.report("Failed to open ladder file", e1);
                    }
                }
            }
        });
        return ladderHelpButton;
    }

    private ComboBoxOption<Ladder> addLadderOption() {
        // Puts the label, the ladder combo box and the help button on one row.
        beginAlignHorizontally("Ladder: ", false);
        ComboBoxOption<Ladder> option = addComboBoxOption("ladder", "", ladders, ladders.get(0));
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                savePreferences();
            }
        });
        addCustomComponent(new ComponentCreator() {
            @Override
            public JComponent create() {
                return createLadderHelpButton();
            }
        });
        endAlignHorizontally();
        return option;
    }

    Ladder getSelectedLadder() {
        // Looks up the selected value in the ladder list and returns the list's own element.
        return ladders.get(ladders.indexOf(ladderOption.getValue()));
    }

    ColorScheme getSelectedColorScheme() {
        return colorSchemes[colorSchemeValues.indexOf(colorSchemeOption.getValue())];
    }

    private BooleanOption addShowNamesOption() {
        return addBooleanOption("showNames", "Show Names", true);
    }

    boolean showNames() {
        return showNamesOption.getValue();
    }

    private BooleanOption addNamesGoUpOption() {
        return addBooleanOption("namesGoUp", "Names face right", true);
    }

    boolean namesGoUp() {
        return namesGoUpOption.getValue();
    }

    private SliderOption addIntensityOption() {
        // The default shrinks as the sequence count grows: 4 sequences give 1, 20 give 0.4, and
        // 200 give 0.04, which is raised to the 0.05 floor. Zero sequences give infinity, which is
        // capped at 1.
        double DEFAULT_INTENSITY = Math.max(0.05, Math.min(8.0/lanes.getSequenceCount(), 1));
        SliderOption option = new SliderOption("intensity", "Intensity:", DEFAULT_INTENSITY);
        // Not restored from saved preferences, but reset when defaults are restored.
        option.setRestorePreferenceApplies(false);
        option.setRestoreDefaultApplies(true);
        addCustomOption(option);
        return option;
    }

    double getIntensity() {
        return intensityOption.getValue();
    }

    /**
     * Height of the names strip in pixels. It is set from the digest mode and then changed by
     * dragging in GelPanel.
     */
    private int namesPanelHeight;

    private BooleanOption addSplitEnzymesOption() {
        final BooleanOption splitEnzymesOption = addBooleanOption("splitEnzymes", "Digest by single enzymes", false);
        splitEnzymesOption.setDisabledValue(false);
        // Enabled only when the model has pending documents.
        splitEnzymesOption.setEnabled(lanes.hasPendingDocuments());
        SimpleListener simpleListener = new SimpleListener() {
            public void objectChanged() {
                lanes.setDigestEnabled(splitEnzymesOption.getValue());
                lanes.computeDigests();
                // Each change recomputes the digests and resets the strip to 70 pixels for a
                // single-document digest or 100 otherwise, discarding any height set by dragging.
                namesPanelHeight = lanes.isSingleDocumentDigest() ? 70 : 100;
            }
        };
        splitEnzymesOption.addChangeListener(simpleListener);
        // Run once now so the digests and the strip height exist before the first paint.
        simpleListener.objectChanged();
        return splitEnzymesOption;
    }

    int getNamesPanelHeight() {
        return namesPanelHeight;
    }

    /**
     * No clamping happens here; GelPanel limits the value to the range 0 to its own height before
     * calling.
     */
    public void setNamesPanelHeight(int namesPanelHeight) {
        this.namesPanelHeight = namesPanelHeight;
    }
}
