/*
 * Builds and runs the editor dialog for a workflow. The top form holds the name, author,
 * description, icon and two sharing choices that rule each other out, and below it a table of
 * steps is edited through toolbar buttons, keys, double-click, drag and an add-step popup. Steps
 * are edited on copies held in a WorkflowTableModel, and the form and steps are written back to
 * the given workflow, or to a new one, only by the workflow supplier, which save and apply actions
 * call after the validator passes. Cloud sharing is fetched in a SwingWorker, and its state lives
 * in one-element arrays that the lambdas share. The operation chooser lists document operations
 * allowed in workflows, labels each with a name made unique from its id, and narrows the list
 * through FilteredListModel as the user types.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.operations.RecentOperations;
import com.nordedex.geneious.common.privateapi.WorkflowOptionsContext;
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
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SharingSummary;
import com.nordedex.geneious.publicapi.plugin.WorkflowSharingManager;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.OptionsViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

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
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;

/**
 * Has only static methods and static final fields, so all state for one open editor lives in the
 * local variables and lambdas that showWorkflowEditor creates for that dialog.
 */
public class WorkflowEditingDialog {

    private static final boolean debugMode = false;

    /**
     * Shows the workflow editor and allows the user to edit the specified workflow/
     *
     * @param workflow          the workflow to edit. May be null to prompt creation of a new workflow. When saved, this workflow is updated in place.
     * @param workflowManager   A WorkflowManager
     * @param existingWorkflows a List of the workflows that exist already, used to check for name uniqueness
     * @param workflowName      The title of the dialog
     * @param onApply           This is an optional Runnable to run when the "Apply" button is clicked. If it is null, the button will not be shown and no action will be performed on apply.
     * @param onClose           if not null, the editor is non-modal and this Runnable will get called when the window is closed
     * @param windowToCloseIfEditorClosed receives the editor window when the editor is non-modal
     * @return the edited workflow. Null if no workflow was saved, for example the user cancelled the save dialog or the editor is non-modal
     */
    public static Workflow showWorkflowEditor(Workflow workflow, final WorkflowManager workflowManager, final java.util.List<Workflow> existingWorkflows, String workflowName, Runnable onApply, Runnable onClose, AtomicReference<Window> windowToCloseIfEditorClosed) {
        // A non-null onApply turns on apply mode. It adds an Apply button, relabels the save
        // button "Apply & Close", and lets the supplier return null when nothing changed.
        final boolean applyMode = onApply != null;
        // A null workflow means a new one, which is always editable. A read-only workflow disables
        // the editing controls, and the dialog then offers only an OK button.
        final boolean editable = workflow == null || !workflow.isReadOnly();
        final Workflow startingWorkflow = workflow;
        // The table works on copies of the steps, so edits made before a cancel never touch the
        // original elements. The supplier writes them back with setElements only on save or apply.
        List<WorkflowElement> localStepCopies = new ArrayList<>();
        if (workflow != null) {
            for (WorkflowElement element : workflow.getElements()) {
                localStepCopies.add(element.copy());
            }
        }
        JToolBar toolBar = new JToolBar(JToolBar.HORIZONTAL);
        toolBar.setFloatable(false);
        toolBar.setOpaque(false);
        GPanel stepsPane = new GPanel(new BorderLayout());
        JButton addButton = new JButton("Add Step", StandardIcons.plus.getIcons().getIcon16());
        addButton.setToolTipText("Adds a new step in the workflow");
        addButton.setEnabled(editable);
        final JButton deleteButton = new JButton("Delete Step", StandardIcons.minus.getIcons().getIcon16());
        // The label depends on editability, because the same button opens step options read-only
        // when the workflow can't be edited.
        final JButton editButton = new JButton(editable ? "View/Edit Options" : "View Options", StandardIcons.edit.getIcons().getIcon16());

        final JButton moveUpButton = new JButton("Move Up", StandardIcons.upArrow.getIcons().getIcon16());
        moveUpButton.setToolTipText("Moves the selected step up");
        moveUpButton.setEnabled(editable);
        final JButton moveDownButton = new JButton("Move Down", StandardIcons.downArrow.getIcons().getIcon16());
        moveDownButton.setToolTipText("Moves the selected step down");
        moveDownButton.setEnabled(editable);
        toolBar.add(addButton);
        toolBar.add(deleteButton);
        toolBar.add(editButton);
        toolBar.add(moveUpButton);
        toolBar.add(moveDownButton);
        toolBar.add(Box.createHorizontalGlue());
        toolBar.add(createHelpButton());

        SpringLayout springLayout = new SpringLayout();
        // Components go in as label/field pairs, row by row. makeCompactGrid below depends on
        // exactly 7 rows of 2 cells being added in this order.
        GPanel detailsPane = new GPanel(springLayout);
        detailsPane.add(new GLabel("Workflow Name: ", SwingConstants.RIGHT));
        final JTextField workflowNameTextField = new GTextField();
        workflowNameTextField.setEnabled(editable);
        workflowNameTextField.setText(workflow != null ? workflow.getName() : "");
        detailsPane.add(workflowNameTextField);
        detailsPane.add(new GLabel("Author: ", SwingConstants.RIGHT));
        GPanel authorPanel = new GPanel(new BorderLayout(4, 0));
        final JTextField author = new GTextField();
        authorPanel.add(author, BorderLayout.CENTER);
        author.setEnabled(editable);
        // A new workflow's author starts as the DocumentHistory user name, which the cog button
        // next to the field can change.
        author.setText(workflow != null ? workflow.getAuthor() : DocumentHistory.getUserName());
        detailsPane.add(authorPanel);
        GButton authorEditor = new GButton(StandardIcons.cog.getIcons().getIcon16());
        authorEditor.setPaintBorderOnlyOnMouseOver(true);
        authorPanel.add(authorEditor, BorderLayout.EAST);
        // The cog edits the global default author and may also refill this field (see
        // editDefaultAuthor).
        authorEditor.addActionListener(e -> editDefaultAuthor(author));

        detailsPane.add(new GLabel("Description: ", SwingConstants.RIGHT));
        final GTextArea descriptionField = new GTextArea();
        // Takes a plain JLabel's font so the description matches the other labelled fields instead
        // of using the text-area default font.
        descriptionField.setFont(new JLabel().getFont());
        descriptionField.setRows(3);
        descriptionField.setLineWrap(true);
        descriptionField.setWrapStyleWord(true);
        descriptionField.setToolTipText("<html>An html description of what the workflow does. This will be displayed as part of the operation<br>options and when user briefly hovers the mouse over the workflow in the drop down menu.</html>");
        descriptionField.setEnabled(editable);
        if (workflow != null) {
            descriptionField.setText(workflow.getDescription());
        }
        detailsPane.add(new JScrollPane(descriptionField));

        detailsPane.add(new GLabel("Icon: ", SwingConstants.RIGHT));

        // A null icon set for a new workflow leaves the choice to IconChooser's own default.
        final IconChooser iconChooser = new IconChooser(workflow != null ? workflow.getIcons() : null);
        iconChooser.setEnabled(editable);
        detailsPane.add(iconChooser);

        GCheckBox sharedWithServerCheckbox = new GCheckBox("Share (read-only) with other Shared Database users");
        sharedWithServerCheckbox.setEnabled(editable);
        // Both checkboxes start from the workflow's stored settings, and a new workflow starts
        // with both cleared.
        sharedWithServerCheckbox.setSelected(workflow != null && workflow.getSharedDatabaseSetting().get());

        GCheckBox storeOnServerCheckbox = new GCheckBox("Store workflow in cloud");
        storeOnServerCheckbox.setEnabled(editable);
        storeOnServerCheckbox.setSelected(workflow != null && workflow.getCloudStorageSetting().get());

        // The two sharing rows have an icon label in place of a text label, so they still fill
        // both grid columns.
        detailsPane.add(new JLabel("", WorkflowManager.sharedIcons.getIcon16(), SwingConstants.RIGHT));
        detailsPane.add(sharedWithServerCheckbox);

        detailsPane.add(new JLabel("", WorkflowManager.sharedIcons.getIcon16(), SwingConstants.RIGHT));
        detailsPane.add(storeOnServerCheckbox);

        final JLabel sharingSummary = new GLabel("", SwingConstants.LEFT);
        sharingSummary.setEnabled(editable);
        // Placeholder text until fetchSharing replaces it with the real summary for a cloud-stored
        // workflow.
        if (editable && storeOnServerCheckbox.isSelected()) {
            sharingSummary.setText("  (Shared with no other users)");
        }

        // Null when there is no cloud sharing manager. Every use below is guarded against null,
        // and fetchSharing runs only from paths that checked it first.
        final WorkflowSharingManager cloudWorkflowSharingManager = WorkflowManager.getCloudWorkflowSharingManager();
        // Id used for the cloud sharing calls; "newWorkflow" until the workflow has one
        final String[] workflowId = {workflow != null ? workflow.getId() : "newWorkflow"};

        // Captured once when the editor opens, so the sharing dialog keeps showing the opening
        // name even if the name field is edited.
        final String workflowNameForSharing = workflow != null ? workflow.getName() : "New Workflow";

        // Becomes true once a fetch completes. Until then the Share button starts a fetch instead
        // of opening the sharing options.
        final boolean[] accessControlsFetched = {false};
        // Set by the Share button just before it starts a fetch, so the sharing options open as
        // soon as that fetch finishes.
        final boolean[] showSharingOnFetch = {false};

        // Shows an italic "calculating" hint, fetches the access controls on a worker thread, then
        // updates the label and may open the sharing options in done(), which SwingWorker runs on
        // the event dispatch thread.
        final Runnable fetchSharing = () -> {
            assert cloudWorkflowSharingManager != null;
            sharingSummary.setText("  (...calculating)");
            sharingSummary.setFont(sharingSummary.getFont().deriveFont(Font.ITALIC));
            new SwingWorker<SharingSummary, Void>() {

                // Uses the current workflowId[0], so a fetch after the id was reset asks about the
                // placeholder id instead.
                private SharingSummary fetchSummary() {
                    return cloudWorkflowSharingManager.fetchAccessControls(workflowId[0]);
                }

                // get() returns the fetched summary or throws the wrapped failure. Both cases are
                // handled here on the event thread.
                @Override
                protected void done() {
                    try {
                        SharingSummary sharingSummary1 = get();
                        accessControlsFetched[0] = true;
                        // A null summary means the workflow is marked for cloud storage but can't
                        // be found there. The id is reset to the placeholder before the user
                        // chooses where to keep it.
                        if (sharingSummary1 == null) {
                            workflow.resetId();
                            workflowId[0] = "newWorkflow";

                            String saveInCloud = "Store In Cloud";
                            String saveLocally = "Store On Your Computer";
                            String result = (String) Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{saveInCloud, saveLocally}, "Missing Cloud Workflow", null, Dialogs.DialogIcon.WARNING), "<html><b>This workflow was marked as being stored in the Cloud, however we could not find it in your Cloud workspace.</b><br/><br/>Would you like to store this workflow in Geneious Cloud or keep this workflow stored on your computer?</html>");
                            // Any answer other than "Store In Cloud", including closing the
                            // dialog, reverts to local storage and re-enables the Shared Database
                            // option.
                            if (!saveInCloud.equals(result)) {
                                storeOnServerCheckbox.setSelected(false);
                                sharedWithServerCheckbox.setEnabled(true);
                                sharingSummary.setText("");
                                return;
                            }
                            // The user chose the cloud, so access controls are fetched again with
                            // the placeholder id. This call runs on the event thread, unlike the
                            // first fetch.
                            sharingSummary1 = cloudWorkflowSharingManager.fetchAccessControls(workflowId[0]);
                        }
                        sharingSummary.setText(sharingSummary1.getDisplayLabelText());
                        // Only a fetch started by the Share button opens the options. The flag is
                        // cleared first so a later fetch won't open them again.
                        if (showSharingOnFetch[0]) {
                            showSharingOnFetch[0] = false; // If fetching again, it won't launch sharing again
                            Options sharingOptions = cloudWorkflowSharingManager.getEditableOptions(workflowId[0], workflowNameForSharing);
                            sharingOptions.setHideRestoreDefaultsButton(true);
                            boolean okPressed = Dialogs.showOptionsDialog(sharingOptions, "null", false);
                            if (okPressed) {
                                sharingSummary.setText(cloudWorkflowSharingManager.getSharingSummary(workflowId[0]).getDisplayLabelText());
                            }
                        }
                    } catch (InterruptedException | ExecutionException e1) {
                        Dialogs.showMessageDialog("Error fetching access controls: " + e1.getMessage());
                    }
                }

                // Runs on the SwingWorker's background thread, so the network fetch doesn't block
                // the dialog.
                @Override
                protected SharingSummary doInBackground() throws Exception {
                    SharingSummary sharingSummary = fetchSummary();
                    return sharingSummary;
                }
            }.execute();
        };

        // The fetch starts right away only for an editable workflow already stored in the cloud.
        // Otherwise it waits until Share is clicked.
        if (cloudWorkflowSharingManager != null && editable && storeOnServerCheckbox.isSelected()) {
            fetchSharing.run();
        }

        final JButton configureSharing = new GButton("Share");
        // Share starts enabled only when cloud storage is both checked and still changeable.
        configureSharing.setEnabled(storeOnServerCheckbox.isSelected() && storeOnServerCheckbox.isEnabled());
        // The listener is attached only if the cloud is available when the editor opens. Otherwise
        // all cloud controls are disabled and the label asks the user to log in.
        if (cloudWorkflowSharingManager != null && cloudWorkflowSharingManager.isCloudAvailable()) {
            configureSharing.addActionListener(e -> {
                // Availability is checked again on each click, since it can change while the
                // editor is open.
                if (!cloudWorkflowSharingManager.isCloudAvailable()) {
                    Dialogs.showMessageDialog("Log in to your workspace to share workflows");
                } else if (!storeOnServerCheckbox.isSelected()) {
                    Dialogs.showMessageDialog("You must store the workflow in the cloud to share it.");
                } else if (!accessControlsFetched[0]) {
                    showSharingOnFetch[0] = true;
                    fetchSharing.run();
                } else {
                    Options sharingOptions = cloudWorkflowSharingManager.getEditableOptions(workflowId[0], workflowNameForSharing);
                    sharingOptions.setHideRestoreDefaultsButton(true);
                    boolean okPressed = Dialogs.showOptionsDialog(sharingOptions, "null", false);
                    if (okPressed) {
                        sharingSummary.setText(cloudWorkflowSharingManager.getSharingSummary(workflowId[0]).getDisplayLabelText());
                    }
                }
            });
        } else {
            // Without a cloud connection, storing and sharing are both locked off.
            configureSharing.setEnabled(false);
            storeOnServerCheckbox.setEnabled(false);
            sharingSummary.setText("  Log in to a cloud workspace");
            sharingSummary.setEnabled(false);
            configureSharing.setToolTipText("Log in to a cloud workspace to store and share workflows");
        }

        // Cloud storage and Shared Database sharing are mutually exclusive
        if (storeOnServerCheckbox.isSelected() && !sharedWithServerCheckbox.isSelected()) {
            // Whichever box is checked at open locks the other one. If both are checked, neither
            // is locked, and the validator then refuses to save until one is cleared.
            sharedWithServerCheckbox.setEnabled(false);
            sharedWithServerCheckbox.setToolTipText("Sharing with Shared Database is not available while this workflow is stored in Geneious Cloud");
        } else if (sharedWithServerCheckbox.isSelected() && !storeOnServerCheckbox.isSelected()) {
            storeOnServerCheckbox.setEnabled(false);
            configureSharing.setEnabled(false);
            storeOnServerCheckbox.setToolTipText("Storing in Geneious Cloud is not available while this workflow is shared with Shared Database");
        }

        // Checking cloud storage clears and locks the Shared Database box. Unchecking frees both
        // boxes, unless Shared Database is still selected.
        storeOnServerCheckbox.addActionListener(e -> {
            boolean selected = storeOnServerCheckbox.isSelected();
            // Share follows the checkbox, but only while the checkbox itself is enabled.
            configureSharing.setEnabled(selected && storeOnServerCheckbox.isEnabled());
            if (selected) {
                sharedWithServerCheckbox.setSelected(false);
                sharedWithServerCheckbox.setEnabled(false);
                sharedWithServerCheckbox.setToolTipText("Sharing with Shared Database is not available while this workflow is stored in the cloud");
            } else {
                sharedWithServerCheckbox.setToolTipText(null);
                if (sharedWithServerCheckbox.isSelected()) { // Used to be stored in the cloud so is now locked sharing with SharedDatabase
                    storeOnServerCheckbox.setEnabled(false);
                    configureSharing.setEnabled(false);
                } else { // No sharing was selected, we can edit both sharing options again
                    // Re-enabled only for editable workflows, so read-only ones stay locked.
                    sharedWithServerCheckbox.setEnabled(editable);
                }
            }
        });
        // Mirrors the cloud listener: checking Shared Database clears and locks cloud storage and
        // the Share button.
        sharedWithServerCheckbox.addActionListener(e -> {
            if (sharedWithServerCheckbox.isSelected()) {
                storeOnServerCheckbox.setSelected(false);
                storeOnServerCheckbox.setEnabled(false);
                configureSharing.setEnabled(false);
                storeOnServerCheckbox.setToolTipText("Storing in the cloud is not available while this workflow is shared with Shared Database");
            } else {
                storeOnServerCheckbox.setToolTipText(null);
                if (storeOnServerCheckbox.isSelected()) { // Used to be shared with Shared Database so is now locked to cloud
                    sharedWithServerCheckbox.setEnabled(false);
                } else { // No sharing was selected, we can edit both sharing options again
                    // Cloud storage becomes selectable again only if the cloud is reachable at
                    // this moment, not just when the editor opened.
                    storeOnServerCheckbox.setEnabled(editable && cloudWorkflowSharingManager != null && cloudWorkflowSharingManager.isCloudAvailable());
                    configureSharing.setEnabled(storeOnServerCheckbox.isSelected() && storeOnServerCheckbox.isEnabled());
                }
            }
        });

        GPanel sharingPanel = new GPanel(new BorderLayout());

        sharingPanel.add(configureSharing, BorderLayout.WEST);
        sharingPanel.add(sharingSummary, BorderLayout.CENTER);
        // An empty label fills the first column so the sharing panel lines up under the fields in
        // the seventh grid row.
        detailsPane.add(new GLabel("", SwingConstants.LEFT));
        detailsPane.add(sharingPanel);

        // The 7 rows are name, author, description, icon, Shared Database, cloud and sharing.
        // Adding or removing a row in the form means changing rows here too.
        int columns = 2;
        int rows = 7;
        int initX = 5;
        int initY = 5;
        int xPad = 5;
        int yPad = 5;
        SpringUtilities.makeCompactGrid(detailsPane, rows, columns, initX, initY, xPad, yPad);

        JPanel mainPanel = new GPanel(new BorderLayout());
        mainPanel.add(detailsPane, BorderLayout.NORTH);
        mainPanel.add(stepsPane, BorderLayout.CENTER);

        stepsPane.add(toolBar, BorderLayout.NORTH);

        // Used for both the table row height and the starting viewport height below.
        int defaultRowHeight = 55;
        final WorkflowTableModel model = new WorkflowTableModel(localStepCopies);
        final JTable table = createWorkflowTable(editButton, defaultRowHeight, model, editable);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setOpaque(true);
        scrollPane.setBackground(SystemColor.control.darker());
        scrollPane.getViewport().addMouseListener(new MouseAdapter() {
            // A click on empty viewport space below the rows clears the selection, which disables
            // the step-specific buttons through the selection listener.
            @Override
            public void mouseClicked(MouseEvent e) {
                table.getSelectionModel().clearSelection();
            }
        });

        int numberOfSteps = localStepCopies.size();
        // Starting height is steps times 55 pixels, but at least 400. For example 3 steps give
        // 165, so the height is 400, while 10 steps give 550.
        int tableContainerHeight = numberOfSteps * defaultRowHeight;

        scrollPane.getViewport().setPreferredSize(new Dimension(700, Math.max(tableContainerHeight, 400)));
        stepsPane.add(scrollPane, BorderLayout.CENTER);

        // Sets the step buttons' enabled state from the selected row. For example, with 5 rows and
        // row 4 selected, Move Down is off because 4 is not below 4, and with row 0 selected, Move
        // Up is off.
        final ListSelectionListener selectionListener = e -> {
            table.repaint();
            int selectedRow = table.getSelectedRow();
            deleteButton.setEnabled(editable && selectedRow >= 0);

            editButton.setEnabled(selectedRow >= 0);
            moveDownButton.setEnabled(editable && selectedRow >= 0 && selectedRow < table.getRowCount() - 1);
            moveUpButton.setEnabled(editable && selectedRow >= 1);

        };

        table.getSelectionModel().addListSelectionListener(selectionListener);
        // Called once with a null event so the buttons start in the right state before any
        // selection happens.
        selectionListener.valueChanged(null);

        // An effectively-final alias for the starting workflow that the button and supplier
        // lambdas capture.
        final Workflow finalWorkflow = startingWorkflow;

        // Passes the starting workflow so the recent-operations menu can leave out that workflow's
        // own operation id.
        addButton.addActionListener(e -> showAddStepMenu(workflowManager, addButton, mainPanel, table, finalWorkflow));

        deleteButton.addActionListener(e -> removeSelectedStep(table));

        table.addKeyListener(new KeyAdapter() {
            // The typed character is compared with the delete and backspace key codes. Deletion
            // happens only in editable workflows and only when a row is selected.
            public void keyTyped(KeyEvent e) {
                if (editable) {
                    if (e.getKeyChar() == KeyEvent.VK_DELETE || e.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
                        removeSelectedStep(table);
                    }
                }
            }
        });

        // Empty unless apply mode fills it after the Apply action exists. The edit button reads it
        // at click time, so step options then open non-modally and apply the whole workflow after
        // each change.
        final AtomicReference<Runnable> applyRunnableAtomicReference = new AtomicReference<Runnable>();
        // Passes both the selected row and its element, since editStepOptions needs the index for
        // getOptions.
        editButton.addActionListener(e -> editStepOptions(workflowManager, table.getSelectedRow(), model.getElements().get(table.getSelectedRow()), table, editable, applyRunnableAtomicReference.get()));

        // swapSteps checks the bounds, so a move past either end does nothing.
        moveUpButton.addActionListener(e -> {
            int stepToMove = table.getSelectedRow();
            swapSteps(table, stepToMove, stepToMove - 1);

        });

        moveDownButton.addActionListener(e -> {
            int stepToMove = table.getSelectedRow();
            swapSteps(table, stepToMove, stepToMove + 1);

        });

        // Writes every form field and the step list into the starting workflow, or into a new one,
        // and returns it. A read-only workflow always gives null.
        final Supplier<Workflow> workflowSupplier = () -> {
            if (!editable) {
                return null;
            }
            // The XML is taken before any setter runs, so apply mode can tell whether this apply
            // changed anything.
            Element xml = finalWorkflow != null ? finalWorkflow.toXML() : null;
            Workflow workflow1 = finalWorkflow;
            if (workflow1 == null) {
                workflow1 = new Workflow();
            }
            workflow1.setName(workflowNameTextField.getText());
            workflow1.setAuthor(author.getText());
            workflow1.setDescription(descriptionField.getText());
            workflow1.setElements(model.getElements());
            workflow1.setIcons(iconChooser.getSelectedIcons());
            workflow1.getSharedDatabaseSetting().set(sharedWithServerCheckbox.isSelected());
            workflow1.getCloudStorageSetting().set(storeOnServerCheckbox.isSelected());
            // Turning off cloud storage for a workflow that had it clears its cloud id.
            if (finalWorkflow != null && finalWorkflow.getCloudStorageSetting().get() && !storeOnServerCheckbox.isSelected()) {
                workflow1.setCloudWorkflowId(null);
            }

            // The fields are set in every editable case, but the workflow is marked modified and
            // returned only when this test passes. For example, in apply mode with an existing
            // workflow, unchanged XML and no cloud available, the result is null and no change is
            // announced.
            if (!applyMode || xml == null ||
                    !StringUtilities.formatElementRaw(workflow1.toXML()).equals(StringUtilities.formatElementRaw(xml)) ||
                    (cloudWorkflowSharingManager != null && cloudWorkflowSharingManager.isCloudAvailable())) {

                workflow1.markModified();
                workflow1.notifyChanged();
                return workflow1;
            }

            return null;
        };

        // Validates against the original workflow so its own id is skipped in the name-uniqueness
        // check.
        final Supplier<Boolean> validator = createSaveValidator(existingWorkflows, workflowNameTextField, sharedWithServerCheckbox, storeOnServerCheckbox, workflow, model);

        // The same factory builds both buttons. Only the save action closes the dialog after it
        // succeeds.
        Dialogs.DialogAction saveAction = createDialogAction(applyMode ? "Apply & Close" : "OK", true, onApply, workflowSupplier, validator, cloudWorkflowSharingManager, workflowId);

        final Dialogs.DialogAction[] actions;
        // Read-only workflows get a single OK button, so the supplier and validator never run for
        // them.
        if (!editable) {
            actions = Dialogs.OK_ONLY;
        } else {
            if (applyMode) {
                Dialogs.DialogAction applyAction = createDialogAction("Apply", false, onApply, workflowSupplier, validator, cloudWorkflowSharingManager, workflowId);
                actions = new Dialogs.DialogAction[]{saveAction, applyAction, Dialogs.CANCEL};
                // Lets step option dialogs trigger Apply. It passes a null dialog, so that path
                // skips pushing sharing settings to the server.
                applyRunnableAtomicReference.set(() -> applyAction.performed(null));
            } else {
                actions = new Dialogs.DialogAction[]{saveAction, Dialogs.CANCEL};
            }
        }

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(actions, workflowName);
        // The maximum size is the monitor the active window is mostly on, so a tall step list
        // won't push the dialog past the screen.
        Rectangle geneiousMainWindowBounds = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow().getBounds();
        Rectangle monitorToDisplayOn = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(geneiousMainWindowBounds);
        dialogOptions.setMaxWidth(monitorToDisplayOn.width);
        dialogOptions.setMaxHeight(monitorToDisplayOn.height);

        // A non-null onClose makes the editor non-modal with its own taskbar icon. Its result is
        // then not used for saving, and the window is handed back to the caller.
        boolean workflowEditorIsModal = onClose == null;
        dialogOptions.setModal(workflowEditorIsModal);
        if (!workflowEditorIsModal) {
            dialogOptions.setTopLevelDialogWithTaskBarIcon(true);
        }
        if (cloudWorkflowSharingManager != null && cloudWorkflowSharingManager.isCloudAvailable()) {
            // Lets dialogs opened from the editor, such as the sharing options, use it as their
            // owner while the cloud is available.
            dialogOptions.setAllowAsOwnerOfOtherDialogs(true);
        }
        // onClose runs on every close, but the sharing manager's clearEverything runs only when
        // Cancel was clicked.
        dialogOptions.addDialogClosedListener(clicked -> {
            if (onClose != null) {
                onClose.run();
            }
            if (clicked == Dialogs.CANCEL) {
                if (cloudWorkflowSharingManager != null) {
                    cloudWorkflowSharingManager.clearEverything();
                }
            }
        });
        Dialogs.DialogAction result = Dialogs.showDialog(dialogOptions, mainPanel);

        // The save action already ran the supplier inside performed, and here it runs again to
        // produce the return value.
        if (result == saveAction && workflowEditorIsModal) {
            return workflowSupplier.get();
        }
        if (!workflowEditorIsModal) {
            // For a non-modal editor the top-level window of the form is handed to the caller so
            // it can close the editor later.
            windowToCloseIfEditorClosed.set((Window) mainPanel.getTopLevelAncestor());
        }
        return null;
    }

    /**
     * Each action first runs the validator. If that fails, it returns false and the dialog stays
     * open with nothing written.
     */
    private static Dialogs.DialogAction createDialogAction(
            String actionText, boolean shouldCloseOnSuccess, Runnable onsuccess, Supplier<Workflow> workflowSupplier,
            Supplier<Boolean> validator, WorkflowSharingManager cloudWorkflowSharingManager, String[] workflowId) {

        return new Dialogs.DialogAction(actionText) {
            @Override
            public boolean performed(GDialog dialog) {
                Boolean valid = validator.get();
                if (!valid) {
                    return false;
                }
                // Called for its side effect of writing the form into the workflow, so its return
                // value is ignored here.
                workflowSupplier.get();
                // Sharing settings are pushed only for a real dialog and a real cloud id, not the
                // "newWorkflow" placeholder. The push runs as a delayed-progress task over the
                // dialog's root pane.
                if (cloudWorkflowSharingManager != null && dialog != null && !workflowId[0].equals("newWorkflow")) {
                    ThreadUtilities.invokeNowOrLater(() -> DelayDialog.executeTask(dialog.getRootPane(), () -> {
                        cloudWorkflowSharingManager.saveSharingSettingsToServer(workflowId[0]);
                    }, "Sharing", true));
                }
                // onApply runs after the workflow is updated, so it sees the new values.
                if (onsuccess != null) {
                    onsuccess.run();
                }
                // true closes the dialog ("Apply & Close" or "OK"), and false keeps it open (plain
                // "Apply").
                return shouldCloseOnSuccess;
            }
        };
    }

    /**
     * Shows a one-field options dialog for the global default author, with a note that the same
     * name is used for document history, and stores the result through
     * DocumentHistory.setUserName.
     */
    private static void editDefaultAuthor(JTextField authorTextField) {
        Options options = new Options(WorkflowEditingDialog.class);
        final String defaultUsername = DocumentHistory.getUserName();
        Options.StringOption defaultUserNameOption = options.addStringOption("author", "Default Author:", defaultUsername);
        // Both restore flags are turned off for this option, so the dialog works from the current
        // default user name passed as its default value.
        defaultUserNameOption.setRestoreDefaultApplies(false);
        defaultUserNameOption.setRestorePreferenceApplies(false);
        Options.LabelOption defaultUserNameNote = options.addLabel("<html><i><font color='gray'>Note: Default author is also used for document info history.</font></i></html>");
        defaultUserNameNote.setSpanningComponent(true);
        if (Dialogs.showOptionsDialog(options, "Edit Default Author", false, authorTextField)) {
            String newValue = (String) defaultUserNameOption.getValue();
            DocumentHistory.setUserName(newValue);
            // The field is refilled only if it still holds the old default. For example, if the
            // field equals the old default it becomes the new name, but an author the user typed
            // is left alone.
            if (defaultUsername.equals(authorTextField.getText())) {
                authorTextField.setText(newValue);
            }
        }

    }

    /**
     * Builds the steps table with one cell per step, no header, no grid, single-row selection, and
     * hover tracking through the model so the renderer can highlight the row under the mouse.
     */
    private static JTable createWorkflowTable(final JButton editButton, int defaultRowHeight, final WorkflowTableModel model, boolean editable) {
        JTable tempTable = new GTable(model);
        // Drag-and-drop reordering through TableRowTransferHandler is set up only for editable
        // workflows.
        if (editable) {
            tempTable.setDragEnabled(true);
            tempTable.setDropMode(DropMode.INSERT_ROWS);
            tempTable.setTransferHandler(new TableRowTransferHandler(tempTable));
        }
        // The renderer gets the model so it can read the hovered row when it paints.
        tempTable.setDefaultRenderer(WorkflowElement.class, new WorkflowElementCellRenderer(model));
        tempTable.setGridColor(Color.red);
        tempTable.setShowGrid(false);
        tempTable.setBackground(UI.General.getPanelDarkColor());
        tempTable.setIntercellSpacing(new Dimension(0, 0));
        tempTable.setAutoCreateColumnsFromModel(true);
        tempTable.setRowHeight(defaultRowHeight);
        tempTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tempTable.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tempTable.setTableHeader(null);
        tempTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click on a selected row acts like clicking the edit button, so it opens
                // the step options for viewing or editing.
                if (e.getClickCount() == 2 && tempTable.getSelectedRow() >= 0) {
                    editButton.doClick();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // setHoveredRow returns whether the row changed, so the table repaints only when
                // the highlight actually moves. -1 clears it when the mouse leaves.
                if (model.setHoveredRow(-1)) {
                    tempTable.repaint();
                }
            }
        });
        tempTable.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // rowAtPoint gives -1 below the last row, which clears the highlight the same way
                // as leaving the table.
                if (model.setHoveredRow(tempTable.rowAtPoint(e.getPoint()))) {
                    tempTable.repaint();
                }
            }
        });
        return tempTable;
    }

    /**
     * Checks in order: a non-empty trimmed name, not both sharing boxes, a unique name, and at
     * least one step. The first failure shows its message and returns false.
     */
    private static Supplier<Boolean> createSaveValidator(List<Workflow> existingWorkflows, JTextField workflowNameTextField, GCheckBox sharedWithServerCheckbox, GCheckBox storeOnServerCheckbox, Workflow startingWorkflow, WorkflowTableModel model) {
        return () -> {
            String newWorkflowName = workflowNameTextField.getText().trim();
            if (newWorkflowName.isEmpty()) {
                Dialogs.showMessageDialog("<html><b>Workflow Cannot be Saved</b><br/><br/>You must give the workflow a name.</html>", "Invalid Workflow");
                return false;
            }
            boolean isSharingWithServer = sharedWithServerCheckbox.isSelected();
            boolean isStoredOnServer = storeOnServerCheckbox.isSelected();
            // The two sharing modes can't both be on. The checkbox listeners keep this up as the
            // user clicks, and this check also covers a workflow that opened with both on.
            if (isSharingWithServer && isStoredOnServer) {
                Dialogs.showMessageDialog("<html><b>Workflow Cannot be Saved</b><br/><br/>A workflow can no longer be shared to both Shared Database and Geneious Cloud. Please uncheck one of the two boxes or create a duplicate copy of the workflow.</html>", "Invalid Workflow");
                return false;
            }
            String uniqueCheckWorkflowName = newWorkflowName;
            // For a read-only shared workflow the name is compared in its shared display form: the
            // name cut by trimToLength to 30, followed by " (shared by <user>)".
            if (startingWorkflow != null && startingWorkflow.isReadOnly() && startingWorkflow.getSharedByUserName() != null) {
                uniqueCheckWorkflowName = StringUtilities.trimToLength(newWorkflowName, 30, true) + " (shared by " + startingWorkflow.getSharedByUserName() + ")";
            }
            for (Workflow existingWorkflow : existingWorkflows) {
                // The workflow being edited is skipped by id, so keeping its own name is allowed.
                // Archived workflows are ignored, and names match case-insensitively on the
                // display name.
                boolean workflowMatches = startingWorkflow != null && startingWorkflow.getId().equals(existingWorkflow.getId());
                if (!existingWorkflow.isArchived() && !workflowMatches && existingWorkflow.getDisplayName().equalsIgnoreCase(uniqueCheckWorkflowName)) {
                    Dialogs.showMessageDialog("<html><b>Workflow Cannot be Saved</b><br/><br/>A workflow with the name '" + existingWorkflow.getName() + "' already exists. Please choose a different name.</html>", "Invalid Workflow");
                    return false;
                }
            }
            if (model.getElements().isEmpty()) {
                Dialogs.showMessageDialog("<html><b>Workflow Cannot be Saved</b><br/><br/>A workflow must contain at least one step.</html>", "Invalid Workflow");
                return false;
            }
            return true;
        };
    }

    /**
     * Builds and shows the add-step popup: the full operation chooser, a submenu of recent
     * operations, then the factory steps, where null entries become separators.
     */
    private static void showAddStepMenu(WorkflowManager workflowManager, JButton addButton, JPanel mainPanel, JTable table, Workflow startingWorkflow) {
        final List<OperationChoice> workflowOperations = listOperationChoices();
        JPopupMenu addSubmenu = new JPopupMenu();
        addSubmenu.setInvoker(addButton);

        // The count shown is the number of workflow-usable operations that listOperationChoices
        // returns.
        JMenuItem chooseOperation = new GMenuItem("Add Operation (from " + workflowOperations.size() + " available)...", StandardIcons.tools.getIcons().getIcon16());
        chooseOperation.setToolTipText("Runs one of the standard operations available in " + Geneious.getName() + ".");
        addSubmenu.add(chooseOperation);

        chooseOperation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                WorkflowElement element = chooseOperation(mainPanel);
                if (element != null) {
                    insertStep(element, table, -1);
                }
            }
        });

        JMenu recentOperationsMenu = new JMenu("Add Recently Used Operation");
        recentOperationsMenu.setToolTipText("Runs one of the standard operations available in " + Geneious.getName() + " which you have used recently.");
        // The recent ids are used as strings through a raw cast.
        for (final String recentlyUsedOperation : (List<String>) (List) RecentOperations.getRecentOperationIds()) {
            // The recent id equal to the starting workflow's own operation id is left out, and so
            // are recent ids that aren't in the workflow operation list.
            if (startingWorkflow == null || !recentlyUsedOperation.equals(startingWorkflow.getOperationId())) {
                final OperationChoice operationChoice = findOperation(workflowOperations, recentlyUsedOperation);
                if (operationChoice != null) {
                    GeneiousActionOptions actionOptions = operationChoice.operation.getActionOptions();
                    final JMenuItem menuItem = new GMenuItem(operationChoice.label, actionOptions.getIcon16());
                    menuItem.setToolTipText(actionOptions.getDescription());
                    menuItem.addActionListener(e -> {
                        // Picking from this menu records the operation as recent again before
                        // inserting it after the selection.
                        RecentOperations.addRecentOperation(recentlyUsedOperation);
                        final DocumentOperationWorkflowElement workflowElement = new DocumentOperationWorkflowElement(recentlyUsedOperation);
                        insertStep(workflowElement, table, -1);
                    });

                    recentOperationsMenu.add(menuItem);
                }
            }
        }
        // The recent submenu is added only if at least one recent operation made it in.
        if (recentOperationsMenu.getSubElements().length > 0) {
            addSubmenu.add(recentOperationsMenu);
        }
        addSubmenu.addSeparator();
        for (final WorkflowElement factoryElement : WorkflowElementFactory.getMenuElements()) {

            if (factoryElement == null) {
                addSubmenu.addSeparator();
                continue;
            }
            JMenuItem menuItem = new GMenuItem(factoryElement.getName(), WorkflowElementFactory.getIcon(factoryElement, 16));
            menuItem.addActionListener(e -> {
                // The factory element is copied, so the shared menu prototype is never changed or
                // inserted itself.
                WorkflowElement cleanFactoryStep = factoryElement.copy();
                // The selection is read before any options dialog, so the step lands after the row
                // that was selected when the item was chosen.
                int insertAfter = table.getSelectedRow();
                // Steps that need options first get them edited at their future index. For
                // example, with 3 rows and row 1 selected the index is 2, and with no selection it
                // is 3, the end.
                if (cleanFactoryStep.requiresOptionsBeforeInsert()) {
                    int stepPosition = table.getSelectedRow();
                    if (stepPosition >= 0) {
                        stepPosition++;
                    } else {
                        stepPosition = table.getModel().getRowCount();
                    }

                    // Cancelling the options dialog drops the step without inserting it.
                    if (!editStepOptions(workflowManager, stepPosition, cleanFactoryStep, table, true, null)) {
                        return;
                    }
                }
                insertStep(cleanFactoryStep, table, insertAfter);
            });
            menuItem.setToolTipText(factoryElement.getDescription());
            addSubmenu.add(menuItem);
        }
        // Shows the popup just below the Add button.
        addSubmenu.show(addButton, addButton.getX(), addButton.getY() + addButton.getHeight());
    }

    /**
     * The Help button shows a fixed HTML explanation of how documents flow between steps, with
     * example images loaded from resources.
     */
    private static JButton createHelpButton() {
        JButton helpButton = new JButton("Help", StandardIcons.help.getIcons().getIcon16());
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String sequenceListIconHtmlTag = IconUtilities.createIconHtmlTag(DocumentType.SEQUENCE_LIST_TYPE.documentIcon, 16);

                Dialogs.showMessageDialog(
                        "<html><b>Overview</b><br>" +
                                "Each workflow is made up of one or more steps. Each step accepts one or more documents as input and produces one or more " +
                                "documents as output which are used as input to the next step in the workflow. The documents selected when the workflow is " +
                                "run are provided as input to the first step. The output from the final step is produced as output from the workflow and " +
                                "saved in the database. A document is a single entry that can be selected from your Geneious database. For example a " +
                                "single document can be an alignment, a sequence list, a tree, or a stand-alone sequence." +
                                "<br><br>" +
                                "<b>Simple Workflows</b><br>" +
                                "Initially all documents provided to the workflow are grouped into a single set of documents which are used as input to a " +
                                "single invocation of the first step in the workflow. Each workflow step will produce one or more output documents, all of " +
                                "which are grouped together and used as input into the next step in the workflow. Therefore, if none of the special " +
                                "grouping or separation workflow steps are used each workflow step will be called just once. " +
                                "<br><br>" +
                                "<b>Grouping and separating documents</b><br>" +
                                "By using the special grouping and separation workflow steps you can create workflows where each step in the workflow may " +
                                "be invoked in parallel on different sets of documents. For example if the first step in the workflow uses the " +
                                "<b>For Each Sequence / Extract Sequences From List</b> step, then each input sequence is placed into a separate document " +
                                "and the following step will be invoked independently on each sequence. Each call to the following step may " +
                                "produce one or more documents. Each of these sets of output documents are used independently as inputs to multiple " +
                                "invocations of the next workflow step. Alternatively you could group these results together again to use as input " +
                                "to a single call to the next workflow step. " +
                                "<br><br>No matter what document grouping or separation (<b>For Each...</b>) operations are used, " +
                                "each step in the workflow is always run to completion on all data sets before starting on the next step in the workflow." +
                                "<br><br>" +
                                "<b>Document Grouping Example</b><br>" +
                                "Consider the following 2 sequence list documents selected as input to a workflow<br><table>" +
                                "<tr><td valign=middle>" + sequenceListIconHtmlTag + "</td><td valign=middle>List 1:</td><td valign=middle>" + getImageHtml("list1.png", 1) + "</td></tr>" +
                                "<tr><td valign=middle>" + sequenceListIconHtmlTag + "</td><td valign=middle>List 2:</td><td valign=middle>" + getImageHtml("list2.png", 1) + "</td></tr>" +
                                "</table>" +
                                "<br>" +
                                "With the following workflow<br>" +
                                getImageHtml("extractAndLigate.png", 1) +
                                "<br>" +
                                "Before the first step in the workflow, we have 2 documents, so these will be provided together in a single " +
                                "invocation of the first step (Extract Annotations). In practice the 'Extract Annotations' operation will " +
                                "produce 2 sequence list documents as output in this case. However, a similarly written operation could have produced " +
                                "separate sequence documents instead and for the remainder of these examples we will assume it did that. " +
                                "So all 8 sequence documents produced by 'Extract Annotations' will then be provided as input to a " +
                                "single invocation of the Ligate operation which will produce a single sequence as output:<br>" +
                                getImageHtml("results1.png", 1) +
                                "<br><br>" +
                                "Using the same 2 sequence lists with the following workflow<br>" +
                                getImageHtml("extractLigateAndAlign.png", 1) +
                                "<br>" +
                                "The first step in this workflow  (<b>For Each Document</b>) splits the 2 documents into 2 separate sets so that the " +
                                "second step in the workflow will be invoked twice (once on each document). If we instead used <b>For Each Sequence / " +
                                "Extract Sequences From List</b> then the second step in the workflow would be invoked 8 times. " +
                                "<br><br>" +
                                "After the second step (Extract Annotations) we will have 2 sets of documents, each set containing 4 documents, " +
                                "with each document containing a single sequence. So there will be 2 invocations of the third step (Ligate Sequences), " +
                                "with each invocation receiving 4 documents as input. Each ligation will produce a single sequence document as output " +
                                "for a total of 2 documents. " +

                                "<br><br>" +

                                "However, these 2 documents are not part of the same set of documents. " +
                                "If we wanted to align these 2 sequences, we can't just invoke the alignment operation as the next step. " +
                                "If we tried that, the alignment operation would be invoked twice, with each alignment call receiving just " +
                                "a single sequence document as input. The alignments will fail in this case. " +
                                "The solution is to group our 2 sets of documents into a single set of documents using the " +
                                "<b>Group Documents</b> step. And this single set of documents can be passed to the " +
                                "alignment operation to produce this output:<br><br>" +
                                getImageHtml("results2.png", 1) +
                                "<br><br>" +
                                "<b>Advanced document management</b><br>" +
                                "It is also possible to insert documents into later stages of the workflow, either from additional documents " +
                                "the user selects in the options when they first start the workflow (using the <b>Add document chosen when running " +
                                "workflow</b> step) or to use documents from earlier stages in the workflow " +
                                "(using the <b>Combine With Earlier Document(s)</b> step). You can create branches in your workflows by using the " +
                                "<b>Save Documents / Branch</b> step often in conjunction with a <b>Filter Documents</b> step as the first step in " +
                                "each branch. For an example on branching and filtering, see the sample 'Identify Organism' workflow." +
                                "</html>",
                        "Workflow Editing Help");
            }
        });
        return helpButton;
    }

    /**
     * Looks up the image at the root of the resources that WorkflowElementFactory's class can
     * load, and puts the URL into an img tag.
     */
    private static String getImageHtml(String name, int imageBorder) {
        URL url = WorkflowElementFactory.class.getResource("/" + name);
        return getImageTag(url, imageBorder);
    }

    private static String getImageTag(URL url, int imageBorder) {
        // A border width above zero adds a border attribute. For example, 1 gives <img border=1
        // src="...">.
        if (imageBorder > 0) {
            return "<img border=" + imageBorder + " src=\"" + url + "\">";
        } else {
            return "<img  src=\"" + url + "\">";
        }
    }


    /**
     * Does nothing without a selection. Otherwise it removes the selected element from the list
     * getElements returns and passes that list back with setElements.
     */
    private static void removeSelectedStep(JTable table) {
        if (table.getSelectedRow() >= 0) {
            WorkflowTableModel tempModel = (WorkflowTableModel) table.getModel();

            java.util.List<WorkflowElement> newElements = tempModel.getElements();
            newElements.remove(table.getSelectedRow());
            tempModel.setElements(newElements);
        }
    }

    /**
     * An index of -1 means "after the current selection". With no selection either, the step is
     * appended. For example, with row 2 selected the new step goes to index 3 and becomes
     * selected.
     */
    private static void insertStep(WorkflowElement newElement, JTable table, int insertAfterStepIndex) {
        if (newElement != null) {
            WorkflowTableModel stepTableModel = (WorkflowTableModel) table.getModel();

            java.util.List<WorkflowElement> newElements = stepTableModel.getElements();

            // The factory menu passes its captured selection here. If that was -1, the live
            // selection is read again, which is usually also -1, so the step is appended.
            int insertionIndex = insertAfterStepIndex == -1 ? table.getSelectedRow() : insertAfterStepIndex;
            if (insertionIndex >= 0) {
                newElements.add(insertionIndex + 1, newElement);
            } else {
                newElements.add(newElement);
            }

            stepTableModel.setElements(newElements);
            if (insertionIndex >= 0) {
                // Selection moves to the inserted step only for an insertion in the middle. After
                // an append the selection is left as it was.
                table.getSelectionModel().setSelectionInterval(insertionIndex + 1, insertionIndex + 1);
            }

            // Check that a setup step (e.g. Sort Documents or For Each Sequence) is required
            checkSetupStep(newElement, newElements, insertionIndex);
        }
    }

    /**
     * For the three cloning operation ids listed below, looks at the step just before the new one
     * and recommends a setup step unless that step is a For Each step or SortOperation.
     */
    private static void checkSetupStep(WorkflowElement newElement, List<WorkflowElement> stepList, int insertionIndex) {
        Set<String> operationsThatNeedSetupStep = new HashSet<>();
        operationsThatNeedSetupStep.add("com.nordedex.plugins.cloning.restrictionCloning.RestrictionCloningOperation");
        operationsThatNeedSetupStep.add("com.nordedex.plugins.cloning.newgibson.GibsonOperation");
        operationsThatNeedSetupStep.add("com.nordedex.plugins.cloning.goldengate.GoldenGateOperation");
        if (newElement instanceof DocumentOperationWorkflowElement) {
            DocumentOperationWorkflowElement newOperationElement = (DocumentOperationWorkflowElement) newElement;
            if (operationsThatNeedSetupStep.contains(newOperationElement.getOperationId())) { // This operation requires a setup step

                // warnUser is true when a suitable setup step is already in place, and the message
                // below appears only when it is false.
                boolean warnUser = false;
                // A workflow with only the new step has no previous step, so the recommendation is
                // always shown.
                if (stepList.size() > 1) {
                    // After an append the previous step is the second to last. Otherwise it is the
                    // element at insertionIndex, which now sits right before the step inserted at
                    // insertionIndex + 1. For example, [A, B, new] appended gives B.
                    WorkflowElement previousStep = insertionIndex < 0 ? stepList.get(stepList.size()-2) : stepList.get(insertionIndex);
                    warnUser = previousStep instanceof WorkflowElementForEach || (previousStep instanceof DocumentOperationWorkflowElement && ((DocumentOperationWorkflowElement) previousStep).getOperationId().equals("SortOperation"));
                }

                if (!warnUser) {
                    Dialogs.showMessageDialog("<b>Setup step required.</b><br><br>If you don\u2019t add a setup step, sequences will be inserted into a single construct in an arbitrary order.<br>" +
                                    "<p><b>To perform batch cloning</b>, add <i>For Each Sequence / Extract Sequences From List</i> before <i>" + newElement.getName() + "</i>." +
                                    " Each input sequence will be cloned into the specified Backbone to create multiple constructs with a single insert." +

                                    "<p><b>To specify the order for multiple inserts</b>, add <i>Sort Documents</i> before <i>" + newElement.getName() + "</i>." +
                                    " All input sequences will be cloned into the specified Backbone to create a single construct.",
                            "Additional Step recommended");
                }
            }
        }
    }

    /**
     * Swaps two adjacent steps and moves the selection along with the moved step.
     */
    private static void swapSteps(JTable table, int oldStepIndex, int newStepIndex) {
        WorkflowTableModel model = (WorkflowTableModel) table.getModel();
        java.util.List<WorkflowElement> newElements = model.getElements();
        // The target must be inside the list in the direction of the move. For example, with 4
        // steps, moving step 3 down targets 4, and 4 < 4 fails, so nothing changes.
        boolean changed = (oldStepIndex > newStepIndex && newStepIndex >= 0) || (oldStepIndex < newStepIndex && newStepIndex < newElements.size());
        if (changed) {
            WorkflowElement movedStep = newElements.get(oldStepIndex);
            WorkflowElement replacedStep = newElements.get(newStepIndex);
            newElements.set(newStepIndex, movedStep);
            newElements.set(oldStepIndex, replacedStep);

            model.setElements(newElements);
            table.getSelectionModel().setSelectionInterval(newStepIndex, newStepIndex);
        }
    }

    /**
     * Shows the options of a step
     *
     * @param workflowManager   A WorkflowManager
     * @param insertionIndex    The index the step is or will be at.
     * @param element           The element to edit.
     * @param table             The table showing the workflow steps.
     * @param creatingIfPressOk false to only view the options without editing them
     * @param showRunnable      if not null, the options are shown in a non-modal dialog and this is run after they are applied
     * @return true if the options were edited
     */
    private static boolean editStepOptions(final WorkflowManager workflowManager, final int insertionIndex, final WorkflowElement element, final JTable table, boolean creatingIfPressOk, final Runnable showRunnable) {
        // Wraps the step's options in a holder that adds the step description and a 1-pixel gray
        // rule when there is a description.
        Options options = new Options(WorkflowEditingDialog.class);
        Options elementOptions = null;
        String elementDescription = element.getDescription();
        if (elementDescription != null) {
            options.addLabel(elementDescription);
            Options.Option separator = options.addCustomComponent(() -> {
                JPanel panel = new JPanel();
                panel.setBackground(java.awt.Color.GRAY);
                panel.setPreferredSize(new java.awt.Dimension(100, 1));
                return panel;
            });
            separator.setFillHorizontalSpace(true);
            separator.setSpanningComponent(true);
        }
        // The editing-step flag is on while the options are built and shown. The finally below
        // turns it off on every return and every exception.
        WorkflowOptionsContext.setEditingWorkflowStep(true);
        try {
            try {
                // The index is passed so the step's options can depend on its position, including
                // the future position of a step that isn't inserted yet.
                elementOptions = element.getOptions(insertionIndex);
                if (elementOptions != null) {
                    options.addChildOptions("childOptions", "", "", elementOptions);
                } else {
                    options.addLabel("This operation has no options.");
                }
            } catch (final DocumentOperationException e1) {
                // A step whose options can't be built shows the exception message in place of its
                // options, so the dialog still opens.
                options.addLabel(e1.getMessage());
            }
            // View-only mode shows the options read-only and never changes the element.
            if (!creatingIfPressOk) {
                OptionsViewer.showReadOnly(options, null);
                return false;
            }
            // Holds the step's own options, which are applied to the element, rather than the
            // wrapping holder.
            final Options finalOptions = elementOptions;
            //this Runnable contains the common code between "OK" and "Apply"
            final Runnable optionsChangedOnUiRunnable = () -> {
                // Applies the options, syncs custom-code steps with the manager, refreshes the
                // table, and runs showRunnable if given, which applies the whole workflow.
                element.setOptions(finalOptions);
                if (element instanceof WorkflowElementCustomCode) {
                    workflowManager.updateCustomCode(Collections.singleton(((WorkflowElementCustomCode) element).getCustomCode()));
                }
                WorkflowTableModel model1 = (WorkflowTableModel) table.getModel();
                model1.refresh();
                if (showRunnable != null) {
                    showRunnable.run();
                }
            };
            String title = "Edit " + element.getName();
            if (showRunnable != null) {
                // Non-modal mode returns false at once. The changes are applied later through the
                // runnable each time the user applies them in that dialog.
                Dialogs.showNonModalOptionsDialog(options, title, false, optionsChangedOnUiRunnable, () -> {
                }, null);
                return false;
            } else {
                // Modal mode applies the options only after OK and returns true, which lets the
                // add-step menu go ahead with inserting the step.
                boolean pressedOk = Dialogs.showOptionsDialog(options, title, false);
                if (!pressedOk) {
                    return false;
                }
                optionsChangedOnUiRunnable.run();
                return true;
            }
        } finally {
            WorkflowOptionsContext.setEditingWorkflowStep(false);
        }
    }

    /**
     * Shows a filterable, name-sorted list of workflow operations and returns a new operation step
     * for the choice, or null if the user cancels.
     */
    private static WorkflowElement chooseOperation(Component parentComponent) {
        final java.util.List<OperationChoice> allOperations = listOperationChoices();
        // Sort all operations by name first
        Collections.sort(allOperations, (operationChoice, operationChoice1) -> operationChoice.label.compareToIgnoreCase(operationChoice1.label));
        // A fixed list model over the sorted choices, which the filtering model below wraps.
        AbstractListModel sourceModel = new AbstractListModel() {
            public int getSize() {
                return allOperations.size();
            }

            public Object getElementAt(int index) {
                return allOperations.get(index);
            }
        };
        final FilteredListModel model = new FilteredListModel(sourceModel);
        //create UI
        final SearchPanel searchPanel = new SearchPanel("", null, true, false, "", StandardIcons.search.getIcons().getIcon16(), StandardIcons.platformClose.getIcons().getIcon16(), StandardIcons.platformCloseRollover.getIcons().getIcon16());
        // Keeps choices whose label contains the search text, ignoring case. An empty or null
        // search keeps every choice.
        model.setFilter(o -> {
            OperationChoice operationChoice = (OperationChoice) o;
            String searchText = searchPanel.getSearchText();

            return searchText == null || searchText.isEmpty() || operationChoice.label.toLowerCase().contains(searchText.toLowerCase());
        });

        // The filter is reapplied both when a search starts and when it stops, so clearing the
        // search shows the full list again.
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String searchString) {
                model.doFilter();
            }

            public void searchStopped() {
                model.doFilter();
            }
        });

        final JList operationList = new JList(model);

        // Each row shows the operation's 16-pixel icon and its HTML label.
        operationList.setCellRenderer(new IconListRenderer<OperationChoice>(16, 1) {
            @Override
            public Icons getIcons(OperationChoice choice, int index) {
                return choice.operation.getActionOptions().getIcons();
            }

            @Override
            public String getString(OperationChoice choice) {
                return choice.getHtmlLabel();
            }
        });


        operationList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click on a row clicks the dialog's default button, so it confirms the
                // choice like OK does.
                if (e.getClickCount() == 2 && operationList.getSelectedIndex() >= 0 && operationList.getRootPane() != null &&
                        operationList.getRootPane() != null && operationList.getRootPane().getDefaultButton() != null) {
                    operationList.getRootPane().getDefaultButton().doClick();
                }
            }
        });

        JScrollPane operationListScrollPanel = new JScrollPane(operationList);
        JPanel panel = new JPanel(new BorderLayout());

        JPanel filterBox = new JPanel(new FlowLayout());
        filterBox.setBorder(new EmptyBorder(0, 2, 2, 2));
        filterBox.add(new GLabel("Filter: "));
        filterBox.add(searchPanel);
        panel.add(filterBox, BorderLayout.NORTH);
        panel.add(operationListScrollPanel, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(400, 800));

        // The result is the selected index, or -1 if it no longer fits the filtered list.
        final Supplier<Integer> getSelectedIndex = () -> {
            int selectedIndex = operationList.getSelectedIndex();
            if (selectedIndex >= model.getSize()) {
                selectedIndex = -1;
            }
            //If nothing is selected and a single item is left after filtering, use it
            if (selectedIndex < 0 && model.getSize() == 1) {
                // For example, if the filter leaves exactly one choice and nothing is selected,
                // that choice is used.
                selectedIndex = 0;
            }
            return selectedIndex;
        };
        Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
            @Override
            public boolean performed(GDialog dialog) {
                // OK keeps the dialog open until a choice can be resolved.
                return getSelectedIndex.get() >= 0;
            }
        };
        Dialogs.DialogAction result = Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL}, "Select an Operation", parentComponent, Dialogs.DialogIcon.NO_ICON), panel);

        if (result.equals(okAction)) {
            int selectedIndex = getSelectedIndex.get();
            if (selectedIndex >= 0) {
                // Picking an operation records it as recent and wraps its unique id in a new
                // DocumentOperationWorkflowElement.
                final String operationId = ((OperationChoice) model.getElementAt(selectedIndex)).operation.getUniqueId();
                RecentOperations.addRecentOperation(operationId);
                return new DocumentOperationWorkflowElement(operationId);
            }
        }
        return null;
    }

    /**
     * Linear search by unique id, returning null when no choice has that id.
     */
    private static OperationChoice findOperation(List<OperationChoice> workflowOperations, String id) {
        for (OperationChoice choice : workflowOperations) {
            if (choice.operation.getUniqueId().equals(id)) {
                return choice;
            }
        }
        return null;
    }

    /**
     * Pairs an operation with its unique label for the chooser list and the recent-operations
     * menu.
     */
    private static class OperationChoice {

        public final DocumentOperation operation;
        public final String label;
        public final boolean available;

        private OperationChoice(DocumentOperation operation, String label) {
            this.operation = operation;
            // The only constructor sets available to true.
            this.available = true;
            this.label = label;
        }

        public String getHtmlLabel() {
            // When available, the gray font tags are left out, so a label X becomes
            // <html>X</html>.
            return "<html>" + (available ? "" : "<font color='gray'>") + label + (available ? "" : "</font>") + "</html>";
        }
    }

    /**
     * Each label is made unique against the whole list, so every operation is compared with every
     * other one.
     */
    private static List<OperationChoice> listOperationChoices() {
        List<DocumentOperation> operations = getWorkflowOperations();
        List<OperationChoice> choices = new ArrayList<>();
        for (DocumentOperation operation : operations) {
            choices.add(new OperationChoice(operation, getUniqueShortName(operation, operations)));
        }
        return choices;
    }


    /**
     * Both operation listings skip these ids before any other test.
     */
    private static final List<String> excludedOperationIds = Arrays.asList(new String[]{ // Some operations should never be displayed
            "com.nordedex.plugins.biocode.WorkflowBuilder",
            "com.nordedex.plugins.genomeQuest.GenomeQuestSearchOperation",
            "com.nordedex.plugins.assemblybuilder.AssemblyBuilder"
    });

    /**
     * Returns list of document operation that are allowed to be used in workflows
     *
     * @return a List of operations
     */
    static List<DocumentOperation> getWorkflowOperations() {
        // Keeps operations flagged as available to workflows, and also keeps every
        // WorkflowDocumentOperation even without that flag.
        List<DocumentOperation> operations = PluginUtilities.getDocumentOperations();
        List<DocumentOperation> userOps = new ArrayList<>();
        for (DocumentOperation op : operations) {
            if (excludedOperationIds.contains(op.getUniqueId())) {
                continue;
            }
            if (op.getActionOptions().isAvailableToWorkflows() || op instanceof WorkflowDocumentOperation) {
                userOps.add(op);
            }
        }
        return userOps;
    }

    /**
     * Returns a list of workflow document operations that are not marked as available to workflows
     *
     * @return a List of operations
     */
    static List<DocumentOperation> getUnlistedWorkflowOperations() {
        // Returns only WorkflowDocumentOperations without the workflow flag. Each of these is also
        // in getWorkflowOperations' result.
        List<DocumentOperation> operations = PluginUtilities.getDocumentOperations();
        List<DocumentOperation> userOps = new ArrayList<>();
        for (DocumentOperation op : operations) {
            if (excludedOperationIds.contains(op.getUniqueId())) {
                continue;
            }
            if (op instanceof WorkflowDocumentOperation && !op.getActionOptions().isAvailableToWorkflows()) {
                userOps.add(op);
            }
        }
        return userOps;
    }

    /**
     * Returns the display name of this operation, followed by the distinguishing end of its id when another operation has the same display name.
     *
     * @param operation the {@link DocumentOperation}
     * @return a name that is unique among allOps
     */
    private static String getUniqueShortName(DocumentOperation operation, List<DocumentOperation> allOps) {
        // Finds the shortest common id prefix shared with each operation that has the same display
        // name, then appends the rest of this id, lowercased, in parentheses.
        String name = getDisplayName(operation);
        String opName = operation.getUniqueId();
        int minLength = opName.length();
        for (DocumentOperation allOp : allOps) {
            // The operation itself is skipped by reference, not by equal id.
            if (allOp != operation) {
                String otherName = getDisplayName(allOp);
                if (otherName.equals(name)) {
                    String id = allOp.getUniqueId();
                    // The prefix length is first capped by the shorter id, so charAt below stays
                    // within both ids.
                    if (id.length() < minLength) {
                        minLength = id.length();
                    }
                    // Stops at the first differing character. For example, ids com.x.FastAlign and
                    // com.x.SlowAlign share "com.x.", so the length drops to 6.
                    for (int i = 0; i < minLength; i++) {
                        if (opName.charAt(i) != id.charAt(i)) {
                            minLength = i;
                            break;
                        }
                    }
                }
            }
        }
        // An id that is a whole prefix of another keeps its plain name, and only the longer one
        // gets the suffix.
        if (minLength < opName.length()) {
            String difference = opName.substring(minLength).toLowerCase();
            // A trailing underscore is dropped from the suffix, so a suffix "v2_" is shown as
            // "(v2)".
            if (difference.endsWith("_")) {
                difference = difference.substring(0, difference.length() - 1);
            }
            name = name + " (" + difference + ")";
        }
        return name;
    }

    /**
     * Builds the label as "parent -> name" or "category -> name", and strips a trailing "...". For
     * example, parent Tools with name Convert... gives "Tools -> Convert".
     */
    public static String getDisplayName(DocumentOperation operation) {
        GeneiousActionOptions actionOptions = operation.getActionOptions();
        String displayText = actionOptions.getName();
        // The BatchExport operation is always listed as "Export", whatever name its action options
        // give.
        if ("BatchExport".equals(operation.getUniqueId())) {
            displayText = "Export";
        }
        GeneiousActionOptions parentOptions = actionOptions.getParentOptions();
        if (parentOptions != null) {
            displayText = parentOptions.getName() + " -> " + displayText;
        } else {
            GeneiousActionOptions.Category category = actionOptions.getCategory();
            // A category is prefixed only when there is no parent, and never for Category.None.
            // The category shows as its enum constant name.
            if (category != null && category != GeneiousActionOptions.Category.None) {
                displayText = category.name() + " -> " + displayText;
            }
        }
        if (displayText.endsWith("...")) {
            displayText = displayText.substring(0, displayText.length() - 3);
        }
        return displayText;
    }

    /**
     * Filters a list model.
     */
    private static class FilteredListModel extends AbstractListModel {
        /**
         * The source list is never changed. _indices maps each visible row to its source row, and
         * is used only while a filter is set.
         */
        private final ListModel _source;
        private ListFilter _filter;
        private final ArrayList<Integer> _indices = new ArrayList<>();

        /**
         * Constructs a filtered list model around specified source.
         *
         * @param source the list
         * @throws IllegalArgumentException if source is {@code null}
         */
        public FilteredListModel(ListModel source) {
            // A null source is rejected here, since every other method reads it.
            if (source == null) {
                throw new IllegalArgumentException("Source is null");
            }
            _source = source;
            // Any change in the source triggers a full refilter, so the stored indices always
            // match the source.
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

        /**
         * Sets a filter to filter the list model.
         * Filtering will occur immediately if the filter has changed.
         *
         * @param filter the filter
         */
        public void setFilter(ListFilter filter) {
            // Filters right away with the new filter, even if it is the same one as before.
            _filter = filter;
            doFilter();
        }

        /**
         * Apply the filter to the source list model.
         */
        public void doFilter() {
            // Rebuilds the index list from scratch. With no filter it only clears the list and
            // sends no change event.
            _indices.clear();
            ListFilter filter = _filter;
            if (filter != null) {
                int count = _source.getSize();
                for (int index = 0; index < count; index++) {
                    if (filter.accept(_source.getElementAt(index))) {
                        _indices.add(index);
                    }
                }
                // Announces the whole filtered range as changed, so the list redraws every visible
                // row.
                fireContentsChanged(this, 0, getSize() - 1);
            }
        }

        /**
         * With a filter the size is the number of accepted rows, and without one it is the source
         * size.
         */
        public int getSize() {
            return _filter != null
                    ? _indices.size()
                    : _source.getSize();
        }

        /**
         * Maps through the indices. For example, with source [a, b, c] and b and c accepted, the
         * indices are [1, 2] and row 0 returns b.
         */
        public Object getElementAt(int rowIndex) {
            return _filter != null
                    ? _source.getElementAt(_indices.get(rowIndex))
                    : _source.getElementAt(rowIndex);
        }

        /**
         * A filter interface for use with the filtered model.
         */
        public interface ListFilter {
            /**
             * Accepts object if it passes test.
             *
             * @param object the object to test
             * @return {@code true} if it passes test
             */
            boolean accept(Object object);
        }

    }
}
