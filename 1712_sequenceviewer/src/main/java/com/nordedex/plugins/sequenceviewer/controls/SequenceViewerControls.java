/*
 * Builds and coordinates a sequence viewer's options side panel. The constructor creates the child
 * option groups and registers seven of them as child options. markInitialized then arranges the
 * groups into collapsible sections, a zoom bar and an Options menu, so it must run before
 * createPanel or any method that uses sectionOptions. Settings are read by loadViewState and
 * loadViewerState and written by saveViewState, under keys from buildSettingsKey, with a different
 * XML layout when the modern UI flag is set. Named profiles are hidden elements in a hidden folder
 * of the default database, and their menu is filled on a background thread.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.privateapi.DatabaseServiceProvider;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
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
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPanel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerSequenceSelector;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActionsHandler;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.graphics.DeferredAction;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * The controls/options for a Sequence Viewer.
 * 
 */
public final class SequenceViewerControls extends AbstractSequenceViewerOptions {
    /**
     * Set once by the constructor, which also stores this instance in manager.controls so the
     * manager can reach these controls while the child groups below are still being built.
     */
    SequenceViewerManager viewerManager;
    /**
     * Static, so every instance sees the same value; when true, the tabbed layout built in
     * markInitialized is given 0 as its height argument instead of the computed available height.
     */
    public static boolean useFirstTab = false;

    /**
     * Null until markInitialized runs; it then holds an ExpandableOptions or a
     * TabExpandableOptions depending on GuiUtils.useExpandableOptions(). setBusy checks for null,
     * but the other methods that use it expect markInitialized to have run.
     */
    public AbstractExpandableOptions sectionOptions;

    public SequenceViewerAnnotationOptions annotationOptions;

    /**
     * Gets every annotation generator from the tree selection except the restriction site
     * generator, which goes to restrictionOptions instead.
     */
    public SequenceViewerAnnotationGeneratorOptions liveAnnotatorOptions;

    /**
     * Holds at most one generator: the restriction site generator, when the tree selection offers
     * it.
     */
    public SequenceViewerAnnotationGeneratorOptions restrictionOptions;

    public SequenceViewerGraphOptions graphOptions;

    public SequenceViewDisplayOptions displayOptions;

    public SequenceViewerConsensusOptions consensusOptions;

    public SequenceViewerHighlightingOptions highlightingOptions;

    /**
     * Only created when the manager reports more than one alignment; otherwise it stays null and
     * general options receive null for it.
     */
    public SequenceViewerAlignmentListOptions alignmentListOptions;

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
     * Static because its text is fixed; saveAsDefaultsOption is per instance because its label
     * includes the descriptor's description and is built at the end of the constructor.
     */
    static final OptionValue saveAsProfileOption = new OptionValue("saveAsProfile", "Save the current settings as a profile", "Saves the current settings so that they can be applied to other documents");
    final OptionValue saveAsDefaultsOption;
    private final SequenceViewerDescriptor viewerInfo;
    /**
     * These keys serve both as child option names and as section keys, so a section can be removed
     * and re-added under the same name as its options.
     */
    public static final String graphsKey = "graphs";
    public static final String annotationsKey = "annotations";
    public static final String displayKey = "display";
    public static final String statisticsKey = "statistics";
    public static final String annotatePredictKey = "annotatePredict";
    public static final String restrictionKey = "restriction";
    /**
     * Name of the annotation options element inside the preferences stored under
     * buildSettingsKey(false); written by saveViewState and read by loadViewState in the modern
     * UI.
     */
    private static final String annotationOptionsKey = "annotationOptions";
    /**
     * Name of the element holding section expand and collapse state inside the per-document
     * preferences in the modern UI; written by saveViewState and read by markInitialized.
     */
    private static final String expandableOptionsKey = "expandableOptions";

    /**
     * Read once when the instance is created, and used throughout to choose between the two UI
     * layouts and their two preference formats.
     */
    final boolean isModernUi = GuiUtils.isModernUi();

    public static final int defaultSpacing = 15;


    /**
     * The groups are built in dependency order, because later constructors take earlier groups as
     * arguments: colors go to general and highlighting, layout and general go to properties, and
     * properties, consensus and highlighting go to display.
     */
    public SequenceViewerControls(final SequenceViewerDescriptor info, SequenceViewerManager manager) {
        super(info, manager);
        this.viewerInfo = info;
        setHorizontallyCompact(false);
        setVerticallyCompact(false);            
        this.viewerManager = manager;
        // Set before the child groups are created, so the manager already refers to this instance
        // while they are constructed.
        manager.controls = this;

        List<?> alignments2 = manager.getAlignments2();
        if (alignments2 != null && alignments2.size() > 1) {
            alignmentListOptions = new SequenceViewerAlignmentListOptions(manager);
        }
        colorOptions = new SequenceViewerColorOptions(info, manager, manager.colors, info.protein);

        generalOptions = new SequenceViewerGeneralOptions(info, manager, this, alignmentListOptions);

        layoutOptions = new SequenceViewerLayoutOptions(info, manager);

        propertiesOptions = new SequenceViewerPropertiesOptions(info, manager, layoutOptions, generalOptions);

        annotationOptions = new SequenceViewerAnnotationOptions(info, manager);

        sequenceSelector = new SequenceViewerSequenceSelector(manager);

        // The returned list is changed in place by the removeAll call below.
        List<SequenceAnnotationGenerator> batchAnnotateGenerators = manager.treeSelection.getAnnotationGenerators();

        List<SequenceAnnotationGenerator> restrictionGenerators = new ArrayList<SequenceAnnotationGenerator>();
        // The loop stops at the first generator with the restriction site id, so
        // restrictionGenerators ends up with zero or one entry; removeAll then drops every equal
        // entry from the batch list.
        for(SequenceAnnotationGenerator generator : batchAnnotateGenerators) {
            if(generator.getUniqueId().equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator")) {
                restrictionGenerators.add(generator);
                break;
            }
        }
        batchAnnotateGenerators.removeAll(restrictionGenerators);

        liveAnnotatorOptions = new SequenceViewerAnnotationGeneratorOptions(info, manager, batchAnnotateGenerators, annotatePredictKey);
        restrictionOptions = new SequenceViewerAnnotationGeneratorOptions(info, manager, restrictionGenerators, restrictionKey);

        generalAnnotationOptions = new SequenceViewerGeneralAnnotationOptions(info, manager);
        
        sizeAndFontOptions = new SequenceViewerSizeAndFontOptions(info, manager);

        advancedOptions = new SequenceViewerAdvancedOptions(info, manager, layoutOptions, propertiesOptions, generalAnnotationOptions, sizeAndFontOptions);


        consensusOptions = new SequenceViewerConsensusOptions(info, manager);
        highlightingOptions = new SequenceViewerHighlightingOptions(info, manager, colorOptions);

        statisticsControls = new SequenceViewerStatisticsControls(manager);
        displayOptions = new SequenceViewDisplayOptions(info, manager, propertiesOptions, layoutOptions, consensusOptions, highlightingOptions);

        graphOptions = new SequenceViewerGraphOptions(info, manager, propertiesOptions);

        // Any change to the layout options calls updateChildren, so the child groups that depend
        // on layout are refreshed.
        layoutOptions.addListener(new SimpleListener() {
            public void objectChanged() {
                updateChildren();
            }
        });

        // Only these seven groups become child options of this object, so only they are reached
        // through it as children; most of the other groups built above are passed into these as
        // constructor arguments.
        addChildOptions("general", null, null, (Options)generalOptions);
        addChildOptions(graphsKey, null, null, (Options)graphOptions);
        addChildOptions(annotationsKey, null, null, (Options)annotationOptions);
        addChildOptions("advanced", null, null, (Options)advancedOptions);
        addChildOptions(annotatePredictKey, null, null, (Options)liveAnnotatorOptions);
        addChildOptions(restrictionKey, null, null, (Options)restrictionOptions);
        addChildOptions(displayKey, null, null, (Options)displayOptions);
    
        saveAsDefaultsOption = new OptionValue("saveAsDefaults", "Save current settings as the default for new " + info.getPluralDescription(), "Saves the current settings so that they are used whenever you view " + info.getDescription() + " for the first time."); 
    }

