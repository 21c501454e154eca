/*
 * Builds the sharing dialog for one folder from its principal permissions. Group entries become
 * combo boxes named GROUP_PERMISSION_PREFIX plus an index, and user entries become rows of a
 * MultipleOptions whose first row is the prototype. The organisation group gets a combo box even
 * when the folder has no entry for it, provided its name resolves. When the current user has an
 * entry, that row comes first and cannot be removed. A search field and an Add button append
 * read-only rows for other users, and a change listener limits the field's suggestions to users
 * without a row. getNewPrincipalPermissions reads the rows and combo boxes back into permission
 * objects, with users first and then groups.
 */
package com.nordedex.plugins.geneiouscloud.permissions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.Permission;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.plugins.geneiouscloud.exceptions.ServiceDisconnectedException;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.login.OrganizationMetadata;
import com.nordedex.plugins.geneiouscloud.utils.DialogUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class ManageSharingOptions extends Options {

    /**
     * Option-name prefix for the group combo boxes; getNewPrincipalPermissions rebuilds the same
     * names by index to find them again.
     */
    public static final String GROUP_PERMISSION_PREFIX = "group_permission";

    /**
     * Stays null until the first user entry that has permissions and a resolvable name arrives;
     * that entry becomes the prototype row.
     */
    private MultipleOptions userPermissionsOptions = null;
    /**
     * Group entries in input order; their count plus one bounds the indices scanned in
     * getNewPrincipalPermissions.
     */
    private List<PrincipalPermissions> groupPermissons;

    private final GeneiousCloudService geneiousCloudService;

    /**
     * Created once by createSearchField, either when the layout builds the custom component or
     * earlier from updateUserNames.
     */
    private SetSearchField searchField;

    private JButton addButton;

    public ManageSharingOptions(String folderName, List<PrincipalPermissions> permissions, GeneiousCloudService geneiousCloudService) throws ServiceDisconnectedException {

        this.geneiousCloudService = geneiousCloudService;

        //split the permissions so groups go on top and user permissions stay together
        if(permissions == null) {
            throw new IllegalArgumentException("Can not get Principal Permissions");
        }
        // partitioningBy always yields both the true and false keys, so both lists are non-null
        // even when one side is empty.
        Map<Boolean, List<PrincipalPermissions>> partitioned = permissions.stream()
                .collect(Collectors.partitioningBy(o->o.getPrincipalType() == PrincipalType.GROUP));

        this.groupPermissons = partitioned.get(true);
        List<PrincipalPermissions> userPermissons = partitioned.get(false);

        Option<String, ? extends JComponent> label = addLabel("Choose which users can access folder \"" + folderName + "\" and all its subfolders.", true, true);
        label.setEnabled(false);
        addLabel("");
        addLabel("");
        addLabel("");
        boolean hasOrgGroup = false;
        OrganizationMetadata organizationMetadata = geneiousCloudService.getOrganizationMetadata();
        String orgGroupPrincipalID = organizationMetadata.getOrgGroupPrincipalID();
        // Group i gets the option name prefix plus i, for example group_permission0 up to
        // group_permission2 for three groups. If a group's name does not resolve, no option exists
        // for that index.
        for(int i = 0; i < groupPermissons.size(); i ++) {
            PrincipalPermissions per = groupPermissons.get(i);
            addGroupPermssionComboBoxOption(GROUP_PERMISSION_PREFIX + i, per);
            if(orgGroupPrincipalID.equals(per.getPrincipalID())) {
                hasOrgGroup = true;
            }
        }

        //always show the organisation group, with no access if the folder has no permission for it
        if(!hasOrgGroup) {
            // Index groupPermissons.size() is one past the last group, which is the extra index
            // that getNewPrincipalPermissions also checks.
            addGroupPermssionComboBoxOption(GROUP_PERMISSION_PREFIX + groupPermissons.size(), orgGroupPrincipalID, GeneiousPermission.NO_ACCESS);
        }

        addDivider("Users  ");
        String myId = organizationMetadata.getMyid();
        // Only the first matching entry is moved to the top; the loop below skips every entry with
        // this id, so further entries for the current user get no row.
        Optional<PrincipalPermissions> op = userPermissons.stream().filter(pm -> pm.getPrincipalID().equals(myId)).findFirst();
        if(op.isPresent()) {
            //add  current user permissions on the top as the first row
            addUserPermissionsOptions(op.get());
        }
        for(PrincipalPermissions userPermisson : userPermissons) {
            if(!myId.equals(userPermisson.getPrincipalID())) {
                addUserPermissionsOptions(userPermisson);
            }
        }

        // The row holds a stretching blank label, the search field, the Add button at 120 wide and
        // a 38-wide blank label, which pushes the field and button to the right.
        beginAlignHorizontally();
        LabelOption front = (LabelOption) addLabel("");
        front.setFillHorizontalSpace(true);
        // The supplier lets the layout build the field when it needs it; createSearchField returns
        // the existing field if updateUserNames already made one.
        addCustomComponent(()->createSearchField(organizationMetadata.getUserNames()));
        addButton = new JButton("Add");
        Option buttonOption = addCustomComponent(addButton);
        buttonOption.setPreferredWidth(120);
        // A disconnected service makes the click do nothing. Only a name that resolves to a user
        // principal adds a row, labelled with the typed text at read-only, and the field then
        // returns to its placeholder.
        addButton.addActionListener(e->{
            String name = searchField.getText();
            //the placeholder text counts as an empty name
            if(SetSearchField.defaultSearchFieldText.equals(name)) {
                name = "";
            }
            UserPrincipal principal;
            try {
                principal = geneiousCloudService.getOrganizationMetadata().getUserPrincipalByName(name);
            } catch (ServiceDisconnectedException e1) {
                return;
            }
            if(principal == null) {
                DialogUtils.showDialog("User Not Found", "The user \"" + name + "\" was not found.",
                        null, "Either the user already has access to this folder or this isn’t an email address associated with a user account in your organisation.  Enter a registered email address or choose a user from the drop-down list.");
                return;
            }
            addNewPermissions(name);
            searchField.cleanText();
        });
        LabelOption end = (LabelOption) addLabel("");
        end.setPreferredWidth(38);
        endAlignHorizontally();
        // Makes the rows built so far the default values of the multiple options.
        userPermissionsOptions.setCurrentValuesAsDefaults();
    }

    /**
     * Builds the field only on the first call; later calls return the same instance, so new names
     * reach it only through setDictionaries.
     */
    private JComponent createSearchField(Set<String>userNames) {
        if(searchField == null) {
            searchField = new SetSearchField(userNames);
            searchField.setColumns(20);
            searchField.setMinimumSize(searchField.getPreferredSize());
            searchField.setHorizontalAlignment(SwingConstants.RIGHT);
            addButtonClickKeyListener(searchField);
        }
        return searchField;
    }

    /**
     * Enter presses Add before the text is cleared, so the Add handler still reads the typed name;
     * the event is consumed so it is not handled again further along.
     */
    private void addButtonClickKeyListener(SetSearchField searchField) {
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER){
                    addButton.doClick();
                    e.consume();
                    searchField.setText("");
                }
            }
        });
    }

    /**
     * Converts the entry's cloud permissions to a GeneiousPermission and passes on to the overload
     * below.
     */
    private void addGroupPermssionComboBoxOption(String name, PrincipalPermissions principalPermissions) throws ServiceDisconnectedException {
        String principalID = principalPermissions.getPrincipalID();
        GeneiousPermission geneiousPermission = GeneiousPermission.fromCloudPermissions(principalPermissions.getPermissions());
        addGroupPermssionComboBoxOption(name, principalID, geneiousPermission);
    }

    /**
     * The combo box is labelled with the principal's name. An id with no name gets no option at
     * all, which leaves a gap in the prefixed indices; getNewPrincipalPermissions allows for that
     * by checking getOption for null.
     */
    private void addGroupPermssionComboBoxOption(String name, String principalID, GeneiousPermission geneiousPermission) throws ServiceDisconnectedException {
        String principalName = geneiousCloudService.getOrganizationMetadata().getPrincipalName(principalID);
        if(principalName == null) {
            return;
        }
        addComboBoxOption( name, principalName, GeneiousPermission.allOptionValues(), geneiousPermission.toOptionValue());
    }

    /**
     * Entries with an empty permission list get no row. The first accepted entry builds the
     * MultipleOptions itself, and each later entry adds a row and copies its own label and
     * permission into it.
     */
    private void addUserPermissionsOptions(PrincipalPermissions permissions) throws ServiceDisconnectedException {

        if(permissions.getPermissions().size() == 0) {
            return;
        }
        OrganizationMetadata organizationMetadata = geneiousCloudService.getOrganizationMetadata();
        //the first user permission becomes the prototype row of the multiple options
        if(userPermissionsOptions == null) {
            String principalName = organizationMetadata.getPrincipalName(permissions.getPrincipalID());
            if(principalName == null) {
                return;
            }
            // The current user's id is passed so that each row can tell whether it is the current
            // user's own.
            String principalId = organizationMetadata.getMyid();
            PermissionOptions multipleOptions = new PermissionOptions(permissions, principalName,
                    principalId, organizationMetadata.getUserPrincipalNamesToIds());
            userPermissionsOptions = addMultipleOptions("user_permissions", multipleOptions, false);
            userPermissionsOptions.setButtonVisibility(false, true);
            // The first row is locked only when it belongs to the current user, which the
            // constructor arranges by adding that entry first.
            if(organizationMetadata.getMyid().equals(permissions.getPrincipalID())) {
                userPermissionsOptions.setCanRemoveFirstRow(false);
            }

            //keep the search suggestions and the combo box states in step with the rows
            userPermissionsOptions.addChangeListener(() -> {
                try {
                    updateUserNames();

                    for (Options options : userPermissionsOptions.getValues()) {
                        ((PermissionOptions) options).setComboBoxEnabledIfNotForCurrentUser();
                    }
                } catch (ServiceDisconnectedException ignore) {
                }
            });
            // The prototype row already holds this entry's label and permission, so nothing more
            // is added.
            return;
        }

        String principalID = permissions.getPrincipalID();
        String principalName = organizationMetadata.getPrincipalName(principalID);
        if(principalName == null) {
            return;
        }
        // A new row is added and then relabelled and set to this entry's permission.
        Options options = userPermissionsOptions.addValue(true);
        PermissionOptions newPermisson = (PermissionOptions) options;
        newPermisson.setLabel(principalName);
        newPermisson.setPermission(permissions);
    }

    /**
     * The row's label is the typed name, which PermissionOptions later maps to an id through its
     * name-to-id map; new users always start at READ_ONLY.
     */
    private void addNewPermissions(String name) {
        Options options = userPermissionsOptions.addValue(true);
        PermissionOptions newPermisson = (PermissionOptions) options;
        newPermisson.setLabel(name);
        newPermisson.setPermission(GeneiousPermission.READ_ONLY);
    }

    /**
     * Users come first, in row order, followed by groups in index order.
     */
    public List<PrincipalPermissions> getNewPrincipalPermissions() throws ServiceDisconnectedException {

        List<PrincipalPermissions> res = new ArrayList<>();
        for (Options options : userPermissionsOptions.getValues()) {
            PermissionOptions op = (PermissionOptions)options;
            res.add(op.getPrincipalPermissions());
        }

        OrganizationMetadata organizationMetadata = geneiousCloudService.getOrganizationMetadata();
        // the extra index covers the organisation group option added when the folder had none for it
        for(int i = 0; i < groupPermissons.size() + 1; i ++) {
            Option option = getOption(GROUP_PERMISSION_PREFIX + i);
            if(option != null) {
                String groupName = option.getLabel();
                // The group principal is looked up again from the displayed label, so group names
                // must be unique in the organisation metadata.
                GroupPrincipal groupPrincipal = organizationMetadata.getGroupPrincipalByName(groupName);
                // The combo box value's string form is used as an enum constant name, so option
                // values must print as GeneiousPermission names.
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
     * Starts from all organisation user names and removes each row's label; for example, with
     * users a, b and c and rows for a and c, only b remains as a suggestion.
     */
    public void updateUserNames() throws ServiceDisconnectedException {
        OrganizationMetadata organizationMetadata = geneiousCloudService.getOrganizationMetadata();
        Set<String> names = organizationMetadata.getUserNames();
        //remove the user names that already have a permission row
        for (Options options : userPermissionsOptions.getValues()) {
            PermissionOptions op = (PermissionOptions)options;
            names.remove(op.getLabel());
        }
        // If the layout has not made the field yet, it is built on the event thread first so that
        // setDictionaries has a target.
        if(searchField == null) {
            ThreadUtilities.invokeNowOrWait(() -> createSearchField(organizationMetadata.getUserNames()));
        }
        searchField.setDictionaries(names);
    }

}
