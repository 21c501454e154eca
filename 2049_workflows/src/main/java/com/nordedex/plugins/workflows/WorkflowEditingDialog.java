/*
 * Builds and runs a modal Swing dialog for creating, viewing or editing a workflow: a name, an
 * HTML description, an icon, a sharing flag and an ordered table of steps. editWorkflow assembles
 * the form and the step table and wires the toolbar, keyboard and mouse handlers. Adding steps
 * goes through a popup menu fed by the operations listed from PluginUtilities, the
 * recent-operation ids and the element registry. Step options are edited in a nested options
 * dialog while OptionsEditingState is flagged. When OK passes validation, the form values are
 * written into the workflow, which is saved and returned; every other path returns null.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.operations.RecentOperations;
import com.nordedex.geneious.common.privateapi.OptionsEditingState;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.GTextField;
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
import java.util.List;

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
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;

public class WorkflowEditingDialog {
    private static final boolean SHOW_DEBUG = false;

    /**
     * Returns the saved workflow, or null on Cancel, in view-only mode, or when
     * editUnchangedWorkflow is set and the edit left the XML identical. A null workflow means a
     * new one is created on OK. otherWorkflows is only used to reject duplicate names.
     */
    public static Workflow editWorkflow(Workflow workflow, final WorkflowManager manager, List<Workflow> otherWorkflows, String title, boolean editUnchangedWorkflow) {

        // This flag gates the add button, the name, description, icon and sharing controls, drag
        // reordering, key deletion and the choice between OK/Cancel and a lone OK.
        final boolean canEditWorkflow = workflow == null || !workflow.isEditable();
        final Workflow originalWorkflow = workflow;
        // The table works on the results of copy() rather than the workflow's own element objects.
        // The step list reaches the workflow only through setElements after OK.
        List<WorkflowElement> elements = new ArrayList<WorkflowElement>();
        if(workflow != null) {
            for (WorkflowElement workflowElement : workflow.getWorkflowElements()) {
                elements.add(workflowElement.copy());
            }
        }

        final JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
        toolbar.setFloatable(false);

        final JPanel optionsPanel = new GPanel(new BorderLayout());
        final JButton addButton = new JButton("Add Step", IconUtilities.getIcons("plusOrange16.png").getIcon16());
        addButton.setToolTipText("Adds a new step in the workflow");

        addButton.setEnabled(canEditWorkflow);
        final JButton deleteButton = new JButton("Delete Step", IconUtilities.getIcons("minusOrange16.png").getIcon16());

        // The label reflects whether options can be changed; the button is enabled or disabled
        // later by the selection listener.
        final JButton showButton = new JButton(canEditWorkflow ? "View/Edit Options" : "View Options", IconUtilities.getIcons("edit16.png", "edit24.png").getIcon16());

        toolbar.add(addButton);
        toolbar.add(deleteButton);
        toolbar.add(showButton);


        // The glue pushes the Help button to the far right of the toolbar.
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(createHelpButton());


        // Initialize data.
        final SpringLayout layout = new SpringLayout();
        final JPanel propertiesPanel = new GPanel(layout);

        JLabel jLabel = new GLabel("Workflow Name: ", JLabel.RIGHT);

        propertiesPanel.add(jLabel);
        final JTextField nameField = new GTextField();
        nameField.setEnabled(canEditWorkflow);
        // Kept so the OK validation can skip the duplicate-name check when the name is unchanged
        // apart from case.
        final String originalName = workflow != null ? workflow.getName() : "";
        nameField.setText(originalName);
        propertiesPanel.add(nameField);

        propertiesPanel.add(new GLabel("Description: ", JLabel.RIGHT));
        final GTextArea descriptionField = new GTextArea();
        descriptionField.setFont(new JLabel().getFont());
        descriptionField.setRows(3);
        descriptionField.setLineWrap(true);
        descriptionField.setWrapStyleWord(true);

        descriptionField.setToolTipText("<html>An html description of what the workflow does. This will be displayed as part of the operation<br>options and when user briefly hovers the mouse over the workflow in the drop down menu.</html>");
        descriptionField.setEnabled(canEditWorkflow);
        if(workflow != null) {
            descriptionField.setText(workflow.getDescription());
        }
        propertiesPanel.add(new JScrollPane(descriptionField));

        propertiesPanel.add(new GLabel("Icon: ", JLabel.RIGHT));
        // With no workflow, the chooser starts from null icons.
        IconChooser iconChooser = new IconChooser(workflow != null ? workflow.getIcons() : null);
        iconChooser.setEnabled(canEditWorkflow);
        propertiesPanel.add(iconChooser);

        final GCheckBox shareWorkflow = new GCheckBox("Share (read-only) with other Shared Database users");
        shareWorkflow.setEnabled(canEditWorkflow);
        shareWorkflow.setSelected(workflow != null && workflow.isShared());
        // A label holding only the shared icon fills the left column of the fourth row, keeping
        // the label/field pairs aligned.
        propertiesPanel.add(new JLabel("", WorkflowManager.sharedIcons.getIcon16(), JLabel.RIGHT));
        propertiesPanel.add(shareWorkflow);


        // Arranges the eight components added above into 4 rows of 2 columns. They must be added
        // in label-then-field order, and the row count must match the number of pairs.
        LayoutUtils.makeSpringGrid(propertiesPanel, 4, 2, 5, 5, 5, 5);

        // Do layout.
        final JPanel mainPanel = new GPanel(new BorderLayout());
        mainPanel.add(propertiesPanel, BorderLayout.NORTH);
        mainPanel.add(optionsPanel, BorderLayout.CENTER);

        optionsPanel.add(toolbar, BorderLayout.NORTH);

        // Shared by the table row height and the viewport sizing below.
        final int rowHeight = 55;

        final WorkflowTableModel tableModel = new WorkflowTableModel(elements);
        final JTable jTable = createWorkflowTable(showButton, rowHeight, tableModel, canEditWorkflow);

        JScrollPane scrollFrame = new JScrollPane(jTable);
        scrollFrame.getViewport().setBackground(SystemColor.control.darker());
        // Clicking the empty viewport area below the last row clears the selection, which disables
        // Delete and View through the selection listener.
        scrollFrame.getViewport().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                jTable.getSelectionModel().clearSelection();
            }

        });
        // The preferred viewport height grows with the step count but is never below 400. For
        // example, 10 steps give 10*55=550, while 3 steps give 165, which is raised to 400.
        int h = elements.size() * rowHeight;
        scrollFrame.getViewport().setPreferredSize(new Dimension(700, Math.max(h, 400)));
        optionsPanel.add(scrollFrame, BorderLayout.CENTER);

        ListSelectionListener selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Repaints so the cell renderer redraws rows whose selection state changed.
                jTable.repaint();
                int row = jTable.getSelectedRow();
                deleteButton.setEnabled(canEditWorkflow && row >= 0);
                // Viewing options needs only a selected row; deleting also needs edit permission.
                showButton.setEnabled(row >= 0);
            }
        };
        jTable.getSelectionModel().addListSelectionListener(selectionListener);
        // Invoked once by hand so the buttons start disabled before anything is selected; the
        // event argument is not read.
        selectionListener.valueChanged(null);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                showAddStepMenu(manager, addButton, mainPanel, jTable, originalWorkflow);
            }
        });
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                removeSelectedRow(jTable);
            }
        });
        jTable.addKeyListener(new KeyAdapter() {

            @Override
            public void keyTyped(KeyEvent e) {
                if(canEditWorkflow) {
                    // 0x7F and 0x8 are the Delete and Backspace key characters, so either one
                    // removes the selected step.
                    if (e.getKeyChar() == 0x7F || e.getKeyChar() == 0x8) {
                        removeSelectedRow(jTable);
                    }
                }
            }

        });

        showButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Safe to index with the selected row because this button is enabled only when a
                // row is selected. Options are shown editable only when the workflow can be
                // edited.
                editElementOptions(manager, jTable.getSelectedRow(), tableModel.getElements().get(jTable.getSelectedRow()), jTable, canEditWorkflow);
            }
        });

        final Dialogs.DialogAction okAction = createOkAction(otherWorkflows, nameField, originalName, tableModel);
        Dialogs.DialogAction[] actions = new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL};
        // In view-only mode the dialog offers just OK, so the name and step validation in okAction
        // never runs.
        if(!canEditWorkflow){
            actions = Dialogs.OK_ONLY;
        }
        final Dialogs.DialogOptions windowOptions = new Dialogs.DialogOptions(actions, title);
        // The dialog's maximum size is capped to the monitor that holds most of the currently
        // active window.
        Rectangle activeWindowBounds = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow().getBounds();
        Rectangle bestScreenBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(activeWindowBounds);
        windowOptions.setMaxWidth(bestScreenBounds.width);
        windowOptions.setMaxHeight(bestScreenBounds.height);
        final Dialogs.DialogAction dialogAction = Dialogs.showDialog(windowOptions, mainPanel);

        if (dialogAction == okAction) {
            if(!canEditWorkflow) {
                return null;
            }
            // Captured before the setters below change the workflow, so the later comparison sees
            // the pre-edit state.
            Element originalXML = workflow != null ? workflow.toXML() : null;
            if (workflow == null) {
                workflow = new Workflow();
            }
            // These setters write straight into the passed workflow object when one was given,
            // even on the unchanged path that returns null.
            workflow.setName(nameField.getText());
            workflow.setDescription(descriptionField.getText());
            workflow.setElements(tableModel.getElements());
            workflow.setIcons(iconChooser.getSelectedIcons());
            workflow.setShared(shareWorkflow.isSelected());
            // Compares the raw XML text before and after the edit. Identical output means nothing
            // changed, so nothing is saved. A new workflow has no original XML and is always
            // saved.
            if(editUnchangedWorkflow && originalXML != null &&
                   StringUtilities.formatElementRaw(workflow.toXML()).equals(StringUtilities.formatElementRaw(originalXML))) {
                return null;
            }
            // Derived data is refreshed before saving, so the stored copy reflects the new
            // elements and settings.
            workflow.updateDerivedData();
            workflow.save();
            return workflow;
        }
        return null;
    }


    /**
     * Creates the single-selection, headerless step table. Drag-and-drop row reordering is
     * installed only when editing is allowed. Mouse handlers keep the model's hover row current
     * and turn a double-click into a click of editButton.
     */
    private static JTable createWorkflowTable(final JButton editButton, final int rowHeight, final WorkflowTableModel tableModel,
                                              boolean canEditWorkflow) {
        final JTable jTable = new GTable(tableModel);
        if(canEditWorkflow) {
            jTable.setDragEnabled(true);
            jTable.setDropMode(DropMode.INSERT_ROWS);
            TransferHandler transferHandler = new TableRowTransferHandler(jTable);
            jTable.setTransferHandler(transferHandler);
        }
        // Every cell whose column class is WorkflowElement is drawn by this renderer, which reads
        // the model for hover state.
        jTable.setDefaultRenderer(WorkflowElement.class, new WorkflowElementCellRenderer(tableModel));
        jTable.setGridColor(Color.red);
        jTable.setShowGrid(false);
        // Zero spacing with the grid hidden lets each rendered step fill its cell edge to edge.
        jTable.setIntercellSpacing(new Dimension(0, 0));
        jTable.setAutoCreateColumnsFromModel(true);
        jTable.setRowHeight(rowHeight);
        jTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable.setTableHeader(null);


        jTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Double-clicking a selected row acts like pressing the View/Edit Options button.
                if (e.getClickCount() == 2 && jTable.getSelectedRow() >= 0) {
                    editButton.doClick();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // setHighlightedRow reports whether the hover row changed, so repaints happen only
                // on real changes; -1 clears the highlight when the mouse leaves.
                if(tableModel.setHighlightedRow(-1)) {
                    jTable.repaint();
                }
            }

        });
        jTable.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // rowAtPoint returns -1 below the last row, which clears the highlight the same
                // way leaving the table does.
                if(tableModel.setHighlightedRow(jTable.rowAtPoint(e.getPoint()))) {
                    jTable.repaint();
                }
            }
        });
        return jTable;
    }

    /**
     * Returns the OK action whose performed method validates the form. Returning false keeps the
     * dialog open after a message, so the three checks run in order: the name is present, the name
     * is not taken, and at least one step exists.
     */
    private static Dialogs.DialogAction createOkAction(final List<Workflow> otherWorkflows, final JTextField nameField, final String originalName, final WorkflowTableModel tableModel) {
        return new Dialogs.DialogAction("OK") {
            public boolean performed(GDialog dialog) {
                String name = nameField.getText();
                if (name.isEmpty()) {
                    Dialogs.showMessageDialog("You must give the workflow a name");
                    return false;
                }

                // Names are compared case-insensitively. Keeping the original name, even with
                // different casing, skips the check. Sample workflows never count as clashes.
                if (!name.equalsIgnoreCase(originalName)) {
                    for (Workflow w : otherWorkflows) {
                        if (!w.isSample() && w.getName().equalsIgnoreCase(name)) {
                            Dialogs.showMessageDialog("There is already a workflow called '" + w.getName() + "'");
                            return false;
                        }
                    }
                }

                List<WorkflowElement> elements = tableModel.getElements();
                if (elements.isEmpty()) {
                    Dialogs.showMessageDialog("A workflow must contain at least one step");
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Builds and shows the Add Step popup. It offers the full operation chooser, a submenu of
     * recently used operations, and one item per registered element, where null registry entries
     * become separators. Each choice inserts the new step after the selected row.
     */
    private static void showAddStepMenu(WorkflowManager manager, JButton addButton, JPanel mainPanel, final JTable jTable, Workflow originalWorkflow) {
        List<OperationEntry> operations = listOperationEntries();
        JPopupMenu addMenu = new JPopupMenu();
        addMenu.setInvoker(addButton);
        // The count shown is the number of operation entries listed just above, before any
        // filtering.
        JMenuItem addOperationItem = new JMenuItem("Add Operation (from " + operations.size() + " available)...", StandardIcons.tools.getIcons().getIcon16());
        addOperationItem.setToolTipText("Runs one of the standard operations available in Geneious.");
        addMenu.add(addOperationItem);
        addOperationItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                WorkflowElement element = chooseOperation(mainPanel);
                if (element != null) {
                    insertElementAfterSelection(element, jTable);
                }
            }
        });

        JMenu recentOperationsMenu = new JMenu("Add Recently Used Operation");
        recentOperationsMenu.setToolTipText("Runs one of the standard operations available in Geneious which you have used recently.");
        // Recent ids are skipped when they match the operation id of the workflow being edited, or
        // when they no longer match any operation in the list.
        for(final String operationId : (List<String>) (List) RecentOperations.getRecentOperationIds()) {
            if(originalWorkflow != null && operationId.equals(originalWorkflow.getOperationId())) {
                continue;
            }
            OperationEntry operation = findOperation(operations, operationId);
            if(operation == null) {
                continue;
            }
            final GeneiousActionOptions actionOptions = operation.operation.getActionOptions();

            JMenuItem item = new JMenuItem(operation.name, actionOptions.getIcon16());

            item.setToolTipText(actionOptions.getDescription());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Choosing a recent operation moves it back into the recent list before the
                    // step is inserted.
                    RecentOperations.addRecentOperation(operationId);
                    insertElementAfterSelection(new DocumentOperationWorkflowElement(operationId), jTable);
                }
            });
            recentOperationsMenu.add(item);
        }
        // The submenu is added only when at least one recent operation survived the filtering.
        if(recentOperationsMenu.getSubElements().length > 0) {
            addMenu.add(recentOperationsMenu);
        }


        addMenu.addSeparator();

        for (final WorkflowElement element : ElementRegistry.getAll()) {
            if (element == null) {
                addMenu.addSeparator();
                continue;
            }

            JMenuItem item = new JMenuItem(element.getName(), ElementRegistry.getIcon(element, 16));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The registry entry acts as a template; each click adds a fresh copy so steps
                    // never share one instance.
                    WorkflowElement elementToAdd = element.copy();
                    if (elementToAdd.isConfigurable()) {
                        // Computes the row the new step will occupy, which getOptions may use.
                        // With row 2 selected the step will sit at 3; with no selection it goes
                        // after the current last row.
                        int row = jTable.getSelectedRow();
                        if (row >= 0) {
                            row++;
                        } else {
                            row = jTable.getModel().getRowCount();
                        }
                        boolean ok = editElementOptions(manager, row, elementToAdd, jTable, true);
                        // Cancelling the options dialog abandons the step entirely.
                        if (!ok) {
                            return;
                        }
                    }
                    insertElementAfterSelection(elementToAdd, jTable);
                }
            });
            item.setToolTipText(element.getDescription());
            addMenu.add(item);
        }

        addMenu.show(addButton, addButton.getX(), addButton.getY() + addButton.getHeight());
    }

    /**
     * Creates the Help button, which shows a fixed HTML explanation of how steps pass, group and
     * split documents, illustrated with icons and bundled images.
     */
    private static JButton createHelpButton() {
        final JButton helpButton = new JButton("Help", StandardIcons.help.getIcons().getIcon16());
        helpButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The sequence-list document icon is embedded beside the example lists in the help
                // text.
                String documentIconImage = iconTag(DocumentType.SEQUENCE_LIST_TYPE.documentIcon);
                Dialogs.showMessageDialog("<html><b>Overview</b><br>" +
                        "Each workflow is made up of one or more steps. Each step accepts one or more documents as input and produces one or more documents as output which are used as input to the next step in the workflow. " +
                        "The documents selected when the workflow is run are provided as input to the first step. The output from the final step is produced as output from the workflow and saved in the database. " +
                        "A document is a single entry that can be selected from your Geneious database. For example a single document can be an alignment, a sequence list, a tree, or a stand-alone sequence." +

                        "<br><br><b>Simple Workflows</b><br>" +
                        "Initially all documents provided to the workflow are grouped into a single set of documents which are used as input to a single invocation of the first step in the workflow. " +
                        "Each workflow step will produce one or more output documents, all of which are grouped together and used as input into the next step in the workflow. " +
                        "Therefore, if none of the special grouping or separation workflow steps are used each workflow step will be called just once. " +

                        "<br><br><b>Grouping and separating documents</b><br>" +
                        "By using the special grouping and separation workflow steps you can create workflows where each step in the workflow may be invoked in parallel " +
                        "on different sets of documents. For example if the first step in the workflow uses the <b>For Each Sequence / Extract Sequences From List</b> step, " +
                        "then each input sequence is placed into a separate document and the following step will be invoked independently on each sequence. " +
                        "Each call to the following step may produce one or more documents. Each of these sets of output documents are used independently as " +
                        "inputs to multiple invocations of the next workflow step. Alternatively you could group these results together again to use as input to a single " +
                        "call to the next workflow step. " +

                        "<br><br>No matter what document grouping or separation (<b>For Each...</b>) operations are used, each step in the workflow is always run to completion " +
                        "on all data sets before starting on the next step in the workflow." +

                        "<br><br><b>Document Grouping Example</b><br>" +
                        "Consider the following 2 sequence list documents selected as input to a workflow<br>" +
                        "<table><tr><td valign=middle>" + documentIconImage + "</td><td valign=middle>List 1:</td><td valign=middle>" + resourceTag("list1.png", 1) + "</td></tr>" +
                        "<tr><td valign=middle>" + documentIconImage + "</td><td valign=middle>List 2:</td><td valign=middle>" + resourceTag("list2.png", 1) + "</td></tr>" +
                        "</table><br>With the following workflow<br>" + resourceTag("extractAndLigate.png", 1) + "<br>" +
                        "Before the first step in the workflow, we have 2 documents, so these will be provided together in a single " +
                        "invocation of the first step (Extract Annotations). In practice the 'Extract Annotations' operation will " +
                        "produce 2 sequence list documents as output in this case. However, a similarly written operation could " +
                        "have produced separate sequence documents instead and for the remainder of these examples we will assume it did that. " +
                        "So all 8 sequence documents produced by 'Extract Annotations' will then be provided as input to a single invocation of the " +
                        "Ligate operation which will produce a single sequence as output:<br>" + resourceTag("results1.png", 1) + "<br><br>" +

                        "Using the same 2 sequence lists with the following workflow<br>" +
                        resourceTag("extractLigateAndAlign.png", 1) + "<br>" +
                        "The first step in this workflow  (<b>" + "For Each Document" + "</b>) splits the 2 documents into 2 separate sets so that the second step in the workflow " +
                        "will be invoked twice (once on each document). If we instead used <b>" + "For Each Sequence / Extract Sequences From List" + "</b> then the second step in the workflow would be invoked 8 times. " +
                        "<br><br>" +
                        "After the second step (Extract Annotations) we will have 2 sets of documents, " +
                        "each set containing 4 documents, with each document containing a single sequence. So there will be 2 invocations of the third " +
                        "step (Ligate Sequences), with each invocation receiving 4 documents as input. " +
                        "Each ligation will produce a single sequence document as output for a total " +
                        "of 2 documents. <br><br>" +
                        "However, these 2 documents are not part of the same set of documents. If we wanted to align these 2 sequences, we " +
                        "can't just invoke the alignment operation as the next step. If we tried that, the alignment operation would be invoked twice, " +
                        "with each alignment call receiving just a single sequence document as input. The alignments will fail in this case. The solution is to " +
                        "group our 2 sets of documents into a single set of documents using the <b>" + "Group Documents" + "</b> step. And this single set of documents " +
                        "can be passed to the alignment operation to produce this output:<br><br>" +
                        resourceTag("results2.png", 1) + "<br><br>" +

                        "<b>Advanced document management</b><br>" +
                        "It is also possible to insert documents into later stages of the workflow, either from additional documents the user " +
                        "selects in the options when they first start the workflow (using the <b>" + "Add document chosen when running workflow" + "</b> step) " +
                        "or to use documents from earlier stages in the workflow (using the <b>" + "Combine With Earlier Document(s)" + "</b> step). " +
                        "You can create branches in your workflows by using the <b>" + "Save Documents / Branch" + "</b> step " +
                        "often in conjunction with a <b>Filter Documents</b> step as the first step in each branch. For an example on branching and filtering, " +
                        "see the sample 'Identify Organism' workflow." +
                        "</html>", "Workflow Editing Help");


            }
        });
        return helpButton;
    }

    /**
     * Converts a 16-pixel icon into an HTML img tag with no border, using a URL from
     * IconUtilities.
     */
    private static String iconTag(Icons icons) {
        return imageTag(IconUtilities.createIconUrl(icons.getIcon16()), 0);
    }

    /**
     * Resolves the path from the classpath root through ElementRegistry's class, then wraps it as
     * an img tag.
     */
    private static String resourceTag(String path, int border) {
        return imageTag(ElementRegistry.class.getResource("/" + path), border);
    }

    /**
     * The border attribute is written only for a positive border; zero or negative values omit it.
     */
    private static String imageTag(URL url, int border) {
        if(border > 0) {
            return "<img border=" + border + " src=\"" + url + "\">";
        }
        else {
            return "<img  src=\"" + url + "\">";
        }
    }

    /**
     * Does nothing without a selection. Otherwise the element is removed from the model's list,
     * and the edited list is handed back through setElements.
     */
    private static void removeSelectedRow(final JTable jTable) {
        if (jTable.getSelectedRow() >= 0) {
            WorkflowTableModel model = (WorkflowTableModel)jTable.getModel();
            List<WorkflowElement> elements = model.getElements();
            elements.remove(jTable.getSelectedRow());
            model.setElements(elements);
        }
    }

    /**
     * Inserts directly after the selected row, or appends when nothing is selected. For example,
     * with row 2 selected the element goes to index 3 and the selection moves to 3. With no
     * selection the selection stays empty. A null element is ignored.
     */
    private static void insertElementAfterSelection(WorkflowElement element, JTable jTable) {
        if(element != null) {
            WorkflowTableModel model = (WorkflowTableModel)jTable.getModel();
            List<WorkflowElement> elements = model.getElements();
            int row = jTable.getSelectedRow();
            if(row >= 0) {
                elements.add(row + 1, element);
            }
            else {
                elements.add(element);
            }
            model.setElements(elements);
            if(row >= 0) {
                jTable.getSelectionModel().setSelectionInterval(row + 1, row + 1);
            }
        }
    }

    /**
     * Shows an element's options inside a wrapper dialog and applies them on OK. Returns true only
     * when the dialog was shown and accepted. row tells the element where it sits in the workflow.
     * When showDialog is false, the options are only prepared, and false is returned without
     * applying anything.
     */
    private static boolean editElementOptions(WorkflowManager manager, int row, WorkflowElement element, JTable table, boolean showDialog) {
        Options options = new Options(WorkflowEditingDialog.class);
        Options elementOptions = null;
        String description = element.getDescription();
        if(description != null) {
            options.addLabel(description);
            // A 1-pixel gray panel spanning the full width acts as a separator under the
            // description.
            JPanel panel = new JPanel();
            panel.setBackground(Color.GRAY);
            panel.setPreferredSize(new Dimension(100, 1));
            Options.Option customComponent = options.addCustomComponent(panel);
            customComponent.setFillHorizontalSpace(true);
            customComponent.setSpanningComponent(true);
        }
        // The editing flag stays set for the entire build-and-show sequence and is cleared in the
        // finally block, including on early returns and exceptions.
        OptionsEditingState.setEditing(true);
        try {
            try {
                elementOptions = element.getOptions(row);
                if(elementOptions != null) {
                    options.addChildOptions("childOptions", "", "", elementOptions);
                }
                else {
                    options.addLabel("This operation has no options.");
                }
            } catch (DocumentOperationException e) {
                options.addLabel(e.getMessage());
            }

            if(!showDialog) {
                OptionsUtilities.prepareOptions(options, null);
                return false;
            }
            boolean ok = Dialogs.showOptionsDialog(options, "Edit " + element.getName(), false);
            if(!ok) {
                return false;
            }
            // Applies the same Options object that was embedded and edited in the dialog; it is
            // null when the element has none.
            element.setOptions(elementOptions);
            // For custom-code steps, the encoded source is passed to the manager's
            // addTrustedCodeHashes after the user accepts the options.
            if(element instanceof WorkflowElementCustomCode) {
                manager.addTrustedCodeHashes(Collections.singleton(((WorkflowElementCustomCode)element).getEncodedSource()));
            }

            // Update the row.
            ((WorkflowTableModel)table.getModel()).refreshTable();
            return true;
        } finally {
            OptionsEditingState.setEditing(false);
        }

    }

    /**
     * Shows a filterable, alphabetically sorted list of every available operation. Returns a new
     * step for the chosen one and records it as recently used. Returns null when the dialog is
     * cancelled or nothing can be chosen.
     */
    private static WorkflowElement chooseOperation(Component mainPanel) {
        final List<OperationEntry> operations = listOperationEntries();
        // This is the same list object, not a copy, so the sort reorders operations, which the
        // list model below reads.
        List<OperationEntry> sortedOperations = operations;
        Collections.sort(sortedOperations, new Comparator<OperationEntry>() {
            public int compareByName(OperationEntry o1, OperationEntry o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }

            public int compare(OperationEntry o1, OperationEntry o2) {
                return compareByName(o1, o2);
            }

        });
        AbstractListModel listModel = new AbstractListModel() {
            public int getSize() {
                return operations.size();
            }

            public Object getElementAt(int index) {
                return operations.get(index);
            }
        };
        final FilteredListModel filterModel = new FilteredListModel(listModel);

        final SearchPanel searchPanel = new SearchPanel("", null, true);
        // The filter keeps entries whose display name contains the search text, ignoring case;
        // empty or null text keeps everything.
        filterModel.setFilter(new FilteredListModel.FilterPredicate() {
            public boolean accepts(Object o) {
                OperationEntry operation = (OperationEntry)o;
                String searchText = searchPanel.getSearchText();
                if (searchText == null || searchText.isEmpty()) {
                    return true;
                }
                return operation.name.toLowerCase().contains(searchText.toLowerCase());
            }
        });

        // Both starting and clearing a search re-run the filter, so the list follows the search
        // box.
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String s) {
                filterModel.doFilter();
            }

            public void searchStopped() {
                filterModel.doFilter();
            }
        });

        final JList operationList = new JList(filterModel);
        operationList.setCellRenderer(new IconListRenderer<OperationEntry>(16, 1) {
            @Override
            public Icons getIcons(OperationEntry entry, int index) {
                return entry.operation.getActionOptions().getIcons();
            }

            @Override
            public String getString(OperationEntry entry) {
                return entry.getLabel();
            }
        });

        operationList.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // A double-click on an entry presses the dialog's default button when one exists,
                // which acts like OK.
                if (e.getClickCount() == 2 && operationList.getSelectedIndex() >= 0 && operationList.getRootPane() != null && operationList.getRootPane().getDefaultButton() != null) {
                    operationList.getRootPane().getDefaultButton().doClick();
                }
            }

        });
        JScrollPane scrollPane = new JScrollPane(operationList);
        JPanel mainPanel2 = new JPanel(new BorderLayout());
        JPanel searchPanel2 = new JPanel(new FlowLayout());
        searchPanel2.setBorder(new EmptyBorder(0, 2, 2, 2));
        searchPanel2.add(new GLabel("Filter: "));
        searchPanel2.add(searchPanel);
        mainPanel2.add(searchPanel2, BorderLayout.NORTH);
        mainPanel2.add(scrollPane, BorderLayout.CENTER);
        mainPanel2.setPreferredSize(new Dimension(400, 800));
        boolean ok = Dialogs.showOkCancelDialog(mainPanel2, "Select an Operation", mainPanel, Dialogs.DialogIcon.NO_ICON);
        if (ok) {
            int index = operationList.getSelectedIndex();
            // With no selection but exactly one entry left after filtering, that entry is taken.
            // This lets a precise filter followed by OK pick it.
            if(index < 0 && filterModel.getSize() == 1) {
                index = 0;
            }
            if(index >= 0) {
                // The index refers to the filtered model the JList shows, so it is resolved
                // through filterModel rather than the raw list.
                String operationId = ((OperationEntry)filterModel.getElementAt(index)).operation.getUniqueId();
                RecentOperations.addRecentOperation(operationId);
                return new DocumentOperationWorkflowElement(operationId);
            }
        }
        return null;
    }

    /**
     * Linear scan by unique id; returns null when no entry matches.
     */
    private static OperationEntry findOperation(List<OperationEntry> list, String operationId) {
        for (OperationEntry entry : list) {
            if (entry.operation.getUniqueId().equals(operationId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Pairs an operation with its de-duplicated display name. The available flag is always set to
     * true by the only constructor.
     */
    private static class OperationEntry {
        public final DocumentOperation operation;
        public final String name;
        public final boolean available;


        private OperationEntry(DocumentOperation operation, String name) {
            this.operation = operation;
            available = true;
            this.name = name;
        }



        public String getLabel() {
            // Since available is always true, this yields plain wrapped HTML, for example
            // "<html>Align</html>" for the name Align.
            return "<html>" + (available ? "" : "<font color='gray'>") + name + (available ? "" : "</font>") + "</html>";
        }
    }

    /**
     * Each display name is made unique against the whole available list, so the work grows with
     * the square of the operation count.
     */
    private static List<OperationEntry> listOperationEntries() {
        List<DocumentOperation> documentOperations = listAvailableOperations();

        List<OperationEntry> results = new ArrayList<OperationEntry>();
        for (DocumentOperation operation : documentOperations) {
            results.add(new OperationEntry(operation, uniqueDisplayName(operation, documentOperations)));
        }
        return results;

    }



    /**
     * Keeps operations whose action options allow use in workflows, minus the three ids listed
     * here.
     */
    static List<DocumentOperation> listAvailableOperations() {
        List<String> operationIdsToIgnore = Arrays.asList(
                "com.nordedex.plugins.biocode.WorkflowBuilder",
                "com.nordedex.plugins.genomeQuest.GenomeQuestSearchOperation",
                "com.nordedex.plugins.assemblybuilder.AssemblyBuilder"
        );

        List<DocumentOperation> allUniqueOperations = PluginUtilities.getDocumentOperations();

        List<DocumentOperation> availableOperations = new ArrayList<DocumentOperation>();

        for (DocumentOperation documentOperation : allUniqueOperations) {
            if(!operationIdsToIgnore.contains(documentOperation.getUniqueId()) && documentOperation.getActionOptions().isAvailableToWorkflows()) {
                availableOperations.add(documentOperation);
            }
        }
        return availableOperations;
    }

    /**
     * Extends the base name with the tail of the unique id when other operations share that base
     * name. uniqueLen shrinks to the shortest common id prefix with any same-named operation, and
     * the remainder becomes a lowercase suffix. For example, ids com.x.AlignA and com.x.AlignB
     * named Align share the 11-character prefix com.x.Align, so they become "Align (a)" and "Align
     * (b)".
     */
    private static String uniqueDisplayName(DocumentOperation element, List<DocumentOperation> otherElements) {
        String baseName = baseName(element);

        String uniqueID = element.getUniqueId();
        int uniqueLen = uniqueID.length();

        for (DocumentOperation el : otherElements) {
            if (el == element) {
                continue;
            }
            if (!baseName(el).equals(baseName)) {
                continue;
            }
            String elID = el.getUniqueId();
            // Limits the comparison to the shorter id, so charAt never runs past the end of either
            // string.
            if (elID.length() < uniqueLen) {
                uniqueLen = elID.length();
            }
            for (int i = 0; i < uniqueLen; i++) {
                if (uniqueID.charAt(i) != elID.charAt(i)) {
                    uniqueLen = i;
                    break;
                }
            }
        }

        // An operation with no name clash keeps its full id length and gets no suffix.
        if (uniqueLen < uniqueID.length()) {
            String suffix = uniqueID.substring(uniqueLen).toLowerCase();
            // A single trailing underscore is dropped from the suffix before it is wrapped in
            // parentheses.
            if (suffix.endsWith("_")) {
                suffix = suffix.substring(0, suffix.length() - 1);
            }
            baseName += " (" + suffix + ")";
        }
        return baseName;
    }

    /**
     * Builds a display name from the action name. A "batch export..." name (any case) becomes
     * Export. The parent menu name, or else a category other than None, is prefixed with " -> ". A
     * trailing "..." is stripped. For example, parent Tools with name "Align..." gives "Tools ->
     * Align".
     */
    public static String baseName(DocumentOperation element) {
        GeneiousActionOptions actionOptions = element.getActionOptions();
        String retval = actionOptions.getName();
        if (retval.equalsIgnoreCase("batch export...")) {
            retval = "Export";
        }

        GeneiousActionOptions parent = actionOptions.getParentOptions();
        if (parent != null) {
            retval = parent.getName() + " -> " + retval;
        }
        else {
            GeneiousActionOptions.Category category = actionOptions.getCategory();
            if (category != null && category != GeneiousActionOptions.Category.None) {
                retval = category.name() + " -> " + retval;
            }
        }

        if (retval.endsWith("...")) {
            retval = retval.substring(0, retval.length() - 3);
        }
        return retval;
    }

    /**
     * A list model showing the subset of a source model accepted by a predicate. _indices maps
     * each visible position to a source index. Filtering re-runs on every source change and on
     * each doFilter call. Without a filter, all calls pass straight through to the source.
     */
    private static class FilteredListModel extends AbstractListModel {
        private final ListModel _source;
        private FilterPredicate _filter;
        private final ArrayList<Integer> _indices = new ArrayList<Integer>();

        public FilteredListModel(ListModel source) {
            // A null source is rejected at once, because every method reads from it.
            if (source == null)
                throw new IllegalArgumentException("Source is null");
            this._source = source;
            _source.addListDataListener(new ListDataListener() {
                @Override
                public void intervalRemoved(ListDataEvent e) {
                    doFilter();
                }

                @Override
                public void intervalAdded(ListDataEvent e) {
                    doFilter();
                }

                @Override
                public void contentsChanged(ListDataEvent e) {
                    doFilter();
                }
            });
        }

        public void setFilter(FilterPredicate filter) {
            this._filter = filter;
            doFilter();
        }

        public void doFilter() {
            // Indices are rebuilt from scratch on each call. With no filter nothing is fired, and
            // the pass-through getters serve the source directly.
            _indices.clear();
            FilterPredicate filter = _filter;
            if (filter != null) {
                int size = _source.getSize();
                for (int i = 0; i < size; i++) {
                    if (filter.accepts(_source.getElementAt(i)))
                        _indices.add(i);
                }
                // The change event covers the new filtered range. For zero matches this is the
                // range 0 to -1.
                fireContentsChanged(this, 0, getSize() - 1);
            }
        }

        public int getSize() {
            // The size and lookups consult _filter so they agree with whichever mode doFilter last
            // used.
            return _filter != null ? _indices.size() : _source.getSize();
        }
        public Object getElementAt(int index) {
            return _filter != null ? _source.getElementAt(_indices.get(index)) : _source.getElementAt(index);
        }

        public static interface FilterPredicate {
            boolean accepts(Object element);
        }
    }

}
