/*
 * Swing panel that lists the stored agents in a table and lets the user create, run, cancel, edit,
 * delete, enable and disable them through a toolbar, a right-click popup, double-click and the
 * Delete and Backspace keys. The table switches between a four-column model that reads AgentStore
 * on every call and a one-cell model that shows a message when there are no agents; setTableModel
 * owns that switch and the column setup each model needs. Selection changes and AgentStore load
 * events both lead to refreshButtons, which enables the actions that suit the selected agent. A
 * background thread, started when the panel's window is shown and stopped after it hides,
 * refreshes the status column once a second.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ServicesBootstrap;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.ResultListener;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.virion.jam.util.SimpleListener;

public class AgentControlPanel extends JPanel {

    private JTable agentsTable = null;
    /**
     * Both models are built once and never replaced, because setTableModel and the create callback
     * compare against these exact instances by identity.
     */
    private TableModel agentsTableModel;
    private TableModel emptyAgentsTableModel;

    /**
     * userNodeForPackage returns one node per package, so the toolbar's stored settings are shared
     * with every class in this package that uses the same node.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(AgentControlPanel.class);

    public AgentControlPanel() {
        setLayout(new BorderLayout(0, 0));

        agentsTable = new JTable();

        agentsTableModel = new AgentsTableModel();
        emptyAgentsTableModel = new EmptyAgentsTableModel();
        // The empty-table model reads noAgentsMessage on every getValueAt, so a license change
        // shows up the next time that cell is painted.
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                noAgentsMessage = License.isProVersion() ? NO_AGENTS_MESSAGE : PRO_ONLY_MESSAGE;
            }
        });
        // Rows are 2.2 times the default height, with the fraction dropped: a default of 16 pixels
        // gives 35.
        agentsTable.setRowHeight((int) (agentsTable.getRowHeight() * 2.2));
        setTableModel(AgentStore.getAgentCount() > 0 ? agentsTableModel : emptyAgentsTableModel);
        agentsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skipping adjusting events means refreshButtons runs once, when a mouse drag or
                // key-driven selection change has finished.
                if (e.getValueIsAdjusting()) return;
                agentsTableSelectionChanged();
            }
        });
        agentsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Double-click editing follows the same rule as the Edit button (a selected agent
                // whose service is available) and also requires the pro license.
                if (e.getClickCount() == 2 && editAgentAction.isEnabled() && License.isProVersion()) {

                    int row = agentsTable.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        // The row is selected first because the edit action finds its agent
                        // through getSelectedAgent, not through the event.
                        agentsTable.getSelectionModel().setSelectionInterval(row, row);
                        editAgentAction.actionPerformed(null);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger is checked on both press and release because platforms differ
                // on which of the two events reports it.
                if (e.isPopupTrigger()) {
                    int row = agentsTable.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        agentsTable.getSelectionModel().setSelectionInterval(row, row);
                        doPopup(e.getPoint());
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = agentsTable.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        agentsTable.getSelectionModel().setSelectionInterval(row, row);
                        doPopup(e.getPoint());
                    }
                }
            }
        });
        agentsTable.setDragEnabled(false);
        // Both keys map to one action name, which the action map below binds to clicking the
        // Delete toolbar button. The keys therefore go through the same confirmation dialog and do
        // nothing while that button is disabled.
        agentsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteAgent");
        agentsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteAgent");
        JScrollPane scrollPane = new JScrollPane(agentsTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setBackground(Color.white);
        // No row is selected yet, so the actions that need an agent start disabled until
        // refreshButtons runs.
        deleteAgentAction.setEnabled(false);
        runAgentAction.setEnabled(false);
        editAgentAction.setEnabled(false);
        stopAgentAction.setEnabled(false);

        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(PREFS, true, true);

        toolbar.addAction(createAction);
        toolbar.addAction(runAgentAction);
        toolbar.addAction(stopAgentAction);
        toolbar.addAction(editAgentAction);
        final AbstractButton btnDeleteAgent = toolbar.addAction(deleteAgentAction);
        toolbar.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.08));


        add(scrollPane, BorderLayout.CENTER);
        add(toolbar, BorderLayout.NORTH);
        GPanel panel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(new GButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                // Close only hides the window holding this panel; the hide event then clears
                // focused, which ends the repaint thread.
                getRootPane().getParent().setVisible(false);
            }
        }));
        panel.setBorder(new EmptyBorder(0, 0, 0, 20));
        add(panel, BorderLayout.SOUTH);

        agentsTable.getActionMap().put("deleteAgent", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                btnDeleteAgent.doClick();
            }
        });

        // agentLoaded may arrive off the event thread, so the work is moved onto it. There it
        // picks the right model for the new count, signals that every row may have changed, and
        // refreshes the buttons because the selected row may now hold a different agent.
        AgentStore.addListener(new AgentStore.AllAgentsStatusListener() {
            public void agentLoaded(Agent a) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        setTableModel(AgentStore.getAgentCount() > 0 ? agentsTableModel : emptyAgentsTableModel);
                        agentsTable.tableChanged(new TableModelEvent(agentsTableModel, 0, agentsTableModel.getRowCount()));
                        agentsTable.revalidate();
                        refreshButtons();
                    }
                });
            }
        });

        // The first time the panel joins a window, this starts the repaint thread and hooks that
        // window's show and hide events. It then removes itself, so the window listener is added
        // only once.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                focused = true;
                if (!started) {
                    started = true;
                    startRepaintThread();
                }
                getRootPane().getParent().addComponentListener(new ComponentListener() {
                    public void componentResized(ComponentEvent e) {
                    }

                    public void componentMoved(ComponentEvent e) {
                    }

                    // Showing the window again restarts the repaint thread if it has ended. It
                    // also picks the model again, since agents may have been added or deleted
                    // while the window was hidden.
                    public void componentShown(ComponentEvent e) {
                        focused = true;
                        if (!started) {
                            started = true;
                            startRepaintThread();
                        }
                        setTableModel(AgentStore.getAgentCount() > 0 ? agentsTableModel : emptyAgentsTableModel);
                    }

                    public void componentHidden(ComponentEvent e) {
                        // The repaint thread sees this flag at the start of its next loop, about a
                        // second later, and exits.
                        focused = false;
                    }
                });
                removeAncestorListener(this);
            }

            public void ancestorRemoved(AncestorEvent event) {
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    /**
     * Returns early when the model is already installed, so column widths and renderers are not
     * set up again. Setting a model rebuilds the table's columns, so the renderers and widths must
     * be applied after setModel each time. Any model other than the two fields is rejected with
     * IllegalArgumentException.
     */
    private void setTableModel(TableModel model) {
        if(model == agentsTable.getModel()) {
            return;
        }
        if(model == agentsTableModel) {
            agentsTable.setModel(agentsTableModel);
            agentsTable.getColumnModel().getColumn(0).setCellRenderer(null);
            agentsTable.setIntercellSpacing(new Dimension(0,0));
            // The Action, Status and Deliver To columns report String as their class and use
            // AgentRenderer; the Enable column reports Boolean and uses the striped checkbox
            // renderer.
            agentsTable.setDefaultRenderer(String.class, new AgentRenderer());
            agentsTable.setDefaultRenderer(Boolean.class, new AgentBooleanRenderer());
            agentsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            TableColumn c = agentsTable.getColumnModel().getColumn(0);
            // The Enable column is sized to the width of its own header text.
            c.setPreferredWidth((int)(new JLabel("Enable").getPreferredSize().getWidth()));
            agentsTable.getColumnModel().getColumn(1).setPreferredWidth(290);
            agentsTable.getColumnModel().getColumn(3).setPreferredWidth(120);
            agentsTable.getTableHeader().setReorderingAllowed(false);
        } else if(model == emptyAgentsTableModel) {
            agentsTable.setModel(emptyAgentsTableModel);
            agentsTable.getColumnModel().getColumn(0).setCellRenderer(new MultiLineCellRenderer());
        } else {
            throw new IllegalArgumentException("Wasn't expecting that TableModel");
        }
    }

    /**
     * focused is true while the panel's window is shown. started is true while a repaint thread is
     * running and stops a second thread from being started.
     */
    private boolean focused = false;
    private boolean started = false;

    private static final String NO_AGENTS_BODY = "Agents allow you to continuously receive the latest information on genomes, sequences, publications and more. " +
            "Agents perform searches of any accessible database at regular intervals (eg. weekly) and save any new documents that are found. " +
            "This simple but powerful feature can ensure that you always have up-to-date information.</p>";

    private static final String NO_AGENTS_MESSAGE = "<html><H2>You currently have no agents, click \"Create\" above to create one</H2>" +
                                                    "<P>" + NO_AGENTS_BODY;

    /**
     * Each loop checks focused before sleeping. When it is false the thread clears started and
     * exits, so the next show can start a fresh thread. While the panel is not visible the loop
     * sleeps without refreshing. Otherwise it posts a change event for column 2 (Status) only,
     * across rows 0 to count minus 1; with three agents that is rows 0 to 2.
     */
    private void startRepaintThread() {
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    if (!focused) {
                        started = false;
                        return;
                    }
                    ThreadUtilities.sleep(1000L);
                    if (!isVisible()) continue;    // don't do anything if the panel is not actually visible
                    Utils.invokeLaterReal(new Runnable() {
                           public void run() {
                               // refresh the status column
                               agentsTable.tableChanged(new TableModelEvent(agentsTableModel, 0, agentsTableModel.getRowCount() - 1, 2));
                           }
                    });
                }
            }
        }, "Agent Repainter").start();
    }

    /**
     * The same six actions appear in the popup as in the toolbar and menu, and their enabled state
     * comes from refreshButtons.
     */
    private void doPopup(Point point) {
        List<GeneiousAction> allowedEntries = new ArrayList<GeneiousAction>();
        allowedEntries.add(runAgentAction);
        allowedEntries.add(stopAgentAction);
        allowedEntries.add(editAgentAction);
        allowedEntries.add(deleteAgentAction);
        allowedEntries.add(enableAgentAction);
        allowedEntries.add(disableAgentAction);
        JPopupMenu popupMenu = GuiUtils.makePopup(allowedEntries, 0);
        popupMenu.show(agentsTable, point.x, point.y);

    }


    /**
     * Holds no copy of the agents: row count and cell values are read from AgentStore on each
     * call, so the table follows the store as soon as it is repainted.
     */
    static class AgentsTableModel extends AbstractTableModel {
        private final String[] COLUMN_NAMES = {
                "Enable",
                "Action",
                "Status",
                "Deliver To"
        };

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        public String getColumnName(int columnIndex) {
            return COLUMN_NAMES[columnIndex];
        }

        public int getRowCount() {
            return AgentStore.getAgentCount();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            List<Agent> agents = AgentStore.getAgents();
            // A row outside the store's current list gives null, for example when an agent is
            // deleted between getRowCount and painting.
            if(rowIndex < 0 || rowIndex >= agents.size()) {
                return null;
            }
            Agent agent = agents.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return agent.isEnabled();
                case 1:
                    return agent.getDescription();
                case 2:
                    return boldifyIfSearching(agent.getStatus(), agent);
                case 3:
                    // The destination name is wrapped in html tags so the label renders any markup
                    // in it. This cast and the one in refreshButtons treat every stored agent as a
                    // QueryAgent.
                    return "<html>" + ((QueryAgent) agent).getDestinationName() + "</html>";
            }
            return null;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Only column 0 is editable, so the value here is the checkbox's Boolean: true enables
            // the agent and false disables it.
            Agent a = AgentStore.getAgents().get(rowIndex);
            if((Boolean)value) {
                a.enable();
            } else {
                a.disable();
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // The class comes from row 0's value (Boolean for Enable, String for the rest), so
            // this model needs at least one agent. setTableModel installs it only when the count
            // is above zero.
            return getValueAt(0, columnIndex).getClass();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only column 0, the Enable checkbox, can be edited.
            return columnIndex <= 0;
        }

        /**
         * Wraps the status in html and makes it bold while the agent is searching; for example, a
         * status of Searching becomes <html><b>Searching</b></html>.
         */
        private String boldifyIfSearching(String name, Agent currentAgent) {
            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            if (currentAgent.isSearching()) {
                sb.append("<b>");
                sb.append(name);
                sb.append("</b>");
            } else {
                sb.append(name);
            }
            sb.append("</html>");
            return sb.toString();
        }
    }

    private static final String PRO_ONLY_MESSAGE = "<html><H2>You currently have no agents, " + License.proVersionName() +
                                                    " is required to create them</H2>" +
                                                    "<P>" + NO_AGENTS_BODY;
    /**
     * The starting text depends on the license at construction time; the license listener in the
     * constructor keeps it current after that.
     */
    private String noAgentsMessage = License.isProVersion() ? NO_AGENTS_MESSAGE : PRO_ONLY_MESSAGE;
    /**
     * Not static, because each call reads the panel's current noAgentsMessage. It always reports
     * one row and one column, so the message fills the whole table.
     */
    class EmptyAgentsTableModel extends AbstractTableModel {

        public Object getValueAt(int rowIndex, int columnIndex) {
            return noAgentsMessage;
        }

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            return 1;
        }

        @Override
        public String getColumnName(int column) {
            return " ";
        }
    }

    /**
     * Grows a row to fit the preferred height of its rendered html, so the long empty-table
     * message is not cut off. Heights only increase; a shorter rendering leaves the row as it is.
     */
    static class MultiLineCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c =  super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            int rowHeight = c.getPreferredSize().height;
            if(table != null && rowHeight > table.getRowHeight(row)) {
                table.setRowHeight(row, rowHeight);
            }
            return c;
        }
    }

    /**
     * With no selection every agent action is disabled. With a selected agent, Delete is always
     * enabled. When the agent's service is available, Run needs the agent enabled and idle, Cancel
     * needs it searching, and Enable and Disable mirror its enabled flag. When the service is
     * unavailable, Run, Cancel and Edit are disabled and Enable and Disable keep their previous
     * state.
     */
    private void refreshButtons() {
        Agent agent = getSelectedAgent();
        if (agent != null) {
            deleteAgentAction.setEnabled(true);
            if (((QueryAgent)agent).isServiceAvailable()) {
                Agent ourAgent = getSelectedAgent();
                final boolean allowRunAgent = ourAgent.isEnabled() && !ourAgent.isSearching();
                runAgentAction.setEnabled(allowRunAgent);
                stopAgentAction.setEnabled(ourAgent.isSearching());
                enableAgentAction.setEnabled(!ourAgent.isEnabled());
                disableAgentAction.setEnabled(ourAgent.isEnabled());
                editAgentAction.setEnabled(true);
            } else {
                runAgentAction.setEnabled(false);
                stopAgentAction.setEnabled(false);
                editAgentAction.setEnabled(false);
            }
        } else {
            deleteAgentAction.setEnabled(false);
            editAgentAction.setEnabled(false);
            runAgentAction.setEnabled(false);
            stopAgentAction.setEnabled(false);
            enableAgentAction.setEnabled(false);
            disableAgentAction.setEnabled(false);
        }
    }

    /**
     * The selected table row maps straight to the index in AgentStore's list. It returns null when
     * nothing is selected, when the row is past the end of the list, or when the list holds null
     * at that index.
     */
    private Agent getSelectedAgent() {
        List<Agent> agents = AgentStore.getAgents();
        int row = agentsTable.getSelectedRow();
        if (row < 0 || row >= agents.size()) {
            return null;
        }
        Agent agent = agents.get(row);
        if(agent == null) {
            return null;
        }
        return agent;
    }

    private void agentsTableSelectionChanged() {
        refreshButtons();
    }

    /**
     * Asks for confirmation first and does nothing if the user declines. After the delete it
     * switches to the empty model when the last agent is gone, then refreshes the buttons for the
     * now-changed selection.
     */
    private NordedexAction deleteAgentAction = new NordedexAction(new NordedexActionOptions("Delete",
            "Remove agent from list. This will not delete retrieved documents.",
            StandardIcons.delete.getIcons(),
            0.5)) {
        public void actionDone(ActionEvent e) {
            Agent agent = getSelectedAgent();
            if (!Dialogs.showYesNoDialog("Are you sure you want to delete this Agent?\n" +
                    "Documents retrieved by this agent will not be lost but the agent cannot be recovered.", "Confirm Delete", getRootPane().getParent(), Dialogs.DialogIcon.QUESTION)) {
                return;
            }
            AgentStore.deleteAgent(agent);
            if(AgentStore.getAgentCount() == 0) {
                setTableModel(emptyAgentsTableModel);
            }
            refreshButtons();
            agentsTable.repaint();
        }
    };


    private NordedexAction runAgentAction = new NordedexAction(new NordedexActionOptions("Run Now",
            "Performs the agent's search immediately and retrieves any new documents.",
            StandardIcons.play.getIcons(),
            0.1)) {

        public void actionDone(ActionEvent e) {
            Agent a = getSelectedAgent();
            // true marks this as a manual run, as opposed to a scheduled one.
            a.runAction(true);
            agentsTable.repaint();
        }
    };

    private NordedexAction stopAgentAction = new NordedexAction(new NordedexActionOptions("Cancel",
            "Stop the agents current search",
            IconUtilities.getIcons("stop.png"),0.2)) {

        public void actionDone(ActionEvent e) {
            Agent a = getSelectedAgent();
            a.cancelSearch();
            agentsTable.repaint();
        }
    };

    /**
     * The result callback switches to the agents model once the first agent exists. Before any
     * dialog opens, the root's child services are scanned and the first one whose class name
     * contains LocalDatabaseService is removed from the list. If none remain, an error is shown
     * instead of a dialog. Otherwise the dialog constructor used depends on whether the selected
     * service is writable, only a database service, or neither.
     */
    private NordedexAction createAction = new NordedexAction(new NordedexActionOptions("Create",
            "Create a new agent to automatically retrieve documents",
            StandardIcons.agent.getIcons(),
            null,
            null,
            false,
            false,
            null,
            true,
            0.05)) {

        public void actionDone(ActionEvent e) {
            Service service = ServiceManager.getServiceView().getSelectedService();
            com.nordedex.utilities.Callback<Object> resultListener = new com.nordedex.utilities.Callback<Object>() {
                public boolean handle(Object result) {
                    if (AgentStore.getAgentCount() > 0 && agentsTable.getModel() == emptyAgentsTableModel) {
                        setTableModel(agentsTableModel);
                    }
                    return true;
                }
            };
            List<com.nordedex.core.services.ServiceNode> subServices = ServicesBootstrap.getRootService().getChildServices();
            for (int i = 0; i < subServices.size(); i++) {
                com.nordedex.core.services.ServiceNode service1 = subServices.get(i);
                if (service1.getService().getClass().getName().contains("LocalDatabaseService")) {
                    subServices.remove(i);
                    break;
                }
            }
            if (subServices.size() > 0) {
                if (service != null && service.getInternalService() instanceof WritableDatabaseService) {
                    // The cast requires the panel to sit inside a Dialog window; the edit action
                    // relies on the same thing.
                    new CreateAgentDialog((Dialog) getRootPane().getParent(), ServicesBootstrap.getRootService().findWrapper(service.getInternalService()), resultListener);
                } else if (service != null && service.getInternalService() instanceof DatabaseService) {
                    new CreateAgentDialog((Dialog) getRootPane().getParent(), (DatabaseService) service.getInternalService(), null, resultListener);
                } else {
                    new CreateAgentDialog((Dialog) getRootPane().getParent(), null, resultListener);
                }
            } else {
                Dialogs.showMessageDialog("There are no searchable services available.<br>" +
                        "You need to enable at least one database service or collaboration plugin in preferences before you can create an Agent.", "No Services Available",
                        null, Dialogs.DialogIcon.ERROR);
            }
        }
    };

    private NordedexAction editAgentAction = new NordedexAction(new NordedexActionOptions("Edit",
            "Edit agent's destination folder and time interval.",
            StandardIcons.edit.getIcons(),
            null,
            null,
            false,
            false,
            null,
            true,
            0.4)) {

        public void actionDone(ActionEvent e) {
            Agent agent = getSelectedAgent();
            new CreateAgentDialog((Dialog) getRootPane().getParent(), agent);
        }
    };

    /**
     * Enable and Disable have no toolbar button; they appear only in the right-click popup and act
     * on the selected agent.
     */
    private NordedexAction enableAgentAction = new NordedexAction(new NordedexActionOptions("Enable Agent",
                "Enable this agent so it will perform searches when scheduled",
                null,
                0.7)) {

        public void actionDone(ActionEvent e) {
            getSelectedAgent().enable();
        }
    };

    private NordedexAction disableAgentAction = new NordedexAction(new NordedexActionOptions("Disable Agent",
                "Disable this agent so it will not search",
                null,
                0.8)) {

        public void actionDone(ActionEvent e) {
            getSelectedAgent().disable();
        }
    };
}
