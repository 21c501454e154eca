/*
 * Builds and runs the options panel of a sequence viewer. The constructor creates the child option
 * groups and registers seven of them under string keys. initializeComponents lays them out as
 * collapsible sections or as tabs and adds the zoom controls and the profile/defaults menu.
 * Settings go into the manager's settings store through saveSettings and come back through
 * restoreSettings and restoreViewerState, using one of two formats chosen by storeInDocument.
 * Profiles are hidden elements in a hidden database folder, listed by a background thread. The
 * annotation and graph sections are rebuilt by removing a section and adding a new one at the same
 * index.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.privateapi.DatabaseServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ZoomChangeEvent;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.OptionsAccessor;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPanel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerSequenceSelector;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.scheduling.AnnotationRepaintScheduler;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationOptionsProvider;
import com.nordedex.plugins.sequenceviewer.annotations.TrackSet;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Top-level options object for one viewer. It is itself an options group whose children are the
 * groups built in the constructor, and it installs itself as the manager's controls.
 */
public final class SequenceViewerControls extends AbstractSequenceViewerOptions
{
    /**
     * Stays null until initializeComponents sets it to either ExpandableOptions or
     * TabExpandableOptions, depending on GuiUtils.useCollapsableOptions(). Code that casts it to
     * one of these types checks the type first.
     */
    public AbstractExpandableOptions expandableOptions;
    /**
     * repopulateAnnotationOptions replaces this with a new instance, so read the field each time
     * rather than keeping a reference.
     */
    public SequenceViewerAnnotationOptions annotationOptions;
    /**
     * Gets every registered generator except the restriction-site one, which the constructor
     * removes from the list first.
     */
    public SequenceViewerAnnotationGeneratorOptions predictOptions;
    /**
     * Gets at most one generator, because the constructor's search loop stops at the first match.
     */
    public SequenceViewerAnnotationGeneratorOptions restrictionOptions;
    /**
     * rebuildGraphOptions replaces this with a new instance built from the old one.
     */
    public SequenceViewerGraphOptions graphOptions;
    public SequenceViewDisplayOptions displayOptions;
    public SequenceViewerConsensusOptions consensusOptions;
    public SequenceViewerHighlightingOptions highlightingOptions;
    /**
     * Only created when the manager's list holds more than one sequence; otherwise it stays null
     * and initializeComponents skips it.
     */
    public SequenceViewerAlignmentListOptions alignmentListOptions;
    /**
     * Final, unlike its siblings. setEasterEggOptionsVisible shows or hides it and stores that
     * choice in a user preference.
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
     * One static value shared by every instance. The save dialog compares the selected radio value
     * to it by identity.
     */
    static final OptionValue SAVE_AS_PROFILE = new OptionValue("saveAsProfile", "Save the current settings as a profile", "Saves the current settings so that they can be applied to other documents");

    /**
     * Created per instance because its label and description include the descriptor's text.
     */
    final OptionValue saveAsDefaultsOption;

    private final SequenceViewDescriptor descriptor;
    SequenceViewerManager viewerManager;
    /**
     * Static, so setting it affects every viewer that builds its tabs afterwards. When true, the
     * tab container gets index 0 instead of the computed default.
     */
    public static boolean forceFirstTab = false;

    /**
     * Read once per instance. It decides between two persistence paths: full option XML in the
     * settings store, or preferences plus a smaller XML subset.
     */
    final boolean storeInDocument = GuiUtils.storeViewerSettingsInDocument();
    public static final int MAX_ROW_COUNT = 15;
    /**
     * Set by initialisePreferenceNode. buildPreferenceNodeName uses it as the base of every
     * settings key.
     */
    private String preferenceNode = "";

    /**
     * Builds every child group in dependency order. Composite groups (general, properties,
     * advanced, display, highlighting) receive groups that were created before them, so moving a
     * line can pass an unset field into a constructor.
     */
    public SequenceViewerControls(SequenceViewDescriptor descriptor, SequenceViewerManager manager){
        super(descriptor, manager);
        this.descriptor = descriptor;
        this.setHorizontallyCompact(false);
        this.setVerticallyCompact(false);
        this.viewerManager = manager;
        // Assigned before any child group is created, so the manager already points to this object
        // while the children are constructed.
        viewerManager.controls = this;
        List sequences = manager.sequencesFromList();
        // A null list or a single sequence gives no alignment list options; two or more sequences
        // create them.
        if(sequences != null && sequences.size() > 1) {
            alignmentListOptions = new SequenceViewerAlignmentListOptions(manager);
        }
        colorOptions = new SequenceViewerColorOptions(descriptor, manager, manager.colorScheme, descriptor.isProtein);
        generalOptions = new SequenceViewerGeneralOptions(descriptor, manager, this, alignmentListOptions);
        layoutOptions = new SequenceViewerLayoutOptions(descriptor, manager);
        propertiesOptions = new SequenceViewerPropertiesOptions(descriptor, manager, layoutOptions, generalOptions);
        annotationOptions = new SequenceViewerAnnotationOptions(descriptor, manager);
        sequenceSelector = new SequenceViewerSequenceSelector(manager);
        // Splits the registry's generators into two groups. For example, if the registry returns
        // [A, R, B] and R has the restriction-site id, the restriction group gets [R] and the
        // predict group gets [A, B]. If nothing matches, the restriction group gets an empty list.
        List<SequenceAnnotationGenerator> allGenerators = manager.generatorRegistry.getGenerators();
        List<SequenceAnnotationGenerator> restrictionGenerators = new ArrayList<SequenceAnnotationGenerator>();
        for (SequenceAnnotationGenerator generator : allGenerators) {
            if (generator.getUniqueId().equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator")) {
                restrictionGenerators.add(generator);
                break;
            }
        }
        // Removes the restriction generator from the same list that is then handed to
        // predictOptions, so no generator appears in both groups.
        allGenerators.removeAll(restrictionGenerators);
        predictOptions = new SequenceViewerAnnotationGeneratorOptions(descriptor, manager, allGenerators, ANNOTATE_PREDICT_KEY);
        restrictionOptions = new SequenceViewerAnnotationGeneratorOptions(descriptor, manager, restrictionGenerators, RESTRICTION_KEY);
        generalAnnotationOptions = new SequenceViewerGeneralAnnotationOptions(descriptor, manager);
        sizeAndFontOptions = new SequenceViewerSizeAndFontOptions(descriptor, manager);
        easterEggOptions = new SequenceViewerEasterEggOptions(descriptor, manager);
        advancedOptions = new SequenceViewerAdvancedOptions(descriptor, manager, layoutOptions, propertiesOptions,
                generalAnnotationOptions, sizeAndFontOptions, easterEggOptions);
        consensusOptions = new SequenceViewerConsensusOptions(descriptor, manager);
        highlightingOptions = new SequenceViewerHighlightingOptions(descriptor, manager, colorOptions);
        statisticsControls = new SequenceViewerStatisticsControls(manager);
        displayOptions = new SequenceViewDisplayOptions(descriptor, manager, propertiesOptions, layoutOptions,
                consensusOptions, highlightingOptions);
        graphOptions = new SequenceViewerGraphOptions(descriptor, manager, propertiesOptions);
        // Forwards each layout change from layoutOptions to onLayoutChanged.
        layoutOptions.addLayoutChangeListener(new SimpleListener() {
            public void objectChanged() {
                onLayoutChanged();
            }
        });
        // These keys also serve as section ids in initializeComponents.
        // repopulateAnnotationOptions later removes the child under ANNOTATIONS_KEY and registers
        // the new one under the same key.
        addChildOptions("general", null, null, generalOptions);
        addChildOptions(SequenceViewerControls.GRAPHS_KEY, null, null, graphOptions);
        addChildOptions(SequenceViewerControls.ANNOTATIONS_KEY, null, null, annotationOptions);
        addChildOptions(SequenceViewerControls.ADVANCED_KEY, null, null, advancedOptions);
        addChildOptions(SequenceViewerControls.ANNOTATE_PREDICT_KEY, null, null, predictOptions);
        addChildOptions(SequenceViewerControls.RESTRICTION_KEY, null, null, restrictionOptions);
        addChildOptions(SequenceViewerControls.DISPLAY_KEY, null, null, displayOptions);

        saveAsDefaultsOption = new OptionValue("saveAsDefaults", "Save current settings as the default for new " + descriptor.getPluralDescription(),
                "Saves the current settings so that they are used whenever you view " + descriptor.getDescription() + " for the first time.");

        // Defaults to hidden when the preference is absent. The call below writes the value back,
        // so the preference exists after the first construction.
        boolean showExpert = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ShowEasterEggOptions", false);
        setEasterEggOptionsVisible(showExpert);
    }

