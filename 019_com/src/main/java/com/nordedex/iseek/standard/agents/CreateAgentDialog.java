/*
 * Shows a modal Swing dialog that creates a new scheduled query agent or edits an existing one.
 * init builds the whole form: a tree combo of searchable subject databases, a query input for the
 * chosen database that is swapped whenever the selection changes, a destination local database
 * combo, a repeat interval as a number plus a time unit, and a smart folder option. When editing,
 * the agent's stored interval in seconds is broken back into the largest unit that fits. On
 * confirm, getFrequency turns the unit back into seconds, and either a new QueryAgent is stored
 * and enabled or the existing agent's fields are updated. Because init ends with setVisible(true)
 * on a modal dialog, every constructor blocks until the dialog closes.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.components.GCheckBox;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.privateapi.SmartFolderFactory;
import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.ServiceInitialiser;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.databasepanel.AdvancedSearchPanel;
import com.nordedex.iseek.databasepanel.BasicSearchPanel;
import com.nordedex.iseek.databasepanel.QueryInputComponent;
import com.nordedex.iseek.databasepanel.SearchPanel;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.ResultListener;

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
 * Dialog for creating and editing agents
 *
 */
public class CreateAgentDialog extends JDialog {
    /**
     * Query input currently shown for the selected subject database; subjectChanged replaces it,
     * and Save and createAgent read their query from it.
     */
    private QueryInputComponent currentQueryInput;
    private WholeNumberField frequencyField;
    private JComboBox timeUnitCombo;
    private GCheckBox dontStoreFirstResultsCheck = new GCheckBox("Only get documents created after today", false);
    private GCheckBox smartFolderChk = new GCheckBox("Make destination folder a smart folder", false);
    private ServiceTreeComboBox subjectDatabaseCombo;
    private ServiceTreeComboBox destination;
    /**
     * One holder per searchable service, keyed by internal service; only services passing the
     * searchable test in init are keys, so lookups for folders or other nodes return null.
     */
    private Map<GeneiousService, QueryInputHolder> queryInputs;
    private GPanel queryInputPanel;
    /**
     * Stays null when the edit constructor is used; createAgent checks for null before notifying.
     */
    private ResultListener listener;
    /**
     * Width cap for both service combos, in pixels.
     */
    private static final int MAX_COMBO_WIDTH = 275;
    /**
     * Lower bound on dialog width applied by packRestrictedSize.
     */
    private static final int MIN_WIDTH = 600;

    /**
     * Edit mode: init casts agentToEdit to QueryAgent, so any other Agent subtype fails with a
     * ClassCastException.
     */
    public CreateAgentDialog( Dialog parent, Agent agentToEdit) {
        super(parent);
        init(null, agentToEdit, null, null);
    }

    /**
     * Create mode with the destination combo preselected to parentService.
     */
    public CreateAgentDialog( Dialog parent, Service parentService, ResultListener listener) {
        super(parent);
        this.listener = listener;
        init(parentService, null, null, null);
    }

    /**
     * Create mode seeded with a subject database and query, owned by a Frame; the next constructor
     * does the same for a Dialog owner.
     */
    public CreateAgentDialog( Frame parent, DatabaseService initialSubjectDatabase, Query initialQuery, ResultListener listener) {
        super(parent);
        this.listener = listener;
        init(null, null, initialSubjectDatabase, initialQuery);
    }

    public CreateAgentDialog( Dialog parent, DatabaseService initialSubjectDatabase, Query initialQuery, ResultListener listener) {
        super(parent);
        this.listener = listener;
        init(null, null, initialSubjectDatabase, initialQuery);
    }

