/*
 * Builds the dialog content for viewing and changing who can access one shared object, plus the
 * Share and Cancel actions that save or discard it. createPanel fetches the current permissions in
 * the background. It lays out an add-principal row and a scrollable list of granted principals,
 * and fills both once the fetch succeeds. Each granted row gets an access-level combo recorded in
 * principalBoxes. The Share action reads those combos back into a new access map and submits it.
 * An instance serves one panel only, and createDialogOptions depends on the combos that panel
 * created.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Filterable;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GScrollPane;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.InvalidAclException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.AccessPermissions;
import com.nordedex.plugins.cloud.primitives.CallbackSwingWorker;
import com.nordedex.plugins.cloud.primitives.DocumentPermissions;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.FetchSharingRequest;
import com.nordedex.plugins.cloud.workspace.requests.ShareRequest;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jebl.util.ProgressListener;

public class SharingOptionsPanel {
    /**
     * Maximum number of characters kept from a principal's name or description, both in row labels
     * and in combo entries.
     */
    private static final int MAX_LABEL_LENGTH = 45;

    private final CloudWorkspace workspace;
    private final CloudWorkspaceService workspaceService;
    private final String objectName;
    /**
     * One access-level combo per listed principal, read by the Share action. If the same principal
     * gets a second row, only the newer combo is kept.
     */
    private final HashMap<Principal, GComboBox<AccessLevel>> principalBoxes = new HashMap<>();
    /**
     * Set by the first createPanel call. A second panel would add its rows into the same
     * principalBoxes, so a second call is refused.
     */
    private boolean panelCreated;

    public SharingOptionsPanel(CloudWorkspace workspace, CloudWorkspaceService workspaceService, String name) {
        this.workspace = workspace;
        this.workspaceService = workspaceService;
        objectName = name;
    }

    public JPanel createPanel() {
        if (panelCreated) {
            throw new IllegalStateException("After using this panel you should create a new SharingOptions object");
        }
        panelCreated = true;

        // A fetch failure is reported through showLoadError. Success is handled by the callback
        // registered at the end of this method.
        CallbackSwingWorker<DocumentPermissions> task = workspace.submitRequest(new FetchSharingRequest(ProgressListener.EMPTY, workspaceService.getSharingTarget()));
        task.onFailure(SharingOptionsPanel::showLoadError);
        DelayDialog.executeTask(null, task, "Loading sharing options...", true);

        final JPanel outerPanel = new JPanel();

        FormBuilder builder = new FormBuilder(outerPanel);

        builder.addSection("Share With");

        PrincipalOption noOtherUsers = PrincipalOption.NO_OTHER_USERS;
        // Starts with only the placeholder entry, which loadSharingState replaces with real
        // principals after a successful fetch.
        GComboBox<PrincipalOption> shareUsersList = new GComboBox<>(new PrincipalOption[]{noOtherUsers});
        GButton addButton = new GButton("Add");

        // The combo grows horizontally. The Add button then goes on the same grid row, to its
        // right, because newRow steps back to the row just used.
        builder.setGrowing(true, false);
        builder.addComponent(shareUsersList);
        builder.newRow();
        builder.addComponent(addButton);

        GPanel scrollPanePanel = new GPanel();
        scrollPanePanel.setOpaque(true);
        FormBuilder permissionsFormBuilder = new FormBuilder(scrollPanePanel);
        // The filler is added first but placed at the bottom, so rows added later still sit above
        // it.
        permissionsFormBuilder.addFillerRow();

        // Keeps the Add button's enabled state in step with the combo, so disabling the combo when
        // nobody is left also disables Add.
        shareUsersList.addPropertyChangeListener("enabled", evt -> addButton.setEnabled(shareUsersList.isEnabled()));
        addButton.addActionListener(event -> addSelectedPrincipal(shareUsersList, permissionsFormBuilder));
        // Raises the top inset of the next component added, which is the section header panel
        // built by addSection.
        builder.addSpacingAbove();
        builder.addSection("Who has access");
        GScrollPane scrollPane = new GScrollPane(scrollPanePanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(400, 200));
        // endRow makes the scroll pane span all remaining columns and fill both directions, so it
        // takes the space under the two-column add row.
        builder.setGrowing(true, true);
        builder.endRow();
        builder.addComponent(scrollPane);
        // The combo entries and rows are filled only on success. After a failed fetch the panel
        // keeps its placeholder and an empty list.
        task.onSuccess(documentPermissions -> loadSharingState(shareUsersList, permissionsFormBuilder, documentPermissions));
        return outerPanel;
    }

    /**
     * Moves the chosen principal from the add combo into the access list. Nothing happens when
     * there is no selection, or when the placeholder or a separator is selected, since those carry
     * no principal.
     */
    private void addSelectedPrincipal(GComboBox<PrincipalOption> shareUsersList, FormBuilder permissionsFormBuilder) {
        int selectedIndex = shareUsersList.getSelectedIndex();
        if (selectedIndex == -1) {
            return;
        }
        PrincipalOption selectedItem = shareUsersList.getModel().getElementAt(selectedIndex);
        if (selectedItem == null || selectedItem.principal == null) {
            return;
        }
        // Keep every other option, but never two separators in a row or a separator at the top
        ArrayList<PrincipalOption> possiblePrincipals = new ArrayList<>();
        // Starting as true treats the top of the list as if a separator preceded it. For example,
        // [Org, sep, G1, sep, U1] with G1 chosen keeps Org and the first separator and drops G1.
        // It then drops the second separator because a separator was just kept, giving [Org, sep,
        // U1].
        boolean isLastSeparator = true;
        for (int i = 0; i < shareUsersList.getItemCount(); i++) {
            PrincipalOption itemAt = shareUsersList.getItemAt(i);
            // PrincipalOption does not override equals, so this is an identity test and only the
            // chosen entry itself is dropped.
            if ((!isLastSeparator || itemAt.principal != null) && !Objects.equals(itemAt, selectedItem)) {
                isLastSeparator = itemAt.principal == null;
                possiblePrincipals.add(itemAt);
            }
        }

        shareUsersList.removeAllItems();
        // When no entries remain the combo gets the placeholder and is disabled, and the property
        // listener passes that on to the Add button.
        if (possiblePrincipals.isEmpty()) {
            shareUsersList.addItem(PrincipalOption.NO_OTHER_USERS);
            shareUsersList.setEnabled(false);
        } else {
            for (PrincipalOption principal : possiblePrincipals) {
                shareUsersList.addItem(principal);
            }
        }

        // New rows always start as Read Only, and the user can change the level in the row's combo
        // before sharing.
        Map.Entry<Principal, AccessPermissions> entry = Map.entry(selectedItem.principal, AccessLevel.READ_ONLY.permissions);
        addPrincipalRow(permissionsFormBuilder, entry);
    }

    /**
     * Adds a label-and-combo row for one principal and records the combo in principalBoxes. The
     * HTML label shows a fixed phrase for the organization and the name for anyone else, trimmed
     * to MAX_LABEL_LENGTH. Any non-blank description goes on a second line, and inactive
     * principals are greyed.
     */
    private void addPrincipalRow(FormBuilder builder, Map.Entry<Principal, AccessPermissions> entry) {
        Principal principal = entry.getKey();
        AccessPermissions permissions = entry.getValue();
        String wrappedLabel = "";
        wrappedLabel = principal.type == Principal.PrincipalType.ORG ? "Your Whole Organization" : principal.name;
        wrappedLabel = StringUtilities.trimToLength(wrappedLabel, MAX_LABEL_LENGTH, true);
        if (principal.description != null && !principal.description.isBlank()) {
            wrappedLabel += "<br>" + StringUtilities.trimToLength(principal.description, MAX_LABEL_LENGTH, true);
        }
        if (!principal.active) {
            wrappedLabel = "<font color=gray>" + wrappedLabel + "</font>";
        }
        wrappedLabel = "<html>" + wrappedLabel + "</html>";
        GLabel nameLabel = new GLabel(wrappedLabel);
        GComboBox<AccessLevel> accessLevelBox = new GComboBox<>(AccessLevel.SELECTABLE);
        principalBoxes.put(principal, accessLevelBox);
        AccessLevel currentLevel = accessLevelFor(permissions);
        // Levels outside SELECTABLE, such as UNKNOWN or a custom combination from accessLevelFor,
        // are appended so the current value can be shown. Their isEnabled returns false, so once
        // the user changes away from them they cannot be picked again. AccessLevel keeps identity
        // equality, so contains matches only the shared constants.
        if (!AccessLevel.SELECTABLE.contains(currentLevel)) {
            accessLevelBox.addItem(currentLevel);
        }
        accessLevelBox.setSelectedItem(currentLevel);
        // alignLeft and setGrowing affect only the name label, because addComponent starts fresh
        // constraints. newRow then puts the combo to the label's right on the same row.
        builder.alignLeft();
        builder.setGrowing(true, false);
        builder.addComponent(nameLabel);
        builder.newRow();
        builder.addComponent(accessLevelBox);
    }

    /**
     * Runs after a successful fetch. It warns if any permission is unknown and fills the add combo
     * with principals that have no access yet. It then adds rows for active grants and a separate
     * section for deactivated ones.
     */
    private void loadSharingState(GComboBox<PrincipalOption> shareUsersList, FormBuilder permissionsBuilder, DocumentPermissions permissions) {
        SharingState sharing = SharingState.fromSharing(permissions);

        if (sharing.hasUnsupportedOptions) {
            Dialogs.showMessageDialog(
                    "Some sharing options are not supported by this version of " + Geneious.getName() + ". " +
                            "Attempting to update these options may cause the unknown values to be lost." +
                            "<br>If you are unsure please contact support.",
                    "Unsupported sharing options", Dialogs.getCurrentModalDialog(), Dialogs.DialogIcon.WARNING);
        }

        if (sharing.principals.isEmpty()) {
            shareUsersList.removeAllItems();
            shareUsersList.addItem(PrincipalOption.NO_OTHER_USERS);
            shareUsersList.setEnabled(false);
        } else {
            ArrayList<PrincipalOption> principalsForCombo = new ArrayList<>();
            Principal.PrincipalType lastType = null;
            for (Principal principal : sharing.principals) {
                // Principals arrive sorted by type, so a separator marks each change of type. For
                // example, [Org, G1, G2, U1] becomes [Org, sep, G1, G2, sep, U1].
                if (lastType != null && lastType != principal.type) {
                    principalsForCombo.add(PrincipalOption.SEPARATOR);
                }
                principalsForCombo.add(new PrincipalOption(principal));
                lastType = principal.type;
            }
            // The placeholder is removed before the real entries are added, so it never appears
            // beside them.
            shareUsersList.removeAllItems();
            for (PrincipalOption principal : principalsForCombo) {
                shareUsersList.addItem(principal);
            }
        }

        for (Map.Entry<Principal, AccessPermissions> shareWithPrincipal : sharing.activeEntries) {
            addPrincipalRow(permissionsBuilder, shareWithPrincipal);
        }
        // The deactivated section header appears only when at least one deactivated principal has
        // a grant.
        if (!sharing.deactivatedEntries.isEmpty()) {
            permissionsBuilder.addSpacingAbove();
            permissionsBuilder.addSection("Deactivated Users");
            for (Map.Entry<Principal, AccessPermissions> deactivatedUser : sharing.deactivatedEntries) {
                addPrincipalRow(permissionsBuilder, deactivatedUser);
            }
        }
    }

    /**
     * Maps permissions to a shared level constant when they match one. The widest level is tested
     * first so that full access is not reported as Read and Write. Anything else becomes a new
     * level whose label lists the flags it grants; write without read, for example, gives "Write",
     * and no flags gives an empty label. That new level carries the original permissions, so
     * saving an unchanged row sends them back as they were.
     */
    private static AccessLevel accessLevelFor(AccessPermissions permissions) {
        AccessLevel currentLevel;
        if (permissions.isUnknown()) {
            currentLevel = AccessLevel.UNKNOWN;
        } else if (permissions.hasFullAccess() && permissions.canWrite() && permissions.canRead()) {
            currentLevel = AccessLevel.FULL_ACCESS;
        } else if (permissions.canRead() && permissions.canWrite()) {
            currentLevel = AccessLevel.READ_WRITE;
        } else if (permissions.canRead()) {
            currentLevel = AccessLevel.READ_ONLY;
        } else {
            StringJoiner label = new StringJoiner(", ");
            if (permissions.hasFullAccess()) {
                label.add("Full");
            }
            if (permissions.canWrite()) {
                label.add("Write");
            }
            if (permissions.canRead()) {
                label.add("Read");
            }
            String s = label.toString();
            currentLevel = new AccessLevel(s, "", permissions);
        }

        return currentLevel;
    }

    /**
     * Builds the Share and Cancel actions; Cancel is also used when the dialog is closed, and
     * Share is the default button.
     */
    public Dialogs.DialogOptions createDialogOptions() {
        String title = "Manage sharing - " + objectName;
        Dialogs.DialogAction shareAction = new Dialogs.DialogAction("Share") {
            @Override
            public boolean performed(GDialog dialog) {
                HashMap<Principal, AccessPermissions> newAcl = new HashMap<>();
                // Each row contributes its selected level. Remove Access and Unknown are skipped,
                // and so is the blank level, whose permissions are null. Dropping Unknown is why
                // the load-time warning says unknown values may be lost.
                for (Map.Entry<Principal, GComboBox<AccessLevel>> entry : principalBoxes.entrySet()) {
                    Principal principal = entry.getKey();
                    AccessLevel selection = entry.getValue().getItemAt(entry.getValue().getSelectedIndex());
                    if (selection.equals(AccessLevel.REMOVE_ACCESS) || selection.equals(AccessLevel.UNKNOWN)) {
                        continue;
                    }
                    if (selection.permissions != null) {
                        newAcl.put(principal, selection.permissions);
                    }
                }
                // Only the principals kept above are in the submitted map, and failures are
                // reported over this dialog.
                CallbackSwingWorker<?> task = workspace.submitRequest(new ShareRequest(ProgressListener.EMPTY, workspaceService, newAcl));
                task.onFailure(e -> {
                    if (e instanceof InvalidAclException) {
                        Dialogs.showMessageDialog(e.getMessage(), "Invalid sharing options", dialog, Dialogs.DialogIcon.WARNING);

                    } else if (e instanceof RequestForbiddenException) {
                        Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
                        Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options",
                                "Not enough permissions", dialog, Dialogs.DialogIcon.WARNING);

                    } else {
                        Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
                        Dialogs.showMessageDialog(e.getMessage(),
                                "Failed to update sharing options", dialog, Dialogs.DialogIcon.ERROR);
                    }
                });
                DelayDialog.executeTask(dialog.getRootPane(), task, "Sharing", true);
                // Returns whether the share request succeeded, whereas Cancel always returns true.
                return task.succeeded();
            }
        };

        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        Dialogs.DialogAction[] dialogActions = new Dialogs.DialogAction[]{
                shareAction,
                cancelAction
        };
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(dialogActions, title, null, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setCloseAction(Dialogs.CANCEL);
        dialogOptions.setDefaultButton(shareAction);
        dialogOptions.setMaxWidth(1024);
        return dialogOptions;
    }

    /**
     * A choice in a row's access combo: a label, a description shown in the combo, and the
     * permissions it grants. Permissions are null for the two entries that grant nothing. Equality
     * is by identity, so constants are compared by reference.
     */
    private static class AccessLevel implements GComboBox.DescriptionProvider, GComboBox.EnabledStateProvider {
        public static final AccessLevel FULL_ACCESS = new AccessLevel("Full Access", "Can view, edit, and manage sharing", new AccessPermissions(true, true, true, false));
        public static final AccessLevel READ_WRITE = new AccessLevel("Read and Write", "Can view and edit", new AccessPermissions(true, true, false, false));
        public static final AccessLevel READ_ONLY = new AccessLevel("Read Only", "Can only find and view", new AccessPermissions(true, false, false, false));
        /**
         * Blank entry between the grant levels and Remove Access. It is always disabled, and its
         * null permissions keep it out of the saved map.
         */
        public static final AccessLevel NONE = new AccessLevel("", "", null);
        public static final AccessLevel REMOVE_ACCESS = new AccessLevel("Remove Access", "", null);
        public static final AccessLevel UNKNOWN = new AccessLevel("Unknown", "Unknown value", new AccessPermissions(false, false, false, true));

        /**
         * Order shown in every row's combo; any level not in this list is disabled.
         */
        public static final List<AccessLevel> SELECTABLE = List.of(FULL_ACCESS, READ_WRITE, READ_ONLY, NONE, REMOVE_ACCESS);

        private final String label;
        private final String description;
        private final AccessPermissions permissions;

        private AccessLevel(String label, String description, AccessPermissions permissions) {
            this.label = label;
            this.description = description;
            this.permissions = permissions;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean isEnabled() {
            // NONE is itself in SELECTABLE, so it needs this explicit check to stay disabled.
            if (this == NONE) {
                return false;
            }
            return SELECTABLE.contains(this);
        }
    }

    /**
     * An entry in the add combo: either a principal or one of two sentinels without a principal,
     * told apart by identity. The separator is disabled so it cannot be chosen. The placeholder is
     * enabled but carries no principal, so choosing it and pressing Add does nothing.
     */
    private static class PrincipalOption implements Filterable, GComboBox.DescriptionProvider, GComboBox.EnabledStateProvider {
        private static final PrincipalOption SEPARATOR = new PrincipalOption();
        private static final PrincipalOption NO_OTHER_USERS = new PrincipalOption();
        private final Principal principal;

        public PrincipalOption(Principal principal) {
            this.principal = principal;
        }

        private PrincipalOption() {
            this.principal = null;
        }

        @Override
        public String toString() {
            if (this == NO_OTHER_USERS) {
                return "No other users";
            }
            if (principal == null) {
                return "";
            }
            if (principal.type == Principal.PrincipalType.ORG) {
                return "Your Whole Organization";
            } else {
                return StringUtilities.trimToLength(principal.name, MAX_LABEL_LENGTH, true);
            }
        }

        @Override
        public String getDescription() {
            if (principal == null) {
                return "";
            }
            return StringUtilities.trimToLength(principal.description, MAX_LABEL_LENGTH, true);
        }

        @Override
        public boolean isEnabled() {
            return this != SEPARATOR;
        }

        @Override
        public String getFilterableText() {
            // Filtering works on the name and description joined by a space, and sentinels expose
            // empty text.
            return principal == null ? "" : principal.name + " " + principal.description;
        }
    }

    /**
     * Small helper over GridBagLayout that stacks components row by row. Each addComponent places
     * the component with the current constraints and then starts fresh ones on the next row.
     * Alignment, growth, span and spacing settings therefore apply only to the next component
     * added.
     */
    private static class FormBuilder {
        final Insets defaultInsets = new Insets(2, 2, 2, 2);
        GridBagConstraints c = new GridBagConstraints();
        JComponent container;

        private FormBuilder(JComponent container) {
            c.gridx = 0;
            c.gridy = 0;
            c.insets = defaultInsets;
            this.container = container;
            this.container.setLayout(new GridBagLayout());
        }

        void addComponent(JComponent component) {
            container.add(component, c);
            GridBagConstraints temp = c;
            // Every setting made before this call is dropped; only the row index and the default
            // insets carry over.
            c = new GridBagConstraints();
            c.gridy = temp.gridy + 1;
            c.insets = defaultInsets;
        }

        void addSection(String label) {
            JPanel labelPanel = new JPanel();
            FormBuilder labelPanelBuilder = new FormBuilder(labelPanel);
            labelPanelBuilder.addComponent(new JLabel(label));
            JPanel divider = new JPanel();
            // A 1-pixel panel in the border colour serves as a rule. It is placed beside the label
            // and stretched across the remaining width.
            divider.setPreferredSize(new Dimension(1, 1));
            divider.setBackground(UI.General.getBorderDarkColor());
            labelPanelBuilder.newRow();
            labelPanelBuilder.setGrowing(true, false);
            labelPanelBuilder.addComponent(divider);
            // The finished section panel spans all remaining columns and stretches horizontally.
            endRow();
            setGrowing(true, false);
            addComponent(labelPanel);
        }

        public void addSpacingAbove() {
            // Builds a new Insets instead of editing the current one, which may be the shared
            // defaultInsets that later components reuse.
            c.insets = new Insets(8, c.insets.left, c.insets.bottom, c.insets.right);
        }

        public void endRow() {
            c.gridwidth = GridBagConstraints.REMAINDER;
        }

        public void alignLeft() {
            c.anchor = GridBagConstraints.WEST;
        }

        // Places the next component beside the previous one instead of below it
        public void newRow() {
            // addComponent has already advanced gridy, so subtracting one returns to that row, and
            // RELATIVE puts the component after the last one added there.
            c.gridx = GridBagConstraints.RELATIVE;
            c.gridy -= 1;
        }

        public void setGrowing(boolean x, boolean y) {
            c.weightx = x ? 1.0 : 0.0;
            c.weighty = y ? 1.0 : 0.0;
            if (x && y)
                c.fill = GridBagConstraints.BOTH;
            else if (x) {
                c.fill = GridBagConstraints.HORIZONTAL;
            } else if (y) {
                c.fill = GridBagConstraints.VERTICAL;
            } else {
                c.fill = GridBagConstraints.NONE;
            }
        }

        public void addFillerRow() {
            // Row 999999 keeps the filler below any real row, and its vertical weight takes the
            // leftover height so the rows stay packed at the top.
            container.add(new GPanel(), new GridBagConstraints(0, 999999, 1, 1, 1.0, 1.0,
                    GridBagConstraints.SOUTH, GridBagConstraints.VERTICAL,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
    }

    /**
     * Reports a failed permissions fetch over the current modal dialog. A forbidden request also
     * hides that dialog, since its message says sharing cannot be edited. Other errors show the
     * message and leave the dialog open. The dialog may be null, hence the check before hiding it.
     */
    private static void showLoadError(ClientException e) {
        Dialog modalDialog = Dialogs.getCurrentModalDialog();
        if (e instanceof RequestForbiddenException) {
            Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
            Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options",
                    "Not enough permissions", modalDialog, Dialogs.DialogIcon.WARNING);
            if (modalDialog != null) {
                modalDialog.setVisible(false);
            }
        } else {
            Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
            Dialogs.showMessageDialog("An unexpected problem occurred<br>" + e.getMessage(),
                    "A problem occurred", modalDialog, Dialogs.DialogIcon.ERROR);
        }
    }
}
