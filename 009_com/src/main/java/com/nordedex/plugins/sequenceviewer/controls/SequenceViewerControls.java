/*
 * Builds and owns the side panel of option groups for a sequence view. The constructor creates the
 * child option groups in dependency order and registers seven of them under fixed keys.
 * markInitialized must then run before the panel is shown, because it creates the expandable
 * container that createPanel wraps and adds the sections to it in a fixed order. Settings travel
 * as XML elements stored under a preference node whose name depends on the viewer's mode:
 * saveStateToPreferences writes them, and restoreAllOptions and restoreSequenceViewerState read
 * them back. Named profiles live in a hidden folder of the local database and are loaded, saved
 * and deleted through the options menu.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.PrivateServices;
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
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPanel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerSequenceSelector;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.tasks.AnnotationRepopulateTask;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActions;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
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
import javax.swing.border.EmptyBorder;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Child groups registered with the inherited addChildOptions take part in the inherited save,
 * restore and XML calls (valuesToXML, valuesFromXML, restorePreferences) that this class uses for
 * profiles and per-document state.
 */
public final class SequenceViewerControls extends AbstractSequenceViewerOptions {

    /**
     * The constructor also sets manager.controls to this instance, so the manager and its parts
     * reach these options through that field.
     */
    private SequenceViewerManager viewerManager;

    /**
     * Static, so it applies to every instance. When true, markInitialized gives the expandable
     * container an initial size of 0 instead of the size derived from the document kind.
     */
    public static boolean startCollapsed = false;

    /**
     * Stays null until markInitialized runs. setBusy checks for null, but createPanel and most
     * other methods assume the container already exists.
     */
    public AbstractExpandableOptions expandableOptions;

    /**
     * scheduleAnnotationRepopulate can replace this with a copy-constructed instance, so code
     * should read the field each time rather than keep an old reference.
     */
    public SequenceViewerAnnotationOptions annotationOptions;
    /**
     * Built from the manager's generator list with the restriction site generator taken out; that
     * generator goes into restrictionSiteOptions instead.
     */
    public SequenceViewerAnnotationGeneratorOptions liveAnnotatorOptions;
    public SequenceViewerAnnotationGeneratorOptions restrictionSiteOptions;
    /**
     * rebuildGraphOptions replaces this with a copy of the old group that carries over its values.
     */
    public SequenceViewerGraphOptions graphOptions;
    public SequenceViewDisplayOptions displayOptions;
    public SequenceViewerConsensusOptions consensusOptions;
    public SequenceViewerHighlightingOptions highlightingOptions;
    /**
     * Created only when the manager reports more than one alignment. Otherwise it stays null and
     * is passed as null to the general options.
     */
    public SequenceViewerAlignmentListOptions alignmentListOptions;
    /**
     * This group gets no section of its own. It is nested in advancedOptions, and
     * setEasterEggOptionsVisible hides or shows it there.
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
     * Per-document-type defaults, including the translation frame and its relative-to setting.
     * They are restored from preferences before any group is built and are edited through
     * editDefaultsAction.
     */
    private final DefaultsForDocumentSpecificOptions documentDefaultOptions;

    /**
     * Static, so the radio option's value can be compared to it by identity once the Save Current
     * Settings dialog closes.
     */
    private static final Options.OptionValue saveAsProfileOption = new Options.OptionValue("saveAsProfile", "Save the current settings as a profile",
            "Saves the current settings so that they can be applied to other documents");
    /**
     * Built in the constructor because its label and description include the document description.
     */
    private final Options.OptionValue saveAsDefaultsOption;
    private final SequenceDocumentInfo documentInfo;

    /**
     * Keys that name sections and child options. graphsKey and annotationsKey are also used to
     * find, remove and re-add those sections when they are rebuilt.
     */
    public static final String graphsKey = "graphs";
    public static final String annotationsKey = "annotations";
    public static final String displayKey = "display";
    public static final String statisticsKey = "statistics";
    public static final String annotatePredictKey = "annotatePredict";
    public static final String restrictionKey = "restriction";
    public static final String easterEggsKey = "easterEggs";
    public static final String advancedKey = "advanced";
    /**
     * Key used to identify the {@link com.nordedex.plugins.sequenceviewer.controls.SequenceViewerAnnotationOptions} so that their values can be saved and loaded
     */
    private static final String annotationOptionsKey = "annotationOptions";
    /**
     * Key used to identify the {@link AbstractExpandableOptions} so that the expanded state of the options panel can be save and loaded
     */
    private static final String expandableOptionsKey = "expandableOptions";

    /**
     * Read once per instance. It selects between the tabbed layout and the other layout, which
     * differ in how settings are saved and restored, how the save dialog behaves and how defaults
     * are edited.
     */
    private final boolean useTabbedOptions = GuiUtils.isTabbedOptionsLayout();

    public static final int defaultSpacing = 15;

    /**
     * Starts empty and is set by setPreferenceNode. getPreferenceNode adds prefixes and suffixes
     * to this base for the current mode.
     */
    private String preferenceNode = "";