    /**
     * Changes visibility both on the group and inside the advanced options, then stores the flag,
     * which affects every viewer constructed afterwards.
     */
    public void setEasterEggOptionsVisible(boolean show) {
        easterEggOptions.setVisible(show);
        advancedOptions.setOptionsVisible(easterEggOptions, show);
        UserEditablePreferences.getUserEditablePreferences().putBoolean("SequenceViewer.ShowEasterEggOptions", show);
    }

    public boolean isEasterEggOptionsVisible() {
        return easterEggOptions.isVisible();
    }

    public void reloadOptions() {
        refreshOptions();
    }

    /**
     * Builds the visible panel in a fixed order: the container, the options menu, the zoom panel,
     * the sections, then the restored expansion state, then default tabs, then an annotation and
     * layout refresh. Restoring the expansion state only makes sense once all sections exist, so
     * it has to come last.
     */
    @Override
    public void initializeComponents() {
        super.initializeComponents();

        if(GuiUtils.useCollapsableOptions()) {
            // When storeInDocument is true, the key argument is null and the expansion state is
            // read from the settings store further below instead.
            expandableOptions = new ExpandableOptions(storeInDocument ? null : viewerManager.viewerComponent.getClass());
        } else {
            // Compact layout uses ANNOTATION_PANEL_WIDTH. Otherwise alignment views use ROW_HEIGHT
            // for nucleotides and TRACK_HEIGHT for other alignments, and non-alignment views use
            // ANNOTATION_PANEL_WIDTH_ALT. The chosen value minus PLATFORM_HEIGHT_OFFSET becomes
            // the tab container's default index.
            int annotationPanelWidth = viewerManager.isCompactLayout() ? PlatformLayout.ANNOTATION_PANEL_WIDTH :
                    viewerManager.isAlignmentView() ? viewerManager.isNucleotideView() ?
                    PlatformLayout.ROW_HEIGHT :
                    PlatformLayout.TRACK_HEIGHT :
                    PlatformLayout.ANNOTATION_PANEL_WIDTH_ALT;

            // tab index selected by default, unless the first tab is forced
            int macOffset = annotationPanelWidth - PlatformLayout.PLATFORM_HEIGHT_OFFSET;
            expandableOptions = new TabExpandableOptions(storeInDocument ? null : "SequenceView"+descriptor.getName(), true, forceFirstTab ? 0 : macOffset);
        }

        // Menu order: Reset, then Edit Defaults (only when settings are stored in the document), a
        // divider, Load Profile, and Save Current Settings.
        final List<GeneiousAction> plugins = new ArrayList<GeneiousAction>();

        plugins.add(resetDefaultsAction);
        if(storeInDocument){
            plugins.add(editDefaultsAction);
        }
        plugins.add(new GeneiousAction.Divider());
        plugins.add(loadProfileMenu);
        // Starts the background fill of the Load Profile submenu that was just added. Until that
        // thread finishes, the submenu is empty.
        updateProfileMenu();
        plugins.add(saveCurrentSettingsAction);
        final Icons glassIcon = IconUtilities.getIcons("grayCog16.png", "grayCog24.png", "grayCog32.png", "grayCog48.png", "grayCog64.png");
        expandableOptions.setOptionsAction(new GeneiousAction.SubMenu(new GeneiousActionOptions("Options", "Options", glassIcon), plugins));
        ZoomPanel zoomPanel = createZoomPanel();
        expandableOptions.setZoomPanel(zoomPanel);

        // Only genome descriptors get a panel above the zoom controls; for other descriptors the
        // helper returns null and nothing is added.
        Component aboveZoom = createPanelAboveZoom(zoomPanel);
        if(aboveZoom != null) {
            expandableOptions.setPanelAboveZoom(aboveZoom);
        }
        propertiesOptions.getPanel();
        // In collapsible mode the general group is not a section: only the alignment list (when
        // present) and the colour panel are added directly. In tab mode, general becomes its own
        // section with a home icon.
        if(GuiUtils.useCollapsableOptions()) {
            generalOptions.getPanel();
            if(alignmentListOptions != null) {
                ((ExpandableOptions)expandableOptions).addOption(alignmentListOptions.getPanel());
            }
            ((ExpandableOptions)expandableOptions).addOption(colorOptions.getPanel());
        } else {
            AbstractExpandableOptions.Section generalSection = new AbstractExpandableOptions.Section("general", "General", IconUtilities.getIcons("home16.png", "home24.png", "home32.png", "home48.png", "home64.png"));
            expandableOptions.addSection(generalSection, generalOptions, true, -1);
        }

        if(GuiUtils.useCollapsableOptions()) {
            // Alignment views get a combined Consensus & Highlighting section whose header holds
            // two check boxes bound to the show-consensus and highlight options.
            if(viewerManager.isAlignmentView()) {
                this.displayOptions.getPanel();
                JPanel titlePanel = new GPanel();
                titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
                titlePanel.add(createCheckBox("Consensus  & ", consensusOptions.showConsensusOption));
                titlePanel.add(createCheckBox("Highlighting", highlightingOptions.highlightOption));
                AbstractExpandableOptions.Section consensusSection = new AbstractExpandableOptions.Section("consensusHighlighting", "Consensus & Highlighting", null, titlePanel);

                // Stacks the consensus and highlighting panels in one compact panel, separated by
                // a gap, so the pair sits under one header.
                OptionsPanel panelWithTwoFlowingOptions = new OptionsPanel(false, false);
                panelWithTwoFlowingOptions.setHorizontallyCompact(true);
                panelWithTwoFlowingOptions.setVerticalSpacing(0, 0);
                panelWithTwoFlowingOptions.addSpanningComponent(consensusOptions.getPanel());
                panelWithTwoFlowingOptions.addGap();
                panelWithTwoFlowingOptions.addSpanningComponent(highlightingOptions.getPanel());

                setStandardBorder(panelWithTwoFlowingOptions);
                expandableOptions.addSection(consensusSection, panelWithTwoFlowingOptions, false, -1);
            }

            // Nucleotide views get a Complement & Translation section whose header check boxes are
            // bound to the display options. Its header is passed back to displayOptions.
            if(viewerManager.isNucleotideView()) {
                JPanel displayTitlePanel = new GPanel();
                displayTitlePanel.setLayout(new BoxLayout(displayTitlePanel, BoxLayout.X_AXIS));
                displayTitlePanel.add(createCheckBox("Complement  & ", displayOptions.complementOption));
                displayTitlePanel.add(createCheckBox("Translation", displayOptions.translationOption));
                AbstractExpandableOptions.Section displaySection = new AbstractExpandableOptions.Section("complementTranslation", "Complement & Translation", null, displayTitlePanel);
                expandableOptions.addSection(displaySection, displayOptions, false, -1);
                displayOptions.setExpandable(expandableOptions, displaySection.getHeader());
            }

        } else {
            // In tab mode, alignment and nucleotide views get a single Display section instead;
            // other views have no display section.
            if(viewerManager.isAlignmentView() || viewerManager.isNucleotideView()) {
                AbstractExpandableOptions.Section displaySection = new AbstractExpandableOptions.Section(SequenceViewerControls.DISPLAY_KEY, "Display", IconUtilities.getIcons("monitor16.png", "monitor24.png", "monitor32.png", "monitor48.png", "monitor64.png"));
                displayOptions.setExpandable(expandableOptions, displaySection.getHeader());
                expandableOptions.addSection(displaySection, displayOptions, false, -1);
            }
        }
        viewerManager.queryCentricOptions.refresh();
        // The graphs section is added only when the graph manager has graphs. The annotations
        // section is always added. Here -1 is passed as the index, while the rebuild methods pass
        // the index returned by removeSection.
        if(!viewerManager.graphManager.getGraphs().isEmpty()) {
            addGraphsSection(-1);
        }
        addAnnotationsSection(-1);

        // The predict and restriction sections are added only when their groups are not empty. An
        // empty restriction list from the constructor can therefore leave that section out.
        if(!predictOptions.isEmpty()) {
            AbstractExpandableOptions.Section annotatePredictSection = new AbstractExpandableOptions.Section(SequenceViewerControls.ANNOTATE_PREDICT_KEY, "Live Annotate & Predict", IconUtilities.getIcons("annotatePredict16.png", "annotatePredict32.png"));
            expandableOptions.addSection(annotatePredictSection, predictOptions, false, -1);
            predictOptions.setExpandable(expandableOptions, annotatePredictSection.getHeader());
        }

        if(!restrictionOptions.isEmpty()) {
            AbstractExpandableOptions.Section restrictionSection = new AbstractExpandableOptions.Section(SequenceViewerControls.RESTRICTION_KEY, "Restriction Analysis", IconUtilities.getIcons("cloning16.png"));
            expandableOptions.addSection(restrictionSection, restrictionOptions, false, -1);
            restrictionOptions.setExpandable(expandableOptions, restrictionSection.getHeader());
        }

        AbstractExpandableOptions.Section advancedSection = new AbstractExpandableOptions.Section(SequenceViewerControls.ADVANCED_KEY, "Advanced", IconUtilities.getIcons("cog16.png", "cog24.png", "cog32.png", "cog48.png", "cog64.png"));
        expandableOptions.addSection(advancedSection, advancedOptions, false, -1);

        // The statistics section has a custom title component. editDefaultsAction removes this
        // section by its key.
        AbstractExpandableOptions.Section statisticsSection = new AbstractExpandableOptions.Section(SequenceViewerControls.STATISTICS_KEY , "Statistics", IconUtilities.getIcons("stats16.png", "stats24.png", "stats32.png", "stats48.png", "stats64.png"), statisticsControls.createTitleComponent());
        expandableOptions.addSection(statisticsSection, statisticsControls, false, -1);
        // Restores which sections are expanded. Outside document mode it comes from preferences.
        // In document mode it comes from the expandableOptions child of the stored element, the
        // same child saveSettings writes.
        if(!storeInDocument) {
            expandableOptions.loadPreferences();
        } else {
            Element state = viewerManager.settingsStore.getElement(getPreferenceNodeName());
            if(state != null) {
                Element expandableState = state.getChild(EXPANDABLE_OPTIONS_KEY);
                if(expandableState != null){
                    expandableOptions.stateFromXml(expandableState);
                }
            }
        }
        // Runs after loading, so that tabs are picked only when no stored state was applied.
        if(expandableOptions instanceof TabExpandableOptions) {
            ((TabExpandableOptions) expandableOptions).selectDefaultTabsIfPreferencesNotLoaded();
        }
        // Refreshes annotations and the layout only after every section is in place.
        viewerManager.annotationProviders.refreshAnnotations();
        viewerManager.layoutPainter.layoutChanged();
    }

