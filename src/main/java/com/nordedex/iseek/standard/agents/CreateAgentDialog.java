/*
 * Modal dialog that either builds a new QueryAgent or edits an existing agent's search database,
 * query, destination, frequency and smart-folder setting. init lays out an OptionsPanel with a
 * combo of searchable databases and a query area. subjectChanged fills that area from a
 * per-service cache of lazily built basic or advanced inputs. Below them are the destination
 * combo, a frequency field with a unit combo that getFrequency converts to seconds, and the
 * smart-folder option. The create buttons call createAgent, which registers the new agent with
 * AgentStore; Save writes the edited values back onto the existing agent. Each constructor ends by
 * showing the dialog, so it blocks until the dialog closes.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.components.GCheckBox;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.privateapi.SmartFolders;
import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.application.ServicesBootstrap;
import com.nordedex.iseek.databasepanel.AdvancedSearchPanel;
import com.nordedex.iseek.databasepanel.BasicSearchPanel;
import com.nordedex.iseek.databasepanel.QueryInputComponent;
import com.nordedex.iseek.databasepanel.SearchPanel;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.Callback;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.border.EmptyBorder;

import org.virion.jam.components.WholeNumberField;

/**
 * A dialog for creating or editing a query agent.
 */
public class CreateAgentDialog extends JDialog {
    /**
     * The query component currently shown. createAgent and the Save action both read the query
     * from it.
     */
    private QueryInputComponent currentQueryInput;
    private WholeNumberField frequencyField;
    private JComboBox timeUnitCombo;
    /**
     * Shown only when creating an agent. When ticked, createAgent runs the agent straight away
     * even from the plain Create button.
     */
    private GCheckBox dontStoreFirstResultsCheck = new GCheckBox("Only get documents created after today", false);
    private GCheckBox smartFolderChk = new GCheckBox("Make destination folder a smart folder", false);
    private ServiceTreeComboBox subjectDatabaseCombo;
    private ServiceTreeComboBox destination;

    /**
     * One holder for each service that passes databaseFilter. Switching the subject away and back
     * returns the same input component with whatever was typed into it.
     */
    private Map<GeneiousService, QueryInputHolder> queryInputs;
    private GPanel queryInputPanel;

    /**
     * Only the constructors that take a listener set it; it stays null when editing an agent.
     */
    private Callback listener;

    /**
     * Caps the width of both the database and destination combos.
     */
    private static final int MAX_COMBO_WIDTH = 275;
    /**
     * Lower bound on dialog width, applied by packRestrictedSize.
     */
    private static final int MIN_WIDTH = 600;

    /**
     * Creates a Create Agent dialog for the given agent to edit (which can be null
     * if a new agent is being created).
     *
     * @param parent The dialog which will become the parent of this dialog.
     * @param agentToEdit The agent to be edited with this dialog (can be <code>null</code> to create a new Agent)
     */
    public CreateAgentDialog(Dialog parent, Agent agentToEdit) {
        super(parent);
        // No preset destination, database or query is passed; when agentToEdit is given, init
        // takes the query and database from the agent itself.
        init(null, agentToEdit, null, null);
    }

    /**
     * Creates a new Create Agent dialog for creating a new Query agent with the given destination.
     *
     * @param parent The dialog that will become the parent of this dialog and be used for positioning this dialog
     * @param destination The destination of this agent
     * @param listener A listener that will be notified - with a single null value - when and if the agent is
     *                successfully created.
     */
    public CreateAgentDialog(Dialog parent, ServiceWrapper destination, Callback listener) {
        super(parent);
        this.listener = listener;
        init(destination, null, null, null);
    }

    /**
     * Creates a new Create Agent dialog for creating a new query agent with the given query and database for searching
     *
     * @param parent The frame that will become the parent of this dialog and be used for positioning this dialog
     * @param initialDatabase The service that should be initially selected as the database to be queried.  Can be null.
     * @param initialQuery The query that should be initially entered.  Can be null.
     * @param listener A listener that will be notified - with a single null value - when and if the agent is
     *                successfully created.
     */
    public CreateAgentDialog(Frame parent, DatabaseService initialDatabase, Query initialQuery, Callback listener) {
        super(parent);
        this.listener = listener;
        init(null, null, initialDatabase, initialQuery);
    }

    /**
     * Creates a new Create Agent dialog for creating a new query agent with the given query and database for searching
     *
     * @param parent The dialog which will become the parent of this dialog
     * @param initialDatabase The service that should be initially selected as the database to be queried.  Can be null.
     * @param initialQuery The query that should be initially entered.  Can be null.
     * @param listener A listener that will be notified - with a single null value - when and if the agent is
     *                successfully created.
     */
    public CreateAgentDialog(Dialog parent, DatabaseService initialDatabase, Query initialQuery, Callback listener) {
        super(parent);
        this.listener = listener;
        init(null, null, initialDatabase, initialQuery);
    }

