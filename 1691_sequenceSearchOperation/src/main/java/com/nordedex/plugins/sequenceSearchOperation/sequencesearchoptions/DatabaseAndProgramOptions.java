/*
 * Builds the database and program choosers of a sequence search form inside a
 * SequenceSearchOptions. The constructor gathers the searchable services and groups their
 * databases by super service. It also records each program's advanced Options under the key root
 * ID plus program key. DatabaseChoices then turns the groups into one database list per query
 * type. addOptions must run first because it creates the database and program combo boxes that
 * every later method reads. After that, changing the query type or the limit checkbox refilters
 * the database list, and changing the database refills the program list. Both paths finish by
 * notifying the listener given to addListeners.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.common.operations.OperationRunner;
import com.nordedex.geneious.common.privateapi.PrivateApiSettings;
import com.nordedex.geneious.common.urls.UrlRegistry;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceSearchOperation.AddDatabaseOperation;
import com.nordedex.plugins.sequenceSearchOperation.RemoveDatabaseOperation;
import com.nordedex.plugins.sequenceSearchOperation.ServiceUtils;
import com.nordedex.plugins.sequenceSearchOperation.ServicesSetupOperation;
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
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListener;

class DatabaseAndProgramOptions {
    private final static Icons downPointerIcons = StandardIcons.downPointer.getIcons();
    static final String addRemoveDatabasesLabel = "Add/Remove Databases";
    private final static String addRemoveLabel = "Add/Remove";
    /**
     * Keyed by the same names that become database OptionValue names, so getServiceByName can map
     * a combo box value back to its service.
     */
    private final Map<String, ServiceUtils.ServiceEntry> serviceEntriesByName;
    /**
     * One list of database choices per query type, built by DatabaseChoices; the lists are read
     * and filtered, and the filters return new lists.
     */
    private Map<DatabaseService.SequenceSearchQueryType, List<Options.OptionValue>> databaseOptionsByType;
    final List<AnnotatedPluginDocument> selectedDocuments;
    private final String limitToServiceId;
    private List<GeneiousAction> actions;
    private Options.BooleanOption limitToOneServiceOption;
    private String limitToServiceName;
    private Options.ComboBoxOption<Options.OptionValue> databaseOption, programOption;
    /**
     * Keyed by root service ID followed by program key, so databases under the same root that
     * offer the same program share one advanced Options panel.
     */
    private Map<String, Options> advancedOptionsByKey = new HashMap<String, Options>();
    SequenceSearchOptions sequenceSearchOptions;
    private final DatabaseChoices databaseChoices;
    private SimpleListener optionsChangeListener;
    private String limitToServiceLabel;
    /**
     * Placeholder shown, with the combo box disabled, whenever the selected database offers no
     * program for the current query type.
     */
    private final static Options.OptionValue noProgramsOption = new Options.OptionValue("noProgramsAvailable", "No programs available");
    private SimpleListener programsChangeListener;
    private ButtonOption addRemoveButton;
    private boolean customBlastSetUp = false;
    private boolean annotateByBlast = false;
    private Options.Option dividerOption;
    private Options.Option<String, ? extends JComponent> advancedLabelOption;

    /**
     * @param superServiceUniqueIdToLimitTo this ID refers to the ID of the {@link com.nordedex.geneious.publicapi.plugin.GeneiousService}
     *                         corresponding to the super service. I.e. it does not refer to the given child service
     */
    DatabaseAndProgramOptions(List<AnnotatedPluginDocument> selectedDocuments, String superServiceUniqueIdToLimitTo, boolean isCustomBlast, boolean isGeneralOptions) throws DocumentOperationException{
        // Delegates with annotate-by-BLAST off.
        this(selectedDocuments, superServiceUniqueIdToLimitTo, isCustomBlast, isGeneralOptions, false);
    }

    DatabaseAndProgramOptions(List<AnnotatedPluginDocument> selectedDocuments, String superServiceUniqueIdToLimitTo, boolean isCustomBlast, boolean isGeneralOptions, boolean isAnnotateByBlast) throws DocumentOperationException{

        this.selectedDocuments = selectedDocuments;
        this.limitToServiceId = superServiceUniqueIdToLimitTo;
        annotateByBlast = isAnnotateByBlast;

        // Each entry names one database service together with its super service; the loop below
        // keeps only the entries the flags allow.
        serviceEntriesByName = ServiceUtils.getSearchableServices();
        limitToServiceLabel = null;
        Map<SequenceDatabaseSuperService, Map<String, DatabaseService>> databaseServicesToAdd = new HashMap<SequenceDatabaseSuperService, Map<String, DatabaseService>>();
        for (Map.Entry<String, ServiceUtils.ServiceEntry> entry : serviceEntriesByName.entrySet()) {
            ServiceUtils.ServiceEntry serviceEntry = entry.getValue();
            SequenceDatabaseSuperService superService = serviceEntry.getSuperService();
            String superServiceName = superService.getName() != null ? superService.getName() : "";

            if (superServiceName.equalsIgnoreCase("custom blast")) {
                // Records whether Custom BLAST is set up even when its databases are filtered out;
                // addOptions uses this to decide on the add-database alert.
                customBlastSetUp = superService.isSetUp();
            }

            // Unless one of the first flags is set, only NCBI databases are included.
            // Custom blast services are only included in a custom blast search and vice versa, unless one of the last flags is set.
            if ((superServiceUniqueIdToLimitTo != null   //This screen is only set up for one service
                    || isCustomBlast
                    || isGeneralOptions
                    || isAnnotateByBlast
                    || PrivateApiSettings.showAllSearchServices()
                    || superService.getParentService().getName().equalsIgnoreCase("NCBI"))
                    && (isCustomBlast == superServiceName.equalsIgnoreCase("custom blast")
                    || isAnnotateByBlast
                    || isGeneralOptions
                    || PrivateApiSettings.showAllSearchServices())){

                if(superService == null){
                    // Builds a parent from the entry itself; see dummyParentService for the ID and
                    // name it gets.
                    superService = dummyParentService(serviceEntry);
                }

                // equals on a null limit ID is false, so no label is set in an unlimited search.
                // For a service named "X", the label becomes "X databases only".
                if(superService.getUniqueID().equals(superServiceUniqueIdToLimitTo)) {
                    limitToServiceName = superService.getName();
                    limitToServiceLabel = limitToServiceName + " databases only";
                }
                if (!superService.isSetUp()) {
                    // A null map tells DatabaseChoices that the super service exists but is not
                    // set up, so it has no database entries.
                    databaseServicesToAdd.put(superService, null);
                } else {
                    Map<String, DatabaseService> databases;
                    // Creates the per-super-service map the first time the service is seen, or
                    // when an earlier entry left null there. The assignment inside the condition
                    // reuses the existing map otherwise.
                    if (!databaseServicesToAdd.containsKey(superService) || (databases = databaseServicesToAdd.get(superService)) == null) {
                        databaseServicesToAdd.put(superService, databases = new HashMap<String, DatabaseService>());
                    }

                    DatabaseService database = serviceEntry.getDatabaseService();
                    // Only databases with a parent are registered; a root service is never offered
                    // as a database.
                    if (database != null && database.getParentService() != null) {
                        databases.put(entry.getKey(), database);
                        String rootId = ServiceUtils.getRootIdForService(database);
                        for (DatabaseService.SequenceSearchQueryType type : DatabaseService.SequenceSearchQueryType.values()) {
                            Map<String, String> programs = database.getSequenceSearchPrograms(type);
                            for (String key : programs.keySet()) {
                                Options options = database.getSequenceSearchOptions(key);
                                // The first Options seen for a root and program pair wins, and
                                // later duplicates are skipped.
                                if (options != null && !advancedOptionsByKey.containsKey(rootId + key)) {
                                    advancedOptionsByKey.put(rootId + key, options);
                                }
                                // For NCBI outside Custom BLAST, the OTHER_ADVANCED option is
                                // hidden and left out of restore-defaults, so resetting does not
                                // bring it back.
                                if (!isCustomBlast && superServiceName.equalsIgnoreCase("NCBI"))
                                {
                                    Options.Option optionToHide = options.getOption("OTHER_ADVANCED");
                                    optionToHide.setVisible(false);
                                    optionToHide.setRestoreDefaultApplies(false);
                                }
                            }
                        }
                    }
                }
            }
        }

        this.databaseChoices = new DatabaseChoices(databaseServicesToAdd, isCustomBlast);
        this.databaseOptionsByType = databaseChoices.getDatabaseOptionsByType();
    }

    /**
     * Gives a database entry a parent. Its unique ID is the database's unique ID with
     * "DummyParent" appended, its name is the entry's name, and its description, help and icons
     * are null.
     */
    private static SequenceDatabaseSuperService dummyParentService(final ServiceUtils.ServiceEntry e) {
        return new SequenceDatabaseSuperService() {
            public String getUniqueID() {
                return e.getDatabaseService().getUniqueID() + "DummyParent";
            }

            public String getName() {
                return e.getName();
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
     * Assigns sequenceSearchOptions first because createLimitOption and the alert both attach
     * options to it. This method must precede addListeners, createDatabaseChangeListener and every
     * getter that reads databaseOption or programOption.
     */
    void addOptions(SequenceSearchOptions sequenceSearchOptions, boolean shouldShowDatabaseOptions, boolean isAnnotateByBlast) throws DocumentOperationException{

        this.sequenceSearchOptions = sequenceSearchOptions;
        // The alert is always built but starts hidden. It joins the form only when database
        // options are shown, Custom BLAST is set up and this is not annotate-by-BLAST. It turns
        // visible only at the end of this method.
        Options addDatabaseOption = createAddDatabaseAlert();
        addDatabaseOption.setVisible(false);
        if(shouldShowDatabaseOptions && isCustomBlastSetUp() && !isAnnotateByBlast){
              sequenceSearchOptions.addChildOptions("addDatabaseMessage","", null, addDatabaseOption);
        }
        // Throws when a limit ID was given but the constructor found no matching super service,
        // because the label is then still null.
        limitToOneServiceOption = createLimitOption(limitToServiceId, limitToServiceLabel);
        Options.OptionValue defaultDatabaseValue = databaseChoices.getDefaultValue();

        sequenceSearchOptions.beginAlignHorizontally("Database:",false);
        // Starts from the nucleotide list; the listener from createDatabaseChangeListener later
        // refilters for the actual query type.
        List<Options.OptionValue> options = databaseOptionsByType.get(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE);

        if (limitToOneServiceOption != null) {
            // A non-null limit ID always yields this option, since createLimitOption otherwise
            // throws. So when the check below runs, options is the filtered copy, not the shared
            // map entry.
            options = filterFromSelectedService(options);
        }
        if (sequenceSearchOptions.getAlphabet() != null) {
            options = filterByAlphabet(options, sequenceSearchOptions.getAlphabet());
        }

        //If there are databases but none support the query type
        if (limitToServiceId != null && !limitToServiceId.isEmpty()){
            if (options.isEmpty()) {
                // Puts a disabled-looking entry in an otherwise empty limited list, so the combo
                // box still has a value and the alert check below can find it by name.
                options.add(0, new Options.OptionValue("noDatabasesAvailable", "No services support query type" ));
            }
        }

        if (defaultDatabaseValue == null) {
            // With no default from DatabaseChoices, the first remaining entry is selected.
            defaultDatabaseValue = options.get(0);
        }
        databaseOption = sequenceSearchOptions.addComboBoxOption("database", "", options, defaultDatabaseValue);
        // Excluded from restore-defaults so resetting the form keeps the user's database.
        databaseOption.setRestoreDefaultApplies(false);
        addRemoveButton = new ButtonOption("addRemoveDatabases", addRemoveLabel, downPointerIcons.getIcon16());
        addRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAddRemoveMenu(e);
            }
        });
        sequenceSearchOptions.addCustomOption(addRemoveButton);

        if (!shouldShowDatabaseOptions) {
            addRemoveButton.setHidden();
        }
        /* Add the NCBI databases help after the add/Remove button */
        if(!shouldShowDatabaseOptions  && !annotateByBlast){
            // The NCBI help sits after the add/remove button inside the same horizontal row;
            // annotate-by-BLAST forms omit it.
            sequenceSearchOptions.addHelpButton("NCBI Databases", ncbiHelpText);

        }
        sequenceSearchOptions.endAlignHorizontally();
        // Starts with only the placeholder; addListeners fills the real programs once the database
        // selection exists.
        programOption = sequenceSearchOptions.addComboBoxOption("program", "Program:", Collections.singletonList(noProgramsOption),noProgramsOption);
        programOption.setRestoreDefaultApplies(false);


        if(limitToOneServiceOption != null) {
            // Re-asserts the checked state so the database list stays limited to the chosen
            // service.
            limitToOneServiceOption.setValue(true);
        }

        // Shows the add-database alert only when the limited list ended up with the
        // "noDatabasesAvailable" entry added above.
        if(shouldShowDatabaseOptions && customBlastSetUp &&
                options.stream().anyMatch(optionValue -> optionValue.getName().equalsIgnoreCase("noDatabasesAvailable"))) {

            addDatabaseOption.setVisible(true);
        }


    }

    /**
     * Returns an Options whose panel is an informational AlertPanel inviting the user to add a
     * BLAST database.
     */
    private Options createAddDatabaseAlert() {
        return new Options() {
            @Override
            protected JPanel createPanel() {
                AlertPanel panel = new AlertPanel();
                panel.showAlert("<html><b>Add a new Database</b> to BLAST your sequences against.</html>", SequenceSearchOptions.ALERT_DETAILS, AlertPanel.AlertLevel.INFO);
                return panel;
            }
        };
    }

    private static final String guideUrlKey = "NCBI_DATABASES_GUIDE_URL";
    /**
     * The guide link is resolved from UrlRegistry when the instance is built, using guideUrlKey.
     */
    private final String ncbiHelpText = "<b>NCBI Databases</b><br><br>" +
            "Public databases that the NCBI curates. " +
            "As a general rule, you want to use the smallest database that is likely to contain your sequence of interest.<br><br>" +
            "For more information about specific databases, see the <a href=\"" + UrlRegistry.getInstance().getUrl(guideUrlKey) + "\">NCBI website</a>.<br><br>" +
            "If you would like to use an NCBI database that isn't shown, you can add it by going to <b>Tools > Add/Remove Databases > Setup Blast Services</b>, changing " +
            "the <b>Service</b> to NCBI, and then selecting \"Edit Databases\".";



    /**
     * Does nothing when no program exposed advanced Options, so the divider and label fields stay
     * null. Otherwise it adds a divider and heading marked advanced, then each program's Options
     * as a hidden child named by its root and program key.
     */
    void addAdvancedSettings() {
        if(advancedOptionsByKey.isEmpty()) {
            return;
        }
        dividerOption = sequenceSearchOptions.addDivider("");
        dividerOption.setAdvanced(true);
        advancedLabelOption = sequenceSearchOptions.addLabel("<html><b>Advanced Settings:</b></html>", false, true);
        advancedLabelOption.setAdvanced(true);
        for (Map.Entry<String, Options> entry : advancedOptionsByKey.entrySet()) {
            String key = entry.getKey();
            Options options = entry.getValue();
            sequenceSearchOptions.addChildOptions(key, "", "", options);
            options.setVisible(false);
        }
    }

    /**
     * The null checks cover the case where addAdvancedSettings returned early or was never called.
     */
    public void hideAdvancedSettings(){
        if(dividerOption != null){
            dividerOption.setHidden();
        }
        if(advancedLabelOption != null){
            advancedLabelOption.setVisible(false);
        }
    }

    /**
     * Returns null when the form is not limited to one service, and callers test
     * limitToOneServiceOption for null to know which case applies. The checkbox label is the
     * "<name> databases only" text from the constructor.
     */
    private Options.BooleanOption createLimitOption(String limitToSuperServiceUniqueId,String superServiceName) throws DocumentOperationException{
        if(limitToSuperServiceUniqueId != null){
            if(superServiceName == null){
                throw new DocumentOperationException("You cannot search this service because it has been disabled.");
            }
            return sequenceSearchOptions.addBooleanOption("limitToOneService",superServiceName, true);
        }
        else {
            return null;
        }
    }

    
    /**
     * Exposes the Add/Remove button option so callers can hide or place it.
     */
    public Options.Option<String, JButton> getAddRemoveButton(){
        return addRemoveButton;
    }

    /**
     * Keeps the entry whose name equals limitToServiceId, then every following entry until it
     * meets a disabled entry whose label lacks the "<html>&nbsp;&nbsp;" indent. Example: A (name
     * is the limit ID), b, c, D (disabled, unindented), e returns A, b, c. It returns an empty
     * list when no entry matches.
     */
    private List<Options.OptionValue> filterFromSelectedService(List<Options.OptionValue> allOptions) throws DocumentOperationException{

        boolean found = false;
        List<Options.OptionValue> filteredOptions = new ArrayList<Options.OptionValue>();

        for (Options.OptionValue db : allOptions) {
            if (found && !db.isEnabled() && !db.getLabel().startsWith("<html>&nbsp;&nbsp;")) {
                break;
            } else if (found) {
                filteredOptions.add(db);
            } else if (db.getName().equals(limitToServiceId)) {
                found = true;
                filteredOptions.add(db);
            }
        }
        return filteredOptions;
    }

    /**
     * Keeps the "noDatabasesAvailable" entry, NCBI_nr and NCBI_core entries, and disabled entries.
     * Otherwise it keeps only names ending in "nt" for nucleotide or "aa" for other alphabets. A
     * kept label containing "(AA or DNA)" is copied with that part replaced. For example, "db (AA
     * or DNA)" under a protein alphabet becomes "db (AA)", with name, description and enabled
     * state unchanged.
     */
    private List<Options.OptionValue> filterByAlphabet(List<Options.OptionValue> databases, final SequenceDocument.Alphabet alphabet) {
        return databases.stream().filter(db -> isNoDatabasesAvailable(db) || isNcbiNrOrCore(db) || !isOptionEnabled(db) || matchesAlphabet(db, alphabet) ).map(db -> {
            if (db.getLabel().contains("(AA or DNA)")) {
                String type = alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) ? "(DNA)" : "(AA)";
                // replaceAll takes a regular expression, so the parentheses are escaped to match
                // literally.
                String newLabel = db.getLabel().replaceAll("\\(AA or DNA\\)", type);
                return new Options.OptionValue(db.getName(), newLabel, db.getDescription(), db.isEnabled());
            } else {
                return db;
            }
        }).collect(Collectors.toList());
    }

    private boolean isNoDatabasesAvailable(Options.OptionValue db) {
        return db.getName().equals("noDatabasesAvailable");
    }

    private boolean isNcbiNrOrCore(Options.OptionValue db ) {
        return db.getName().startsWith("NCBI_nr") || db.getName().startsWith("NCBI_core");
    }

    private boolean isOptionEnabled(Options.OptionValue db ) {
        return db.isEnabled();
    }

    private boolean matchesAlphabet(Options.OptionValue db, SequenceDocument.Alphabet alphabet) {
        // Example: for a nucleotide alphabet, a name "x_nt" matches and "x_aa" does not.
        return db.getName().endsWith(alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) ? "nt" : "aa");
    }

    /**
     * Builds the three actions on the first click only and reuses them afterwards. The popup is
     * placed at the button's left edge, just below its bottom with a 3-pixel overlap.
     */
    public void showAddRemoveMenu(ActionEvent e) {
        if(actions == null) {
            actions = new ArrayList<GeneiousAction>();
            actions.add(createOperationAction(new AddDatabaseOperation()));
            actions.add(createOperationAction(new RemoveDatabaseOperation()));
            actions.add(createOperationAction(new ServicesSetupOperation()));
        }
        JPopupMenu menu = GuiUtils.createPopupMenu(actions, 2);
        Component source = (Component)e.getSource();
        menu.show(source, 0, source.getY() + source.getHeight()  - 3);
    }

    public GeneiousAction getServicesSetupAction() {
        // Builds a new action on each call, with the setup operation scoped to the limited service
        // ID, which may be null.
        return createOperationAction(new ServicesSetupOperation(limitToServiceId));
    }

    /**
     * Wraps an operation so that choosing it first disposes the window holding this form and then
     * asks for the operation's options. A confirmed run happens on its own thread through
     * OperationRunner.Task, so the dialog returns at once.
     */
    private GeneiousAction createOperationAction(final DocumentOperation operation) {
        return new GeneiousAction(operation.getActionOptions()) {
            public void actionPerformed(ActionEvent e) {
                Window ancestor = (Window) DatabaseAndProgramOptions.this.sequenceSearchOptions.getPanel().getTopLevelAncestor();
                // The window is disposed before the options dialog opens, so the search form is
                // gone whether the user confirms or cancels.
                ancestor.dispose();
                final String operationName = operation.getActionOptions().getName();
                final ProgressFrame frame = new ProgressFrame(operationName, "Performing " + operationName);
                try {
                    final Options myOptions = operation.getOptions(selectedDocuments);
                    if(Dialogs.showOptionsDialog(myOptions, operationName, true)) {
                        new Thread("Run " + operationName + " from Seq. Search") {
                            public void run() {
                                try {
                                    new OperationRunner.Task() {
                                        protected void perform() throws DocumentOperationException {
                                            operation.performOperation(selectedDocuments, frame, myOptions);
                                        }
                                    }.execute();
                                } catch (DocumentOperationException e) {
                                    // Failures from the run are reported in a dialog over the
                                    // progress frame unless error dialogs are suppressed.
                                    if (!PrivateApiSettings.suppressErrorDialogs()) {
                                        Dialogs.showMessageDialog(e.getMessage(), "Operation Failed", frame.getWindow(), Dialogs.DialogIcon.INFORMATION);
                                    }
                                }
                                // Progress is set to 1 on every path: after a run, after a
                                // cancelled dialog, and when getOptions throws.
                                frame.setProgress(1);
                            }
                        }.start();
                    }else {
                        frame.setProgress(1);
                    }
                } catch (DocumentOperationException e1) {
                    frame.setProgress(1);
                    Dialogs.showMessageDialog(e1.getMessage(), "Operation Failed", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        };
    }

    /**
     * Returns the service for every listed database value except NO_DATABASE_OPTION. Values whose
     * name has no service entry add null.
     */
    List<DatabaseService> getAllServices() {
        List<DatabaseService> databaseServices = new ArrayList<DatabaseService>();
        for (Options.OptionValue value : databaseOption.getPossibleOptionValues()) {
            if(value != DatabaseChoices.NO_DATABASE_OPTION) {
                databaseServices.add(getServiceByName(value.getName()));
            }
        }
        return databaseServices;
    }

    DatabaseService getSelectedService() {
        Options.OptionValue value = databaseOption.getValue();
        // Comparison is by identity with the shared NO_DATABASE_OPTION instance.
        if(value == DatabaseChoices.NO_DATABASE_OPTION) {
            return null;
        }
        return getServiceByName(value.getName());
    }

    /**
     *
     * @param databaseServiceId this ID refers to the ID of the {@link com.nordedex.geneious.publicapi.plugin.GeneiousService}
     *                         corresponding to the database service. I.e. it does not refer to a parent service
     * @return the database service with the given ID or null if no such service exists
     */
    private DatabaseService getServiceByName(String databaseServiceId){
        ServiceUtils.ServiceEntry serviceEntry = serviceEntriesByName.get(databaseServiceId);
        if (serviceEntry == null) {
            return null;
        }

        return serviceEntry.getDatabaseService();
    }

    @Nullable
    Options getSelectedProgramOptions() {
        DatabaseService database = getSelectedService();
        if (database != null && database.getParentService() == null) {
            // A root service is never meant to be selectable, since the constructor registers only
            // databases with a parent.
            throw new IllegalStateException("Selected database was the root service: "+database.getName());
        }
        // Looks up the same root-plus-program key the constructor used. It returns null when the
        // selected program exposed no advanced Options.
        return advancedOptionsByKey.get(ServiceUtils.getRootIdForService(database) + programOption.getValue().getName());
    }

    /**
     * Returns every collected advanced Options except the one for the selected program. The set is
     * a copy, so removing from it leaves advancedOptionsByKey unchanged.
     */
    public Set<Options> getOtherProgramOptions() {
        Set<Options> programOptions = new LinkedHashSet<Options>(advancedOptionsByKey.values());
        Options selectedProgramOptions = getSelectedProgramOptions();
        if(selectedProgramOptions != null) {
            programOptions.remove(selectedProgramOptions);
        }
        return programOptions;
    }

    /* This listener is called when the ancestor for a database could change
    For example, changing/selecting a new database, the database type filter changes.
    This is needed since it marks when the optionValues for the program combobox options
    are ready to be queried
     */
    void addListeners(SimpleListener programsChangeListener) {
        // Must run after addOptions. The program listener is attached before the database
        // listener, and the database listener is fired once so the program list is filled for the
        // initial database.
        this.programsChangeListener = programsChangeListener;

        optionsChangeListener = new SimpleListener() {
            public void objectChanged() {
                updateProgramOptions();
            }
        };

        programOption.addChangeListener(programsChangeListener);
        databaseOption.addChangeListener(optionsChangeListener);
        optionsChangeListener.objectChanged();
    }


    /**
     * Lists the selected database's programs for the current query type. With no database or no
     * programs, it disables the combo box and shows the placeholder.
     */
    private void updateProgramOptions() {
        DatabaseService selectedService = getSelectedService();
        List<Options.OptionValue> options = new ArrayList<Options.OptionValue>();
        if (selectedService != null) {
            for (Map.Entry<String, String> entry : selectedService.getSequenceSearchPrograms(sequenceSearchOptions.getQueryType()).entrySet()) {
                options.add(new Options.OptionValue(entry.getKey(), entry.getValue()));
            }
        }
        programOption.setEnabled(!options.isEmpty());
        if(options.isEmpty()) {
            options.add(noProgramsOption);
        }
        Options.OptionValue currentValue = programOption.getValue();
        programOption.setPossibleValues(options);
        // Identity check. If the new possible values left the selection unchanged, the combo box
        // raises no change, so the program listener is called here. A changed value already
        // reaches it through the listener added in addListeners.
        if(currentValue == programOption.getValue()) {

            /* The program value didn't change, so notify the programsChangeListener directly */
            programsChangeListener.objectChanged();
        }
    }

    /**
     * Returns a listener that rebuilds the database list for the current query type. It applies
     * the service limit only while the checkbox is ticked, then filters by alphabet. It is
     * registered here only on the limit checkbox; callers register it for any other trigger.
     */
    SimpleListener createDatabaseChangeListener() {

        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                List<Options.OptionValue> options = databaseOptionsByType.get(sequenceSearchOptions.getQueryType());
                if (limitToOneServiceOption != null && limitToOneServiceOption.getValue()) {
                    try {
                        options = filterFromSelectedService(options);
                    }catch(DocumentOperationException e){
                        // SimpleListener cannot throw checked exceptions, so the exception is
                        // rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }
                if (sequenceSearchOptions.getAlphabet() != null) {
                    options = filterByAlphabet(options, sequenceSearchOptions.getAlphabet());
                }
                Options.OptionValue previousValue = databaseOption.getValue();
                // An empty result keeps the previous possible values rather than leaving the combo
                // box with nothing.
                if (!options.isEmpty()) {
                    databaseOption.setPossibleValues(options);
                }

                // As in updateProgramOptions, an unchanged selection fires no event, so the
                // programs are refreshed directly for the possibly new query type.
                if (databaseOption.getValue() == previousValue) {
                    optionsChangeListener.objectChanged();
                }

                if(options.isEmpty()) {
                    databaseOption.setEnabled(false);
                } else {
                    // A list led by NO_DATABASE_OPTION holds nothing searchable, so the box is
                    // disabled. An empty result also disables it while it keeps its old values.
                    databaseOption.setEnabled(options.get(0) != DatabaseChoices.NO_DATABASE_OPTION);
                }
            }
        };
        if (limitToOneServiceOption != null) {
            limitToOneServiceOption.addChangeListener(listener);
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

    public Options.ComboBoxOption<Options.OptionValue> getDatabaseOption() {
        return databaseOption;
    }

    public Options.ComboBoxOption<Options.OptionValue> getProgramOption() {
        return programOption;
    }

    /**
     * Indicates whether Custom BLAST has been set up.
     */
    public boolean isCustomBlastSetUp() {
        return customBlastSetUp;
    }

    /**
     * An option whose value is the button text. Action listeners are kept on the option and
     * forwarded by every button it creates, so listeners added before or after the component
     * exists both receive clicks.
     */
    private static class ButtonOption extends Options.Option<String, JButton> {
        private List<ActionListener> listeners;
        private Icon icon = null;
        
        public ButtonOption(String name, String label, Icon icon){
            super(name,"",label);
            this.icon = icon;
            listeners = new ArrayList<ActionListener>();
        }
        
        public String toValue(String s) {
            return s;
        }

        protected void setButtonText(JButton button, String s){
        	button.setText(s);
        }
        
        protected JButton createButton(){
                // The current value becomes the button's text, shown next to the given icon.
                final JButton button = new JButton((String) getValue(), icon);
                button.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae){
                            // delegate to DatabaseAndProgramOptions' listeners
                            for(ActionListener listener : listeners){
                                listener.actionPerformed(ae);
                            }
                        }
                });
                return button;
        }
        
        public void addActionListener(ActionListener listener){
            listeners.add(listener);
        }
        
        @Override
        protected JComponent createComponent() {
            return createButton();
        }
        
        @Override
        protected void setValueOnComponent(JComponent component, Object value){
            setButtonText((JButton)component, (String)value);
        }
        
        @Override
        public Object getValueFromString(String attributeValue) {
            return toValue(attributeValue);
        }
      
    }

    /**
     * @return True if any of the databases supported by this operation are compatible with sequence alignment operations
     */
    boolean hasAlignmentPrograms() {
        return supportsQueryType(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT)
                || supportsQueryType(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);
    }

    private boolean supportsQueryType(DatabaseService.SequenceSearchQueryType queryType) {
        return !databaseOptionsByType.get(queryType).contains(DatabaseChoices.NO_DATABASE_OPTION);
    }


}
