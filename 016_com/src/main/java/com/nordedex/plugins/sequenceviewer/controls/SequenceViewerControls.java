/*
 * Builds and manages the root options panel of a sequence viewer. The constructor creates each
 * option group, passing shared groups such as layout, properties and colors into the groups that
 * depend on them, and splits the restriction-site generator from the other annotation generators.
 * completeInitialization must run afterwards: it creates the expandable container that createPanel
 * places, fills it with sections for the kind of data shown, and restores their state. Settings
 * persist in one of two modes, chosen once by usePerDocPrefs: per-document XML stored under a
 * prefix, or shared preferences plus named profiles kept in a hidden folder of the local database.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPanel;
import com.nordedex.plugins.sequenceviewer.actions.GoToResidueOptionsOwner;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Root object in the options panel for the sequence viewer.
 */
public final class SequenceViewerControls extends AbstractSequenceViewerOptions {

    /**
     * Source of the viewer's models, canvas, schedulers and preference store; every section and
     * action below reads from it.
     */
    SequenceViewerController manager;

    /**
     * Stays null until completeInitialization, which picks the old-style or tabbed implementation;
     * createPanel and the section helpers need it to be set.
     */
    public AbstractExpandableOptions expandableOptions;
    public SequenceViewerAnnotationOptions annotations;
    public SequenceViewerAnnotationGeneratorOptions annotatePredict;
	public SequenceViewerAnnotationGeneratorOptions restriction;
    public SequenceViewerGraphOptions graphs;
    public SequenceViewDisplayOptions display;
    public SequenceViewerConsensusOptions consensus;
    public SequenceViewerHighlightingOptions highlighting;
    /**
     * Created only when the viewer holds more than one alignment, so it may be null.
     */
    public SequenceViewerAlignmentListOptions alignmentList;
    public SequenceViewerGeneralOptions general;
    private SequenceViewerAdvancedOptions advanced;
    public SequenceViewerLayoutOptions layout;
    public SequenceViewerPropertiesOptions properties;
    public SequenceViewerGeneralAnnotationOptions annotationsGeneral;
    public SequenceViewerFontOptions fonts;
    public SequenceViewerColorOptions colors;
    public SequenceViewerStatisticsControls statisticsControls;

    /**
     * Static because its text is fixed, unlike saveDefaults, whose text depends on the document
     * description and is built in the constructor.
     */
    static final Options.OptionValue SAVE_PROFILE = new Options.OptionValue("saveAsProfile", "Save the current settings as a profile",
            "Saves the current settings so that they can be applied to other documents");
    final OptionValue saveDefaults;

    private final SequenceDescriptor info;

    public static final String GRAPHS_KEY = "graphs";
    public static final String ANNOTATIONS_KEY = "annotations";
    public static final String DISPLAY_KEY = "display";
    private static final String STATISTICS_KEY = "statistics";
    private static final String EXPANDABLE_OPTIONS_XML_KEY = "expandableOptions";

    /**
     * Read once per instance, so switching the global setting later does not change how an
     * existing panel stores its settings.
     */
    final boolean usePerDocPrefs = GuiUtils.isUsePerDocPrefsInViewers();
	public static final int SMALL_OPTIONS_INDENT = 20;
	/**
	 * Prepended to every preference key and passed to the document preference store;
	 * setPreferencePrefix replaces it and reloads everything.
	 */
	private String preferencePrefix = "";

