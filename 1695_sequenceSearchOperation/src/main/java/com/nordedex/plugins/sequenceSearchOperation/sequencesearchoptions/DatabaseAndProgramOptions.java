/*
 * Builds the database and program choosers of the sequence search options and keeps them in step
 * with each other. The constructor walks the searchable service entries and groups database
 * services under their super service, inventing a parent where an entry has none. It also collects
 * per-program Options under a key made of the ancestor super-service id plus the program key, and
 * a DatabaseOptionsBuilder turns the grouping into database choices per query type.
 * addDatabaseOptions must run first because it sets sequenceSearchOptions and the two combo boxes
 * that addProgramChildOptions, addSelectionListener and createDatabaseChangeListener use. Changing
 * the database refills the program combo box, and the Add/Remove Databases button opens a popup of
 * setup operations.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceSearchOperation.AddDatabaseOperation;
import com.nordedex.plugins.sequenceSearchOperation.RemoveDatabaseOperation;
import com.nordedex.plugins.sequenceSearchOperation.ServicesSetupOperation;
import com.nordedex.plugins.sequenceSearchOperation.SearchServices;
import com.nordedex.utilities.GuiUtils;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListener;

class DatabaseAndProgramOptions {
    private static final Icons expandedIcon = IconUtilities.getIcons("expanded.png");
    /**
     * Also quoted inside the error message of filterToSingleService, so the text the user is told
     * to select matches the button.
     */
    static final String  addRemoveDatabasesLabel = "Add/Remove Databases";

    /**
     * Keyed by the same names the database option values carry; getDatabaseService turns a
     * selected value's name back into its service through this map.
     */
    private final Map<String, SearchServices.ServiceEntry> serviceEntries;
    /**
     * Produced once by DatabaseOptionsBuilder and read again each time the database change
     * listener refills the combo box for the current query type.
     */
    private Map<DatabaseService.SequenceSearchQueryType, List<Options.OptionValue>> optionValuesByQueryType;
    final List<AnnotatedPluginDocument> selectedDocuments;
    /**
     * Null means no limit; when set, the limit checkbox is created and database lists are filtered
     * to this super service's group.
     */
    private final String limitedSuperServiceId;
    private List<GeneiousAction> menuActions;
    private Options.BooleanOption limitToOneServiceOption;
    private String superServiceName;
    private Options.ComboBoxOption<Options.OptionValue> databaseOption;
    private Options.ComboBoxOption<Options.OptionValue> programOption;
    /**
     * The key is ancestor super-service id + program key, so the same program key under two super
     * services keeps separate Options, while services under one ancestor share the first Options
     * found.
     */
    private Map<String, Options> programOptionsByKey = new HashMap<String, Options>();
    SequenceSearchOptions sequenceSearchOptions;
    private final DatabaseOptionsBuilder databaseChoices;
    /**
     * The listener that refreshes the program list; the listener from createDatabaseChangeListener
     * also calls it directly when a refill leaves the database value unchanged.
     */
    private SimpleListener databaseChangeListener;
    /**
     * Stays null unless some super service's unique id equals the limit id;
     * createLimitToOneServiceOption treats null as "limited service unavailable".
     */
    private String databaseScopeLabel;

    /**
     * Placeholder that fills the program combo box until a database with programs is selected, and
     * whenever the selected one has none.
     */
    private static final Options.OptionValue noProgramsOption = new Options.OptionValue("noProgramsAvailable", "No programs available");
    private SimpleListener programListener;

    DatabaseAndProgramOptions(List<AnnotatedPluginDocument> selectedDocuments, String superServiceUniqueIdToLimitTo) throws DocumentOperationException {
        this.selectedDocuments = selectedDocuments;
        this.limitedSuperServiceId = superServiceUniqueIdToLimitTo;
        serviceEntries = SearchServices.getSearchableServices();

        databaseScopeLabel = null;
        Map<SequenceDatabaseSuperService, Map<String, DatabaseService>> databaseServicesBySuper = new HashMap<SequenceDatabaseSuperService, Map<String, DatabaseService>>();
        for (Map.Entry<String, SearchServices.ServiceEntry> entry : serviceEntries.entrySet()) {
            SearchServices.ServiceEntry serviceEntry = entry.getValue();
            SequenceDatabaseSuperService superService = serviceEntry.getSuperService();
            // An entry without a super service gets a dummy parent so it can still be grouped; the
            // dummy's id is the database service's unique id plus "DummyParent".
            if(superService == null) {
                superService = createDummyParentService(serviceEntry);
            }
            // With no limit the id is null, equals(null) is false, and superServiceName and
            // databaseScopeLabel stay unset.
            if(superService.getUniqueID().equals(superServiceUniqueIdToLimitTo)) {
                superServiceName = superService.getName();
                databaseScopeLabel = superServiceName+" databases only";
            }
            // A super service that is not set up is still recorded, with a null map, so the
            // builder sees it; its databases and programs are skipped.
            if(!superService.isSetUp()) {
                databaseServicesBySuper.put(superService, null);
                continue;
            }
            Map<String, DatabaseService> superMap;
            if(databaseServicesBySuper.containsKey(superService)) {
                superMap = databaseServicesBySuper.get(superService);
                // An earlier entry may have stored null for this super service; replace it with a
                // real map so this entry's database is kept.
                if(superMap == null) {

                    superMap = new HashMap<String, DatabaseService>();
                    databaseServicesBySuper.put(superService, superMap);
                }
            }
            else {
                superMap = new HashMap<String, DatabaseService>();
                databaseServicesBySuper.put(superService, superMap);
            }
            DatabaseService databaseService = serviceEntry.getDatabaseService();
            // Only services that have a parent service are listed and contribute programs; root
            // services are left out.
            if(databaseService != null && databaseService.getParentService() != null) {
                superMap.put(entry.getKey(), databaseService);
                String ancestorSuperServiceId = SearchServices.getAncestorSuperServiceId(databaseService);
                // Programs of every query type are gathered, so child options exist for each
                // program whatever query type is chosen later.
                for(DatabaseService.SequenceSearchQueryType queryType : DatabaseService.SequenceSearchQueryType.values()) {
                    Set<String> searchProgramKeys = databaseService.getSequenceSearchPrograms(queryType).keySet();
                    for(String searchProgramKey : searchProgramKeys) {
                        Options programOptions = databaseService.getSequenceSearchOptions(searchProgramKey);
                        String fullKey = ancestorSuperServiceId + searchProgramKey;
                        // Null Options are skipped, and the first Options seen for a full key
                        // wins; later services under the same ancestor reuse it.
                        if (programOptions != null && !programOptionsByKey.containsKey(fullKey)) {
                            programOptionsByKey.put(fullKey, programOptions);
                        }
                    }
                }
            }


        }

        databaseChoices = new DatabaseOptionsBuilder(databaseServicesBySuper);
        optionValuesByQueryType = databaseChoices.getOptionsByQueryType();
    }

    /**
     * The dummy takes its name from the entry and returns null for description, help and icons;
     * getUniqueID needs the entry's database service to be non-null.
     */
    private static SequenceDatabaseSuperService createDummyParentService(final SearchServices.ServiceEntry entry) {
        return new SequenceDatabaseSuperService() {
            @Override
            public String getUniqueID() {
                return entry.getDatabaseService().getUniqueID() + "DummyParent";
            }

            @Override
            public String getName() {
                return entry.getName();
            }

            public String getDescription() {
                return null;
            }

            public String getHelp() {
                return null;
            }

            public Icons getIcons() {
                return null;
            }
        };
    }

    /**
     * Must be called once, before the listener methods. The field is assigned first because
     * createLimitToOneServiceOption adds its checkbox to sequenceSearchOptions.
     */
    void addDatabaseOptions(SequenceSearchOptions sequenceSearchOptions) throws DocumentOperationException {
        this.sequenceSearchOptions = sequenceSearchOptions;
        limitToOneServiceOption = createLimitToOneServiceOption(limitedSuperServiceId, databaseScopeLabel);

        Options.OptionValue defaultDatabase = databaseChoices.getDefaultOption();
        sequenceSearchOptions.beginAlignHorizontally("Database:", false);
        // The combo box starts with the nucleotide choices. The listener from
        // createDatabaseChangeListener later swaps in the list for the current query type.
        List<Options.OptionValue> options = optionValuesByQueryType.get(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE);
        if (limitToOneServiceOption != null) {
            // Throws when the limited service's group has no enabled database, which aborts
            // building the options.
            options = filterToSingleService(options);
        }
        // Without a builder default, the first entry of the possibly filtered list is used, so
        // that list must not be empty.
        if (defaultDatabase == null) {
            defaultDatabase = options.get(0);
        }

        databaseOption = sequenceSearchOptions.addComboBoxOption(
                "database", "", options,
                defaultDatabase
        );
        databaseOption.setRestoreDefaultApplies(false);
        ButtonOption addRemoveDatabasesButton = new ButtonOption("addRemoveDatabases", addRemoveDatabasesLabel, expandedIcon.getOriginalIcon());
        addRemoveDatabasesButton.addListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showAddRemoveMenu(e);
            }
        });
        sequenceSearchOptions.addCustomOption(addRemoveDatabasesButton);
        sequenceSearchOptions.endAlignHorizontally();
        // Starts with only the placeholder; updateProgramOptions fills the real programs once
        // addSelectionListener runs.
        programOption = sequenceSearchOptions.addComboBoxOption("program", "Program:", Collections.singletonList(noProgramsOption), noProgramsOption);
        programOption.setRestoreDefaultApplies(false);

        if(limitToOneServiceOption != null) {
            limitToOneServiceOption.setValue(true);
        }
    }

    /**
     * Each program's Options is added as a hidden child under its full key;
     * getSelectedProgramOptions and getOtherProgramOptions let callers tell which child belongs to
     * the current program.
     */
    void addProgramChildOptions() {
        for (Map.Entry<String, Options> program : programOptionsByKey.entrySet()) {
            String programName = program.getKey();
            Options childOptions = program.getValue();
            sequenceSearchOptions.addChildOptions(programName, "", "", childOptions);
            childOptions.setVisible(false);
        }
    }

    /**
     * Returns null when there is no limit. Throws with getUnavailableMessage when a limit is given
     * but no super service matched it. Otherwise it adds a checkbox labelled "<name> databases
     * only" that defaults to ticked.
     */
    private Options.BooleanOption createLimitToOneServiceOption(String limitedSuperServiceId, String databaseScopeLabel) throws DocumentOperationException {
        if(limitedSuperServiceId != null) {
            if(databaseScopeLabel == null) {
                throw new DocumentOperationException(getUnavailableMessage(limitedSuperServiceId));
            }
            return sequenceSearchOptions.addBooleanOption("limitToOneService", databaseScopeLabel, true);
        }
        return null;
    }

    /**
     * This relies on the list order. A group starts with the entry whose name equals the limited
     * super service id. It runs on through the enabled entries and the indented ("&nbsp;&nbsp;"
     * label) entries that follow, and stops at the first disabled, unindented entry, which is the
     * next group header. It throws if none of the kept entries, including the header, is enabled.
     */
    private List<Options.OptionValue>  filterToSingleService(List<Options.OptionValue> options) throws DocumentOperationException {
        // Example: for [A (header, disabled), "&nbsp;&nbsp;db1" (enabled), B (header, disabled)]
        // and limit id A, entries before A are skipped. Then A and db1 are kept, foundServices
        // becomes true, and the loop breaks at B, giving [A, db1].
        boolean addToAppropriateServiceList = false;
        boolean foundServices = false;
        List<Options.OptionValue> filteredOptions = new ArrayList<Options.OptionValue>();
        for (Options.OptionValue option : options) {
            if(!addToAppropriateServiceList || option.isEnabled() || option.getLabel().startsWith("<html>&nbsp;&nbsp;")) {
                if(addToAppropriateServiceList) {
                    foundServices = foundServices || option.isEnabled();
                    filteredOptions.add(option);
                }
                else if(option.getName().equals(limitedSuperServiceId)) {
                    addToAppropriateServiceList = true;
                    filteredOptions.add(option);
                }
            }
            else {
                break;
            }
        }
        // Also reached when no entry's name matched the limit id, because then nothing was kept.
        if(!foundServices) {
            throw new DocumentOperationException(superServiceName + " is not set up or has no databases. Select Tools -> "+addRemoveDatabasesLabel+" to set up " + superServiceName + " or add a database.");
        }

        return filteredOptions;
    }

    /**
     * The three menu actions are built on the first click and reused afterwards; the popup is
     * positioned relative to the clicked button.
     */
    private void showAddRemoveMenu(ActionEvent evt) {
        if(menuActions == null) {
            menuActions = new ArrayList<GeneiousAction>();
            menuActions.add(createMenuAction(new AddDatabaseOperation()));
            menuActions.add(createMenuAction(new RemoveDatabaseOperation()));
            menuActions.add(createMenuAction(new ServicesSetupOperation()));
        }
        JPopupMenu addRemoveServicesPopup = GuiUtils.createPopupMenu(menuActions, 2);
        Component routineButton = (Component)evt.getSource();
        addRemoveServicesPopup.show(routineButton, 0, routineButton.getY() + routineButton.getHeight()-3);
    }

    /**
     * Running an action disposes the search options window first. It then shows the operation's
     * own options dialog and, on OK, runs the operation on an OperationThread with the progress
     * frame. On cancel or on a DocumentOperationException, the frame is set to complete.
     */
    private GeneiousAction createMenuAction(final DocumentOperation operation) {
        return new GeneiousAction(operation.getActionOptions()) {
            public void actionPerformed(ActionEvent evt) {
                ((Window) sequenceSearchOptions.getPanel().getTopLevelAncestor()).dispose();
                String actionName = operation.getActionOptions().getName();
                final ProgressFrame progressFrame = new ProgressFrame(actionName, "Performing "+ actionName);
                try {
                    final Options options = operation.getOptions(selectedDocuments);
                    boolean shouldContinue = Dialogs.showOptionsDialog(options, actionName, true);
                    if(shouldContinue) {
                        new OperationThread(this, "Run " + actionName + " from Seq. Search", progressFrame, options).start();
                    }
                    else {
                        progressFrame.setProgress(1.0);
                    }
                } catch (DocumentOperationException e) {
                    progressFrame.setProgress(1.0);
                    Dialogs.showMessageDialog(e.getMessage(), "Operation Failed", null, Dialogs.DialogIcon.INFORMATION);
                }

            }
        };
    }

    /**
     * Maps every entry of the combo box's current list, which may be filtered or be for another
     * query type, to its service; only the placeholder is skipped.
     */
    List<DatabaseService> getDatabaseServices() {
        List<DatabaseService> databaseServices = new ArrayList<DatabaseService>();
        for (Options.OptionValue optionValue : databaseOption.getPossibleOptionValues()) {
            if (optionValue != DatabaseOptionsBuilder.noDatabasesAvailable) {
                databaseServices.add(getDatabaseService(optionValue.getName()));
            }
        }
        return databaseServices;
    }

    /**
     * Returns null when the placeholder is selected; otherwise the service is looked up by the
     * value's name.
     */
    DatabaseService getSelectedDatabaseService() {
        Options.OptionValue value = databaseOption.getValue();
        if(value == DatabaseOptionsBuilder.noDatabasesAvailable) {
            return null;
        }
        return getDatabaseService(value.getName());
    }

    /**
     * Returns null for a key with no entry in serviceEntries.
     */
    private DatabaseService getDatabaseService(String databaseServiceKey) {
        SearchServices.ServiceEntry serviceEntry = serviceEntries.get(databaseServiceKey);
        if(serviceEntry == null) {
            return null;
        }
        else {
            return serviceEntry.getDatabaseService();
        }
    }

    /**
     * Builds the same ancestor-id + program-key used in the constructor; null when that program
     * had no Options. A root service here throws, because the constructor never lists root
     * services.
     */
    @Nullable
    Options getSelectedProgramOptions() {
        DatabaseService selectedService = getSelectedDatabaseService();
        if(selectedService != null && selectedService.getParentService() == null) {
            throw new IllegalStateException("Selected database was the root service.");
        }
        String ancestorSuperServiceId = SearchServices.getAncestorSuperServiceId(selectedService);
        String key = ancestorSuperServiceId + programOption.getValue().getName();
        return programOptionsByKey.get(key);
    }

    /**
     * The LinkedHashSet keeps map iteration order and collapses an Options object stored under
     * several keys into one element before the selected one is removed.
     */
    public Set<Options> getOtherProgramOptions() {
        Set<Options> programOptions = new LinkedHashSet<Options>(programOptionsByKey.values());
        Options selectedOption = getSelectedProgramOptions();
        if(selectedOption != null) {
            programOptions.remove(selectedOption);
        }
        return programOptions;
    }

    /**
     * Must run after addDatabaseOptions. programListener is stored first because
     * updateProgramOptions calls it, and the final call fills the programs for the initial
     * database.
     */
    void addSelectionListener(SimpleListener programSelectionListener) {
        programListener = programSelectionListener;
        databaseChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateProgramOptions();
            }
        };
        programOption.addChangeListener(programSelectionListener);
        databaseOption.addChangeListener(databaseChangeListener);
        databaseChangeListener.objectChanged();
    }


    /**
     * Lists the selected service's programs for the current query type; with no service or no
     * programs the combo box is disabled and shows the placeholder. If setPossibleValues leaves
     * the same value object selected, programListener is called directly, so it runs even when the
     * selection did not change.
     */
    private void updateProgramOptions() {
        DatabaseService selectedService = getSelectedDatabaseService();

        List<Options.OptionValue> programOptions = new ArrayList<Options.OptionValue>();
        if(selectedService != null) {
            for (Map.Entry<String, String> program : selectedService.getSequenceSearchPrograms(sequenceSearchOptions.getSearchQueryType()).entrySet()) {
                programOptions.add(new Options.OptionValue(program.getKey(), program.getValue()));
            }
        }
        programOption.setEnabled(!programOptions.isEmpty());
        if(programOptions.isEmpty()) {
            programOptions.add(noProgramsOption);
        }
        Options.OptionValue currentProgram = programOption.getValue();
        programOption.setPossibleValues(programOptions);
        if(currentProgram == programOption.getValue()) {
            programListener.objectChanged();
        }

    }

    /**
     * The listener refills the database list for the current query type, filtered when the limit
     * checkbox is ticked. Listeners cannot throw checked exceptions, so a filter failure is
     * rethrown as a RuntimeException. It uses the field set by addSelectionListener, so it must
     * not fire before that.
     */
    SimpleListener createDatabaseChangeListener() {
        SimpleListener databaseChangeListener = new SimpleListener() {

            @Override
            public void objectChanged() {
                List<Options.OptionValue> options = optionValuesByQueryType.get(sequenceSearchOptions.getSearchQueryType());
                if(limitToOneServiceOption != null && limitToOneServiceOption.getValue()) {
                    try {
                        options = filterToSingleService(options);
                    }
                    catch (DocumentOperationException e1) {
                        throw new RuntimeException(e1);
                    }
                }

                Options.OptionValue currentValue = databaseOption.getValue();
                databaseOption.setPossibleValues(options);
                // An unchanged value object means no database change is seen, so the program list
                // is refreshed directly to follow the new query type.
                if(databaseOption.getValue() == currentValue) {
                    DatabaseAndProgramOptions.this.databaseChangeListener.objectChanged();
                }

                // The list must be non-empty; the combo box is disabled when its first entry is
                // the "no databases" placeholder.
                databaseOption.setEnabled(options.get(0) != DatabaseOptionsBuilder.noDatabasesAvailable);
            }
        };
        if(limitToOneServiceOption != null) {
            limitToOneServiceOption.addChangeListener(databaseChangeListener);
        }
        return databaseChangeListener;
    }

    JComponent getDatabaseComponent() {
        return databaseOption.getComponent();
    }

    JComponent getProgramComponent() {
        return programOption.getComponent();
    }

    String getSelectedProgramName() {
        return programOption.getValue().getName();
    }

    /** A simple option for adding a button to an {@link Options}*/
    private static class ButtonOption extends Options.Option<String, JButton> {

        private List<ActionListener> listeners;
        private Icon icon = null;

        /**
         * @param name The name
         * @param label label
         * @param icon icon to use
         */
        public ButtonOption(String name, String label, Icon icon) {
            super(name, "",  label);
            this.icon = icon;
            this.listeners = new ArrayList<ActionListener>();
        }

        public String toStringValue(String button) {
            return button;
        }


        protected void setButtonText(JButton button, String text) {
            button.setText(text);
        }

        @SuppressWarnings({"ALL"})
        protected JButton createButton() {
            JButton button = new JButton((String)getValue(), icon);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for (ActionListener listener : listeners) {
                        listener.actionPerformed(e);
                    }
                }
            });
            return button;
        }

        public void addListener(ActionListener listener) {
            listeners.add(listener);
        }

        protected JButton createComponent() {
            return createButton();
        }

        /**
         * Setting the option's value changes the button's text.
         */
        protected void setValueOnComponent(JButton component, String value) {
            setButtonText(component, value);
        }

        public String getValueFromString(String valueString) {
            return toStringValue(valueString);
        }
    }



    /**
     * One specific super-service id gets a message explaining how to re-enable its plugin; every
     * other id gets a generic message.
     */
    private static String getUnavailableMessage(String superServiceId) {
        if("TheOneAndOnlySuperUniqueTimeLogicSuperService".equals(superServiceId)) {
            return "You cannot run DeCypher® searches because you have disabled the DeCypher® plugin. The plugin can be re-enabled via the \"Customize Feature Set\" button in the Plugin Manager (Tools->Plugins).  If you do not want this button to appear in your toolbar, you can uninstall the DeCypher® plugin atogether, or right-click on the toolbar to be given the option of hiding the button.";
        }
        else {
            return "You cannot search this service because it has been disabled.";
        }
    }

    /**
     * Alignment search counts as available when either the nucleotide or the protein alignment
     * query type has a database.
     */
    boolean isAlignmentSearchAvailable() {
        return isQueryTypeAvailable(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT) || isQueryTypeAvailable(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);
    }

    /**
     * A query type is available when its list lacks the "no databases" placeholder; the builder
     * must have produced a list for that type.
     */
    private boolean isQueryTypeAvailable(DatabaseService.SequenceSearchQueryType queryType) {
        return !optionValuesByQueryType.get(queryType).contains(DatabaseOptionsBuilder.noDatabasesAvailable);
    }
}