    /**
     * Builds each group after the groups it depends on. Layout and general come before properties,
     * and properties, layout, consensus and highlighting come before display. Only general,
     * graphs, annotations, advanced, annotatePredict, restriction and display are registered as
     * child options. The others are nested inside those groups or appear only as sections.
     */
    public SequenceViewerControls(final SequenceDocumentInfo documentInfo, SequenceViewerManager manager) {
        super(documentInfo, manager);
        this.documentInfo = documentInfo;
        documentDefaultOptions = new DefaultsForDocumentSpecificOptions(documentInfo);
        // Restored first, so the object later passed to the display options already holds saved
        // values.
        documentDefaultOptions.restorePreferences();

        setHorizontallyCompact(false);
        setVerticallyCompact(false);
        viewerManager = manager;
        // Assigned before any child group is constructed, so a group that reads manager.controls
        // during construction finds this instance.
        viewerManager.controls = this;

        // Only the size of this raw list is used. For example, a single alignment gives a size of
        // 1, so no alignment list group is made.
        List alignments = manager.getAlignments();
        if (alignments != null && alignments.size() > 1) {
            alignmentListOptions = new SequenceViewerAlignmentListOptions(manager);
        }

        colorOptions = new SequenceViewerColorOptions(documentInfo, manager, manager.colors, documentInfo.protein);

        generalOptions = new SequenceViewerGeneralOptions(documentInfo, manager, this, alignmentListOptions);

        layoutOptions = new SequenceViewerLayoutOptions(documentInfo, manager);
        propertiesOptions = new SequenceViewerPropertiesOptions(documentInfo, manager, layoutOptions, generalOptions);


        annotationOptions = new SequenceViewerAnnotationOptions(documentInfo, manager);

        sequenceSelector = new SequenceViewerSequenceSelector(manager);

        // the restriction site generator gets its own options section
        List<SequenceAnnotationGenerator> generators = manager.annotationsHelper.getAnnotationGenerators();
        List<SequenceAnnotationGenerator> simpleRestriction = new ArrayList<>();
        // Stops at the first generator with the restriction id, so at most one generator is moved.
        // If none matches, simpleRestriction stays empty, and markInitialized adds a restriction
        // section only when isNoGenerators is false.
        for(SequenceAnnotationGenerator generator : generators) {
            if(generator.getUniqueId().equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator")) {
                simpleRestriction.add(generator);
                break;
            }
        }
        // Takes the moved generator out of the list returned by the helper. The rest of the list
        // feeds the live annotate and predict group.
        generators.removeAll(simpleRestriction);
        liveAnnotatorOptions = new SequenceViewerAnnotationGeneratorOptions(documentInfo, manager, generators, annotatePredictKey);

        restrictionSiteOptions = new SequenceViewerAnnotationGeneratorOptions(documentInfo, manager, simpleRestriction, restrictionKey);

        new MethylationOptions(restrictionSiteOptions, manager);

        generalAnnotationOptions = new SequenceViewerGeneralAnnotationOptions(documentInfo, manager);
        sizeAndFontOptions = new SequenceViewerSizeAndFontOptions(documentInfo, manager);
        easterEggOptions = new SequenceViewerEasterEggOptions(documentInfo, manager);

        advancedOptions = new SequenceViewerAdvancedOptions(documentInfo, manager, layoutOptions, propertiesOptions, generalAnnotationOptions, sizeAndFontOptions, easterEggOptions);


        consensusOptions = new SequenceViewerConsensusOptions(documentInfo, manager);

        highlightingOptions = new SequenceViewerHighlightingOptions(documentInfo, manager, colorOptions);

        statisticsControls = new SequenceViewerStatisticsControls(manager);

        displayOptions = new SequenceViewDisplayOptions(documentInfo, manager, propertiesOptions, layoutOptions, consensusOptions, highlightingOptions, documentDefaultOptions);
        graphOptions = new SequenceViewerGraphOptions(documentInfo, manager, propertiesOptions);

        // Any layout change rebuilds the registered child groups' components through the inherited
        // refreshChildren.
        layoutOptions.addLayoutChangeListener(new SimpleListener() {
            public void objectChanged() {
                refreshChildren();
            }
        });

        // These keys name the child options whose values are saved and restored.
        // scheduleAnnotationRepopulate removes the "annotations" entry and registers the
        // replacement group under the same key.
        addChildOptions("general", null, null, generalOptions);
        addChildOptions("graphs", null, null, graphOptions);
        addChildOptions("annotations", null, null, annotationOptions);
        addChildOptions("advanced", null, null, advancedOptions);
        addChildOptions("annotatePredict", null, null, liveAnnotatorOptions);
        addChildOptions("restriction", null, null, restrictionSiteOptions);
        addChildOptions("display", null, null, displayOptions);

        saveAsDefaultsOption = new Options.OptionValue("saveAsDefaults", "Save current settings as the default for new " + documentInfo.getPluralDescription(),
                "Saves the current settings so that they are used whenever you view " + documentInfo.getDescription() + " for the first time.");
        // Reads the stored flag, which defaults to false, and passes it to the setter. The setter
        // writes it back, so the preference exists after the first construction.
        setEasterEggOptionsVisible(UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ShowEasterEggOptions", false));
    }

    /**
     * Hides the group both as a component and as a group inside advancedOptions. It then stores
     * the choice so that later views start the same way.
     */
    public void setEasterEggOptionsVisible(boolean visible) {
        easterEggOptions.setVisible(visible);
        advancedOptions.setGroupVisible(easterEggOptions, visible);
        UserEditablePreferences.getUserEditablePreferences().putBoolean("SequenceViewer.ShowEasterEggOptions", visible);
    }

    public boolean isEasterEggOptionsVisible() {
        return easterEggOptions.isVisible();
    }

    /**
     * Applies pending option changes through the inherited applyChanges.
     */
    public void reloadOptions() {
        applyChanges();
    }

    /**
     * Second phase of construction, run once the child groups exist. Sections are added in this
     * order: General; Display for alignments or nucleotide documents; Graphs only if graphs exist;
     * Annotations; the two generator sections only if they have generators; Advanced; and
     * Statistics. Saved expanded or tab state is then loaded, the annotations are refreshed and
     * the sub-viewer is initialized.
     */
    @Override
    public void markInitialized() {
        super.markInitialized();


        int initialSize;

        // Chooses the starting height by document kind. A contig uses rowHeight, a nucleotide
        // alignment footerHeight, another alignment scrollHeight, and anything else headerHeight.
        // The result is then reduced by 50; for example, a constant of 300 gives 250.
        if (viewerManager.isContig()) {
            initialSize = LayoutConstants.rowHeight;
        } else if (viewerManager.isAlignment()) {
            initialSize = viewerManager.isNucleotide() ? LayoutConstants.footerHeight : LayoutConstants.scrollHeight;
        } else {
            initialSize = LayoutConstants.headerHeight;
        }
        //approximate
        initialSize = initialSize - 50;


        // In the tabbed layout no preference name is passed, and the container state is saved
        // inside the XML from saveStateToPreferences instead. Otherwise the name is "SequenceView"
        // plus the document type name, which loadPreferences reads further down.
        expandableOptions = new TabExpandableOptions(useTabbedOptions ? null : "SequenceView" + documentInfo.getTypeName(), true, startCollapsed ? 0 : initialSize);

        // The options menu holds reset, edit defaults, a divider, the load profile submenu and
        // save settings. refreshProfileMenu fills the submenu on a background thread, so its
        // entries can appear after the menu is built.
        List<GeneiousAction> optionActions = new ArrayList<>();
        optionActions.add(resetAction);
        optionActions.add(editDefaultsAction);
        optionActions.add(new GeneiousAction.Divider());
        optionActions.add(loadProfileMenu);
        refreshProfileMenu();
        optionActions.add(saveSettingsAction);
        GeneiousAction.SubMenu optionsAction = new GeneiousAction.SubMenu(new GeneiousActionOptions("Options", "Options", IconUtilities.getIconsFromPrefix("more")), optionActions);

        expandableOptions.setOptionsAction(optionsAction);

        // Created before the toolbar because the toolbar reuses this panel's zoom slider.
        ZoomPanel zoomPanel = createZoomPanel();
        expandableOptions.setZoomPanel(zoomPanel);
        Component zoomToolbar = createZoomToolbar(zoomPanel);
        if (zoomToolbar != null) {
            expandableOptions.setPanelAboveZoom(zoomToolbar);
        }

        // Called only to make the properties group build its panel now, before the sections of the
        // groups that were given propertiesOptions are added.
        propertiesOptions.getPanel();


        AbstractExpandableOptions.Section generalSection = new AbstractExpandableOptions.Section(
                "general", "General", IconUtilities.getIcons("home16.png", "home24.png", "home32.png", "home48.png", "home64.png")
        );

        // Sections added for the first time use position -1. The rebuild methods instead pass the
        // index returned by removeSection, so a rebuilt section returns to its old place.
        expandableOptions.addSection(generalSection, generalOptions, true, -1);
        if (viewerManager.isAlignment() || viewerManager.isNucleotide()) {

            AbstractExpandableOptions.Section displaySection = new AbstractExpandableOptions.Section(
                    "display", "Display", IconUtilities.getIcons("monitor16.png", "monitor24.png", "monitor32.png", "monitor48.png", "monitor64.png")
            );

            displayOptions.setExpandable(expandableOptions, displaySection.getHeader());


            expandableOptions.addSection(displaySection, displayOptions, false, -1);

        }

        viewerManager.queryCentricControls.initialize();

        // Same rule as in rebuildGraphOptions: the Graphs section exists only while the graphs
        // view holds at least one graph.
        if (!viewerManager.graphsView.getGraphs().isEmpty()) {
            addGraphSection(-1);
        }

        addAnnotationSection(-1);


        if (!liveAnnotatorOptions.isNoGenerators()) {
            AbstractExpandableOptions.Section annotatePredictSection = new AbstractExpandableOptions.Section("annotatePredict", "Live Annotate & Predict", IconUtilities.getIcons("annotatePredict16.png", "annotatePredict32.png"));
            expandableOptions.addSection(annotatePredictSection, liveAnnotatorOptions, false, -1);
            liveAnnotatorOptions.setExpandable(expandableOptions, annotatePredictSection.getHeader());
        }

        if (!restrictionSiteOptions.isNoGenerators()) {
            AbstractExpandableOptions.Section restrictionSection = new AbstractExpandableOptions.Section("restriction", "Restriction Analysis", IconUtilities.getIconsFromPrefix("scissors"));
            expandableOptions.addSection(restrictionSection, restrictionSiteOptions, false, -1);
            restrictionSiteOptions.setExpandable(expandableOptions, restrictionSection.getHeader());
        }


        AbstractExpandableOptions.Section section = new AbstractExpandableOptions.Section(
                "advanced", "Advanced", IconUtilities.getIcons("cog16.png", "cog24.png", "cog32.png", "cog48.png", "cog64.png")
        );
        expandableOptions.addSection(section, advancedOptions, false, -1);

        AbstractExpandableOptions.Section statisticsSection = new AbstractExpandableOptions.Section(
                "statistics", "Statistics", IconUtilities.getIcons("stats16.png", "stats24.png", "stats32.png", "stats48.png", "stats64.png"), statisticsControls.createHeaderComponent()
        );
        expandableOptions.addSection(statisticsSection, statisticsControls, false, -1);

        // In the other layout, the container loads its own preferences under the name it was
        // given. In the tabbed layout, its state comes from the expandableOptions child of the
        // element that saveStateToPreferences stored at getPreferenceNode(). A missing element or
        // child leaves the container as built.
        if (!useTabbedOptions) {
            expandableOptions.loadPreferences();
        } else {
            Element expandableOptionsElement = viewerManager.utilities.getElement(getPreferenceNode());
            if(expandableOptionsElement != null) {
                Element tabbedPanelState = expandableOptionsElement.getChild(expandableOptionsKey);
                if(tabbedPanelState != null) {
                    expandableOptions.stateFromXml(tabbedPanelState);
                }
            }
        }
        // Lets a tab container choose default tabs when nothing was loaded above.
        if (expandableOptions instanceof TabExpandableOptions) {
            ((TabExpandableOptions) expandableOptions).selectDefaultTabsIfPreferencesNotLoaded();
        }


        viewerManager.annotationsManager.refresh();
        viewerManager.subViewer.initialize();
    }


    /**
     * Short form: the check box's enabled state follows the option, and there is no parent option.
     */
    static JCheckBox createCheckBox(String prototypeText, final Options.BooleanOption option) {
        return createCheckBox(prototypeText, option, true, null);
    }

    /**
     * @param prototypeText the text of the check box
     * @param option the option the check box is kept in sync with
     * @param shouldEnable if true the check box is enabled and disabled along with the component of option
     * @param parentOption if not null it is set to true whenever the check box gets selected
     * @return a new check box
     */
    static JCheckBox createCheckBox(String prototypeText, final Options.BooleanOption option, boolean shouldEnable, final Options.BooleanOption parentOption) {
        // Returns a check box kept in two-way sync with option, usable as a section header control
        // separate from the option's own component.
        final JCheckBox checkBox = new GCheckBox(prototypeText);

        checkBox.setSelected((Boolean) option.getValue());
        checkBox.setToolTipText(option.getDescription());
        if (shouldEnable) {
            checkBox.setEnabled(option.isEnabled());
            ((JCheckBox) option.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    checkBox.setEnabled(((JCheckBox) option.getComponent()).isEnabled());
                }
            });
        }


