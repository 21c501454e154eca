/*
 * Builds the database and program pickers of a sequence search options panel. The constructor
 * walks the registry's search targets. It groups each database service under its super service,
 * using a null map for a service that is not set up. It also collects each program's Options, then
 * gets per-query-type combo lists from ServiceOptionsBuilder. addOptions must run before
 * setChangeListener, createDatabaseUpdater, addAllChildOptions or the selection getters, because
 * it creates the combo options they use. When a serviceId is given, a checkbox can narrow the
 * database list to that service's block of entries.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.BooleanOption;
import com.nordedex.geneious.publicapi.plugin.Options.ComboBoxOption;
import com.nordedex.geneious.publicapi.plugin.Options.Option;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceSearchOperation.AddDatabaseOperation;
import com.nordedex.plugins.sequenceSearchOperation.RemoveDatabaseOperation;
import com.nordedex.plugins.sequenceSearchOperation.ServicesSetupOperation;
import com.nordedex.plugins.sequenceSearchOperation.SearchServiceRegistry;
import com.nordedex.utilities.GuiUtils;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListener;

class DatabaseSearchOptions {
    /** Icon shown on the Add/Remove Databases button */
    private static final Icons expandedIcon = IconUtilities.getIcons("expanded.png");

    /**
     * Registry search targets keyed by database ID; the database combo values carry that same key
     * as their name, which is how getSelectedDatabase maps a selection back to a service.
     */
    private final Map<String, SearchServiceRegistry.ServiceSearchTarget> serviceEntries;
    /**
     * Flat combo lists from the builder, one per query type, holding service headers, indented
     * databases and placeholders; the database updater swaps in the list for the current query
     * type.
     */
    private Map<SequenceSearchQueryType, List<OptionValue>> optionsByQueryType;
    final List<AnnotatedPluginDocument> documents;
    private final String serviceId;
    private List<GeneiousAction> operationActions;
    private BooleanOption limitToOneService;
    private String serviceName;
    private ComboBoxOption<OptionValue> databaseOption;
    private ComboBoxOption<OptionValue> programOption;
    /**
     * Per-program Options keyed by the database service's top-level prefix plus the program name;
     * the first service to register a key keeps it, so services sharing a prefix share one Options
     * instance.
     */
    private Map<String, Options> serviceOptions = new HashMap<String, Options>();
    SequenceSearchOptions searchOptions;
    private final ServiceOptionsBuilder optionsBuilder;
    private SimpleListener databaseChangeListener;
    private String databaseOnlyLabel;
    /**
     * Shown, with the program combo disabled, when the selected database offers no program for the
     * current query type.
     */
    private static final OptionValue noProgramsOption = new OptionValue("noProgramsAvailable", "No programs available");
    private SimpleListener changeListener;


    DatabaseSearchOptions(List<AnnotatedPluginDocument> documents, String serviceId) throws DocumentOperationException {
        this.documents = documents;
        this.serviceId = serviceId;
        serviceEntries = SearchServiceRegistry.getSearchTargets();
        // Stays null unless a super service with serviceId is found, which createLimitOption turns
        // into the disabled-service error.
        databaseOnlyLabel = null;

        Map<SequenceDatabaseSuperService, Map<String, DatabaseService>> servicesForBuilder =
                new HashMap<SequenceDatabaseSuperService, Map<String, DatabaseService>>();

        for(Map.Entry<String, SearchServiceRegistry.ServiceSearchTarget> entry : serviceEntries.entrySet()) {
            SearchServiceRegistry.ServiceSearchTarget service = entry.getValue();
            SequenceDatabaseSuperService superService = service.getSuperService();
            // Matched before the setup check, so a service that is not set up still supplies its
            // name and label.
            if(superService.getUniqueID().equals(serviceId)) {
                serviceName = superService.getName();
                databaseOnlyLabel = serviceName + " databases only";
            }
            Map<String, DatabaseService> databases;
            // A null map tells the builder to show "(Not set up)" and a setup placeholder for this
            // service.
            if(!superService.isSetUp()) {
                servicesForBuilder.put(superService, null);
                continue;
            }
            // Several targets can share one super service, so they reuse its map and end up under
            // a single header.
            if(!servicesForBuilder.containsKey(superService)) {
                databases = new HashMap<String, DatabaseService>();
                servicesForBuilder.put(superService, databases);
            } else {
                databases= servicesForBuilder.get(superService);
            }
            DatabaseService databaseService = service.getDatabaseService();
            // The super service is still registered with its (possibly empty) map; with no
            // databases the builder gives it a "no databases" placeholder.
            if (databaseService == null) {
                continue;
            }
            databases.put(entry.getKey(), databaseService);
            String topLevelPrefix = SearchServiceRegistry.getTopLevelPrefix(databaseService);
            // Options are gathered for every program of every query type up front, so
            // addAllChildOptions can add them all and getSelectedOptions can find any of them
            // later.
            for(SequenceSearchQueryType queryType : SequenceSearchQueryType.values()) {
                for(String program : databaseService.getSequenceSearchPrograms(queryType).keySet()) {
                    Options options = databaseService.getSequenceSearchOptions(program);
                    if(options != null && !serviceOptions.containsKey(topLevelPrefix + program)) {
                        serviceOptions.put(topLevelPrefix + program, options);
                    }
                }
            }
        }
        // The builder throws when no query type has any usable database, unless the registry is
        // disabled.
        optionsBuilder = new ServiceOptionsBuilder(servicesForBuilder);
        optionsByQueryType = optionsBuilder.getOptionsByQueryType();
    }

    void addOptions(final SequenceSearchOptions searchOptions) throws DocumentOperationException {
        this.searchOptions = searchOptions;
        // Created first so the checkbox sits above the database row; throws when serviceId names
        // no known super service.
        limitToOneService = createLimitOption(serviceId, databaseOnlyLabel);
        final OptionValue defaultDatabase = optionsBuilder.getDefaultOption();

        searchOptions.beginAlignHorizontally("Database:", false);
        // The nucleotide list is only the starting content; the listener from
        // createDatabaseUpdater replaces it when the query type changes.
        List<OptionValue> options = optionsByQueryType.get(SequenceSearchQueryType.NUCLEOTIDE);
        if(limitToOneService != null) {
            // Narrows to the named service's block and throws if that block has no enabled
            // database.
            options = filterEnabledOptions(options);
        }

        // Without an "nr" nucleotide database the first list entry is preselected.
        if(defaultDatabase == null) {
            databaseOption = searchOptions.addComboBoxOption("database", "", options, options.get(0));
        } else {
            databaseOption = searchOptions.addComboBoxOption("database", "", options, defaultDatabase);
        }
        databaseOption.setRestoreDefaultApplies(false);

        final ButtonOption addRemoveDatabasesOption = new ButtonOption(
                "addRemoveDatabases", "Add/Remove Databases", expandedIcon.getOriginalIcon());
        addRemoveDatabasesOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAddRemoveMenu(e);
            }
        });
        searchOptions.addCustomOption(addRemoveDatabasesOption);

        searchOptions.endAlignHorizontally();

        // Starts with only the placeholder; updateProgramOptions fills in real programs once
        // setChangeListener runs.
        programOption = searchOptions.addComboBoxOption("program", "Program:",
                Collections.singletonList(noProgramsOption), noProgramsOption);
        programOption.setRestoreDefaultApplies(false);

        if(limitToOneService != null) {
            limitToOneService.setValue(true);
        }
    }

    /**
     * Needs searchOptions from addOptions; every collected Options is added as a child under its
     * prefixed key and starts hidden.
     */
    void addAllChildOptions() {
        for(Map.Entry<String, Options> entry : serviceOptions.entrySet()) {
            String service = entry.getKey();
            Options options = entry.getValue();
            searchOptions.addChildOptions(service, "", "", options);
            options.setVisible(false);
        }
    }

    /**
     * A null result means "no restriction", and every later check of limitToOneService treats null
     * that way.
     */
    private BooleanOption createLimitOption(String serviceId, String databaseOnlyLabel) throws DocumentOperationException {
        if(serviceId != null) {
            if(databaseOnlyLabel == null) {
                throw new DocumentOperationException(getDisabledServiceMessage(serviceId));
            }
            return searchOptions.addBooleanOption("limitToOneService", databaseOnlyLabel, true);
        }
        return null;
    }

    /**
     * Finds the header whose name equals serviceId, then copies it and the entries after it.
     * Copying stops at the first disabled entry whose label is not indented, which is the next
     * service header; indented placeholders are disabled but kept. Example: [A header, A db1, B
     * header, B db2] with serviceId B gives [B header, B db2]. If the block holds only disabled
     * placeholders, or serviceId is absent, no enabled entry is found and it throws.
     */
    private List<OptionValue> filterEnabledOptions(List<OptionValue> optionValues) throws DocumentOperationException {
        boolean foundService = false;
        boolean foundEnabledOption = false;
        List<OptionValue> options = new ArrayList<OptionValue>();
        for(OptionValue value : optionValues) {
            if(foundService && !value.isEnabled() && !value.getLabel().startsWith("<html>&nbsp;&nbsp;")) {
                break;
            }
            if(foundService) {
                foundEnabledOption = foundEnabledOption || value.isEnabled();
                options.add(value);
            } else if(value.getName().equals(serviceId)) {
                foundService = true;
                options.add(value);
            }
        }
        if(!foundEnabledOption) {
            throw new DocumentOperationException(serviceName + " is not set up or has no databases. Select " +
                    "Tools -> Add/Remove Databases to set up " + serviceName + " or add a database." );
        }
        return options;
    }

    /**
     * The three actions are built on the first click and reused. The popup opens at the button's
     * left edge, offset down by the button's y plus its height minus 3 pixels.
     */
    private void showAddRemoveMenu(ActionEvent e) {
        if(operationActions == null) {
            operationActions = new ArrayList<GeneiousAction>();
            operationActions.add(createOperationAction(new AddDatabaseOperation()));
            operationActions.add(createOperationAction(new RemoveDatabaseOperation()));
            operationActions.add(createOperationAction(new ServicesSetupOperation()));
        }
        JPopupMenu popup = GuiUtils.makePopup(operationActions, 2);
        Component component = (Component)e.getSource();
        popup.show(component, 0, component.getY() + component.getHeight() - 3);
    }

    /**
     * Clicking closes the search options window first, then shows the operation's own options
     * dialog. On confirm, the operation runs on an OperationThread that reports to the progress
     * frame. On cancel or failure the frame is set to 1, and a failure message is shown.
     */
    private GeneiousAction createOperationAction(final DocumentOperation operation) {
        return new GeneiousAction(operation.getActionOptions()) {
            public void actionPerformed(ActionEvent e) {
                ((Window)searchOptions.getPanel().getTopLevelAncestor()).dispose();
                String operationName = operation.getActionOptions().getName();
                ProgressFrame progress = new ProgressFrame(operationName, "Performing " + operationName, 500, false);
                try {
                    Options options = operation.getOptions(documents);
                    if(Dialogs.showOptionsDialog(options, operationName, true)) {
                        OperationThread thread = new OperationThread("Run " + operationName + " from Seq. Search", operation, documents, progress, options);
                        thread.start();
                    } else {
                        progress.setProgress(1);
                    }
                } catch (DocumentOperationException e1) {
                    progress.setProgress(1);
                    Dialogs.showMessageDialog(e1.getMessage(), "Operation Failed", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        };
    }

    /**
     * Returns null for the no-services placeholder or for any value whose name is not a registry
     * key.
     */
    DatabaseService getSelectedDatabase() {
        OptionValue value = databaseOption.getValue();
        if(value == ServiceOptionsBuilder.noDatabasesOption) {
            return null;
        }
        String serviceId = value.getName();
        SearchServiceRegistry.ServiceSearchTarget searchService = serviceEntries.get(serviceId);
        return searchService == null ? null : searchService.getDatabaseService();
    }

    /**
     * Builds the key the same way as the constructor; null when the selected program registered no
     * Options.
     */
    Options getSelectedOptions() {
        return serviceOptions.get(SearchServiceRegistry.getTopLevelPrefix(getSelectedDatabase()) + programOption.getValue().getName());
    }

    /**
     * Program changes go to the caller's listener. Database changes rebuild the program list and
     * refresh the default name. The database listener is fired once at the end so the program list
     * matches the initial database selection.
     */
    void setChangeListener(SimpleListener simpleListener) {
        this.changeListener = simpleListener;
        databaseChangeListener = new SimpleListener() {
                public void objectChanged() {
                    updateProgramOptions();
                    searchOptions.updateDefaultName();
                }
            };

        programOption.addChangeListener(simpleListener);
        databaseOption.addChangeListener(databaseChangeListener);
        databaseChangeListener.objectChanged();
    }

    private void updateProgramOptions() {
        DatabaseService selectedService = getSelectedDatabase();
        List<OptionValue> programOptions = new ArrayList<OptionValue>();
        if(selectedService != null) {
            // Program IDs become option names and their display strings become labels, for the
            // query type currently chosen.
            for(Map.Entry<String, String> program : selectedService.getSequenceSearchPrograms(
                    searchOptions.getSelectedQueryType()).entrySet()) {
                programOptions.add(new OptionValue(program.getKey(), program.getValue()));
            }
        }

        // The enabled state is taken before the placeholder is added, so a placeholder-only list
        // leaves the combo disabled.
        programOption.setEnabled(!programOptions.isEmpty());
        if(programOptions.isEmpty()) {
            programOptions.add(noProgramsOption);
        }
        OptionValue previouslySelected = programOption.getValue();
        programOption.setPossibleValues(programOptions);
        // If the same value object is still selected after the list is replaced, the listener is
        // called directly so that dependents still refresh for the new database.
        if(previouslySelected == programOption.getValue()) {
            changeListener.objectChanged();
        }
    }

    /**
     * The returned listener rebuilds the database list for the current query type. It applies the
     * single-service filter only while the checkbox is ticked, and it is also attached to that
     * checkbox. A filter failure is rethrown unchecked because the listener cannot throw
     * DocumentOperationException.
     */
    SimpleListener createDatabaseUpdater() {
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                SequenceSearchQueryType queryType = searchOptions.getSelectedQueryType();
                List<OptionValue> options = optionsByQueryType.get(queryType);
                if(limitToOneService != null && limitToOneService.getValue()) {
                    try {
                        options = filterEnabledOptions(options);
                    } catch (DocumentOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
                OptionValue selected = databaseOption.getValue();
                databaseOption.setPossibleValues(options);
                // Same identity check as in updateProgramOptions, so program choices follow the
                // new list even when the selection object is unchanged.
                if(databaseOption.getValue() == selected) {
                    databaseChangeListener.objectChanged();
                }
                // Disabled only when the first entry is the no-services placeholder, which the
                // builder appends after all service blocks, so that happens only when the list has
                // no blocks.
                databaseOption.setEnabled(options.get(0) != ServiceOptionsBuilder.noDatabasesOption);
            }
        };
        if(limitToOneService != null) {
            limitToOneService.addChangeListener(listener);
        }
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
     * An option whose value is the button text; listeners are kept in a list read at click time,
     * so they may be added before the button component exists.
     */
    private static class ButtonOption extends Option<String, JButton> {
        private List<ActionListener> actionListeners;
        private Icon icon = null;
        public ButtonOption(String name, String label, Icon icon) {
            super(name, "", label);
            this.icon = icon;
            actionListeners = new ArrayList<ActionListener>();
        }

        @Override
        public String getValueFromString(String s) {
            return s;
        }

        @Override
        protected void setValueOnComponent(JButton component, String value) {
            component.setText(value);
        }

        @Override
        protected JButton createComponent() {
            JButton jButton = new JButton(getValue(), icon);
            jButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for(ActionListener actionListener : actionListeners) {
                        actionListener.actionPerformed(e);
                    }
                }
            });
            return jButton;
        }

        public void addActionListener(ActionListener actionListener) {
            actionListeners.add(actionListener);
        }
    }

    /**
     * A fixed service ID gets a message about re-enabling its plugin; any other ID gets the
     * generic text.
     */
    private static String getDisabledServiceMessage(String serviceId) {
        if("TheOneAndOnlySuperUniqueTimeLogicSuperService".equals(serviceId)) {
            return "You cannot run DeCypher" + '\u00AE' + " searches because you have disabled the DeCypher" +
                    '\u00AE' + " plugin. The plugin can be re-enabled via the \"Customize Feature Set\" button in " +
                    "the Plugin Manager (Tools->Plugins).  If you do not want this button to appear in your toolbar," +
                    " you can uninstall the DeCypher" + '\u00AE' + " plugin atogether, or right-click on the toolbar" +
                    " to be given the option of hiding the button.";
        }
        return "You cannot search this service because it has been disabled.";
    }

    /**
     * True when either alignment query type has at least one service block ending in a real
     * database.
     */
    boolean supportsAlignment() {
        return supportsQueryType(SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT) ||
            supportsQueryType(SequenceSearchQueryType.PROTEIN_ALIGNMENT);
    }

    private boolean supportsQueryType(SequenceSearchQueryType queryType) {
        List<OptionValue> optionValues = optionsByQueryType.get(queryType);
        // The builder appends noDatabasesOption only when every block for the query type ends in a
        // placeholder.
        return !optionValues.contains(ServiceOptionsBuilder.noDatabasesOption);
    }
}
