/*
 * Options panel for a folder's sharing settings, built from the folder's current principal
 * permissions. Group permissions become combo boxes named with an index suffix, and the
 * organisation group is always offered, at no access when absent. User permissions become rows of
 * one MultipleOptions, with the current user first; a search field with an Add button adds more
 * users. getNewPrincipalPermissions reads the user rows and indexed group options back into
 * PrincipalPermissions, while updateUserNames keeps search suggestions limited to users without a
 * row.
 */
package com.nordedex.plugins.geneiouscloud.actions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.Permission;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.plugins.geneiouscloud.login.OrganizationMetadata;
import com.nordedex.plugins.geneiouscloud.utils.DialogUtils;
import com.nordedex.plugins.geneiouscloud.utils.GeneiousPermission;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class ManageSharingOptions extends Options {
    /**
     * Group combo boxes are named this prefix plus an index, e.g. group_permission0;
     * getNewPrincipalPermissions rebuilds the names by the same rule.
     */
    public static final String GROUP_PERMISSION_PREFIX = "group_permission";
    private MultipleOptions userPermissionsOptions = null;
    /**
     * Holds only the group entries; its size bounds the group option indices read back later.
     */
    private List<PrincipalPermissions> groupPermissons;
    private SetSearchField searchField;
    private JButton addButton;

    public ManageSharingOptions(String folderName, List<PrincipalPermissions> permissions) {
        if (permissions == null) {
            throw new IllegalArgumentException("Can not get Principal Permissions");
        }
        // partitioningBy always yields both keys, so the two lists exist even when one is empty.
        Map<Boolean, List<PrincipalPermissions>> partitionedPermissions =
                permissions.stream().collect(Collectors.partitioningBy(o -> o.getPrincipalType() == PrincipalType.GROUP));

        groupPermissons = partitionedPermissions.get(true);
        List<PrincipalPermissions> userPermissons = partitionedPermissions.get(false);

        Option<String, ? extends JComponent> label =
                addLabel("Choose which users can access folder \"" + folderName + "\" and all its subfolders.",
                        true, true);
        label.setEnabled(false);

        // Blank labels only add vertical spacing.
        addLabel("");
        addLabel("");
        addLabel("");

        boolean hasOrgGroup = false;
        // Must be non-null, since equals is called on it for each group.
        String orgGroupPrincipalID = OrganizationMetadata.getInstance().getOrgGroupPrincipalID();
        for (int i = 0; i < groupPermissons.size(); i++) {
            PrincipalPermissions per = groupPermissons.get(i);
            addGroupPermssionComboBoxOption(GROUP_PERMISSION_PREFIX + i, per);
            if (orgGroupPrincipalID.equals(per.getPrincipalID())) {
                hasOrgGroup = true;
            }
        }
        // An org group missing from the list gets the next index, e.g. group_permission2 when two
        // groups exist.
        if (!hasOrgGroup) {
            addGroupPermssionComboBoxOption(GROUP_PERMISSION_PREFIX + groupPermissons.size(), orgGroupPrincipalID, GeneiousPermission.NO_ACCESS);
        }

        addDivider("Users  ");
        String myId = OrganizationMetadata.getInstance().getMyid();
        // The current user is added first so their row becomes the first row, which cannot be
        // removed.
        Optional<PrincipalPermissions> op = userPermissons.stream().
                filter(pm -> pm.getPrincipalID().equals(myId)).findFirst();
        op.ifPresent(this::addUserPermissionsOptions);

        for (PrincipalPermissions userPermisson : userPermissons) {
            if (!myId.equals(userPermisson.getPrincipalID())) {
                addUserPermissionsOptions(userPermisson);
            }
        }

        // Row layout: a filler label that takes the spare width, the search field, the Add button
        // and a fixed-width end spacer.
        beginAlignHorizontally();
        LabelOption front = (LabelOption) addLabel("");
        front.setFillHorizontalSpace(true);
        addCustomComponent(this::createSearchField);
        addButton = new JButton("Add");
        Option buttonOption = addCustomComponent(addButton);
        buttonOption.setPreferredWidth(120);
        addButton.addActionListener(e -> {
            String name = searchField.getText();
            // The placeholder text counts as an empty name, so it never matches a user.
            if (SetSearchField.defaultSearchFieldText.equals(name)) {
                name = "";
            }
            UserPrincipal principal = OrganizationMetadata.getInstance().getUserPrincipalByName(name);
            if (principal != null) {
                // The row is labelled with the typed name and starts at read-only access.
                addNewPermissions(name);
                searchField.cleanText();
            } else {
                DialogUtils.showDialog("User Not Found", "The user \"" + name + "\" was not found.", null,
                        "Either the user already has access to this folder or this isn’t an email address associated with a user account in your organisation.  Enter a registered email address or choose a user from the drop-down list.");
            }
        });
        LabelOption end = (LabelOption) addLabel("");
        end.setPreferredWidth(38);
        endAlignHorizontally();
        // Called here after all initial rows are added, so the loaded rows are the defaults.
        userPermissionsOptions.setCurrentValuesAsDefaults();
    }

    /**
     * Built once, when the panel asks for the component or when updateUserNames runs first; both
     * paths then share one field.
     */
    private JComponent createSearchField() {
        if (searchField == null) {
            searchField = new SetSearchField(OrganizationMetadata.getInstance().getUserNames());
            searchField.setColumns(20);
            searchField.setMinimumSize(searchField.getPreferredSize());
            searchField.setHorizontalAlignment(JTextField.RIGHT);
            addButtonClickKeyListener(searchField);
        }
        return searchField;
    }

    /**
     * Enter acts like the Add button, then the field is cleared.
     */
    private void addButtonClickKeyListener(SetSearchField searchField) {
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    addButton.doClick();
                    e.consume();
                    searchField.setText("");
                }
            }
        });
    }

    private void addGroupPermssionComboBoxOption(String name, PrincipalPermissions principalPermissions) {
        String principalID = principalPermissions.getPrincipalID();
        GeneiousPermission geneiousPermission = GeneiousPermission.fromCloudPermissions(principalPermissions.getPermissions());

        addGroupPermssionComboBoxOption(name, principalID, geneiousPermission);
    }

    /**
     * Groups whose name cannot be resolved get no combo box, which leaves a gap in the index
     * sequence.
     */
    private void addGroupPermssionComboBoxOption(String name, String principalID, GeneiousPermission geneiousPermission) {
        String principalName = OrganizationMetadata.getInstance().getPrincipalName(principalID);
        if (principalName == null) {
            return;
        }
        addComboBoxOption(name, principalName, GeneiousPermission.allOptionValues(), geneiousPermission.toOptionValue());
    }

    /**
     * Entries with an empty permission list or an unresolvable principal name are skipped.
     */
    private void addUserPermissionsOptions(PrincipalPermissions permissions) {
        if (permissions.getPermissions().size() == 0) {
            return;
        }

        // The first accepted entry creates the MultipleOptions with its PermissionOptions as the
        // initial row; later entries append rows.
        if (userPermissionsOptions == null) {
            String principalName = OrganizationMetadata.getInstance().getPrincipalName(permissions.getPrincipalID());
            if (principalName == null) {
                return;
            }
            userPermissionsOptions = addMultipleOptions("user_permissions",
                    new PermissionOptions(permissions, principalName), false);
            userPermissionsOptions.setButtonVisibility(false, true);
            // Only the current user's first row is locked against removal.
            if (OrganizationMetadata.getInstance().getMyid().equals(permissions.getPrincipalID())) {
                userPermissionsOptions.setCanRemoveFirstRow(false);
            }
            // On any change the suggestions are recomputed and every row reapplies its rule for
            // the current user's combo box.
            userPermissionsOptions.addChangeListener(() -> {
                updateUserNames();
                for (Options options1 : userPermissionsOptions.getValues()) {
                    ((PermissionOptions) options1).setComboBoxEnabledIfNotForCurrentUser();
                }
            });

        } else {
            String principalID = permissions.getPrincipalID();
            String principalName = OrganizationMetadata.getInstance().getPrincipalName(principalID);
            if (principalName == null) {
                return;
            }

            // Appends a row and then fills in its label and permission.
            Options options = userPermissionsOptions.addValue(true);
            PermissionOptions newPermisson = (PermissionOptions) options;

            newPermisson.setLabel(principalName);
            newPermisson.setPermission(permissions);
        }
    }

    private void addNewPermissions(String name) {
        Options options = userPermissionsOptions.addValue(true);
        PermissionOptions newPermisson = (PermissionOptions) options;

        newPermisson.setLabel(name);
        newPermisson.setPermission(GeneiousPermission.READ_ONLY);
    }

    /**
     * User rows are added first, then one GROUP entry for each group option that exists.
     */
    public List<PrincipalPermissions> getNewPrincipalPermissions() {
        List<PrincipalPermissions> res = new ArrayList<>();
        for (Options options : userPermissionsOptions.getValues()) {
            PermissionOptions op = (PermissionOptions) options;
            res.add(op.getPrincipalPermissions());
        }

        // Runs one past the group list size to also read the org group option added when missing;
        // indices never created return null and are skipped.
        for (int i = 0; i < groupPermissons.size() + 1; i++) {
            Option option = getOption(GROUP_PERMISSION_PREFIX + i);
            if (option != null) {
                String groupName = option.getLabel();
                // The group is looked up by the option's display label, and its permission by
                // parsing the combo value's string form.
                GroupPrincipal groupPrincipal = OrganizationMetadata.getInstance().getGroupPrincipalByName(groupName);
                GeneiousPermission geneiousPermission = GeneiousPermission.valueOf(option.getValue().toString());
                List<Permission> permissions = geneiousPermission.toCloudPermissions();
                PrincipalPermissions principalPermissions = new PrincipalPermissions();
                principalPermissions.setPrincipalID(groupPrincipal.getPrincipalId());
                principalPermissions.setPermissions(permissions);
                principalPermissions.setPrincipalType(PrincipalType.GROUP);
                res.add(principalPermissions);
            }
        }

        return res;
    }

    /**
     * Removes every name that already has a row, so the search suggests only users not yet listed.
     */
    public void updateUserNames() {
        Set<String> names = OrganizationMetadata.getInstance().getUserNames();

        for(Options options: userPermissionsOptions.getValues()) {
            PermissionOptions op = (PermissionOptions) options;
            names.remove(op.getLabel());
        }

        // Creates the field on the Swing thread when this runs before the panel has built it.
        if(searchField == null) {
            ThreadUtilities.invokeNowOrWait((Callable<JComponent>) this::createSearchField);
        }
        searchField.setDictionaries(names);
    }
}
