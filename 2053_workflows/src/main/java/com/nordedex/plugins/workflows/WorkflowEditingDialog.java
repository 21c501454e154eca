/*
 * Builds and runs the dialog in which a user creates or edits a workflow's name, author,
 * description, icon, sharing flag and ordered list of steps, and writes the result into a Workflow
 * only when OK is chosen. showWorkflowDialog holds copies of the steps in a
 * WorkflowStepTableModel. Toolbar buttons, key presses and mouse clicks change that model through
 * insertStep, removeSelectedStep, swapSteps and editStepOptions, which read the model's element
 * list, change it, hand it back and then move the table selection. New steps come either from
 * WorkflowElementRegistry or from document operations. Those operations are collected, filtered,
 * given distinct menu labels and offered in a searchable list backed by FilteredListModel. The
 * help text is built as HTML that embeds images loaded from the classpath.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.components.GIconButton;
import com.nordedex.geneious.common.operations.RecentOperations;
import com.nordedex.geneious.common.privateapi.WorkflowStepEditing;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.OptionsUtilities;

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

/**
 * All members are static, including the nested classes, so the dialog keeps no state between
 * calls; each call to showWorkflowDialog builds its own widgets and model.
 */
public class WorkflowEditingDialog {

    private static final boolean DEBUG = false;

