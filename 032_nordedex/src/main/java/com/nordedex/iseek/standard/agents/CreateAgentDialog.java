/*
 * Builds and shows a modal dialog that creates a new query agent or edits an existing one. The
 * init method fills a subject-database combo from non-local root services, a destination combo
 * from writable roots, a query input for each searchable subject, a frequency field with a time
 * unit, and the buttons, then ends with setVisible(true), which for a modal Swing dialog blocks
 * until it closes. Selecting another subject runs subjectChanged, which swaps the shown query
 * input and keeps currentQueryInput in step. createAgent and the Save action read
 * currentQueryInput, the destination and getFrequency, which turns the frequency into seconds.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.components.ServiceTreeComboBox;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.application.ServicesManager;
import com.nordedex.iseek.databasepanel.AdvancedSearchPanel;
import com.nordedex.iseek.databasepanel.BasicSearchPanel;
import com.nordedex.iseek.databasepanel.QueryInputComponent;
import com.nordedex.iseek.databasepanel.SearchPanel;
import com.nordedex.utilities.ResultHandler;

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
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.border.EmptyBorder;

import org.virion.jam.components.WholeNumberField;
import org.virion.jam.framework.JeblDialog;

/**
 * Modal dialog box for the user to create an agent. Allows selection of database
 * to search, search query to run, agent's frequency, and destination for the
 * the search results. The "Create and Run" and "Create" buttons are disabled
 * if no destination folder is available.
 *
 */
public class CreateAgentDialog extends JeblDialog {
    /**
     * The query input now shown in queryInputPanel; createAgent and the Save action take the query
     * from it, so subjectChanged must keep it set.
     */
    private QueryInputComponent currentQueryInput;
    private WholeNumberField frequencyField;
    private JComboBox timeUnitCombo;
    private GCheckBox dontStoreFirstResultsCheck = new GCheckBox("Only get documents created after today", false);
    private ServiceTreeComboBox subjectDatabaseCombo;
    private ServiceTreeComboBox destination;
    /**
     * Maps each accepted subject service to its holder, so each service keeps one query input
     * across selection changes.
     */
    private Map<GeneiousService, QueryInputHolder> queryInputs;
    private GPanel queryInputPanel;
    private ResultHandler listener;

    /**
     * Caps both service combos so long service trees don't widen the dialog.
     */
    private final static int MAX_COMBO_WIDTH = 275;
    /**
     * Lower bound for the dialog width, applied in packRestrictedSize.
     */
    private final static int MIN_WIDTH = 600;


    /**
     * Constructs this dialog as a modal dialog for editing an existing agent.
     *
     * @param owner
     *            The parent Dialog.
     * @param editAgent
     *            the agent to edit
     */
    public CreateAgentDialog(Dialog owner, Agent editAgent) {
        // Edit mode leaves listener null, so nothing is notified after a save.
        super(owner);
        init(null, editAgent, null, null);
    }

    /**
     * Constructs this dialog as a modal dialog.
     *
     * @param owner
     *            The parent Dialog.
     * @param selectedLocalService
     *            the database to be selected as the default destination for the
     *            agent
     */
    public CreateAgentDialog(Dialog owner, ServiceHandle selectedLocalService, ResultHandler listener) {
        super(owner);
        this.listener = listener;
        init(selectedLocalService, null, null, null);
    }

    public CreateAgentDialog(Frame owner, DatabaseService selectedSubjectService, Query query, ResultHandler listener) {
        super(owner);
        this.listener = listener;
        init(null, null, selectedSubjectService, query);
    }

    public CreateAgentDialog(Dialog owner, DatabaseService selectedSubjectService, Query query, ResultHandler listener) {
        super(owner);
        this.listener = listener;
        init(null, null, selectedSubjectService, query);
    }