	public SequenceViewerControls(SequenceDescriptor info, SequenceViewerController manager) {
        super(info, manager);
        this.info = info;

        setHorizontallyCompact(false);
        setVerticallyCompact(false);
        this.manager = manager;

        // A single alignment gets no alignment list controls; general receives null in that case.
        List<?> list = manager.getAlignmentList();
        if (list != null && list.size() > 1) {
            alignmentList = new SequenceViewerAlignmentListOptions(manager);
        }
        // Creation order matters: each group is built before the groups that take it as a
        // constructor argument, e.g. layout before properties, and properties before advanced,
        // display and graphs.
        colors = new SequenceViewerColorOptions(info, manager, manager.colorScheme, info.protein);
        general = new SequenceViewerGeneralOptions(info, manager, this, alignmentList);
        layout = new SequenceViewerLayoutOptions(info, manager);
        properties = new SequenceViewerPropertiesOptions(info, manager, layout);
        annotations = new SequenceViewerAnnotationOptions(info, manager);
        List<SequenceAnnotationGenerator> generators = manager.annotationModel.getAnnotationGenerators();
        List<SequenceAnnotationGenerator> restrictionGenerator = new ArrayList<SequenceAnnotationGenerator>();
        // Moves at most one generator, the first whose unique id matches. For generators [A, R, B]
        // with R matching, restrictionGenerator becomes [R] and annotatePredict receives [A, B].
        for(SequenceAnnotationGenerator generator : generators) {
            if(generator.getUniqueId().equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator")) {
                restrictionGenerator.add(generator);
                break;
            }
        }
        // Removes the matched generator from the list taken from the annotation model, so it never
        // appears in both groups.
        generators.removeAll(restrictionGenerator);
        annotatePredict = new SequenceViewerAnnotationGeneratorOptions(info, manager, generators);
        restriction = new SequenceViewerAnnotationGeneratorOptions(info, manager, restrictionGenerator);
        annotationsGeneral = new SequenceViewerGeneralAnnotationOptions(info, manager);
        fonts = new SequenceViewerFontOptions(info, manager);
        advanced = new SequenceViewerAdvancedOptions(info, manager, layout, properties, annotationsGeneral, fonts);
        consensus = new SequenceViewerConsensusOptions(info, manager);
        highlighting = new SequenceViewerHighlightingOptions(info, manager, colors);
        statisticsControls = new SequenceViewerStatisticsControls(manager);
        display = new SequenceViewDisplayOptions(info, manager, properties, layout, consensus, highlighting);
        graphs = new SequenceViewerGraphOptions(info, manager, properties);

        // Lets the panel react when layout reports a change in circularity.
        layout.addCircularityListener(new SimpleListener() {
            public void objectChanged() {
                circularityChanged();
            }
        });

        // Only these seven groups are registered as children under a key; consensus, highlighting,
        // colors, fonts and the others are reached through the groups that were given them.
        addChildOptions("general", null, null, general);
        addChildOptions(GRAPHS_KEY, null, null, graphs);
        addChildOptions(ANNOTATIONS_KEY, null, null, annotations);
        addChildOptions("advanced", null, null, advanced);
        addChildOptions("annotatePredict", null, null, annotatePredict);
        addChildOptions("restriction", null, null, restriction);
        addChildOptions(DISPLAY_KEY, null, null, display);

        // Built here rather than as a field initializer because its text includes the descriptions
        // from info.
        saveDefaults = new OptionValue("saveAsDefaults", "Save current settings as the default for new " + info.getPluralDescription(),
        		"Saves the current settings so that they are used whenever you view " + info.getDescription() + " for the first time.");
    }