        // From option to check box. The comparison skips setSelected when the two already agree.
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if (checkBox.isSelected() != (Boolean) option.getValue()) {
                    checkBox.setSelected((Boolean) option.getValue());
                }
            }
        });

        // From check box to option. When the box is ticked, the parent is set first. For example,
        // with parent P false, ticking sets P to true and then the option to true. Unticking
        // leaves P unchanged.
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (checkBox.isSelected() != (Boolean) option.getValue()) {
                    if (checkBox.isSelected() && parentOption != null) {
                        parentOption.setValue(true);
                    }
                    option.setValue(checkBox.isSelected(), true);
                }
            }
        });
        return checkBox;
    }

    /**
     * Needs expandableOptions, so this relies on markInitialized having run first. The vertical
     * glue sits below the container, and a 1-pixel border is drawn on the left edge only.
     */
    @Override
    protected JPanel createPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(true);
        mainPanel.add(expandableOptions, BorderLayout.CENTER);
        mainPanel.add(Box.createVerticalGlue(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, UI.General.getBorderLightColor()));
        return mainPanel;
    }

    /**
     * Restores default values. In the tabbed layout it also calls restorePreferences with a null
     * node afterwards.
     */
    private final GeneiousAction resetAction = new GeneiousAction("Reset to Defaults") {
        public void actionPerformed(ActionEvent event) {
            restoreDefaults();
            if (useTabbedOptions) {
                restorePreferences(null, true);
            }
        }
    };

    /**
     * Lists profile names from the hidden profile folder. If listing fails, it shows an error and
     * stops. After the dialog, the menu is refreshed whether a profile was deleted or the user
     * cancelled, but not when the deletion itself failed, because that path returns first.
     */
    private final GeneiousAction deleteProfileAction = new GeneiousAction("Delete Profile...") {
        public void actionPerformed(ActionEvent event) {
            WritableDatabaseService profileService;
            String[] profileNames;
            try {
                profileService = getProfileService();
                profileNames = profileService.getHiddenElementNames();
            } catch (DatabaseServiceException e) {
                ErrorUtilities.showError("Failed to load profiles", e);
                return;
            }

            GComboBox profileCombo = new GComboBox(profileNames);
            // The prototype string only sets the combo box's display width.
            profileCombo.setPrototypeDisplayValue("Some long as profile name XD");
            OptionsPanel profileChooserOptionsPanel = new OptionsPanel(false, false);
            profileChooserOptionsPanel.addComponentWithLabel("Profile to delete:", profileCombo, false);
            String deleteConfirmName = "Delete Profile";
            String option = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{deleteConfirmName, "Cancel"}, deleteConfirmName, viewerManager.getDisplayComponent()), profileChooserOptionsPanel);
            if (deleteConfirmName.equals(option)) {
                String name = profileCombo.getSelectedItem().toString();
                try {
                    profileService.removeHiddenElement(name);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.showError("Failed to delete profile", e);
                    return;
                }
            }
            refreshProfileMenu();
        }
    };
    /**
     * Starts with no entries. Each refreshProfileMenu call replaces its actions.
     */
    private final GeneiousAction.SubMenu loadProfileMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Load Profile"), Collections.<GeneiousAction>emptyList());
    /**
     * Saves either a named profile or the defaults. In the tabbed layout the user chooses between
     * them, and the name field depends on the profile choice. In the other layout the choice is
     * hidden and set to profile. The dialog's own values are restored from, and after OK saved to,
     * preferences keyed by this class.
     */
    private final GeneiousAction saveSettingsAction = new GeneiousAction("Save Current Settings...") {
        public void actionPerformed(ActionEvent event) {
            Options options = new Options(SequenceViewerControls.class);
            Options.RadioOption actionOption = options.addRadioOption("action", "", new Options.OptionValue[]{saveAsProfileOption, saveAsDefaultsOption}, saveAsProfileOption, Options.Alignment.VERTICAL_ALIGN);
            final Options.StringOption profileName = options.addStringOption("profileName", "Profile Name:", "My Profile");
            if (useTabbedOptions) {
                actionOption.addDependent(saveAsProfileOption, profileName, true);

            } else {
                actionOption.setVisible(false);
                actionOption.setValue(saveAsProfileOption);
            }

            options.restorePreferences();

            // Checks the name against the file name rules. A disallowed name shows the error and
            // returns false, so the OK press is not accepted.
            Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
                public boolean performed(GDialog dialog) {
                    String error = FileUtilities.isFileNameAllowed((String) profileName.getValue());
                    if (error != null) {
                        Dialogs.showMessageDialog(error);
                        return false;
                    }
                    return true;
                }
            };
            if (okAction == Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL}, "Save Current Settings", viewerManager.getDisplayComponent()), options.getPanel())) {
                if (actionOption.getValue() == saveAsProfileOption) {
                    // A profile holds this object's values serialized under the options key for
                    // the current mode (dedicated annotations table or not). loadProfile reads it
                    // back with valuesFromXML.
                    Element values = valuesToXML(SequenceViewerManager.getOptionsKey(viewerManager.isDedicatedAnnotationsTable()));
                    String name = (String) profileName.getValue();
                    try {
                        WritableDatabaseService service = getProfileService();
                        // Checks for an existing profile by fetching it. If the fetch succeeds,
                        // the user is asked before it is replaced, and choosing Cancel saves
                        // nothing. If the fetch throws, the name is treated as new and the profile
                        // is added.
                        try {
                            service.getHiddenElement(name, ProgressListener.EMPTY);
                            String confirmName = "Replace Profile";
                            String option = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{confirmName, "Cancel"}, "Profile Already Exists", viewerManager.getDisplayComponent(), Dialogs.DialogIcon.QUESTION), "A profile named " + name + " already exists.");
                            if (confirmName.equals(option)) {
                                service.updateHiddenElement(name, values, ProgressListener.EMPTY);
                            }
                        } catch (DatabaseServiceException e) {
                            service.addHiddenElement(name, values, ProgressListener.EMPTY);
                        }
                    } catch (DatabaseServiceException e) {
                        ErrorUtilities.showError("Failed to save profile", e);
                        return;
                    }
                    refreshProfileMenu();
                } else {
                    // Saves the current values through the inherited savePreferences, which is the
                    // same call the Edit Defaults dialog uses to store defaults.
                    savePreferences();
                }

                options.savePreferences();
            }
        }
    }.setProOnly(true);

    public WritableDatabaseService getProfileService() throws DatabaseServiceException {
        return getProfileFolder(PrivateServices.getLocalDatabaseService());
    }

    /**
     * Profiles are hidden elements in the "sequenceViewProfiles" hidden folder of the given
     * service. Each is keyed by profile name.
     */
    private WritableDatabaseService getProfileFolder(WritableDatabaseService service) throws DatabaseServiceException {
        return service.getHiddenFolder("sequenceViewProfiles", true);
    }

    /**
     * Skipped when tests are running. Otherwise each call starts a new thread, so the database
     * reads happen off the caller's thread. One action is made per profile name, and it loads the
     * profile named by the action. A divider and the delete entry are added only when at least one
     * profile was found. If there is no local database, the menu is left as it was.
     */
    private void refreshProfileMenu() {
        if (Utils.isRunningTests()) {
            return;
        }
        new Thread("Update sequence view profiles") {
            public void run() {
                final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                WritableDatabaseService profileService = PrivateServices.getLocalDatabaseService();
                if (profileService == null) {
                    return;
                }
                try {
                    for (String s : getProfileFolder(profileService).getHiddenElementNames()) {

                        actions.add(new GeneiousAction(s) {
                            public void actionPerformed(ActionEvent e) {
                                loadProfile(getName());
                            }
                        });
                    }
                } catch (DatabaseServiceException e) {
                    if (!profileService.hasShutdownOrStartedShuttingDown()) { //errors from a service that is shutting down are not reported
                        ErrorUtilities.showError("Failed to load profiles", e);
                    }
                }
                if (!actions.isEmpty()) {
                    actions.add(new GeneiousAction.Divider());
                    actions.add(deleteProfileAction);
                }
                loadProfileMenu.setSubMenuActions(actions);
            }
        }.start();
    }

    /**
     * A null element is turned into an exception, so a missing profile and a database failure both
     * end in the same error message. A found profile is applied through valuesFromXML.
     */
    public void loadProfile(String name) {
        try {
            Element hiddenElement = getProfileService().getHiddenElement(name, ProgressListener.EMPTY);
            if (hiddenElement == null) {
                throw new DatabaseServiceException("Element " + name + " does not exist", false);
            }
            valuesFromXML(hiddenElement);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.showError("Failed to load profile", e);
        }
    }

    /**
     * In the other layout, it edits documentDefaultOptions in a plain options dialog. In the
     * tabbed layout, it builds a separate viewer over the same documents and resets its controls
     * to defaults. It then restores saved preferences and copies in the translation defaults, and
     * shows that viewer's sections without Statistics. Saving stores that viewer's values as the
     * defaults and records the translation frame per sequence type.
     */
    private final GeneiousAction editDefaultsAction = new GeneiousAction("Edit Defaults...") {
        public void actionPerformed(ActionEvent event) {
            if (!useTabbedOptions) {
                if (Dialogs.showOptionsDialog(documentDefaultOptions, "Edit Defaults", false)) {
                    documentDefaultOptions.savePreferences();
                }
            } else {

                SequenceViewer defaultsViewer = new SequenceViewer(viewerManager.getDocuments(), viewerManager.sequenceViewerType, null, null, null);

                SequenceViewerControls controls = ((SequenceViewerPanel) defaultsViewer.getComponent()).getManager().controls;
                controls.restoreDefaults();

                //restore the options we have saved from earlier
                controls.restorePreferences(null, true);


                controls.displayOptions.translationOptions.frameOption.setValue(documentDefaultOptions.getTranslationFrame(viewerManager.annotationsManager.getSequenceType()));
                controls.displayOptions.translationOptions.relativeToOption.setValue(documentDefaultOptions.getRelativeTo());

                controls.expandableOptions.removeSection("statistics");

                JPanel list = controls.expandableOptions.getMainPanel();
                JScrollPane scrollPane = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                // The width adds 30 to the container's preferred width to leave room for the
                // vertical scroll bar, and the height is fixed at 500. For example, a preferred
                // width of 320 gives a 350 by 500 scroll pane.
                scrollPane.setPreferredSize(new Dimension(controls.expandableOptions.getPreferredSize().width + 30, 500));

                scrollPane.setOpaque(false);
                scrollPane.getViewport().setOpaque(false);
                scrollPane.setBorder(null);
                JPanel allStuff = new JPanel(new BorderLayout(0, 5));
                allStuff.add(scrollPane, BorderLayout.CENTER);
                allStuff.add(new JLabel("<html>Defaults for <b>" + documentInfo.getPluralDescription() + "</b>:"), BorderLayout.NORTH);


                // This local string is only the button label. It hides the field of the same name
                // within this method.
                String saveAsDefaultsOption = "Save as Defaults";
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{saveAsDefaultsOption, "Cancel"}, "Edit Defaults");
                dialogOptions.setMaxHeight(2000);
                dialogOptions.setMaxWidth(2000);
                String pressed = Dialogs.showDialog(dialogOptions, allStuff);
                if (saveAsDefaultsOption.equals(pressed)) {
                    controls.savePreferences();
                    documentDefaultOptions.setTranslationFrame(viewerManager.annotationsManager.getSequenceType(), (SequenceViewerTranslationFrameOption) controls.displayOptions.translationOptions.frameOption.getValue());
                    documentDefaultOptions.setRelativeTo((Options.OptionValue) controls.displayOptions.translationOptions.relativeToOption.getValue());
                    documentDefaultOptions.savePreferences();
                }
            }
        }
    };


    /**
     * Created the first time scheduleAnnotationRepopulate runs and reused afterwards.
     * cancelAnnotationRepopulate cancels it when it exists.
     */
    private AnnotationRepopulateTask annotationRepopulator;

    /**
     * The section is pinned, and its header check box is bound to showAnnotationsOption with no
     * parent option. The group is given the container after the section has been added.
     */
    private void addAnnotationSection(int pos) {
        AbstractExpandableOptions.Section annotationsSection = new AbstractExpandableOptions.Section(
                annotationsKey, "Annotations and Tracks", SequenceViewerActions.annotationIcon, createCheckBox("Annotations", annotationOptions.showAnnotationsOption)
        );
        annotationsSection.setPinned(true);


        expandableOptions.addSection(annotationsSection, annotationOptions, false, pos);
        annotationOptions.setExpandableOptions((expandableOptions));
    }

    /**
     * The header carries a "Graphs" check box bound to showGraphsOption, so graphs can be switched
     * off without opening the section.
     */
    private void addGraphSection(int pos) {
        Icons icons = IconUtilities.getIcons("graph16.png", "graph24.png", "graph32.png", "graph48.png", "graph64.png");

        AbstractExpandableOptions.Section graphsSection = new AbstractExpandableOptions.Section(
                graphsKey, "Graphs", icons, createCheckBox("Graphs", graphOptions.showGraphsOption)
        );

        expandableOptions.addSection(graphsSection, graphOptions, false, pos);
    }

    /**
     * Records whether the graphs section was expanded and where it sat, then removes it. The old
     * values are carried over through a temporary XML element into a copy-constructed group, which
     * is refreshed and marked initialized. The section is added back at its old index only if
     * graphs still exist; otherwise it stays removed.
     */
    public void rebuildGraphOptions() {

        boolean graphHeaderWasExpanded = expandableOptions.isExpanded(graphsKey);
        int index = expandableOptions.removeSection(graphsKey);

        Element element = graphOptions.valuesToXML("tmp");

        graphOptions = new SequenceViewerGraphOptions(graphOptions);
        graphOptions.valuesFromXML(element);

        graphOptions.refreshGraphOptions();
        graphOptions.markInitialized();

        if (!viewerManager.graphsView.getGraphs().isEmpty()) {
            addGraphSection(index);
            expandSection(graphHeaderWasExpanded, graphsKey);
        }
    }


    /**
     * Built only for genome documents. For anything else it returns null, and markInitialized then
     * adds no panel above the zoom controls.
     */
    private Component createZoomToolbar(ZoomPanel zoomPanel) {
        if (!documentInfo.genome) {
            return null;
        }
        Box toolbarBox = Box.createHorizontalBox();
        toolbarBox.setBorder(new EmptyBorder(4, 2, 0, 2));


        GComboBox c = sequenceSelector.createComboBox();
        if (c != null) {
            // In dedicated annotations table mode, the sequence combo box goes into the shared
            // button panel of the common actions. Otherwise it goes into this toolbar, followed by
            // a 4-pixel gap.
            if(viewerManager.isDedicatedAnnotationsTable()) {
                JPanel buttonPanel = viewerManager.actionsManager.commonActions.getButtonPanel();
                // The button panel's size, preferred size and maximum size are all set to the
                // combo box's preferred size, so the panel takes exactly the combo box's size.
                Dimension d = c.getPreferredSize();
                buttonPanel.setSize(d);
                buttonPanel.setPreferredSize(d);
                buttonPanel.setMaximumSize(d);
                buttonPanel.add(c, BorderLayout.CENTER);
            }
            else {
                toolbarBox.add(c);
                toolbarBox.add(Box.createHorizontalStrut(4));
            }
        }

        Icons mnacIcons = IconUtilities.getIcons("goto16.png", "goto24.png", "goto32.png", "goto48.png", "goto64.png");

        GButton goButton = new GButton(mnacIcons.getIcon16());

        Insets margin;
        // Larger button margins are used when GuiUtils reports that the current look uses them.
        if (GuiUtils.usesLargeButtonMargins()) {
            margin = new Insets(8, 8, 7, 8);
        } else {
            margin = new Insets(2, 4, 2, 4);
        }

        goButton.setMargin(margin);
        goButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewerManager.actionsManager.getGoToResidueAction().actionPerformed(e);
            }
        });
        goButton.setToolTipText("Jump to a specific position in a sequence.");

        JSlider slider = zoomPanel.getZoomSlider();
        // Keeps the slider's own height but sets a preferred width of 30 pixels.
        slider.setPreferredSize(new Dimension(30, slider.getPreferredSize().height));
        slider.setToolTipText("Zoom in or out");

        toolbarBox.add(slider);
        toolbarBox.add(goButton);

        return toolbarBox;
    }


    /**
     * On any zoom change, stops the selection animation and moves focus to the canvas unless the
     * annotation filter has focus. It then animates to the new level. A fit-to-screen event in
     * linear layout passes a pair of two (0, 0) locations, and other events pass null. For events
     * that are not ZoomChangeEvent, the level is read from the panel itself.
     */
    private ZoomPanel createZoomPanel() {
        final ZoomPanel zoomPanel = new ZoomPanel(true, true, true, 5);

        zoomPanel.addZoomToSelectionActionListener(this.viewerManager.actionsManager.zoomToSelectionAction);
        zoomPanel.addKeyStrokesToTooltips(SequenceViewerActions.zoomInOption.getShortcut(), SequenceViewerActions.zoomOutOption.getShortcut(), SequenceViewerActions.zoomToSelectionOption.getShortcut(), SequenceViewerActions.zoomTo100Option.getShortcut(), SequenceViewerActions.zoomOutFullOption.getShortcut());
        zoomPanel.addChangeListener(event -> {
            viewerManager.selectionState.stopAnimation();
            if (!viewerManager.controls.annotationOptions.hasFilterFocus()) {
                viewerManager.canvas.requestFocusInWindow();
            }
            SequenceViewerZoom.LocationPair locationPair = null;
            double newValue;
            if (event instanceof ZoomChangeEvent) {
                ZoomChangeEvent zoomEvent = (ZoomChangeEvent) event;
                if (zoomEvent.isFitToScreen()) {
                    if (viewerManager.graphicsTransformer.isLinearLayout()) {
                        locationPair = new SequenceViewerZoom.LocationPair(new SequenceViewerLocations.Location(0, 0), new SequenceViewerLocations.Location(0, 0));
                    }
                }
                newValue = zoomEvent.getZoomLevel();
            } else {
                newValue = zoomPanel.getZoomLevel();
            }
            viewerManager.zoom.zoomToWithAnimation(newValue, locationPair);
        });

        // Registered with the zoom controller, which is how updateForceFitButton reaches this
        // panel through getZoomPanel.
        viewerManager.zoom.setZoomPanel(zoomPanel);
        return zoomPanel;
    }

    /**
     * The force-fit button is enabled only in linear layout when the canvas's visible area starts
     * to the right of its origin. For example, a visible x of 0 disables the button, and a visible
     * x of 120 enables it.
     */
    public void updateForceFitButton() {
        boolean enabled = false;
        if (viewerManager.graphicsTransformer.isLinearLayout()) {
            if (viewerManager.canvas.getVisibleRect().x > 0) {
                enabled = true;
            }
        }
        viewerManager.zoom.getZoomPanel().setForceFitToScreenButtonEnabled(enabled);
    }

    /**
     * Runs through the executor of the manager's edtRunner, and repeated calls reschedule the same
     * task object. If refreshAnnotationPanel returns true, nothing is rebuilt. If it returns
     * false, preferences and state are saved, the group is replaced by a copy, and its section is
     * put back at the same index and expanded state. The child option registration is then swapped
     * and all options are restored. The generator rows are refreshed either way.
     */
    public void scheduleAnnotationRepopulate() {
        if (annotationRepopulator == null) {
            annotationRepopulator = new AnnotationRepopulateTask(viewerManager.edtRunner.getExecutor()) {
                @Override
                public void perform() {
                    Logs.fine("consider repopulateAnnotationOptionsNow");

                    if (!annotationOptions.refreshAnnotationPanel()) {
                        Logs.fine("do repopulateAnnotationOptionsNow");
                        // Values are saved before the group is replaced, so restoreAllOptions
                        // below can read them back into the new instance.
                        savePreferencesIfNeeded();

                        saveStateToPreferences();


                        annotationOptions = new SequenceViewerAnnotationOptions(annotationOptions);
                        annotationOptions.markInitialized();


                        boolean wasExpanded = expandableOptions.isExpanded(annotationsKey);
                        int index = expandableOptions.removeSection(annotationsKey);
                        addAnnotationSection(index);
                        expandSection(wasExpanded, annotationsKey);


                        // Swapped so later saves and restores under the "annotations" key use the
                        // new instance, not the discarded one.
                        OptionsAccessor.removeChildOptions(SequenceViewerControls.this, annotationsKey);
                        addChildOptions(annotationsKey, null, null, annotationOptions);
                        restoreAllOptions();

                        viewerManager.noOp();
                        getPanel().validate();
                    }
                    liveAnnotatorOptions.refreshRows();
                    restrictionSiteOptions.refreshRows();
                    Logs.fine("finished repopulateAnnotationOptionsNow");
                }

            };
        }
        annotationRepopulator.schedule();
    }

    /**
     * Looks up the type by its internal name, sets its color and repaints. The color is then
     * copied, as an RGB integer, into that type's child options, found by the encoded canonical
     * name. If that child is absent, only the type itself changes.
     */
    public void setAnnotationColor(String internalNotCanonicalTypeName, Color newColor) {
        AnnotationType annotationType = viewerManager.annotationsManager.getAnnotationType(internalNotCanonicalTypeName);
        String canonicalName = annotationType.canonicalName;
        annotationType.setColor(newColor);
        Utils.repaintAll();
        AnnotationTypeOptions childOptions = (AnnotationTypeOptions) annotationOptions.getChildOptions().get(SequenceViewerAnnotationOptions.encodeKey(canonicalName));
        if (childOptions != null) {
            childOptions.colorOption.setValue(newColor.getRGB());
        }


    }

    /**
     * Does nothing if no repopulate was ever scheduled.
     */
    public void cancelAnnotationRepopulate() {
        if (annotationRepopulator != null) {
            annotationRepopulator.cancel();
        }
    }

    /**
     * A tab container is expanded through its own _setExpanded, and other containers through
     * setExpanded. When the section was not expanded, nothing is called and it keeps the state it
     * was added with.
     */
    private void expandSection(boolean wasExpanded, String key) {
        if (wasExpanded) {
            if(expandableOptions instanceof TabExpandableOptions) {
                ((TabExpandableOptions)expandableOptions)._setExpanded(key, true);
            }
            else {
                expandableOptions.setExpanded(key, true, true);
            }
        }
    }

    /**
     * Empty border of 3 pixels on top and 5 on the left, bottom and right.
     */
    public static void setStandardBorder(JComponent component) {
        component.setBorder(new EmptyBorder(3, 5, 5, 5));
    }

    /**
     * True only while restoreAllOptions runs. isReconstructingAnnotations exposes it so other code
     * can tell that a restore is under way.
     */
    private boolean reconstructingAnnotations = false;

    public boolean isReconstructingAnnotations() {
        return reconstructingAnnotations;
    }

    /**
     * Not reentrant: a call made while another is running throws IllegalStateException.
     * Sub-viewers skip the saved values but still refresh colors, graphs and the translation
     * cache. In the other layout, translation and generator values are read from the saved element
     * before restorePreferences. In the tabbed layout, the whole element is applied after
     * restorePreferences, followed by the annotation options from the node that ignores split
     * location.
     */
    public void restoreAllOptions() {

        if (reconstructingAnnotations) {
            throw new IllegalStateException();
        }

        reconstructingAnnotations = true;
        if (!viewerManager.isSubViewer()) {

            Element preferences = viewerManager.utilities.getElement(getPreferenceNode());

            if (!useTabbedOptions && preferences != null) {
                displayOptions.setTranslationFromXML(preferences);
                Element liveAnnotatorsElement = preferences.getChild("liveAnnotators");
                if(liveAnnotatorsElement != null) {
                    liveAnnotatorOptions.valuesFromXML(liveAnnotatorsElement);
                }
                Element restrictionSitesElement = preferences.getChild("restrictionSites");
                if(restrictionSitesElement != null) {
                    restrictionSiteOptions.valuesFromXML(restrictionSitesElement);
                }
            }

            // Uses the same node name that saveStateToPreferences writes to, so a matching save
            // and restore pair up.
            restorePreferences(getPreferenceNode(), true);


            if (useTabbedOptions) {
                if (preferences != null) {
                    valuesFromXML(preferences);
                }

                Element ignoreLocation = viewerManager.utilities.getElement(getPreferenceNode(false));

                if (ignoreLocation != null) {
                    // The option's save flag is remembered here and put back after loading, so
                    // only this one load is affected.
                    boolean shouldSave = annotationOptions.showAnnotationsOption.shouldSaveValue();
                    annotationOptions.showAnnotationsOption.setShouldSaveValue(false); //the show annotations setting is not taken from these values
                    annotationOptions.valuesFromXML(ignoreLocation.getChild(annotationOptionsKey));
                    annotationOptions.showAnnotationsOption.setShouldSaveValue(shouldSave);
                }


            }
        }
        colorOptions.refreshColors();
        graphOptions.refreshGraphOptions();
        displayOptions.resetTranslationCache();
        reconstructingAnnotations = false;
    }

    /**
     * When resuming after an annotation rebuild while editing, the selection and track set are
     * left alone, but the annotation state and the final setState(state, true) are still applied.
     * With no saved element, the selection and tracks are cleared under the same editing rule. An
     * element without a state child changes nothing, and an XMLSerializationException is caught
     * without showing any error.
     */
    public void restoreSequenceViewerState(boolean isResumedAfterAnnotationRebuild) {
        if (viewerManager.isSubViewer()) {
            return;
        }
        Element element = viewerManager.utilities.getElement(getPreferenceNode());
        if (element != null) {

            Element stateElement = element.getChild("SequenceViewerState");

            if (stateElement != null) {

                try {
                    SequenceViewerState state = new SequenceViewerState(stateElement);
                    if (!isResumedAfterAnnotationRebuild || !viewerManager.editing.isEditing()) {

                        viewerManager.selectionState.setState(state);
                        viewerManager.selectionManager.refreshSelection();

                        AnnotationTrackSet.applyState(state, viewerManager);
                    }
                    state.getAnnotationState().applyTo(viewerManager);

                    viewerManager.selectionState.setState(state, true);

                } catch (XMLSerializationException e) {

                }
            }
        } else {
            if (!isResumedAfterAnnotationRebuild || !viewerManager.editing.isEditing()) {
                viewerManager.selectionState.setState((SequenceViewerState) null);
                AnnotationTrackSet.applyState((SequenceViewerState) null, viewerManager);
            }
        }
    }

    /**
     * Needs markInitialized to have run first, because it configures the container. Switching node
     * reloads all options and the viewer state from the new node. It passes true so an editing
     * session keeps its selection.
     */
    public void setPreferenceNode(String preferenceNode, boolean defaultCollapsed) {
        this.preferenceNode = preferenceNode;
        expandableOptions.setDefaultCollapsed(defaultCollapsed);
        expandableOptions.setPreferenceNode(preferenceNode);

        restoreAllOptions();
        restoreSequenceViewerState(true);
    }

    /**
     * Saves the current state and then updates the annotation and translation displays.
     */
    public void refreshAfterChange() {
        saveStateToPreferences();
        annotationOptions.emptyHookPublic();

        displayOptions.updateBestFrame();

    }

    /**
     * Sub-viewers save nothing. In the tabbed layout, all option values plus container state,
     * viewer state and query-centric options go under the main node, and annotation options also
     * go under the node that ignores split location. In the other layout, only viewer state,
     * translations and generator values are stored, and each part is skipped when its element is
     * null.
     */
    public void saveStateToPreferences() {
        if (viewerManager.isSubViewer()) {
            return;
        }
        SequenceViewerState viewerState = SequenceViewerState.fromManager(viewerManager);

        if(useTabbedOptions) {
            Element prefsElement = valuesToXML(getPreferenceKey());
            prefsElement.addContent(expandableOptions.stateToXml(expandableOptionsKey));
            prefsElement.addContent(viewerState.toXML());
            prefsElement.addContent(viewerManager.queryCentricControls.valuesToXML("queryCentricOptions"));
            viewerManager.utilities.putElement(prefsElement, getPreferenceNode());

            Element ignoredLocationElement = new Element("perDocumentPrefsIgnoringSplitLocation");
            ignoredLocationElement.addContent(annotationOptions.valuesToXML(annotationOptionsKey));
            viewerManager.utilities.putElement(ignoredLocationElement, getPreferenceNode(false));
        }
        else {
            Element element = new Element(getPreferenceKey());

            element.addContent(viewerState.toXML());

            Element translationsElement = displayOptions.toTranslationXML();
            if (translationsElement != null) {
                element.addContent(translationsElement);
            }

            Element liveAnnotatorsElement = liveAnnotatorOptions.valuesToXML(Geneious.getMajorVersion(), "liveAnnotators", true);
            if (liveAnnotatorsElement != null) {
                element.addContent(liveAnnotatorsElement);
            }
            Element restrictionsElement = restrictionSiteOptions.valuesToXML(Geneious.getMajorVersion(), "restrictionSites", true);
            if (restrictionsElement != null) {
                element.addContent(restrictionsElement);
            }

            viewerManager.utilities.putElement(element, getPreferenceNode());
        }
    }

    /**
     * The node name with the mode's options key appended. For example, a node "left" and a key "K"
     * give "leftK".
     */
    private String getPreferenceKey() {
        return getPreferenceNode() + SequenceViewerManager.getOptionsKey(viewerManager.isDedicatedAnnotationsTable());
    }


    public void setOptionsCollapsed(boolean collapsed) {
        expandableOptions.setCollapsed(collapsed);
    }


    public void refreshGeneratorOptions() {
        liveAnnotatorOptions.clearPending();
        restrictionSiteOptions.clearPending();
    }


    /**
     * Once enableCloningValidation sets this, every preference node gets the "_cloningValidation"
     * suffix. No method here clears it.
     */
    public boolean cloningValidation = false;
    private long lastConstructionTime;


    public void enableCloningValidation() {
        cloningValidation = true;
    }


    public String getPreferenceNode() {
        return getPreferenceNode(true);
    }

    /**
     * A sub-viewer always gets "SubViewer_". Otherwise suffixes are added in a fixed order. For
     * example, base "main" in a dedicated annotations table with sequence index 2 selected and
     * cloning validation on gives "annotations_main_viewingOneSequenceInList_cloningValidation".
     * Passing false uses "ignoreSplitLocation" as the base, so those values are shared across
     * split locations.
     */
    public String getPreferenceNode(boolean includingSplitLocation) {
        if (viewerManager.isSubViewer()) {
            return "SubViewer_";
        }
        String preferenceNode = includingSplitLocation ? this.preferenceNode : "ignoreSplitLocation";

        if (viewerManager.isDedicatedAnnotationsTable()) {
            preferenceNode = "annotations_" + preferenceNode;
        }
        if (viewerManager.getSelectedSequenceIndex() >= 0) {
            preferenceNode = preferenceNode + "_viewingOneSequenceInList";
        }
        if (cloningValidation) {
            preferenceNode = preferenceNode + "_cloningValidation";
        }


        return preferenceNode;

    }

    private long rapidConstructionCount = 0;

    /**
     * Counts calls made within 1000 ms of lastConstructionTime. That time and the count are reset
     * only by a call arriving later than that, so the window is anchored at that call. For
     * example, after a reset at t=0, calls at 100 to 600 ms bring the count to 6 and log a
     * warning. A 41st call inside the window throws IllegalStateException.
     */
    public void checkConstructionRate(String context) {
        Logs.fine("assertNotReconstructingAnnotationOptionsTooRapidly: " + context);
        if (SystemUtilities.milliTime() - lastConstructionTime < 1000) {
            rapidConstructionCount++;
            if (rapidConstructionCount > 5) {
                Logs.warning("SequenceViewerAnnotationOptions are being constructed more rapidly than expected. Count=" + rapidConstructionCount + " If you are receiving this message repeatedly then talk to someone in the sequence view team (the options have gone in to an infinite loop): " + context);
            }
            if (rapidConstructionCount > 40) {
                throw new IllegalStateException("SequenceViewerAnnotationOptions are being constructed more rapidly than expected. lastConstruction" + lastConstructionTime + " SystemUtilities.milliTime()=" + SystemUtilities.milliTime() + ": " + context);
            }

        } else {
            lastConstructionTime = SystemUtilities.milliTime();
            rapidConstructionCount = 0;
        }
    }

    /**
     * Calls made before markInitialized has created the container are ignored.
     */
    public void setBusy(String message, boolean isBusy) {
        if (expandableOptions != null) {
            expandableOptions.setBusy(message, isBusy);
        }
    }

    /**
     * Set and read only through these accessors; nothing in this class checks it.
     */
    private boolean repopulateEnabled = true;

    public void setRepopulateEnabled(boolean b) {
        repopulateEnabled = b;
    }

    public boolean isRepopulateEnabled() {
        return repopulateEnabled;
    }
}
