/*
 * Shows the saved agents from AgentStore in a table with a toolbar, a right-click menu and a Close
 * button, and lets the user create, run, stop, edit, enable, disable and delete them. The table
 * switches between two models: a four-column model that reads AgentStore on every call, and a
 * one-cell model that shows a message when there are no agents. Every selection change and every
 * store change calls refreshButtons, which enables the actions that fit the selected agent's
 * state. Once the window is shown, a background thread sends an update for the Status column every
 * second, and it exits when the window is hidden. The focused and started flags are shared by the
 * Swing listeners and that thread.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ServicesBootstrap;
import com.nordedex.utilities.PopupMenuUtilities;
import com.nordedex.utilities.SettingsFlusher;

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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
import javax.swing.table.TableModel;

import org.virion.jam.util.SimpleListener;

/**
 * Manages agents.
 *
 */
public class AgentControlPanel extends JPanel {
    /**
     * Table whose model, renderers and column widths are swapped by setTableModel as the agent
     * count moves between zero and nonzero.
     */
    JTable agentsTable = null;
    TableModel agentsTableModel;
    TableModel emptyAgentsTableModel;
    /**
     * Preferences node for this package; the toolbar is built with it.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(AgentControlPanel.class);

    /**
     * The actions are instance field initializers, so they already exist when this body runs, even
     * though they are declared further down; the two models must be built before the first
     * setTableModel call.
     */
    public AgentControlPanel() {
        setLayout(new BorderLayout(0, 0));
        agentsTable = new GTable();
        agentsTableModel = new AgentsTableModel();
        emptyAgentsTableModel = new EmptyAgentsTableModel();

        // The empty-table model reads noAgentsMessage each time a cell is painted, so changing the
        // field here is enough for the new text to show on the next repaint.
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                noAgentsMessage = License.isProVersion() ? AgentControlPanel.NO_AGENTS_MESSAGE : AgentControlPanel.PRO_ONLY_MESSAGE;
            }
        });

        // Rows are made 2.2 times the default height, cast down to an int; for example a default
        // of 16 gives 35.2, stored as 35.
        agentsTable.setRowHeight(((int)(agentsTable.getRowHeight() * 2.2)));

        setTableModel(AgentStore.getAgentCount() > 0 ? agentsTableModel : emptyAgentsTableModel);
        agentsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events fired during a mouse drag, so the buttons refresh
                // once, for the final selection.
                if(e.getValueIsAdjusting())
                    return;
                agentsTableSelectionChanged();
            }
        });

        agentsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The edit action works on getSelectedAgent, so the row under the pointer is
                // selected before the action is called directly; a double click on empty space
                // (row -1) does nothing.
                if(e.getClickCount()==2 && editAgentAction.isEnabled() && License.isProVersion()) {
                    int row = agentsTable.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        agentsTable.getSelectionModel().setSelectionInterval(row, row);
                        editAgentAction.actionPerformed(null);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Which mouse event is the popup trigger differs by platform, so the same check is
                // repeated in mouseReleased; selecting the row first makes the menu actions apply
                // to the row that was clicked.
                if(e.isPopupTrigger()) {
                    int row = agentsTable.rowAtPoint(e.getPoint());
                    if(row != -1) {
                        agentsTable.getSelectionModel().setSelectionInterval(row, row);
                        doPopup(e.getPoint());
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if(e.isPopupTrigger()) {
                    int row = agentsTable.rowAtPoint(e.getPoint());
                    if(row != -1) {
                        agentsTable.getSelectionModel().setSelectionInterval(row, row);
                        doPopup(e.getPoint());
                    }
                }
            }
        });
        agentsTable.setDragEnabled(false);

        // Both Delete and Backspace map to the "deleteAgent" key, which is bound to
        // deleteAgentAction in the action map further down.
        agentsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteAgent");
        agentsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteAgent");

        // With no horizontal scrollbar, the columns are sized to fit the viewport width.
        JScrollPane agentsScroller = new JScrollPane(agentsTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        agentsScroller.setOpaque(false);
        agentsScroller.getViewport().setBackground(Color.white);

        // These actions stay disabled until a row is selected and refreshButtons turns them on.
        deleteAgentAction.setEnabled(false);
        runAgentAction.setEnabled(false);
        editAgentAction.setEnabled(false);
        stopAgentAction.setEnabled(false);

        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(PREFS, true, true);
        toolbar.addAction(createAction);
        toolbar.addAction(runAgentAction);
        toolbar.addAction(stopAgentAction);
        toolbar.addAction(editAgentAction);
        toolbar.addAction(deleteAgentAction);
        toolbar.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.08));
        

        add(agentsScroller, BorderLayout.CENTER);
        add(toolbar, BorderLayout.NORTH);

        JPanel bottomPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        // Hides the top-level container rather than disposing it; the componentHidden listener
        // below then clears focused, which ends the repaint thread.
        JButton close = new GButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                getRootPane().getParent().setVisible(false);
            }
        });

        bottomPanel.add(close);
        bottomPanel.setBorder(new EmptyBorder(0,0,0,20));
        add(bottomPanel, BorderLayout.SOUTH);
        agentsTable.getActionMap().put("deleteAgent", deleteAgentAction);
        // Any add, remove or change in the store re-chooses the model, tells the table all rows
        // changed so the renderers read the store again, and recomputes which actions are enabled.
        AgentStore.addChangeListener(new AgentStore.AgentChangeListener() {
            public void agentChanged(Agent agent) {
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
        // The root pane only exists once the panel is in a window, so the window listener is
        // attached here; the ancestor listener then removes itself so the window listener is added
        // just once.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                focused = true;
                if(!started) {
                    started = true;
                    startRepaintThread();
                }
                getRootPane().getParent().addComponentListener(new ComponentListener() {
                    public void componentResized(ComponentEvent e) {
                    }

                    public void componentMoved(ComponentEvent e) {
                    }

                    public void componentShown(ComponentEvent e) {
                        focused = true;
                        if(!started) {
                            started = true;
                            startRepaintThread();
                        }
                        // Choosing the model again on each show picks up agents that were added or
                        // removed while the window was hidden.
                        setTableModel(AgentStore.getAgentCount() > 0 ? agentsTableModel : emptyAgentsTableModel);
                    }

                    public void componentHidden(ComponentEvent e) {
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
     * Does nothing if the model is already installed. Installing a model rebuilds the table's
     * columns, so renderers and widths are applied again on every switch. Passing any model other
     * than the two fields throws IllegalArgumentException.
     */
    final void setTableModel(TableModel model) {
        if(model != agentsTable.getModel()) {
            if(model == agentsTableModel) {
                agentsTable.setModel(agentsTableModel);
                // Clearing the column renderer makes column 0 fall back to the default renderer
                // for its class, the Boolean renderer set just below.
                agentsTable.getColumnModel().getColumn(0).setCellRenderer(null);
                agentsTable.setIntercellSpacing(new Dimension(0, 0));
                agentsTable.setDefaultRenderer(String.class, new StringCellRenderer());
                agentsTable.setDefaultRenderer(Boolean.class, new AgentBooleanRenderer());
                agentsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // Column 0 is made as wide as its header label; Action gets 290 and Deliver To
                // gets 120, and Status keeps the default width.
                agentsTable.getColumnModel().getColumn(0).setPreferredWidth((int)(new JLabel(agentsTableModel.getColumnName(0)).getPreferredSize().getWidth()));
                agentsTable.getColumnModel().getColumn(1).setPreferredWidth(290);
                agentsTable.getColumnModel().getColumn(3).setPreferredWidth(120);
                agentsTable.getTableHeader().setReorderingAllowed(false);
            } else if(model == emptyAgentsTableModel) {
                agentsTable.setModel(emptyAgentsTableModel);
                // The message cell uses a renderer that grows the row to fit the wrapped text.
                agentsTable.getColumnModel().getColumn(0).setCellRenderer(new MultiLineCellRenderer());
            } else {
                throw new IllegalArgumentException("Wasn't expecting that TableModel");
            }
        }
    }

    /**
     * focused is true while the window is shown; started is true while a repaint thread is
     * running. They are read and written by both the Swing listeners and the repaint thread.
     */
    boolean focused = false;
    boolean started = false;


    /**
     * The message body closes the paragraph that both headline strings open.
     */
    private static final String NO_AGENTS_BODY = "Agents allow you to continuously receive the latest information on genomes, sequences, publications " +
            "and more. Agents perform searches of any accessible database at regular intervals (eg. weekly) and save any new " +
            "documents that are found. This simple but powerful feature can ensure that you always have up-to-date information." + "</p>";
    private static final String NO_AGENTS_MESSAGE = "<html><H2>You currently have no agents. Click \"Create\" above to create one.</H2><P>" + NO_AGENTS_BODY;
    /**
     * Each pass checks focused, sleeps one second, and then, if the panel is visible, queues an
     * update of column 2 (Status) for rows 0 to count-1. When focused is false it clears started
     * and returns, so the next componentShown can start a new thread. After the window is hidden,
     * at most one more update is queued.
     */
    final void startRepaintThread() {
        new Thread(new Runnable() {
            public void run() {
                while(true) {
                    if(!focused) {
                        started = false;
                        return;
                    }
                    ThreadUtilities.sleep(1000);
                    if(isVisible()) {
                        SettingsFlusher.runLater(new Runnable() {
                            public void run() {
                                agentsTable.tableChanged(new TableModelEvent(agentsTableModel, 0, agentsTableModel.getRowCount()-1, 2));
                            }
                        });
                    }
                }
            }
        }, "Agent Repainter").start();
    }

    /**
     * Builds a fresh menu of six actions at the click point; their enabled state comes from the
     * last refreshButtons call.
     */
    private void doPopup(Point point) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(runAgentAction);
        actions.add(stopAgentAction);
        actions.add(editAgentAction);
        actions.add(deleteAgentAction);
        actions.add(enableAgentAction);
        actions.add(disableAgentAction);
        PopupMenuUtilities.createPopupMenu(actions, 0).show(agentsTable, point.x, point.y);
    }

    

    /**
     * Holds no rows of its own: row r is always agent r of AgentStore.getAgents(), so the table
     * shows the store as it is at paint time.
     */
    static class AgentsTableModel extends AbstractTableModel {
        /**
         * The column indexes are relied on elsewhere: 0 is the only editable column, 2 is the one
         * the repaint thread refreshes, and 0, 1 and 3 get widths in setTableModel.
         */
        private final String[] COLUMN_NAMES = new String[] { "Enable", "Action", "Status", "Deliver To"};

        public int getColumnCount() {
            return  COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        public int getRowCount() {
            return AgentStore.getAgentCount();
        }

        /**
         * A row outside the store's range returns null, for example when an agent was removed
         * between an event and a repaint. Column 3 casts to QueryAgent, so every agent shown must
         * be one.
         */
        public Object getValueAt(int row, int col) {
            List<Agent> agents = AgentStore.getAgents();


            if(row >= 0 && row <agents.size()) {
                Object result =  null;
                Agent agent  = (Agent)agents.get(row);
               
                switch (col) {
                    case 0:
                        result = agent.isEnabled();
                        break;
                    case 1:
                        result = agent.getDescription();
                        break;
                    case 2:
                        result = boldifyIfSearching(agent.getStatus(), agent);
                        break;
                    case 3:
                        result = "<html>" + ((QueryAgent)agent).getDeliverTo() + "</html>";
                        break;

                }
                return result;
            }
            return null;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {

            Agent agent  = (Agent)AgentStore.getAgents().get(row);
            Boolean b =  (Boolean)value;
            if(b) agent.enable();
            else agent.disable();

        }

        @Override
        public Class getColumnClass(int col) {
            // The class is taken from row 0's value: a boxed Boolean for column 0 and a String for
            // the others. This picks the Boolean and String renderers, so this model must only be
            // installed while at least one agent exists.
            return getValueAt(0, col).getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            if(col > 0) return false;
            return true;
        }

        /**
         * For a value X, a searching agent gives "<html><b>X</b></html>" and any other agent gives
         * "<html>X</html>".
         */
        private String boldifyIfSearching(String value, Agent agent) {
          final StringBuilder sb = new StringBuilder();
          sb.append("<html>");
          if(agent.isSearching())  {
              sb.append("<b>");
              sb.append(value);
              sb.append("</b>");
          }
          else {
              sb.append(value);
          }
          sb.append("</html>");
          return sb.toString();
        }
    }

    /**
     * The pro edition name is read once, when the class is initialised.
     */
    private static final String PRO_ONLY_MESSAGE = "<html><H2>You currently have no agents. " + License.proVersionName() + " is required to create them.</H2><P>" + NO_AGENTS_BODY;
    /**
     * Chosen from the license type at construction; the license listener in the constructor
     * replaces it when the license type changes.
     */
    private String noAgentsMessage = License.isProVersion() ? AgentControlPanel.NO_AGENTS_MESSAGE : AgentControlPanel.PRO_ONLY_MESSAGE;
    /**
     * A non-static inner class, so its single cell reads the enclosing panel's current
     * noAgentsMessage; the header is a blank space.
     */
    class EmptyAgentsTableModel extends AbstractTableModel {

        public Object getValueAt(int i, int i1) {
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
     * Only ever raises a row's height, to the preferred height of the rendered text; rows are
     * never shrunk back.
     */
    static class MultiLineCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            int preferredSize = c.getPreferredSize().height;
            if(table != null && preferredSize > table.getRowHeight(row)) {
                table.setRowHeight(row, preferredSize);
            }
            return c;
        }
    }

    /**
     * Delete is enabled for any selected agent. For editable agents, Run needs the agent to be
     * enabled and not searching, Cancel needs it to be searching, and Enable and Disable are
     * mutually exclusive. Selected agents are cast to QueryAgent. With nothing selected, all six
     * actions are disabled.
     */
    final void refreshButtons() {
         Agent a = getSelectedAgent();
         if(a != null) {
             deleteAgentAction.setEnabled(true);
             if(((QueryAgent)a).isEditable()) {
                 Agent selectedAgent = getSelectedAgent();
                 boolean canRun = selectedAgent.isEnabled() && !selectedAgent.isSearching();
                 runAgentAction.setEnabled(canRun);
                 stopAgentAction.setEnabled(selectedAgent.isSearching());
                 enableAgentAction.setEnabled(!selectedAgent.isEnabled());
                 disableAgentAction.setEnabled(selectedAgent.isEnabled());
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
     * The view row is used directly as the store index, since the model maps rows one to one. It
     * returns null when nothing is selected (row -1) or when the row is past the end of the store.
     */
    private Agent getSelectedAgent() {
         List<Agent> agents = AgentStore.getAgents();
         int pos = agentsTable.getSelectedRow();
         if(pos >= 0 && pos < agents.size()) {
             Agent a =(Agent)agents.get(pos);
             if(a == null) return null;
             return a;

         }
         return null;
     }
    private void agentsTableSelectionChanged() {
        refreshButtons();
    }

    /**
     * Reached from the toolbar, the popup, and the Delete and Backspace keys. Nothing happens
     * unless the user confirms. When the last agent goes, the message model is installed again.
     */
    private NordedexAction deleteAgentAction = new NordedexAction(new NordedexActionOptions("Delete", "Remove agent from list. This will not delete retrieved documents.",
            StandardIcons.delete.getIcons(), 0.5)) {
        public void actionDone(ActionEvent actionEvent) {
            Agent a = getSelectedAgent();
            if(!Dialogs.showYesNoDialog("Are you sure you want to delete this Agent?\nDocuments retrieved by this agent will not be lost but the agent cannot be recovered.",
                        "Confirm Delete", getRootPane().getParent(), Dialogs.DialogIcon.QUESTION)) return;
            AgentStore.removeAgent(a);
            if(AgentStore.getAgentCount() == 0) {
                setTableModel(emptyAgentsTableModel);
            }
            refreshButtons();
            agentsTable.repaint();
        }
    };

    /**
     * Depends on the action being enabled only while an agent is selected; otherwise
     * getSelectedAgent returns null.
     */
    private NordedexAction runAgentAction = new NordedexAction(new NordedexActionOptions("Run Now", "Performs the agent's search immediately and retrieves any new documents.",
            StandardIcons.play.getIcons(), 0.1)) {
        public void actionDone(ActionEvent actionEvent) {
            getSelectedAgent().runAction(true);
            agentsTable.repaint();
        }
    };

    /**
     * Like Run Now, this relies on a selection existing, which refreshButtons ensures by enabling
     * the action only when the selected agent is searching.
     */
    private NordedexAction stopAgentAction = new NordedexAction(new NordedexActionOptions("Cancel", "Stop the agents current search", IconUtilities.getIcons("stop.png"), 0.2)) {
        public void actionDone(ActionEvent actionEvent) {
            getSelectedAgent().stop();
            agentsTable.repaint();
        }
    };
    /**
     * The selected service is read before the dialog is built. Only the first child service whose
     * class name contains "LocalDatabaseService" is dropped before counting. If any services
     * remain, the dialog is opened with the selected node when it is writable, with its
     * DatabaseService when it is only searchable, or with no preset service. If none remain, an
     * error message is shown.
     */
    private NordedexAction createAction = new NordedexAction(new NordedexActionOptions("Create", "Create a new agent to automatically retrieve documents", StandardIcons.agent.getIcons(), null, null, false, false, null, true, 0.05)) {
        public void actionDone(ActionEvent actionEvent) {
            ServiceNode currentService = ServiceRegistry.getInstance().getSelectedService();
            AgentsViewHolder viewHolder = new AgentsViewHolder(this);
            //strip out local database service if it is there

            List<ServiceNode> services = ServicesBootstrap.getRootService().getChildServices();
            for (int i = 0; i < services.size(); i++) {
                ServiceNode service = services.get(i);
                if(((Object) service.getService()).getClass().getName().contains("LocalDatabaseService")) {
                    services.remove(i);
                    break;
                }
            }


            if(services.size() > 0) {
                if(currentService!=null && currentService.getService() instanceof WritableDatabaseService) {
                    new CreateAgentDialog((Dialog) getRootPane().getParent(), currentService, viewHolder);
                } else if(currentService!=null && currentService.getService() instanceof DatabaseService) {
                    new CreateAgentDialog((Dialog) getRootPane().getParent(), (DatabaseService) currentService.getService(), null, viewHolder);
                } else {
                    new CreateAgentDialog((Dialog) getRootPane().getParent(),  null, viewHolder);
                }
            } else {
                Dialogs.showMessageDialog("There are no searchable services available.<br>You need to enable at least one database service or collaboration plugin in preferences before you can create an Agent.",
                        "No Services Available", null, Dialogs.DialogIcon.ERROR);
            }
        }
    };

    /**
     * Opens the agent dialog on the selected agent; the double-click handler calls this only in
     * the pro version.
     */
    private NordedexAction editAgentAction = new NordedexAction(new NordedexActionOptions("Edit", "Edit agent's destination folder and time interval.", StandardIcons.edit.getIcons(), null, null, false, false, null, true, 0.4)) {
        public void actionDone(ActionEvent actionEvent) {
            new CreateAgentDialog((Dialog) getRootPane().getParent(), getSelectedAgent());
        }
    };
     /**
      * Both enable actions act on the current selection, which refreshButtons requires before
      * enabling them.
      */
     private NordedexAction enableAgentAction = new NordedexAction(new NordedexActionOptions("Enable Agent", "Enable this agent so it will perform searches when scheduled", null, 0.7)) {
        public void actionDone(ActionEvent actionEvent) {
            getSelectedAgent().enable();

        }
    };

    private NordedexAction disableAgentAction = new NordedexAction(new NordedexActionOptions("Disable Agent", "Disable this agent so it will not search", null, 0.8)) {
        public void actionDone(ActionEvent actionEvent) {
            getSelectedAgent().disable();
        }
    };
}
