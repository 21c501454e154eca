/*
 * Builds the option controls shown beside a virtual gel and passes each change back to the gel
 * panel and its lane manager. Color scheme, ladder, intensity and lane-name changes only repaint,
 * while the single-enzyme split rebuilds the lanes and asks the panel to recompute its layout. A
 * note on supercoiled DNA appears only when a lane has a supercoiled band and the supercoiled
 * ladder is not selected. Ladder and color scheme choices are saved through the options'
 * preferences, and the lane-name panel height is stored separately in the package's user
 * preferences node.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.SliderOption;
import com.nordedex.plugins.gelPlugin.virtualGel.colors.ColorScheme;
import com.nordedex.plugins.gelPlugin.virtualGel.colors.CustomColorScheme;
import com.nordedex.plugins.gelPlugin.virtualGel.colors.StandardColorScheme;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

class GelPanelOptions extends Options {
    private static final String NAMES_PANEL_HEIGHT_KEY = "namesPanelHeightAsText";
    private static final Preferences preferences = Preferences.userNodeForPackage(GelPanelOptions.class);

    static final int MIN_HEIGHT = 50;

    /**
     * The order matters: the combo box entries are built in this same order, and getColorScheme
     * maps an entry's position back to this array.
     */
    private static final ColorScheme[] SCHEMES = new ColorScheme[]{
            new StandardColorScheme(false),
            new StandardColorScheme(true),
            new CustomColorScheme()
    };
    public static final ColorScheme DEFAULT_COLOR_SCHEME = SCHEMES[0];

    private static final List<OptionValue> colorSchemeOptions = Arrays.stream(SCHEMES)
            .map(s -> new OptionValue(s.getName(), s.getDescription()))
            .collect(Collectors.toList());

    /**
     * Loaded afresh for each instance; the ladder combo box defaults to the first entry, so the
     * list must not be empty.
     */
    private final List<Ladder> ladders = Ladder.loadAll();


    private final GelPanel gelPanel;
    private final ComboBoxOption<OptionValue> colorSchemeOption;
    private final ComboBoxOption<Ladder> ladderOption;
    private final BooleanOption showNamesOption;
    private final SliderOption intensityOption;

    private final Option<?, ?> supercoiledNoteOption;
    private final BooleanOption splitEnzymesOption;
    private final ButtonOption fragmentsButtonOption;

    /**
     * Starts from the stored preference, defaulting to 100, and is later clamped to at least
     * MIN_HEIGHT by the setter.
     */
    private int namesPanelHeight;
    private boolean readjustPanelSize = false;
    private final SimpleListener repaintListener;

    private final LaneManager laneManager;
    
    GelPanelOptions(final GelPanel gelPanel, final DocumentViewerMessageHandler outgoingMessageHandler) {
        this.gelPanel = gelPanel;
        this.laneManager = gelPanel.getLaneManager();
        // Created first because the listeners below hold on to it and getColorScheme reads it.
        colorSchemeOption = createColorSchemeOption();

        SimpleListener repaintListener1 = gelPanel::repaint;
        // Used for the split option, since splitting changes the number of lanes and so the panel
        // size, not just the drawing.
        SimpleListener recalculateLayoutListener = () -> {
            gelPanel.setReadjustPanelSizeNextRepaint(true);
            gelPanel.resetInputState();
            gelPanel.repaint();
        };
        this.repaintListener = repaintListener1;
        colorSchemeOption.addChangeListener(repaintListener1);

        ladderOption = createLadderOption();
        ladderOption.addChangeListener(repaintListener1);

        intensityOption = createIntensityOption();
        intensityOption.addChangeListener(repaintListener1);

        supercoiledNoteOption = addCustomComponent(() -> GTextPane.createHtmlPaneWithCustomHyperlinkListener("<center><i><a href=\"whatevs\">Supercoiled</a> DNA displayed as linear</i></center>", e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                Dialogs.showMessageDialog("Depending on the size of your DNA and the buffer you use, an uncut, circular supercoiled knot of DNA may migrate differently to linear DNA.");
            }
        }));
        supercoiledNoteOption.setFillHorizontalSpace(true);
        updateSupercoiledNoteVisibility();

        addDivider("");
        splitEnzymesOption = createSplitEnzymesOption();
        splitEnzymesOption.addChangeListener(recalculateLayoutListener);
        beginAlignHorizontally();
        showNamesOption = createShowNamesOption();
        showNamesOption.addChangeListener(repaintListener1);
        endAlignHorizontally();

        addDivider("");
        fragmentsButtonOption = addButtonOption("showFragmentsViewOption", "", "Show/Export Fragments Table");
        fragmentsButtonOption.addActionListener(e -> showFragmentsView(outgoingMessageHandler));

        // Both a ladder change and a split change can change whether the note applies, because
        // splitting rebuilds the lanes and their bands.
        ladderOption.addChangeListener(this::updateSupercoiledNoteVisibility);
        splitEnzymesOption.addChangeListener(this::updateSupercoiledNoteVisibility);

        // Runs only after every option has been added, so each saved value has an option to
        // restore into.
        restorePreferences();

        // getInt parses the text written by setNamesPanelHeight.
        namesPanelHeight = preferences.getInt(NAMES_PANEL_HEIGHT_KEY, 100);
    }

    private void updateSupercoiledNoteVisibility() {
        supercoiledNoteOption.setVisible(hasSupercoiledBand());
    }

    private boolean hasSupercoiledBand() {
        // no note while the supercoiled ladder itself is selected
        if (ladderOption.getValue().getName().equalsIgnoreCase("Supercoiled DNA Ladder")) {
            return false;
        }
        // Stops at the first lane that has any supercoiled band, so the result only says whether
        // such a band exists.
        for (Lane lane : laneManager.getLanes()) {
            if (lane.getBands().stream().anyMatch(Band::isSupercoiled)) {
                return true;
            }
        }
        return false;
    }

    private void showFragmentsView(DocumentViewerMessageHandler handler) {
        // With no handler the button does nothing; otherwise a "FocusNow" element tagged
        // "VirtualGel" is sent, with true passed as the third argument.
        if(handler != null) {
            handler.handleMessage(new Element("FocusNow"), "VirtualGel", true);
        }
    }

    @Override
    protected JPanel createPanel() {
        // The flag belongs to this panel instance, so the block below runs once per panel, on its
        // first paint, not once per change.
        JPanel panel = new JPanel(new BorderLayout()) {
            boolean firstPaint = true;
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if(firstPaint) {
                    firstPaint = false;
                    logUsageTrackingData();
                }
            }

            private void logUsageTrackingData() {
                com.nordedex.geneious.common.b.a.g.a(StringUtilities.formatElement(new Element("virtualGelViewerBrowsed")));
                if(hasSupercoiledBand()) {
                    com.nordedex.geneious.common.b.a.g.a(StringUtilities.formatElement(new Element("virtualGelSupercoiledDnaWarningShown")));
                }
            }
        };
        // Placing the option panel at NORTH of a BorderLayout keeps it at its preferred height
        // instead of stretching to fill the space.
        panel.add(super.createPanel(), BorderLayout.NORTH);
        return panel;
    }

    public Ladder getLadder() {
        // Looks up the loaded ladder equal to the selected value, so the returned object comes
        // from the list, not the combo box.
        return ladders.get(ladders.indexOf(ladderOption.getValue()));
    }

    public ColorScheme getColorScheme() {
        // The selected entry's position in the option list is its position in SCHEMES; for
        // example, the second entry gives SCHEMES[1], the standard scheme built with true.
        return SCHEMES[colorSchemeOptions.indexOf(colorSchemeOption.getValue())];
    }

    public int getNamesPanelHeight() {
        return namesPanelHeight;
    }

    public void setNamesPanelHeight(int namesPanelHeight) {
        // Values below the minimum are raised: a request of 30 stores and returns 50, while 120
        // stays 120.
        this.namesPanelHeight = Math.max(namesPanelHeight, MIN_HEIGHT);
        preferences.put(NAMES_PANEL_HEIGHT_KEY, String.valueOf(this.namesPanelHeight));
    }

    public LaneManager getLaneManager() {
        return laneManager;
    }

    public double getIntensity() {
        // The slider value is unboxed as a Double and starts at 1.0.
        return (Double)intensityOption.getValue();
    }

    private ComboBoxOption<OptionValue> createColorSchemeOption() {
        ComboBoxOption<OptionValue> option = addComboBoxOption("colorScheme", "Color Scheme: ", colorSchemeOptions, colorSchemeOptions.get(0));
        option.addChangeListener(this::savePreferences);
        return option;
    }

    /**
     * Built once when the class loads, so it shows the ladder file paths as they were resolved at
     * that time.
     */
    private static final String LADDER_HELP_TEXT = "The list of ladders and their positions are in text files that can be edited.\n" +
            "The system wide file (may require administrative access to edit) is:\n" + Ladder.getSystemFile().getAbsolutePath() + "\n" +
            "You can copy this file to your data directory and it will also be loaded. To do so, copy the file to:\n" +
            Ladder.getUserFile().getAbsolutePath();


    private GButton createLadderEditButton() {
        return new HyperlinkButton("Edit", this::editLadders, true, UI.General.getAccentColor());
    }

    private void editLadders(ActionEvent ignore) {
        // Copies the system ladder file into the user location only when no user copy exists; a
        // failed copy is printed and the checks below decide what happens next.
        if(!Ladder.getUserFile().exists()) {
            try {
                FileUtilities.copyFile(Ladder.getSystemFile(), Ladder.getUserFile(), FileUtilities.TargetExistsAction.Skip, ProgressListener.EMPTY);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If there is still no writable user copy, the user only sees where the files live and
        // nothing is edited.
        if(!Ladder.getUserFile().exists() || !Ladder.getUserFile().canWrite()) {
            Dialogs.showMessageDialog(LADDER_HELP_TEXT, "Custom Ladders", gelPanel, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        try {
            String YES = "Edit Ladders File";
            String NO = "Cancel";
            Object userChoice = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{YES, NO}, "Edit Ladders", gelPanel, Dialogs.DialogIcon.INFORMATION), "The list of ladders is stored in a text file that can be edited to add new ladders.\n\n" +
                    "If you edit the file, save it then reselect your documents to load the changes.");
            if(!YES.equals(userChoice)) {
                return;
            }
            final LaddersEditPanel editPanel = new LaddersEditPanel();

            Dialogs.DialogAction saveAction = new Dialogs.DialogAction("Save") {
                @Override
                public boolean performed(GDialog dialog) {
                    // A null error from parsing the edited text means it is valid; the dialog then
                    // closes as OK, otherwise the error is shown and returning false keeps the
                    // dialog open for corrections.
                    String message = new Ladder.LadderFileParser(editPanel.getText()).getError();
                    if (message == null) {
                        return Dialogs.OK.performed(dialog);
                    }
                    Dialogs.showMessageDialog(message, "Ladders File Error");
                    return false;
                }
            };
            // The user file is written only when the dialog closes through Save, which happens
            // only after the text parses; Cancel leaves the file unchanged.
            if (saveAction == Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{saveAction, Dialogs.CANCEL}, "Ladders"), editPanel)) {
                FileUtilities.writeTextToFile(Ladder.getUserFile(), editPanel.getText());
            }
        } catch (IOException e) {
            ErrorUtilities.a("Failed to open ladder file", e);
        }
    }

    private ComboBoxOption<Ladder> createLadderOption() {
        // The label, the combo box and the Edit link share one row; the combo box fills the row's
        // spare width.
        beginAlignHorizontally("MW Ladder: ", false);
        ComboBoxOption<Ladder> option = addComboBoxOption("ladder", "", ladders, ladders.get(0));
        option.setFillHorizontalSpace(true);
        option.addChangeListener(this::savePreferences);
        addCustomComponent(this::createLadderEditButton);
        endAlignHorizontally();
        return option;
    }

    private BooleanOption createShowNamesOption() {
        return addBooleanOption("showNames", "Show lane names",  true);
    }

    boolean isShowNames() {
        return showNamesOption.getValue();
    }

    private SliderOption createIntensityOption() {
        SliderOption option = new SliderOption("intensity", "Band Intensity:", 1.0);
        addCustomOption(option);
        return option;
    }

    private BooleanOption createSplitEnzymesOption() {
        final BooleanOption option = addBooleanOption("splitEnzymes", "Digest by single enzymes",  false);
        // While the option is disabled it reads as false, and it is enabled only when the lane
        // manager reports it can split the enzymes.
        option.setDisabledValue(false);
        option.setEnabled(laneManager.canSplitEnzymes());
        // Pushes the value into the lane manager and rebuilds the lanes before repainting, so the
        // drawing always matches the current split setting.
        SimpleListener changeListener = () -> {
            laneManager.setSplitEnzymes(option.getValue());
            laneManager.updateLanes();
            gelPanel.repaint();
        };
        option.addChangeListener(changeListener);
        // Called once straight away so the lane manager matches the option's starting value before
        // the other options read the lanes.
        changeListener.objectChanged();
        return option;
    }

    public boolean isReadjustPanelSize() {
        return readjustPanelSize;
    }

    public void setReadjustPanelSize(boolean readjustPanelSize) {
        // The flag is set before the repaint so the next paint can see it.
        this.readjustPanelSize = readjustPanelSize;
        repaintListener.objectChanged();
    }

    public void setFragmentsButtonEnabled(boolean value) {
        fragmentsButtonOption.setEnabled(value);
    }

    BooleanOption getSplitEnzymesOption(){
        return splitEnzymesOption;
    }
    BooleanOption getShowNamesOption(){
        return showNamesOption;
    }
    ComboBoxOption<Ladder> getLadderOption(){
        return ladderOption;
    }

    ComboBoxOption<OptionValue> getColorSchemeOption(){
        return colorSchemeOption;
    }
}
