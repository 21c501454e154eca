/*
 * Builds and runs the Swing form for a resource's sharing settings. It has a picker of principals
 * that have no access yet, and a list of rows. Each row shows one principal with an access-level
 * combo and a remove button. A subclass supplies the offered levels and can hook into row setup,
 * level changes, row removal and cancel. buildPanel lays out the panel and returns the access
 * form, and populate then fills the picker and that form from the current access controls. Add
 * moves a picked principal into a new read-only row; a row's trash button deletes the row and
 * returns the principal to the picker in sorted, separated order.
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
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.model.Principal;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.primitives.AccessControls;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.Principal2;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Options describing who the resource is shared with. Shows a combo-box for the user to specify recipients to add,
 * as well as a combobox for each recipient showing (and allowing the user to change) the access level the user has for
 * that recipient.
 */
public abstract class SharingOptions extends Options {

    /**
     * Maximum length passed to trimToLength for names and e-mail addresses in row labels and
     * picker entries.
     */
    private static final int labelMaxLength = 45;
    /**
     * Picker of principals that can still be added. It starts with only the placeholder entry.
     * populate, the Add handler and each row's trash button all rebuild it, so it is state they
     * share.
     */
    private final GComboBox<RecipientItem> recipientBox =
            new GComboBox<>(new RecipientItem[]{RecipientItem.NO_OTHER_USERS});

    /**
     * Levels offered in each row's access combo. It is called for every row built, and again to
     * decide whether the row's current level must be appended.
     */
    protected abstract List<AccessLevel> getAccessLevels();