    /**
     * Only one of parentService, agentToEdit or the initial database and query pair is non-null,
     * depending on the constructor, and each branch below checks for its own argument.
     */
    private void init(Service parentService, final Agent agentToEdit, DatabaseService initialSubjectDatabase, Query initialQuery){
        setTitle(agentToEdit == null ? "Create Agent" : "Edit Agent");        
        setModal(true);


        OptionsPanel dialogPanel = new OptionsPanel(false, true);
        dialogPanel.setBorder(new EmptyBorder(5,5,5,5));
        dialogPanel.addWeightedGap(0.2);
        // A service counts as searchable only if it is a DatabaseService whose wrapper reports it
        // searchable now and whose status is not UNAVAILABLE; this same test decides which
        // services get query inputs below.
        final ServiceTreeComboBox.BooleanGetter getAllSearchables = new ServiceTreeComboBox.BooleanGetter() {
            public boolean isTrue(GeneiousService service) {
                Service qs = ServiceInitialiser.getISeekServicesWrapper().getChildWrapper(service);
                return (service instanceof DatabaseService) && qs.isCurrentlySearchable()
                        && qs.getStatus() != GeneiousService.ServiceStatus.UNAVAILABLE;
            }
        };
        // Services hidden from the service tree are shown only if their name contains "blast" in
        // any case or "NCBI" in upper case; visible services are hidden when they have no children
        // and are not searchable themselves.
        ServiceTreeComboBox.BooleanGetter getAllVisible = new ServiceTreeComboBox.BooleanGetter() {
            public boolean isTrue(GeneiousService service) {
                if (!service.showInServiceTree()) {
                    //explicitly allow Blast Searchable
                    if (!service.getName().toLowerCase().contains("blast") && !service.getName().contains("NCBI")) {
                        return false;
                    }
                } else {
                    //exclude folders with no services in
                    if (service.getChildServices().isEmpty() && !getAllSearchables.isTrue(service)) {
                        return false;
                    }
                }
                return true;
            }
        };
        List<Service> services = ServiceInitialiser.getISeekServicesWrapper().getChildServices();
        List<GeneiousService> searchableChildren = new ArrayList<GeneiousService>();
        // Local databases are dropped from the subject list by matching the class name string, so
        // any class whose name contains that text is excluded too.
        for (Service qs : services) {
            GeneiousService service = qs.getInternalService();
            if(!service.getClass().getName().contains("LocalDatabaseService")) {
                searchableChildren.add(service);
            }
        }
        this.subjectDatabaseCombo = new ServiceTreeComboBox(searchableChildren, getAllSearchables, getAllVisible, true);
        this.subjectDatabaseCombo.setMaximumWidth(MAX_COMBO_WIDTH);
        dialogPanel.addComponentWithLabel("Search Database", this.subjectDatabaseCombo, false);

        // No filters are passed, so every local database service can be chosen as a destination.
        destination = new ServiceTreeComboBox(PrivateApiUtilities.getLocalDatabaseServices(), null, null, false);
        destination.setMaximumWidth(MAX_COMBO_WIDTH);

        // When editing, the agent's saved query replaces initialQuery, and its subject database is
        // looked up by service ID; if the ID no longer resolves, initialSubjectDatabase stays null
        // and the combo keeps its default selection.
        if (agentToEdit != null) {
            QueryAgent qa = (QueryAgent) agentToEdit;
            initialQuery = qa.getQuery();
            dialogPanel.addWeightedGap(0.2);
            Service s = ServiceManager.findService(agentToEdit.getServiceID());
            if (s != null) {
                initialSubjectDatabase = (DatabaseService) s.getInternalService();
            }
        }
        dialogPanel.addWeightedGap(1);

        queryInputs = new HashMap<GeneiousService, QueryInputHolder>();

        QueryInputHolder firstQueryInput = null;
        // Walks the full service tree, not only the top-level list used by the combo, so nested
        // searchable databases also get holders; the query components themselves are not built
        // until first requested.
        for (Service qs : Service.ServiceRegistry.getServiceTree(ServiceInitialiser.getISeekServicesWrapper(), true)) {
            if(getAllSearchables.isTrue(qs.getInternalService())) {

                DatabaseService dbs = (DatabaseService)qs.getInternalService();
                boolean advancedSearchable = SearchPanel.isAdvancedSearchable(dbs);

                QueryInputHolder queryInput = new QueryInputHolder(advancedSearchable, dbs, initialQuery);
                queryInputs.put(qs.getInternalService(), queryInput);
                if (firstQueryInput == null) {
                    firstQueryInput = queryInput;
                }
            }
        }

        queryInputPanel = new GPanel(new BorderLayout());
        // Relies on at least one searchable service having been found above, since firstQueryInput
        // is dereferenced here.
        currentQueryInput = firstQueryInput.getQueryInput();
        queryInputPanel.add(firstQueryInput.getQueryInput(), BorderLayout.CENTER);

        // Registered before the initial selection is applied, so the setSelectedService call
        // further down triggers subjectChanged through this listener.
        subjectDatabaseCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    subjectChanged();
                }
            }
        });
        dialogPanel.addSpanningComponent(queryInputPanel);
        dialogPanel.addWeightedGap(1);
        // The agent's own destination, applied next, takes precedence over parentService when both
        // would apply.
        if(parentService != null) {
            destination.setSelectedService(parentService.getInternalService());
        }
        if(agentToEdit != null) {
            WritableDatabaseService service = agentToEdit.getDestination();
            if(service != null) {
                destination.setSelectedService(service);
            }
        }
        // Selecting a different service fires the listener, which calls subjectChanged; when no
        // change happens, subjectChanged is called directly so the shown input matches the current
        // selection rather than the first holder.
        if(initialSubjectDatabase != null && initialSubjectDatabase != this.subjectDatabaseCombo.getSelectedService()) {
            this.subjectDatabaseCombo.setSelectedService(initialSubjectDatabase);
        }else {
            subjectChanged();
        }
        // The button's action creates a new folder against the destination combo, with this dialog
        // as its owner.
        javax.swing.JButton newFolderBtn = new javax.swing.JButton(new ServiceTreeComboBoxNewFolderAction(destination, this));
        newFolderBtn.setIcon(StandardIcons.folder.getIcons().getIcon16());
        newFolderBtn.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());
        GPanel destinationAndCreateNewPanel = new GPanel(new BorderLayout(3, 0));
        destinationAndCreateNewPanel.add(destination, BorderLayout.CENTER);
        destinationAndCreateNewPanel.add(newFolderBtn, BorderLayout.EAST);
        dialogPanel.addComponentWithLabel("Deliver To", destinationAndCreateNewPanel, false);
        dialogPanel.addWeightedGap(0.2);

        // Preferred width is the field's own, but height is copied from a freshly created
        // JComboBox so the field lines up with the unit combo beside it.
        frequencyField = new WholeNumberField(1, 1000){
            @Override
            public Dimension getPreferredSize() {
                //hack. Want to force the height of the field to be the minimum height of the combo box next to it
                Dimension dimension = super.getPreferredSize();
                Dimension comboSize = new JComboBox().getPreferredSize();
                return new Dimension((int)dimension.getWidth(), (int)comboSize.getHeight());
            }
        };
        frequencyField.setValue(1);
        frequencyField.setColumns(3);
        GPanel every = new GPanel(new FlowLayout(FlowLayout.LEFT));
        // getFrequency matches these exact strings; index 2 is "Days", so a new agent defaults to
        // every 1 day.
        timeUnitCombo = new JComboBox(new String[]{"Minutes", "Hours", "Days", "Weeks"});
        timeUnitCombo.setSelectedIndex(2);
        every.add(frequencyField);
        every.add(timeUnitCombo);

        dialogPanel.addComponentWithLabel("Search every", every, true);
        dialogPanel.addWeightedGap(0.2);

        // Only edit mode copies the agent's smart flag; create mode keeps the unchecked default.
        if (agentToEdit != null) {
            if(agentToEdit.isSmart()) {
                smartFolderChk.setSelected(true);
            }else{
                smartFolderChk.setSelected(false);
            }
        }
        final GPanel smartFolderWithHelpPanel = new GPanel(new BorderLayout(5, 0));
        smartFolderWithHelpPanel.add(smartFolderChk, BorderLayout.WEST);
        // Without a Pro licence, or with Pro but no smart folder implementation, the box is
        // disabled; a box already checked from the agent stays checked and is still read on save.
        if(!License.isProVersion()) {
            smartFolderChk.setText("Make destination folder a smart folder (Pro only)");
            smartFolderChk.setEnabled(false);
        }else {
            smartFolderChk.setText("Make destination folder a smart folder");
            if(!SmartFolderFactory.hasImplementation()) {
                smartFolderChk.setEnabled(false);
            }
        }
        GButton smartFolderHelpButton = new GButton();
        // The help button shows only an icon, since the action name is null.
        Action smartFolderHelpAction = new AbstractAction(null, StandardIcons.help.getIcons().getIcon16()) {
            public void actionPerformed(ActionEvent e) {
                StringBuilder helpText = new StringBuilder("Agents can choose to make their ");
                helpText.append("destination folders smart folders. ");
                helpText.append("Every smart folder has a sub-folder named reject. When an ");
                helpText.append("agent delivers new documents to the folder, they are compared ");
                helpText.append("with the existing contents of the destination and reject ");
                helpText.append("folders. They are then filed in whichever of the two folders' ");
                helpText.append("existing contents appears to match their subject most closely.");
                helpText.append("<br><br>");
                helpText.append("More help is available in the help panel when a smart folder is selected.");
                Dialogs.showMessageDialog(helpText.toString());
            }
        };
        smartFolderHelpButton.setAction(smartFolderHelpAction);
        smartFolderWithHelpPanel.add(smartFolderHelpButton, BorderLayout.CENTER);
        dialogPanel.addComponent(smartFolderWithHelpPanel, false);

        // Cancel only disposes the dialog; nothing is stored or changed on the agent.
        Action cancelAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        final DialogButtonPanel buttons;
        // In create mode "Create and Run" is the affirmative button and "Create" is an extra
        // action; the "after today" checkbox is offered only here.
        if(agentToEdit == null) {
            dialogPanel.addComponent(dontStoreFirstResultsCheck, false);
            dialogPanel.addWeightedGap(0.2);
            Action createAndRunAction = new AbstractAction("Create and Run") {
                public void actionPerformed(ActionEvent e) {
                    createAgent(true);
                    dispose();
                }
            };
            Action createAction = new AbstractAction("Create") {
                public void actionPerformed(ActionEvent e) {
                    createAgent(false);
                    dispose();
                }
            };
            buttons = new DialogButtonPanel(createAndRunAction, cancelAction, new Action[]{createAction});
        }else {
            // Nested checks divide by every smaller factor once the larger unit applies: 1209600
            // seconds is at least 604800, so Weeks, then 1209600/7/24/60/60 = 2. Integer division
            // truncates, so 5400 seconds becomes 1 Hours rather than 1.5.
            int frequency = agentToEdit.getFrequency();
            String timeUnit = "Minutes";
            if (frequency >= 60) {
                if (frequency >= 3600) {
                    timeUnit = "Hours";
                    if (frequency >= 86400) {
                        timeUnit = "Days";
                        if (frequency >= 604800) {
                            timeUnit = "Weeks";
                            frequency /= 7;
                        }
                        frequency /= 24;
                    }
                    frequency /= 60;
                }
                frequency /= 60;
            }

            frequencyField.setText(frequency);
            timeUnitCombo.setSelectedItem(timeUnit);
            // Frequency and subject service are written only when they differ from the agent's
            // values; the query is always replaced, and the destination only for a QueryAgent with
            // a selection.
            Action saveAction = new AbstractAction("Save") {
                public void actionPerformed(ActionEvent e) {
                    int updatedFrequency = getFrequency();
                    if (updatedFrequency != agentToEdit.getFrequency()) {
                        agentToEdit.setFrequency(updatedFrequency);
                    }
                    // Cast holds because the destination combo was built from local database
                    // services.
                    WritableDatabaseService dbs = (WritableDatabaseService) destination.getSelectedService();
                    boolean persistSmartFolder = smartFolderChk.isSelected();
                    if (agentToEdit instanceof QueryAgent) {
                        if (dbs != null) {
                            agentToEdit.setDestination(dbs, persistSmartFolder);
                        }
                    }
                    String id = subjectDatabaseCombo.getSelectedService().getUniqueID();
                    if (!id.equals(agentToEdit.getServiceID())) {
                        agentToEdit.setService(id);
                    }

                    final Query q = currentQueryInput.getQuery();
                    agentToEdit.setQuery(q);
                    dispose();
                }
            };
            buttons = new DialogButtonPanel(saveAction, cancelAction, new Action[0]);
        }
        dialogPanel.addSpanningComponent(buttons);
        // Enter triggers the affirmative action, "Create and Run" or "Save".
        getRootPane().setDefaultButton(buttons.getAffirmativeButton());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(dialogPanel, BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Sized before centering so setLocationRelativeTo uses the final size.
        packRestrictedSize();
        setLocationRelativeTo(getParent());
        setVisible(true);
    }

    /**
     * Packs, then raises width to at least MIN_WIDTH and adds 50 pixels of height: a packed
     * 450x400 becomes 600x450. Called again on every subject change, so the dialog resizes to fit
     * each query input.
     */
    public void packRestrictedSize() {
        pack();
        Dimension d = getSize();
        if (d.getWidth() < MIN_WIDTH) {
            d.width = MIN_WIDTH;
        }
        d.height += 50;
        setSize(d);
    }

    /**
     * Rebuilds the query area for the selected subject; when the selection has no holder, such as
     * a folder node, it falls back to the first combo entry and looks up again.
     */
    private void subjectChanged() {
        queryInputPanel.removeAll();
        QueryInputHolder queryInput = queryInputs.get(subjectDatabaseCombo.getSelectedService());

        if (queryInput == null) {
           subjectDatabaseCombo.setSelectedIndex(0);
           queryInput = queryInputs.get(subjectDatabaseCombo.getSelectedService());
        }

        QueryInputComponent queryInputComponent = queryInput.getQueryInput();
        if (queryInputComponent == null) return;
        // Switching subjects changes which component Save and createAgent read, so only the
        // visible input's query is ever used.
        currentQueryInput = queryInputComponent;
        queryInputPanel.add(queryInputComponent, BorderLayout.CENTER);
        queryInputPanel.revalidate();
        queryInputComponent.repaint();
        packRestrictedSize();
    }

    /**
     * Builds a QueryAgent from the current form values, stores it in AgentStore and enables it.
     */
    private void createAgent(boolean runAfterCreation) {
        int seconds = getFrequency();
        WritableDatabaseService dbs = (WritableDatabaseService) destination.getSelectedService();
        DatabaseService subject = (DatabaseService) subjectDatabaseCombo.getSelectedService();
        Query q = currentQueryInput.getQuery();

        Agent agent = new QueryAgent(q, subject, dbs, seconds, dontStoreFirstResultsCheck.isSelected(), smartFolderChk.isSelected());
        AgentStore.addAgent(agent);
        agent.enable();

        // With "Only get documents created after today" checked, the agent runs at once even when
        // plain "Create" was chosen.
        if(runAfterCreation || dontStoreFirstResultsCheck.isSelected()) {
            agent.runAction(true);
        }
        if(listener != null) {
            // The listener receives null as its result, not the new agent.
            listener.resultAccepted(null);
        }
    }

    /**
     * Converts the field value to seconds using the selected unit: 3 Hours gives 3 * 3600 = 10800.
     */
    private int getFrequency() {
        int seconds = frequencyField.getValue();
        String selected = timeUnitCombo.getSelectedItem().toString();
        if (selected.equals("Minutes")) {
            seconds *= 60;
        } else if (selected.equals("Hours")) {
            seconds *= 3600;
        } else if (selected.equals("Days")) {
            seconds *= 86400;
        } else if (selected.equals("Weeks")) {
            seconds *= 604800;
        } else {
            // Reached only if the combo held an item other than the four strings set in init.
            throw new IllegalArgumentException("Unknown time unit in timeUnitCombo");
        }
        return seconds;
    }



    /**
     * Builds the query input for one database on first request and caches it, so switching
     * subjects and back keeps the same component and whatever was entered in it.
     */
    private static class QueryInputHolder {
        private boolean advancedSearchable;
        private DatabaseService databaseService;
        private Query query;
        private QueryInputComponent queryInput = null;

        public QueryInputHolder(boolean advancedSearchable, DatabaseService databaseService, Query query ) {
            this.advancedSearchable = advancedSearchable;
            this.databaseService = databaseService;
            this.query = query;
        }

        public QueryInputComponent getQueryInput() {
            if (queryInput != null) {
                return queryInput;
            }
            // Databases that SearchPanel reports as advanced-searchable get the advanced input;
            // all others get the basic one, both seeded with the same initial query.
            if (!advancedSearchable) {
                queryInput = new BasicSearchPanel.BasicQueryInput(databaseService, query);
            } else {
                queryInput = new AdvancedSearchPanel.AdvancedQueryInput(databaseService, query);
            }
            return queryInput;
        }
    }

}