    /**
     * Binds the enabled state and forces no child option.
     */
    static JCheckBox createCheckBox(final String title, final BooleanOption checkBoxOption) {
        return createCheckBox(title, checkBoxOption, true, null);
    }

    /**
     * Links a header check box to a BooleanOption in both directions. Option changes update the
     * box, and clicks update the option. Each side compares values before setting, so an update
     * from one side does not echo back. When bindEnableProperty is true, the option's component
     * must be a JCheckBox.
     */
    static JCheckBox createCheckBox(final String title, final BooleanOption checkBoxOption, boolean bindEnableProperty, final BooleanOption forceEnableChild) {
        final JCheckBox checkBox = new GCheckBox(title);
        checkBox.setSelected((Boolean)checkBoxOption.getValue());
        checkBox.setToolTipText(checkBoxOption.getDescription());
        if(bindEnableProperty) {
            checkBox.setEnabled(checkBoxOption.isEnabled());
            ((JCheckBox)checkBoxOption.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    checkBox.setEnabled(((JCheckBox)checkBoxOption.getComponent()).isEnabled());
                }
            });
        }
        checkBoxOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(checkBox.isSelected() != (Boolean)checkBoxOption.getValue()) {
                    checkBox.setSelected((Boolean)checkBoxOption.getValue());
                }
            }
        });

        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(checkBox.isSelected() != (Boolean)checkBoxOption.getValue()) {
                    // Turning the box on sets forceEnableChild to true before the parent option
                    // changes; turning it off leaves the child alone.
                    if(checkBox.isSelected() && forceEnableChild != null) {
                        forceEnableChild.setValue(true);
                    }
                    checkBoxOption.setValue(checkBox.isSelected(), true);
                }
            }
        });


        return checkBox;
    }

    /**
     * Wraps the container built by initializeComponents, so this must not run before that method
     * has set expandableOptions.
     */
    @Override
    protected JPanel createPanel() {
        final JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.setOpaque(true);
        optionsPanel.add(expandableOptions, BorderLayout.CENTER);
        optionsPanel.add(Box.createVerticalGlue(), BorderLayout.SOUTH);
        return optionsPanel;
    }

    /**
     * These keys serve as both child-option names and section ids.
     */
    public static final String GRAPHS_KEY = "graphs";
    public static final String ANNOTATIONS_KEY = "annotations";
    public static final String DISPLAY_KEY = "display";
    public static final String STATISTICS_KEY = "statistics";
    public static final String ANNOTATE_PREDICT_KEY = "annotatePredict";
    public static final String RESTRICTION_KEY = "restriction";
    public static final String EASTER_EGGS_KEY = "easterEggs";
    public static final String ADVANCED_KEY = "advanced";
    /**
     * Child element names in the stored XML. saveSettings and restoreSettings use the same names.
     */
    private static final String ANNOTATION_OPTIONS_KEY = "annotationOptions";
    private static final String EXPANDABLE_OPTIONS_KEY = "expandableOptions";

    /**
     * Resets every option to its defaults. In document mode it also calls restorePreferences with
     * a null node.
     */
    private final GeneiousAction resetDefaultsAction = new GeneiousAction("Reset to Defaults") {

        public void actionPerformed(ActionEvent evt) {
            restoreDefaults();
            if(storeInDocument) {
                restorePreferences(null, true);
            }
        }
    };

    /**
     * Lists the profile names from the hidden folder in a combo box and deletes the chosen one. If
     * loading the names fails, it reports the error and stops. The menu is refreshed after both
     * deletion and cancel.
     */
    private final GeneiousAction deleteProfileAction = new GeneiousAction("Delete Profile...") {
        public void actionPerformed(ActionEvent e) {
            final WritableDatabaseService service;
            final String[] hiddenElementNames;
            try {
                service = getProfileService();
                hiddenElementNames = service.getHiddenElementNames();
            }
            catch (DatabaseServiceException e1) {
                ErrorUtilities.reportError("Failed to load profiles", e1);
                return;
            }
            final GComboBox profiles = new GComboBox(hiddenElementNames);
            profiles.setPrototypeDisplayValue("Some long as profile name XD");

            OptionsPanel panel = new OptionsPanel(false, false);
            panel.addComponentWithLabel("Profile to delete:", profiles, false);
            final String deleteProfileAction = "Delete Profile";
            final Object action = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{deleteProfileAction, "Cancel"},
                                    deleteProfileAction, viewerManager.getDialogOwner()), panel);
            // Dialog buttons are matched by their label string, so the label must equal the first
            // button text.
            if(deleteProfileAction.equals(action)) {
                String selectedItem = profiles.getSelectedItem().toString();
                try {
                    service.removeHiddenElement(selectedItem);
                }
                catch (DatabaseServiceException e1) {
                    ErrorUtilities.reportError("Failed to delete profile", e1);
                    return;
                }
            }
            // Also reached on Cancel, so every run re-lists the profiles.
            updateProfileMenu();
        }
    };

    /**
     * Starts with no entries; updateProfileMenu replaces its actions from a background thread.
     */
    private final GeneiousAction.SubMenu loadProfileMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Load Profile"), Collections.<GeneiousAction>emptyList());


    /**
     * Profiles live in the hidden folder named sequenceViewProfiles of the writable database
     * service.
     */
    final WritableDatabaseService getProfileService() throws DatabaseServiceException {
        return getProfileFolder(DatabaseServices.getWritableDatabaseService());
    }

    private WritableDatabaseService getProfileFolder(WritableDatabaseService databaseService) throws DatabaseServiceException {
        return databaseService.getHiddenFolder("sequenceViewProfiles", true);
    }
    /**
     * Offers two choices: save as a named profile, or save as defaults. Outside document mode the
     * choice is hidden and fixed to profile, so only profiles can be saved there. Dialog option
     * values are restored first and saved at the end, so the last name and choice are remembered,
     * but only when the dialog is confirmed and the save does not fail.
     */
    private final GeneiousAction saveCurrentSettingsAction = new GeneiousAction("Save Current Settings...") {

        public void actionPerformed(ActionEvent e) {
            Options options = new Options(SequenceViewerControls.class);
            final Options.RadioOption actionOption = options.addRadioOption("action", "", new OptionValue[]{SAVE_AS_PROFILE, saveAsDefaultsOption}, SAVE_AS_PROFILE, Options.Alignment.VERTICAL_ALIGN);
            final Options.StringOption profileNameOption = options.addStringOption("profileName", "Profile Name:", "My Profile");
            if(storeInDocument) {
                actionOption.addDependent(SAVE_AS_PROFILE, profileNameOption, true);
            } else {
                actionOption.setVisible(false);
                actionOption.setValue(SAVE_AS_PROFILE);
            }

            options.restorePreferences();
            FileNameCheckAction saveProfileAction = new FileNameCheckAction(this, "OK", profileNameOption);

            Object action = Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{saveProfileAction, Dialogs.CANCEL}, "Save Current Settings", viewerManager.getDialogOwner()), options.getPanel());
            if(action == saveProfileAction) {
                // Identity comparison with the shared static value picks the branch; the other
                // value means save as defaults.
                if(actionOption.getValue() == SAVE_AS_PROFILE) {
                    // The profile XML is named with the split or non-split view suffix.
                    Element viewXml = valuesToXML(SequenceViewerManager.getViewSuffix(viewerManager.isInSplitView()));
                    final String profileName = (String) profileNameOption.getValue();
                    try {
                        WritableDatabaseService service = getProfileService();
                        String replaceAction = "Replace Profile";
                        try {
                            // Tests whether the profile exists. If the lookup succeeds, the user
                            // is asked whether to replace it. If the lookup throws
                            // DatabaseServiceException, the profile is treated as new and added.
                            // Cancelling the replace prompt leaves the stored profile unchanged.
                            service.getHiddenElement(profileName, ProgressListener.EMPTY);
                            action = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{replaceAction, "Cancel"},
                                    "Profile Already Exists", viewerManager.getDialogOwner(), Dialogs.DialogIcon.QUESTION),
                                    "A profile named "+profileName+" already exists.");
                            if(replaceAction.equals(action)){
                                service.updateHiddenElement(profileName, viewXml, ProgressListener.EMPTY);
                            }
                        }
                        catch (DatabaseServiceException e1) {
                            // If adding fails, the exception goes to the outer catch, which
                            // reports it.
                            service.addHiddenElement(profileName, viewXml, ProgressListener.EMPTY);
                        }
                    }
                    catch (DatabaseServiceException e1) {
                        ErrorUtilities.reportError("Failed to save profile", e1);
                        // Returning here skips both the menu refresh and saving the dialog's own
                        // option values.
                        return;
                    }
                    updateProfileMenu();
                } else {
                    savePreferences();
                }
                options.savePreferences();
            }
        }
    }.setProOnly(true);

    /**
     * Does nothing when headless. Otherwise it builds one action per stored profile name, each
     * loading that profile by its name. A divider and the delete action follow only when at least
     * one profile exists. For example, profiles A and B give A, B, a divider and Delete
     * Profile..., while no profiles give an empty submenu.
     */
    final void updateProfileMenu() {
        if(Utils.isHeadless()) {
            return;
        }
        // Loads the profile names in the background and then fills the submenu
        new Thread("Update sequence view profiles"){
            public void run() {
                final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                final WritableDatabaseService service = DatabaseServices.getWritableDatabaseService();
                // Without a writable service the thread returns and the submenu keeps its previous
                // actions.
                if(service == null) {
                    return;
                }
                try {
                    final WritableDatabaseService profileService = getProfileFolder(service);
                    for (final String profileName : profileService.getHiddenElementNames()) {
                        actions.add(new GeneiousAction(profileName) {
                            public void actionPerformed(ActionEvent e) {
                                loadProfile(this.getName());
                            }
                        });
                    }
                }
                catch (DatabaseServiceException e) {
                    // Errors are not reported while the service is shutting down. The menu is then
                    // filled with whatever was collected.
                    if(!service.hasShutdownOrStartedShuttingDown()) {
                        ErrorUtilities.reportError("Failed to load profiles", e);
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
     * Applies the stored profile XML to all options. A missing element is turned into a
     * DatabaseServiceException, so it is reported just like a lookup failure.
     */
    private void loadProfile(String selectedName) {
        try {
            Element element = getProfileService().getHiddenElement(selectedName, ProgressListener.EMPTY);
            if(element != null) {
                valuesFromXML(element);
            } else {
                throw new DatabaseServiceException("Element " + selectedName+" does not exist", false);
            }
        } catch (DatabaseServiceException e) {
            ErrorUtilities.reportError("Failed to load profile", e);
        }
    }

    /**
     * Builds a second SequenceViewer on the same documents and edits its controls, not this
     * viewer's. They are reset to defaults, saved preferences are applied on top, and the
     * statistics section is removed. Choosing Save as Defaults writes that viewer's preferences,
     * so the open viewer's settings stay as they were.
     */
    private final GeneiousAction editDefaultsAction = new GeneiousAction("Edit Defaults...") {

        public void actionPerformed(ActionEvent e) {
            final SequenceViewer sequenceViewer = new SequenceViewer(viewerManager.getDocuments(), viewerManager.selectionSource, null, null, null);
            final SequenceViewerPanel sequenceViewerPanel = (SequenceViewerPanel)sequenceViewer.getComponent();
            SequenceViewerControls sequenceViewerControls = sequenceViewerPanel.getManager().controls;
            sequenceViewerControls.restoreDefaults();
            sequenceViewerControls.restorePreferences(null, true);
            sequenceViewerControls.expandableOptions.removeSection(SequenceViewerControls.STATISTICS_KEY);
            JPanel mainPanel = sequenceViewerControls.expandableOptions.getMainPanel();
            // The options panel scrolls only vertically. It is sized 30 pixels wider than the
            // container's preferred width and 500 pixels high.
            JScrollPane scrollPane = new JScrollPane(mainPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setPreferredSize(new Dimension(sequenceViewerControls.expandableOptions.getPreferredSize().width + 30, 500));
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setBorder(null);

            JPanel panel = new JPanel(new BorderLayout(0, 5));
            panel.add(scrollPane, BorderLayout.CENTER);
            panel.add(new JLabel("<html>Defaults for <b>" + descriptor.getPluralDescription() + "</b>:"), BorderLayout.NORTH);
            final String saveDefaultsAction = "Save as Defaults";
            final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{saveDefaultsAction, "Cancel"}, "Edit Defaults");
            dialogOptions.setMaxHeight(2000);
            dialogOptions.setMaxWidth(2000);
            Object action = Dialogs.showDialog(dialogOptions, panel);
            if(saveDefaultsAction.equals(action)){
                sequenceViewerControls.savePreferences();
            }
        }
    };

    /**
     * The annotations section is always visible. Its header box is bound to showAnnotationsOption,
     * and the index passed in lets a rebuild put the section back in its old place.
     */
    private void addAnnotationsSection(final int index) {
        final AbstractExpandableOptions.Section annotationsSection = new AbstractExpandableOptions.Section(SequenceViewerControls.ANNOTATIONS_KEY, "Annotations and Tracks", SequenceViewerActions.annotationIcons, createCheckBox("Annotations", annotationOptions.showAnnotationsOption));
        annotationsSection.setAlwaysVisible(true);
        expandableOptions.addSection(annotationsSection, annotationOptions, false, index);
        annotationOptions.setExpandable(expandableOptions);
    }

    /**
     * The graphs header box is bound to graphOptions.showGraphs. This method uses whichever
     * instance the graphOptions field currently holds.
     */
    private void addGraphsSection(final int index) {
        final Icons icons = IconUtilities.getIcons("graph16.png", "graph24.png", "graph32.png", "graph48.png", "graph64.png");
        final AbstractExpandableOptions.Section graphsSection = new AbstractExpandableOptions.Section(SequenceViewerControls.GRAPHS_KEY, "Graphs", icons, createCheckBox("Graphs", graphOptions.showGraphs));
        expandableOptions.addSection(graphsSection, graphOptions, false, index);
    }

    /**
     * Records the expansion state and the section's index, copies the values through XML, builds a
     * new group from the old one, restores the values and adds the section back at the same index.
     * If no graphs remain, the section is removed and not added back.
     */
    public void rebuildGraphOptions() {
        boolean isExpanded = expandableOptions.isExpanded(GRAPHS_KEY);
        final int index = expandableOptions.removeSection(GRAPHS_KEY);
        Element xml = graphOptions.valuesToXML("tmp");
        graphOptions = new SequenceViewerGraphOptions(graphOptions);
        graphOptions.valuesFromXML(xml);
        graphOptions.updateGraphOptions();
        graphOptions.initializeComponents();

        if (!viewerManager.graphManager.getGraphs().isEmpty()) {
            addGraphsSection(index);
            expandSectionIfNeeded(isExpanded, GRAPHS_KEY);
        }
    }

    /**
     * Genome views only. The sequence selector combo goes into the common actions panel in split
     * view, sized to the combo's preferred size. Otherwise it goes first in the box, followed by a
     * 4-pixel strut. The zoom slider and go-to button follow.
     */
    private Component createPanelAboveZoom(ZoomPanel zoomPanel) {
        if (!descriptor.isGenome)
            return null;

        final Box box = Box.createHorizontalBox();
        box.setBorder(new EmptyBorder(4, 2, 0, 2));
        GComboBox sequenceSelectorCombo = sequenceSelector.getComboBox();
        if (sequenceSelectorCombo != null) {
            if (viewerManager.isInSplitView()) {
                JPanel afterFieldsComp = viewerManager.viewerActions.commonActions.getPanel();
                Dimension preferredSize = sequenceSelectorCombo.getPreferredSize();
                afterFieldsComp.setSize(preferredSize);
                afterFieldsComp.setPreferredSize(preferredSize);
                afterFieldsComp.setMaximumSize(preferredSize);
                afterFieldsComp.add(sequenceSelectorCombo, BorderLayout.CENTER);
            }
            else {
                box.add(sequenceSelectorCombo);
                box.add(Box.createHorizontalStrut(4));
            }

        }


        final GButton goToResiduePositionsButton = new GButton(IconUtilities.getIcons("goto16.png", "goto24.png", "goto32.png", "goto48.png", "goto64.png").getIcon16());
        final Insets insets;
        // Large-margin platforms get a taller button margin (8, 8, 7, 8) instead of (2, 4, 2, 4).
        if(GuiUtils.useLargeButtonMargins()) {
            insets = new Insets(8, 8, 7, 8);
        } else {
            insets = new Insets(2, 4, 2, 4);
        }
        goToResiduePositionsButton.setMargin(insets);
        goToResiduePositionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                viewerManager.viewerActions.getGoToResidueAction().actionPerformed(event);
            }
        });
        goToResiduePositionsButton.setToolTipText("Jump to a specific position in a sequence.");



        final JSlider zoomSlider = zoomPanel.getZoomSlider();
        // Keeps the slider's preferred height but sets its preferred width to 30 pixels, so it
        // fits in the row.
        zoomSlider.setPreferredSize(new Dimension(30, zoomSlider.getPreferredSize().height));
        zoomSlider.setToolTipText("Zoom in or out");

        box.add(zoomSlider);
        box.add(goToResiduePositionsButton);

        return box;
    }

    /**
     * Every zoom change refreshes the viewer state, moves focus back to the sequence view unless
     * an annotation option has focus, and passes the new level to the zoom controller.
     */
    private ZoomPanel createZoomPanel() {
        final ZoomPanel zoomPanel = new ZoomPanel(true, true, true, 5);
        zoomPanel.addZoomToSelectionActionListener(viewerManager.viewerActions.zoomToSelectionAction);
        zoomPanel.addKeyStrokesToTooltips(SequenceViewerActions.zoomInOptions.getShortcut(), SequenceViewerActions.zoomOutOptions.getShortcut(), SequenceViewerActions.zoomToSelectionOptions.getShortcut(),SequenceViewerActions.zoomIn100Options.getShortcut(),SequenceViewerActions.zoomOutFullOptions.getShortcut());
        zoomPanel.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent event) {
                viewerManager.stateManager.refresh();
                if(!viewerManager.controls.annotationOptions.hasFocusedComponent()) {
                    viewerManager.sequenceViewPanel.requestFocusInWindow();
                }

                // Positions stay null unless the event is a fit-to-screen request and
                // fit-to-screen is available. In that case both positions are Location(0, 0).
                SequenceViewerZoom.Positions positions = null;
                final double zoomLevel;
                if((Object)event instanceof ZoomChangeEvent) {
                    ZoomChangeEvent zoomChangeEvent = (ZoomChangeEvent)(Object)event;
                    if(zoomChangeEvent.isFitToScreen()) {
                        if(viewerManager.zoomSettings.isFitToScreenAvailable()) {
                            positions = new SequenceViewerZoom.Positions(new SequenceViewerLocations.Location(0, 0), new SequenceViewerLocations.Location(0, 0));
                        }
                    }
                    zoomLevel = zoomChangeEvent.getZoomLevel();
                }
                else {
                    zoomLevel = zoomPanel.getZoomLevel();
                }
                viewerManager.zoomController.setZoom(zoomLevel, positions);
            }
        });
        // Registered with the controller, and updateFitToScreenButton reads it back from there.
        viewerManager.zoomController.setZoomPanel(zoomPanel);
        return zoomPanel;
    }

    /**
     * Enables the forced fit-to-screen button only when fit-to-screen is available and the view is
     * scrolled right. For example, a visible rectangle with x = 0 leaves the button disabled, and
     * x = 120 enables it.
     */
    public void updateFitToScreenButton() {
        boolean isFirstAminoAcidScrolledToLeft = false;
        if(viewerManager.zoomSettings.isFitToScreenAvailable()) {
            if(viewerManager.sequenceViewPanel.getVisibleRect().x > 0) {
                isFirstAminoAcidScrolledToLeft = true;
            }
        }
        viewerManager.zoomController.getZoomPanel().setForceFitToScreenButtonEnabled(isFirstAminoAcidScrolledToLeft);
    }

    /**
     * Created lazily on the first repopulate request and reused for every later request.
     */
    private AnnotationRepaintScheduler repaintScheduler;

    /**
     * Requests a rebuild through the scheduler; the rebuild itself runs in repaint. While the
     * annotation group is not empty, the repaint callback saves settings, builds a new group from
     * the old one, puts its section back at the same index and expansion, re-registers it as a
     * child, and restores settings. Generator options are refreshed in every case.
     */
    public void repopulateAnnotationOptions() {
        if (repaintScheduler == null) {
            repaintScheduler = new AnnotationRepaintScheduler(viewerManager.annotationEvents.getEventSource()) {
                @Override
                public void repaint() {
                    DebugLog.debug("consider repopulateAnnotationOptionsNow");
                    if (!annotationOptions.isEmpty()) {
                        DebugLog.debug("do repopulateAnnotationOptionsNow");
                        // Settings are saved before the swap so that restoreSettings can put the
                        // current values into the new group.
                        prepareForRebuild();
                        saveSettings();
                        annotationOptions = new SequenceViewerAnnotationOptions(annotationOptions);
                        annotationOptions.initializeComponents();
                        final boolean isExpanded = expandableOptions.isExpanded(ANNOTATIONS_KEY);
                        final int index = expandableOptions.removeSection(ANNOTATIONS_KEY);
                        addAnnotationsSection(index);
                        expandSectionIfNeeded(isExpanded, ANNOTATIONS_KEY);
                        // The old child is removed before the new one is added under the same key.
                        OptionsAccessor.removeChildOptions(SequenceViewerControls.this, SequenceViewerControls.ANNOTATIONS_KEY);
                        addChildOptions(SequenceViewerControls.ANNOTATIONS_KEY, null, null, annotationOptions);
                        // Throws IllegalStateException if a restore is already running, because
                        // the rebuilding flag is still set.
                        restoreSettings();
                        viewerManager.refreshSequenceView();
                        getPanel().validate();
                    }
                    predictOptions.refreshGeneratorOptions();
                    restrictionOptions.refreshGeneratorOptions();
                    DebugLog.debug("finished repopulateAnnotationOptionsNow");
                }
            };
        }
        repaintScheduler.schedule();
    }

    /**
     * Sets the provider's colour first, then asserts it is on the Swing thread. If a child option
     * exists for the provider's name, its colour option is updated with the RGB int value.
     */
    public void setAnnotationTypeColor(String annotationType, Color color) {
        final AnnotationOptionsProvider provider = viewerManager.annotationProviders.getProvider(annotationType);
        final String optionName = provider.name;
        provider.setColor(color);
        Utils.assertIsSwingThread();

        AnnotationTypeOptions annotationOptions = ((AnnotationTypeOptions) this.annotationOptions.getChildOptions().get(SequenceViewerAnnotationOptions.getKeyFor(optionName)));
        if (annotationOptions != null) {
            annotationOptions.colorOption.setValue(color.getRGB());
        }
    }


    /**
     * Does nothing if no repopulation has ever been requested.
     */
    public void cancelAnnotationOptionsRepopulation() {
        if (repaintScheduler != null) {
            repaintScheduler.cancel();
        }
    }

    /**
     * Used for both the graphs and annotations sections, whatever key is passed as graphsKey. Tab
     * containers use _setExpanded instead of setExpanded.
     */
    private void expandSectionIfNeeded(boolean isExpanded, final String graphsKey) {
        if(isExpanded) {
            if(expandableOptions instanceof TabExpandableOptions) {
                ((TabExpandableOptions)expandableOptions)._setExpanded(graphsKey, true);
            } else {
                expandableOptions.setExpanded(graphsKey, true, true);
            }
        }
    }

    /**
     * Gives 3 pixels of padding at the top and 5 on the other sides.
     */
    public static void setStandardBorder(JComponent panel) {
        panel.setBorder(new EmptyBorder(3, 5, 5, 5));
    }
    /**
     * Set only while restoreSettings runs. It guards against re-entry, and isRebuilding exposes
     * it.
     */
    private boolean rebuilding = false;
    private long lastConstructionTime;

    public boolean isRebuilding() {
        return rebuilding;
    }

    /**
     * Sub-viewers skip the settings store but still refresh colours, graphs and display. Outside
     * document mode, only display settings and the live-annotator and restriction-site XML are
     * read, followed by preferences. In document mode, preferences are applied first, then the
     * full stored XML, then annotation options from the split-independent node.
     */
    public void restoreSettings() {
        if (rebuilding)
            throw new IllegalStateException();

        rebuilding = true;

        if(!viewerManager.isSubViewer()) {
            Element element = viewerManager.settingsStore.getElement(getPreferenceNodeName());
            if(!storeInDocument && element != null) {
                displayOptions.fromSettingsXml(element);
                Element liveAnnotatorsXml = element.getChild("liveAnnotators");
                if(liveAnnotatorsXml != null) {
                    predictOptions.valuesFromXML(liveAnnotatorsXml);
                }
                Element restrictionSitesXML = element.getChild("restrictionSites");
                if(restrictionSitesXML != null) {
                    restrictionOptions.valuesFromXML(restrictionSitesXML);
                }
            }
            restorePreferences(getPreferenceNodeName(), true);
            if(storeInDocument) {
                if (element != null) {
                    valuesFromXML(element);
                }

                // Uses the node without split differences, the same node saveSettings writes
                // annotation options to.
                element = viewerManager.settingsStore.getElement(buildPreferenceNodeName(false));
                if (element != null) {
                    // While the annotation XML is applied, the save-value flag of
                    // showAnnotationsOption is turned off, and its previous value is put back
                    // afterwards.
                    boolean shouldSave = annotationOptions.showAnnotationsOption.shouldSaveValue();
                    annotationOptions.showAnnotationsOption.setShouldSaveValue(false);
                    annotationOptions.valuesFromXML(element.getChild(ANNOTATION_OPTIONS_KEY));
                    annotationOptions.showAnnotationsOption.setShouldSaveValue(shouldSave);
                }
            }
        }
        colorOptions.updateColors();
        graphOptions.updateGraphOptions();
        displayOptions.updateAfterRestore();

        rebuilding = false;
    }

    /**
     * Applies the stored SequenceViewerState. When tryNotToDestroyResults is true and a session is
     * loading, the first setState, the display refresh and the track set are skipped. The display
     * state and the second setState still run. With no stored element, the state is cleared under
     * the same condition.
     */
    public void restoreViewerState(boolean tryNotToDestroyResults) {
        if(viewerManager.isSubViewer()) {
            return;
        }
        Element element = viewerManager.settingsStore.getElement(getPreferenceNodeName());
        if(element != null) {
            Element stateElement = element.getChild("SequenceViewerState");
            if (stateElement != null) {
                try {
                    SequenceViewerState state = new SequenceViewerState(stateElement);
                    if (!tryNotToDestroyResults || !viewerManager.sessionState.isLoading()) {
                        viewerManager.stateManager.setState(state);
                        viewerManager.documentView.refreshDisplay();
                        TrackSet.applyTo(state, viewerManager);
                    }
                    state.getDisplayState().apply(viewerManager);
                    viewerManager.stateManager.setState(state, true);
                } catch (XMLSerializationException e) {
                    // an unreadable saved state is ignored
                }
            }
        } else {
            if(!tryNotToDestroyResults || !viewerManager.sessionState.isLoading()) {
                viewerManager.stateManager.setState((SequenceViewerState)null);
                TrackSet.applyTo((SequenceViewerState)null, viewerManager);
            }
        }
    }

    /**
     * Stores the node before restoring, because both restore methods build their keys from it.
     */
    public void initialisePreferenceNode(String node, boolean defaultCollapsed) {
        this.preferenceNode = node;
        expandableOptions.setDefaultCollapsed(defaultCollapsed);
        expandableOptions.setPreferenceNode(node);
        restoreSettings();
        restoreViewerState(true);
    }

    /**
     * Also calls storeSettings on the annotation group, which saveSettings alone does not.
     */
    public void saveAllSettings() {
        saveSettings();
        annotationOptions.storeSettings();
    }

    /**
     * Does nothing for sub-viewers. In document mode it writes the full option XML plus expansion
     * state, viewer state and query-centric options, then the annotation options under the
     * split-independent node. Otherwise it writes the viewer state, the display settings and the
     * live-annotator and restriction-site XML, and adds each part only when it is not null.
     */
    public void saveSettings() {
        if(viewerManager.isSubViewer()) {
            return;
        }
        SequenceViewerState state = SequenceViewerState.fromManager(viewerManager);
        if(storeInDocument) {
            Element element = valuesToXML(getSettingsElementName());
            element.addContent(expandableOptions.stateToXml(EXPANDABLE_OPTIONS_KEY));
            element.addContent(state.toXML());
            element.addContent(viewerManager.queryCentricOptions.valuesToXML("queryCentricOptions"));
            // The element is named with the view suffix but stored under the plain node name,
            // which is the key restoreSettings reads.
            viewerManager.settingsStore.putElement(element, getPreferenceNodeName());

            element = new Element("perDocumentPrefsIgnoringSplitLocation");
            element.addContent(annotationOptions.valuesToXML(ANNOTATION_OPTIONS_KEY));
            viewerManager.settingsStore.putElement(element, buildPreferenceNodeName(false));
        } else {
            Element element = new Element(getSettingsElementName());
            element.addContent(state.toXML());
            Element displayOptionsXml = displayOptions.toSettingsXml();
            if(displayOptionsXml != null) {
                element.addContent(displayOptionsXml);
            }
            Element liveAnnotatorsXml = predictOptions.valuesToXML(Geneious.getMajorVersion(), "liveAnnotators", true);
            if(liveAnnotatorsXml != null) {
                element.addContent(liveAnnotatorsXml);
            }

            Element restrictionSitesXML = restrictionOptions.valuesToXML(Geneious.getMajorVersion(), "restrictionSites", true);
            if(restrictionSitesXML != null) {
                element.addContent(restrictionSitesXML);
            }

            viewerManager.settingsStore.putElement(element, getPreferenceNodeName());
        }
    }

    /**
     * The node name followed by the split or non-split view suffix.
     */
    private String getSettingsElementName() {
        return getPreferenceNodeName() + SequenceViewerManager.getViewSuffix(viewerManager.isInSplitView());
    }

    public void setOptionsCollapsed(boolean collapsed) {
        expandableOptions.setCollapsed(collapsed);
    }

    public void updateAnnotationGeneratorResults() {
        predictOptions.updateGeneratorResults();
        restrictionOptions.updateGeneratorResults();
    }

    public String getPreferenceNodeName() {
        return buildPreferenceNodeName(true);
    }

    /**
     * Sub-viewers always get the same name. Otherwise it uses the stored node, or
     * "ignoreSplitLocation" when includeSplitDifferences is false. Split views add the
     * "annotations_" prefix, and viewing one sequence from a list adds a suffix. For example, node
     * X in split view at list index 2 gives "annotations_X_viewingOneSequenceInList". Passing
     * false outside split view at index -1 gives "ignoreSplitLocation".
     */
    public String buildPreferenceNodeName(boolean includeSplitDifferences) {
        if(viewerManager.isSubViewer()) {
            return "SubViewer_";
        }
        String prefsNode = includeSplitDifferences ? preferenceNode : "ignoreSplitLocation";
        if(viewerManager.isInSplitView()) {
            prefsNode = "annotations_" + prefsNode;
        }

        if(viewerManager.getSequenceIndexInList() >= 0) {
            prefsNode += "_viewingOneSequenceInList";
        }
        return prefsNode;
    }

    /**
     * Counts calls that arrive within 1000 ms of lastConstructionTime.
     */
    private long count = 0;

    /**
     * lastConstructionTime changes only after a quiet gap of at least 1000 ms, so the window is
     * measured from the first call of a burst. For example, after a reset, six more calls within a
     * second reach count 6 and log a warning, and the 21st raises IllegalStateException.
     */
    public void assertNotReconstructingAnnotationOptionsTooRapidly(String where) {
        DebugLog.debug("assertNotReconstructingAnnotationOptionsTooRapidly: " + where);

        if((SystemUtilities.milliTime() - lastConstructionTime) < 1000) {
            count++;
            if(count > 5) {
                DebugLog.warning("SequenceViewerAnnotationOptions are being constructed more rapidly than expected. Count=" + count + " If you are receiving this message repeatedly then talk to someone in the sequence view team (the options have gone in to an infinite loop): " + where);
            }
            if(count > 20) {
                throw new IllegalStateException("SequenceViewerAnnotationOptions are being constructed more rapidly than expected. lastConstruction" + lastConstructionTime + " SystemUtilities.milliTime()=" + SystemUtilities.milliTime() + ": " + where);
            }
        } else {
            lastConstructionTime = SystemUtilities.milliTime();
            count = 0;
        }
    }

    /**
     * The null check allows calls before initializeComponents has created the container.
     */
    public void setSectionBusy(final String sectionId, final boolean busy) {
        if(expandableOptions != null) {
            expandableOptions.setBusy(sectionId, busy);
        }
    }

    /**
     * Only stored and returned by the two methods below.
     */
    private boolean active = true;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
