/*
 * Builds and runs the option controls for a sequence viewer. The constructor creates every
 * sub-options object, registers the main ones as child options under fixed keys, and splits the
 * restriction-site generator away from the other annotation generators. initializeComponents must
 * run afterwards: it builds the tabbed expandable container, the zoom panel and the jump box, then
 * adds sections according to the view type and content. restoreOptions, restoreState and saveState
 * move option values and selection state between these children and manager.preferences, under
 * keys built by getKey, using one of two storage layouts chosen by preferencesEnabled. Profiles
 * are hidden elements in a folder of the local database, listed on a background thread into the
 * Load Profile submenu.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.DatabaseServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ZoomChangeEvent;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.OptionsAccessor;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPanel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerSequenceSelector;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.intervals.ColorCalculation;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackGroup;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Contains controls for configuring the Sequence Viewer.
 *
 */
public final class SequenceViewerControls extends AbstractSequenceViewerOptions {

    /**
     * The constructor also stores this object into manager.controls, so code holding only the
     * manager reaches these controls that way; the zoom listener built in createZoomPanel reads
     * manager.controls.annotationOptions.
     */
    private SequenceViewerManager manager;

    /**
     * If true then the options tabs are not offset from the top.
     */
    public static boolean disableTabOffset = false;

    /**
     * Stays null until initializeComponents runs; setBusy checks for null for that reason, while
     * createPanel and the section methods assume it already exists.
     */
    public AbstractExpandableOptions expandableOptions;

    /**
     * The options from this object appear within {@link #expandableOptions}.
     */
    public SequenceViewerAnnotationOptions annotationOptions;

    /**
     * Both generator groups come from the registry in the constructor: restrictionOptions gets at
     * most the one generator whose unique id matches the restriction-site id, and this field gets
     * all the others.
     */
    public SequenceViewerAnnotationGeneratorOptions annotatePredictOptions;
    public SequenceViewerAnnotationGeneratorOptions restrictionOptions;
    public SequenceViewerGraphOptions graphOptions;
    public SequenceViewDisplayOptions displayOptions;
    public SequenceViewerConsensusOptions consensusOptions;
    public SequenceViewerHighlightingOptions highlightingOptions;
    public SequenceViewerAlignmentListOptions alignmentListOptions;
    /**
     * Final because setEasterEggsVisible toggles this same object in place; it is also handed to
     * advancedOptions as one of that object's children, so both views of it must stay in step.
     */
    public final SequenceViewerEasterEggOptions easterEggOptions;
    public SequenceViewerGeneralOptions generalOptions;
    public SequenceViewerAdvancedOptions advancedOptions;
    public SequenceViewerLayoutOptions layoutOptions;
    public SequenceViewerPropertiesOptions propertiesOptions;
    public SequenceViewerGeneralAnnotationOptions generalAnnotationOptions;
    public SequenceViewerSizeAndFontOptions sizeAndFontOptions;
    public SequenceViewerColorOptions colorOptions;
    public SequenceViewerSequenceSelector sequenceSelector;
    public SequenceViewerStatisticsControls statisticsControls;

    /**
     * Holds per-document-type defaults, restored from preferences at construction;
     * editDefaultsAction reads and writes its translation frame and setting, and displayOptions
     * receives it.
     */
    private final DefaultsForDocumentSpecificOptions documentDefaults;

    /**
     * Static, so every instance shares this one radio value; saveSettingsAction compares the
     * chosen mode against it by identity to decide between saving a profile and saving defaults.
     */
    private static final Options.OptionValue saveAsProfileValue = new Options.OptionValue("saveAsProfile", "Save the current settings as a profile", "Saves the current settings so that they can be applied to other documents");
    /**
     * Kept per instance because its label and description embed the document name and description
     * from info; it is assigned near the end of the constructor.
     */
    private final Options.OptionValue saveAsDefaultsValue;
    private final SequenceViewerInfo info;


    /**
     * Section keys passed to expandableOptions; the same strings are used as child-options keys in
     * the constructor, and ANNOTATIONS and GRAPHS must match between the add and remove calls when
     * those sections are rebuilt.
     */
    public static final String GRAPHS = "graphs";
    public static final String ANNOTATIONS = "annotations";
    public static final String DISPLAY = "display";
    public static final String STATISTICS = "statistics";
    public static final String ANNOTATE_PREDICT = "annotatePredict";
    public static final String RESTRICTION = "restriction";
    public static final String EASTER_EGGS = "easterEggs";
    public static final String ADVANCED = "advanced";

    /**
     * Name of the child element that holds annotation option values inside the per-document
     * element; saveState writes it and restoreOptions reads it back, so both sides must agree.
     */
    private static final String ANNOTATION_OPTIONS_KEY = "annotationOptions";
    /**
     * Child element holding the tab and expansion state; written by saveState and read in
     * initializeComponents when preferences are enabled.
     */
    private static final String EXPANDABLE_OPTIONS_KEY = "expandableOptions";
    /**
     * Read once at construction and used as a switch throughout. When true, option values and tab
     * state go to XML under manager.preferences. When false, the expandable container keeps its
     * own preferences under a per-document id, and only selected parts are saved as XML.
     */
    private final boolean preferencesEnabled = GuiUtils.isPreferencesEnabled();
    /**
     * Base of the key returned by getKey(true); it stays empty until setPreferenceNode supplies
     * one.
     */
    private String preferenceNode = "";

