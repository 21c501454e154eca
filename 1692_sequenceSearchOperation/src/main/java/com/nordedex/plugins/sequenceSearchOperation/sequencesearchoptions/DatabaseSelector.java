/*
 * Builds and drives the "Database:" and "Program:" combo boxes of SequenceSearchOptions. The
 * constructor groups service entries under their super-services, collects each program's extra
 * Options, and builds the row lists through DatabaseChoices. The calls have an order: addOptions
 * creates the combos and stores searchOptions, and addChildOptions, addChangeListeners and
 * createSearchTypeListener all depend on that. A query-type change refilters the database rows. A
 * database change refreshes the program list, which notifies the program listener. When a service
 * ID is given, a checkbox limits the database list to that service's group.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceSearchOperation.AddDatabaseOperation;
import com.nordedex.plugins.sequenceSearchOperation.RemoveDatabaseOperation;
import com.nordedex.plugins.sequenceSearchOperation.ServicesSetupOperation;
import com.nordedex.plugins.sequenceSearchOperation.ServiceSearchUtils;
import com.nordedex.utilities.PopupMenuUtilities;

import java.awt.Component;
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

class DatabaseSelector {
    /**
     * Icon for the "Add/Remove Databases" button, which opens the popup of add, remove and setup
     * operations.
     */
    private static final Icons EXPANDED_ICON = IconUtilities.getIcons("expanded.png");
    static final String ADD_REMOVE_DATABASES_LABEL = "Add/Remove Databases";
    /**
     * Service entries keyed by database service ID; findDatabaseService resolves combo row names
     * through this map.
     */
    private final Map<String, ServiceSearchUtils.ServiceEntry> serviceEntries;
    private Map<DatabaseService.SequenceSearchQueryType, List<Options.OptionValue>> queryTypeOptions;
    final List<AnnotatedPluginDocument> documents;
    /**
     * When non-null, createLimitOption adds a checkbox that restricts the database list to this
     * super-service's rows.
     */
    private final String selectedServiceId;
    private List<GeneiousAction> menuActions;
    private Options.BooleanOption limitToOneServiceOption;
    private String serviceName;
    private Options.ComboBoxOption<Options.OptionValue> databaseOption;
    private Options.ComboBoxOption<Options.OptionValue> programOption;
    /**
     * Extra Options for each program. The key is the ancestor super-service ID joined directly
     * with the program name, and the first Options found for a key is kept.
     */
    private Map<String, Options> childOptionsByKey = new HashMap<String, Options>();
    SequenceSearchOptions searchOptions;
    private final DatabaseChoices choices;
    private SimpleListener databaseChangeListener;
    /**
     * Set to "<name> databases only" only when some super-service ID equals selectedServiceId; it
     * stays null otherwise.
     */
    private String limitLabel;
    private static final Options.OptionValue NO_PROGRAMS = new Options.OptionValue("noProgramsAvailable", "No programs available");

    private SimpleListener programChangeListener;

    DatabaseSelector(List<AnnotatedPluginDocument> documents, String selectedServiceId) throws DocumentOperationException {
        this.documents = documents;
        this.selectedServiceId = selectedServiceId;

        serviceEntries = ServiceSearchUtils.getDatabaseServiceEntries();
        limitLabel = null;
        Map<SequenceDatabaseSuperService, Map<String, DatabaseService>> map = new HashMap<SequenceDatabaseSuperService, Map<String, DatabaseService>>();
        for(Map.Entry<String, ServiceSearchUtils.ServiceEntry> serviceEntryEntry : serviceEntries.entrySet()) {
            ServiceSearchUtils.ServiceEntry entry = serviceEntryEntry.getValue();
            SequenceDatabaseSuperService superService = entry.getSuperService();
            // Entries without a super-service get a new dummy parent object each, named after the
            // entry.
            if (superService == null)
                superService = createDummyParent(entry);
            if (superService.getUniqueID().equals(selectedServiceId)) {
                serviceName = superService.getName();
                limitLabel = serviceName + " databases only";
            }
            // A super-service that is not set up maps to null, which DatabaseChoices shows as a
            // "not set up" placeholder.
            if(!superService.isSetUp()) {
                map.put(superService, null);
            }else {
                Map<String, DatabaseService> mapping;
                // Reuses the map of a super-service seen before, replacing a null value with a
                // fresh map.
                if(map.containsKey(superService)) {
                    mapping = map.get(superService);
                    if (mapping == null) {
                        mapping = new HashMap<String, DatabaseService>();
                        map.put(superService, mapping);
                    }
                }else {
                    mapping = new HashMap<String, DatabaseService>();
                    map.put(superService, mapping);
                }
                DatabaseService databaseService = entry.getDatabaseService();
                // Entries without a database service, or with a root service that has no parent,
                // are skipped. Their super-service still keeps a possibly empty map, which leads
                // to "No databases for query" rows.
                if(databaseService == null || databaseService.getParentService() == null)
                    continue;
                String serviceID = serviceEntryEntry.getKey();
                mapping.put(serviceID, databaseService);
                String key = ServiceSearchUtils.getAncestorSuperServiceId(databaseService);
                for(DatabaseService.SequenceSearchQueryType queryType : DatabaseService.SequenceSearchQueryType.values()) {
                    Map<String, String> programs = databaseService.getSequenceSearchPrograms(queryType);
                    for(String program : programs.keySet()) {
                        Options options = databaseService.getSequenceSearchOptions(program);
                        // Checks every query type and program this database offers. The
                        // containsKey check keeps the first Options found for the ancestor-ID plus
                        // program key.
                        if(options != null &&  !childOptionsByKey.containsKey(key + program))
                            childOptionsByKey.put(key + program, options);
                    }
                }
            }
        }
        // Throws DocumentOperationException when no service is usable for searching.
        choices = new DatabaseChoices(map);
        queryTypeOptions = choices.getQueryTypeValues();
    }

    /**
     * Minimal super-service standing in as the parent of an entry with none. Its ID is the
     * database service's ID plus "DummyParent", and its description, help and icons are null.
     */
    private static SequenceDatabaseSuperService createDummyParent(final ServiceSearchUtils.ServiceEntry entry) {
        return new SequenceDatabaseSuperService() {
            public String getUniqueID() {
                return entry.getDatabaseService().getUniqueID() + "DummyParent";
            }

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

    void addOptions(SequenceSearchOptions searchOptions) throws DocumentOperationException {
        // Must be stored first, because createLimitOption adds its checkbox through searchOptions.
        this.searchOptions = searchOptions;
        limitToOneServiceOption = createLimitOption(selectedServiceId, limitLabel);
        Options.OptionValue highlightedDB = choices.getDefaultDatabase();
        searchOptions.beginAlignHorizontally("Database:", false);
        // The combo starts with NUCLEOTIDE rows. Later query-type changes swap the rows through
        // the listener from createSearchTypeListener.
        List<Options.OptionValue> values = queryTypeOptions.get(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE);
        if (limitToOneServiceOption != null) {
            values = filterListToService(values);
        }
        // Without a default row, the first row is selected, which is normally a service header.
        if(highlightedDB == null)
            highlightedDB = values.get(0);
        databaseOption = searchOptions.addComboBoxOption("database", "", values, highlightedDB);
        databaseOption.setRestoreDefaultApplies(false);
        ButtonOption addRemoveDatabasesOption = new ButtonOption("addRemoveDatabases", ADD_REMOVE_DATABASES_LABEL, EXPANDED_ICON.getOriginalIcon());
        addRemoveDatabasesOption.addListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAddRemoveMenu(e);
            }
        });
        searchOptions.addCustomOption(addRemoveDatabasesOption);

        searchOptions.endAlignHorizontally();

        // Starts with only NO_PROGRAMS. refreshPrograms fills in the real programs once
        // addChangeListeners has been called.
        programOption = searchOptions.addComboBoxOption("program", "Program:", Collections.singletonList(NO_PROGRAMS), NO_PROGRAMS);
        programOption.setRestoreDefaultApplies(false);
        if (limitToOneServiceOption != null) {
            limitToOneServiceOption.setValue(true);
        }
    }

    /**
     * Requires addOptions first, since it adds to the stored searchOptions. Every program's
     * Options is added hidden.
     */
    void addChildOptions() {
        for(Map.Entry<String, Options> childOptions: childOptionsByKey.entrySet()) {
            String key = childOptions.getKey();
            Options value = childOptions.getValue();
            searchOptions.addChildOptions(key, "", "", value);
            value.setVisible(false);
        }
    }

    /**
     * Returns null when no service was selected. Throws with the disabled message when the
     * selected ID matched no super-service, so limitLabel stayed null.
     */
    private Options.BooleanOption createLimitOption(String selectedServiceId, String limitLabel) throws DocumentOperationException {
        if(selectedServiceId != null) {
            if (limitLabel == null) {
                throw new DocumentOperationException(getDisabledMessage(selectedServiceId));
            } else {
                return searchOptions.addBooleanOption("limitToOneService", limitLabel, true);
            }
        }else {
            return null;
        }
    }

    /**
     * Keeps the selected service's header and the rows after it, up to the next disabled row
     * without the indent prefix, which is the next header. Example: [A header, A db1, B header, B
     * placeholder] with B selected gives [B header, B placeholder]. That has no enabled row, so it
     * throws. Selecting A gives [A header, A db1].
     */
    private List<Options.OptionValue> filterListToService(List<Options.OptionValue> values) throws DocumentOperationException {
        boolean found = false;
        boolean hasChild = false;
        List<Options.OptionValue> filteredList = new ArrayList<Options.OptionValue>();
        for(Options.OptionValue value : values) {
            // the next service's header row ends the selected service's rows
            if(found && !value.isEnabled() && !value.getLabel().startsWith("<html>&nbsp;&nbsp;")) {
                break;
            }
            if(found) {
                hasChild |=  value.isEnabled();
                filteredList.add(value);
                continue;
            }
            if (value.getName().equals(selectedServiceId)) {
                found = true;
                filteredList.add(value);
            }
        }
        if (!hasChild) {
            throw new DocumentOperationException(serviceName + " is not set up or has no databases. Select " +
                    "Tools -> Add/Remove Databases to set up " + serviceName + " or add a database.");
        }
        return filteredList;
    }

    private void showAddRemoveMenu(ActionEvent e) {

        // The three actions are built once, on the first click, and reused for later popups.
        if (menuActions == null) {
            menuActions = new ArrayList<GeneiousAction>();
            menuActions.add(createMenuAction(new AddDatabaseOperation()));
            menuActions.add(createMenuAction(new RemoveDatabaseOperation()));
            menuActions.add(createMenuAction(new ServicesSetupOperation()));
        }

        JPopupMenu menu = PopupMenuUtilities.createPopupMenu(menuActions, 2);

        Component button = (Component) e.getSource();
        // Opens the menu near the lower edge of the pressed button.
        menu.show(button, 0, button.getY() + button.getHeight() - 3);
    }

    private GeneiousAction createMenuAction(final DocumentOperation operation) {
        return new OperationAction(this, operation.getActionOptions(), operation);
    }

    /**
     * Menu action that runs its DocumentOperation on the selector's documents in a background
     * OperationThread, with null options.
     */
    static class OperationAction extends GeneiousAction {
        final DatabaseSelector databaseSelector;
        final DocumentOperation operation;

        OperationAction(DatabaseSelector databaseSelector, GeneiousActionOptions actionOptions, DocumentOperation operation) {
            super(actionOptions);
            this.databaseSelector = databaseSelector;
            this.operation = operation;
        }

        public void actionPerformed(ActionEvent event) {
            // the operation runs on its own thread, reporting to a progress frame
            String name = operation.getActionOptions().getName();
            ProgressFrame progressFrame = new ProgressFrame(name, "", null);
            new OperationThread(this, name, progressFrame, null).start();
        }
    }

    /**
     * Resolves every row except NO_DATABASES by name. Names that are not keys of serviceEntries,
     * such as header IDs, add null.
     */
    List<DatabaseService> getAllDatabaseServices() {
        List<DatabaseService> services = new ArrayList<DatabaseService>();
        for(Options.OptionValue child : databaseOption.getPossibleOptionValues()) {
            if(child != DatabaseChoices.NO_DATABASES)
                services.add(findDatabaseService(child.getName()));
        }
        return services;
    }

    DatabaseService getSelectedDatabaseService() {
        Options.OptionValue selectedDatabase = databaseOption.getValue();
        // Returns null for the NO_DATABASES sentinel and for row names missing from
        // serviceEntries.
        if(selectedDatabase == DatabaseChoices.NO_DATABASES)
            return null;
        return findDatabaseService(selectedDatabase.getName());
    }

    private DatabaseService findDatabaseService(String databaseServiceId) {
        ServiceSearchUtils.ServiceEntry se = serviceEntries.get(databaseServiceId);
        if (se == null) return null;
        return se.getDatabaseService();
    }
    /**
     * Looks up the extra Options for the selected database's ancestor super-service and the
     * selected program, using the same key as the constructor. Returns null when that pair has
     * none. Throws IllegalStateException when a root service is selected.
     */
    @Nullable
    Options getSelectedChildOptions() {
        DatabaseService databaseService = getSelectedDatabaseService();
        if (databaseService != null && databaseService.getParentService() == null)
            throw new IllegalStateException("Selected database was the root service.");
        String key = ServiceSearchUtils.getAncestorSuperServiceId(databaseService) + programOption.getValue().getName();
        return childOptionsByKey.get(key);
    }

    public Set<Options> getUnselectedChildOptions() {
        // The LinkedHashSet keeps the map's value order and merges Options shared by several keys.
        Set<Options> unselected = new LinkedHashSet<Options>(childOptionsByKey.values());
        Options selectedOptions = getSelectedChildOptions();
        if(selectedOptions != null) {
            unselected.remove(selectedOptions);
        }
        return unselected;
    }

    /**
     * Must follow addOptions. The immediate objectChanged call loads the programs of the initially
     * selected database, which also gives programChangeListener its first call.
     */
    void addChangeListeners(SimpleListener programChangeListener) {
        this.programChangeListener = programChangeListener;
        databaseChangeListener = new SimpleListener() {
            public void objectChanged() {
                refreshPrograms();
            }
        };
        programOption.addChangeListener(programChangeListener);
        databaseOption.addChangeListener(databaseChangeListener);
        databaseChangeListener.objectChanged();

    }

    /**
     * Lists the programs of the selected database for the current query type. It shows only
     * NO_PROGRAMS, and disables the combo, when there are none.
     */
    private void refreshPrograms() {
        DatabaseService databaseService = getSelectedDatabaseService();
        List<Options.OptionValue> programValues = new ArrayList<Options.OptionValue>();
        if(databaseService != null) {
            Map<String, String> programs = databaseService.getSequenceSearchPrograms(searchOptions.getQueryType());
            for (Map.Entry<String, String> program : programs.entrySet()) {
                programValues.add(new Options.OptionValue(program.getKey(), program.getValue()));
            }
        }
        programOption.setEnabled(!programValues.isEmpty());
        if(programValues.isEmpty())
            programValues.add(NO_PROGRAMS);
        Options.OptionValue currentlySelectedProgram = programOption.getValue();
        programOption.setPossibleValues(programValues);
        // If the selected value object is the same after the values are replaced, the program
        // listener is called directly, so it still sees the new program list.
        if(currentlySelectedProgram == programOption.getValue()) {
            programChangeListener.objectChanged();
        }
    }

    /**
     * Rebuilds the database rows for the current query type and applies the service filter while
     * the limit checkbox is ticked. A filter failure is rethrown as RuntimeException. The listener
     * is also registered on that checkbox.
     */
    SimpleListener createSearchTypeListener() {
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {

                List<Options.OptionValue> allowed = queryTypeOptions.get(searchOptions.getQueryType());
                if (limitToOneServiceOption != null && limitToOneServiceOption.getValue()) {
                    try {
                        allowed = filterListToService(allowed);
                    } catch (DocumentOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
                Options.OptionValue selected = databaseOption.getValue();

                databaseOption.setPossibleValues(allowed);
                // Same pattern as refreshPrograms: when the selection object did not change,
                // programs are refreshed directly.
                if (databaseOption.getValue() == selected) {
                    databaseChangeListener.objectChanged();
                }
                // The combo is disabled only when its first row is NO_DATABASES.
                databaseOption.setEnabled(allowed.get(0) != DatabaseChoices.NO_DATABASES);
            }
        };
        if(limitToOneServiceOption != null)
            limitToOneServiceOption.addChangeListener(listener);
        return listener;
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

    /**
     * Option whose value is the button text. Clicks are passed on to every listener in the list,
     * which is read at click time, so listeners added after the button is made are still called.
     */
    private static class ButtonOption extends Options.Option<String, JButton> {

        private List<ActionListener> listeners;
        private Icon icon = null;

        public ButtonOption(String name, String label, Icon icon) {
            super(name, "", label);
            this.icon = icon;
            listeners = new ArrayList<ActionListener>();
        }

        public String toValue(String valueString) {
            return valueString;
        }

        protected void setButtonText(JButton component, String text) {
            component.setText(text);
        }

        protected JButton createButton() {
            JButton button = new JButton(getValue(), icon);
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

        protected void setValueOnComponent(JButton component, String value) {
            setButtonText(component, value);
        }

        public String getValueFromString(String valueString) {
            return toValue(valueString);
        }
    }

    /**
     * One specific service ID gets a longer message about its disabled plugin; every other ID gets
     * the generic text.
     */
    private static String getDisabledMessage(String selectedId) {
        if ("TheOneAndOnlySuperUniqueTimeLogicSuperService".equals(selectedId)) {
            return "You cannot run DeCypher\u00ae searches because you have disabled the " +
                    "DeCypher\u00ae plugin. The plugin can be re-enabled via the \"Customize Feature Set\" " +
                    "button in the Plugin Manager (Tools->Plugins).  If you do not want this " +
                    "button to appear in your toolbar, you can uninstall the DeCypher\u00ae plugin atogether, " +
                    "or right-click on the toolbar to be given the option of hiding the button.";
        } else {
            return "You cannot search this service because it has been disabled.";
        }
    }

    /**
     * True when either alignment query type has at least one group that does not end with a
     * disabled row.
     */
    boolean supportsAlignment() {
        return hasServicesFor(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT) || hasServicesFor(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);

    }

    private boolean hasServicesFor(DatabaseService.SequenceSearchQueryType type) {
        return !queryTypeOptions.get(type).contains(DatabaseChoices.NO_DATABASES);
    }
}