    /**
     * Shows the dialog for creating or editing a workflow.
     *
     * @param currentWorkflow the workflow to edit, or null to create a new one.
     *     When the user confirms, this workflow is updated in place and returned.
     * @param manager the workflow manager
     * @param reservedNames workflows whose names (unless deleted) the edited workflow cannot take
     * @param dialogTitle the title for the dialog
     * @param ignoreUnchanged if true, and the user does not make changes to the
     *   workflow this method will return null rather than the unchanged workflow
     * @return The edited (or newly created) Workflow.
     *   If the user cancels or the workflow is read-only, it will return null.
     *   If ignoreUnchanged is true and the user doesn't actually make changes
     *   this method will return null.
     */
    public static Workflow showWorkflowDialog(final Workflow currentWorkflow, final WorkflowManager manager, final List<Workflow> reservedNames,
                                              String dialogTitle, boolean ignoreUnchanged) {
        // Only an existing workflow can be read-only, so a new workflow is always editable. This
        // flag sets the enabled state of almost every widget below and decides which buttons the
        // dialog shows.
        boolean readonly = currentWorkflow != null && currentWorkflow.isReadOnly();

        // This is the caller's own object, so confirming the dialog changes currentWorkflow in
        // place; a new Workflow is created only when none was passed in.
        Workflow workflowToEdit = currentWorkflow;

        // The steps are copied one by one with copy(), so table edits act on these copies; they
        // reach the workflow only when OK passes the list to setElements.
        List<WorkflowElement> copies = new ArrayList<WorkflowElement>();
        if (currentWorkflow != null) {
            for (WorkflowElement element : currentWorkflow.getElements()) {
                copies.add(element.copy());
            }
        }

        JToolBar addRemoveToolbar = new JToolBar(SwingConstants.HORIZONTAL);
        addRemoveToolbar.setFloatable(false);

        final JPanel workflowStepPanel = new GPanel(new BorderLayout());

        final JButton addButton = new JButton("Add Step", IconUtilities.getIcons("plusOrange16.png").getIcon16());
        addButton.setToolTipText("Adds a new step in the workflow");
        addButton.setEnabled(!readonly);

        // The delete and edit buttons get their enabled state only from the selection listener
        // below, because both need a selected row.
        final JButton deleteButton = new JButton("Delete Step", IconUtilities.getIcons("minusOrange16.png").getIcon16());

        // This button stays usable for read-only workflows, but editStepOptions then receives
        // allowInteractive false.
        final JButton editStepOptionsAction = new JButton(readonly ? "View Options" : "View/Edit Options", IconUtilities.getIcons("edit16.png", "edit24.png").getIcon16());

        final JButton moveUpButton = new JButton("Move Up", StandardIcons.upArrow.getIcons().getIcon16());
        moveUpButton.setToolTipText("Moves the selected step up");
        moveUpButton.setEnabled(!readonly);

        final JButton moveDownButton = new JButton("Move Down", StandardIcons.downArrow.getIcons().getIcon16());
        moveDownButton.setToolTipText("Moves the selected step down");
        moveDownButton.setEnabled(!readonly);

        addRemoveToolbar.add(addButton);
        addRemoveToolbar.add(deleteButton);
        addRemoveToolbar.add(editStepOptionsAction);
        addRemoveToolbar.add(moveUpButton);
        addRemoveToolbar.add(moveDownButton);
        addRemoveToolbar.add(Box.createHorizontalGlue());
        addRemoveToolbar.add(createHelpButton());

        SpringLayout metaDataLayout = new SpringLayout();
        JPanel metaDataPanel = new GPanel(metaDataLayout);

        metaDataPanel.add(new GLabel("Workflow Name: ", SwingConstants.RIGHT));
        JTextField nameTextWidget = new GTextField();
        nameTextWidget.setEnabled(!readonly);
        // The original name is also given to the OK action, so keeping the workflow's own name
        // does not count as a clash.
        String workflowName = currentWorkflow != null ? currentWorkflow.getName() : "";
        nameTextWidget.setText(workflowName);
        metaDataPanel.add(nameTextWidget);

        metaDataPanel.add(new GLabel("Author: ", SwingConstants.RIGHT));
        GPanel authorComponent = new GPanel(new BorderLayout());
        JTextField authorWidget = new GTextField();
        authorComponent.add(authorWidget, BorderLayout.CENTER);
        authorWidget.setEnabled(!readonly);
        // A new workflow defaults to the user name from DocumentHistory, which is the same value
        // editDefaultAuthor compares against.
        authorWidget.setText(currentWorkflow != null ? currentWorkflow.getAuthor() : DocumentHistory.getUserName());
        metaDataPanel.add(authorComponent);
        GIconButton metaDataOptionsButton = new GIconButton(IconUtilities.getIcons("cog16.png").getIcon16());
        authorComponent.add(metaDataOptionsButton, BorderLayout.EAST);
        // The cog button edits the global default author, not just this field.
        metaDataOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editDefaultAuthor(authorWidget);
            }
        });

        metaDataPanel.add(new GLabel("Description: ", SwingConstants.RIGHT));
        GTextArea descriptionWidget = new GTextArea();
        descriptionWidget.setFont(new JLabel().getFont());
        descriptionWidget.setRows(3);
        descriptionWidget.setLineWrap(true);
        descriptionWidget.setWrapStyleWord(true);
        descriptionWidget.setToolTipText("<html>An html description of what the workflow does. This will be displayed as part of the operation<br>" +
                "options and when user briefly hovers the mouse over the workflow in the drop down menu.</html>");
        descriptionWidget.setEnabled(!readonly);
        if(currentWorkflow != null) {
            descriptionWidget.setText(currentWorkflow.getDescription());
        }
        metaDataPanel.add(new JScrollPane(descriptionWidget));

        metaDataPanel.add(new GLabel("Icon: ", SwingConstants.RIGHT));
        Icons initialIcon = currentWorkflow != null ? currentWorkflow.getIcon() : null;
        IconChooser iconChooserComponent = new IconChooser(initialIcon);
        iconChooserComponent.setEnabled(!readonly);
        metaDataPanel.add(iconChooserComponent);

        GCheckBox shareWorkflowOption = new GCheckBox("Share (read-only) with other Shared Database users");
        shareWorkflowOption.setEnabled(!readonly);
        shareWorkflowOption.setSelected(currentWorkflow != null && currentWorkflow.isShared());
        // An empty label holding the person icon fills the left-hand cell, so the checkbox lands
        // in the right-hand column of the grid.
        metaDataPanel.add(new JLabel("", WorkflowManager.personIcon.getIcon16(), SwingConstants.RIGHT));
        metaDataPanel.add(shareWorkflowOption);
        // The ten components added above form five rows of label and field: name, author,
        // description, icon and share.
        SpringLayoutUtils.layoutGrid(metaDataPanel, 5, 2, 5, 5, 5, 5);

        final JPanel mainComponent = new GPanel(new BorderLayout());
        mainComponent.add(metaDataPanel, BorderLayout.NORTH);
        mainComponent.add(workflowStepPanel, BorderLayout.CENTER);

        workflowStepPanel.add(addRemoveToolbar, BorderLayout.NORTH);

        // The same height sets the table's row height and the preferred viewport height below.
        final int ROW_HEIGHT = 55;
        final WorkflowStepTableModel stepTableModel = new WorkflowStepTableModel(copies);
        final JTable stepTable = createWorkflowTable(editStepOptionsAction, ROW_HEIGHT, stepTableModel, !readonly);

        final JScrollPane scrollPane = new JScrollPane(stepTable);
        scrollPane.getViewport().setBackground(SystemColor.control.darker());
        // A click on the empty viewport area below the rows clears the selection, which in turn
        // disables the step-specific buttons through the selection listener.
        scrollPane.getViewport().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                stepTable.getSelectionModel().clearSelection();
            }
        });
        // The viewport grows with the step count but is never shorter than 400 pixels: 3 steps
        // give 165, so 400 is used, while 10 steps give 550.
        int minSize = copies.size() * ROW_HEIGHT;
        int preferredSize = Math.max(minSize, 400);
        scrollPane.getViewport().setPreferredSize(new Dimension(700, preferredSize));
        workflowStepPanel.add(scrollPane, BorderLayout.CENTER);

        final ListSelectionListener workflowTableSelectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // The table is repainted so rows are redrawn for the new selection.
                stepTable.repaint();
                int row = stepTable.getSelectedRow();
                deleteButton.setEnabled(!readonly && row >= 0);
                editStepOptionsAction.setEnabled(row >= 0);
                // Move Down needs a row that is not the last one: with 3 rows and row 2 selected,
                // 2 < 2 fails and the button is disabled. Move Up needs row 1 or later.
                moveDownButton.setEnabled(!readonly && row >= 0 && row < stepTable.getRowCount() - 1);
                moveUpButton.setEnabled(!readonly && row >= 1);
            }
        };
        stepTable.getSelectionModel().addListSelectionListener(workflowTableSelectionListener);
        // Passing null is fine because the listener never reads its event argument.
        workflowTableSelectionListener.valueChanged(null); // initialise state of toolbar

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The current workflow is passed so the recent-operations menu can leave out the
                // workflow itself.
                showAddStepMenu(manager, addButton, mainComponent, stepTable, currentWorkflow);
            }
        });

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelectedStep(stepTable);
            }
        });
        stepTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // The characters typed for Delete and Backspace have the same numeric values as
                // these VK constants, so comparing getKeyChar with them works here.
                if (!readonly && (e.getKeyChar() == KeyEvent.VK_DELETE || e.getKeyChar() == KeyEvent.VK_BACK_SPACE)) {
                    removeSelectedStep(stepTable);
                }
            }
        });

        editStepOptionsAction.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The button is enabled only while a row is selected, and a double-click triggers
                // it only when getSelectedRow is 0 or more, so the index here is valid.
                WorkflowElement stepToEdit = stepTableModel.getElements().get(stepTable.getSelectedRow());
                editStepOptions(manager, stepTable.getSelectedRow(), stepToEdit, stepTable, !readonly);
            }
        });

        moveUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int row = stepTable.getSelectedRow();
                swapSteps(stepTable, row, row - 1);
            }
        });

        moveDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int row = stepTable.getSelectedRow();
                swapSteps(stepTable, row, row + 1);
            }
        });

        // Name and step checks run inside the OK action, so an invalid entry is reported while the
        // dialog is still showing.
        Dialogs.DialogAction okAction = createOkAction(reservedNames, nameTextWidget, workflowName, stepTableModel);

        Dialogs.DialogAction[] actions = {okAction, Dialogs.CANCEL};
        // A read-only workflow gets a single OK button, and pressing it makes this method return
        // null below.
        if(readonly) {
            actions = Dialogs.OK_ONLY;
        }

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(actions, dialogTitle);

        // The dialog's maximum size is capped at the monitor that holds most of the currently
        // active window.
        Rectangle windowBounds = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow().getBounds();
        Rectangle monitorBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(windowBounds);
        dialogOptions.setMaxWidth(monitorBounds.width);
        dialogOptions.setMaxHeight(monitorBounds.height);

        Object result = Dialogs.showDialog(dialogOptions, mainComponent);
        if(result == okAction) {
            if(readonly) {
                return null;
            }
            // The XML is captured before any setter runs because workflowToEdit is the same
            // object; taken afterwards, it would always equal the edited state.
            Element originalXML = null;
            if(currentWorkflow != null) {
                originalXML = currentWorkflow.toXML();
            }
            if(workflowToEdit == null) {
                workflowToEdit = new Workflow();
            }
            workflowToEdit.setName(nameTextWidget.getText());
            workflowToEdit.setAuthor(authorWidget.getText());
            workflowToEdit.setDescription(descriptionWidget.getText());
            List<WorkflowElement> steps = stepTableModel.getElements();
            workflowToEdit.setElements(steps);
            workflowToEdit.setIcon(iconChooserComponent.getSelectedIcons());
            workflowToEdit.setShared(shareWorkflowOption.isSelected());
            // The comparison uses raw formatted XML of the whole workflow and applies only to
            // existing workflows, so a new workflow is always returned. When null is returned
            // here, the setters above have already been applied to currentWorkflow.
            if(ignoreUnchanged && originalXML != null && StringUtilities.formatElementRaw(workflowToEdit.toXML()).equals(StringUtilities.formatElementRaw(originalXML))) {
                return null;
            }
            // Metadata is updated and the workflow marked modified only on the path that returns
            // it.
            workflowToEdit.updateMetadata();
            workflowToEdit.markModified();
            return workflowToEdit;
        }
        return null;
    }

    /**
     * Edits the global default author in a small options dialog. Restoring defaults and
     * preferences is switched off for this option so it always starts from the current user name.
     */
    private static void editDefaultAuthor(JTextField authorWidget) {
        final Options options = new Options(WorkflowEditingDialog.class);
        final String userName = DocumentHistory.getUserName();
        Options.StringOption authorOption = options.addStringOption("author", "Default Author:", userName);
        authorOption.setRestoreDefaultApplies(false);
        authorOption.setRestorePreferenceApplies(false);
        options.addLabel("<html><i><font color='gray'>Note: Default author is also used for document info history.</font></i></html>").setSpanningComponent(true);
        // On OK the global user name is changed, but the author field follows it only if it still
        // held the old default. If the old name was "Sam" and the field still reads "Sam", it
        // takes the new name; if the user had typed "Lee", that text is kept.
        if(Dialogs.showOptionsDialog(options, "Edit Default Author", false)) {
            DocumentHistory.setUserName((String)authorOption.getValue());
            if(userName.equals(authorWidget.getText())) {
                authorWidget.setText((String)authorOption.getValue());
            }
        }
    }

    /**
     * Builds the single-selection step table without a header. Drag-and-drop reordering is enabled
     * only when editable, and the hovered row is tracked in the model for the renderer.
     */
    private static JTable createWorkflowTable(final JButton editStepOptionsAction, final int ROW_HEIGHT, final WorkflowStepTableModel stepTableModel, boolean editable) {
        final JTable stepTable = new GTable(stepTableModel);
        if (editable) {
            stepTable.setDragEnabled(true);
            stepTable.setDropMode(DropMode.INSERT_ROWS);
            stepTable.setTransferHandler(new TableRowTransferHandler(stepTable));
        }
        stepTable.setDefaultRenderer(WorkflowElement.class, new WorkflowElementCellRenderer(stepTableModel));
        stepTable.setGridColor(Color.red);
        stepTable.setShowGrid(false);
        stepTable.setIntercellSpacing(new Dimension(0,0));
        stepTable.setAutoCreateColumnsFromModel(true);
        stepTable.setRowHeight(ROW_HEIGHT);
        stepTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stepTable.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stepTable.setTableHeader(null);
        stepTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    if (stepTable.getSelectedRow() >= 0) {
                        // A double-click reuses the edit button, so it gets the same read-only
                        // handling as a button press.
                        editStepOptionsAction.doClick();
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent mouseEvent) {
                // Passing -1 clears the hover row when the pointer leaves the table. The table
                // repaints only when updateHoverRow returns true, which limits repaints on every
                // mouse move.
                if (stepTableModel.updateHoverRow(-1)) {
                    stepTable.repaint();
                }
            }

        });
        stepTable.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent mouseEvent) {
                int hoverRow = stepTable.rowAtPoint(mouseEvent.getPoint());
                if (stepTableModel.updateHoverRow(hoverRow)) {
                    stepTable.repaint();
                }
            }
        });
        return stepTable;
    }

    /**
     * Builds the OK action that validates the dialog. Each failed check shows a message and
     * returns false; it returns true only when all checks pass.
     */
    private static Dialogs.DialogAction createOkAction(final List<Workflow> reservedNames, final JTextField nameTextWidget, final String workflowName, final WorkflowStepTableModel stepTableModel) {
        return new Dialogs.DialogAction("OK") {
            public boolean performed(GDialog dialog) {
                String name = nameTextWidget.getText();

                // An empty name fails, but the text is not trimmed, so a name of only spaces
                // passes this check.
                if (name.isEmpty()) {
                    Dialogs.showMessageDialog("You must give the workflow a name");
                    return false;
                }

                // The duplicate check is skipped when the name matches the original ignoring case.
                // Changing "Align" to "ALIGN" is allowed, while taking the name of another
                // workflow in reservedNames is refused unless that workflow is marked deleted.
                if (!name.equalsIgnoreCase(workflowName)) {
                    for (Workflow workflowTest : reservedNames) {
                        if (!workflowTest.isDeleted() && workflowTest.getName().equalsIgnoreCase(name)) {
                            Dialogs.showMessageDialog("There is already a workflow called '" + workflowTest.getName() + "'");
                            return false;
                        }
                    }
                }

                if (stepTableModel.getElements().isEmpty()) {
                    Dialogs.showMessageDialog("A workflow must contain at least one step");
                    return false;
                }

                return true;
            }
        };
    }

    /**
     * Builds and shows the popup for adding a step. It offers a searchable chooser of every usable
     * operation, a submenu of recently used operations, and the registry's built-in elements.
     */
    private static void showAddStepMenu(final WorkflowManager manager, final JButton addButton, final JPanel dialogParent,
                                        final JTable stepTable, Workflow currentWorkflow) {
        // The entries are computed once per popup and serve both the count in the first item's
        // label and the lookup of recent operations.
        final List<OperationEntry> customOptions = getOperationEntries();
        JPopupMenu addStepMenu = new JPopupMenu();
        addStepMenu.setInvoker(addButton);

        JMenuItem chooseOperationMenuItem = new JMenuItem("Add Operation (from " + customOptions.size() + " available)...", StandardIcons.tools.getIcons().getIcon16());
        chooseOperationMenuItem.setToolTipText("Runs one of the standard operations available in Geneious.");
        addStepMenu.add(chooseOperationMenuItem);


        chooseOperationMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                WorkflowElement toInsert = chooseOperation(dialogParent);
                if(toInsert != null) {
                    // Passing -1 makes insertStep place the step after whatever row is selected
                    // when the chooser closes.
                    insertStep(toInsert, stepTable, -1);
                }
            }
        });

        JMenu recentMenu = new JMenu("Add Recently Used Operation");
        recentMenu.setToolTipText("Runs one of the standard operations available in Geneious which you have used recently.");
        // The double cast turns the raw list from RecentOperations into a List<String>.
        for (final String operationId : (List<String>) (List) RecentOperations.getRecentOperationIds()) {
            // The workflow being edited is itself skipped if it appears among recent operations.
            if(currentWorkflow != null && operationId.equals(currentWorkflow.getUniqueId())) {
                continue;
            }
            final OperationEntry entry = findOperationEntry(customOptions, operationId);
            // Recent IDs that are no longer among the usable operations are dropped from the
            // submenu.
            if(entry == null) {
                continue;
            }
            GeneiousActionOptions actionOptions = entry.operation.getActionOptions();
            JMenuItem recentlyUsedItem = new JMenuItem(entry.label, actionOptions.getIcon16());
            recentlyUsedItem.setToolTipText(actionOptions.getDescription());
            recentlyUsedItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    RecentOperations.addRecentOperation(operationId);
                    DocumentOperationWorkflowElement element = new DocumentOperationWorkflowElement(operationId);
                    insertStep(element, stepTable, -1);
                }
            });
            recentMenu.add(recentlyUsedItem);

        }
        // The recent submenu is added only when at least one item survived the filters above.
        if(recentMenu.getSubElements().length > 0) {
            addStepMenu.add(recentMenu);
        }

        addStepMenu.addSeparator();

        // Null entries in the registry list stand for separators.
        for (final WorkflowElement element : WorkflowElementRegistry.getAll()) {
            if (element == null) {
                addStepMenu.addSeparator();
            } else {
                JMenuItem item = new JMenuItem(element.getName(), WorkflowElementRegistry.getIcon(element, 16));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The registry entry acts as a prototype; the copy is what gets configured
                        // and inserted.
                        WorkflowElement elementToInsert = element.copy();
                        // The insertion index is taken before any options dialog opens, so the
                        // step goes after the row that was selected when the menu item was picked.
                        int insertIndex = stepTable.getSelectedRow();
                        if(elementToInsert.isConfigurable()) {
                            // createOptions receives the row the step will occupy: after the
                            // selection, or at the end. With row 1 selected it is configured as
                            // row 2; with nothing selected in a 4-step table it is configured as
                            // row 4.
                            int rowForConfiguring = stepTable.getSelectedRow();
                            if(rowForConfiguring >= 0) {
                                rowForConfiguring++;
                            }
                            else {
                                rowForConfiguring = stepTable.getModel().getRowCount();
                            }
                            boolean optionsOk = editStepOptions(manager, rowForConfiguring, elementToInsert, stepTable, true);
                            // Cancelling the options dialog means the step is not inserted at all.
                            if(!optionsOk) {
                                return;
                            }
                        }
                        insertStep(elementToInsert, stepTable, insertIndex);
                    }
                });
                item.setToolTipText(element.getDescription());
                addStepMenu.add(item);
            }
        }

        addStepMenu.show(addButton, addButton.getX(), addButton.getY() + addButton.getHeight());
    }

    /**
     * Creates the Help button. Its message is built on every click and embeds icon and screenshot
     * images as HTML img tags.
     */
    private static JButton createHelpButton() {
        final JButton helpButton = new JButton("Help", StandardIcons.help.getIcons().getIcon16());
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The sequence-list document icon is inlined through its URL so the example table
                // can show it.
                String seqListIcon = documentIconHtml(DocumentType.SEQUENCE_LIST_TYPE.documentIcon);

                String message = "<html><b>Overview</b><br>Each workflow is made up of one or more steps. Each step accepts one or more documents as input and produces one or more documents as output " +
                        "which are used as input to the next step in the workflow. The documents selected when the workflow is run are provided as input to the first step. " +
                        "The output from the final step is produced as output from the workflow and saved in the database. " +
                        "A document is a single entry that can be selected from your Geneious database. For example a single document can be an alignment, a sequence list, " +
                        "a tree, or a stand-alone sequence.<br><br>" +

                        "<b>Simple Workflows</b><br>" +
                        "Initially all documents provided to the workflow are grouped into a single set of documents which are used as input to a single invocation of the first step in the workflow. " +
                        "Each workflow step will produce one or more output documents, all of which are grouped together and used as input into the next step in the workflow. " +
                        "Therefore, if none of the special grouping or separation workflow steps are used each workflow step will be called just once. " +
                        "<br><br>" +

                        "<b>Grouping and separating documents</b><br>" +
                        "By using the special grouping and separation workflow steps you can create workflows where each step in the workflow may be invoked in parallel on different sets of documents. " +
                        "For example if the first step in the workflow uses the <b>" + "For Each Sequence / Extract Sequences From List" + "</b> step, then each input sequence is placed into a separate document and " +
                        "the following step will be invoked independently on each sequence. " +
                        "Each call to the following step may produce one or more documents. " +
                        "Each of these sets of output documents are used independently as inputs to multiple invocations of the next workflow step. " +
                        "Alternatively you could group these results together again to use as input to a single call to the next workflow step. " +
                        "<br><br>" +

                        "No matter what document grouping or separation (<b>For Each...</b>) operations are used, each step in the workflow is always run to completion on all data sets " +
                        "before starting on the next step in the workflow." +
                        "<br><br>" +

                        "<b>Document Grouping Example</b><br>" +
                        "Consider the following 2 sequence list documents selected as input to a workflow<br>" +
                        "<table><tr><td valign=middle>" + seqListIcon + "</td><td valign=middle>" + "List 1:" + "</td><td valign=middle>" + resourceImageHtml("list1.png", 1) + "</td></tr>" +
                        "<tr><td valign=middle>" + seqListIcon + "</td><td valign=middle>" + "List 2:" + "</td><td valign=middle>" + resourceImageHtml("list2.png", 1) + "</td></tr>" +
                        "</table><br>With the following workflow<br>" + resourceImageHtml("extractAndLigate.png", 1) + "<br>" +
                        "Before the first step in the workflow, we have 2 documents, so these will be provided together in a single invocation of the first step (Extract Annotations). " +
                        "In practice the 'Extract Annotations' operation will produce 2 sequence list documents as output in this case. " +
                        "However, a similarly written operation could have produced separate sequence documents instead and for the remainder of these examples we will assume it did that. " +
                        "So all 8 sequence documents produced by 'Extract Annotations' will then be provided as input to a single invocation of the Ligate operation which will produce a" +
                        " single sequence as output:<br>" + resourceImageHtml("results1.png", 1) +
                        "<br><br>" +

                        "Using the same 2 sequence lists with the following workflow<br>" +
                        resourceImageHtml("extractLigateAndAlign.png", 1) + "<br>" +
                        "The first step in this workflow  (<b>" + "For Each Document" + "</b>) splits the 2 documents into 2 separate sets so that the" +
                        " second step in the workflow will be invoked twice (once on each document). " +
                        "If we instead used <b>" + "For Each Sequence / Extract Sequences From List" + "</b> then the second step in the workflow " +
                        "would be invoked 8 times. " +
                        "<br><br>" +

                        "After the second step (Extract Annotations) we will have 2 sets of documents, each set containing 4 documents, with each document containing a single " +
                        "sequence. So there will be 2 invocations of the third step (Ligate Sequences), with each invocation receiving 4 documents as input. Each ligation will " +
                        "produce a single sequence document as output for a total of 2 documents. " +
                        "<br><br>" +
                        "However, these 2 documents are not part of the same set of documents. " +
                        "If we wanted to align these 2 sequences, we can't just invoke the alignment operation as the next step. " +
                        "If we tried that, the alignment operation would be invoked twice, with each alignment call receiving just a single sequence " +
                        "document as input. The alignments will fail in this case. " +
                        "The solution is to group our 2 sets of documents into a single set of documents using the <b>" + "Group Documents" + "</b> step. " +
                        "And this single set of documents can be passed to the alignment operation " +
                        "to produce this output:" +
                        "<br><br>" +

                        resourceImageHtml("results2.png", 1) +
                        "<br><br>" +

                        "<b>Advanced document management</b><br>" +
                        "It is also possible to insert documents into later stages of the workflow, either from additional documents the user selects in the " +
                        "options when they first start the workflow (using the <b>" + "Add document chosen when running workflow" + "</b> step) or to use documents from earlier" +
                        " stages in the workflow (using the <b>" + "Combine With Earlier Document(s)" + "</b> step). " +
                        "You can create branches in your workflows by using the <b>" + "Save Documents / Branch" + "</b> step often in conjunction " +
                        "with a <b>Filter Documents</b> step as the first step in each branch. For an example on branching and filtering, see the sample 'Identify" +
                        " Organism' workflow.</html>";


                Dialogs.showMessageDialog(message, "Workflow Editing Help");
            }
        });
        return helpButton;
    }

    /**
     * Turns a 16-pixel icon into an img tag with no border, using a URL from IconUtilities.
     */
    private static String documentIconHtml(Icons icons) {
        return imageHtml(IconUtilities.createIconUrl(icons.getIcon16()), 0);
    }

    private static String resourceImageHtml(String imagePath, int imageBorderThickness) {
        // The leading slash makes the lookup start at the classpath root instead of the package of
        // WorkflowElementRegistry.
        URL imagerUrl = WorkflowElementRegistry.class.getResource("/" + imagePath);
        return imageHtml(imagerUrl, imageBorderThickness);
    }

    private static String imageHtml(URL imageLocation, int imageBorderThickness) {
        String border = "";
        // A border attribute is written only for a thickness above zero; for zero or less the tag
        // has none.
        if(imageBorderThickness > 0) {
            border = "border=" + imageBorderThickness;
        }
        return "<img " + border + " src=\"" + imageLocation + "\">";
    }

    /**
     * Removes the selected step, if any, by reading the model's list, removing the entry and
     * handing the list back with setElements. insertStep and swapSteps follow the same pattern.
     * The selection is not moved afterwards.
     */
    private static void removeSelectedStep(JTable stepTable) {
        int row = stepTable.getSelectedRow();
        if (row >= 0) {
            WorkflowStepTableModel model = (WorkflowStepTableModel)stepTable.getModel();
            List<WorkflowElement> elements = model.getElements();
            elements.remove(stepTable.getSelectedRow());
            model.setElements(elements);
        }
    }

    /**
     * Inserts a step after a given row; an index of -1 means the currently selected row. With row
     * 2 selected, the step goes to index 3 and row 3 becomes selected. With no selection it is
     * appended and the selection is left alone.
     */
    private static void insertStep(WorkflowElement toInsert, final JTable table, int insertIndex) {
        if (toInsert == null) {
            return;
        }
        WorkflowStepTableModel model = (WorkflowStepTableModel)table.getModel();
        List<WorkflowElement> steps = model.getElements();
        if(insertIndex == -1) {
            insertIndex = table.getSelectedRow();
        }
        if (insertIndex >= 0) {
            steps.add(insertIndex + 1, toInsert);
        } else {
            steps.add(toInsert);
        }
        model.setElements(steps);
        if(insertIndex >= 0) {
            table.getSelectionModel().setSelectionInterval(insertIndex + 1, insertIndex + 1);
        }
        // The setup hint is checked against the list that now contains the new step.
        showSetupStepHint(toInsert, steps, insertIndex);
    }

    /**
     * Shows a warning when one of three cloning operations is inserted without a For Each element
     * or a SortOperation step directly before it. Any other element returns without a message.
     */
    private static void showSetupStepHint(WorkflowElement documentSelectionElement, List<WorkflowElement> elements, int currentInsertionIndex) {
        Set<String> operationsThatRequireSetupStep = new HashSet<String>();
        operationsThatRequireSetupStep.add("com.nordedex.plugins.cloning.restrictionCloning.RestrictionCloningOperation");
        operationsThatRequireSetupStep.add("com.nordedex.plugins.cloning.newgibson.GibsonOperation");
        operationsThatRequireSetupStep.add("com.nordedex.plugins.cloning.goldengate.GoldenGateOperation");

        if (!(documentSelectionElement instanceof DocumentOperationWorkflowElement)) {
            return;
        }

        if(!operationsThatRequireSetupStep.contains(((DocumentOperationWorkflowElement) documentSelectionElement).getOperationId())) {
            return;
        }

        boolean setupStepFound = false;
        // A step with no predecessor, in a one-element list, always gets the warning.
        if(elements.size() > 1) {
            WorkflowElement previousElement;
            // An appended step is last, so its predecessor is the second-to-last entry. Otherwise
            // the step sits at currentInsertionIndex + 1, so the element at currentInsertionIndex
            // comes right before it. Example: inserting after row 0 of [A, B] gives [A, new, B],
            // and A is checked.
            if(currentInsertionIndex < 0) {
                previousElement = elements.get(elements.size() - 2);
            }
            else {
                previousElement = elements.get(currentInsertionIndex);
            }

            setupStepFound = previousElement instanceof WorkflowElementForEach || (previousElement instanceof DocumentOperationWorkflowElement && ((DocumentOperationWorkflowElement) previousElement).getOperationId().equals("SortOperation"));
        }
        if(!setupStepFound) {
            Dialogs.showMessageDialog("<b>Setup step required.</b><br><br>" +
                    "If you don\u2019t add a setup step, sequences will be inserted into a single construct in an arbitrary order." +
                    "<br><p><b>To perform batch cloning</b>, add <i>For Each Sequence / Extract Sequences From List</i> before <i>" + documentSelectionElement.getName() + "</i>. " +
                    "Each input sequence will be cloned into the specified Backbone to create multiple constructs with a single insert." +
                    "<p><b>To specify the order for multiple inserts</b>, add <i>Sort Documents</i> before <i>" + documentSelectionElement.getName() + "</i>. " +
                    "All input sequences will be cloned into the specified Backbone to create a single construct.", "Additional Step recommended");
        }
    }

    /**
     * Swaps the step at row i with the one at nextRowSelectionIndex and moves the selection with
     * it. A target past either end, such as moving row 0 up to -1, or a target equal to i, leaves
     * the list unchanged.
     */
    private static void swapSteps(JTable stepTable, int i, int nextRowSelectionIndex) {
        WorkflowStepTableModel model = (WorkflowStepTableModel)stepTable.getModel();
        List<WorkflowElement> steps = model.getElements();
        boolean isMoveUp = i > nextRowSelectionIndex;
        boolean isMoveDown = i < nextRowSelectionIndex;
        if((isMoveDown && nextRowSelectionIndex < steps.size()) || (isMoveUp && nextRowSelectionIndex >= 0)) {
            WorkflowElement element1 = steps.get(i);
            WorkflowElement element2 = steps.get(nextRowSelectionIndex);
            steps.set(nextRowSelectionIndex, element1);
            steps.set(i, element2);

            model.setElements(steps);
            stepTable.getSelectionModel().setSelectionInterval(nextRowSelectionIndex, nextRowSelectionIndex);
        }
    }


    /**
     * Builds an options dialog for one step from the step's description and its own options, and
     * applies the options if the user confirms. Returns true only when options were applied; a
     * non-interactive call and a cancel both return false.
     */
    private static boolean editStepOptions(WorkflowManager manager, final int row, final WorkflowElement element, final JTable table, boolean allowInteractive) {
        Options options = new Options(WorkflowEditingDialog.class);
        Options elementOptions = null;
        String description = element.getDescription();
        // When there is a description, it is shown above a one-pixel gray divider that spans the
        // full width.
        if (description != null) {
            options.addLabel(description);
            JPanel divider = new JPanel();
            divider.setBackground(Color.GRAY);
            divider.setPreferredSize(new Dimension(100, 1));
            Options.Option dividerOption = options.addCustomComponent(divider);
            dividerOption.setFillHorizontalSpace(true);
            dividerOption.setSpanningComponent(true);
        }

        // The editing flag is set before createOptions runs and cleared in finally, so every
        // return path, including the non-interactive early return, resets it.
        WorkflowStepEditing.setActive(true);
        try {
            try {
                // The step's row is passed so its options can depend on where it sits in the
                // workflow.
                elementOptions = element.createOptions(row);
                if(elementOptions != null) {
                    options.addChildOptions("childOptions", "", "", elementOptions);
                }
                else {
                    options.addLabel("This operation has no options.");
                }
            } catch (DocumentOperationException e1) {
                // On failure the exception message is shown in place of the options, so the dialog
                // still opens.
                options.addLabel(e1.getMessage());
            }

            // Without interaction the options are only initialized, and no dialog is shown.
            if (!allowInteractive) {
                OptionsUtilities.initialize(options, null);
                return false;
            }

            if (Dialogs.showOptionsDialog(options, "Edit " + element.getName(), false)) {
                element.applyOptions(elementOptions); // yeah, this is a bit weird, but this is only a copy of the element
                // For a custom-code step, the hash of the accepted code is added to the manager's
                // trusted hashes.
                if (element instanceof WorkflowElementCustomCode) {
                    manager.addTrustedCodeHashes(Collections.singleton(((WorkflowElementCustomCode) element).getCodeHash()));
                }
                ((WorkflowStepTableModel)table.getModel()).fireChanged();
                return true;
            }
            return false;
        } finally {
            WorkflowStepEditing.setActive(false);
        }
    }

    /**
     * Shows a searchable, alphabetical list of every usable operation and returns a step for the
     * chosen one, or null on cancel or when nothing was picked.
     */
    private static WorkflowElement chooseOperation(final Component parent) {
        final List<OperationEntry> usableOperations = getOperationEntries();
        // Sorting ignores case, so "align" and "Assemble" are ordered by letter, not by
        // capitalisation.
        Collections.sort(usableOperations, new Comparator<OperationEntry>() {
            public int compare(OperationEntry o1, OperationEntry o2) {
                return o1.label.compareToIgnoreCase(o2.label);
            }
        });
        ListModel sourceModel = new AbstractListModel() {
            public int getSize() {
                return usableOperations.size();
            }
            public Object getElementAt(int index) {
                return usableOperations.get(index);
            }
        };
        final FilteredListModel model = new FilteredListModel(sourceModel);
        final SearchPanel searchPanel = new SearchPanel("", null, true);
        model.setFilter(
                new FilteredListModel.FilterPredicate() {
                    public boolean accepts(Object value) {
                        OperationEntry entry = (OperationEntry) value;
                        String searchText = searchPanel.getSearchText();
                        if (searchText == null || searchText.isEmpty()) {
                            return true;
                        }
                        // Matching is a case-insensitive substring test on the label; empty or
                        // null search text lets every entry through.
                        return entry.label.toLowerCase().contains(searchText.toLowerCase());
                    }
                }
        );
        // The list is re-filtered both when a search starts and when it stops, so clearing the
        // search restores the full list.
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            @Override
            public void searchStarted(String text) {
                model.doFilter();
            }

            @Override
            public void searchStopped() {
                model.doFilter();
            }
        });
        final JList operationList = new JList(model);
        operationList.setCellRenderer(new IconListRenderer<OperationEntry>(16, 1) {
            public Icons getIcons (OperationEntry value, int index) {
                return value.operation.getActionOptions().getIcons();
            }

            public String getString (OperationEntry value) {
                return value.getHtmlLabel();
            }
        });
        operationList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    if (operationList.getSelectedIndex() >= 0) {
                        // A double-click presses the dialog's default button, if the list is
                        // inside a root pane that has one, so a double-click chooses the item.
                        if (operationList.getRootPane() != null && operationList.getRootPane().getDefaultButton() != null) {
                            operationList.getRootPane().getDefaultButton().doClick();
                        }
                    }
                }
            }
        });
        JScrollPane operationListPane = new JScrollPane(operationList);

        JPanel contentPanel = new JPanel(new BorderLayout());
        JPanel filterPanel = new JPanel(new FlowLayout());
        filterPanel.setBorder(new EmptyBorder(0, 2, 2, 2));
        filterPanel.add(new GLabel("Filter: "));
        filterPanel.add(searchPanel);
        contentPanel.add(filterPanel, BorderLayout.NORTH);
        contentPanel.add(operationListPane, BorderLayout.CENTER);
        contentPanel.setPreferredSize(new Dimension(400, 800));

        if (Dialogs.showOkCancelDialog(contentPanel, "Select an Operation", parent, Dialogs.DialogIcon.NO_ICON)) {
            // The index refers to the filtered model, so the entry is read from model and not from
            // usableOperations.
            int row = operationList.getSelectedIndex();

            // Only one thing - select that
            if(row < 0 && model.getSize() == 1) {
                row = 0;
            }

            if(row >= 0) {
                final String selectedOperationId = ((OperationEntry)model.getElementAt(row)).operation.getUniqueId();
                // The choice is recorded so it appears under the recently used operations next
                // time.
                RecentOperations.addRecentOperation(selectedOperationId);
                return new DocumentOperationWorkflowElement(selectedOperationId);
            }
        }
        return null;
    }

    /**
     * Searches the entries in order for a matching unique ID and returns null when none matches.
     */
    private static OperationEntry findOperationEntry(List<OperationEntry> operationEntries, String selectedOperationId) {
        for (OperationEntry entry : operationEntries) {
            if(entry.operation.getUniqueId().equals(selectedOperationId)) {
                return entry;
            }
        }
        return null;
    }


    /**
     * Pairs an operation with the label shown in menus and in the chooser list.
     */
    private static class OperationEntry {
        public final DocumentOperation operation;
        public final String label;
        public final boolean available;

        private OperationEntry(DocumentOperation operation, String label) {
            this.operation = operation;
            this.available = true;
            this.label = label;
        }

        /**
         * Wraps the label in html and adds gray font tags only when available is false.
         */
        public String getHtmlLabel() {
            return "<html>" + (available ? "" : "<font color='gray'>") + this.label + (available ? "" : "</font>") + "</html>";
        }
    }

    /**
     * Builds one entry per usable workflow operation. Each label is made distinct against all the
     * others through uniqueMenuLabel.
     */
    private static List<OperationEntry> getOperationEntries() {
        List<DocumentOperation> allOperations = getWorkflowOperations();
        List<OperationEntry> result = new ArrayList<OperationEntry>();
        for (DocumentOperation operation : allOperations) {
            String menuItemLabel = uniqueMenuLabel(operation, allOperations);
            OperationEntry entry = new OperationEntry(operation, menuItemLabel);
            result.add(entry);
        }
        return result;
    }

    // These operations will not be shown
    private static final List<String> EXCLUDED_OPERATION_IDS = Arrays.asList(
            "com.nordedex.plugins.biocode.WorkflowBuilder",
            "com.nordedex.plugins.genomeQuest.GenomeQuestSearchOperation",
            "com.nordedex.plugins.assemblybuilder.AssemblyBuilder",
            "com.nordedex.plugins.geneiouscloud.UploadDocumentOperation"
    );

    /**
     * Keeps an operation only if it is not excluded by ID and is either marked available to
     * workflows or is a WorkflowDocumentOperation.
     */
    static List<DocumentOperation> getWorkflowOperations() {
        List<DocumentOperation> allOperations = PluginUtilities.getDocumentOperations();
        List<DocumentOperation> validOperations = new ArrayList<DocumentOperation>();
        for (DocumentOperation operation : allOperations) {
            if(EXCLUDED_OPERATION_IDS.contains(operation.getUniqueId())) {
                continue;
            }
            GeneiousActionOptions actionOptions = operation.getActionOptions();
            if(actionOptions.isAvailableToWorkflows() || operation instanceof WorkflowDocumentOperation) {
                validOperations.add(operation);
            }
        }
        return validOperations;
    }

    /**
     * Returns WorkflowDocumentOperation instances that are not excluded but are not marked
     * available to workflows. Every one of these is also in the result of getWorkflowOperations,
     * because of its instanceof test.
     */
    static List<DocumentOperation> getHiddenWorkflowOperations() {
        List<DocumentOperation> allOperations = PluginUtilities.getDocumentOperations();
        List<DocumentOperation> hiddenOperations = new ArrayList<DocumentOperation>();
        for (DocumentOperation operation : allOperations) {
            if(EXCLUDED_OPERATION_IDS.contains(operation.getUniqueId()) || !(operation instanceof WorkflowDocumentOperation)) {
                continue;
            }
            GeneiousActionOptions actionOptions = operation.getActionOptions();
            if(!actionOptions.isAvailableToWorkflows()) {
                hiddenOperations.add(operation);
            }
        }
        return hiddenOperations;
    }

    /**
     * Appends a distinguishing suffix when other operations share the same menu name. The suffix
     * is the part of this ID after its shortest common prefix with any of them, lowercased, with
     * one trailing underscore dropped. Example: IDs "Foo_A_" and "Foo_B_" share "Foo_", so the
     * suffix is "a_", trimmed to "a", giving "Name (a)".
     */
    private static String uniqueMenuLabel(DocumentOperation op, List<DocumentOperation> allWorkflowOperations) {
        String menuName = getMenuName(op);
        String id = op.getUniqueId();
        int commonPrefixEnd = id.length();
        for (DocumentOperation operation : allWorkflowOperations) {
            if(operation == op) {
                continue;
            }
            String menuName2 = getMenuName(operation);
            if(!menuName2.equals(menuName)) {
                continue;
            }
            String id2 = operation.getUniqueId();
            // A shorter other ID caps the prefix length, which also keeps charAt within the bounds
            // of both strings.
            if(id2.length() < commonPrefixEnd) {
                commonPrefixEnd = id2.length();
            }
            // commonPrefixEnd only ever shrinks, so after the loop it is the shortest prefix
            // shared with any operation of the same name.
            for (int i = 0; i < commonPrefixEnd; i++) {
                char c1 = id.charAt(i);
                char c2 = id2.charAt(i);
                if(c1 != c2) {
                    commonPrefixEnd = i;
                    break;
                }
            }
        }
        // If this ID is a prefix of every clashing ID, commonPrefixEnd stays at its full length
        // and no suffix is added.
        if(commonPrefixEnd < id.length()) {
            String uniquePostfix = id.substring(commonPrefixEnd).toLowerCase();
            if(uniquePostfix.endsWith("_")) {
                uniquePostfix = uniquePostfix.substring(0, uniquePostfix.length() - 1);
            }
            menuName += " (" + uniquePostfix + ")";
        }
        return menuName;
    }

    /**
     * Builds the label for an operation from its action options. "batch export..." becomes
     * "Export", and the name is prefixed with the parent's name or else with the category's name()
     * unless it is None. A trailing "..." is then removed, so "Align..." in category X becomes "X
     * -> Align".
     */
    public static String getMenuName(DocumentOperation op) {
        GeneiousActionOptions actionOptions = op.getActionOptions();
        String menuName = actionOptions.getName();
        if(menuName.equalsIgnoreCase("batch export...")) {
            menuName = "Export";
        }
        GeneiousActionOptions parent = actionOptions.getParentOptions();
        if(parent != null) {
            menuName = parent.getName() + " -> " + menuName;
        }
        else {
            GeneiousActionOptions.Category c = actionOptions.getCategory();
            if(c != null && c != GeneiousActionOptions.Category.None) {
                menuName = c.name() + " -> " + menuName;
            }
        }
        if(menuName.endsWith("...")) {
            menuName = menuName.substring(0, menuName.length() - 3);
        }
        return menuName;
    }

    /**
     * A list model that shows only the source entries accepted by a predicate. With no filter it
     * passes every call straight through to the source.
     */
    private static class FilteredListModel extends AbstractListModel {
        private final ListModel _source;
        private FilterPredicate _filter;

        /**
         * Holds the source index for each visible row; for example, [0, 3] means row 1 shows
         * source entry 3.
         */
        private final ArrayList<Integer> _indices = new ArrayList<Integer>();

        public FilteredListModel(ListModel source) {
            if (source == null) {
                throw new IllegalArgumentException("Source is null");
            }

            _source = source;

            // Any change in the source rebuilds the index list, so the visible rows stay in step
            // with it.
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
            _filter = filter;
            doFilter();
        }

        /**
         * Rebuilds the index list by testing every source entry in order. Listeners are notified
         * only when a filter is set; with none, the indices are cleared and getSize falls back to
         * the source.
         */
        public void doFilter() {
            _indices.clear();
            FilterPredicate filter = _filter;
            if (filter != null) {
                int size = _source.getSize();
                for (int i = 0; i < size; ++i) {
                    Object element = _source.getElementAt(i);
                    if (filter.accepts(element)) {
                        _indices.add(i);
                    }
                }
                fireContentsChanged(this, 0, getSize() - 1);
            }
        }

        public int getSize() {
            // The two methods below branch on _filter the same way, so sizes and indices always
            // refer to the same view.
            return _filter != null ? _indices.size() : _source.getSize();
        }

        public Object getElementAt(int index) {
            return _filter != null ? _source.getElementAt(_indices.get(index)) : _source.getElementAt(index);
        }

        /**
         * A test applied to each source entry; true keeps the entry visible.
         */
        public interface FilterPredicate {
            boolean accepts(Object value);
        }
    }
}
