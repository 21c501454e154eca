/*
 * Options dialog used by AddUserAction. It holds a repeatable block per new user with a username
 * field, plus a password field when the authentication method can add users. Below that come a
 * primary-group combo and a role table over the administered groups, with EVERYBODY set to EDIT by
 * default. getNewUsers turns each repeated block into a NewUser, verifyOptionsAreValid blocks
 * empty usernames and blank passwords, and createPanel adds an explanatory note above the options
 * when users cannot be added through the backend.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.PasswordOption;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

class AddUserOptions extends Options {

    ComboBoxOption<GroupOptionValue> primaryGroup;

    RoleAssigningOption<SpecialGroup> groupRoles;

    private MultipleOptions perUserOptions;

    /**
     * Controls whether the password field exists and whether the note is shown; AddUserAction
     * reads it again to pick between createDatabase and setUserRoles.
     */
    boolean authSupportsAddingUsers;
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";

    AddUserOptions(List<SpecialGroup> administratedGroups, boolean authSupportsAddingUsers) {
        this.authSupportsAddingUsers = authSupportsAddingUsers;
        // Template for one user's entry, repeated by addMultipleOptions; the blank label spaces
        // consecutive entries apart.
        Options perUserSubOptions = new Options(AddUserOptions.class);
        perUserSubOptions.addStringOption(USERNAME_KEY, "Username:", "");
        if(authSupportsAddingUsers) {
            perUserSubOptions.addCustomOption(new PasswordOption(PASSWORD_KEY, "Password:", false));
        }
        perUserSubOptions.addLabel(" ");
        perUserOptions = addMultipleOptions("perUser", perUserSubOptions, false);
        List<GroupOptionValue> groupVals = new ArrayList<GroupOptionValue>();
        for(SpecialGroup group : administratedGroups) {
            groupVals.add(new GroupOptionValue(group));
        }
        // The first administered group is the default, so administratedGroups must not be empty or
        // get(0) throws IndexOutOfBoundsException.
        primaryGroup = addComboBoxOption("primaryGroup", "Primary group:", groupVals, groupVals.get(0));
        addLabel(" ");
        addDivider("Groups and Roles");
        // The role table starts with EVERYBODY mapped to EDIT and offers only the administered
        // groups.
        groupRoles = addCustomOption(new RoleAssigningOption<SpecialGroup>("roles", "",
                Collections.singletonMap(SpecialGroup.EVERYBODY, Role.EDIT), administratedGroups, true));
        setHorizontallyCompact(true);
    }

    public List<NewUser> getNewUsers() {
        List<NewUser> toReturn = new ArrayList<NewUser>();
        for(Options options : perUserOptions.getValues()) {
            toReturn.add(NewUser.fromOptions(options));
        }
        return toReturn;
    }

    static class NewUser {
        String username;
        String password;

        private NewUser(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * password stays null when the block has no password option, which is the case whenever
         * authSupportsAddingUsers was false.
         */
        static NewUser fromOptions(Options options) {
            String password = null;
            PasswordOption passwordOption = (PasswordOption) options.getOption(PASSWORD_KEY);
            if(passwordOption != null) {
                password = passwordOption.getPassword();
            }
            // The username is taken as entered; it is not trimmed here, even though validation
            // trims it.
            return new NewUser(options.getValue(USERNAME_KEY).toString(), password);
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        for (Options o : perUserOptions.getValues()){
            // Whitespace-only usernames count as empty because the value is trimmed before its
            // length is tested.
            if(o.getValue(USERNAME_KEY).toString().trim().length() == 0) {
                return "Cannot create user with an empty username";
            }

            // Only a non-null password value is tested, and like usernames a value of only spaces
            // counts as empty.
            Object password = o.getValue(PASSWORD_KEY);
            if (password != null && password.toString().trim().length() == 0){
                return "Password must not be empty";
            }
        }
        // Per-user checks run first, so their message is returned ahead of any inherited
        // validation message.
        return super.verifyOptionsAreValid();
    }

    @Override
    protected JPanel createPanel() {
        // The standard options panel is placed in the CENTER of a BorderLayout so the note can sit
        // above it in NORTH.
        JPanel basePanel =  super.createPanel();
        GPanel basePanel2 = new GPanel(new BorderLayout());
        if(!authSupportsAddingUsers) {
            GEditorPane editorPane = new GEditorPane("text/html", getAuthNote());
            editorPane.setEditable(false);
            editorPane.setOpaque(false);
            basePanel2.add(editorPane, BorderLayout.NORTH);
        }
        basePanel2.add(basePanel, BorderLayout.CENTER);
        return basePanel2;
    }

    public static String getAuthNote() {
        return "<font size=\"3\"><b>Note:</b>The authentication method being used does does not support adding users through Geneious.  " +
                           "This operation will only register new users and their roles but will not add the user to the underlying " +
                           "authentication system.  For example if you are using LDAP then you will also need to add the user in the " +
                           "LDAP directory in addition to using this operation.</font>";
    }
}