    /**
     * At most one of selectedService, editAgent and the subjectDatabase/query pair is non-null per
     * constructor; editAgent also supplies query and subjectDatabase further down.
     */
    private void init(ServiceHandle selectedService, Agent editAgent, DatabaseService subjectDatabase, Query query) {
        setTitle(editAgent == null ? "Create Agent" : "Edit Agent");
        setModal(true);

        //set up stretchy components.
        OptionsPanel panel = new OptionsPanel(false, true);
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        panel.addWeightedGap(0.2);

        // NCBI BLAST services are hidden from the service tree but are still offered as subjects.
        ServiceTreeComboBox.ServiceFilter subjectFilter = new ServiceTreeComboBox.ServiceFilter() {
            @Override
            public boolean accept(GeneiousService service) {
                // Looks up the service's handle in the root tree so searchability and status come
                // from the handle.
                ServiceHandle handle = ServicesManager.getRootService().findHandle(service);
                return service instanceof DatabaseService
                        && handle.isSearchable()
                        && handle.getStatus() != GeneiousService.ServiceStatus.UNAVAILABLE;
            }
        };

        // Tree filter for the subject combo: a hidden service is kept only if its unique ID is
        // "NCBI_BLAST" or its name matches the pattern, e.g. "blastn" or "tblastx" but not
        // "blast"; a visible service with no children must also pass subjectFilter, and a visible
        // service with children is kept whatever subjectFilter says.
        ServiceTreeComboBox.ServiceFilter subjectTreeFilter = new ServiceTreeComboBox.ServiceFilter() {
            @Override
            public boolean accept(GeneiousService service) {
                if (!service.showInServiceTree()) {
                    if(service.getUniqueID().equals("NCBI_BLAST") || service.getName().matches("^[t]?blast[npx]$")) {
                        return true;
                    }

                    return false;
                }

                if (service.getChildServices().isEmpty() && !subjectFilter.accept(service)) {
                    return false;
                }

                return true;
            }
        };

        // Collect the non-local root services and all of their descendant handles

        List<ServiceHandle> roots = ServicesManager.getRootService().getChildren();
        List<GeneiousService> subjectServices = new ArrayList<GeneiousService>();
        List<ServiceHandle> subjectHandles = new ArrayList<ServiceHandle>();
        // Roots whose class name contains "LocalDatabaseService" or "ServerDatabase" are skipped,
        // so neither they nor any of their descendants can be searched by an agent.
        for (ServiceHandle root : roots) {
            GeneiousService service = root.getService();
            if(service.getClass().getName().contains("LocalDatabaseService") || service.getClass().getName().contains("ServerDatabase")) {
                continue;
            }

            subjectServices.add(service);
            // Collects every descendant handle of the root, which later decides which services get
            // a query input.
            subjectHandles.addAll(ServiceHandle.Flattener.flatten(root, true));
        }
        subjectDatabaseCombo = new ServiceTreeComboBox(subjectServices, subjectFilter, subjectTreeFilter, true);
        subjectDatabaseCombo.setMaximumWidth(MAX_COMBO_WIDTH);
        panel.addComponentWithLabel("Search Database", subjectDatabaseCombo, false);

        List<WritableDatabaseService> destinationServices = PluginUtilities.getWritableDatabaseServiceRoots();
        // Destination roots are kept only if they are shown in the service tree and their unique
        // ID is not "SearchResults".
        destinationServices = destinationServices.stream().filter(writableDatabaseService -> {
            return writableDatabaseService.showInServiceTree() && !writableDatabaseService.getUniqueID().equals("SearchResults");
        }).collect(Collectors.toList());

        destination = new ServiceTreeComboBox(
                destinationServices,
                new ServiceTreeComboBox.ServiceFilter() {
                    @Override
                    public boolean accept(GeneiousService service) {
                        // Inside the tree, only writable services that are not read-only can be
                        // selected as a destination.
                        return (service instanceof WritableDatabaseService) && !(((WritableDatabaseService)service).isReadOnly());
                    }
                }, new ServiceTreeComboBox.ServiceFilter() {
            @Override
            public boolean accept(GeneiousService service) {
                return service.showInServiceTree();
            }
        }, false);
        destination.setMaximumWidth(MAX_COMBO_WIDTH);
        // With no destination roots the combo is disabled; the new-folder button and the Create,
        // Create and Run and Save actions all copy this enabled state.
        if (destinationServices.isEmpty()) {
            destination.setEnabled(false);
        }

        if (editAgent != null) {
            // The edited agent is taken to be a QueryAgent; its stored query seeds every query
            // input created below.
            query = ((QueryAgent) editAgent).getQuery();
            panel.addWeightedGap(0.2);
            // The agent's title is used as the subject service ID, matching the Save action, which
            // stores the selected service's unique ID with setName.
            ServiceHandle serviceById = ServiceRegistry.getServiceById(editAgent.getTitle());
            if (serviceById != null) { // if it isn't then this query agent is on a service that's not installed
                subjectDatabase = (DatabaseService) serviceById.getService();
            }
        }

        panel.addWeightedGap(1);
        queryInputs = new HashMap<GeneiousService, QueryInputHolder>();
        QueryInputHolder defaultQueryInputHolder = null;
        // A holder is created only for handles that pass subjectFilter; the first one accepted
        // becomes the default input.
        for (ServiceHandle service : subjectHandles) {
            if (!subjectFilter.accept(service.getService())) {
                continue;
            }
            DatabaseService dbService = (DatabaseService) service.getService();
            boolean advancedSearchable = SearchPanel.isAdvancedSearchable(dbService);
            // The holder builds its input lazily, so only services the user actually selects get a
            // panel.
            QueryInputHolder holder = new QueryInputHolder(advancedSearchable, dbService, query);
            queryInputs.put(service.getService(), holder);
            if(defaultQueryInputHolder == null) {
                defaultQueryInputHolder = holder;
            }
        }
        queryInputPanel = new GPanel(new BorderLayout());
        // Shows the default input at once so the panel has content before any subject is chosen.
        currentQueryInput = defaultQueryInputHolder.getQueryInput();
        queryInputPanel.add(defaultQueryInputHolder.getQueryInput(), BorderLayout.CENTER);

        subjectDatabaseCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                // Only SELECTED events are handled, so a selection change swaps the input once and
                // not also for the DESELECTED event.
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    subjectChanged();
                }
            }
        });
        panel.addSpanningComponent(queryInputPanel);
        panel.addWeightedGap(1);
        
        if(selectedService != null) {
            destination.setSelectedService(selectedService.getService());
        }

        // Runs after the selectedService step, so the edited agent's destination overrides any
        // default destination.
        if (editAgent != null) {
            WritableDatabaseService deliverToService = ((Agent)editAgent).getService();
            if (deliverToService != null) {
                destination.setSelectedService(deliverToService);
            }
        }
        // When the wanted subject is not already selected it is selected in the combo; otherwise
        // subjectChanged is called directly so the query input and dialog size are still set up.
        if (subjectDatabase != null && subjectDatabase != subjectDatabaseCombo.getSelectedService()) {
            subjectDatabaseCombo.setSelectedService(subjectDatabase);
        } else {
            subjectChanged();
        }
        
        // Down to adding the destination.    
        JButton button = new JButton(new ServiceTreeComboBoxNewFolderAction(destination, this));
        button.setIcon(StandardIcons.folder.getIcons().getIcon16());
        button.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());
        // The new-folder button is disabled along with the destination combo when no destination
        // exists.
        button.setEnabled(destination.isEnabled());
        GPanel manageFolders = new GPanel(new BorderLayout(3,0));
        manageFolders.add(destination, BorderLayout.CENTER);
        manageFolders.add(button, BorderLayout.EAST);

        panel.addComponentWithLabel("Deliver To", manageFolders, false);
        panel.addWeightedGap(.2);

        
        //Match the text field's height to that of a combo box.
        frequencyField = new WholeNumberField(1, 1000) {
            @Override
            public Dimension getPreferredSize() {
                int width = (int)super.getPreferredSize().getWidth() ;
                // The height comes from a fresh JComboBox, so the field lines up with the unit
                // combo next to it.
                int referenceHeight = (int) new JComboBox().getPreferredSize().getHeight();
                return new Dimension(width, referenceHeight);
            }
        };


        frequencyField.setValue(1);
        frequencyField.setColumns(3);

        GPanel frequencyPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
        timeUnitCombo = new GComboBox(new String[] { "Minutes", "Hours", "Days", "Weeks" });
        // Index 2 is "Days", so a new agent runs once a day by default.
        timeUnitCombo.setSelectedIndex(2);
        frequencyPanel.add(frequencyField);
        frequencyPanel.add(timeUnitCombo);

        panel.addComponentWithLabel("Search every",
                frequencyPanel, true);
        panel.addWeightedGap(.2);

        // set up buttons
        DialogButtonPanel buttonPanel;
        AbstractAction cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        // Create mode only: adds the "Only get documents created after today" checkbox and the two
        // create actions.
        if (editAgent == null) {
            panel.addComponent(dontStoreFirstResultsCheck, false);
            panel.addWeightedGap(.2);
            AbstractAction createAndRun = new AbstractAction("Create and Run") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The agent is created before dispose, so the dialog's fields are still
                    // readable.
                    createAgent(true);
                    dispose();
                }
            };
            AbstractAction create = new AbstractAction("Create") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    createAgent(false);
                    dispose();
                }
            };
            createAndRun.setEnabled(destination.isEnabled());
            create.setEnabled(destination.isEnabled());
            buttonPanel = new DialogButtonPanel(createAndRun, cancelAction,
                    new Action[]{create});
        } else {
            //determine what the best time units for the frequency field will be so that they make sense to the user
            int oldFrequency = editAgent.getInterval();
            String bestTimeUnit = "Minutes";
            if (oldFrequency >= 60) {
                if (oldFrequency >= 60 * 60) {
                    bestTimeUnit = "Hours";
                    if (oldFrequency >= 60 * 60 * 24) {
                        bestTimeUnit = "Days";
                        if (oldFrequency >= 60 * 60 * 24 * 7) {
                            bestTimeUnit = "Weeks";
                            // The divisions run innermost first: for 1209600, /7 gives 172800,
                            // then /24, /60 and /60 give 2 Weeks.
                            oldFrequency /= 7;
                        }
                        oldFrequency /= 24;
                    }
                    oldFrequency /= 60;
                }
                oldFrequency /= 60;
            }
            frequencyField.setText(oldFrequency);
            timeUnitCombo.setSelectedItem(bestTimeUnit);

            AbstractAction saveAction = new AbstractAction("Save") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The new interval is written only if it differs from the stored one.
                    int value = getFrequency();
                    int originalValue = editAgent.getInterval();
                    if (value != originalValue) {
                        editAgent.setInterval(value);
                    }
                    WritableDatabaseService dest = null;
                    // The destination is read only while the combo is enabled; otherwise the agent
                    // keeps its current service.
                    if (destination.isEnabled()) {
                        dest = (WritableDatabaseService) destination.getSelectedService();
                    }
                    if (editAgent instanceof QueryAgent && dest != null) {
                        editAgent.setDatabaseService(dest);
                    }                 
                    // If the selected subject's unique ID differs from the agent's title, it is
                    // stored as the agent's name.
                    String selectedServiceId = subjectDatabaseCombo.getSelectedService().getUniqueID();
                    if(!selectedServiceId.equals(editAgent.getTitle())) {
                        editAgent.setName(selectedServiceId);
                    }
                    Query newQuery = currentQueryInput.getQuery();
                    // The query is always replaced, even if the user did not change it.
                    editAgent.setQuery(newQuery);
                    dispose();
                }
            };

            saveAction.setEnabled(destination.isEnabled());

            buttonPanel = new DialogButtonPanel(saveAction, cancelAction, new Action[0]);
        }

        panel.addSpanningComponent(buttonPanel);

        // Set the default button for this panel.
        getRootPane().setDefaultButton(buttonPanel.getAffirmativeButton());

        //set up and display dialog

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Sizing runs after all components are added so pack sees the final layout.
        packRestrictedSize();
        setLocationRelativeTo(getParent());

        // Because the dialog is modal, the constructor does not return until the dialog is
        // disposed.
        setVisible(true);
    }

    /**
     * Packs the dialog, then widens it to at least MIN_WIDTH and adds 50 pixels of height; e.g. a
     * packed 480x300 becomes 600x350.
     */
    public void packRestrictedSize() {
        pack();
        Dimension size = getSize();
        if (size.getWidth() < MIN_WIDTH) {
            size.width = MIN_WIDTH;
        }

        size.height += 50;

        setSize(size);
    }

    private void subjectChanged() {
        // Clears the old input first so only one query component is ever in the panel.
        queryInputPanel.removeAll();
        QueryInputHolder queryHolder = queryInputs.get(subjectDatabaseCombo.getSelectedService());
        // A selection with no holder, such as a folder node, falls back to index 0 and looks that
        // up again.
        if (queryHolder == null) {
            // fall back to the first service when the selected one has no query input
            subjectDatabaseCombo.setSelectedIndex(0);
            queryHolder = queryInputs.get(subjectDatabaseCombo.getSelectedService());
        }
        QueryInputComponent component = queryHolder.getQueryInput();
        // If no component is produced the panel stays empty and currentQueryInput keeps the
        // previous input.
        if(component == null) {
            return;
        }
        currentQueryInput = component;
        queryInputPanel.add(component, BorderLayout.CENTER);
        // revalidate is needed because children were changed after the panel was laid out.
        queryInputPanel.revalidate();

        component.repaint();
        packRestrictedSize();
    }

    /**
     * Creates an agent from the dialog's fields, saves and enables it,
     * and runs it if requested.
     */
    private void createAgent(boolean runNow) {
        // Reads the frequency in seconds, the selected destination and subject, and the current
        // query, then builds a QueryAgent from them.
        int frequency = getFrequency();
        WritableDatabaseService destination = (WritableDatabaseService) this.destination
                .getSelectedService();
        DatabaseService subjectService = (DatabaseService) subjectDatabaseCombo.getSelectedService();
        Query query = currentQueryInput.getQuery();

        Agent agent = new QueryAgent(query, subjectService, destination, frequency, dontStoreFirstResultsCheck.isSelected());
        // The agent is saved before it is enabled and possibly run.
        AgentManager.saveNewAgent(agent);
        agent.enable();

        // A run starts when runNow is set or the checkbox is ticked, so plain Create still runs
        // once when the checkbox is selected.
        if (runNow || dontStoreFirstResultsCheck.isSelected()) {
            agent.run(true);
        }
        // The listener is told only after the agent has been saved and enabled; it gets null as
        // the outcome.
        if(this.listener != null) {
            listener.handle(null);
        }
    }

    /**
     * Converts the field value to seconds using the selected unit, e.g. 3 Hours gives 3*3600 =
     * 10800. If the field holds at most 1000, the largest result, 1000 Weeks, is 604800000 and
     * fits in an int.
     */
    private int getFrequency() {
        int timeUnit = frequencyField.getValue();
        String timeUnitMultiplierText = timeUnitCombo.getSelectedItem().toString();
        int timeUnitSeconds;
        if (timeUnitMultiplierText.equals("Minutes")) {
            timeUnitSeconds = timeUnit * 60;
        } else if (timeUnitMultiplierText.equals("Hours")) {
            timeUnitSeconds = timeUnit * (60 * 60);
        } else if (timeUnitMultiplierText.equals("Days")) {
            timeUnitSeconds = timeUnit * (60 * 60 * 24);
        } else if (timeUnitMultiplierText.equals("Weeks")) {
            timeUnitSeconds = timeUnit * (60 * 60 * 24 * 7);
        } else {
            // Only reached if the combo holds a string other than the four units added in init.
            throw new IllegalArgumentException("Unknown time unit in timeUnitCombo");
        }
        return timeUnitSeconds;
    }

    /**
     * Holds what is needed to build one subject's query input and caches the component once built.
     */
    private static class QueryInputHolder {
        private boolean advancedSearchable;
        private DatabaseService subjectDatabase;
        private Query query;
        private QueryInputComponent queryInput = null;

        public QueryInputHolder(boolean advancedSearchable, DatabaseService subjectDatabase, Query query) {
            this.advancedSearchable = advancedSearchable;
            this.subjectDatabase = subjectDatabase;
            this.query = query;
        }

        /**
         * Builds the input on first call, basic or advanced depending on what the service
         * supports, and returns the same instance after that.
         */
        public QueryInputComponent getQueryInput() {
            if(queryInput != null) {
                return queryInput;
            }
            if(!advancedSearchable) {
                queryInput = new BasicSearchPanel.BasicQueryInput(subjectDatabase, query);
            }
            else {
                queryInput = new AdvancedSearchPanel.AdvancedQueryInput(subjectDatabase, query);
            }
            return queryInput;
        }
    }
}
