/*
 * Shows a modal editor for one workflow and writes the user's changes back into a Workflow object.
 * The top of the dialog has name, author, description, icon and sharing fields, and below them is
 * a table of steps. editWorkflow builds the panels and wires the toolbar buttons to static
 * helpers, and each helper changes the step list through the table's WorkflowTableModel, using the
 * current table selection to decide where a step goes. Step options are edited in a nested options
 * dialog. New operation steps are picked from a sorted, filterable list of document operations
 * whose labels are made distinct by uniqueDisplayName.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.operations.RecentOperations;
import com.nordedex.geneious.common.privateapi.OptionsEditingState;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ReadOnlyOptionsDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;

public class WorkflowEditingDialog {
    private static final boolean verbose = false;

    /**
     * Returns the edited workflow, or null when the user cancels, when the workflow is read-only,
     * or when allowThingsToFail is set and the saved XML is unchanged. A null workflow argument
     * means "create new". The fields are written into the passed-in object before the unchanged
     * check, so that object is already updated even when null is returned.
     */
    public static Workflow editWorkflow(Workflow workflow, final WorkflowManager workflowManager, final List<Workflow> existingWorkflows, String title, boolean allowThingsToFail) {
        // A new workflow is always editable. An existing one is read-only only when it is publicly
        // shared, and this flag then disables every editing control and the OK action below.
        final boolean editable = workflow == null || !workflow.isPubliclyShared();
        final Workflow existingWorkflow = workflow;

        // The table edits its own list of element copies, so nothing is written to the workflow's
        // own step list until OK is accepted and setWorkflowElements runs near the end.
        List<WorkflowElement> workflowElements = new ArrayList<WorkflowElement>();
        if (workflow != null) {
            for (WorkflowElement element : workflow.getWorkflowElements()) {
                workflowElements.add(element.copy());
            }
        }

        JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
        toolbar.setFloatable(false);

        JPanel editPanel = new GPanel(new BorderLayout());

        final JButton addStepButton = new JButton("Add Step", StandardIcons.plus.getIcons().getIcon16());
        addStepButton.setToolTipText("Adds a new step in the workflow");
        addStepButton.setEnabled(editable);
        final JButton removeStepButton = new JButton("Delete Step", StandardIcons.minus.getIcons().getIcon16());
        // Unlike the other editing buttons, this one stays usable in read-only mode, where it
        // opens options for viewing only. It gets a different label in that case.
        final JButton editStepOptionsButton = new JButton(editable ? "View/Edit Options" : "View Options", StandardIcons.edit.getIcons().getIcon16());
        final JButton moveUpButton = new JButton("Move Up", StandardIcons.upArrow.getIcons().getIcon16());
        moveUpButton.setToolTipText("Moves the selected step up");
        moveUpButton.setEnabled(editable);
        final JButton moveDownButton = new JButton("Move Down", StandardIcons.downArrow.getIcons().getIcon16());
        moveDownButton.setToolTipText("Moves the selected step down");
        moveDownButton.setEnabled(editable);

        toolbar.add(addStepButton);
        toolbar.add(removeStepButton);
        toolbar.add(editStepOptionsButton);
        toolbar.add(moveUpButton);
        toolbar.add(moveDownButton);

        // The glue pushes the Help button to the far right of the toolbar.
        toolbar.add(Box.createHorizontalGlue());

        toolbar.add(createHelpButton());

        final SpringLayout layout = new SpringLayout();
        JPanel workflowInfoPanel = new GPanel(layout);

        workflowInfoPanel.add(new GLabel("Workflow Name: ", SwingConstants.RIGHT));
        final JTextField nameTextField = new GTextField();
        nameTextField.setEnabled(editable);
        // Kept so the OK action can skip the duplicate-name check when the name is unchanged,
        // ignoring case.
        final String originalName = workflow != null ? workflow.getDisplayName() : "";
        nameTextField.setText(originalName);
        workflowInfoPanel.add(nameTextField);

        workflowInfoPanel.add(new GLabel("Author: ", SwingConstants.RIGHT));
        GPanel authorPanel = new GPanel(new BorderLayout(4, 0));
        final JTextField authorText = new GTextField();
        authorPanel.add(authorText, BorderLayout.CENTER);
        authorText.setEnabled(editable);
        // A new workflow starts with the global default user name as its author. The cog button
        // next to the field lets the user change that default.
        authorText.setText(workflow != null ? workflow.getAuthor() : DocumentHistory.getUserName());
        workflowInfoPanel.add(authorPanel);

        GButton authorSettingsButton = new GButton(IconUtilities.getIcons("cog16.png", "cog24.png", "cog32.png", "cog48.png", "cog64.png").getIcon16());
        authorSettingsButton.setPaintBorderOnlyOnMouseOver(true);
        authorPanel.add(authorSettingsButton, BorderLayout.EAST);
        // The text field is passed in so that editDefaultAuthor can also update it when it still
        // shows the old default.
        authorSettingsButton.addActionListener(e -> editDefaultAuthor(authorText));

        workflowInfoPanel.add(new GLabel("Description: ", SwingConstants.RIGHT));

        final GTextArea descriptionTextArea = new GTextArea();
        // A text area has a different default font, so it copies a label's font to match the other
        // fields.
        descriptionTextArea.setFont(new JLabel().getFont());
        descriptionTextArea.setRows(3);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setToolTipText("<html>An html description of what the workflow does. This will be displayed as part of the operation<br>" +
                "options and when user briefly hovers the mouse over the workflow in the drop down menu.</html>");
        descriptionTextArea.setEnabled(editable);
        if (workflow != null) {
            descriptionTextArea.setText(workflow.getHtmlDescription());
        }

        JScrollPane descriptionPanel = new JScrollPane(descriptionTextArea);
        workflowInfoPanel.add(descriptionPanel);
        workflowInfoPanel.add(new GLabel("Icon: ", SwingConstants.RIGHT));

        // A new workflow starts with no icon, and the chooser is given null in that case.
        final IconChooser iconChooser = new IconChooser(workflow != null ? workflow.getIcon() : null);
        iconChooser.setEnabled(editable);
        workflowInfoPanel.add(iconChooser);

        final GCheckBox publiclyShareCheckBox = new GCheckBox("Share (read-only) with other Shared Database users");
        publiclyShareCheckBox.setEnabled(editable);
        publiclyShareCheckBox.setSelected(workflow != null && workflow.isShared());
        // An empty label carrying the person icon takes the left-hand grid cell beside the share
        // checkbox.
        workflowInfoPanel.add(new JLabel("", WorkflowManager.personIcon.getIcon16(), JLabel.RIGHT));
        workflowInfoPanel.add(publiclyShareCheckBox);

        // Lays out 5 rows by 2 columns, which matches the five label/component pairs added above:
        // name, author, description, icon and share. Adding a field without changing the row count
        // would break the grid.
        SpringLayoutUtils.arrangeGrid(workflowInfoPanel, 5, 2, 5, 5, 5, 5);


        JPanel messagePanel = new GPanel(new BorderLayout());
        messagePanel.add(workflowInfoPanel, BorderLayout.NORTH);
        messagePanel.add(editPanel, BorderLayout.CENTER);
        editPanel.add(toolbar, BorderLayout.NORTH);

        // Fixed row height in pixels. It is shared by the table rows and by the preferred viewport
        // height below.
        int rowHeight = 55;
        final WorkflowTableModel tableModel = new WorkflowTableModel(workflowElements);
        final JTable table = createStepTable(editStepOptionsButton, rowHeight, tableModel, editable);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(SystemColor.control.darker());
        // A click on the viewport area that has no rows clears the selection. A later add then
        // appends the step at the end instead of inserting it after the selected row.
        scrollPane.getViewport().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                table.getSelectionModel().clearSelection();
            }
        });
        // For example, 3 steps give 165 pixels, raised to the 400 minimum. 10 steps give 550,
        // which is used as is. The width is fixed at 700.
        int preferredTableHeight = workflowElements.size() * rowHeight;
        scrollPane.getViewport().setPreferredSize(new Dimension(700, Math.max(preferredTableHeight, 400)));
        editPanel.add(scrollPane, BorderLayout.CENTER);

        // Recomputes button enablement on each selection change. With 3 rows and row 2 selected,
        // Move Down is disabled because 2 < 2 is false, and Move Up is enabled because 2 >= 1. The
        // repaint refreshes the selection highlight drawn by the cell renderer.
        ListSelectionListener tableSelectionListener = new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                table.repaint();
                int selectedRow = table.getSelectedRow();
                removeStepButton.setEnabled(editable && selectedRow >= 0);
                editStepOptionsButton.setEnabled(selectedRow >= 0);
                moveDownButton.setEnabled(editable && selectedRow >= 0 && selectedRow < table.getRowCount() - 1);
                moveUpButton.setEnabled(editable && selectedRow >= 1);
            }
        };
        table.getSelectionModel().addListSelectionListener(tableSelectionListener);
        // Calling the listener directly with a null event sets the starting state. With nothing
        // selected, the row is -1, so Delete, Edit, Move Up and Move Down all begin disabled.
        tableSelectionListener.valueChanged(null);  // Set enablement of buttons

        addStepButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // messagePanel is passed on as the parent for the operation chooser.
                // existingWorkflow is used to leave this workflow's own id out of the
                // recent-operations submenu.
                showAddStepMenu(workflowManager, addStepButton, messagePanel, table, existingWorkflow);
            }
        });

        removeStepButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                removeSelectedStep(table);
            }
        });

        // Delete and Backspace typed in the table remove the selected step, but only for editable
        // workflows. removeSelectedStep itself does nothing when no row is selected.
        table.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                if (editable && (e.getKeyChar() == KeyEvent.VK_DELETE || e.getKeyChar() == KeyEvent.VK_BACK_SPACE)) {
                    removeSelectedStep(table);
                }
            }
        });

        final WorkflowTableModel tmpRef = tableModel;
        editStepOptionsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The button is only enabled while a row is selected, so the selected row is a
                // valid index into the model's element list here. The row is also passed as the
                // step index the element's options are built for.
                editStepOptions(workflowManager, table.getSelectedRow(), tmpRef.getWorkflowElements().get(table.getSelectedRow()), table, editable);
            }
        });

        moveUpButton.addActionListener(e -> {
            int selectedRow = table.getSelectedRow();
            // moveStep checks both bounds itself, so moving the first row up or the last row down
            // does nothing.
            moveStep(table, selectedRow, selectedRow - 1);
        });

        moveDownButton.addActionListener(e -> {
            int selectedRow = table.getSelectedRow();
            moveStep(table, selectedRow, selectedRow + 1);
        });

        // The custom OK action validates the name and step list before the dialog may close. The
        // same instance is compared with the dialog result below.
        Dialogs.DialogAction okButton = createOkAction(existingWorkflows, nameTextField, originalName, tableModel);

        Dialogs.DialogAction[] options = new Dialogs.DialogAction[]{okButton, Dialogs.CANCEL};
        // Read-only workflows get a single OK button instead of the custom action. The result then
        // never equals okButton, so the method returns null without saving.
        if (!editable) {
            options = Dialogs.OK_ONLY;
        }
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, title);

        // The dialog is limited to the size of the monitor holding most of the active window. This
        // requires an active window to exist when the editor opens.
        Rectangle boundsOfMonitorThatRectangleIsMostlyIn = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow().getBounds());
        dialogOptions.setMaxWidth(boundsOfMonitorThatRectangleIsMostlyIn.width);
        dialogOptions.setMaxHeight(boundsOfMonitorThatRectangleIsMostlyIn.height);
        Dialogs.DialogAction result = Dialogs.showDialog(dialogOptions, messagePanel);
        if (result != okButton) {
            return null;
        }
        if (!editable) {
            return null;
        }
        // The XML is captured before any setter runs, so it can be compared with the edited state
        // afterwards.
        Element originalXml = workflow != null ? workflow.toXML() : null;

        if (workflow == null) {
            workflow = new Workflow();
        }
        workflow.setName(nameTextField.getText());
        workflow.setAuthor(authorText.getText());
        workflow.setDescription(descriptionTextArea.getText());
        // Hands over the table's current element list, including all adds, removals, moves and
        // option edits made in the dialog.
        workflow.setWorkflowElements(tableModel.getWorkflowElements());
        workflow.setIcon(iconChooser.getSelectedIcons());
        workflow.setShared(publiclyShareCheckBox.isSelected());

        if (allowThingsToFail && originalXml != null) {
            // Changes are detected by comparing the raw formatted XML of the workflow before and
            // after the edit. Any difference in any field counts as a change, even one that was
            // typed and then restored to the same text.
            boolean hasChanges = !StringUtilities.formatElementRaw(workflow.toXML()).equals(StringUtilities.formatElementRaw(originalXml));
            if (!hasChanges) {
                return null;
            }
        }

        // The version is updated and the revision number raised only for a new or changed
        // workflow, because every no-change path has returned already.
        workflow.updateGeneiousVersion();

        workflow.incrementRevisionNumber();

        return workflow;
    }

    /**
     * Edits the global default author through a one-field options dialog and stores it with
     * DocumentHistory.setUserName. The author field is changed only when it still showed the old
     * default, so a custom author already typed for this workflow is kept.
     */
    private static void editDefaultAuthor(final JTextField authorTextField) {
        Options options = new Options(WorkflowEditingDialog.class);
        String author = DocumentHistory.getUserName();
        Options.StringOption authorOption = options.addStringOption("author", "Default Author:", author);
        // Turning off restore-default and restore-preference makes the dialog always start from
        // the current user name and not from a saved option value.
        authorOption.setRestoreDefaultApplies(false);
        authorOption.setRestorePreferenceApplies(false);
        options.addLabel("<html><i><font color='gray'>Note: Default author is also used for document info history.</font></i></html>").setSpanningComponent(true);

        if (Dialogs.showOptionsDialog(options, "Edit Default Author", false, authorTextField)) {
            String tempAuthor = authorOption.getValue();
            DocumentHistory.setUserName(tempAuthor);
            // The old default is compared with the field. For example, if both were X and the new
            // default is Y, the field becomes Y, but a field the user had changed to Z stays Z.
            if (author.equals(authorTextField.getText())) {
                authorTextField.setText(authorOption.getValue());
            }
        }
    }

    /**
     * Builds the single-column step table. Drag-and-drop reordering is only installed for editable
     * workflows. The model's setSelectedRow tracks the row under the mouse for the renderer, which
     * is kept apart from the table's real single-row selection.
     */
    private static JTable createStepTable(final JButton editStepOptionsButton, int rowHeight, final WorkflowTableModel tableModel, boolean editable) {
        final JTable table = new GTable(tableModel);
        if (editable) {
            table.setDragEnabled(true);
            // INSERT_ROWS drops between rows. The row transfer handler is given the table so it
            // can move the dragged row.
            table.setDropMode(DropMode.INSERT_ROWS);
            table.setTransferHandler(new TableRowTransferHandler(table));
        }
        table.setDefaultRenderer(WorkflowElement.class, new WorkflowElementCellRenderer(tableModel));
        table.setGridColor(Color.red);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setAutoCreateColumnsFromModel(true);
        table.setRowHeight(rowHeight);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Without a header, the table shows only the rendered step cells.
        table.setTableHeader(null);

        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // A double-click on a selected row acts like pressing the options button, so it
                // follows that button's listener and its enabled state.
                if (event.getClickCount() == 2 && table.getSelectedRow() >= 0) {
                    editStepOptionsButton.doClick();
                }
            }

            public void mouseExited(MouseEvent mouseEvent) {
                // Leaving the table clears the hover row (-1). The repaint runs only when
                // setSelectedRow returns true.
                if (tableModel.setSelectedRow(-1)) {
                    table.repaint();
                }
            }
        });
        // Repaint if mouse moves over new row so that mouseover works
        table.addMouseMotionListener(new MouseAdapter() {

            public void mouseMoved(MouseEvent e) {
                // rowAtPoint gives -1 below the last row, so the empty area clears the hover row
                // as well.
                if (tableModel.setSelectedRow(table.rowAtPoint(e.getPoint()))) {
                    table.repaint();
                }
            }
        });
        return table;
    }

    /**
     * Builds the OK action whose performed method decides whether the dialog may close. Returning
     * false shows a message and keeps the dialog open with the user's input still in place.
     */
    private static Dialogs.DialogAction createOkAction(final List<Workflow> existingWorkflows, final JTextField nameTextField, final String originalName, final WorkflowTableModel tableModel) {
        return new Dialogs.DialogAction("OK") {
            public boolean performed(GDialog dialogWindow) {
                String newName = nameTextField.getText();
                // Only a truly empty name is rejected, and the text is not trimmed before this
                // check.
                if (newName.isEmpty()) {
                    Dialogs.showMessageDialog("You must give the workflow a name");
                    return false;
                }
                // The duplicate check is skipped when the name only differs from the original in
                // case. So renaming a workflow to a new capitalisation of its own name is allowed,
                // and the workflow is never reported as clashing with itself.
                if (!newName.equalsIgnoreCase(originalName)) {
                    for (Workflow w : existingWorkflows) {
                        // Deleted workflows are ignored, so their names can be reused. Matching
                        // ignores case, so two workflows cannot differ only by capitalisation.
                        if (!w.isDeleted() && w.getDisplayName().equalsIgnoreCase(newName)) {
                            Dialogs.showMessageDialog("There is already a workflow called '" + w.getDisplayName() + "'");
                            return false;
                        }
                    }
                }

                List<WorkflowElement> elements = tableModel.getWorkflowElements();
                if (elements.isEmpty()) {
                    Dialogs.showMessageDialog("A workflow must contain at least one step");
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Builds and shows the Add Step popup below the button. It holds the full operation chooser, a
     * submenu of recent operations, and the built-in workflow elements. Each item inserts its step
     * through insertStep, after the selected row or at the end.
     */
    private static void showAddStepMenu(final WorkflowManager workflowManager, JButton addStepButton, final JPanel messagePanel, final JTable table, Workflow workflow) {
        List<OperationEntry> operationEntries = getOperationEntries();

        JPopupMenu addMenu = new JPopupMenu();
        addMenu.setInvoker(addStepButton);
        // The label shows how many operations the workflow list currently offers.
        final JMenuItem addOperationItem = new GMenuItem("Add Operation (from " + operationEntries.size() + " available)...", StandardIcons.tools.getIcons().getIcon16());
        addOperationItem.setToolTipText("Runs one of the standard operations available in " + Geneious.getName() + ".");
        addMenu.add(addOperationItem);

        addOperationItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                WorkflowElement element = chooseOperation(messagePanel);
                if (element != null) {
                    // Passing -1 makes insertStep read the table selection when the item fires,
                    // not when the menu was built.
                    insertStep(element, table, -1);
                }
            }
        });

        JMenu recentOperationsMenu = new JMenu("Add Recently Used Operation");
        recentOperationsMenu.setToolTipText("Runs one of the standard operations available in " + Geneious.getName() + " which you have used recently.");
        // The recent-operation list holds ids. Each id is resolved against the current operation
        // entries, and ids with no matching entry are dropped.
        for (final String operationID : RecentOperations.getRecentOperationIds()) {
            // The recent id equal to the edited workflow's file name is skipped, so the workflow
            // is not offered as a step of itself.
            if(workflow != null && operationID.equals(workflow.getFileName())) {
                continue;
            }
            OperationEntry operationEntry = findOperationEntry(operationEntries, operationID);
            if(operationEntry != null) {
                GeneiousActionOptions actionOptions = operationEntry.operation.getActionOptions();
                JMenuItem recentOperationItem = new GMenuItem(operationEntry.displayName, actionOptions.getIcon16());
                recentOperationItem.setToolTipText(actionOptions.getDescription());

                recentOperationItem.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // Adding the id again records this use in the recent-operations list.
                        RecentOperations.addRecentOperation(operationID);
                        WorkflowElement element = new DocumentOperationWorkflowElement(operationID);
                        insertStep(element, table, -1);
                    }
                });

                recentOperationsMenu.add(recentOperationItem);
            }
        }
        // The recent submenu is only added when at least one id resolved to an entry, so an empty
        // submenu never appears.
        if(recentOperationsMenu.getSubElements().length > 0) {
            addMenu.add(recentOperationsMenu);
        }


        addMenu.addSeparator();

        // The null entries in this list mark where separators go in the menu. The other entries
        // are prototypes, and each click inserts a copy.
        for (final WorkflowElement o : WorkflowIcons.getAllWorkflowElements()) {
            if(o == null) {
                addMenu.addSeparator();
                continue;
            }

            JMenuItem item = new GMenuItem(o.getName(), WorkflowIcons.getElementIcon(o, 16));
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The copy keeps the menu's prototype unchanged, so each click creates an
                    // independent step.
                    WorkflowElement copy = o.copy();
                    int selectedRow = table.getSelectedRow();
                    if(copy.shouldEditOptionsWhenAdded()) {
                        // The index the step is about to get is passed to editStepOptions so its
                        // options are built for that position. With row 1 selected it is 2, and
                        // with nothing selected and 4 rows it is 4.
                        int insertionRow = table.getSelectedRow();
                        if(insertionRow >= 0) {
                            insertionRow++;
                        } else {
                            insertionRow = table.getModel().getRowCount();
                        }
                        // If the options dialog is cancelled, the step is dropped and not inserted
                        // at all.
                        if(!editStepOptions(workflowManager, insertionRow, copy, table, true))
                        {
                            return;
                        }
                    }
                    // selectedRow was read before the options dialog, so the step goes after the
                    // row that was selected when the item was clicked. -1 makes insertStep read
                    // the selection again.
                    insertStep(copy, table, selectedRow);
                }
            });
            item.setToolTipText(o.getDescription());
            addMenu.add(item);
        }
        addMenu.show(addStepButton, addStepButton.getX(), addStepButton.getY() + addStepButton.getHeight());
    }

    /**
     * The Help button shows a fixed HTML guide to how documents move between steps. Icons and
     * example screenshots are embedded as image URLs built by the helpers below.
     */
    private static JButton createHelpButton() {
        JButton helpButton = new JButton("Help", StandardIcons.help.getIcons().getIcon16());
        helpButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // The sequence-list document icon is turned into an image URL so it can appear
                // inline in the HTML example table.
                String iconString = iconToHtml(DocumentType.SEQUENCE_LIST_TYPE.documentIcon);
                String everyThing =
                        "<html>" +
                                "<b>Overview</b>" +
                                "<br>Each workflow is made up of one or more steps. Each step accepts one or more documents as input and produces one or more documents " +
                                "as output which are used as input to the next step in the workflow. " +
                                "The documents selected when the workflow is run are provided as input to the first step. The output from the final step is produced as output " +
                                "from the workflow and saved in the database. " +
                                "A document is a single entry that can be selected from your Geneious database. For example a single document can be an alignment, a sequence list, a tree, or a stand-alone sequence." +

                                "<br><br><b>Simple Workflows</b>" +
                                "<br>Initially all documents provided to the workflow are grouped into a single set of documents which are used as input to a single invocation " +
                                "of the first step in the workflow. Each workflow step will produce one or more output documents, all of which are grouped together and used " +
                                "as input into the next step in the workflow. Therefore, if none of the special grouping or separation workflow steps are used each workflow " +
                                "step will be called just once. " +

                                "<br><br><b>Grouping and separating documents</b>" +
                                "<br>By using the special grouping and separation workflow steps you can create workflows where each step in the workflow may be invoked in" +
                                " parallel on different sets of documents. " +
                                "For example if the first step in the workflow uses the <b>" + "For Each Sequence / Extract Sequences From List" + "</b> step, then each input sequence is placed into a separate document " +
                                "and the following step will be invoked independently on each sequence. " +
                                "Each call to the following step may produce one or more documents. Each of these sets of output documents are used independently as inputs to multiple invocations " +
                                "of the next workflow step. Alternatively you could group these results together again to use as input to a single call to the next workflow step. " +
                                "<br><br>No matter what document grouping or separation (<b>For Each...</b>) operations are used, each step in the workflow is always run to completion on all data sets before starting on the next step in the workflow." +

                                "<br><br><b>Document Grouping Example</b>" +
                                "<br>Consider the following 2 sequence list documents selected as input to a workflow" +
                                "<br><table><tr><td valign=middle>" + iconString + "</td><td valign=middle>List 1:</td><td valign=middle>" + resourceToHtml("list1.png", 1) + "</td></tr>" +
                                "<tr><td valign=middle>" + iconString + "</td><td valign=middle>List 2:</td><td valign=middle>" + resourceToHtml("list2.png", 1) + "</td></tr></table>" +
                                "<br>With the following workflow" +
                                "<br>" + resourceToHtml("extractAndLigate.png", 1) +
                                "<br>Before the first step in the workflow, we have 2 documents, so these will be provided together in a single invocation of the first step (Extract Annotations). " +
                                "In practice the 'Extract Annotations' operation will produce 2 sequence list documents as output in this case. However, a similarly written operation could " +
                                "have produced separate sequence documents instead and for the remainder of these examples we will assume it did that. " +
                                "So all 8 sequence documents produced by 'Extract Annotations' will then be provided as input to a single invocation of the Ligate operation which will produce a single sequence as output:" +
                                "<br>" + resourceToHtml("results1.png", 1) +
                                "<br><br>Using the same 2 sequence lists with the following workflow" +
                                "<br>" + resourceToHtml("extractLigateAndAlign.png", 1) +
                                "<br>The first step in this workflow  (<b>" + "For Each Document" + "</b>) splits the 2 documents into 2 separate sets so that the second step in the workflow will be invoked twice " +
                                "(once on each document). If we instead used <b>" + "For Each Sequence / Extract Sequences From List" + "</b> then the second step in the workflow would be invoked 8 times. " +

                                "<br><br>After the second step (Extract Annotations) we will have 2 sets of documents, each set containing 4 documents, with each document containing a single sequence. " +
                                "So there will be 2 invocations of the third step (Ligate Sequences), with each invocation receiving 4 documents as input. " +
                                "Each ligation will produce a single sequence document as output for a total of 2 documents. " +

                                "<br><br>However, these 2 documents are not part of the same set of documents. If we wanted to align these 2 sequences, we can't just " +
                                "invoke the alignment operation as the next step. If we tried that, the alignment operation would be invoked twice, with each alignment call receiving " +
                                "just a single sequence document as input. The alignments will fail in this case. " +
                                "The solution is to group our 2 sets of documents into a single set of documents using the <b>" + "Group Documents" + "</b> step. " +
                                "And this single set of documents can be passed to the alignment operation to produce this output:" +
                                "<br><br>" + resourceToHtml("results2.png", 1) +

                                "<br><br><b>Advanced document management</b>" +
                                "<br>It is also possible to insert documents into later stages of the workflow, either from additional documents " +
                                "the user selects in the options when they first start the workflow (using the <b>" + "Add document chosen when running workflow" + "</b> step) " +
                                "or to use documents from earlier stages in the workflow (using the <b>" + "Combine With Earlier Document(s)" + "</b> step). " +
                                "You can create branches in your workflows by using the <b>" + "Save Documents / Branch" + "</b> step often in conjunction with a <b>Filter Documents</b> " +
                                "step as the first step in each branch. " +
                                "For an example on branching and filtering, see the sample 'Identify Organism' workflow." +
                                "</html>";

                Dialogs.showMessageDialog(everyThing, "Workflow Editing Help");
            }
        });
        return helpButton;
    }

    /**
     * Turns an icon's 16-pixel image into an HTML img tag without a border, through a URL from
     * IconUtilities.
     */
    private static String iconToHtml(Icons icon) {
        URL url = IconUtilities.createIconUrl(icon.getIcon16());
        return imageToHtml(url, 0);
    }

    /**
     * The leading slash makes getResource look the name up from the classpath root, not from the
     * package of WorkflowIcons.
     */
    private static String resourceToHtml(String resource, int border) {
        URL url = WorkflowIcons.class.getResource("/" + resource);
        return imageToHtml(url, border);
    }

    /**
     * The border attribute is only written for a positive border. A border of 0 produces a plain
     * img tag.
     */
    private static String imageToHtml(URL url, int border) {
        if(border > 0) {
            return "<img border=" + border +" src=\"" + url + "\">";
        } else {
            return "<img  src=\"" + url + "\">";
        }
    }

    /**
     * Removes the selected row's element. Setting the same list back on the model is what makes
     * the table refresh. It does nothing when no row is selected.
     */
    private static void removeSelectedStep(JTable table) {
        if (table.getSelectedRow() >= 0) {
            WorkflowTableModel model = (WorkflowTableModel) table.getModel();
            List<WorkflowElement> workflowElementList = model.getWorkflowElements();
            int selectedRow = table.getSelectedRow();
            workflowElementList.remove(selectedRow);
            model.setWorkflowElements(workflowElementList);
        }
    }

    /**
     * Inserts element right after row, or after the current selection when row is -1. When neither
     * gives a row, the element is appended. For example, with steps [A,B,C] and row 1, the list
     * becomes [A,X,B,C]... more exactly [A,B,X,C], and row 2 is selected. A null element is
     * ignored.
     */
    private static void insertStep(WorkflowElement element, JTable table, int row) {
        if (element != null) {
            WorkflowTableModel model = (WorkflowTableModel) table.getModel();
            List<WorkflowElement> workflowElementList = model.getWorkflowElements();

            if(row == -1) {
                row = table.getSelectedRow();
            }
            if (row >= 0) {
                workflowElementList.add(row + 1, element);
            } else {
                workflowElementList.add(element);
            }

            model.setWorkflowElements(workflowElementList);
            // Only a step inserted after a row gets selected. An appended step leaves the
            // selection empty, as it was.
            if (row >= 0) {
                table.getSelectionModel().setSelectionInterval(row + 1, row + 1);
            }
            // row is passed so the check can find the step just before the one inserted.
            warnIfSetupStepMissing(element, workflowElementList, row);
        }
    }

    /**
     * Warns when one of three cloning operations is added with no setup step right before it. A
     * setup step is a for-each element or the operation with id "SortOperation". When the step is
     * the only one in the list, there is no previous step, so the warning always shows.
     */
    private static void warnIfSetupStepMissing(final WorkflowElement element, final List<WorkflowElement> workflowElementList, int row) {
        Set<String> setupOperationIds = new HashSet<String>();
        setupOperationIds.add("com.nordedex.plugins.cloning.restrictionCloning.RestrictionCloningOperation");
        setupOperationIds.add("com.nordedex.plugins.cloning.newgibson.GibsonOperation");
        setupOperationIds.add("com.nordedex.plugins.cloning.goldengate.GoldenGateOperation");

        if(element instanceof DocumentOperationWorkflowElement && setupOperationIds.contains(((DocumentOperationWorkflowElement) element).getOperationId())) {
            boolean setupStepFound = false;
            if(workflowElementList.size() > 1) {
                WorkflowElement previousElement;
                // row < 0 means the element was appended, so the previous step is the
                // second-to-last. Otherwise the element went to row+1, so the previous step sits
                // at row. For [A,B,X,C] with row 1, that is B.
                if(row < 0) {
                    previousElement = workflowElementList.get(workflowElementList.size() - 2);
                }
                else {
                    previousElement = workflowElementList.get(row);
                }
                // && binds tighter than ||. So any for-each element counts as a setup step on its
                // own, while an operation element counts only when its id is "SortOperation".
                setupStepFound = previousElement instanceof WorkflowElementForEach || previousElement instanceof DocumentOperationWorkflowElement && ((DocumentOperationWorkflowElement) previousElement).getOperationId().equals("SortOperation");
            }
            if(!setupStepFound) {
                Dialogs.showMessageDialog("<b>Setup step required.</b><br><br>" +
                        "If you don\u2019t add a setup step, sequences will be inserted into a single construct in an arbitrary order.<br>" +
                        "<p><b>To perform batch cloning</b>, add <i>" + "For Each Sequence / Extract Sequences From List" + "</i> before <i>" + element.getName() + "</i>. " +
                        "Each input sequence will be cloned into the specified Backbone to create multiple constructs with a single insert." +
                        "<p><b>To specify the order for multiple inserts</b>, add <i>" + "Sort Documents" + "</i> before <i>" + element.getName() + "</i>." +
                        " All input sequences will be cloned into the specified Backbone to create a single construct.", "Additional Step recommended");
            }
        }
    }

    /**
     * Swaps the elements at fromIndex and toIndex, then moves the selection to toIndex so repeated
     * moves follow the step. A move past either end does nothing. For example, from 2 to 3 in a
     * 3-step list fails the toIndex < size test.
     */
    private static void moveStep(JTable table, int fromIndex, int toIndex) {
        WorkflowTableModel model = (WorkflowTableModel) table.getModel();
        List<WorkflowElement> workflowElements = model.getWorkflowElements();
        // A move with equal indices matches neither side of the test and does nothing.
        if ((fromIndex < toIndex && toIndex < workflowElements.size()) || (fromIndex > toIndex && toIndex >= 0)) {
            WorkflowElement elementToMove = workflowElements.get(fromIndex);
            WorkflowElement elementToSwap = workflowElements.get(toIndex);
            workflowElements.set(toIndex, elementToMove);
            workflowElements.set(fromIndex, elementToSwap);
            model.setWorkflowElements(workflowElements);
            table.getSelectionModel().setSelectionInterval(toIndex, toIndex);
        }
    }


    /**
     * Shows the element's options for stepIndex, wrapped under its description and a separator
     * line. Returns true only when an editable dialog was accepted and the options were stored.
     * The add menu uses that result to drop a step whose options dialog was cancelled.
     */
    private static boolean editStepOptions(WorkflowManager workflowManager, int stepIndex, final WorkflowElement workflowElement, JTable table, boolean editable) {
        Options options = new Options(WorkflowEditingDialog.class);
        Options childOptions = null;
        String description = workflowElement.getDescription();
        if (description != null) {
            options.addLabel(description);

            // draw a line under the description
            JPanel spacerLine = new JPanel();
            spacerLine.setBackground(Color.GRAY);
            // A 1-pixel-high gray panel set to fill and span the width draws the line under the
            // description.
            spacerLine.setPreferredSize(new Dimension(100, 1));
            Options.Option spacerOption = options.addCustomComponent(spacerLine);
            spacerOption.setFillHorizontalSpace(true);
            spacerOption.setSpanningComponent(true);
        }

        // The editing-state flag is set around building and showing the options, and the finally
        // block clears it again on every return or exception.
        OptionsEditingState.setEditingWorkflowStep(true);
        try {
            try {
                // The element builds its options for its position in the workflow. A
                // DocumentOperationException is shown as a label instead of the options, and then
                // childOptions stays null.
                childOptions = workflowElement.getOptions(stepIndex);
                if (childOptions != null) {
                    // The element's options are nested as a child, so the dialog shows them under
                    // the description and separator.
                    options.addChildOptions("childOptions", "", "", childOptions);
                } else {
                    options.addLabel("This operation has no options.");
                }
            } catch (DocumentOperationException e) {
                options.addLabel(e.getMessage());
            }
            if (editable) {
                if (Dialogs.showOptionsDialog(options, "Edit " + workflowElement.getName(), false)) {
                    // This is the same childOptions object the user just edited in the dialog. It
                    // is stored back on the element, and it may be null when the element had no
                    // options or failed to build them.
                    workflowElement.setOptions(childOptions);

                    if (workflowElement instanceof WorkflowElementCustomCode) {
                        WorkflowElementCustomCode codeWorkflowElement = (WorkflowElementCustomCode) workflowElement;
                        // Accepting a custom-code step's options passes its encoded code to the
                        // workflow manager's trustCodeHashes.
                        workflowManager.trustCodeHashes(Collections.singleton(codeWorkflowElement.getEncodedCode()));
                    }

                    WorkflowTableModel model = (WorkflowTableModel) table.getModel();
                    // The model is told to refresh so the step's rendered row shows the new
                    // options.
                    model.notifyDataChanged();
                    return true;
                }
                return false;

            } else {
                // Read-only workflows show the options without the ability to save them, so the
                // method always returns false here.
                ReadOnlyOptionsDialog.show(options, null);
                return false;
            }
        } finally {
            OptionsEditingState.setEditingWorkflowStep(false);
        }
    }

    /**
     * Shows a filterable, alphabetical list of workflow operations and returns a new step for the
     * chosen one, or null on cancel or when nothing is chosen. The choice is also recorded as a
     * recently used operation.
     */
    private static WorkflowElement chooseOperation(Component messagePanel) {
        final List<OperationEntry> operations = getOperationEntries();
        // Sorts by display name, ignoring case, so the list order does not depend on plugin
        // loading order.
        Collections.sort(operations, new Comparator<OperationEntry>() {
            public int compareEntries(OperationEntry entry1, OperationEntry entry2) {
                return entry1.displayName.compareToIgnoreCase(entry2.displayName);
            }

            public int compare(OperationEntry object, OperationEntry object1) {
                return compareEntries(object, object1);
            }
        });
        AbstractListModel model = new AbstractListModel() {
            public int getSize() {
                return operations.size();
            }

            public Object getElementAt(int i) {
                return operations.get(i);
            }
        };
        // The filtered model wraps the sorted list. Filtering by the search text happens on each
        // search event.
        final FilteredListModel filteredModel = new FilteredListModel(model);
        final SearchPanel searchPanel = new SearchPanel("", null, true);
        filteredModel.setFilter(new FilteredListModel.FilterPredicate() {
            public boolean accepts(Object object) {
                OperationEntry entry = (OperationEntry) object;
                String searchText = searchPanel.getSearchText();
                if(searchText != null && !searchText.isEmpty()) {
                    // Matching is a case-insensitive substring test on the display name, so "aLi"
                    // matches "Align". An empty or null search accepts every entry.
                    return entry.displayName.toLowerCase().contains(searchText.toLowerCase());
                }
                return true;
            }
        });
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String s) {
                filteredModel.doFilter();
            }

            public void searchStopped() {
                filteredModel.doFilter();
            }
        });
        final JList operationList = new JList(filteredModel);
        operationList.setCellRenderer(new IconListRenderer<OperationEntry>(16, 1) {

            public Icons getIcons(OperationEntry value, int index) {
                return value.operation.getActionOptions().getIcons();
            }

            @Override
            public String getString(OperationEntry value) {
                return value.getHtmlLabel();
            }
        });
        operationList.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2 && operationList.getSelectedIndex() >= 0) {
                    // A double-click presses the dialog's default button, if it has one, so it
                    // confirms the clicked operation.
                    if (operationList.getRootPane() != null && operationList.getRootPane().getDefaultButton() != null) {
                        operationList.getRootPane().getDefaultButton().doClick();
                    }
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(operationList);

        JPanel panel = new JPanel(new BorderLayout());
        JPanel searchContainer = new JPanel(new FlowLayout());
        searchContainer.setBorder(new EmptyBorder(0, 2, 2, 2));
        searchContainer.add(new GLabel("Filter: "));
        searchContainer.add(searchPanel);
        panel.add(searchContainer, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(400, 800));
        boolean approved = Dialogs.showOkCancelDialog(panel, "Select an Operation",  messagePanel, Dialogs.DialogIcon.NO_ICON);
        if (approved) {
            int selectedIndex = operationList.getSelectedIndex();
            // When nothing is selected but the filter leaves exactly one match, that match is
            // used, so filter-then-OK works without clicking a row.
            if(selectedIndex < 0 && filteredModel.getSize() == 1) {
                selectedIndex = 0;
            }
            if (selectedIndex >= 0) {
                // The index refers to the filtered model, which is what the list shows, and not to
                // the sorted source list.
                DocumentOperation op = ((OperationEntry) filteredModel.getElementAt(selectedIndex)).operation;
                String id = op.getUniqueId();
                RecentOperations.addRecentOperation(id);
                return new DocumentOperationWorkflowElement(id);
            }
        }
        return null;
    }

    // Returns the first occurrence of an operation in the provided list, or null if not found.
    private static OperationEntry findOperationEntry(List<OperationEntry> operationEntries, String operationId) {
        for(OperationEntry entry : operationEntries) {
            if(entry.operation.getUniqueId().equals(operationId)) {
                return entry;
            }
        }
        return null;
    }


    /**
     * Pairs an operation with its label for the chooser and menus. The only constructor sets
     * available to true, so getHtmlLabel gives the plain name wrapped in html tags.
     */
    private static class OperationEntry {
        public final DocumentOperation operation;
        public final String displayName;
        public final boolean available;

        private OperationEntry(DocumentOperation operation, String displayName) {
            this.operation = operation;
            this.available = true;
            this.displayName = displayName;
        }

        public String getHtmlLabel() {
            return "<html>" + (available ? "" : "<font color='gray'>") + displayName + (available ? "" : "</font>") + "</html>";
        }
    }

    private static List<OperationEntry> getOperationEntries() {
        // get list of document operations that can be in workflows
        List<DocumentOperation> docOps = WorkflowEditingDialog.getWorkflowOperations();
        // Each entry gets a label made distinct from the others in the same list, so two
        // operations with the same name can still be told apart.
        List<WorkflowEditingDialog.OperationEntry> operationEntries = new ArrayList<WorkflowEditingDialog.OperationEntry>();

        for (DocumentOperation documentOperation : docOps) {
            operationEntries.add(new WorkflowEditingDialog.OperationEntry(documentOperation, uniqueDisplayName(documentOperation, docOps)));
        }
        return operationEntries;
    }

    /**
     * Ids of operations that are never offered as workflow steps, whatever their availability
     * flags say.
     */
    private final static List<String> excludedOperationIds = Arrays.asList(
            "com.nordedex.plugins.biocode.WorkflowBuilder",
            "com.nordedex.plugins.genomeQuest.GenomeQuestSearchOperation",
            "com.nordedex.plugins.assemblybuilder.AssemblyBuilder",
            "com.nordedex.plugins.geneiouscloud.UploadDocumentOperation");

    /**
     * Returns the operations offered in the step chooser: those whose action options allow
     * workflows, plus any WorkflowDocumentOperation, minus the excluded ids. Order follows
     * PluginUtilities.getDocumentOperations.
     */
    static List<DocumentOperation> getWorkflowOperations() {
        List<DocumentOperation> allOps = PluginUtilities.getDocumentOperations();
        List<DocumentOperation> docOps = new ArrayList<DocumentOperation>();
        for (DocumentOperation docOp : allOps) {
            if (excludedOperationIds.contains(docOp.getUniqueId())) continue;
            if (docOp.getActionOptions().isAvailableToWorkflows() || docOp instanceof WorkflowDocumentOperation) {
                docOps.add(docOp);
            }
        }
        return docOps;
    }

    /**
     * Returns the WorkflowDocumentOperation instances that are not marked available to workflows,
     * again minus the excluded ids. Each of these is also returned by getWorkflowOperations,
     * because the instanceof test there accepts them.
     */
    static List<DocumentOperation> getHiddenWorkflowOperations() {
        List<DocumentOperation> allOps = PluginUtilities.getDocumentOperations();
        List<DocumentOperation> docOps = new ArrayList<DocumentOperation>();
        for (DocumentOperation docOp : allOps) {
            if (excludedOperationIds.contains(docOp.getUniqueId())) continue;
            if (docOp instanceof WorkflowDocumentOperation && !docOp.getActionOptions().isAvailableToWorkflows()) {
                docOps.add(docOp);
            }
        }
        return docOps;
    }

    /**
     * Adds a lowercase part of the operation id to the display name when another operation has the
     * same name. The id is cut at the earliest position where it differs from any same-named id.
     * For example, "a.b.Align" against "a.c.Align" differ at index 2, giving "Name (b.align)".
     */
    private static String uniqueDisplayName(DocumentOperation documentOperation, List<DocumentOperation> allOperations) {
        String displayName = getDisplayName(documentOperation);

        String operationId = documentOperation.getUniqueId();
        // The cut point starts past the end of the id, which means no suffix, and can only move
        // left as same-named operations are found.
        int smallestIndex = operationId.length();
        for (DocumentOperation operation : allOperations) {
            // The list holds the operation itself, which is skipped by reference so it is not
            // compared with its own id.
            if(operation == documentOperation) {
                continue;
            }
            if(getDisplayName(operation).equals(displayName)) {
                String otherOperationId = operation.getUniqueId();
                // Capping at the other id's length keeps charAt within both ids. If the other id
                // is a longer extension of this one, no difference is found and this id gets no
                // suffix. Only the longer id gets the extra part.
                if(otherOperationId.length() < smallestIndex) {
                    smallestIndex = otherOperationId.length();
                }
                for(int i=0; i<smallestIndex; i++) {
                    if(operationId.charAt(i) != otherOperationId.charAt(i)) {
                        smallestIndex = i;
                        break;
                    }
                }
            }
        }
        if(smallestIndex < operationId.length()) {
            String extraIdPart = operationId.substring(smallestIndex).toLowerCase();
            // One trailing underscore is trimmed from the suffix.
            if(extraIdPart.endsWith("_")) {
                extraIdPart = extraIdPart.substring(0, extraIdPart.length() - 1);
            }
            displayName = displayName + " (" + extraIdPart + ")";
        }
        return displayName;
    }

    /**
     * Builds the label for an operation. The menu name is prefixed by its parent action's name, or
     * else by its category's enum name unless the category is None, and a trailing "..." is
     * removed. For example, "Align..." under parent "Tools" becomes "Tools -> Align".
     */
    public static String getDisplayName(DocumentOperation documentOperation) {
        String displayName;
        GeneiousActionOptions actionOptions = documentOperation.getActionOptions();
        displayName = actionOptions.getName();
        // A batch-export action named "batch export..." (ignoring case) is labelled simply
        // "Export".
        if (displayName.equalsIgnoreCase("batch export...")) {
            displayName = "Export";
        }

        GeneiousActionOptions parentOptions = actionOptions.getParentOptions();
        if (parentOptions != null) {
            displayName = parentOptions.getName() + " -> " + displayName;
        } else {
            GeneiousActionOptions.Category category = actionOptions.getCategory();
            if (category != null && category != GeneiousActionOptions.Category.None) {
                displayName = category.name() + " -> " + displayName;
            }
        }
        // The ellipsis check runs after prefixing, so it strips the "..." ending the combined
        // label.
        if (displayName.endsWith("...")) {
            displayName = displayName.substring(0, displayName.length() - 3);
        }
        return displayName;
    }

    /**
     * A list model showing only the source entries the predicate accepts. _indices holds the
     * source positions of the accepted entries in source order. With no filter set, it passes the
     * source through unchanged.
     */
    private static class FilteredListModel extends AbstractListModel {
        private final ListModel _source;
        private FilterPredicate _filter;
        private final ArrayList<Integer> _indices = new ArrayList<Integer>();

        public FilteredListModel(ListModel source) {
            if (source == null) {
                throw new IllegalArgumentException("Source is null");
            }
            this._source = source;
            // Any change in the source list runs the filter again, so _indices never points past
            // the end of a shrunken source.
            _source.addListDataListener(new ListDataListener() {
                public void intervalRemoved(ListDataEvent e) {
                    doFilter();
                }

                public void intervalAdded(ListDataEvent e) {
                    doFilter();
                }

                public void contentsChanged(ListDataEvent e) {
                    doFilter();
                }
            });
        }

        public void setFilter(FilterPredicate filter) {
            this._filter = filter;
            // Setting the filter filters right away, so the model is consistent before the list
            // first asks for its size.
            doFilter();
        }

        /**
         * Rebuilds the accepted indices from scratch, calling the predicate once per source entry.
         * A change event is only fired when a filter is set.
         */
        public void doFilter() {
            _indices.clear();
            FilterPredicate filter = _filter;
            if (filter != null) {
                int size = _source.getSize();
                for (int i = 0; i < size; i++) {
                    if (filter.accepts(_source.getElementAt(i))) {
                        _indices.add(i);
                    }
                }
                // Reports the whole range as changed instead of exact inserts and removals, so
                // views reload every row. With no matches, the range is 0 to -1.
                fireContentsChanged(this, 0, getSize() - 1);
            }
        }

        public int getSize() {
            return _filter != null ? _indices.size() : _source.getSize();
        }

        public Object getElementAt(int index) {
            // index is a position in the filtered view and is mapped through _indices to the
            // source position. For example, with accepted indices [1,4], index 1 reads source
            // entry 4.
            return _filter != null ? _source.getElementAt(_indices.get(index)) : _source.getElementAt(index);
        }

        /**
         * Decides whether one source entry is shown. The entry is passed as an Object, and
         * implementations cast it to the expected type.
         */
        public interface FilterPredicate {
            boolean accepts(Object object);
        }
    }
}