    /**
     * Sections are added in display order: general, optional alignment or nucleotide display
     * sections, graphs, annotations, the two generator groups when non-empty, advanced and
     * statistics. Saved expansion state is applied last, once all sections exist.
     */
    public void completeInitialization() {
        super.completeInitialization();

        if (GuiUtils.isUseOldStyleControlsInSequenceView()) {
            // With per-document preferences the container gets a null key; its state is then
            // restored from document XML at the end of this method and not from shared
            // preferences.
            expandableOptions = new ExpandableOptions(usePerDocPrefs ? null : manager.stats.getPreferenceKey());
        } else {
            expandableOptions = new TabExpandableOptions(usePerDocPrefs ? null : "SequenceView" + info.getFileSuffix());
        }

        // Options menu: reset, edit defaults (per-document mode only), divider, profile list and
        // save. The profile submenu starts empty and is filled by updateProfiles on a background
        // thread.
        List<GeneiousAction> subMenuActions = new ArrayList<GeneiousAction>();
        subMenuActions.add(restoreDefaults);
        if(usePerDocPrefs) {
            subMenuActions.add(editDefaults);
        }
        subMenuActions.add(new GeneiousAction.Divider());
        subMenuActions.add(loadProfile);
        updateProfiles();
        subMenuActions.add(saveSettings);
        GeneiousAction submenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Options", "Options", IconUtilities.getIcons("grayCog16.png")), subMenuActions);
        expandableOptions.setOptionsAction(submenu);
        expandableOptions.setZoomPanel(getZoomButtons());
        // Builds the properties panel before any section that embeds properties-dependent groups
        // is laid out.
        properties.getPanel();
        if(GuiUtils.isUseOldStyleControlsInSequenceView()) {
            // Old style shows alignment list and colors as plain options instead of sections;
            // alignmentList is added only when it exists.
            general.getPanel();  // Forces the options panel to be created
            if(alignmentList != null) {
                ((ExpandableOptions)expandableOptions).addOption(alignmentList.getPanel());
            }
            ((ExpandableOptions)expandableOptions).addOption(colors.getPanel());
        }

        else {
            AbstractExpandableOptions.SectionProperties sectionProperties = new AbstractExpandableOptions.SectionProperties("general", "General", IconUtilities.getIcons("home16.png"));
            // In tabbed style, General is the only section added with true as the third argument.
            expandableOptions.addSection(sectionProperties, general, true, -1);
        }

        if(GuiUtils.isUseOldStyleControlsInSequenceView()) {

            // Old style combines consensus and highlighting in one section whose header holds a
            // checkbox for each, built by getHeadingCheckbox.
            if(manager.isAlignment()) {
                display.getPanel();
                JPanel label = new GPanel();
                label.setLayout(new BoxLayout(label,  BoxLayout.X_AXIS));
                label.add(getHeadingCheckbox("Consensus " + " & ", consensus.showConsensus));
                label.add(getHeadingCheckbox("Highlighting", highlighting.showHighlighting));
                AbstractExpandableOptions.SectionProperties sectionProperties = new AbstractExpandableOptions.SectionProperties("consensusHighlighting", "Consensus & Highlighting", null, label);
                OptionsPanel panel = new OptionsPanel(false, false);
                panel.setHorizontallyCompact(true);
                panel.setVerticalSpacing(0, 0);
                panel.addSpanningComponent(consensus.getPanel());
                panel.addGap();
                panel.addSpanningComponent(highlighting.getPanel());
                setBorderOutsideRoundedBoxes(panel);
                expandableOptions.addSection(sectionProperties, panel, false, -1);
            }

            // Nucleotide sequences get a section headed by complement and translation checkboxes;
            // display is told its section identifier so it can refer to it later.
            if(manager.isNucleotide()) {
                JPanel label = new GPanel();
                label.setLayout(new BoxLayout(label,  BoxLayout.X_AXIS));
                label.add(getHeadingCheckbox("Complement " + " & ", display.showComplement));
                label.add(getHeadingCheckbox("Translation", display.showTranslation));
                AbstractExpandableOptions.SectionProperties sectionProperties = new AbstractExpandableOptions.SectionProperties("complementTranslation", "Complement & Translation", null, label);
                expandableOptions.addSection(sectionProperties, display, false, -1);
                display.setExpandableOptions(expandableOptions, sectionProperties.getIdentifier());
            }
        }

        else {
            // Tabbed style uses one Display section for alignments and nucleotides alike; protein
            // sequences that are not alignments get none.
            if(manager.isAlignment() || manager.isNucleotide()) {
                AbstractExpandableOptions.SectionProperties sectionProperties = new AbstractExpandableOptions.SectionProperties("display", "Display", IconUtilities.getIcons("monitor16.png"));
                display.setExpandableOptions(expandableOptions, sectionProperties.getIdentifier());
                expandableOptions.addSection(sectionProperties, display, false, -1);
            }
        }

        manager.queryControls.checkEnabled();
        // The graphs section is added only when the view model has graphs; reloadGraphOptions
        // follows the same rule.
        if(!manager.viewModel.getGraphs().isEmpty()) {
            addGraphsToExpandableOptions(-1);
        }
        // The initial build passes -1 as position; rebuilds pass the index removeSection returned
        // so the section goes back to its former place.
        addAnnotationsToExpandableOptions(-1);

        if(!annotatePredict.isEmpty()) {
            AbstractExpandableOptions.SectionProperties sectionProperties = new AbstractExpandableOptions.SectionProperties("annotatePredict", "Live Annotate & Predict", IconUtilities.getIcons("annotatePredict16.png"));
            expandableOptions.addSection(sectionProperties, annotatePredict, false, -1);
            annotatePredict.setExpandableOptions(expandableOptions, sectionProperties.getIdentifier());
        }
        if(!restriction.isEmpty()) {
            AbstractExpandableOptions.SectionProperties sectionProperties = new AbstractExpandableOptions.SectionProperties("restriction", "Restriction Analysis", IconUtilities.getIcons("cloning16.png"));
            expandableOptions.addSection(sectionProperties, restriction, false, -1);
            restriction.setExpandableOptions(expandableOptions, sectionProperties.getIdentifier());
        }

        // This local named properties hides the field of the same name for the rest of the method.
        AbstractExpandableOptions.SectionProperties properties = new AbstractExpandableOptions.SectionProperties("advanced", "Advanced", IconUtilities.getIcons("cog16.png"));
        expandableOptions.addSection(properties, advanced, false, -1);

        // The statistics header takes its label from statisticsControls; editDefaults removes this
        // section by STATISTICS_KEY.
        AbstractExpandableOptions.SectionProperties statsProperties = new AbstractExpandableOptions.SectionProperties(STATISTICS_KEY, "Statistics", IconUtilities.getIcons("stats16.png"), statisticsControls.getHeaderLabel());
        expandableOptions.addSection(statsProperties, statisticsControls, false, -1);

        if(!usePerDocPrefs) {
            expandableOptions.loadPreferences();
        }
        else {
            // Reads the element that savePreferences2 writes in per-document mode and applies its
            // expandable-options child; with no saved element or child, the container keeps its
            // defaults.
            Element preference = manager.documentPreferences.load(preferencePrefix);
            if(preference != null) {
                Element expandableOptionsElement = preference.getChild(EXPANDABLE_OPTIONS_XML_KEY);
                if(expandableOptionsElement != null) {
                    expandableOptions.stateFromXml(expandableOptionsElement);
                }
            }
        }
    }


