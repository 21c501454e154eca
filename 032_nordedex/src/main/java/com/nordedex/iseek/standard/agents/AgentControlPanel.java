/*
 * Shows the agents held by AgentManager in a table, with a toolbar, a right-click menu and key
 * bindings for creating, running, cancelling, editing, deleting, enabling and disabling them. The
 * table swaps between a four-column agents model and a one-cell placeholder model, depending on
 * whether any agents exist. Selection changes call refreshButtons, which sets which actions are
 * enabled. Each action then works on the selected row through getSelectedAgent.
 * TableRefreshListener, RootAncestorListener and RepaintLoop share this panel's table, models and
 * the focused and started flags to keep the view current while it is on screen.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class AgentControlPanel extends JPanel {
    /**
     * The same table shows one of the two models below; setTableModel switches between them and
     * sets the matching renderers.
     */
    JTable agentsTable = null;
    TableModel agentsTableModel;
    TableModel emptyAgentsTableModel;

    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(AgentControlPanel.class);
    }

    public AgentControlPanel() {
        this.setLayout(new BorderLayout(0, 0));
        agentsTable = new GTable();
        agentsTableModel = new AgentsTableModel();
        emptyAgentsTableModel = new EmptyAgentsTableModel();
        // Makes rows tall enough for two lines of text. For example, a default height of 16
        // becomes (int) 35.2 = 35.
        agentsTable.setRowHeight((int) (agentsTable.getRowHeight() * 2.2));
        setTableModel(AgentManager.getAgentCount() > 0 ? agentsTableModel : emptyAgentsTableModel);
        agentsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // Skips the events fired while a selection is still being dragged, so the buttons
                // refresh once per final selection.
                if (evt.getValueIsAdjusting()) {
                    return;
                }
                agentsTableSelectionChanged();
            }
        });
        agentsTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent mouseevent) {
                // A double-click opens the editor only when Edit is enabled for the selected agent
                // and the pro licence is active.
                if (mouseevent.getClickCount() == 2
                        && editAgentAction.isEnabled() && License.isProVersion()) {
                    int row = agentsTable.rowAtPoint(mouseevent.getPoint());
                    if (row != -1) {
                        // Selects the clicked row first because the edit action reads its agent
                        // from the current selection.
                        agentsTable.getSelectionModel().setSelectionInterval(row, row);
                        editAgentAction.actionPerformed(null);
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
                // The popup trigger is tested on both press and release because Swing platforms
                // differ in which of the two events carries it.
                if (e.isPopupTrigger()) {
                    int rowNumber = agentsTable.rowAtPoint(e.getPoint());
                    if (rowNumber != -1) {
                        agentsTable.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
                        doPopup(e.getPoint());
                    }
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int rowNumber = agentsTable.rowAtPoint(e.getPoint());
                    if (rowNumber != -1) {
                        agentsTable.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
                        doPopup(e.getPoint());
                    }
                }
            }
        });
        agentsTable.setDragEnabled(false);
        // Delete and Backspace both map to the "deleteAgent" key, which is bound to the delete
        // action further down.
        agentsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteAgent");
        agentsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteAgent");
        JScrollPane pane = new JScrollPane(agentsTable,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setOpaque(false);
        pane.getViewport().setBackground(Color.white);
        // These actions start disabled and are enabled by refreshButtons only once a row is
        // selected.
        deleteAgentAction.setEnabled(false);
        runAgentAction.setEnabled(false);
        editAgentAction.setEnabled(false);
        stopAgentAction.setEnabled(false);

        GeneiousActionToolbar geneiousActionToolbar = new GeneiousActionToolbar(getPrefs(), true, true);
        geneiousActionToolbar.addAction(createAction);
        geneiousActionToolbar.addAction(runAgentAction);
        geneiousActionToolbar.addAction(stopAgentAction);
        geneiousActionToolbar.addAction(editAgentAction);
        geneiousActionToolbar.addAction(deleteAgentAction);
        geneiousActionToolbar.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.08));
        add(pane, BorderLayout.CENTER);
        add(geneiousActionToolbar, BorderLayout.NORTH);

        GPanel buttons = new GPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new GButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                // Hides the window that contains this panel rather than disposing of it.
                getRootPane().getParent().setVisible(false);
            }
        }));
        buttons.setBorder(new EmptyBorder(0, 0, 0, 20));
        add(buttons, BorderLayout.SOUTH);
        agentsTable.getActionMap().put("deleteAgent", deleteAgentAction);
        // Keeps the table in step with agents added through AgentManager, including switching away
        // from the placeholder model.
        AgentManager.addListener(new TableRefreshListener(this));
        // Starts the status repaint loop once the panel is first added to a visible hierarchy.
        this.addAncestorListener(new RootAncestorListener(this));
    }

    /**
     * Does nothing if the model is already installed, so repeated calls cost nothing. Throws for
     * any model other than the panel's own two.
     */
    final void setTableModel(TableModel model) {
        if (model != agentsTable.getModel()) {
            if (model == agentsTableModel) {
                agentsTable.setModel(agentsTableModel);
                // Removes the multi-line renderer the placeholder model put on column 0, so the
                // default Boolean checkbox renderer is used.
                agentsTable.getColumnModel().getColumn(0).setCellRenderer(null);
                agentsTable.setIntercellSpacing(new Dimension(0, 0));
                agentsTable.setDefaultRenderer(String.class, new StringCellRenderer());
                agentsTable.setDefaultRenderer(Boolean.class, new AgentBooleanRenderer());
                agentsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                agentsTable.getColumnModel().getColumn(0).setPreferredWidth((int) new JLabel("Enable").getPreferredSize().getWidth());
                agentsTable.getColumnModel().getColumn(1).setPreferredWidth(290);
                // Index 3 exists only in the four-column model, which is why these widths are set
                // only in this branch.
                agentsTable.getColumnModel().getColumn(3).setPreferredWidth(120);
                agentsTable.getTableHeader().setReorderingAllowed(false);
            } else if (model == emptyAgentsTableModel) {
                agentsTable.setModel(emptyAgentsTableModel);
                // The placeholder cell holds a long HTML message, and this renderer grows the row
                // to fit it.
                agentsTable.getColumnModel().getColumn(0).setCellRenderer(new MultiLineCellRenderer());
            } else {
                throw new IllegalArgumentException("Wasn't expecting that TableModel");
            }
        }
    }


    /**
     * Shared with RootAncestorListener and RepaintLoop. focused keeps the repaint loop running.
     * started stops a second loop from being launched while one is alive.
     */
    boolean focused = false;
    boolean started = false;

    /**
     * Reads AgentManager's list on every call and stores no rows of its own. The row index is the
     * agent's position in that list.
     */
    static class AgentsTableModel extends AbstractTableModel {
        private final String COLUMN_NAMES[] = new String[]{"Enable", "Action", "Status", "Deliver To"};

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        public String getColumnName(int col) {
            return COLUMN_NAMES[col];
        }


        public int getRowCount() {
            return AgentManager.getAgentCount();
        }

        public Object getValueAt(int row, int col) {
            List agents = AgentManager.getAgents();
            // Returns null for a row that no longer exists, for example when a repaint races a
            // deletion.
            if (row < 0 || row >= agents.size()) {
                return null;
            }
            Agent a = (Agent) agents.get(row);
            Object result = null;
            switch (col) {
                case 0:
                    return a.isEnabled();
                case 1:
                    return a.getName();
                case 2:
                    return boldifyIfSearching(a.getStatus(), a);
                case 3:
                    // Casts to QueryAgent, so every agent in the manager must be a QueryAgent for
                    // this column to render.
                    return "<html>" + ((QueryAgent) a).getDeliveryDescription() + "</html>";
            }
            return result;
        }

        /**
         * Only column 0 is editable, so the value is always the checkbox's Boolean. Ticking it
         * enables the agent and clearing it disables the agent.
         */
        public void setValueAt(Object object, int row, int col) {
            Agent a = (Agent) AgentManager.getAgents().get(row);
            if ((Boolean) object) {
                a.enable();
            } else {
                a.disable();
            }
        }

        public Class getColumnClass(int c) {
            // Takes the class from row 0's value: Boolean for column 0, which gives checkbox
            // rendering and editing, and String for the others.
            return getValueAt(0, c).getClass();
        }

        public boolean isCellEditable(int row, int col) {
            return col <= 0;
        }

        /**
         * Wraps the status in HTML and bolds it while the agent is searching. For example, "Idle"
         * becomes "<html>Idle</html>", or "<html><b>Idle</b></html>" while searching.
         */
        private String boldifyIfSearching(String label, Agent agent) {
            StringBuilder buff = new StringBuilder();
            buff.append("<html>");
            if (agent.isSearching()) {
                buff.append("<b>");
                buff.append(label);
                buff.append("</b>");
            } else {
                buff.append(label);
            }
            buff.append("</html>");
            return buff.toString();
        }

    }

    final void startRepaintThread() {
        // Each call starts a new thread. Callers go through the started flag in
        // RootAncestorListener so that only one loop runs at a time.
        new Thread(new RepaintLoop(this), "Agent Repainter").start();
    }

    /**
     * A single cell with no column title, used when there are no agents. It exists only to display
     * the message below.
     */
    class EmptyAgentsTableModel extends AbstractTableModel {

        public Object getValueAt(int rowIndex, int columnIndex) {
            return NO_AGENTS_MESSAGE;
        }

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            return 1;  // We have to have at least one row to show the message
        }

        public String getColumnName(int column) {
            return " ";
        }
    }

    private static final String NO_AGENTS_BODY = "Agents allow you to continuously " +
            "receive the latest information on genomes, sequences, publications and more. " +
            "Agents perform searches of any accessible database at regular intervals (eg. weekly) and " +
            "save any new documents that are found. This simple but powerful feature can ensure that " +
            "you always have up-to-date information.</p>";

    /**
     * Rendered by MultiLineCellRenderer in the placeholder model. It joins a heading and the body
     * paragraph into one HTML string.
     */
    private static final String NO_AGENTS_MESSAGE = "<html><H2>You currently have no agents. Click \"Create\" above to create one.</H2><P>" +
            NO_AGENTS_BODY;

    private void doPopup(Point clickPoint) {
        // All six actions appear in the menu. Each one's enabled state comes from the last
        // refreshButtons call for the row the callers just selected.
        List actions = new ArrayList();
        actions.add(runAgentAction);
        actions.add(stopAgentAction);
        actions.add(editAgentAction);
        actions.add(deleteAgentAction);
        actions.add(enableAgentAction);
        actions.add(disableAgentAction);
        GuiUtils.createPopupMenu(actions, 0).show(agentsTable, clickPoint.x, clickPoint.y);
    }

    static class MultiLineCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row,
                                                       int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            int preferredHeight = c.getPreferredSize().height;
            // Grows the row to the component's preferred height but never shrinks it, so the row
            // keeps its tallest height so far.
            if (table != null && preferredHeight > table.getRowHeight(row)) {
                table.setRowHeight(row, preferredHeight);
            }
            return c;
        }
    }


    /**
     * Delete is enabled for any selected agent. For editable agents, Run is enabled only when the
     * agent is enabled and idle, Cancel only while it is searching, and Enable and Disable are
     * mutually exclusive. For non-editable agents, Run, Cancel and Edit are disabled, and Enable
     * and Disable keep their previous state.
     */
    final void refreshButtons() {
        Agent selectedAgent = getSelectedAgent();
        if (selectedAgent != null) {
            deleteAgentAction.setEnabled(true);
            if(((QueryAgent) selectedAgent).isEditable()) {
                Agent agent = getSelectedAgent();
                boolean searching = agent.isEnabled() && !agent.isSearching();
                runAgentAction.setEnabled(searching);
                stopAgentAction.setEnabled(agent.isSearching());
                enableAgentAction.setEnabled(!agent.isEnabled());
                disableAgentAction.setEnabled(agent.isEnabled());
                editAgentAction.setEnabled(true);
            }else {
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

    private Agent getSelectedAgent() {
        List agents = AgentManager.getAgents();
        int selectedRow = agentsTable.getSelectedRow();
        // Returns null when nothing is selected (row -1) or when the selected row is past the end
        // of the manager's list.
        if (selectedRow < 0 || selectedRow >= agents.size()) return null;
        Agent agent = (Agent) agents.get(selectedRow);
        if (agent == null) {
            return null;
        }
        return agent;
    }

    private void agentsTableSelectionChanged() {
        refreshButtons();
    }

    /**
     * Asks for confirmation first and returns on No. After deleting, switches to the placeholder
     * model if this was the last agent, then refreshes the buttons and repaints.
     */
    private NordedexAction deleteAgentAction = new NordedexAction(new NordedexActionOptions("Delete", "Remove agent from list. This will not delete retrieved documents.", StandardIcons.delete.getIcons(), .5)) {
        public void actionDone(ActionEvent e) {
            Agent a = getSelectedAgent();
            if (!Dialogs.showYesNoDialog("Are you sure you want to delete this Agent?\nDocuments retrieved by this agent will not be lost but the agent cannot be recovered.", "Confirm Delete",
                    AgentControlPanel.this.getRootPane().getParent(), Dialogs.DialogIcon.QUESTION)) {
                return;
            }
            AgentManager.deleteAgent(a);
            if (AgentManager.getAgentCount() == 0) {
                setTableModel(emptyAgentsTableModel);
            }
            refreshButtons();
            agentsTable.repaint();
        }


    };

    private NordedexAction runAgentAction = new NordedexAction(new NordedexActionOptions("Run Now", "Performs the agent's search immediately and retrieves any new documents.", StandardIcons.play.getIcons(), .1)) {
        public void actionDone(ActionEvent e) {
            Agent selected = getSelectedAgent();
            // Passes true for retrieveExistingUnfiled, then repaints so the bold "searching"
            // status appears.
            selected.run(true);
            agentsTable.repaint();
        }

    };

    private NordedexAction stopAgentAction = new NordedexAction(new NordedexActionOptions("Cancel", "Stop the agents current search", IconUtilities.getIcons("stop.png"), .2)) {
        public void actionDone(ActionEvent e) {
            Agent selected = getSelectedAgent();
            selected.stop();
            agentsTable.repaint();
        }

    };


    /**
     * Opens the create dialog with this panel as its parent owner; see CreateAgentAction.
     */
    private NordedexAction createAction = new CreateAgentAction(this, new NordedexActionOptions("Create", "Create a new agent to automatically retrieve documents", StandardIcons.agent.getIcons(), null, null, false, false, null, true, 0.05));

    private NordedexAction editAgentAction = new NordedexAction(new NordedexActionOptions("Edit", "Edit agent's destination folder and time interval.", StandardIcons.edit.getIcons(), null, null, false, false, null, true, 0.4)) {
        public void actionDone(ActionEvent e) {

            Agent agent = getSelectedAgent();
            // Reuses the create dialog in edit mode with the selected agent. The cast requires the
            // panel's window to be a Dialog.
            new CreateAgentDialog((Dialog) getRootPane().getParent(), agent);

        }
    };


    private NordedexAction enableAgentAction = new NordedexAction(new NordedexActionOptions("Enable Agent", "Enable this agent so it will perform searches when scheduled", null, .7)) {
        public void actionDone(ActionEvent e) {
            Agent selected = getSelectedAgent();
            // Enable and Disable appear only in the popup menu, and refreshButtons allows only the
            // one that changes the agent's state.
            selected.enable();
        }

    };

    private NordedexAction disableAgentAction = new NordedexAction(new NordedexActionOptions("Disable Agent", "Disable this agent so it will not search", null, .8)) {
        public void actionDone(ActionEvent e) {
            Agent selected = getSelectedAgent();
            selected.disable();
        }

    };


}