    /**
     * Delegates to onOptionsChanged, letting outside callers trigger the same update the options
     * framework uses.
     */
    public void refreshOptions() {
        onOptionsChanged();
    }

    /**
     * Builds the section container after construction. Sections are added at position -1 in this
     * order: general, display variants, graphs when any exist, annotations, live annotate when it
     * has generators, restriction analysis when it has a generator, advanced and statistics.
     * Stored collapse state is then restored.
     */
    @Override
    public void markInitialized() {
        super.markInitialized();
        if(GuiUtils.useExpandableOptions()) {
            // In the modern UI the expandable container gets null; otherwise it gets the class of
            // the manager's statistics object.
            sectionOptions = new ExpandableOptions(isModernUi ? null : viewerManager.viewerStatistics.getClass());
        }
        else {
            // The tabbed height depends on the viewer kind, tested in this order: a contig uses
            // panelHeight even if it is also an alignment, a nucleotide alignment uses rowHeight,
            // any other alignment uses scrollBarHeight, and every other viewer uses toolBarHeight.
            // buttonHeight is then subtracted.
            int height;

            if(viewerManager.isContig()) {
                height = PlatformSizes.panelHeight;
            }
            else if(viewerManager.isAlignment()) {
                if(viewerManager.isNucleotide()) {
                    height = PlatformSizes.rowHeight;
                }
                else {
                    height = PlatformSizes.scrollBarHeight;
                }
            }
            else  {
                height = PlatformSizes.toolBarHeight;
            }
            int availableHeight = height - PlatformSizes.buttonHeight;

            // Outside the modern UI the container is named "SequenceView" plus the descriptor's
            // type name.
            sectionOptions = new TabExpandableOptions(isModernUi ? null : "SequenceView"+viewerInfo.getTypeName(), true, useFirstTab ? 0 : availableHeight);
        }


        // Create options actions
        final List<GeneiousAction> optionActions = new ArrayList<GeneiousAction>();
        // The menu holds Reset to Defaults, then Edit Defaults in the modern UI only, a divider,
        // the Load Profile submenu and Save Current Settings.
        optionActions.add(resetDefaultsAction);

        if (isModernUi) {
            optionActions.add(editDefaultsAction);
        }

        optionActions.add(new GeneiousAction.Divider());

        optionActions.add(loadProfileMenu);
        // The Load Profile submenu starts empty and is filled later by the background thread this
        // starts.
        refreshProfileMenu();
        
        optionActions.add(saveSettingsAction);

        GeneiousAction.SubMenu optionsAction = new GeneiousAction.SubMenu(
                new GeneiousActionOptions("Options", "Options", IconUtilities.getIcons("grayCog16.png")), optionActions);
        sectionOptions.setOptionsAction(optionsAction);



        // createZoomPanel also registers the panel with viewerManager.zoom, so it must be created
        // before the zoom bar that reads its slider.
        ZoomPanel zoomPanel = createZoomPanel();
        sectionOptions.setZoomPanel(zoomPanel);

        // createZoomBar returns null unless the descriptor is for a genome, and in that case
        // nothing is placed above the zoom panel.
        Component zoomBar = createZoomBar(zoomPanel);
        if(zoomBar != null) {
            sectionOptions.setPanelAboveZoom(zoomBar);
        }

        // Called only for its side effect of building the properties panel; the returned panel is
        // not used here.
        propertiesOptions.getPanel();


        //-----general section----//
        if(GuiUtils.useExpandableOptions()) {
            // In expandable mode general options get no section of their own: their panel is
            // built, and the alignment list panel (when present) and the color panel are added as
            // plain options instead.
            generalOptions.getPanel();

            if(alignmentListOptions != null) {
                ((ExpandableOptions)sectionOptions).addOption(alignmentListOptions.getPanel());  
            }

            ((ExpandableOptions)sectionOptions).addOption(colorOptions.getPanel());
        }
        else {
            // In tabbed mode general options become the first section, with a home icon.
            AbstractExpandableOptions.Section section = new AbstractExpandableOptions.Section("general", "General", IconUtilities.getIcons("home16.png"));
            sectionOptions.addSection(section, generalOptions, true, -1);
        }

        if(GuiUtils.useExpandableOptions()) {
            // Only alignments get the Consensus & Highlighting section. Its header holds two check
            // boxes mirroring the consensus and highlighting options, and its body stacks both
            // panels with a gap between them.
            if(viewerManager.isAlignment()) {
                displayOptions.getPanel();
                
                JPanel panel = new GPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                // Each header check box stays in step with its option both ways and follows the
                // enabled state of the option's own check box; see createLinkedCheckBox.
                panel.add(createCheckBox("Consensus  & ", consensusOptions.consensusOption));
                panel.add(createCheckBox("Highlighting", highlightingOptions.highlightingOption));          
            
                AbstractExpandableOptions.Section consensusSection = new AbstractExpandableOptions.Section("consensusHighlighting", "Consensus & Highlighting", null, panel);
                OptionsPanel optionsPanel = new OptionsPanel(false,false);
                optionsPanel.setHorizontallyCompact(true);  
                optionsPanel.setVerticalSpacing(0,0);
                optionsPanel.addSpanningComponent(consensusOptions.getPanel());
                optionsPanel.addGap();
                optionsPanel.addSpanningComponent(highlightingOptions.getPanel());

                // Gives the combined panel the same side-panel padding as other sections.
                applyPanelBorder(optionsPanel);

                sectionOptions.addSection(consensusSection, optionsPanel, false, -1);                
            }


            // Nucleotide viewers get a Complement & Translation section whose header mirrors the
            // two display options. The display options are then told which container and section
            // panel to expand.
            if(viewerManager.isNucleotide()) {
                JPanel panel = new GPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                panel.add(createCheckBox("Complement  & ", displayOptions.complementOption));
                panel.add(createCheckBox("Translation", displayOptions.translationOption));                   
                
                AbstractExpandableOptions.Section displaySection = new AbstractExpandableOptions.Section("complementTranslation", "Complement & Translation", null, panel);
                sectionOptions.addSection(displaySection, displayOptions, false, -1);


                displayOptions.setExpandedTarget(sectionOptions, displaySection.getSectionPanel());
            }

        }
        else {
            // In tabbed mode one Display section covers both cases and is added for alignments or
            // nucleotide viewers.
            if(viewerManager.isAlignment()  || viewerManager.isNucleotide()) {
                AbstractExpandableOptions.Section displaySection = new AbstractExpandableOptions.Section("display", "Display", IconUtilities.getIcons("monitor16.png"));
                displayOptions.setExpandedTarget(sectionOptions, displaySection.getSectionPanel());
                sectionOptions.addSection(displaySection, displayOptions, false, -1);
            }
        }

        //-----query Centric section ---//
        viewerManager.queryCentricControls.initializeOptions();
        // The graph section is only added when the manager already has graphs; reloadGraphOptions
        // can add it later once graphs appear.
        if(!viewerManager.graphs.getGraphs().isEmpty()) {
            addGraphSection(-1);
        }

        // The annotation section is added for every viewer, and its position can later be reused
        // by repopulateAnnotationOptions.
        addAnnotationSection(-1);

        // Skipped when the batch list was empty, for example when the only generator offered was
        // the restriction one.
        if(!liveAnnotatorOptions.hasNoGenerators()) {
            AbstractExpandableOptions.Section section = new AbstractExpandableOptions.Section(annotatePredictKey, "Live Annotate & Predict", IconUtilities.getIcons("annotatePredict16.png"));
            sectionOptions.addSection(section, liveAnnotatorOptions, false, -1);
            liveAnnotatorOptions.setExpandable(sectionOptions, section.getSectionPanel());
        }

        if(!restrictionOptions.hasNoGenerators()) {
            AbstractExpandableOptions.Section section = new AbstractExpandableOptions.Section(restrictionKey, "Restriction Analysis", IconUtilities.getIcons("cloning16.png"));
            sectionOptions.addSection(section, restrictionOptions, false, -1);
            restrictionOptions.setExpandable(sectionOptions, section.getSectionPanel());
        }

        //---advanced section----/
        AbstractExpandableOptions.Section section = new AbstractExpandableOptions.Section("advanced", "Advanced", IconUtilities.getIcons("cog16.png"));
        // Advanced and statistics come last, so later sections added at -1 would follow
        // statistics.
        sectionOptions.addSection(section, advancedOptions, false, -1);


        //----statistics section---//
        AbstractExpandableOptions.Section statsSection = new AbstractExpandableOptions.Section(statisticsKey, "Statistics", IconUtilities.getIcons("stats16.png"), statisticsControls.getTitleLabel());
        // The statistics header shows the controls' own title label next to the section name.
        sectionOptions.addSection(statsSection, statisticsControls, false, -1);


        //restoring collapse state
        if(!isModernUi) {
            // Outside the modern UI the expand state comes from the container's own stored
            // preferences.
            sectionOptions.loadPreferences();
        }
        else {
            // In the modern UI the expand state is read from the per-document preferences, from
            // the element saveViewState writes under expandableOptionsKey; with no such
            // preferences the sections keep their initial state.
            Element perDocumentPrefs = viewerManager.documentCollection.getPreferences(getSettingsKey());
            if(perDocumentPrefs != null) {
                Element expandableOptions = perDocumentPrefs.getChild(expandableOptionsKey);
                if(expandableOptions != null) {
                    sectionOptions.stateFromXml(expandableOptions);
                }
            }
        }

        // Only the tabbed container falls back to its default tabs, and only when no stored
        // preferences were applied.
        if(sectionOptions instanceof TabExpandableOptions) {
            ((TabExpandableOptions)sectionOptions).selectDefaultTabsIfPreferencesNotLoaded();
        }

        // Runs after every section exists, so annotation option creation and the sub-viewer
        // refresh see the finished panel.
        viewerManager.annotations.createOptions();
        viewerManager.subViewer.refresh();
    }