    /**
     * Creates the controls for a sequence viewer.
     *
     * @param info    the document or documents that are being shown
     * @param manager the manager to control.
     */
    public SequenceViewerControls(SequenceViewerInfo info, SequenceViewerManager manager) {
        super(info, manager);
        this.info = info;
        // Defaults are restored before the sub-options are built, so displayOptions, created
        // below, receives them already loaded.
        this.documentDefaults = new DefaultsForDocumentSpecificOptions(info);
        documentDefaults.restorePreferences();
        setHorizontallyCompact(false);
        setVerticallyCompact(false);
        this.manager = manager;
        // Back-reference from the manager; from this point on, manager.controls returns this
        // object.
        manager.controls = this;

        // Alignment list options are created only when the manager holds more than one document;
        // otherwise the field stays null and generalOptions receives null for it.
        List<?> list = manager.getDocuments();
        if (list != null && list.size() > 1)
            alignmentListOptions = new SequenceViewerAlignmentListOptions(manager);

        colorOptions = new SequenceViewerColorOptions(info, manager, manager.colorSettings, info.colorScheme);
        generalOptions = new SequenceViewerGeneralOptions(info, manager, this, alignmentListOptions);
        layoutOptions = new SequenceViewerLayoutOptions(info, manager);
        // Build order matters where one options object is passed into another: propertiesOptions
        // needs layoutOptions and generalOptions first, and advancedOptions, displayOptions and
        // graphOptions in turn take propertiesOptions.
        propertiesOptions = new SequenceViewerPropertiesOptions(info, manager, layoutOptions, generalOptions);
        annotationOptions = new SequenceViewerAnnotationOptions(info, manager);
        sequenceSelector = new SequenceViewerSequenceSelector(manager);
        // The loop stops at the first generator with the restriction-site unique id, so
        // restrictionGeneratorList holds zero or one entry; removeAll then takes that entry out of
        // generatorList, leaving it with every other registered generator.
        List<SequenceAnnotationGenerator> generatorList = manager.generatorRegistry.getGenerators();
        List<SequenceAnnotationGenerator> restrictionGeneratorList = new ArrayList<>();
        for (SequenceAnnotationGenerator plugin : generatorList) {
            if (plugin.getUniqueId().equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator")) {
                restrictionGeneratorList.add(plugin);
                break;
            }
        }
        generatorList.removeAll(restrictionGeneratorList);
        annotatePredictOptions = new SequenceViewerAnnotationGeneratorOptions(info, manager, generatorList, ANNOTATE_PREDICT);
        restrictionOptions = new SequenceViewerAnnotationGeneratorOptions(info, manager, restrictionGeneratorList, RESTRICTION);
        // The helper instance is not stored; only the effects of its constructor on
        // restrictionOptions and the manager remain.
        new RestrictionOptionsHelper(restrictionOptions, manager);
        generalAnnotationOptions = new SequenceViewerGeneralAnnotationOptions(info, manager);
        sizeAndFontOptions = new SequenceViewerSizeAndFontOptions(info, manager);
        easterEggOptions = new SequenceViewerEasterEggOptions(info, manager);
        advancedOptions = new SequenceViewerAdvancedOptions(info, manager,
                layoutOptions,
                propertiesOptions,
                generalAnnotationOptions,
                sizeAndFontOptions,
                easterEggOptions);


        consensusOptions = new SequenceViewerConsensusOptions(info, manager);
        highlightingOptions = new SequenceViewerHighlightingOptions(info, manager, colorOptions);
        statisticsControls = new SequenceViewerStatisticsControls(manager);
        displayOptions = new SequenceViewDisplayOptions(info, manager, propertiesOptions, layoutOptions, consensusOptions, highlightingOptions, documentDefaults);
        graphOptions = new SequenceViewerGraphOptions(info, manager, propertiesOptions);


        // Any layout change triggers refreshOptions on this whole options tree.
        layoutOptions.addLayoutListener(new SimpleListener() {
            public void objectChanged() {
                refreshOptions();
            }
        });




        // Child keys match the section-key constants; the ANNOTATIONS child is later removed and
        // re-added under the same key when the annotation options are rebuilt in
        // requestRepopulateAnnotations.
        addChildOptions("general", null, null, generalOptions);
        addChildOptions("graphs", null, null, graphOptions);
        addChildOptions("annotations", null, null, annotationOptions);
        addChildOptions("advanced", null, null, advancedOptions);
        addChildOptions("annotatePredict", null, null, annotatePredictOptions);
        addChildOptions("restriction", null, null, restrictionOptions);
        addChildOptions("display", null, null, displayOptions);

        // Built here rather than at the field, because its text needs info's document name and
        // description.
        this.saveAsDefaultsValue = new Options.OptionValue("saveAsDefaults", "Save current settings as the default for new "+info.getDocumentName(), "Saves the current settings so that they are used whenever you view "+info.getDocumentDescription()+" for the first time.");
        // Reads the stored flag, default false, and passes it to setEasterEggsVisible, which
        // writes the same key back, so the preference entry exists after the first viewer is
        // built.
        setEasterEggsVisible(UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ShowEasterEggOptions", false));
    }

    /**
     * Hides or shows the easter egg options both on the object itself and in advancedOptions'
     * child list, then stores the flag under the key the constructor reads, so the choice carries
     * over to later viewers.
     */
    public void setEasterEggsVisible(boolean isVisible) {
        easterEggOptions.setVisible(isVisible);
        advancedOptions.setChildOptionsVisible(easterEggOptions, isVisible);
        UserEditablePreferences.getUserEditablePreferences().putBoolean("SequenceViewer.ShowEasterEggOptions", isVisible);
    }

    /**
     * Reports the options object's own visibility, which setEasterEggsVisible keeps in step with
     * the stored preference.
     */
    public boolean isEasterEggsVisible() {
        return easterEggOptions.isVisible();
    }

    /**
     * Plain alias for updatePanel, so outside callers need not reach the inherited method.
     */
    public void refresh() {
        updatePanel();
    }

    @Override
    public void initializeComponents() {
        super.initializeComponents();

        // The tab height depends on the view kind: a single sequence gets DEFAULT, an alignment
        // view gets LARGE when split and SMALL otherwise, and any other view gets MEDIUM. The
        // offset passed to the container is 50 less than that height.
        int defaultTabsHeight;
        if (manager.isSingleSequence()) {
            defaultTabsHeight = ViewHeights.DEFAULT;
        } else if (manager.isAlignmentView()) {
            defaultTabsHeight = manager.isSplitView() ? ViewHeights.LARGE : ViewHeights.SMALL;
        } else {
            defaultTabsHeight = ViewHeights.MEDIUM;
        }
        int maxHeight = defaultTabsHeight - 50;

        // With preferences disabled, the container persists its own state under "SequenceView"
        // plus the document id. With preferences enabled it gets a null id, and its state is
        // loaded from XML further down. disableTabOffset forces an offset of zero.
        expandableOptions = new TabExpandableOptions(preferencesEnabled ? null : ("SequenceView"+info.getDocumentId()), true, disableTabOffset ? 0 : maxHeight);
        // Options menu order: reset, edit defaults, divider, the Load Profile submenu, then save
        // settings. refreshProfiles fills the submenu on another thread, so the submenu can still
        // be empty when the menu first opens.
        List<GeneiousAction> optionsMenu = new ArrayList<GeneiousAction>();
        optionsMenu.add(resetAction);
        optionsMenu.add(editDefaultsAction);
        optionsMenu.add(new GeneiousAction.Divider());
        optionsMenu.add(loadProfileMenu);
        refreshProfiles();
        optionsMenu.add(saveSettingsAction);

        GeneiousAction.SubMenu optionsAction = new GeneiousAction.SubMenu(new GeneiousActionOptions("Options", "Options", IconUtilities.getIconsFromPrefix("more")), optionsMenu);
        expandableOptions.setOptionsAction(optionsAction);
        // The zoom panel is created before the jump box because createJumpBox takes its slider and
        // places it next to the jump button.
        ZoomPanel zoomPanel = createZoomPanel();

        expandableOptions.setZoomPanel(zoomPanel);
        Component jumpBox = createJumpBox(zoomPanel);

        // createJumpBox returns null when info.showZoomPanel is false, and then nothing is placed
        // above the zoom panel.
        if (jumpBox != null) {
            expandableOptions.setPanelAboveZoom(jumpBox);
        }

        // The returned panel is discarded; the call is made only for its side effects before the
        // sections are added.
        propertiesOptions.getPanel();

        AbstractExpandableOptions.Section generalOptionsSection = new AbstractExpandableOptions.Section("general", "General", IconUtilities.getIcons("home16.png", "home24.png", "home32.png", "home48.png", "home64.png"));
        expandableOptions.addSection(generalOptionsSection, generalOptions, true, -1);

        // The Display section appears only in alignment or split views; its options are attached
        // to the container under the section key before the section is added.
        if(manager.isAlignmentView() || manager.isSplitView()){
            AbstractExpandableOptions.Section displayOptionsSection = new AbstractExpandableOptions.Section(DISPLAY,"Display", IconUtilities.getIcons("monitor16.png", "monitor24.png", "monitor32.png", "monitor48.png", "monitor64.png"));
            displayOptions.attachTo(expandableOptions, displayOptionsSection.getKey());
            expandableOptions.addSection(displayOptionsSection, displayOptions, false, -1);
        }

        manager.queryCentricOptions.update();

        // The Graphs section is added only when the manager has graphs, and rebuildGraphSection
        // applies the same test. An index of -1 appends the section.
        if (!manager.graphs.getGraphs().isEmpty()) {
            addGraphSection(-1);
        }
        addAnnotationSection(-1);

        // Each generator section appears only when its options report they are not empty; here the
        // section is added first and attached afterwards, the reverse of the Display section.
        if(!annotatePredictOptions.isEmpty()) {
            AbstractExpandableOptions.Section annotatePredictSection = new AbstractExpandableOptions.Section(ANNOTATE_PREDICT, "Live Annotate & Predict", IconUtilities.getIcons("annotatePredict16.png", "annotatePredict32.png"));
            expandableOptions.addSection(annotatePredictSection, annotatePredictOptions, false, -1);
            annotatePredictOptions.attachTo(expandableOptions, annotatePredictSection.getKey());
        }

        if(!restrictionOptions.isEmpty()) {
            AbstractExpandableOptions.Section restrictionSection = new AbstractExpandableOptions.Section(RESTRICTION, "Restriction Analysis", IconUtilities.getIconsFromPrefix("scissors"));
            expandableOptions.addSection(restrictionSection, restrictionOptions, false, -1);
            restrictionOptions.attachTo(expandableOptions, restrictionSection.getKey());
        }

        // Advanced and Statistics are always added; the Statistics header also carries the title
        // component that statisticsControls supplies.
        AbstractExpandableOptions.Section advancedOptionsSection = new AbstractExpandableOptions.Section(ADVANCED,"Advanced", IconUtilities.getIcons("cog16.png", "cog24.png", "cog32.png", "cog48.png", "cog64.png"));
        expandableOptions.addSection(advancedOptionsSection, advancedOptions, false, -1);

        AbstractExpandableOptions.Section statisticsSection = new AbstractExpandableOptions.Section(STATISTICS, "Statistics", IconUtilities.getIcons("stats16.png", "stats24.png", "stats32.png", "stats48.png", "stats64.png"), statisticsControls.getTitleComponent());
        expandableOptions.addSection(statisticsSection, statisticsControls, false, -1);

        // Restores which tabs and sections were open, from the container's own preference store
        // when preferences are disabled, or otherwise from the EXPANDABLE_OPTIONS_KEY child of the
        // element that saveState stored under getKey().
        if (!preferencesEnabled) {
            expandableOptions.loadPreferences();
        } else {
            Element element = manager.preferences.getElement(getKey());

            if (element != null) {
                Element expandableOptionsElement = element.getChild(EXPANDABLE_OPTIONS_KEY);
                if (expandableOptionsElement != null) {
                    expandableOptions.stateFromXml(expandableOptionsElement);
                }
            }
        }

        // Only the tabbed container gets default tab selection and hover handling; other
        // AbstractExpandableOptions implementations skip this block.
        if(expandableOptions instanceof TabExpandableOptions){
            final TabExpandableOptions tabOptions = (TabExpandableOptions)expandableOptions;

            //if any of the tabs are not selected, but available, etc, select them now.
            tabOptions.selectDefaultTabsIfPreferencesNotLoaded();


            // Every tab button that exists at this point gets a hover listener. Entering with the
            // left button held opens nothing, so dragging across a tab does not pop an overlay.
            // Tabs added later get their listener in addAnnotationSection.
            for (Component tabButton : tabOptions.getTabPanel().getComponents()) {
                if(tabButton instanceof TabExpandableOptions.TabButton){
                    final TabExpandableOptions.TabButton tabButtonFinal = (TabExpandableOptions.TabButton)tabButton;
                    tabButtonFinal.addMouseListener(new MouseAdapter() {
                        public void mouseEntered(MouseEvent e) {
                            //Check is not left mouse button
                            if(SwingUtilities.isLeftMouseButton(e)){
                                return;
                            }
                            showOptionsOverlayOnHover(tabOptions, tabButtonFinal);
                        }
                    });
                }
            }
        }
        // Settings and tracks are refreshed only after all sections are in place.
        manager.settings.refresh();
        manager.trackUpdater.update();
    }


    /**
     * Starts a one-shot timer with a delay taken from a user preference, 500 ms by default. When
     * it fires, the overlay is shown only if the container is still collapsed and the mouse is
     * still inside the button, so a brief pass over a tab shows nothing. Each mouse entry starts
     * its own timer, and none is cancelled.
     */
    private void showOptionsOverlayOnHover(
            final TabExpandableOptions options,
            final TabExpandableOptions.TabButton tabButtonFinal) {
        int timeoutMS = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.showOptionsOverlayDelay", 500);
        Timer timer = new Timer(timeoutMS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(options.isCollapsed() && tabButtonFinal.isMouseIn()){
                    options.showOverlay(tabButtonFinal, manager.viewport.getWidth());
                }
            }
        });

        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Shorthand: enabled state follows the option, and no second option is switched on.
     */
    static JCheckBox createCheckBox(final String title, final Options.BooleanOption option) {
        return createCheckBox(title, option, true, null);
    }