    /**
     * Lays out the outer panel in this order: a heading, a row holding the picker and the Add
     * button, a second heading, and a scroll pane wrapping the access form. Rows added later to
     * the returned form appear inside the scroll pane.
     */
    protected SharingPanels buildPanel() {
        JPanel panel = new JPanel();
        FormBuilder mainForm = new FormBuilder(panel);

        mainForm.addHeading("Share With");

        GButton addRecipientButton = new GButton("Add");

        mainForm.setResizing(true, false);
        mainForm.addComponent(recipientBox);
        mainForm.sameRow();
        mainForm.addComponent(addRecipientButton);

        GPanel accessPanel = new GPanel();
        accessPanel.setOpaque(true);
        FormBuilder accessForm = new FormBuilder(accessPanel);
        // The filler sits on a very large grid row with vertical weight. It stays below every
        // access row and takes the spare height, which keeps the rows packed at the top.
        accessForm.addFiller();

        // Keeps the Add button's enabled state in step with the picker, so the button is disabled
        // along with the picker when only the placeholder remains.
        recipientBox.addPropertyChangeListener("enabled", e -> addRecipientButton.setEnabled(recipientBox.isEnabled()));

        // Add moves the selected principal out of the picker and into a new read-only row.
        addRecipientButton.addActionListener(e -> removeSelectedRecipient(recipientBox, accessForm));

        mainForm.addSectionGap();
        mainForm.addHeading("Who has access");

        GScrollPane accessScrollPane = new GScrollPane(accessPanel, GScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, GScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The fixed preferred size gives the scroll pane a usable height even when it holds no
        // rows.
        accessScrollPane.setPreferredSize(new Dimension(400, 200));

        // The scroll pane is the only component given vertical weight, so it absorbs extra height
        // when the panel grows.
        mainForm.setResizing(true, true);

        // Span all columns so the scroll pane is as wide as the picker-and-button row above it.
        mainForm.endRow();
        mainForm.addComponent(accessScrollPane);

        return new SharingPanels(panel, accessForm);
    }

    /**
     * Fills the picker with principals that have no access yet. It then adds one row per existing
     * permission: active principals first, deactivated ones under their own heading. Rows are only
     * appended, so the form is expected to start empty.
     */
    protected void populate(AccessControls accessControls, FormBuilder accessPermissionsForm) {
        SharingSummary2 sharingSummary = SharingSummary2.fromShareInfo(accessControls);
        // Warns once, before any rows are built, when any stored permission is of an unknown kind.
        if (sharingSummary.hasUnsupported) {
            Dialogs.showMessageDialog("Some sharing options are not supported by this version of " + Geneious.getName() + ". " +
                            "Attempting to update these options may cause the unknown values to be lost.<br>" +
                            "If you are unsure please contact support.", "Unsupported sharing options", Dialogs.getCurrentModalDialog(),
                    Dialogs.DialogIcon.WARNING);
        }


        List<RecipientItem> otherUsers = new ArrayList<>();
        // No candidates: show the disabled placeholder, which also disables Add through the
        // listener set in buildPanel.
        if (sharingSummary.principals.isEmpty()) {
            recipientBox.removeAllItems();
            recipientBox.addItem(RecipientItem.NO_OTHER_USERS);
            recipientBox.setEnabled(false);
        } else {
            // Principals arrive sorted by type, so a separator goes in each time the type changes.
            // An organization, two groups and a user give: organization, separator, group, group,
            // separator, user.
            Principal.PrincipalTypeEnum previousRecipientType = null;
            for (Principal2 recipient : sharingSummary.principals) {
                if (previousRecipientType != null && previousRecipientType != recipient.getType()) {
                    otherUsers.add(RecipientItem.SEPARATOR);
                }
                otherUsers.add(new RecipientItem(recipient));
                previousRecipientType = recipient.getType();
            }

            recipientBox.removeAllItems();
            for (RecipientItem item : otherUsers) {
                recipientBox.addItem(item);
            }
        }

        for (Map.Entry<Principal2, AccessRights> entry : sharingSummary.activeEntries) {
            addAccessRow(accessPermissionsForm, entry);
        }
        if (!sharingSummary.deactivatedEntries.isEmpty()) {
            accessPermissionsForm.addSectionGap();
            accessPermissionsForm.addHeading("Deactivated Users");
            for (Map.Entry<Principal2, AccessRights> entry : sharingSummary.deactivatedEntries) {
                addAccessRow(accessPermissionsForm, entry);
            }
        }
    }


    /**
     * This is the Add handler. It takes the selected principal out of the picker and adds a row
     * for it with read-only rights. Placeholder and separator entries have no principal and are
     * ignored.
     */
    private void removeSelectedRecipient(GComboBox<RecipientItem> recipientBox, FormBuilder accessPermissionsForm) {
        int selectedIndex = recipientBox.getSelectedIndex();
        if (selectedIndex == -1) {
            return;
        }
        RecipientItem selected = recipientBox.getModel().getElementAt(selectedIndex);
        if (selected == null || selected.recipient == null) {
            return; // was the separator
        }
        List<RecipientItem> recipientItems = new ArrayList<>();
        // Starts true so that a separator left at the top of the list is dropped too.
        boolean wasLastSeparator = true;
        for (int i = 0; i < recipientBox.getItemCount(); i++) {
            RecipientItem item = recipientBox.getItemAt(i);
            // Skips a separator that would start the list or follow another separator, which
            // happens when the removed principal was the only one of its type. Example:
            // organization, separator, Group A, separator, User B with Group A selected rebuilds
            // as organization, separator, User B.
            if (wasLastSeparator && item.recipient == null) {
                continue;
            }
            // RecipientItem does not override equals, so this matches only the selected instance
            // itself.
            if (Objects.equals(item, selected)) {
                continue;
            }

            wasLastSeparator = item.recipient == null;

            recipientItems.add(item);
        }
        recipientBox.removeAllItems();
        // The last candidate was taken: fall back to the disabled placeholder.
        if (recipientItems.isEmpty()) {
            recipientBox.addItem(RecipientItem.NO_OTHER_USERS);
            recipientBox.setEnabled(false);
        } else {
            for (RecipientItem item : recipientItems) {
                recipientBox.addItem(item);
            }
        }

        // New rows always start at read-only. The subclass receives that level through
        // onAccessChanged when addAccessRow builds the row.
        addAccessRow(accessPermissionsForm, Map.entry(selected.recipient, AccessLevel.READ_ONLY.rights));
    }

    /**
     * Appends a three-component row to the form: the label, the access combo, then the trash
     * button. removeRecipientRow relies on that count and order to delete the row again, and it
     * matches on the label text built here, so the two methods must change together.
     */
    private void addAccessRow(FormBuilder form, Map.Entry<Principal2, AccessRights> entry) {
        Principal2 recipient = entry.getKey();
        AccessRights access2 = entry.getValue();

        String recipientLabel = "";
        if (recipient.getType() == Principal.PrincipalTypeEnum.ORGANIZATION) {
            recipientLabel = "<font size='4'>Your Whole Organization</font>";
        } else {
            recipientLabel = "<font size='4'>" + recipient.name + "</font>";
        }

        // The limit is applied to the string including its font tags.
        recipientLabel = StringUtilities.trimToLength(recipientLabel, labelMaxLength, true);
        // A second grey line shows the e-mail address. For an organization without one, it shows a
        // note naming the organization instead.
        if (recipient.email != null && !recipient.email.isBlank()) {
            recipientLabel += "<br><i><font color=gray size='3'>" + StringUtilities.trimToLength(recipient.email, labelMaxLength, true) + "</font></i>";
        } else if (recipient.getType() == Principal.PrincipalTypeEnum.ORGANIZATION) {
            recipientLabel += "<br><i><font color=gray size='3'>All members of " + recipient.name + "</font></i>";
        }

        // Deactivated principals get their whole label wrapped in grey.
        if (!recipient.active) {
            recipientLabel = "<font color=gray>" + recipientLabel + "</font>";
        }
        GLabel recipientNameLabel = new GLabel("<html>" + recipientLabel + "</html>");

        GComboBox<AccessLevel> accessBox = new GComboBox<>(getAccessLevels());
        GButton removeAccessButton = new GButton(StandardIcons.trash.getIcons().getIcon16());

        // The hook runs before the current level is selected, so a subclass can adjust the combo
        // first.
        initAccessBox(recipient, accessBox);

        // A level the subclass does not offer, such as Unknown or a mix of rights, is appended so
        // the row can still show it.
        AccessLevel currentAccessLevel = toAccessLevel(access2);
        if (!getAccessLevels().contains(currentAccessLevel)) {
            accessBox.addItem(currentAccessLevel);
        }
        accessBox.setSelectedItem(currentAccessLevel);
        // The starting level is reported once here, because it was selected before the listener
        // below is attached.
        onAccessChanged(recipient, (AccessLevel) accessBox.getSelectedItem());

        accessBox.addActionListener(e -> {
            onAccessChanged(recipient, (AccessLevel) accessBox.getSelectedItem());
        });

        form.alignLeft();
        form.setResizing(true, false);
        form.addComponent(recipientNameLabel);
        form.sameRow();
        form.addComponent(accessBox);
        form.sameRow();
        form.addComponent(removeAccessButton);
        // Trash removes the row and returns the principal to the picker.
        removeAccessButton.addActionListener(e -> {
            removeRecipientRow(recipient, form);
            refreshRecipientBox(recipient);
        });
    }

    /**
     * Hook for subclasses to adjust a row's access combo; does nothing by default.
     */
    protected void initAccessBox(Principal2 recipient, GComboBox<AccessLevel> accessBox) {
    }

    /**
     * Hook called with a row's initial level and on every change of its combo; does nothing by
     * default.
     */
    protected void onAccessChanged(Principal2 recipient, AccessLevel currentAccessLevel) {
    }

    /**
     * Finds the row by its label text, then removes that label and the two components added after
     * it. Organizations match on the fixed label or the raw name, and groups on the name. Users
     * match on the name plus the first e-mail address found in the label.
     */
    private void removeRecipientRow(Principal2 recipient, FormBuilder form) {
        onRecipientRemoved(recipient);
        // getComponents returns an array, so removing from the container during the loop does not
        // disturb the loop.
        Component[] components = form.container.getComponents();
        boolean found = false;
        // Counts the label plus the combo and button that follow it.
        int itemsToRemove = 3; // 3 components are added per row
        for (Component c : components) {
            if (c instanceof GLabel) {
                String labelText = ((GLabel) c).getText();
                String recipientLabel = stripLabelHtml(labelText);
                boolean remove = false;
                if (recipient.getType() == Principal.PrincipalTypeEnum.ORGANIZATION) {
                    if (recipientLabel.equals("Your Whole Organization") || labelText.equals(recipient.name)) {
                        remove = true;
                    }
                } else if (recipient.getType() == Principal.PrincipalTypeEnum.GROUP) {
                    if (recipientLabel.equals(recipient.name)) {
                        remove = true;
                    }
                } else if (recipient.getType() == Principal.PrincipalTypeEnum.USER) {
                    String email = extractEmail(labelText);
                    if (recipientLabel.equals(recipient.name) && email != null && email.equals(recipient.email)) {
                        remove = true;
                    }
                }

                if (remove) {
                    form.container.remove(c);
                    found = true;
                    itemsToRemove--;
                }
            } else if (found) {
                if (itemsToRemove > 0) {
                    form.container.remove(c);
                    itemsToRemove--;
                }
                if (itemsToRemove == 0) {
                    break;
                }
            }
        }
        // Re-layout and repaint so the remaining rows close up.
        form.container.revalidate();
        form.container.repaint();
    }

    /**
     * Hook called before a row is removed; does nothing by default.
     */
    protected void onRecipientRemoved(Principal2 recipient) {
    }

    /**
     * Puts a principal back into the picker. It collects the principal with every real entry,
     * dropping separators and the placeholder. It then sorts by type and name, re-adds separators
     * and enables the picker, which enables Add too.
     */
    private void refreshRecipientBox(Principal2 recipient) {
        List<RecipientItem> items = new ArrayList<>();
        items.add(new RecipientItem(recipient));
        for (int i = 0; i < recipientBox.getItemCount(); i++) {
            RecipientItem item = recipientBox.getItemAt(i);
            if (item.recipient != null) {
                items.add(item);
            }
        }

        items.sort(new RecipientComparator());
        items = withGroupSeparators(items);

        recipientBox.removeAllItems();
        for (RecipientItem item : items) {
            recipientBox.addItem(item);
        }
        recipientBox.setEnabled(true);
        recipientBox.revalidate();
    }

    /**
     * Inserts a separator between neighbours of different type. Every item must have a principal,
     * so separators and the placeholder have to be stripped first.
     */
    private List<RecipientItem> withGroupSeparators(List<RecipientItem> items) {
        List<RecipientItem> output = new ArrayList<>();
        Principal.PrincipalTypeEnum lastType = null;
        for (RecipientItem item : items) {
            if (lastType != null && lastType != item.recipient.getType()) {
                output.add(RecipientItem.SEPARATOR);
            }
            output.add(item);
            lastType = item.recipient.getType();
        }
        return output;
    }

    /**
     * Takes the recipient name back out of a row label's HTML.
     */
    private String stripLabelHtml(String htmlStr) {
        // Example: "<html><font size='4'>Lab Team</font><br>…" becomes "Lab Team". Only labels
        // that begin with exactly this prefix reduce to the bare name.
        String s = htmlStr.replace("<html><font size='4'>", "");
        int index = s.indexOf("</font>");
        if (index != -1) {
            return s.substring(0, index);
        }
        return s;
    }

    /**
     * Finds the first e-mail address in the given text, or null if there is none.
     */
    private String extractEmail(String html) {
        Pattern pattern = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Builds dialog options with the given OK action and a Cancel button that runs onCancel.
     * Closing the window counts as Cancel, and OK is the default button.
     */
    protected Dialogs.DialogOptions createDialogOptions(String title, Dialogs.DialogAction okAction) {
        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog source) {
                onCancel();
                return true;
            }
        };
        final Dialogs.DialogAction[] dialogActions = new Dialogs.DialogAction[]{okAction, cancelAction};
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(dialogActions,
                title, null, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setCloseAction(Dialogs.CANCEL);
        dialogOptions.setDefaultButton(okAction);
        dialogOptions.setMaxWidth(1024);
        return dialogOptions;
    }

    protected void onCancel() {
    }

    /**
     * Maps rights to a level in priority order: unknown; full with read and write; read and write;
     * read only; none. Any other mix gets a new level whose label lists the flags that are set.
     * For example, write alone, when not none, becomes "Write" with an empty description. Such a
     * level is never one of the constants, so addAccessRow always appends it to the combo.
     */
    private static AccessLevel toAccessLevel(AccessRights rights) {
        AccessLevel level;
        if (rights.isUnknown()) {
            level = AccessLevel.UNKNOWN;
        } else if (rights.isFull() && rights.canWrite() && rights.canRead()) {
            level = AccessLevel.FULL_ACCESS;
        } else if (rights.canRead() && rights.canWrite()) {
            level = AccessLevel.READ_WRITE;
        } else if (rights.canRead()) {
            level = AccessLevel.READ_ONLY;
        } else if (rights.isNone()) {
            level = AccessLevel.REMOVE_ACCESS;
        } else {
            StringJoiner joiner = new StringJoiner(", ");
            if (rights.isFull()) {
                joiner.add("Full");
            }
            if (rights.canWrite()) {
                joiner.add("Write");
            }
            if (rights.canRead()) {
                joiner.add("Read");
            }
            String accessString = joiner.toString();

            level = new AccessLevel(accessString, "", rights);
        }
        return level;

    }


    /**
     * A named access choice for the row combos, pairing a label and description with the rights it
     * stands for. It does not override equals, so lists match levels by identity.
     */
    protected static class AccessLevel implements GComboBox.DescriptionProvider, GComboBox.EnabledStateProvider {
        public static final AccessLevel FULL_ACCESS = new AccessLevel("Full Access", "Can view, edit, and manage sharing", new AccessRights(true, true, true, false));
        public static final AccessLevel READ_WRITE = new AccessLevel("Read and Write", "Can view and edit", new AccessRights(true, true, false, false));
        public static final AccessLevel READ_ONLY = new AccessLevel("Read Only", "Can only find and view", new AccessRights(true, false, false, false));
        /**
         * Empty-label level with no rights; isEnabled always reports it as disabled.
         */
        public static final AccessLevel NO_ACCESS = new AccessLevel("", "", null);
        public static final AccessLevel REMOVE_ACCESS = new AccessLevel("Remove Access", "", AccessRights.NONE);
        public static final AccessLevel UNKNOWN = new AccessLevel("Unknown", "Unknown value", new AccessRights(false, false, false, true));
        /**
         * Only the first three count as enabled. NO_ACCESS is listed but excluded by isEnabled,
         * and Remove Access, Unknown and mapped mixes are not listed.
         */
        public static final List<AccessLevel> ENABLED_LEVELS = List.of(FULL_ACCESS, READ_WRITE, READ_ONLY, NO_ACCESS);
        final AccessRights rights;
        private final String label;
        private final String description;

        AccessLevel(String label, String description, AccessRights rights2) {
            this.label = label;
            this.description = description;
            this.rights = rights2;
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
            if (this == NO_ACCESS) {
                return false;
            } else {
                return ENABLED_LEVELS.contains(this);
            }
        }
    }

    /**
     * One picker entry. Real entries wrap a principal; the separator and the placeholder both hold
     * null and are told apart by identity.
     */
    static class RecipientItem implements Filterable, GComboBox.DescriptionProvider, GComboBox.EnabledStateProvider {
        protected static final RecipientItem SEPARATOR = new RecipientItem();
        protected static final RecipientItem NO_OTHER_USERS = new RecipientItem();
        final Principal2 recipient;

        public RecipientItem(Principal2 recipient) {
            this.recipient = recipient;
        }

        private RecipientItem() { // Separator, other users
            this.recipient = null;
        }

        @Override
        public String toString() {
            // The placeholder is checked before the null test, since it too has no principal.
            if (this == NO_OTHER_USERS) {
                return "No other users";
            }
            if (recipient == null) {
                return "";
            }
            if (recipient.getType() == Principal.PrincipalTypeEnum.ORGANIZATION) {
                return "Your Whole Organization";
            }
            return StringUtilities.trimToLength(recipient.name, labelMaxLength, true);
        }

        @Override
        public String getDescription() {
            if (recipient == null) {
                return "";
            }
            if (recipient.getType() == Principal.PrincipalTypeEnum.ORGANIZATION) {
                return "All members of " + recipient.name;
            } else {
                return StringUtilities.trimToLength(recipient.email, labelMaxLength, true);
            }
        }

        @Override
        public boolean isEnabled() {
            // Only the separator is reported disabled. The placeholder counts as enabled, though
            // the picker itself is disabled while it shows.
            return this != SEPARATOR;
        }

        @Override
        public String getFilterableText() {
            if (recipient == null) {
                return "";
            }
            // Filtering searches both name and e-mail.
            return recipient.name + " " + recipient.email;
        }
    }

    /**
     * Orders picker entries by type, then by name within each type. Both entries must have a
     * principal.
     */
    private class RecipientComparator implements Comparator<RecipientItem> {
        @Override
        public int compare(RecipientItem o1, RecipientItem o2) {
            int typeComp = Integer.compare(
                    typeRank(o1.recipient.getType()),
                    typeRank(o2.recipient.getType())
            );
            if (typeComp != 0) {
                return typeComp;
            }
            return o1.recipient.name.compareTo(o2.recipient.name);
        }

        private int typeRank(Principal.PrincipalTypeEnum type) { // Sort organisation first then groups then users
            return switch (type) {
                case ORGANIZATION -> 0;
                case GROUP -> 1;
                case USER -> 2;
                // Any other type throws, which aborts refreshRecipientBox.
                default -> throw new IllegalArgumentException("Unknown principal type: " + type);
            };
        }
    }

    /**
     * Lays components out on a GridBagLayout, one per row by default. Each addComponent uses the
     * current constraints, then starts fresh ones on the next row. So alignLeft, setResizing,
     * endRow, sameRow and addSectionGap affect only the next component added.
     */
    static class FormBuilder {
        final Insets padding = new Insets(2, 2, 2, 2);
        GridBagConstraints constraints = new GridBagConstraints();
        JComponent container;

        /**
         * The first component goes at column 0, row 0.
         */
        private FormBuilder(JComponent container) {
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.insets = padding;
            this.container = container;
            container.setLayout(new GridBagLayout());
        }

        /**
         * The fresh constraints keep only the next row and the padding; gridx returns to relative
         * and weights, fill and span reset.
         */
        void addComponent(JComponent component) {
            container.add(component, constraints);
            GridBagConstraints newConstraints = new GridBagConstraints();
            newConstraints.gridy = constraints.gridy + 1;
            newConstraints.insets = padding;
            constraints = newConstraints;
        }

        /**
         * Adds a full-width row holding the heading text followed by a one-pixel line that
         * stretches across the rest of the width.
         */
        void addHeading(String headingText) {
            JPanel subForm = new JPanel();
            FormBuilder form = new FormBuilder(subForm);
            form.addComponent(new JLabel(headingText));
            JPanel dividerLine = new JPanel();
            dividerLine.setPreferredSize(new Dimension(1, 1));
            dividerLine.setBackground(UI.General.getBorderDarkColor());
            form.sameRow();
            form.setResizing(true, false);
            form.addComponent(dividerLine);
            // This endRow applies to the outer builder, so the heading panel spans all columns.
            endRow();

            setResizing(true, false);
            addComponent(subForm);
        }


        public void addSectionGap() {
            // Raises the top inset to 8 for the next component only.
            constraints.insets = new Insets(8, constraints.insets.left, constraints.insets.bottom, constraints.insets.right);
        }

        public void endRow() {
            constraints.gridwidth = GridBagConstraints.REMAINDER;
        }

        public void alignLeft() {
            constraints.anchor = GridBagConstraints.WEST;
        }

        /**
         * addComponent has already moved down one row, so stepping back one row with relative x
         * places the next component to the right of the last one. Example: after adding at row 3
         * the constraints sit at row 4, and sameRow puts the next component at row 3.
         */
        public void sameRow() {
            constraints.gridx = GridBagConstraints.RELATIVE;
            constraints.gridy = constraints.gridy - 1;
        }

        public void setResizing(boolean horizontal, boolean vertical) {
            constraints.weightx = horizontal ? 1 : 0;
            constraints.weighty = vertical ? 1 : 0;
            constraints.fill = horizontal ? (vertical ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL) : (vertical ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
        }

        /**
         * Row 999999 keeps the filler below any row added later.
         */
        public void addFiller() {
            container.add(new GPanel(), new GridBagConstraints(0, 999999, 1, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        }
    }

    /**
     * Reports a failed sharing request. A forbidden request logs a warning, explains the missing
     * permission and hides the current modal dialog. Any other failure logs the stack trace and
     * shows the message as an error.
     */
    static void showError(ClientException e) {
        Dialog dialog = Dialogs.getCurrentModalDialog();
        if (e instanceof RequestForbiddenException) {
            Logs.warning("User opened permissions dialog without sufficient permissions: " + e.getMessage());
            Dialogs.showMessageDialog("You do not have sufficient permissions to edit sharing options",
                    "Not enough permissions", dialog, Dialogs.DialogIcon.WARNING);
            if (dialog != null) {
                dialog.setVisible(false);
            }
        } else {
            Logs.warning("An unexpected problem occurred" + "\n" + StringUtilities.formatStackTrace(e));
            Dialogs.showMessageDialog("An unexpected problem occurred<br>" + e.getMessage(), "A problem occurred", dialog, Dialogs.DialogIcon.ERROR);
        }
    }

    /**
     * Pairs the outer panel with the access form, so callers can show one and pass the other to
     * populate.
     */
    public static class SharingPanels {
        public final JPanel panel;
        public final FormBuilder form;

        public SharingPanels(JPanel panel, FormBuilder form) {
            this.panel = panel;
            this.form = form;
        }
    }
}