    /**
     * Creates a second checkbox that mirrors a BooleanOption, for use in a section header. Enabled
     * state follows the option's own checkbox through any property change on it, and value changes
     * flow both ways. Each direction writes only when the values differ, so a change does not echo
     * back. The returned checkbox starts with the option's current value.
     */
    static JCheckBox getHeadingCheckbox(String label, final BooleanOption optionToRegister) {
        final JCheckBox checkBox = new GCheckBox(label);
        checkBox.setSelected((Boolean)optionToRegister.getValue());
        ((JCheckBox)optionToRegister.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                checkBox.setEnabled(((JCheckBox)optionToRegister.getComponent()).isEnabled());
            }
        });
        optionToRegister.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(checkBox.isSelected() != (Boolean)optionToRegister.getValue()) {
                    checkBox.setSelected((Boolean)optionToRegister.getValue());
                }
            }
        });
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(checkBox.isSelected() != (Boolean)optionToRegister.getValue()) {
                    optionToRegister.setValue(checkBox.isSelected());
                }
            }
        });
        return checkBox;
    }

    /**
     * Places expandableOptions, so getPanel must not run before completeInitialization; the glue
     * in the south keeps the options at the top.
     */
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(true);
        panel.add(expandableOptions, BorderLayout.CENTER);
        panel.add(Box.createVerticalGlue(), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Resets values to defaults; in per-document mode it then applies the stored default
     * preferences on top.
     */
    private final GeneiousAction restoreDefaults = new GeneiousAction("Reset to Defaults") {
        public void actionPerformed(ActionEvent evt) {
            restoreDefaults();
            if (usePerDocPrefs) {
                restorePreferences(null, true);
            }
        }
    };

    /**
     * Profiles are stored as hidden elements of one named folder in the primary local database;
     * every profile action goes through this method.
     */
    final WritableDatabaseService getProfileDatabase() throws DatabaseServiceException {
        return CommonUtilities.getPrimaryLocalDatabaseService().getHiddenFolder("sequenceViewProfiles", true);
    }

    /**
     * Lets the user pick one stored profile name and remove it. A failure to list names ends the
     * action before any dialog; a failed delete also skips the refresh.
     */
    private final GeneiousAction deleteProfile = new GeneiousAction("Delete Profile...") {
        public void actionPerformed(ActionEvent e) {
            WritableDatabaseService hiddenFolder;
            String[] hiddenElementNames;
            try {
                hiddenFolder = getProfileDatabase();
                hiddenElementNames = hiddenFolder.getHiddenElementNames();
            } catch (DatabaseServiceException e1) {
                ErrorUtilities.displayExceptionMessage("Failed to load profiles", e1);
                return;
            }
            GComboBox comboBox = new GComboBox(hiddenElementNames);
            // Sets the combo box's width from a sample string instead of from the profile names.
            comboBox.setPrototypeDisplayValue("Some long as profile name XD");
            OptionsPanel panel = new OptionsPanel(false, false);
            panel.addComponentWithLabel("Profile to delete:", comboBox, false);

            String deleteLabel = "Delete Profile";
            // showDialog returns the chosen button label, so only pressing Delete Profile removes
            // anything; Cancel still refreshes the list.
            if(deleteLabel.equals(
                Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {deleteLabel, "Cancel"}, deleteLabel, manager.canvas), panel)
            )) {
                String name = comboBox.getSelectedItem().toString();
                try {
                    hiddenFolder.removeHiddenElement(name);
                } catch (DatabaseServiceException e1) {
                    ErrorUtilities.displayExceptionMessage("Failed to delete profile", e1);
                    return;
                }
            }

            updateProfiles();
        }
    };

    /**
     * Starts with no entries; updateProfiles replaces its actions whenever profiles change.
     */
    private final GeneiousAction.SubMenu loadProfile = new GeneiousAction.SubMenu(new GeneiousActionOptions("Load Profile"), Collections.<GeneiousAction>emptyList());

    /**
     * The saveDefaults field is assigned in the constructor body, after this initializer runs, but
     * it is only read when the action fires.
     */
    private final GeneiousAction saveSettings = new GeneiousAction("Save Current Settings...") {
        public void actionPerformed(ActionEvent evt) {
            Options options = new Options(SequenceViewerControls.class);
            Options.RadioOption actionOption = options.addRadioOption("action", "",
                    new Options.OptionValue[] {SAVE_PROFILE, saveDefaults}, SAVE_PROFILE, Options.Alignment.VERTICAL_ALIGN);
            Options.StringOption profileNameOption = options.addStringOption("profileName", "Profile Name:", "My Profile");
            // Per-document mode offers a choice, and the name field is tied to the profile choice.
            // In shared mode the choice is hidden and fixed, so this dialog can only save
            // profiles.
            if (usePerDocPrefs) {
                actionOption.addDependent(SAVE_PROFILE, (Options.Option) profileNameOption, true);
            } else {
                actionOption.setVisible(false);
                actionOption.setValue(SAVE_PROFILE);
            }
            // Restores the dialog's last choices, which options.savePreferences stores after a
            // confirmed save.
            options.restorePreferences();
            ProfileNameOkAction okAction = new ProfileNameOkAction(this, "OK", profileNameOption);
            if (okAction == Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {okAction, Dialogs.CANCEL},
                    "Save Current Settings", manager.canvas), options.getPanel())) {
                if (actionOption.getValue() == SAVE_PROFILE) {
                    // Serializes all current values under the root name sequenceViewOptions;
                    // loadProfile applies such an element with valuesFromXML.
                    Element element = SequenceViewerControls.this.valuesToXML("sequenceViewOptions");
                    String name = (String) profileNameOption.getValue();
                    try {
                        WritableDatabaseService db = getProfileDatabase();
                        try {
                            // The lookup decides between replace and add: if it returns without
                            // throwing, the user is asked before the element is overwritten, and
                            // Cancel keeps the old profile.
                            db.getHiddenElement(name, ProgressListener.EMPTY);
                            String replaceLabel = "Replace Profile";
                            if (replaceLabel.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {replaceLabel, "Cancel"},
                                    "Profile Already Exists", manager.canvas, Dialogs.DialogIcon.QUESTION),
                                    "A profile named " + name + " already exists."))) {
                                db.updateHiddenElement(name, element, ProgressListener.EMPTY);
                            }
                        } catch (DatabaseServiceException e) {
                            // no existing profile with this name
                            db.addHiddenElement(name, element, ProgressListener.EMPTY);
                        }
                    } catch (DatabaseServiceException e) {
                        ErrorUtilities.displayExceptionMessage("Failed to save profile", e);
                        return;
                    }
                    // Refreshes the Load Profile submenu so a new profile shows at once; it runs
                    // only when the save did not fail.
                    updateProfiles();
                } else {
                    SequenceViewerControls.this.savePreferences();
                }
                options.savePreferences();
            }
        }
    }.setProOnly(true);

    /**
     * Reads profile names off the calling thread and then replaces the Load Profile entries. Each
     * entry loads the profile named by its own label. When reading fails, the list stays empty and
     * the submenu is cleared; divider and delete entries appear only if at least one profile
     * exists.
     */
    final void updateProfiles() {
        new Thread("Update sequence view profiles") {
            @Override
            public void run() {
                List<GeneiousAction> profiles = new ArrayList<GeneiousAction>();
                try {
                    WritableDatabaseService db = getProfileDatabase();
                    String[] hiddenElementNames = db.getHiddenElementNames();
                    for (String name : hiddenElementNames) {
                        profiles.add(new GeneiousAction(name) {
                            public void actionPerformed(ActionEvent e) {
                                loadProfile(getName());
                            }
                        });
                    }
                } catch (DatabaseServiceException e1) {
                    ErrorUtilities.displayExceptionMessage("Failed to load profiles", e1);
                }
                if(!profiles.isEmpty()) {
                    profiles.add(new GeneiousAction.Divider());
                    profiles.add(deleteProfile);
                }
                loadProfile.setSubMenuActions(profiles);
            }
        }.start();
    }

    /**
     * A null result is turned into an exception so a missing profile shows the same error message
     * as a database failure.
     */
    private void loadProfile(String name) {
        try {
            WritableDatabaseService db = getProfileDatabase();
            Element result = db.getHiddenElement(name, ProgressListener.EMPTY);
            if (result == null) throw new DatabaseServiceException("Element " + name + " does not exist",false);
            valuesFromXML(result);
        } catch (DatabaseServiceException e1) {
            ErrorUtilities.displayExceptionMessage("Failed to load profile", e1);
        }
    }

    /**
     * Opens a second viewer on the same documents and viewer type and edits its controls in a
     * dialog. The copy is first reset to defaults plus stored preferences, so the current
     * document's values are neither shown nor changed. Only Save as Defaults writes, via the
     * copy's savePreferences.
     */
    private final GeneiousAction editDefaults = new GeneiousAction("Edit Defaults...") {
        public void actionPerformed(ActionEvent evt) {
            SequenceViewer v = new SequenceViewer(manager.getDocuments(), manager.viewerType);
            SequenceViewerPanel svp = (SequenceViewerPanel)v.getComponent();
            // This local manager belongs to the new viewer and hides the field for the rest of the
            // method.
            SequenceViewerController manager = svp.getManager();

            SequenceViewerControls controls = manager.controls;

            controls.restoreDefaults();
            controls.restorePreferences(null, true);

            // Statistics are left out of the defaults editor.
            controls.expandableOptions.removeSection(STATISTICS_KEY);
            JPanel panel = controls.expandableOptions.getMainPanel();
            JScrollPane scrollPane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            // Width is the options' preferred width plus 30 for the vertical scroll bar; height is
            // fixed at 500 and the dialog may grow up to 2000 in each direction.
            scrollPane.setPreferredSize(new Dimension(controls.expandableOptions.getPreferredSize().width + 30, 500));
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setBorder(null);

            JPanel contentPanel = new JPanel(new BorderLayout(0, 5));
            contentPanel.add(scrollPane, BorderLayout.CENTER);
            contentPanel.add(new JLabel("<html>Defaults for <b>" + info.getPluralDescription() + "</b>:"), BorderLayout.NORTH);
            String saveLabel = "Save as Defaults";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {saveLabel, "Cancel"}, "Edit Defaults");
            dialogOptions.setMaxHeight(2000);
            dialogOptions.setMaxWidth(2000);
            if(saveLabel.equals(Dialogs.showDialog(dialogOptions, contentPanel))) {
                controls.savePreferences();
            }
        }
    };

    /**
     * The header checkbox is bound to annotations.showAnnotations, so it also works while the
     * section is collapsed. Used both at first build and when the annotation options are rebuilt.
     */
    private void addAnnotationsToExpandableOptions(int position) {
        AbstractExpandableOptions.SectionProperties sectionProperties;

        sectionProperties = new AbstractExpandableOptions.SectionProperties(ANNOTATIONS_KEY, "Annotation Types", GoToResidueOptionsOwner.annotationTypesIcon,
            getHeadingCheckbox("Annotations", annotations.showAnnotations));
        expandableOptions.addSection(sectionProperties, annotations, false, position);
        annotations.setExpandableOptions(expandableOptions);
    }

    /**
     * Builds the graphs section with a header checkbox bound to graphs.showGraphs, placed at the
     * given position.
     */
    private void addGraphsToExpandableOptions(int position) {
        AbstractExpandableOptions.SectionProperties sectionProperties;

        Icons icons = IconUtilities.getIcons("graph16.png");

        sectionProperties = new AbstractExpandableOptions.SectionProperties(GRAPHS_KEY, "Graphs", icons,
                getHeadingCheckbox("Graphs", graphs.showGraphs));
        expandableOptions.addSection(sectionProperties, graphs, false, position);
    }

    /**
     * Replaces the graph options with a new instance made from the old one. Values go through XML
     * so the new instance starts with the same settings, then gets default graph properties where
     * unset and finishes its initialization. The section is re-added at its old position, keeping
     * its expansion, only when graphs exist.
     */
    public void reloadGraphOptions() {
        boolean expanded = expandableOptions.isExpanded(GRAPHS_KEY);
        int position = expandableOptions.removeSection(GRAPHS_KEY);
        Element elementToDeleteSoMyBrainsDoesntHurtAnymore = graphs.valuesToXML("tmp");
        graphs = new SequenceViewerGraphOptions(graphs);
        graphs.valuesFromXML(elementToDeleteSoMyBrainsDoesntHurtAnymore);
        graphs.ensureGraphPropertiesSet();
        graphs.completeInitialization();
        if(!manager.viewModel.getGraphs().isEmpty()) {
            addGraphsToExpandableOptions(position);
            reExpandSection(expanded, GRAPHS_KEY);
        }
    }

    /**
     * Builds the zoom controls shown with the options. The panel is also handed to the scroll
     * controller, so zoom changes made elsewhere can reach it.
     */
    private ZoomPanel getZoomButtons() {
        final ZoomPanel zoomPanel = new ZoomPanel(true, true, true, 5);
        zoomPanel.addZoomToSelectionActionListener(manager.updater.zoomToSelectionListener);
        zoomPanel.addKeyStrokesToTooltips(
                GoToResidueOptionsOwner.zoomInAction.getShortcut(),
                GoToResidueOptionsOwner.zoomOutAction.getShortcut(),
                GoToResidueOptionsOwner.zoomToSelectionAction.getShortcut(),
                GoToResidueOptionsOwner.zoomToFitAction.getShortcut(),
                GoToResidueOptionsOwner.zoomTo100Action.getShortcut()
        );
        // On each zoom change the repaint scheduler is told, keyboard focus goes back to the
        // canvas, and the scroll controller gets the new level.
        zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                manager.repaintScheduler.zoomChanged();
                manager.canvas.requestFocusInWindow();
				manager.scrollController.setZoomLevel(zoomPanel.getZoomLevel());
            }
        });
        manager.scrollController.setZoomPanel(zoomPanel);
        return zoomPanel;
    }

    /**
     * Defers the work through CallSoon, so several calls close together may be handled by one run.
     */
    public void repopulateAnnotationOptions() {
        CallSoon.add(repopulateAnnotationOptionsNow);
    }

    /**
     * Rebuilds the annotation options only when refresh returns false, keeping values, section
     * position and expansion. Generator labels in both generator groups are updated in every case.
     */
    private Runnable repopulateAnnotationOptionsNow = new Runnable() {
        public void run() {
            if(!annotations.refresh()) {
                Element elementToDeleteSoMyBrainsDoesntHurtAnymore = annotations.valuesToXML("tmp");
                annotations = new SequenceViewerAnnotationOptions(annotations);
                annotations.valuesFromXML(elementToDeleteSoMyBrainsDoesntHurtAnymore);
                annotations.completeInitialization();

                boolean expanded = expandableOptions.isExpanded(ANNOTATIONS_KEY);
                int position = expandableOptions.removeSection(ANNOTATIONS_KEY);
                addAnnotationsToExpandableOptions(position);
                reExpandSection(expanded, ANNOTATIONS_KEY);
                // Runs after the section is swapped, then revalidates the panel so the new
                // component is laid out.
                manager.beforeRepaint();
                getPanel().validate();
            }
			annotatePredict.updateGeneratorLabels();
			restriction.updateGeneratorLabels();

        }
    };

    /**
     * Does nothing when the section was collapsed. Tabbed containers use _setExpanded, while other
     * containers use setExpanded.
     */
    private void reExpandSection(boolean expanded, String identifier) {
        if(expanded) {
            if(expandableOptions instanceof TabExpandableOptions) {
                ((TabExpandableOptions)expandableOptions)._setExpanded(identifier, true);
            }
            else {
                expandableOptions.setExpanded(identifier, true);
            }
        }
    }

    public static void setBorderOutsideRoundedBoxes(JComponent component) {
        // Adds 3 pixels above and 5 on each other side.
        component.setBorder(new EmptyBorder(3, 5, 5, 5));
    }

    /**
     * Order matters. In shared mode only translation settings come from the document element,
     * before the prefixed preferences. In per-document mode the full element is applied after
     * them, so document values win. The ensure calls then fill any colors or graph properties
     * still unset.
     */
    public void restorePreferences2() {
        Element element = manager.documentPreferences.load(preferencePrefix);

        if(!usePerDocPrefs && element != null) {
            display.translationOptionsFromXml(element);
        }

        restorePreferences(preferencePrefix, true);
        
        if (usePerDocPrefs && element != null) {
            valuesFromXML(element);
        }
        colors.ensureColorsSet();
        graphs.ensureGraphPropertiesSet();
        display.ensureColorsSet();
    }



    /**
     * Restores the saved viewer state from the SequenceViewerState child. If that XML cannot be
     * parsed, the current state is kept and no error is shown.
     */
    public void restoreSequenceViewerStateFromPreferences() {
        Element element = manager.documentPreferences.load(preferencePrefix);
        if(element != null) {
            Element stateXML = element.getChild("SequenceViewerState");
            if(stateXML != null) {
                SequenceViewerState state;
                try {
                    state = new SequenceViewerState(stateXML);
                    manager.repaintScheduler.setState(state, true);
                } catch (XMLSerializationException e1) {
                    //do nothing
                }
            }
        }
    }


    /**
     * The prefix is set first because both restore methods load using it.
     */
    public void setPreferencePrefix(final String prefix)  {
        preferencePrefix = prefix;

        restorePreferences2();
        restoreSequenceViewerStateFromPreferences();
    }

    /**
     * Saves before stopping animations.
     */
    public void dispose() {
		savePreferences2();
        annotations.stopAnimations();
    }

    /**
     * Writes nothing when there is no viewer state. Per-document mode stores all values,
     * expandable state, viewer state and query-centric options. Shared mode stores only viewer
     * state and translation settings, the parts restorePreferences2 reads back in that mode.
     */
    public void savePreferences2() {
        SequenceViewerState state = SequenceViewerState.get(manager);
        if (state == null)  return;

        if (usePerDocPrefs) {
            Element element = valuesToXML(getPreferenceKey());
            element.addContent(expandableOptions.stateToXml(EXPANDABLE_OPTIONS_XML_KEY));
            element.addContent(state.toXML());
            element.addContent(manager.queryControls.valuesToXML("queryCentricOptions"));

            manager.documentPreferences.save(element, preferencePrefix);
        }
        else {
            Element element = new Element(getPreferenceKey());
            element.addContent(state.toXML());
            Element translationAndComplementOptions = display.translationOptionsToXml();
            if(translationAndComplementOptions != null) {
                element.addContent(translationAndComplementOptions);
            }

            manager.documentPreferences.save(element, preferencePrefix);
        }
    }

    /**
     * For a prefix of left. this gives left.sequenceViewOptions.
     */
    private String getPreferenceKey() {
        return preferencePrefix + "sequenceViewOptions";
    }

    /**
     * Forwards directly to the container, so it may only be called after completeInitialization.
     */
    public void setCollapsed(boolean collapsed) {
        expandableOptions.setCollapsed(collapsed);
    }

    /**
     * Tells both generator groups that the document was saved, through resetPreferenceValues.
     */
    public void documentSaved() {
		annotatePredict.resetPreferenceValues();
		restriction.resetPreferenceValues();
    }

    public String getPreferencePrefix() {
        return preferencePrefix;
    }

}
