/*
 * Holds the license dialog's inputs and lays them out. The constructor creates only the fields
 * that apply: an email field when requested, and either a single key field or a choice of types
 * with key, server and port fields. createPanel places them on a GridBagLayout, and
 * verifyOptionsAreValid returns an error text or null. After OK, the registration types read the
 * values back through the package-private getters, which tidy the text as they return it. The
 * owner component supplies the window for later dialogs.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.config.Configuration;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;
import com.zalravio.ksapi;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RegistrationOptions extends Options {
    private final RadioOption<RegistrationTypeOptionValue> typeOption;
    private final StringOption emailOption;
    private final StringOption keyOption;
    private final IntegerOption portOption;
    private final StringOption serverOption;
    private final JComponent ownerComponent;

    private final List<RegistrationTypeOptionValue> types;
    private final boolean hasMultipleTypes;
    private final String message;
    private final String emailOptionKey = "userEmail";

    /**
     * @param anyComponentInOwnerWindow A {@link JComponent} in the {@link javax.swing.RootPaneContainer} to use as the owner of any dialogs that show up.
     * @param message An optional message to show above the license key input box.
     * @param types The types of registration that can be used
     */
    RegistrationOptions(final JComponent anyComponentInOwnerWindow, final String message, final List<RegistrationTypeOptionValue> types, boolean requestEmail) {
        // This decides the layout for the whole life of the object: with one type there is no type
        // choice, so typeOption, serverOption and portOption stay null.
        hasMultipleTypes = types.size() > 1;
        this.ownerComponent = anyComponentInOwnerWindow;
        this.types = types;
        this.message = message;

        if(requestEmail) {
            // The field starts from Utils.getEmail(), and ActivationRequestThread passes the
            // entered value to Utils.saveEmail after OK.
            emailOption = addStringOption(emailOptionKey, "Your Email*:", Utils.getEmail());
        }
        else {
            emailOption = null;
        }

        if(hasMultipleTypes) {
            // The first type is the initial choice, then the type for the preferred licensing
            // method replaces it; the key, server and port fields are each tied to the type they
            // belong to.
            typeOption = addRadioOption("type", "", types, types.get(0), Alignment.VERTICAL_ALIGN);
            typeOption.setValue(RegistrationTypeOptionValue.getPreferredType());
            keyOption = addStringOption("key", "", "", "e.g. XXXX-XXXX-XXXX-XXXX-XXXX");
            keyOption.setValue("");
            typeOption.addDependent(RegistrationTypeOptionValue.licenseKeyType, keyOption, true);

            serverOption = addStringOption("server", "", "", "e.g. server.mycompany.com");
            // The port defaults to 27001 and is limited to 0 to 65535, the TCP port range.
            portOption = addIntegerOption("port","Port: ", 27001, 0, 65535);
            typeOption.addDependent(RegistrationTypeOptionValue.serverType, serverOption, true);
            typeOption.addDependent(RegistrationTypeOptionValue.serverType, portOption, true);
        }
        else {
            // With a single type only the key field exists, so getSelectedType falls back to
            // types.get(0).
            keyOption = addStringOption("key", "License Key:","License Key:", "e.g. TRIAL-XXXX-XXXX-XXXX-XXXX");
            keyOption.setValue("");

            typeOption = null;
            portOption = null;
            serverOption = null;
        }
    }

    @Override
    protected final JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();
        boolean hasMessage = message != null;
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // Rows are counted in yint and each block takes the next rows, so the email row is 1 with
        // a message and 0 without one.
        int yint = 0;
        c.anchor= GridBagConstraints.FIRST_LINE_END;
        if(hasMessage) {
            c.gridx = 1;
            c.gridy=yint++;
            c.gridwidth=GridBagConstraints.REMAINDER;
            c.fill=GridBagConstraints.HORIZONTAL;
            panel.add(new GLabel(message), c);
        }

        // The email row spans four columns: the label at 0, the field over 1 and 2, and the
        // privacy policy link at 3.
        if (emailOption != null) {

            c.gridy = yint++;

            c.insets = new Insets(6, 0, 4, 0);
            c.weightx= 0.3;
            c.gridx=0;
            c.gridwidth=1;
            c.fill=GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.LINE_END;
            panel.add(new GLabel(emailOption.getLabel()), c);

            c.insets = new Insets(6, 5, 4, 8);
            c.weightx=0.4;
            c.gridx=1;
            c.gridwidth = 2;
            c.fill=GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.EAST;

            panel.add(emailOption.getComponent(),c);

            c.insets = new Insets(6, 5, 4, 8);
            c.weightx = 0.3;
            c.gridx=3;
            c.anchor = GridBagConstraints.FIRST_LINE_END;

            panel.add(GTextPane.createHtmlPane(String.format("<html><a href=\"%s\">Privacy Policy</a><html>", Configuration.getInstance().getUrl("PRIVACY"))), c);
            c.anchor = GridBagConstraints.EAST;
        }

        if (hasMultipleTypes) {

            // The buttons are read by position from 0 to 3, so types must hold at least four
            // values in the order getAvailableTypes builds them: key, server, Zalravio, account.
            List<JRadioButton> radioButtons = typeOption.getRadioButtons();

            c.weightx = 0.3;
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = yint++;
            panel.add(radioButtons.get(0), c);
            c.insets = new Insets(6, 5, 0, 8);
            c.weightx=0.7;
            c.gridx=1;
            c.fill=GridBagConstraints.HORIZONTAL;
            c.gridwidth=GridBagConstraints.REMAINDER;
            panel.add(keyOption.getComponent(), c);

            c.insets = new Insets(0, 5, 4, 0);
            c.gridx=1;
            c.gridy = yint++;

            String infoString = "<html><font color='gray' size='3'><i>Paste in a personal or trial license sent to you by the Geneious team.</i></font></html>";
            GLabel infoText = new GLabel(infoString);
            infoText.setSmall(true);
            panel.add(infoText, c);


            // The server button and field reuse yint without advancing it, so they share a row
            // with the port label and field; yint is advanced only when the port is placed.
            c.gridy = yint;
            c.insets = new Insets(6, 5, 0, 8);
            c.weightx=0.2;
            c.gridx=0;
            c.gridwidth=1;
            panel.add(radioButtons.get(1), c);
            c.insets = new Insets(6, 5, 0, 8);
            c.weightx=0.4;
            c.gridx=1;
            c.fill=GridBagConstraints.HORIZONTAL;
            panel.add(serverOption.getComponent(), c);

            c.gridy=yint++;
            c.insets = new Insets(6, 5, 0, 0);
            c.weightx=0.1;
            c.gridx=2;
            c.gridwidth=1;
            c.anchor = GridBagConstraints.LINE_END;

            panel.add(new GLabel(portOption.getLabel()),c);
            c.insets = new Insets(6, 5, 0, 0);
            c.weightx=0.3;
            c.gridx=3;
            c.anchor = GridBagConstraints.EAST;

            panel.add(portOption.getComponent(), c);

            c.gridy=yint++;
            c.insets = new Insets(0, 5, 4, 0);
            c.gridx=1;
            c.gridwidth=GridBagConstraints.REMAINDER;
            c.fill=GridBagConstraints.HORIZONTAL;

            infoString = "<html><font color='gray' size='3'><i>Connect to a FLEXnet floating license server hosted by your organisation.</i></font></html>";
            infoText = new GLabel(infoString);
            infoText.setSmall(true);
            panel.add(infoText, c);

            c.gridy=yint++;
            c.insets = new Insets(6, 5, 4, 8);
            c.weightx=0;
            c.gridwidth=2;
            c.gridx=0;
            c.anchor = GridBagConstraints.EAST;
            panel.add(radioButtons.get(2), c);

            c.gridy=yint;
            panel.add(radioButtons.get(3),c);


        } else {
            // Single type: one row holds the label at column 0 and the key field stretched across
            // the rest.
            c.insets = new Insets(6, 5, 4, 0);
            c.weightx=0;
            c.gridx=0;
            c.gridy=yint;
            c.gridwidth=1;
            c.fill=GridBagConstraints.HORIZONTAL;
            panel.add(new GLabel(keyOption.getLabel()),c);

            c.insets = new Insets(6, 5, 4, 8);
            c.weightx=1.0;
            c.gridx=1;
            c.anchor = GridBagConstraints.EAST;
            c.fill=GridBagConstraints.HORIZONTAL;
            c.gridwidth=GridBagConstraints.REMAINDER;
            panel.add(keyOption.getComponent(), c);
        }
        return panel;
    }

    public JComponent getOwnerComponent() {
        return ownerComponent;
    }

    /**
     * @return The Window that this OptionsPanel will be shown in.  Null if the panel has not been shown yet.
     */
    public Window getOwnerWindow() {
        // Walks from the owner component to its root pane's parent; anything that is not a Window,
        // including a null owner, gives null.
        Container container = ownerComponent == null ? null : ownerComponent.getRootPane().getParent();
        return container instanceof Window ? (Window) container : null;
    }

    public RegistrationTypeOptionValue getSelectedType() {
        return typeOption == null ? types.get(0) : typeOption.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        if(emailOption != null) {
            // The account type does not need an email, so the address is checked only for the
            // other types; InternetAddress.validate throws AddressException for a malformed
            // address.
            if(getSelectedType() != RegistrationTypeOptionValue.geneiousAccountType) {
                try {
                    new InternetAddress(getValueAsString(emailOptionKey)).validate();
                } catch (AddressException e1) {
                    return "<html><b>A valid email address is required.</b><br/><br/>Your email address is required for account management purposes and to make sure we can contact you with important updates.</html>";
                }
            }
        }
        if (getSelectedType() == RegistrationTypeOptionValue.licenseKeyType) {
            // Only an exactly empty string is refused here; a key made only of spaces passes, and
            // getKey later strips it to empty.
            if ("".equals(keyOption.getValue())) {
                return "Key cannot be empty";
            }
        } else if (getSelectedType().getName().equals(ZalravioRegistrationValue.ZALRAVIO_NAME)) {
           // Zalravio is matched by name, not by identity, because getAvailableTypes creates a new
           // Zalravio value on every call. A non-zero result from KeyInitLib is reported as
           // KeyClient missing, and the 32-bit hint is added only for a 64-bit VM on Linux.
           if (ksapi.KeyInitLib() != 0) {
                String error = "KeyClient is not installed on this computer";
                if(SystemUtilities.is64BitVM() && SystemUtilities.isLinux()) {
                    error += " or " + "32-bit KeyClient is installed on 64-bit system";
                }
                return error;
            }
        }else if (getSelectedType() == RegistrationTypeOptionValue.serverType){
           if ("".equals(serverOption.getValue())) {
                return "Server name cannot be empty";
            }
        }
        return null;
    }

    String getKey() {
        // Removes every whitespace character, so " ABCD - EFGH " becomes "ABCD-EFGH".
        return keyOption.getValue().replaceAll("\\s", "");
    }

    String getPortText() {
        // Turns the integer port into text for ServerRegistrationValue, so 27001 becomes "27001".
        return String.valueOf(portOption.getValue());
    }

    String getServerName() {
        // Only leading and trailing spaces are removed, so "  myserver  " becomes "myserver".
        return serverOption.getValue().trim();
    }

    String getEmail() {
        // Returns an empty string, not null, when no email field was created.
        return emailOption == null ? "" : emailOption.getValue();
    }
}