    /**
     * Builds every component in layout order, chooses Create/Create and Run or Save buttons
     * depending on whether agentToEdit is null, and shows the dialog last. initialDatabaseService
     * and initialQuery are overwritten from agentToEdit when editing.
     */
    private void init(ServiceWrapper initialDestination, final Agent agentToEdit, DatabaseService initialDatabaseService, Query initialQuery) {
        setTitle(agentToEdit == null ? "Create Agent" : "Edit Agent");
        setModal(true);
        final OptionsPanel buildDialog = new OptionsPanel(false, true);
        buildDialog.setBorder(new EmptyBorder(5,5,5,5));
        buildDialog.addWeightedGap(0.2);
        // Accepts only DatabaseService instances whose wrapper is enabled and whose status is not
        // UNAVAILABLE. It gates both the subject combo and which services get a query input.
        final ServiceTreeComboBox.ServiceFilter databaseFilter = new ServiceTreeComboBox.ServiceFilter() {
            public boolean isTrue(GeneiousService service) {
                ServiceWrapper e = ServicesBootstrap.getRootService().findWrapper(service);
                return (service instanceof DatabaseService && e.isEnabled() && e.getStatus() != GeneiousService.ServiceStatus.UNAVAILABLE);
            }
        };

        // For services hidden from the service tree, accepts those whose name contains "blast" in
        // any case or "NCBI" exactly. For visible services, one with child services always passes,
        // and one without children must also pass databaseFilter.
        ServiceTreeComboBox.ServiceFilter blastFilter = new ServiceTreeComboBox.ServiceFilter() {
            public boolean isTrue(GeneiousService service) {
                if(!service.showInServiceTree()) {
                    return service.getName().toLowerCase().contains("blast") || service.getName().contains("NCBI");
                } else {
                    if(service.getChildServices().isEmpty()) {
                        if(!databaseFilter.isTrue(service)) {
                            return false;
                        }
                    }
                    return true;
                }

            }
        };

        List<ServiceWrapper> buildDatabaseServices = ServicesBootstrap.getRootService().getAllServices();
        List<GeneiousService> buildDatabaseServices2 = new ArrayList<GeneiousService>();
        for(ServiceWrapper service : buildDatabaseServices) {
            GeneiousService s = service.getService();
            // Matching on the class name leaves out any service whose class name contains
            // "LocalDatabaseService", including subclasses with that text in their names.
            if(!s.getClass().getName().contains("LocalDatabaseService")) { // Skip the local database
                buildDatabaseServices2.add(s);
            }
        }

        subjectDatabaseCombo = new ServiceTreeComboBox(buildDatabaseServices2, databaseFilter, blastFilter, true);
        subjectDatabaseCombo.setMaximumWidth(MAX_COMBO_WIDTH);
        buildDialog.addComponentWithLabel("Search Database", subjectDatabaseCombo, false);

        // Destinations come from the writable services list with no filters applied.
        destination = new ServiceTreeComboBox(com.nordedex.geneious.common.privateapi.WritableServices.getServices(), null, null, false);
        destination.setMaximumWidth(MAX_COMBO_WIDTH);
        if(agentToEdit != null) {
            // Editing assumes the agent is a QueryAgent; any other Agent type makes this cast
            // throw ClassCastException.
            initialQuery = ((QueryAgent)agentToEdit).getQuery();
            buildDialog.addWeightedGap(0.2);
            // Looks up the searched database by the agent's stored service ID. If nothing is
            // found, initialDatabaseService keeps its incoming value and the combo keeps its
            // default.
            ServiceWrapper editAgentDestination = com.nordedex.core.services.ServiceLookup.findByUniqueId(agentToEdit.getServiceID());
            if(editAgentDestination != null) {
                initialDatabaseService = (DatabaseService) editAgentDestination.getService();
            }
        }
        buildDialog.addWeightedGap(1.0);

        queryInputs = new HashMap<GeneiousService, QueryInputHolder>();
        QueryInputHolder initial = null;
        // Walks every service under the root and gives each one that passes databaseFilter a
        // holder. The same initialQuery goes to every holder, so any subject starts with that
        // query.
        for(ServiceWrapper currentService : ServiceWrapper.Traversal.all(ServicesBootstrap.getRootService(), true)) {

            if(!databaseFilter.isTrue(currentService.getService())) {
                continue;
            }

            DatabaseService server = (DatabaseService) currentService.getService();
            boolean advancedSearch = SearchPanel.isAdvancedSearchable(server);
            QueryInputHolder newQueryInputHolder = new QueryInputHolder(advancedSearch, server, initialQuery);
            queryInputs.put(currentService.getService(), newQueryInputHolder);
            // The first qualifying service in traversal order supplies the input shown before any
            // selection is made.
            if(initial == null) {
                initial = newQueryInputHolder;
            }
        }

        queryInputPanel = new GPanel(new BorderLayout());
        // At least one service must pass databaseFilter; otherwise initial is still null at this
        // point.
        currentQueryInput = initial.getQueryInput();
        queryInputPanel.add(initial.getQueryInput(), BorderLayout.CENTER);


        subjectDatabaseCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // JComboBox fires a DESELECTED and a SELECTED event for each change; reacting only
                // to SELECTED swaps the panel once.
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    subjectChanged();
                }
            }
        });
        buildDialog.addSpanningComponent(queryInputPanel);

        buildDialog.addWeightedGap(1.0);
        if(initialDestination != null) {
            this.destination.setSelectedService(initialDestination.getService());
        }
        // When editing, the agent's stored destination is applied after any initial destination,
        // so it is the one left selected.
        if (agentToEdit != null){
            WritableDatabaseService storedDestination = agentToEdit.getDestination();
            if (storedDestination != null){
                this.destination.setSelectedService(storedDestination);
            }
        }

     // Selecting a different service goes through the combo and its item listener. When there is
     // no preset database, or it is already selected, no change event occurs, so subjectChanged is
     // called directly to size the dialog for the current input.
     if(initialDatabaseService != null && initialDatabaseService != subjectDatabaseCombo.getSelectedService()) {
            subjectDatabaseCombo.setSelectedService(initialDatabaseService);
        } else {
            subjectChanged();
        }
        
        JButton addFolderBtn = new JButton(new ServiceTreeComboBoxNewFolderAction(destination, this));
        addFolderBtn.setIcon(StandardIcons.folder.getIcons().getIcon16());
        addFolderBtn.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());

        GPanel destinationPanel = new GPanel(new BorderLayout(3, 0));
        destinationPanel.add(destination, BorderLayout.CENTER);
        destinationPanel.add(addFolderBtn, BorderLayout.EAST);
        buildDialog.addComponentWithLabel("Deliver To", destinationPanel, false);

        buildDialog.addWeightedGap(0.2);
        // Overrides the preferred height to that of a fresh JComboBox, so the field lines up with
        // timeUnitCombo beside it.
        frequencyField = new WholeNumberField(1, 1000) {
            @Override
            public Dimension getPreferredSize() {
                // match the height of a combo box
                return new Dimension((int) super.getPreferredSize().getWidth(),
                        (int) new JComboBox().getPreferredSize().getHeight());
            }
        };
        frequencyField.setValue(1); // Set the default value.
        frequencyField.setColumns(3);
        GPanel frequencyPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
        timeUnitCombo = new GComboBox(new String[] {"Minutes", "Hours", "Days", "Weeks"});
        timeUnitCombo.setSelectedIndex(2);    // Default to Days
        frequencyPanel.add(frequencyField);
        frequencyPanel.add(timeUnitCombo);
        buildDialog.addComponentWithLabel("Search every", frequencyPanel, true);

        buildDialog.addWeightedGap(0.2);

        // Editing copies the agent's saved smart flag into the checkbox; new agents keep the
        // unchecked default.
        if (agentToEdit != null) {
            if (agentToEdit.isSmart()){
                smartFolderChk.setSelected(true);
            } else{
                smartFolderChk.setSelected(false);
            }
        }
        GPanel smartFolderPanel = new GPanel(new BorderLayout(5, 0));
        smartFolderPanel.add(smartFolderChk, BorderLayout.WEST);

        // Without a Pro licence the checkbox is relabelled and disabled. With one, it is disabled
        // only when SmartFolders reports that smart folders are unavailable.
        if (!License.isProVersion()){
            smartFolderChk.setText("Make destination folder a smart folder (Pro only)");
            smartFolderChk.setEnabled(false);
        } else {
            smartFolderChk.setText("Make destination folder a smart folder");
            if (!SmartFolders.isAvailable()){
                smartFolderChk.setEnabled(false);
            }
        }

        GButton helpBtn = new GButton();
        // Icon-only action (null name) that explains smart folders in a message dialog.
        helpBtn.setAction(new AbstractAction(null, StandardIcons.help.getIcons().getIcon16()) {
            public void actionPerformed(ActionEvent e) {
                StringBuilder helpText = new StringBuilder("Agents can choose to make their ");
                helpText.append("destination folders smart folders. ");
                helpText.append("Every smart folder has a sub-folder named reject. When an ");
                helpText.append("agent delivers new documents to the folder, they are compared ");
                helpText.append("with the existing contents of the destination and reject ");
                helpText.append("folders. They are then filed in whichever of the two folders' ");
                helpText.append("existing contents appears to match their subject most closely.<br><br>");
                helpText.append("More help is available in the help panel when a smart folder is selected.");

                Dialogs.showMessageDialog(helpText.toString());
            }
        });
        smartFolderPanel.add(helpBtn, BorderLayout.CENTER);

        buildDialog.addComponent(smartFolderPanel, false);

        final AbstractAction cancel = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                // Disposes without changing or creating anything.
                dispose();
            }
        };

        DialogButtonPanel buttonPanel;
        if(agentToEdit == null) {
            buildDialog.addComponent(dontStoreFirstResultsCheck, false);
            buildDialog.addWeightedGap(0.2);
            // Both create actions build the agent and then close; the only difference is whether
            // it is run at once.
            final AbstractAction create = new AbstractAction("Create and Run") {
                public void actionPerformed(ActionEvent e) {
                    createAgent(true);
                    dispose();
                }
            };

            final AbstractAction createDefault = new AbstractAction("Create") {
                public void actionPerformed(ActionEvent e) {
                    createAgent(false);
                    dispose();
                }
            };

            buttonPanel = new DialogButtonPanel(create, cancel, createDefault);
        } else {
            // Converts the stored seconds to the largest unit reached, dividing down through each
            // level. Example: 172800 reaches Days but not Weeks; it becomes /24 = 7200, /60 = 120,
            // /60 = 2, giving 2 Days. 1209600 reaches Weeks: /7 = 172800, then 2 after the same
            // steps. Values that are not whole multiples are truncated: 90 gives 1 Minute.
            int seconds = agentToEdit.getFrequency();
            String timeUnit = "Minutes";
            if(seconds >= 60) {
                if(seconds >= 3600) {
                    timeUnit = "Hours";
                    if(seconds >= 86400) {
                        timeUnit = "Days";
                        if(seconds >= 604800) {
                            timeUnit = "Weeks";
                            seconds/=7;
                        }
                        seconds/=24;
                    }
                    seconds/=60;
                }
                seconds/=60;
            }
            // These values replace the defaults of 1 and Days set earlier.
            frequencyField.setValue(seconds);
            timeUnitCombo.setSelectedItem(timeUnit);
            final AbstractAction save = new AbstractAction("Save") {
                public void actionPerformed(ActionEvent e) {
                    int frequency = getFrequency();
                    // The frequency is written back only when it differs from the stored one.
                    if(frequency != agentToEdit.getFrequency()) {
                        agentToEdit.setFrequency(frequency);                        
                    }
                    // The destination combo was built only from writable services, which is what
                    // this cast relies on.
                    WritableDatabaseService newDestination = (WritableDatabaseService)destination.getSelectedService();
                    boolean smartFolder = smartFolderChk.isSelected();
                    // The destination and smart flag are updated only for a QueryAgent and only
                    // when a destination is selected.
                    if (agentToEdit instanceof QueryAgent && newDestination != null){
                        agentToEdit.setDestination(newDestination, smartFolder);
                    }
                    String newSubject = subjectDatabaseCombo.getSelectedService().getUniqueID();
                    // The service is compared by unique ID and replaced only when the selection
                    // has changed.
                    if(!newSubject.equals(agentToEdit.getServiceID())) {
                        agentToEdit.setService(newSubject);
                    }
                    
                    Query newQuery = currentQueryInput.getQuery();
                    // The query is always replaced, even when it was not edited.
                    agentToEdit.setQuery(newQuery);
                    
                    dispose();
                }
            };
            buttonPanel = new DialogButtonPanel(save, cancel);
        }

        buildDialog.addSpanningComponent(buttonPanel);

        // Pressing Enter triggers the panel's affirmative button.
        getRootPane().setDefaultButton(buttonPanel.getAffirmativeButton());

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buildDialog, BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Sizing happens before setLocationRelativeTo, so the dialog is centred using its final
        // size.
        packRestrictedSize();
        setLocationRelativeTo(getParent());
        // Because setModal(true) came first, this call blocks until the dialog is disposed, so the
        // constructors do not return until then.
        setVisible(true);
    }

    /**
     * Packs the dialog, widening it to the minimum width if it is narrower, and adds some extra height.
     */
    public void packRestrictedSize(){
        // Example: if pack gives 480×300, the dialog becomes 600×350. A dialog already 700 wide
        // keeps its width and still gains 50 in height.
        pack();
        Dimension size = getSize();
        if (size.getWidth() < MIN_WIDTH){
            size.width = MIN_WIDTH;
        }
        size.height += 50;
        setSize(size);
    }

    /**
     * Empties the query area and shows the input for the selected service. If that service has no
     * holder, for example because it failed databaseFilter, the first combo entry is selected and
     * looked up instead. If the holder yields no component, the area is left empty and
     * currentQueryInput keeps its previous value.
     */
    private void subjectChanged() {
        queryInputPanel.removeAll();
        QueryInputHolder h = queryInputs.get(subjectDatabaseCombo.getSelectedService());
        if(h == null) {
            subjectDatabaseCombo.setSelectedIndex(0);
            h = queryInputs.get(subjectDatabaseCombo.getSelectedService());
        }
        final QueryInputComponent q = h.getQueryInput();
        if(q == null) {
            return;
        }
        currentQueryInput = q;
        queryInputPanel.add(q, BorderLayout.CENTER);
        // Revalidate and repack are needed because a basic and an advanced input can differ in
        // size.
        queryInputPanel.revalidate();
        q.repaint();
        packRestrictedSize();
    }


    /**
     * Builds a QueryAgent from the current selections, adds it to AgentStore and enables it before
     * any optional run, then notifies the listener with null.
     */
    private void createAgent(boolean runAfterCreation) {
        int frequency = getFrequency();
        //create the new agent
        WritableDatabaseService newDestination = (WritableDatabaseService)destination.getSelectedService();
        DatabaseService searchDatabase =(DatabaseService)subjectDatabaseCombo.getSelectedService();
        Query newQuery = currentQueryInput.getQuery();
        final Agent agent = new QueryAgent(newQuery, searchDatabase, newDestination, frequency, dontStoreFirstResultsCheck.isSelected(), smartFolderChk.isSelected());
        AgentStore.addAgent(agent);
        agent.enable();
        // Runs at once for "Create and Run", and also for plain Create when the only-after-today
        // option is ticked.
        if(runAfterCreation || dontStoreFirstResultsCheck.isSelected())  {
            agent.runAction(true);
        }
        if(listener != null) {
            listener.handle(null);
        }

    }

    /**
     * Converts the field value to seconds for the chosen unit. Example: 3 Hours gives 3×60×60 =
     * 10800, and 2 Weeks gives 2×604800 = 1209600.
     */
    private int getFrequency() {
        int value = frequencyField.getValue();
        String timeUnit = timeUnitCombo.getSelectedItem().toString();

        int frequency;
        if (timeUnit.equals("Minutes")){
            frequency = value * 60;
        } else if (timeUnit.equals("Hours")){
            frequency = value * 60*60;
        } else if (timeUnit.equals("Days")){
            frequency = value * 60*60*24;
        } else if (timeUnit.equals("Weeks")){
            frequency = value * 60*60*24*7;
        }else{
            // Reached only if the combo holds an item other than the four unit labels.
            throw new IllegalArgumentException("Unknown time unit in timeUnitCombo");
        }
        return frequency; 
    }

    /**
     * Defers building a service's query component until it is first requested, then caches it so
     * later requests return the same component.
     */
    private static class QueryInputHolder {
        private boolean advancedSearch;
        private DatabaseService service;
        private Query searchQuery;
        private QueryInputComponent queryInput = null;

        /**
         * Create a new <code>QueryInputHolder</code>
         *
         * @param advancedSearch whether the <code>QueryInputComponent</code> to hold should be an advanced search panel
         * @param service the search service associated with the panel to hold
         * @param searchQuery a query with text to be inserted into the search form
         */
        public QueryInputHolder(boolean advancedSearch, DatabaseService service, Query searchQuery) {
            this.advancedSearch = advancedSearch;
            this.service = service;
            this.searchQuery = searchQuery;
        }

        public QueryInputComponent getQueryInput() {
            if(this.queryInput != null) {
                return this.queryInput;
            }
            // The flag fixed at construction chooses between the basic and advanced input, and
            // both are seeded with the service and the starting query.
            if(!advancedSearch) {
                queryInput = new BasicSearchPanel.BasicQueryInput(service, searchQuery);
            } else {
                queryInput = new AdvancedSearchPanel.AdvancedQueryInput(service, searchQuery);
            }
            return queryInput;
        }
    }
}
