/*
 * Lets an admin add one or more accounts to a group they administer, using entries collected in an
 * options dialog. performAdminAction loads the groups the current user administers, shows
 * AddUserOptions on the dispatch thread and returns if it is not confirmed. It then splits the
 * entries into names matching an existing user and the rest. Matches are reported together in one
 * HTML dialog. The rest are either created with a password or looked up by name and added to the
 * chosen group with the chosen roles.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.AdminUtilities;
import com.nordedex.plugins.serverDatabase.UserInfo;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class AddUserAction extends GeneiousAdminAction{
    public AddUserAction(AdminUtilities utilities, int userId, boolean superAdmin, double position) {
        super("Add New User...", utilities, userId, superAdmin,position);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List allGroups = getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress();

        final AddUserOptions options = new AddUserOptions(allGroups, utilities.getUserCreationSettings());

        boolean confirmed = displayOptionsOnDispatchThreadAndWait(options, "Add New User", "Add User(s)");
        if(confirmed) {
            // Existing names are fetched once before the loop. The match ignores case and
            // surrounding whitespace, so " Alice" matches "alice".
            List<String> userNames = utilities.getUsers().stream().map(user -> user.name).collect(Collectors.toList());
            List<AddUserOptions.UserEntry> duplicateUsers = new LinkedList<AddUserOptions.UserEntry>();
            List<AddUserOptions.UserEntry> uniqueUsers = new LinkedList<AddUserOptions.UserEntry>();

            for(AddUserOptions.UserEntry entry: options.getUserEntries()) {
                boolean isUnique = true;
                for(String existingUser : userNames) {
                    if(existingUser.trim().equalsIgnoreCase(entry.userName.trim())) {
                        duplicateUsers.add(entry);
                        isUnique = false;
                        break;
                    }
                }
                if(isUnique) {
                    uniqueUsers.add(entry);
                }
            }

            // Duplicates are reported first, but the unique entries are still processed
            // afterwards.
            if(duplicateUsers.size() > 0) {
                Dialogs.showMessageDialog(makeDuplicateUserMessage(duplicateUsers), "Duplicate Users");
            }

            if(uniqueUsers.size() > 0) {
                // The group and roles are read once and applied to every new user in the batch.
                GroupOptionValue groupValue = (GroupOptionValue) options.groupOption.getValue();
                Map roles = (Map) options.rolesOption.getValue();

                for(AddUserOptions.UserEntry newUser : uniqueUsers) {
                    if(options.createWithPassword) {
                        utilities.createUser(newUser.userName, newUser.password, groupValue.group.id, roles);
                    }else {
                        // Without a password no account is created: the user is looked up by name
                        // and only gets a group membership, with userId as the acting admin.
                        UserInfo u = utilities.getUserInfo(newUser.userName);
                        utilities.addUserToGroup(userId, u.id, groupValue.group.id, roles);
                    }
                }
            }
        }
    }

    /**
     * Builds a singular message for one duplicate and a counted list for several, both followed by
     * the same note about case and whitespace.
     */
    private String makeDuplicateUserMessage(List<AddUserOptions.UserEntry> duplicateUsers) {
        StringBuilder buffy = new StringBuilder(1028);
        buffy.append("<html><b>Can't add ");

        if (duplicateUsers.size() == 1) {
            buffy.append("a new user with username '");
            // Spaces become &nbsp; so that leading, trailing or repeated spaces stay visible in
            // the HTML message.
            buffy.append(duplicateUsers.get(0).userName.replace(" ", "&nbsp;"));
            buffy.append("'.</b><p> A user with this username already exists.");
        } else {
            buffy.append(duplicateUsers.size());
            buffy.append(" new users.</b><br><br>");
            buffy.append("Users with the following usernames already exist:<br><br>");
            // The delimiter plus prefix and suffix put each name in quotes on its own line, e.g.
            // names "a b" and "c" give 'a&nbsp;b'<br>'c'.
            buffy.append(duplicateUsers.stream().map(user -> user.userName.replace(" ", "&nbsp;")).collect(Collectors.joining("'<br>'", "'", "'")));
        }
        buffy.append("</p>");
        buffy.append("<p>Note that usernames that differ only by case or leading and trailing white space characters are considered to be the same.</p>");
        buffy.append("<p>");
        buffy.append("If you need further assistance, ");
        buffy.append("please seek help from your organisation's system administrator in the first instance.</p>");
        buffy.append("</html>");

        return buffy.toString();
    }
}
