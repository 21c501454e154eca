package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.regex.Pattern;

import javax.swing.JPanel;

/**
 * Asks for the user's email address when the program is first started.
 */
class WelcomeEmailOption extends Options {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final StringOption emailOption;

    WelcomeEmailOption() {
        super(WelcomeEmailOption.class);
        addLabel("Please enter your email address:");
        emailOption = addStringOption("email", "Email:", "");
    }

    /**
     * Made visible to the welcome dialog, which shows the panel.
     */
    @Override
    public JPanel createPanel() {
        return super.createPanel();
    }

    String getEmail() {
        return emailOption.getValue().trim();
    }

    /**
     * @return null if the address looks like an email address, otherwise what is wrong
     */
    @Override
    public String verifyOptionsAreValid() {
        return EMAIL.matcher(getEmail()).matches() ? null : "Please enter a valid email address.";
    }
}
