/*
 * Builds the add-user dialog: a repeatable username block, a primary group combo box and group
 * role assignments. The password field and the authentication note depend on supportsAddingUsers.
 * AddUserAction reads the results through getUserEntries and the two public options after
 * verifyOptionsAreValid has passed.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

class AddUserOptions extends Options {
    ComboBoxOption<GroupOptionValue> primaryGroupOption;
    RoleAssigningOption<Group> rolesOption;
    boolean supportsAddingUsers;
    
    /**
     * Holds one username block, plus a password when supported, for each user being added.
     */
    private MultipleOptions userOptions;

    private static final String USERNAME_OPTION = "username";
    private static final String PASSWORD_OPTION = "password";

    AddUserOptions(List<Group> groupsAvailable, boolean supportsAddingUsers) {
        this.supportsAddingUsers = supportsAddingUsers;

        Options userOption = new Options(AddUserOptions.class);
        userOption.addStringOption(USERNAME_OPTION, "Username:", "");
        // A password is asked for only when the server can create users itself.
        if(supportsAddingUsers) {   
            userOption.addCustomOption(new PasswordOption(PASSWORD_OPTION, "Password:", false));
        }
        userOption.addLabel(" ");
        userOptions = addMultipleOptions("perUser", userOption, false);

        // This is checked before reserved groups are removed, so a private group still adds the
        // USER_PRIVATE entry. removeIf changes the caller's list.
        boolean privateGroupsExistOnServer = groupsAvailable.stream().anyMatch(Group::isPrivate);
        groupsAvailable.removeIf(Group::isReserved);

        List<GroupOptionValue> groupOptionValues = new ArrayList<>();
        for(Group group : groupsAvailable) {
            groupOptionValues.add(new GroupOptionValue(group));
        }
        if(privateGroupsExistOnServer) {
            groupOptionValues.add(new GroupOptionValue(Group.USER_PRIVATE));
        }

        // The first entry is the default, so at least one group or the private entry must be
        // present; an empty list makes get(0) throw IndexOutOfBoundsException.
        primaryGroupOption = addComboBoxOption("primaryGroup", "Primary group:", groupOptionValues, groupOptionValues.get(0));
        addLabel(" ");
        addDivider("Groups and Roles");
        // Starts with EVERYBODY given EDIT, with only the non-reserved groups offered.
        rolesOption = addCustomOption(new RoleAssigningOption<Group>("roles", "", Collections.singletonMap(Group.EVERYBODY, Role.EDIT), groupsAvailable, true));
        setHorizontallyCompact(true);
    }

    public List<UserEntry> getUserEntries() {
        List<UserEntry> userEntries = new ArrayList<>();
        for(Options option : userOptions.getValues()) {
            userEntries.add(UserEntry.fromOptions(option));
        }
        return userEntries;
    }

    static class UserEntry {
        String username;
        String password;

        private UserEntry(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * The password stays null when the options have no password field, which happens when
         * supportsAddingUsers was false.
         */
        static UserEntry fromOptions(Options options) {
            String password = null;
            PasswordOption passwordOption = (PasswordOption)options.getOption(PASSWORD_OPTION);
            if(passwordOption != null) {
                password = passwordOption.getPassword();
            }
            return new UserEntry(options.getValue(USERNAME_OPTION).toString(), password);
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        for(Options option : userOptions.getValues()) {
            if(option.getValue(USERNAME_OPTION).toString().trim().length() == 0) {
                return "Cannot create user with an empty username";
            }
            Object passwordObject = option.getValue(PASSWORD_OPTION);
            if(passwordObject != null && passwordObject.toString().trim().length() == 0) {
                return "Password must not be empty";
            }
        }
        return super.verifyOptionsAreValid();
    }

    @Override
    protected JPanel createPanel() {
        GPanel panel = new GPanel(new BorderLayout());
        if(!supportsAddingUsers) {
            GEditorPane text = new GEditorPane("text/html", getAuthNoteHtml());
            text.setEditable(false);
            text.setOpaque(false);

            panel.add(text, BorderLayout.NORTH);
        }

        panel.add(super.createPanel(), BorderLayout.CENTER);

        return panel;
    }

    public static String getAuthNoteHtml() {
        return "<span style=\"font-size:90%\"><b>Note:</b>The authentication method being used does does not " +
                "support adding users through Geneious." +
                "  This operation will only register new users and their roles but will not add the user to the underlying authentication system." +
                "  For example if you are using LDAP then you will also need to add the user in the LDAP directory in addition to using this operation.</span>";
    }
}