    /**
     * Creates a free-standing check box kept in two-way sync with a boolean option. Each direction
     * writes only when the values differ, which stops the option listener and the action listener
     * from feeding changes back to each other. When matchOption is true, the box's enabled state
     * also follows the option's own component.
     */
    static JCheckBox createCheckBox(final String title, final Options.BooleanOption option, final boolean matchOption, final Options.BooleanOption alsoEnableOption) {
        final JCheckBox annotationCheckBox = new GCheckBox(title);

        // The casts unbox the option value, so the option must hold a non-null Boolean.
        annotationCheckBox.setSelected((Boolean) option.getValue());
        annotationCheckBox.setToolTipText(option.getDescription());

        if (matchOption) {
            annotationCheckBox.setEnabled(option.isEnabled());

            ((JCheckBox)option.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    annotationCheckBox.setEnabled(((JCheckBox)option.getComponent()).isEnabled());
                }
            });
        }

        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if (annotationCheckBox.isSelected() != (Boolean) option.getValue()) {
                    annotationCheckBox.setSelected((Boolean) option.getValue());
                }
            }
        });
        annotationCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (annotationCheckBox.isSelected() != (Boolean) option.getValue()) {
                    // The companion option is switched on only when the box becomes checked, and
                    // before the main option changes; unchecking leaves it as it was.
                    if (annotationCheckBox.isSelected() && alsoEnableOption != null) {
                        alsoEnableOption.setValue(true);
                    }
                    option.setValue(annotationCheckBox.isSelected(), true);
                }
            }
        });
        return annotationCheckBox;
    }

    /**
     * Wraps expandableOptions, so initializeComponents must already have run. A one-pixel light
     * border is drawn on the left edge only.
     */
    protected JPanel createPanel() {
        final JPanel returnVal = new JPanel(new BorderLayout());
        returnVal.setOpaque(true);

        returnVal.add(expandableOptions, BorderLayout.CENTER);
        returnVal.add(Box.createVerticalGlue(), BorderLayout.SOUTH);

        returnVal.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, UI.General.getBorderLightColor()));
        return returnVal;
    }


    /**
     * Restores the defaults; when preferences are enabled, it also reapplies stored preferences
     * with a null key.
     */
    private final GeneiousAction resetAction = new GeneiousAction("Reset to Defaults") {
        public void actionPerformed(ActionEvent e) {
            restoreDefaults();

            if (preferencesEnabled) {
                restorePreferences(null, true);
            }
        }
    };
    /**
     * Lists profile names from the profile folder, offers them in a combo box, and removes the
     * chosen one on confirmation. A failure to list or delete shows an error and returns early.
     * After a cancel or a successful delete, the Load Profile submenu is rebuilt.
     */
    private final GeneiousAction deleteProfileAction = new GeneiousAction("Delete Profile...") {
        @Override
        public void actionPerformed(ActionEvent e) {
            String[] elementNames;
            WritableDatabaseService service;
            try {
                service = getProfileService();
                elementNames = service.getHiddenElementNames();
            } catch (DatabaseServiceException e1) {
                ErrorUtilities.showError("Failed to load profiles", e1);
                return;
            }
            GComboBox combo = new GComboBox(elementNames);
            // The prototype value only sets the combo's width; it is never offered as a choice.
            combo.setPrototypeDisplayValue("Some long as profile name XD");
            OptionsPanel optionsPanel = new OptionsPanel(false, false);
            optionsPanel.addComponentWithLabel("Profile to delete:", combo, false);
            String ok = "Delete Profile";
            if (ok.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{ok, "Cancel"}, ok, manager.getMainWindow()), optionsPanel))) {
                Object selection = combo.getSelectedItem();
                String elementName = selection.toString();
                try {
                    service.removeHiddenElement(elementName);
                } catch (DatabaseServiceException e1) {
                    ErrorUtilities.showError("Failed to delete profile", e1);
                    return;
                }
            }
            refreshProfiles();
        }
    };
    /**
     * Starts with no entries; refreshProfiles replaces its actions from a background thread.
     */
    private final GeneiousAction.SubMenu loadProfileMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Load Profile"), Collections.<GeneiousAction>emptyList());
    /**
     * Asks whether to save the settings as a named profile or as the defaults for new documents.
     * When preferences are disabled, the mode choice is hidden and fixed to profile. The dialog's
     * own choices are saved only after OK.
     */
    private final GeneiousAction saveSettingsAction = new GeneiousAction("Save Current Settings..."){
        @Override
        public void actionPerformed(ActionEvent e) {
            Options saveSettingsOptions = new Options(SequenceViewerControls.class);
            Options.RadioOption<Options.OptionValue> mode = saveSettingsOptions.addRadioOption("action", "", new Options.OptionValue[] {
                            saveAsProfileValue,
                            saveAsDefaultsValue
                    }, saveAsProfileValue, Options.Alignment.VERTICAL_ALIGN);
            final Options.StringOption profileName = saveSettingsOptions.addStringOption("profileName", "Profile Name:", "My Profile");

            if(preferencesEnabled) {
                mode.addDependent(saveAsProfileValue, profileName, true);
            } else {
                mode.setVisible(false);
                mode.setValue(saveAsProfileValue);
            }
            saveSettingsOptions.restorePreferences();

            String ok = "OK";
            // OK is refused while isFileNameAllowed returns a message, so profile names must be
            // valid file names. The check runs whichever mode is selected.
            Dialogs.DialogAction okAction = new Dialogs.DialogAction(ok) {
                public boolean performed(GDialog source) {
                    String profileNameInvalid = FileUtilities.isFileNameAllowed(profileName.getValue());
                    if(profileNameInvalid != null) {
                        Dialogs.showMessageDialog(profileNameInvalid);
                        return false;
                    }
                    return true;
                }
            } ;
            Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {
                    okAction,
                    Dialogs.CANCEL
            }, "Save Current Settings", manager.getMainWindow()), saveSettingsOptions.getPanel());
            // Dialogs.showDialog returns the chosen action object, so identity with okAction means
            // OK was pressed.
            if(okAction == result) {
                if(mode.getValue() == saveAsProfileValue) {
                    // Profile XML is keyed with the group-view suffix, the same suffix getStateKey
                    // appends.
                    Element values = valuesToXML(SequenceViewerManager.getSuffix(manager.isGroupView()));

                    String name = profileName.getValue();
                    try {
                        WritableDatabaseService service = getProfileService();
                        boolean addNew = false;
                        // Existence probe: if getHiddenElement succeeds, the name is taken and the
                        // user is asked whether to replace it. If it throws
                        // DatabaseServiceException, the profile is treated as new and added below.
                        try {
                            service.getHiddenElement(name, ProgressListener.EMPTY);
                            String replaceName = "Replace Profile";
                            Object result2 = Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {replaceName, "Cancel"}, "Profile Already Exists", manager.getMainWindow(), Dialogs.DialogIcon.QUESTION),
                                    "A profile named "+name+" already exists.");
                            if(replaceName.equals(result2)) {
                                service.updateHiddenElement(name, values, ProgressListener.EMPTY);
                            }
                        } catch (DatabaseServiceException e1) {
                            addNew = true;
                        }
                        if(addNew) {
                            service.addHiddenElement(name, values, ProgressListener.EMPTY);
                        }
                    } catch (DatabaseServiceException e1) {
                        ErrorUtilities.showError("Failed to save profile", e1);
                        return;
                    }

                    refreshProfiles();


                } else {
                    // In defaults mode the current values go to preferences instead of the profile
                    // folder.
                    savePreferences();
                }
                saveSettingsOptions.savePreferences();
            }
        }
    }.setProOnly(true);

    /**
     * Profiles live in the hidden folder "sequenceViewProfiles" of the local database; every
     * profile action goes through getProfileFolder, so they all share that folder.
     */
    public WritableDatabaseService getProfileService() throws DatabaseServiceException {
        return getProfileFolder(DatabaseServices.getLocalDatabase());
    }

    private WritableDatabaseService getProfileFolder(WritableDatabaseService service) throws DatabaseServiceException {
        return service.getHiddenFolder("sequenceViewProfiles", true);
    }

    /**
     * Does nothing when headless. Otherwise each call starts a new thread that rebuilds the Load
     * Profile entries. If there is no local database it returns, leaving the menu as it was.
     * Errors are not shown once that database is shutting down. The divider and the delete action
     * are appended only when at least one profile exists.
     */
    private void refreshProfiles() {
        if (Utils.isHeadless()) {
            return;
        }
        new Thread("Update sequence view profiles") {
            @Override
            public void run() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                WritableDatabaseService service = DatabaseServices.getLocalDatabase();
                if (service == null) {
                    return;
                }
                try {
                    String [] elementNames = getProfileFolder(service).getHiddenElementNames();
                    for (final String elementName : elementNames) {
                        // Each entry loads the profile whose name is the action's own name.
                        actions.add(new GeneiousAction(elementName) {
                            public void actionPerformed(ActionEvent e) {
                                loadProfile(getName());
                            }
                        });
                    }
                } catch (DatabaseServiceException e) {
                    if(!service.hasShutdownOrStartedShuttingDown()) {
                        ErrorUtilities.showError("Failed to load profiles", e);
                    }
                }

                if(!actions.isEmpty()) {
                    actions.add(new GeneiousAction.Divider());
                    actions.add(deleteProfileAction);
                }
                loadProfileMenu.setSubMenuActions(actions);
            }
        }.start();
    }

    /**
     * A missing element is turned into an exception, so a missing profile shows the same error
     * dialog as a database failure. Found values are applied through valuesFromXML.
     */
    public void loadProfile(String profileName) {
        try {
            Element element = getProfileService().getHiddenElement(profileName, ProgressListener.EMPTY);
            if (element == null) {
                throw new DatabaseServiceException("Element " + profileName + " does not exist", false);
            }
            valuesFromXML(element);

        } catch (DatabaseServiceException e) {
            ErrorUtilities.showError("Failed to load profile", e);
        }
    }

    /**
     * Without preferences, this edits documentDefaults in a plain options dialog. With
     * preferences, it builds a separate SequenceViewer on the same documents and resets that
     * viewer's controls to defaults plus stored preferences. It then loads the translation
     * defaults and shows its option panels for editing. The current viewer's values are left
     * alone.
     */
    private final GeneiousAction editDefaultsAction = new GeneiousAction("Edit Defaults...") {
        public void actionPerformed(ActionEvent e) {
            if(!preferencesEnabled) {
                if(Dialogs.showOptionsDialog(documentDefaults, "Edit Defaults", false)) {
                    documentDefaults.savePreferences();
                }
                return;
            }

            SequenceViewer sv = new SequenceViewer(manager.getDocumentList(), manager.sequenceViewerFactory, null, null, null);
            SequenceViewerControls myControls = ((SequenceViewerPanel)sv.getComponent()).getManager().controls;
            myControls.restoreDefaults();
            myControls.restorePreferences(null, true);

            myControls.displayOptions.translationOptions.frameOption.setValue(documentDefaults.getDefaultTranslationFrame(manager.settings.getTranslationFrameOption()));
            myControls.displayOptions.translationOptions.settingOption.setValue(documentDefaults.getDefaultTranslationSetting());

            // Statistics is removed from the throwaway viewer so the dialog shows only settings
            // that can be saved.
            myControls.expandableOptions.removeSection("statistics");
            JComponent contents = myControls.expandableOptions.getMainPanel();
            JScrollPane scroller = new JScrollPane(contents, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            // The scroller is 30 pixels wider than the container's preferred width and 500 pixels
            // tall; the dialog limits are raised to 2000 so the size is not capped.
            scroller.setPreferredSize(new Dimension(myControls.expandableOptions.getPreferredSize().width + 30, 500));
            scroller.setOpaque(false);
            scroller.getViewport().setOpaque(false);
            scroller.setBorder(null);
            JPanel panel = new JPanel(new BorderLayout(0, 5));
            panel.add(scroller, BorderLayout.CENTER);
            String documentName = info.getDocumentName();
            panel.add(new JLabel("<html>Defaults for <b>" + documentName + "</b>:"), BorderLayout.NORTH);
            String approval = "Save as Defaults";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{approval, "Cancel"}, "Edit Defaults");
            dialogOptions.setMaxHeight(2000);
            dialogOptions.setMaxWidth(2000);
            if (approval.equals(Dialogs.showDialog(dialogOptions, panel))) {
                // On approval, the throwaway controls save their values as preferences; the
                // translation frame default is stored against this viewer's current translation
                // frame option.
                myControls.savePreferences();
                documentDefaults.setDefaultTranslationFrame(manager.settings.getTranslationFrameOption(), (SequenceViewerTranslationFrameOption)myControls.displayOptions.translationOptions.frameOption.getValue());
                documentDefaults.setDefaultTranslationSetting((Options.OptionValue)myControls.displayOptions.translationOptions.settingOption.getValue());
                documentDefaults.savePreferences();
            }
        }
    };


    /**
     * Created lazily by requestRepopulateAnnotations and then reused for every later request;
     * cancelRepopulate cancels it when it exists.
     */
    private ColorCalculation repopulateTask;


    /**
     * The header check box is bound to showAnnotationsOption and the section is marked checkable.
     * When the section is re-added at a real index, the new tab button there gets the hover
     * listener, because the loop in initializeComponents covered only buttons that existed at that
     * time. The first call passes -1 and is covered by that loop.
     */
    private void addAnnotationSection(int index) {
        AbstractExpandableOptions.Section annotationsSection = new AbstractExpandableOptions.Section(ANNOTATIONS, "Annotations and Tracks", SequenceViewerActions.annotationsIcon, createCheckBox("Annotations", annotationOptions.showAnnotationsOption));
        annotationsSection.setCheckable(true);
        expandableOptions.addSection(annotationsSection, annotationOptions, false, index);
        annotationOptions.attachTo(expandableOptions);

        if(index > -1 && expandableOptions instanceof TabExpandableOptions){
            final TabExpandableOptions tabOptions = (TabExpandableOptions)expandableOptions;

            if(tabOptions.getTabPanel().getComponent(index) instanceof TabExpandableOptions.TabButton){
                final TabExpandableOptions.TabButton tabButton = (TabExpandableOptions.TabButton)tabOptions.getTabPanel().getComponent(index);
                tabButton.addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) {
                        //Check is not left mouse button
                        if(SwingUtilities.isLeftMouseButton(e)){
                            return;
                        }
                        showOptionsOverlayOnHover(tabOptions, tabButton);
                    }
                });
            }
        }
    }

    /**
     * The header check box is bound to showGraphsOption; an index of -1 appends, and any other
     * index reinserts the section where it used to be.
     */
    private void addGraphSection(int index) {
        Icons graphIcons = IconUtilities.getIcons("graph16.png", "graph24.png", "graph32.png", "graph48.png", "graph64.png");
        AbstractExpandableOptions.Section graphSectionHeader = new AbstractExpandableOptions.Section(GRAPHS, "Graphs", graphIcons, createCheckBox("Graphs", graphOptions.showGraphsOption));
        expandableOptions.addSection(graphSectionHeader, graphOptions, false, index);
    }

    /**
     * Records whether the Graphs section was expanded and where it sat, then removes it. Values
     * are carried into a new options object built from the old one, through XML under the
     * temporary key "tmp". The section is re-added at the old index only when graphs still exist,
     * and its expansion is restored.
     */
    public void rebuildGraphSection() {
        boolean checked = expandableOptions.isExpanded(GRAPHS);
        int index = expandableOptions.removeSection(GRAPHS);
        Element element = graphOptions.valuesToXML("tmp");
        this.graphOptions = new SequenceViewerGraphOptions(graphOptions);
        graphOptions.valuesFromXML(element);
        graphOptions.refreshGraphs();
        graphOptions.initializeComponents();
        if (!manager.graphs.getGraphs().isEmpty()) {
            addGraphSection(index);
            restoreExpanded(checked, GRAPHS);
        }
    }

    /**
     * In group view, the sequence combo goes into the toolbar panel, fixed at the combo's
     * preferred size; otherwise it sits at the front of the jump box, followed by a 4-pixel strut.
     * Button margins are larger on Mac.
     */
    private Component createJumpBox(ZoomPanel panel) {
        if (!info.showZoomPanel) {
            return null;
        }
        final Box jumpToPanel = Box.createHorizontalBox();
        jumpToPanel.setBorder(new EmptyBorder(4, 2, 0, 2));
        GComboBox box = sequenceSelector.getComboBox();
        if (box != null) {
            if (manager.isGroupView()) {
                JPanel reverseCallbackPanel = manager.actions.toolbar.getPanel();
                Dimension size = box.getPreferredSize();
                reverseCallbackPanel.setSize(size);
                reverseCallbackPanel.setPreferredSize(size);
                reverseCallbackPanel.setMaximumSize(size);
                reverseCallbackPanel.add(box, BorderLayout.CENTER);
            } else {
                jumpToPanel.add(box);
                jumpToPanel.add(Box.createHorizontalStrut(4));
            }
        }
        final GButton button = new GButton(IconUtilities.getIcons("goto16.png", "goto24.png", "goto32.png", "goto48.png", "goto64.png").getIcon16());
        final Insets insets;
        if (GuiUtils.isMac()) {
            insets = new Insets(8, 8, 7, 8);
        } else {
            insets = new Insets(2, 4, 2, 4);
        }
        button.setMargin(insets);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                manager.actions.getJumpAction().actionPerformed(e);
            }
        });
        button.setToolTipText("Jump to a specific position in a sequence.");
        JSlider zoomSlider = panel.getZoomSlider();
        // The slider's preferred width is forced to 30 pixels, keeping its own height, so the box
        // stays narrow.
        zoomSlider.setPreferredSize(new Dimension(30, zoomSlider.getPreferredSize().height));
        zoomSlider.setToolTipText("Zoom in or out");
        jumpToPanel.add(zoomSlider);
        jumpToPanel.add(button);
        return jumpToPanel;
    }

    /**
     * The zoom panel forwards zoom-to-selection to the manager's listener, shows keyboard
     * shortcuts in its tooltips, and registers itself with manager.zoom.
     */
    private ZoomPanel createZoomPanel() {
        final ZoomPanel zoomPanel = new ZoomPanel(true, true, true, 5);
        zoomPanel.addZoomToSelectionActionListener(manager.actions.zoomToSelectionListener);
        zoomPanel.addKeyStrokesToTooltips(
                SequenceViewerActions.zoomInAction.getShortcut(),
                SequenceViewerActions.zoomOutAction.getShortcut(),
                SequenceViewerActions.zoomActualAction.getShortcut(),
                SequenceViewerActions.zoomFitAction.getShortcut(),
                SequenceViewerActions.zoomSelectionAction.getShortcut()
        );

        zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Selection state is refreshed first. Focus returns to the sequence component
                // except while annotation options are being edited, so zooming does not steal
                // focus from an edit.
                manager.selectionState.refresh();

                if (!manager.controls.annotationOptions.isEditing()) {
                    manager.sequenceComponent.requestFocusInWindow();
                }

                //when fitting to the screen, fit from the origin
                SequenceViewerZoom.LocationPair locationToFitTo = null;
                double zoomLevel;
                if (e instanceof ZoomChangeEvent) {
                    ZoomChangeEvent event = (ZoomChangeEvent) e;
                    // A fit-to-screen event, when fitting is supported, targets a location pair at
                    // (0,0) for both ends, so the fit starts from the origin; otherwise the target
                    // stays null.
                    if (event.isFitToScreen() && manager.fitSupport.isSupported()) {
                        locationToFitTo = new SequenceViewerZoom.LocationPair(new SequenceViewerLocations.Location(0, 0), new SequenceViewerLocations.Location(0, 0));
                    }
                    // The level comes from the event when it is a ZoomChangeEvent, and from the
                    // panel otherwise.
                    zoomLevel = event.getZoomLevel();
                } else {
                    zoomLevel = zoomPanel.getZoomLevel();
                }
                manager.zoom.zoomAnimated(zoomLevel, locationToFitTo);
            }
        });
        manager.zoom.setZoomPanel(zoomPanel);
        return zoomPanel;
    }

    /**
     * The force-fit button is enabled only when fitting is supported and the view is scrolled
     * right (visible rectangle x greater than 0); at x of 0 it is disabled.
     */
    public void updateForceFitButton() {
        boolean fit = false;
        if (manager.fitSupport.isSupported() && manager.sequenceComponent.getVisibleRect().x > 0) {
            fit = true;
        }
        manager.zoom.getZoomPanel().setForceFitToScreenButtonEnabled(fit);
    }

    /**
     * The repopulate work runs through one ColorCalculation built over manager.annotationUpdates,
     * and each call only requests it. Inside repopulate, the annotation rebuild is skipped while
     * annotationOptions is updating, but both generator groups are refreshed either way.
     */
    public void requestRepopulateAnnotations() {
        if (repopulateTask == null) {
            repopulateTask = new ColorCalculation(manager.annotationUpdates.get()) {
                @Override
                public void repopulate() {
                    Logs.fine("consider repopulateAnnotationOptionsNow");
                    if(!annotationOptions.isUpdating()){
                        Logs.fine("do repopulateAnnotationOptionsNow");
                        // Values are committed and saved first, so the copy built from the old
                        // options and the later restoreOptions see the current values.
                        commitValues();
                        saveState();
                        annotationOptions = new SequenceViewerAnnotationOptions(annotationOptions);
                        annotationOptions.initializeComponents();
                        boolean checked = expandableOptions.isExpanded(ANNOTATIONS);
                        // The section goes back at its old index and with its old expansion; the
                        // child-options entry is swapped under the same ANNOTATIONS key, so saving
                        // and restoring find the new object.
                        int index = expandableOptions.removeSection(ANNOTATIONS);

                        addAnnotationSection(index);

                        restoreExpanded(checked, ANNOTATIONS);
                        OptionsAccessor.removeChildOptions(SequenceViewerControls.this, ANNOTATIONS);
                        addChildOptions(ANNOTATIONS, null, null, annotationOptions);
                        restoreOptions();
                        manager.refreshLayout();
                        getPanel().validate();
                    }
                    annotatePredictOptions.refreshGenerators();
                    restrictionOptions.refreshGenerators();
                    Logs.fine("finished repopulateAnnotationOptionsNow");
                }
            };
        }

        repopulateTask.request();
    }

    /**
     * The style is looked up by name, but the options key is built from the style's own name
     * field. Per-type options may be absent, in which case only the style changes.
     */
    public void setAnnotationColor(String name, Color color) {
        AnnotationType style = manager.settings.getAnnotationStyle(name);
        String trackName = style.name;
        style.setColor(color);
        Utils.notifyChanged();

        AnnotationTypeOptions options = (AnnotationTypeOptions) annotationOptions.getChildOptions().get(SequenceViewerAnnotationOptions.keyFor(trackName));
        if (options != null) {
            options.colorOption.setValue(color.getRGB());
        }
    }

    public void cancelRepopulate() {
        if(repopulateTask != null){
            repopulateTask.cancel();
        }
    }

    /**
     * Acts only when the section had been expanded. The tabbed container is set through
     * _setExpanded, and any other container through setExpanded(key, true, true).
     */
    private void restoreExpanded(boolean checked, String OPTIONS_KEY) {
        if (checked) {
            if(expandableOptions instanceof TabExpandableOptions){
                ((TabExpandableOptions)expandableOptions)._setExpanded(OPTIONS_KEY, true);
            }else{
                expandableOptions.setExpanded(OPTIONS_KEY, true, true);
            }
        }
    }

    /**
     * Shared border for sub-panels: 3 pixels on top and 5 on the other sides.
     */
    public static void setPanelBorder(JComponent panel) {
        panel.setBorder(new EmptyBorder(3, 5, 5, 5));
    }

    /**
     * Re-entry guard: restoreOptions throws IllegalStateException if it is called while already
     * running, for example from a listener fired by a value it is restoring.
     */
    private boolean restoring = false;
    public boolean isRestoring() {
        return restoring;
    }
    /**
     * Sub-viewers skip all stored values but still refresh colors, graphs and display. With
     * preferences disabled, display state and the two generator groups are read from their
     * children of the element, then preferences are restored under getKey(). With preferences
     * enabled, the whole element is applied, then the per-document annotation values stored under
     * getKey(false).
     */
    public void restoreOptions() {
        if(restoring) {
            throw new IllegalStateException();
        }
        restoring = true;

        if(!manager.isSubViewer()) {
            Element element = manager.preferences.getElement(getKey());
            if (!preferencesEnabled && element != null) {
                displayOptions.restoreStateFromXml(element);
                Element liveAnnotatorsElement = element.getChild("liveAnnotators");
                if (liveAnnotatorsElement != null) {
                    annotatePredictOptions.valuesFromXML(liveAnnotatorsElement);
                }
                Element restrictionSitesElement = element.getChild("restrictionSites");
                if (restrictionSitesElement != null) {
                    restrictionOptions.valuesFromXML(restrictionSitesElement);
                }
            }
            restorePreferences(getKey(), true);

            if (preferencesEnabled) {
                if (element != null) {
                    valuesFromXML(element);
                }
                Element perDocumentPreferences = manager.preferences.getElement(getKey(false));
                if(perDocumentPreferences != null) {
                    // The show-annotations option has saving switched off while the per-document
                    // values are applied, and its previous flag is put back afterwards.
                    boolean wasSaving = annotationOptions.showAnnotationsOption.shouldSaveValue();
                    annotationOptions.showAnnotationsOption.setShouldSaveValue(false);
                    annotationOptions.valuesFromXML(perDocumentPreferences.getChild(ANNOTATION_OPTIONS_KEY));
                    annotationOptions.showAnnotationsOption.setShouldSaveValue(wasSaving);
                }

            }
        }
        colorOptions.refreshColors();
        graphOptions.refreshGraphs();
        displayOptions.updateAfterRestore();
        restoring = false;
    }

    /**
     * Reads the SequenceViewerState child of the element under getKey(). Selection and track
     * groups are applied only when saving is not allowed or the document is not locked; the
     * state's settings and the final setState(state, true) are always applied. A state that fails
     * to parse is ignored. With no element, selection and track groups are cleared under the same
     * condition.
     */
    public void restoreState(boolean isSavingAllowed) {
        if(manager.isSubViewer()) {
            return;
        }
        Element element = manager.preferences.getElement(getKey());
        if (element != null) {
            Element stateElement = element.getChild("SequenceViewerState");
            if(stateElement != null) {
                try {
                    SequenceViewerState state = new SequenceViewerState(stateElement);
                    if (!isSavingAllowed || !manager.documentLock.isLocked()) {
                        manager.selectionState.setState(state);
                        manager.sequenceSelection.refresh();
                        AnnotationTrackGroup.applyState(state, manager);
                    }
                    state.getSettings().apply(manager);
                    manager.selectionState.setState(state, true);
                } catch (XMLSerializationException ignore) {
                }
            }
        } else {
            if (!isSavingAllowed || !manager.documentLock.isLocked()) {
                manager.selectionState.setState((SequenceViewerState)null);
                AnnotationTrackGroup.applyState((SequenceViewerState)null, manager);
            }
        }
    }

    /**
     * The node is set first because getKey reads it; options and state are then restored from the
     * keys that the new node produces.
     */
    public void setPreferenceNode(String preferenceNode, boolean defaultCollapsed) {
        this.preferenceNode = preferenceNode;
        expandableOptions.setDefaultCollapsed(defaultCollapsed);
        expandableOptions.setPreferenceNode(preferenceNode);
        restoreOptions();
        restoreState(true);
    }

    /**
     * State is saved before the annotation and display refreshes.
     */
    public void refreshAfterChange() {
        saveState();
        annotationOptions.refreshAfterChange();
        displayOptions.refreshAfterChange();
    }

    /**
     * Sub-viewers save nothing. With preferences enabled, the values, tab state, selection state
     * and query-centric options go into one element stored under getKey(), and annotation values
     * go into a second element under getKey(false). Otherwise a single element holds the selection
     * state plus display, live-annotator and restriction data, and any of these three that comes
     * back null is left out.
     */
    public void saveState() {
        if(manager.isSubViewer()) {
            return;
        }
        SequenceViewerState sequenceViewerState = SequenceViewerState.capture(manager);

        if(preferencesEnabled) {
            Element element = valuesToXML(getStateKey());
            element.addContent(expandableOptions.stateToXml(EXPANDABLE_OPTIONS_KEY));
            element.addContent(sequenceViewerState.toXML());
            element.addContent(manager.queryCentricOptions.valuesToXML("queryCentricOptions"));
            manager.preferences.putElement(element, getKey());

            Element perDocumentState = new Element("perDocumentPrefsIgnoringSplitLocation");
            perDocumentState.addContent(annotationOptions.valuesToXML(ANNOTATION_OPTIONS_KEY));
            manager.preferences.putElement(perDocumentState, getKey(false));

        } else {
            Element toSave = new Element(getStateKey());
            toSave.addContent(sequenceViewerState.toXML());
            Element colorSettingsElement = displayOptions.saveStateToXml();
            if(colorSettingsElement != null) {
                toSave.addContent(colorSettingsElement);
            }
            Element liveAnnotatorsElement = annotatePredictOptions.valuesToXML(Geneious.getMajorVersion(), "liveAnnotators", true);
            if (liveAnnotatorsElement != null) {
                toSave.addContent(liveAnnotatorsElement);
            }
            Element restrictionSitesElement = restrictionOptions.valuesToXML(Geneious.getMajorVersion(), "restrictionSites", true);
            if (restrictionSitesElement != null) {
                toSave.addContent(restrictionSitesElement);
            }
            manager.preferences.putElement(toSave, getKey());
        }
    }

    /**
     * getKey() followed by the group-view suffix from SequenceViewerManager; used as the element
     * name in saveState.
     */
    private String getStateKey() {
        return getKey() + SequenceViewerManager.getSuffix(manager.isGroupView());
    }

    public void setCollapsed(boolean value) {
        expandableOptions.setCollapsed(value);
    }

    public void refreshSubOptions() {
        annotatePredictOptions.refreshChildren();
        restrictionOptions.refreshChildren();
    }

    /**
     * Once marked, every later key ends in "_cloningValidation"; nothing here clears it.
     */
    public boolean cloningValidation = false;

    public void markCloningValidation() {
        cloningValidation = true;
    }
    public String getKey() {
        return getKey(true);
    }

    /**
     * Builds the storage key. Sub-viewers always get "SubViewer_". Otherwise the base is
     * preferenceNode, or "ignoreSplitLocation" when includeSplitLocation is false; group view
     * prefixes "annotations_", and a selected sequence index adds "_viewingOneSequenceInList".
     * Example: node "p", group view, index 0 gives "annotations_p_viewingOneSequenceInList".
     */
    public String getKey(boolean includeSplitLocation) {
        if(manager.isSubViewer()) {
            return "SubViewer_";
        }
        String key = includeSplitLocation ? preferenceNode : "ignoreSplitLocation";
        if(manager.isGroupView()) {
            key = "annotations_"+key;
        }
        if(manager.getSelectedIndex() >= 0) {
            key+= "_viewingOneSequenceInList";
        }
        if(cloningValidation) {
            key+= "_cloningValidation";
        }
        return key;
    }

    private long lastConstructionTime;
    private long rapidConstructionCount = 0;
    /**
     * Calls within 1000 ms of lastConstructionTime raise the count. The time resets only on a call
     * outside that window, so the window runs from the start of a burst. Example: calls 10 ms
     * apart after a quiet spell: the 1st resets, the 7th reaches 6 and logs a warning, and the
     * 42nd reaches 41 and throws.
     */
    public void assertNotRebuiltTooRapidly(String documentKeyForLogging) {
        Logs.fine("assertNotReconstructingAnnotationOptionsTooRapidly: "+documentKeyForLogging);
        if(SystemUtilities.milliTime() - lastConstructionTime < 1000L) {
            rapidConstructionCount++;
            if(rapidConstructionCount > 5L) {
                Logs.warning("SequenceViewerAnnotationOptions are being constructed more rapidly than expected. Count="+rapidConstructionCount+" If you are receiving this message repeatedly then talk to someone in the sequence view team (the options have gone in to an infinite loop): "+documentKeyForLogging);
            }
            if(rapidConstructionCount > 40L) {
                throw new IllegalStateException("SequenceViewerAnnotationOptions are being constructed more rapidly than expected. lastConstruction"+lastConstructionTime+" SystemUtilities.milliTime()="+SystemUtilities.milliTime()+": "+documentKeyForLogging);
            }
        } else {
            lastConstructionTime = SystemUtilities.milliTime();
            rapidConstructionCount = 0;
        }
    }

    /**
     * Safe to call before initializeComponents: it does nothing while expandableOptions is null.
     */
    public void setBusy(String key, boolean busy) {
        if(expandableOptions != null) {
            expandableOptions.setBusy(key, busy);
        }
    }

    /**
     * Plain flag, default true; it is only read back through isAutoCollapse.
     */
    private boolean autoCollapse = true;
    public void setAutoCollapse(boolean autoCollapse) {
        this.autoCollapse = autoCollapse;
    }

    public boolean isAutoCollapse() {
        return autoCollapse;
    }

    /**
     * Only the tabbed container supports this; other containers ignore the call.
     */
    public void setDoNotCollapse(boolean doNotCollapse) {
        if(expandableOptions instanceof TabExpandableOptions) {
            ((TabExpandableOptions)expandableOptions).setSpecialCaseDoNotCollapse(doNotCollapse);
        }
    }

    public static final int DEFAULT_GAP = 15;
}