    /**
     * Makes a mirror check box that copies the option's enabled state and has no linked option.
     */
    static JCheckBox createCheckBox(final String name, final BooleanOption option) {
        return createLinkedCheckBox(name, option, true, null);
    }

    /**
     * Returns a new check box kept in step with a BooleanOption both ways. Option changes reset
     * the box, and a user click writes back to the option. Ticking it also sets linkedOption to
     * true first; unticking leaves the linked option alone.
     */
    static JCheckBox createLinkedCheckBox(final String name, final BooleanOption option, boolean copyEnabledState, final BooleanOption linkedOption) {
        final JCheckBox checkBox = new GCheckBox(name);
        checkBox.setSelected((Boolean)option.getValue());
        checkBox.setToolTipText(option.getDescription());

        if(copyEnabledState) {
            // The option's component must be a JCheckBox for the cast below to work. The listener
            // reacts to any property change and re-reads isEnabled, so enabling or disabling the
            // option's own box is copied here.
            checkBox.setEnabled(option.isEnabled());
            ((JCheckBox)option.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    checkBox.setEnabled(((JCheckBox)option.getComponent()).isEnabled());
                }
            });
        }

        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // The comparison skips redundant updates when the option already matches the box.
                if(checkBox.isSelected() != (Boolean)option.getValue()) {
                    checkBox.setSelected((Boolean)option.getValue());
                }
            }
        });

        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Acting only on a real difference stops echoes. For example, ticking an unticked
                // box whose option is false sets the linked option true, then the option true; the
                // option's listener then finds the box already selected and does nothing.
                if (checkBox.isSelected() != (Boolean)option.getValue()) {
                    if (checkBox.isSelected() && linkedOption != null) {
                        linkedOption.setValue(true);
                    }
                    option.setValue(checkBox.isSelected(), true);
                }
            }
        });

        return checkBox;
    }

    /**
     * The panel just wraps sectionOptions, so markInitialized must already have run. The vertical
     * glue in the south slot takes spare height below the sections.
     */
    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(true);

        panel.add(sectionOptions, BorderLayout.CENTER);

        panel.add(Box.createVerticalGlue(), BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Restores the options' defaults; in the modern UI it then also reapplies global preferences
     * with a null key.
     */
    private final GeneiousAction resetDefaultsAction = new GeneiousAction("Reset to Defaults") {
        public void actionPerformed(ActionEvent e) {
            restoreDefaults();
            if(isModernUi) {
                restorePreferences(null, true);
            }            
        }
    };


    /**
     * Lists profile names from the profile folder and asks which one to delete. A failure to list
     * or to delete reports the error and returns without refreshing the menu. Cancelling still
     * refreshes the menu. This action is only placed in the menu when at least one profile was
     * found.
     */
    private final GeneiousAction deleteProfileAction = new GeneiousAction("Delete Profile...") {
        public void actionPerformed(ActionEvent e) {
            String[] profiles;
            WritableDatabaseService service;
            try {
                service = getProfileService();
                profiles = service.getHiddenElementNames();
            }
            catch(DatabaseServiceException ex) {
                ErrorUtilities.reportError("Failed to load profiles", ex);
                return;
            }

            GComboBox profilesBox = new GComboBox(profiles);
            profilesBox.setPrototypeDisplayValue("Some long as profile name XD");
            OptionsPanel optionsPanel = new OptionsPanel(false, false);
            optionsPanel.addComponentWithLabel("Profile to delete:", profilesBox, false);
            String deleteProfile = "Delete Profile";
            if (deleteProfile.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {deleteProfile, "Cancel"}, deleteProfile, viewerManager.getViewComponent()), optionsPanel)))
            {
                String name = profilesBox.getSelectedItem().toString();
                try {
                    service.removeHiddenElement(name);
                } catch(DatabaseServiceException ex1) {
                    ErrorUtilities.reportError("Failed to delete profile", ex1);
                    return;
                }
            }

            refreshProfileMenu();
        }
    };
    /**
     * Starts with no entries; refreshProfileMenu swaps in one action per stored profile, plus a
     * divider and the delete action when there are any.
     */
    private final GeneiousAction.SubMenu loadProfileMenu = new GeneiousAction.SubMenu(
            new GeneiousActionOptions("Load Profile"),
            Collections.<GeneiousAction>emptyList());
    /**
     * Marked as pro-only when the action is created. The dialog chooses between saving a named
     * profile and saving defaults; outside the modern UI the choice is hidden and fixed to
     * profile, and the name field only depends on the radio in the modern UI.
     */
    private final GeneiousAction saveSettingsAction = new GeneiousAction("Save Current Settings...") {
        {
            setProOnly(true);
        }
        public void actionPerformed(ActionEvent e) {
            Options options = new Options(SequenceViewerControls.class);

            RadioOption action = options.addRadioOption("action", "", new OptionValue[] {
                saveAsProfileOption, saveAsDefaultsOption,
                }, saveAsProfileOption, Options.Alignment.VERTICAL_ALIGN);

            final StringOption name = options.addStringOption("profileName", "Profile Name:", "My Profile");

            if(isModernUi) {
                action.addDependent(saveAsProfileOption, name, true);
            }
            else {
                action.setVisible(false);
                action.setValue(saveAsProfileOption);
            }

            // Restores the dialog's own last choices; options.savePreferences below stores them
            // again only after OK.
            options.restorePreferences();

            FileNameValidationAction okAction = new FileNameValidationAction(this, "OK", name);
            if (okAction == Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {okAction, Dialogs.CANCEL}, "Save Current Settings", viewerManager.getViewComponent()), options.getPanel())) {
                if(action.getValue() == saveAsProfileOption) {
                    // The profile XML uses the manager's preference key for this viewer kind,
                    // annotations-only or not, as its root name.
                    String key = SequenceViewerManager.getPreferenceKey(viewerManager.isDedicatedAnnotationsViewer());
                    Element state = valuesToXML(key);
                    String profileName = name.getValue();
                    try {
                        WritableDatabaseService service = getProfileService();
                        try {
                            // Existence is tested through the exception: if getHiddenElement
                            // throws, the profile is treated as new and added; if it returns, the
                            // user is asked whether to replace it, and declining keeps the stored
                            // profile unchanged.
                            service.getHiddenElement(profileName, ProgressListener.EMPTY);
                            String replace = "Replace Profile";
                            if(replace.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {replace, "Cancel"}, "Profile Already Exists", viewerManager.getViewComponent(), Dialogs.DialogIcon.QUESTION), "A profile named " + profileName + " already exists."))) {
                                service.updateHiddenElement(profileName, state, ProgressListener.EMPTY);        
                            }
                        }
                        catch(DatabaseServiceException ex) {
                            // A failure here is not caught by the inner block, so it reaches the
                            // outer handler and is reported as a failed save.
                            service.addHiddenElement(profileName, state, ProgressListener.EMPTY);
                        }
                    }
                    catch(DatabaseServiceException ex) {
                        ErrorUtilities.reportError("Failed to save profile", ex);
                        return;
                    }
                    refreshProfileMenu();
                }
                else {//save settings as defaults
                    // Stores the current values as the global preferences used as defaults by
                    // later viewers.
                    savePreferences();
                }
                options.savePreferences();
            }
        }
    };

    /**
     * Every profile read or write goes through the hidden folder named sequenceViewProfiles in the
     * default database.
     */
    final WritableDatabaseService getProfileService() throws DatabaseServiceException {
        return getProfileFolder(DatabaseServiceProvider.getDefaultDatabase());
    }

    private WritableDatabaseService getProfileFolder(WritableDatabaseService service) throws DatabaseServiceException {
        return service.getHiddenFolder("sequenceViewProfiles", true);
    }

    /**
     * Does nothing when headless. Each call starts a new thread that lists the profile names and
     * builds one load action per name. It then replaces the submenu's actions from that thread. If
     * listing fails, the submenu becomes empty, and the error is reported unless the database is
     * shutting down.
     */
    final void refreshProfileMenu() {
        if (Utils.isHeadless()) {
            return;
        }
        new Thread("Update sequence view profiles") {
            @Override
            public void run() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                WritableDatabaseService service = DatabaseServiceProvider.getDefaultDatabase();
                try {
                    String[] elements = getProfileFolder(service).getHiddenElementNames();
                    for(final String name : elements) {
                        actions.add(new GeneiousAction(name) {
                            public void actionPerformed(ActionEvent e) {
                                // getName returns the action's name, which was set to the profile
                                // name.
                                loadProfile(getName());
                            }
                        });
                    }
                }
                catch(DatabaseServiceException e) {
                    if (!service.hasShutdownOrStartedShuttingDown()) {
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
     * A null element is turned into a DatabaseServiceException so that a missing profile is
     * reported through the same handler as a database failure; a found element is applied with
     * valuesFromXML.
     */
    private void loadProfile(String name) {
        try {
            Element profileElement = getProfileService().getHiddenElement(name, ProgressListener.EMPTY);
            if(profileElement == null) {
                throw new DatabaseServiceException("Element " + name + " does not exist", false);
            }
            valuesFromXML(profileElement);
        }
        catch(DatabaseServiceException e) {
            ErrorUtilities.reportError("Failed to load profile", e);
        }
    }

    /**
     * Builds a separate SequenceViewer on the same documents and viewer type only to use its
     * controls as a template. The template is reset to defaults and global preferences, and its
     * statistics section is removed. It is shown in a dialog, and only Save as Defaults writes its
     * values as preferences; this viewer's own options are not changed here.
     */
    private final GeneiousAction editDefaultsAction = new GeneiousAction("Edit Defaults...") {
        public void actionPerformed(ActionEvent e) {
            //Create an options template that will be modified
            SequenceViewer sv = new SequenceViewer(viewerManager.getDocuments(), viewerManager.viewerType,
                    null, null, null);

            SequenceViewerPanel svp = (SequenceViewerPanel)sv.getComponent();
            SequenceViewerControls controlsToEdit = svp.getManager().controls;

            controlsToEdit.restoreDefaults();
            controlsToEdit.restorePreferences(null, true);
            controlsToEdit.sectionOptions.removeSection(statisticsKey);
            JPanel templateOptionPanel = controlsToEdit.sectionOptions.getMainPanel();

            JScrollPane optionScrollPane = new JScrollPane(templateOptionPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            // The scroll pane is 30 pixels wider than the template's preferred width and fixed at
            // 500 pixels high, scrolling vertically only.
            optionScrollPane.setPreferredSize(new Dimension(controlsToEdit.sectionOptions.getPreferredSize().width + 30, 500));
            optionScrollPane.setOpaque(false);
            optionScrollPane.getViewport().setOpaque(false);
            optionScrollPane.setBorder(null);

            JPanel panel = new JPanel(new BorderLayout(0, 5));
            panel.add(optionScrollPane, BorderLayout.CENTER);

            panel.add(new JLabel("<html>Defaults for <b>" + viewerInfo.getPluralDescription() + "</b>:"), BorderLayout.NORTH);

            String saveAsDefaults = "Save as Defaults";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String [] {saveAsDefaults, "Cancel"}, "Edit Defaults");
            // Raising both limits to 2000 lets the dialog follow the scroll pane's preferred size.
            options.setMaxHeight(2000);
            options.setMaxWidth(2000);
            if (saveAsDefaults.equals(Dialogs.showDialog(options, panel))) {
                // Save the preferences.
                controlsToEdit.savePreferences();
            }
        }
    };


    /**
     * pos is -1 to append, or the index returned by removeSection when replacing. The header check
     * box mirrors showAnnotationsOption, and the annotation options get a reference to the
     * container.
     */
    private void addAnnotationSection(int pos) {
        AbstractExpandableOptions.Section section = new AbstractExpandableOptions.Section(annotationsKey, "Annotations and Tracks", SequenceViewerActionsHandler.annotationIcon, createCheckBox("Annotations", annotationOptions.showAnnotationsOption));
        section.setExpandToShow(true);
        sectionOptions.addSection(section, annotationOptions, false, pos); 
        annotationOptions.setExpandableOptions(sectionOptions);
    }

    /**
     * Same pattern as addAnnotationSection; the header check box mirrors graphsOption.
     */
    private void addGraphSection( final int pos) {
        Icons icons = IconUtilities.getIcons("graph16.png");
        AbstractExpandableOptions.Section section = new AbstractExpandableOptions.Section(graphsKey, "Graphs", icons, createCheckBox("Graphs", graphOptions.graphsOption));
        sectionOptions.addSection(section, graphOptions, false, pos);
    }

    /**
     * Rebuilds the graph options.
     */
    public void reloadGraphOptions() {
        // The expand state and index are taken before removal so the new section returns to the
        // same place. The current UI values go through XML under the name "tmp" into a group built
        // from the old one, and the new group is refreshed and initialized. The section is
        // re-added only if graphs still exist.
        boolean originalExpandedState = sectionOptions.isExpanded(graphsKey);
        int pos = sectionOptions.removeSection(graphsKey);

        //save the settings of the old graph options as they are in the UI
        Element optionSettings = this.graphOptions.valuesToXML("tmp");

        //make new graph panel options to get the new options needed as they may have changed 
        graphOptions = new SequenceViewerGraphOptions(this.graphOptions);
        graphOptions.valuesFromXML(optionSettings);
        graphOptions.refreshGraphs();
        graphOptions.markInitialized();
        
        if(!viewerManager.graphs.getGraphs().isEmpty()) {
            addGraphSection(pos);
            expandSection(originalExpandedState, graphsKey);
        }
    }

    /**
     * Only genome descriptors get a zoom bar; the result is null otherwise. Items are added left
     * to right: sequence chooser and a 4-pixel strut, zoom slider, go-to button.
     */
    private Component createZoomBar(ZoomPanel zoomPanel) {
        if(!viewerInfo.genome) {
            return null;
        }
        Box box = Box.createHorizontalBox();
        box.setBorder(new EmptyBorder(4,2,0,2));

        GComboBox seqList = sequenceSelector.createComboBox();

        if(seqList != null) {
            // A dedicated annotations viewer puts the chooser into the shared actions selector
            // panel, sized to the chooser, rather than into this box.
            if(viewerManager.isDedicatedAnnotationsViewer()) {
                JPanel actionsPanel = viewerManager.actions.commonActionsProvider.getSelectorPanel();
                Dimension size = seqList.getPreferredSize();
                actionsPanel.setSize(size);
                actionsPanel.setPreferredSize(size);
                actionsPanel.setMaximumSize(size);
                actionsPanel.add(seqList, BorderLayout.CENTER);
            }
            else {
                box.add(seqList);
                box.add(Box.createHorizontalStrut(4));
            }           
        }




        GButton gotoButton = new GButton(IconUtilities.getIcons("goto16.png").getOriginalIcon());
        Insets insets;
        // Margins are larger when GuiUtils asks for large button margins: 8, 8, 7, 8 instead of 2,
        // 4, 2, 4 for top, left, bottom, right.
        if(GuiUtils.needsLargeButtonMargins()) {
            insets = new Insets(8, 8, 7, 8);
        }
        else {
            insets = new Insets(2, 4, 2, 4);
        }
        gotoButton.setMargin(insets);
        // The button just forwards its event to the manager's go-to action.
        gotoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewerManager.actions.getGoToAction().actionPerformed(e);
            }
        });
        gotoButton.setToolTipText("Jump to a specific position in a sequence.");
        JSlider zoomSlider = zoomPanel.getZoomSlider();
        // Only the preferred width is forced to 30 pixels; the height stays the slider's own
        // preferred height.
        zoomSlider.setPreferredSize(new Dimension(30, zoomSlider.getPreferredSize().height));
        zoomSlider.setToolTipText("Zoom in or out");


        box.add(zoomSlider);       

        box.add(gotoButton);

        return box;
    }

    /**
     * Creates the zoom panel, connects zoom to selection and the shortcut tooltips to the viewer's
     * actions, and registers the panel with viewerManager.zoom.
     */
    private ZoomPanel createZoomPanel() {
        final ZoomPanel sequenceZoomPanel = new ZoomPanel(true, true, true, 5);
        sequenceZoomPanel.addZoomToSelectionActionListener(viewerManager.actions.zoomToSelectionAction);
        sequenceZoomPanel.addKeyStrokesToTooltips(SequenceViewerActionsHandler.zoomInOptions.getShortcut(), 
                SequenceViewerActionsHandler.zoomOutOptions.getShortcut(), 
                SequenceViewerActionsHandler.zoomToSelectionOptions.getShortcut(), 
                SequenceViewerActionsHandler.zoomTo100Options.getShortcut(), 
                SequenceViewerActionsHandler.zoomToFullViewOptions.getShortcut());

        // On each zoom change the viewer state is told first, then focus moves to the canvas, then
        // the new level is passed to the zoom model with a null second argument.
        sequenceZoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                viewerManager.viewerState.onZoomChanged();
                // Focus stays in the annotation filter field while it has it, so zooming does not
                // interrupt typing there.
                if(!viewerManager.controls.annotationOptions.isFilterFocused()) {
                    viewerManager.canvas.requestFocusInWindow();
                }
                viewerManager.zoom.setZoomLevel(sequenceZoomPanel.getZoomLevel(), null);
            }
        });

        viewerManager.zoom.setZoomPanel(sequenceZoomPanel);
        return sequenceZoomPanel;
    }

    /**
     * Created on the first repopulate request and reused for later ones.
     */
    private DeferredAction repopulateTask;

    /**
     * Schedules the deferred task on the background runner's scheduler. When
     * refreshAnnotationPanel returns false, the task rebuilds the annotation options from the old
     * ones. It puts their section back at the same index and expand state, swaps the child
     * registration and reloads the view state. The generator groups are refreshed in both cases.
     */
    public void repopulateAnnotationOptions() {
        if(repopulateTask == null) {
            repopulateTask = new DeferredAction(viewerManager.backgroundRunner.getScheduler()) {

                @Override
                public void performAction() {
                    DebugLog.debug("consider repopulateAnnotationOptionsNow");

                    if(!annotationOptions.refreshAnnotationPanel()) {
                        DebugLog.debug("do repopulateAnnotationOptionsNow");

                        // Settings are saved before the rebuild so loadViewState below can put the
                        // current values into the new annotation options.
                        savePreferencesIfNeeded();
                        saveViewState();

                        // Replacing the field first means the section and child registration below
                        // both refer to the new object.
                        annotationOptions = new SequenceViewerAnnotationOptions(annotationOptions);                       
                        annotationOptions.markInitialized();

                        boolean annotationsWereExpanded = sectionOptions.isExpanded(annotationsKey);

                        int pos = sectionOptions.removeSection(annotationsKey);
                        addAnnotationSection(pos);
                        expandSection(annotationsWereExpanded, annotationsKey);

                        // The old child under annotationsKey is removed before the new one is
                        // added, so only one child holds that key.
                        OptionsAccessor.removeChildOptions(SequenceViewerControls.this, annotationsKey);
                        addChildOptions(annotationsKey, null, null, (Options)annotationOptions);
                        loadViewState();
                        viewerManager.onScrollEnd();
                        getPanel().validate();
                    }
                    //always reload predictor and restriction site options
                    liveAnnotatorOptions.refreshAll();
                    restrictionOptions.refreshAll();

                    DebugLog.debug("finished repopulateAnnotationOptionsNow");
                }
            };
        }
        repopulateTask.schedule();
    }



    /**
     * sets the color of a specific annotation type and updates its options
     * @param forType - the name of the annotation type. Must exist
     * @param color - the color to set
     */
    public void setAnnotationColor(String forType, Color color) {
        // forType must name an existing annotation type, since the result is used without a null
        // check. The child lookup uses the type's stored name and the encoded key, and the color
        // option is only updated when such a child exists.
        AnnotationType type = viewerManager.annotations.getAnnotationType(forType);
        String actualTypeName = type.name;
        type.setColor(color);
        Utils.isHeadless(); 
        //update the options
        AnnotationTypeOptions anOptions = (AnnotationTypeOptions)annotationOptions.getChildOptions().get(SequenceViewerAnnotationOptions.encodeTypeKey(actualTypeName));
        if(anOptions != null) {
            anOptions.colorOption.setValue(color.getRGB());
        }
    }

    /**
     * Does nothing if repopulateAnnotationOptions has never been called; otherwise it calls flush
     * on the deferred task.
     */
    public void flushAnnotationOptionsRepopulate() {
        if(repopulateTask != null) {
            repopulateTask.flush();
        }
    }


    /**
     * Only ever expands: a false flag leaves the section as it is. The tabbed container uses its
     * own _setExpanded; the other container uses setExpanded with two true flags.
     */
    private void expandSection(boolean expand, String key) {
        if(expand) {
            if(sectionOptions instanceof TabExpandableOptions) {
                ((TabExpandableOptions)sectionOptions)._setExpanded(key, true);
            }
            else{
                sectionOptions.setExpanded(key, true, true);	
            }
        }
    }


    /**
     * Applies a border designed to handle the padding between sections in the side panel
     * @param panel the panel to apply the border to
     */
    public static void applyPanelBorder(JComponent panel) {
        // 3 pixels at the top and 5 on the left, bottom and right.
        panel.setBorder(new EmptyBorder(3,5,5,5));   
    }

    /**
     * Set while loadViewState runs, so a second call during loading throws instead of nesting.
     */
    private boolean updating = false;
    /**
     * Start of the current one-second window used by checkConstructionRate.
     */
    private long lastConstructionTime;

    public boolean isUpdating() {
        return updating;
    }

    /** 
     * Restores the options from the per-document and global preferences.
     */
    public void loadViewState() {
        // A sub-viewer skips every preference read but still refreshes colors, graphs and
        // translation frames. Global preferences are restored after the older per-document
        // children are applied. In the modern UI the per-document XML is applied after the global
        // restore so it wins, and the annotation options come from the separate
        // ignoreSplitLocation key.
        if(updating) {
            throw new IllegalStateException();
        }
        updating = true;
        if(!viewerManager.hasParentManager()) {
            Element perDocumentPrefs = viewerManager.documentCollection.getPreferences(getSettingsKey());

            if(!isModernUi && perDocumentPrefs != null) {
                displayOptions.setFromXml(perDocumentPrefs);

                Element liveElement = perDocumentPrefs.getChild("liveAnnotators");
                if(liveElement != null) {
                    liveAnnotatorOptions.valuesFromXML(liveElement);
                }

                Element restrictionElement = perDocumentPrefs.getChild("restrictionSites");
                if(restrictionElement != null) {
                    restrictionOptions.valuesFromXML(restrictionElement);
                }
            }

            restorePreferences(getSettingsKey(), true);

            if(isModernUi) {              
                if(perDocumentPrefs != null) {
                    valuesFromXML(perDocumentPrefs);
                }

                Element perCompiledDocumentPrefs = viewerManager.documentCollection.getPreferences(buildSettingsKey(false));
                if(perCompiledDocumentPrefs != null) {
                    //don't save the show annotations value while loading the annotation options
                    boolean preferenceStatus = annotationOptions.showAnnotationsOption.shouldSaveValue();
                    annotationOptions.showAnnotationsOption.setShouldSaveValue(false);
                    annotationOptions.valuesFromXML(perCompiledDocumentPrefs.getChild(annotationOptionsKey));
                    annotationOptions.showAnnotationsOption.setShouldSaveValue(preferenceStatus);
                }
            }
        }
        
        colorOptions.refreshColors();
        graphOptions.refreshGraphs();
        displayOptions.updateTranslationFrames();
        updating = false;
    }


    public void loadViewerState(boolean ignoreIfEditInProgress) {
        // A sub-viewer keeps its current state. When an edit is in progress and
        // ignoreIfEditInProgress is true, the stored state, selection reset and tracks are
        // skipped, but the selection and view state are still applied. Without per-document
        // preferences a null state and null tracks are applied, under the same edit check.
        if(viewerManager.hasParentManager()) {
            return;
        }

        Element perDocumentPrefs = viewerManager.documentCollection.getPreferences(getSettingsKey());
        if(perDocumentPrefs != null) {
            Element stateElement = perDocumentPrefs.getChild("SequenceViewerState");
            if(stateElement != null) {              
                try {
                    SequenceViewerState state = new SequenceViewerState(stateElement);
                    if(!ignoreIfEditInProgress || !viewerManager.editing.isEditInProgress()) {
                        viewerManager.viewerState.applyState(state);
                        viewerManager.selectionManager.resetSelection();

                        //apply the annotation tracks before the selection and scroll position are restored
                        AnnotationTrackList.applyTracks(state, viewerManager);
                    }
                    // Runs whether or not the state was applied above. A stored state element that
                    // fails to parse is ignored, and the viewer is left as it was.
                    state.getSelectionState().applyTo(viewerManager);
                    viewerManager.viewerState.applyViewState(state, true);
                }
                catch (XMLSerializationException ex) {}   
            }
        }
        else {
            if(!ignoreIfEditInProgress || !viewerManager.editing.isEditInProgress()) {
                viewerManager.viewerState.applyState((SequenceViewerState)null);
                AnnotationTrackList.applyTracks((SequenceViewerState)null, viewerManager);
            }
        }
    }

    /**
     * Empty until applyPreferenceNode runs; buildSettingsKey uses it as the base of the
     * per-document key.
     */
    private String preferenceNode = "";
    /**
     * Sets the node first because loadViewState and loadViewerState build their keys from it;
     * sectionOptions must already exist. The options are loaded before the viewer state, and an
     * edit in progress is respected.
     */
    public void applyPreferenceNode(String preferenceNode, boolean collapseTabsAsDefault) {
        this.preferenceNode = preferenceNode;

        sectionOptions.setDefaultCollapsed(collapseTabsAsDefault);
        sectionOptions.setPreferenceNode(preferenceNode);
        loadViewState();
        loadViewerState(true);
    }

    /**
     * Saves the view state, then asks the annotation options to save their own settings.
     */
    public void saveAndRefresh() {
        saveViewState();
        annotationOptions.saveSettings();
    }

    /**
     * Sub-viewers and captures that return null save nothing. In the modern UI one element holds
     * the option values, section expand state, viewer state and query-centric options, and
     * annotation options go separately under the ignoreSplitLocation key. The older layout stores
     * the state, display, live annotator and restriction elements read by loadViewState.
     */
    public void saveViewState() {
        if(viewerManager.hasParentManager()) {
            return;
        }
        SequenceViewerState state = SequenceViewerState.capture(viewerManager);
        if(state == null) {
            return;
        }

        if(isModernUi) {
            Element xmlWithState = valuesToXML(getStateKey());

            Element collapseElem = sectionOptions.stateToXml(expandableOptionsKey);
            xmlWithState.addContent(collapseElem);

            Element xmlWithoutSaveState = state.toXML();

            xmlWithState.addContent(xmlWithoutSaveState);


            Element qcElem = viewerManager.queryCentricControls.valuesToXML("queryCentricOptions");
            xmlWithState.addContent(qcElem);
            viewerManager.documentCollection.setPreferences(xmlWithState, getSettingsKey());

            Element perCompiledDocumentPrefs = new Element("perDocumentPrefsIgnoringSplitLocation");
            perCompiledDocumentPrefs.addContent(annotationOptions.valuesToXML(annotationOptionsKey));

            viewerManager.documentCollection.setPreferences(perCompiledDocumentPrefs, buildSettingsKey(false));    
        }
        else {
            Element perDocumentState = new Element(getStateKey());

            perDocumentState.addContent(state.toXML());

            Element displayXml = displayOptions.toXml();

            if(displayXml != null) {
                perDocumentState.addContent(displayXml);
            }

            displayXml = liveAnnotatorOptions.valuesToXML(Geneious.getMajorVersion(), "liveAnnotators", true);
            if(displayXml != null) {
                perDocumentState.addContent(displayXml);
            }


            displayXml = restrictionOptions.valuesToXML(Geneious.getMajorVersion(), "restrictionSites", true);
            if(displayXml != null) {
                perDocumentState.addContent(displayXml);
            }

            viewerManager.documentCollection.setPreferences(perDocumentState, getSettingsKey());
        }
    }

    private String getStateKey() {
        // The per-document key followed by the manager's key for this viewer kind,
        // annotations-only or not.
        String key = getSettingsKey() + SequenceViewerManager.getPreferenceKey(viewerManager.isDedicatedAnnotationsViewer());
        return key;
    }

    public void setCollapsed(boolean collapsed) {
        sectionOptions.setCollapsed(collapsed);
    }
    
    /**
     * Only clears the deferred selection of both generator groups; it does not call
     * repopulateAnnotationOptions.
     */
    public void scheduleAnnotationRepopulate() {
        liveAnnotatorOptions.clearDeferredSelection();
        restrictionOptions.clearDeferredSelection();
    }

    public String getSettingsKey() {
        return buildSettingsKey(true);
    }

    /**
     * Sub-viewers share one fixed key. Otherwise the base is the preference node, or
     * "ignoreSplitLocation" when the flag is false. An annotations-only viewer adds a prefix and a
     * single chosen sequence adds a suffix. For example, node "Alignment", annotations viewer,
     * sequence index 2 gives "annotations_Alignment_viewingOneSequenceInList".
     */
    public String buildSettingsKey(boolean isCompiledDocument) {
        if(viewerManager.hasParentManager()) {
            return "SubViewer_";
        }
        else {
            String key = isCompiledDocument ? preferenceNode : "ignoreSplitLocation";

            if(viewerManager.isDedicatedAnnotationsViewer()) {
                key = "annotations_" + key;
            }
            if(viewerManager.getCurrentSequenceIndex() >= 0) {
                key = key + "_viewingOneSequenceInList";
            }
            return key;
        }
    }
    
    //checks that annotation options are not being reconstructed more often than expected
    private long rapidConstructionCount = 0; 
    /**
     * A call within 1000 ms of lastConstructionTime adds one to the count without moving the
     * window start, so a burst is measured from its first call. For calls 10 ms apart, the 6th
     * quick call logs a warning and the 21st throws. A call after the window ends starts a new
     * window and resets the count.
     */
    public void checkConstructionRate(String reason) {
        DebugLog.debug("assertNotReconstructingAnnotationOptionsTooRapidly: " + reason);
        if (SystemUtilities.milliTime() - lastConstructionTime < 1000) {
            rapidConstructionCount++;

            if (rapidConstructionCount > 5) {
                DebugLog.warning("SequenceViewerAnnotationOptions are being constructed more rapidly than expected. Count=" + rapidConstructionCount + " If you are receiving this message repeatedly then talk to someone in the sequence view team (the options have gone in to an infinite loop): " + reason);
            }

            if (rapidConstructionCount > 20) {
                throw new IllegalStateException("SequenceViewerAnnotationOptions are being constructed more rapidly than expected. lastConstruction" + lastConstructionTime + " SystemUtilities.milliTime()=" + SystemUtilities.milliTime() + ": " + reason);
            }
        } else {
            lastConstructionTime = SystemUtilities.milliTime();
            rapidConstructionCount = 0;                
        }
    }

    /**
     * Ignored before markInitialized, when sectionOptions is still null.
     */
    public void setBusy(String key, boolean busy) {
        if(sectionOptions != null) {
            sectionOptions.setBusy(key, busy);
        }      
    }
    
    private boolean preferencesEnabled = true;
    
    public void setPreferencesEnabled(boolean enabled) {        
        this.preferencesEnabled = enabled;
    }
    
    public boolean isPreferencesEnabled() {
        return this.preferencesEnabled;
    }
}
