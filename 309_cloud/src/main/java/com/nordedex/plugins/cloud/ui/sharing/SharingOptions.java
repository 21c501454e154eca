/*
 * Builds and runs a sharing editor for one cloud folder. createPanel fetches the folder's ACL in
 * the background; once it arrives, it fills a Share With combo box with principals that have no
 * access and a Who has access area with one row per principal holding rights. Add moves a
 * principal from the list into a Read Only row, and each row's trash button removes the row and
 * returns the principal to the list. The rights box of every row is kept in boxesByPrincipal,
 * which the Share action from createDialogOptions reads to send the new ACL. Each instance
 * supports building one panel.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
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
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.InvalidAclException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.Acl;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.CallbackWorker;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.primitives.Principal.PrincipalType;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.requests.FetchByUuidRequest;
import com.nordedex.plugins.cloud.workspace.requests.SyncFolderRequest;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import jebl.util.ProgressListener;

public class SharingOptions {

    /**
     * Character limit passed to StringUtilities.trimToLength for names and emails in rows and in
     * the Share With list.
     */
    private static final int MAX_LENGTH = 45;

    private final CloudWorkspaceManager workspace;
    private final CloudWorkspaceService database;
    private final String documentName;

    /**
     * Holds one access combo box per principal row currently shown. removeRow drops entries, and
     * the Share action turns the remaining selections into the new ACL.
     */
    private final HashMap<Principal, GComboBox<AccessLevel>> boxesByPrincipal = new HashMap<>();

    /**
     * Set by the first createPanel call. The row map and combo box are never reset, so a second
     * call is refused.
     */
    private boolean panelCreated;

    private ShareEntry noOtherUsers = ShareEntry.NO_OTHER_USERS;

    /**
     * Raw-typed list of ShareEntry items: principals with no access yet, with separators between
     * types. Until the ACL loads it holds only the placeholder.
     */
    private GComboBox shareWithBox = new GComboBox(new ShareEntry[] {noOtherUsers});


    public SharingOptions(CloudWorkspaceManager workspace, CloudWorkspaceService database, String documentName) {
        this.workspace = workspace;
        this.database = database;
        this.documentName = documentName;
    }

    public JPanel createPanel() {
        if (panelCreated) {
            throw new IllegalStateException("After using this panel you should create a new SharingOptions object");
        }
        panelCreated = true;

        // Fetches the ACL of the cloud folder behind this database while a loading dialog is
        // shown; fetch errors go to showLoadError.
        CallbackWorker<Acl, ?, ?> aclWorker = workspace.executeAsync(new FetchByUuidRequest(ProgressListener.EMPTY, database.getCloudFolderId()));
        aclWorker.addErrorListener(SharingOptions::showLoadError);
        DelayDialog.executeTask(null, aclWorker, "Loading sharing options...", true);

        JPanel usersPanel = new JPanel();
        LayoutHelper usersHelper = new LayoutHelper(usersPanel);

        usersHelper.addHeading("Share With");
        GButton addButton = new GButton("Add");
        usersHelper.setWeightAndFill(true, false);
        usersHelper.addComponent(shareWithBox);
        usersHelper.setSameRow();
        usersHelper.addComponent(addButton);

        GPanel accessPanel = new GPanel();
        accessPanel.setOpaque(true);
        LayoutHelper accessHelper = new LayoutHelper(accessPanel);
        accessHelper.addFiller();

        // Keeps the Add button's enabled state in step with the combo box, so disabling the box
        // for the placeholder also disables Add.
        shareWithBox.addPropertyChangeListener("enabled", evt -> addButton.setEnabled(shareWithBox.isEnabled()));
        addButton.addActionListener(evt -> {
            excludeSelected(shareWithBox, accessHelper);
        });

        usersHelper.addSectionSpacing();
        usersHelper.addHeading("Who has access");
        GScrollPane gScrollPane = new GScrollPane(accessPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        gScrollPane.setPreferredSize(new Dimension(400, 200));
        usersHelper.setWeightAndFill(true, true);
        usersHelper.endRow();
        usersHelper.addComponent(gScrollPane);

        // When the ACL arrives the list and rows are filled from it.
        aclWorker.addSuccessListener(acl -> populateFromAcl(shareWithBox, accessHelper, acl));

        return usersPanel;
    }

    /**
     * Moves the selected principal from the Share With list into a new Read Only row. Does nothing
     * when nothing is selected or the selection is a separator or the placeholder, whose principal
     * is null.
     */
    private void excludeSelected(GComboBox<ShareEntry> shareWithBoxLocal, LayoutHelper helper) {
        int selectedIndex = shareWithBoxLocal.getSelectedIndex();
        if (selectedIndex == -1) {
            return;
        }
        ShareEntry addEntry = shareWithBoxLocal.getModel().getElementAt(selectedIndex);
        if (addEntry == null || addEntry.principal == null) {
            return;
        }

        ArrayList<ShareEntry> action = new ArrayList<>();
        boolean justDeselected = true;
        // Entries are compared by identity, since ShareEntry has no equals. Take Org, SEP, Lab,
        // SEP, Ann with Lab selected: Org is kept, the first SEP is kept, Lab is skipped, the
        // second SEP follows a kept separator and is dropped, and Ann is kept, giving Org, SEP,
        // Ann.
        for (int i = 0; i < shareWithBoxLocal.getItemCount(); i++) {
            ShareEntry entry = shareWithBoxLocal.getItemAt(i);
            // Separators are dropped at the start and directly after another separator
            if (!justDeselected || entry.principal != null) {
                if (!Objects.equals(entry, addEntry)) { // Skip the selected entry
                    justDeselected = entry.principal == null;
                    action.add(entry);
                }
            }
        }

        shareWithBoxLocal.removeAllItems();
        // With nothing left, the placeholder is shown and the box is disabled, which through the
        // enabled listener also disables Add.
        if (action.isEmpty()) {
            shareWithBoxLocal.addItem(ShareEntry.NO_OTHER_USERS);
            shareWithBoxLocal.setEnabled(false);
        } else {
            for (ShareEntry shareEntry : action) {
                shareWithBoxLocal.addItem(shareEntry);
            }
        }

        // Add the chosen entry into the main area
        Map.Entry<Principal, AccessRights> pair = Map.entry(addEntry.principal, AccessLevel.READ_ONLY.rights);
        addPrincipalRow(helper, pair);
    }

    /**
     * Builds one access row of three grid cells in this order: label, rights box and trash button.
     * removeRow depends on that order.
     */
    private void addPrincipalRow(LayoutHelper helper, Map.Entry<Principal, AccessRights> e) {
        Principal principal = e.getKey();
        AccessRights rights = e.getValue();
        String labelText;
        if (principal.type == PrincipalType.ORG) {
            labelText = "<font size='4'>Your Whole Organization</font>";
        } else {
            labelText = "<font size='4'>" + principal.name + "</font>";
        }
        // The length limit is applied to the string with its font tags included.
        labelText = StringUtilities.trimToLength(labelText, MAX_LENGTH, true);
        if (principal.email != null && !principal.email.isBlank()) {
            labelText += "<br><i>" +
                    "<font color=gray size='3'>" +
                    StringUtilities.trimToLength(principal.email, MAX_LENGTH, true) +
                    "</font></i>";
        } else if ((principal.email == null || principal.email.isBlank()) && principal.type == PrincipalType.ORG) {
            // An organization with no email gets a fixed second line naming its members instead.
            labelText += "<br><i><font color=gray size='3'>" +
                    "All members of " + principal.name +
                    "</font></i>";
        }
        // A deactivated principal has its whole label grayed.
        if (!principal.active) {
            labelText = "<font color=gray>" +
                    labelText +
                    "</font>";
        }
        GLabel displayLabel = new GLabel("<html>" + labelText + "</html>");
        GComboBox<AccessLevel> rightsBox = new GComboBox<>(AccessLevel.SELECTABLE_ACCESS);
        GButton removeButton = new GButton(StandardIcons.trash.getIcons().getIcon16());

        boxesByPrincipal.put(principal, rightsBox);
        AccessLevel initialSelection = accessLevelFor(rights);
        // AccessLevel has no equals, so contains checks identity. The shared constants returned by
        // accessLevelFor are found, while UNKNOWN_ACCESS or a newly built level is appended so the
        // box can still show the current value.
        if (!AccessLevel.SELECTABLE_ACCESS.contains(initialSelection)) {
            rightsBox.addItem(initialSelection);
        }
        rightsBox.setSelectedItem(initialSelection);


        helper.anchorStart();
        helper.setWeightAndFill(true, false);
        helper.addComponent(displayLabel);
        helper.setSameRow();
        helper.addComponent(rightsBox);
        helper.setSameRow();
        helper.addComponent(removeButton);
        // Removing a row drops its box from boxesByPrincipal, so the principal is left out of the
        // map the Share action sends. The principal is then put back into the Share With list.
        removeButton.addActionListener(e1 -> {
            removeRow(principal, helper);
            rebuildShareWithBox(principal);
        });
    }

    // Removes the principal's label together with the access box and remove button that follow it
    private void removeRow(Principal principal, LayoutHelper helper) {
        boxesByPrincipal.remove(principal);

        Component[] components = helper.container.getComponents();
        boolean found = false;
        int count = 3;
        // Iterates over the array taken before any removal. Once the matching label is removed,
        // the next two non-label components (the box and the button) are removed as count goes
        // from 3 to 0, and the loop stops.
        for (Component component : components) {
            if (component instanceof GLabel) {
                String labelText = ((GLabel) component).getText();
                String labelName = extractName(labelText);

                boolean match = false;
                // Organization rows match on the fixed organization text, groups on name alone,
                // and users on name plus the first email-like text in the label.
                if (principal.type == Principal.PrincipalType.ORG) {
                    if (labelName.equals("Your Whole Organization") || labelText.equals(principal.name)) {
                        match = true;
                    }
                } else if (principal.type == Principal.PrincipalType.GROUP) {
                    if (labelName.equals(principal.name)) {
                        match = true;
                    }
                } else if (principal.type == Principal.PrincipalType.USER) {
                    String labelEmail = extractEmail(labelText);
                    if (labelName.equals(principal.name) && labelEmail.equals(principal.email)) {
                        match = true;
                    }
                }

                if (match) {
                    helper.container.remove(component);
                    found = true;
                    count -= 1;
                }
            } else if (found) {
                if (count > 0) {
                    helper.container.remove(component);
                    count -= 1;
                }
                if (count == 0) {
                    break;
                }
            }
        }

        // Revalidate makes the GridBagLayout recompute after the removals, and repaint redraws the
        // vacated area.
        helper.container.revalidate();
        helper.container.repaint();
    }

    /**
     * Strips the leading html and size-4 font opening tags and returns the text up to the first
     * closing font tag, so a label holding Lab, a line break and an email yields Lab. Without a
     * closing tag the rest of the text is returned.
     */
    private String extractName(String labelText) {
        String result = labelText.replace("<html><font size='4'>", "");
        int endIndex = result.indexOf("</font>");
        if (endIndex != -1) {
            result = result.substring(0, endIndex);
        }
        return result;
    }

    /**
     * Returns the first substring shaped like an email address, or null if there is none. The
     * pattern is compiled on every call.
     */
    private String extractEmail(String text) {
        String emailRegex = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}";
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Puts a principal whose row was removed back into the Share With list. Separators and the
     * placeholder have a null principal and are dropped; the rest are sorted by
     * PrincipalComparator and separators are re-added by groupByType. For example, a list of Ann
     * (user) plus the returned Lab (group) becomes Lab, SEP, Ann.
     */
    private void rebuildShareWithBox(Principal newPrincipal) {
        List<ShareEntry> entries = new ArrayList<>();
        entries.add(new ShareEntry(newPrincipal));
        for (int i = 0; i < shareWithBox.getItemCount(); i++) {
            ShareEntry item = (ShareEntry)shareWithBox.getItemAt(i);
            if (item.principal != null) {
                entries.add(item);
            }
        }
        entries.sort(new PrincipalComparator());
        List<ShareEntry> sortedEntries = groupByType(entries);

        shareWithBox.removeAllItems();
        for (ShareEntry sortedEntry : sortedEntries) {
            shareWithBox.addItem(sortedEntry);
        }
        shareWithBox.revalidate();
    }

    /**
     * Orders organization, then groups, then users, and within a type by name with
     * String.compareTo, which is case-sensitive, so Zed sorts before ann. Both entries must carry
     * a principal.
     */
    private class PrincipalComparator implements Comparator<ShareEntry> {
        @Override
        public int compare(ShareEntry p1, ShareEntry p2) {
            int typeComparison = Integer.compare(typeRank(p1.principal.type), typeRank(p2.principal.type));
            if (typeComparison != 0) {
                return typeComparison;
            }

            return p1.principal.name.compareTo(p2.principal.name);
        }

        private int typeRank(PrincipalType type) {
            switch (type) {
                case ORG:
                    return 0;
                case GROUP:
                    return 1;
                case USER:
                    return 2;
            }
            throw new IllegalArgumentException("Unknown principal type: " + type);
        }
    }

    /**
     * Inserts a separator wherever the type differs from the previous entry, so the input must
     * already be grouped by type. For example, ORG, GROUP, GROUP, USER gives ORG, SEP, GROUP,
     * GROUP, SEP, USER.
     */
    private List<ShareEntry> groupByType(List<ShareEntry> principals) {
        List<ShareEntry> result = new ArrayList<>();
        PrincipalType previousType = null;

        for (ShareEntry entry : principals) {
            if (previousType != null && previousType != entry.principal.type) {
                result.add(ShareEntry.SEPARATOR);
            }
            result.add(entry);
            previousType = entry.principal.type;
        }

        return result;
    }

    /**
     * Fills the Share With list from AclSummary.principals, with a separator at each type change.
     * It then adds a row for each active entry and, under a Deactivated Users heading, one for
     * each deactivated entry.
     */
    private void populateFromAcl(GComboBox<ShareEntry> shareWithBoxLocal, LayoutHelper helper, Acl acl) {
        AclSummary aclSummary = AclSummary.fromAcl(acl);
        // Unknown rights show as the disabled Unknown item, which the Share action skips, so they
        // would not be sent on save.
        if (aclSummary.hasUnsupportedValues) {
            Dialogs.showMessageDialog("Some sharing options are not supported by this version of " + Geneious.getName() + ". " +
                            "Attempting to update these options may cause the unknown values to be lost." +
                            "<br>If you are unsure please contact support.", "Unsupported sharing options",
                    Dialogs.getCurrentModalDialog(), Dialogs.DialogIcon.WARNING);
        }
        // With no unshared principals, the placeholder is shown and the box is disabled.
        if (aclSummary.principals.isEmpty()) {
            shareWithBoxLocal.removeAllItems();
            shareWithBoxLocal.addItem(ShareEntry.NO_OTHER_USERS);
            shareWithBoxLocal.setEnabled(false);
        } else {
            List<ShareEntry> list = new ArrayList<>();
            Principal.PrincipalType prevType = null;
            for (Principal principal : aclSummary.principals) {
                if (prevType != null && prevType != principal.type) {
                    list.add(ShareEntry.SEPARATOR);
                }
                prevType = principal.type;
                list.add(new ShareEntry(principal));
            }
            shareWithBoxLocal.removeAllItems();
            for (ShareEntry shareEntry : list) {
                shareWithBoxLocal.addItem(shareEntry);
            }
        }

        for (Map.Entry<Principal, AccessRights> entry : aclSummary.activeEntries) {
            addPrincipalRow(helper, entry);
        }

        if (!aclSummary.deactivatedEntries.isEmpty()) {
            helper.addSectionSpacing();
            helper.addHeading("Deactivated Users");
            for (Map.Entry<Principal, AccessRights> entry : aclSummary.deactivatedEntries) {
                addPrincipalRow(helper, entry);
            }
        }
    }

    /**
     * Maps rights to a combo item. Only full, write and read together give FULL_ACCESS. Read and
     * write without full give READ_WRITE, and read without write gives READ_ONLY even if full is
     * set. Without read, a new level is built whose title lists the flags present: full and write
     * gives "Full, Write", and no flags gives an empty title. Read cannot appear in that title,
     * since the branch requires read to be off.
     */
    private static AccessLevel accessLevelFor(AccessRights rights) {
        AccessLevel initialSelection;
        if (rights.isUnknown()) {
            initialSelection = AccessLevel.UNKNOWN_ACCESS;
        } else if (!rights.hasFullAccess() || !rights.canWrite() || !rights.canRead()) {
            if (!rights.canRead()) {
                StringJoiner joiner = new StringJoiner(", ");
                if (rights.hasFullAccess()) {
                    joiner.add("Full");
                }
                if (rights.canWrite()) {
                    joiner.add("Write");
                }
                if (rights.canRead()) {
                    joiner.add("Read");
                }
                String title = joiner.toString();
                initialSelection = new AccessLevel(title, "", rights);
            } else if (!rights.canWrite()) {
                initialSelection = AccessLevel.READ_ONLY;
            } else {
                initialSelection = AccessLevel.READ_WRITE;
            }
        } else {
            initialSelection = AccessLevel.FULL_ACCESS;
        }
        return initialSelection;
    }

    /**
     * Builds Share and Cancel actions for the dialog that hosts the panel. Cancel is also the
     * close action and Share is the default button.
     */
    public Dialogs.DialogOptions createDialogOptions() {
        String title = "Manage sharing - " + documentName;
        DialogAction share = new Dialogs.DialogAction("Share") {
            @Override
            public boolean performed(GDialog dialog) {
                // Collects the new ACL from the rows still present. Items without rights (the
                // blank NO_ACCESS item), Remove Access and Unknown are skipped, so those
                // principals are absent from the map passed to SyncFolderRequest.
                HashMap<Principal, AccessRights> newValues = new HashMap<>();
                for (Map.Entry<Principal, GComboBox<AccessLevel>> entry : boxesByPrincipal.entrySet()) {
                    Principal key = entry.getKey();
                    AccessLevel value = entry.getValue().getItemAt(entry.getValue().getSelectedIndex());
                    if (!value.equals(AccessLevel.REMOVE_ACCESS) && !value.equals(AccessLevel.UNKNOWN_ACCESS) && value.rights != null) {
                        newValues.put(key, value.rights);
                    }
                }
                CallbackWorker<?, ?, ?> updateAclWorker = workspace.executeAsync(new SyncFolderRequest(ProgressListener.EMPTY, database, newValues));
                updateAclWorker.addErrorListener(e -> {
                    if (e instanceof InvalidAclException) {
                        Dialogs.showMessageDialog(e.getMessage(), "Invalid sharing options", dialog, Dialogs.DialogIcon.WARNING);
                    } else if (e instanceof RequestForbiddenException) {
                        Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
                        Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options", "Not enough permissions", dialog, Dialogs.DialogIcon.WARNING);
                    } else {
                        Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
                        Dialogs.showMessageDialog(e.getMessage(), "Failed to update sharing options", dialog, Dialogs.DialogIcon.ERROR);
                    }
                });
                DelayDialog.executeTask(dialog.getRootPane(), updateAclWorker, "Sharing", true);
                // The action's result is whether the sync worker finished successfully; failures
                // have already been reported by the error listener.
                return updateAclWorker.isCompletedSuccessfully();
            }
        };

        DialogAction cancel = new Dialogs.DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        DialogAction[] actions = new DialogAction[] {share, cancel};
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                actions,
                title,
                null,
                Dialogs.DialogIcon.NO_ICON
        );

        dialogOptions.setCloseAction(Dialogs.CANCEL);
        dialogOptions.setDefaultButton(share);
        dialogOptions.setMaxWidth(1024);

        return dialogOptions;
    }

    /**
     * Combo item for a rights level, showing its title as text and its description as the hint.
     * There is no equals, so every comparison is by identity against these constants.
     */
    private static class AccessLevel implements GComboBox.DescriptionProvider, GComboBox.EnabledStateProvider {
        public static final AccessLevel FULL_ACCESS = new AccessLevel("Full Access", "Can view, edit, and manage sharing", new AccessRights(true, true, true, false));
        public static final AccessLevel READ_WRITE = new AccessLevel("Read and Write", "Can view and edit", new AccessRights(true, true, false, false));
        public static final AccessLevel READ_ONLY = new AccessLevel("Read Only", "Can only find and view", new AccessRights(true, false, false, false));
        public static final AccessLevel NO_ACCESS = new AccessLevel("", "", null);
        public static final AccessLevel REMOVE_ACCESS = new AccessLevel("Remove Access", "", null);
        public static final AccessLevel UNKNOWN_ACCESS = new AccessLevel("Unknown", "Unknown value", new AccessRights(false, false, false, true));

        /**
         * These are the items every rights box starts with; NO_ACCESS has an empty title and is
         * never enabled.
         */
        public static final List<AccessLevel> SELECTABLE_ACCESS = List.of(
                FULL_ACCESS, READ_WRITE, READ_ONLY, NO_ACCESS
        );

        private final String title;
        private final String description;
        private final AccessRights rights;

        private AccessLevel(String title, String description, AccessRights rights) {
            this.title = title;
            this.description = description;
            this.rights = rights;
        }

        @Override
        public String toString() {
            return title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean isEnabled() {
            if (this == NO_ACCESS) {
                return false;
            }
            return SELECTABLE_ACCESS.contains(this);
        }
    }

    /**
     * Item of the Share With list. SEPARATOR and NO_OTHER_USERS have no principal, and only
     * SEPARATOR is disabled. Display text, description and filter text come from the principal's
     * type, name and email.
     */
    private static class ShareEntry implements Filterable, GComboBox.DescriptionProvider, GComboBox.EnabledStateProvider {
        private static final ShareEntry SEPARATOR = new ShareEntry();
        private static final ShareEntry NO_OTHER_USERS = new ShareEntry();

        private final Principal principal;
        public ShareEntry(Principal principal) {
            this.principal = principal;
        }

        private ShareEntry(){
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
            if (principal.type == PrincipalType.ORG) {
                return "Your Whole Organization";
            }
            return StringUtilities.trimToLength(principal.name, MAX_LENGTH, true);
        }

        @Override
        public String getDescription() {
            if (principal == null) {
                return "";
            }
            if (principal.type == PrincipalType.ORG) {
                return "All members of " + principal.name;
            }
            return StringUtilities.trimToLength(principal.email, MAX_LENGTH, true);
        }

        @Override
        public boolean isEnabled() {
            return this != SEPARATOR;
        }

        @Override
        public String getFilterableText() {
            if (principal != null) {
                return principal.name + " " + principal.email;
            }
            return "";
        }
    }

    /**
     * Places components in a GridBagLayout through one working constraints object. After each
     * addComponent the constraints are replaced by defaults on the next row, so anchor, weight,
     * fill, spacing and row span apply only to the next component.
     */
    private static class LayoutHelper {
        final Insets insets = new Insets(2, 2, 2, 2);
        GridBagConstraints constraints = new GridBagConstraints();

        {
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.insets = insets;
        }
        JComponent container;

        private LayoutHelper(JComponent component) {
            this.container = component;
            component.setLayout(new GridBagLayout());
        }

        void addComponent(JComponent component) {
            container.add(component, constraints);

            GridBagConstraints prevConstraints = constraints;
            constraints = new GridBagConstraints();
            constraints.gridy = prevConstraints.gridy + 1;
            constraints.insets = insets;
        }

        /**
         * Adds a full-width heading: the title with a 1-pixel line filling the rest of its own
         * row.
         */
        void addHeading(String title) {
            JPanel headingPanel = new JPanel();
            LayoutHelper helper = new LayoutHelper(headingPanel);
            helper.addComponent(new JLabel(title));

            JPanel linePanel = new JPanel();
            linePanel.setPreferredSize(new Dimension(1, 1));
            linePanel.setBackground(UI.General.getBorderDarkColor());
            helper.setSameRow();
            helper.setWeightAndFill(true, false);
            helper.addComponent(linePanel);

            endRow();
            setWeightAndFill(true, false);
            addComponent(headingPanel);
        }

        public void addSectionSpacing() {
            // Raises the top inset for the next component only. A new Insets is built because the
            // shared insets object is reused by every later constraints.
            constraints.insets = new Insets(8, constraints.insets.left, constraints.insets.bottom, constraints.insets.right);
        }

        public void endRow() {
            constraints.gridwidth = GridBagConstraints.REMAINDER;
        }

        public void anchorStart() {
            constraints.anchor = GridBagConstraints.WEST;
        }

        /**
         * Moves back to the row of the last component and places the next one after it, as used
         * for label, box and button.
         */
        public void setSameRow() {
            constraints.gridx = GridBagConstraints.RELATIVE;
            constraints.gridy--;
        }

        public void setWeightAndFill(boolean x, boolean y) {
            constraints.weightx = x ? 1 : 0;
            constraints.weighty = y ? 1 : 0;
            if (x && y) {
                constraints.fill = GridBagConstraints.BOTH;
            } else if (x) {
                constraints.fill = GridBagConstraints.HORIZONTAL;
            } else if (y) {
                constraints.fill = GridBagConstraints.VERTICAL;
            } else {
                constraints.fill = GridBagConstraints.NONE;
            }
        }

        /**
         * Uses a fixed row far below any row the helper reaches, with vertical fill and full
         * weight, so the spare height collects under the rows and keeps them packed at the top.
         */
        public void addFiller() {
            container.add(new GPanel(),
                    new GridBagConstraints(0, 999999, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.VERTICAL,
                            new Insets(0, 0, 0, 0), 0, 0));
        }
    }

    /**
     * Error listener for the ACL fetch. A forbidden response logs a warning, tells the user and
     * hides the current modal dialog if there is one. Any other error is logged with its stack
     * trace and shown.
     */
    private static void showLoadError(ClientException e) {
        Dialog currentModalDialog = Dialogs.getCurrentModalDialog();
        if (e instanceof RequestForbiddenException) {
            Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
            Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options", "Not enough permissions", currentModalDialog, Dialogs.DialogIcon.WARNING);
            if (currentModalDialog != null) {
                currentModalDialog.setVisible(false);
            }
        } else {
            Logs.warning("An unexpected problem occurred\n" + StringUtilities.formatStackTrace(e));
            Dialogs.showMessageDialog(
                    "An unexpected problem occurred<br>" + e.getMessage(),
                    "A problem occurred",
                    currentModalDialog,
                    Dialogs.DialogIcon.ERROR
            );
        }
    }

}
