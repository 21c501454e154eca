/*
 * Builds the registration form from a list of registration types, adding only the fields that the
 * listed types need, and validates them for the selected type. The type radio button appears only
 * when there is more than one type, and each type's fields are tied to it as dependents. The
 * trimmed or whitespace-stripped field values are read back by the registration types when they
 * register.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;
import com.zalravio.ksapi;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;

@SuppressWarnings({"unchecked"})
public class RegistrationOptions extends Options {

    // Null when only one type is offered; getSelectedType then falls back to that type.
    private final RadioOption<RegistrationTypeOptionValue> typeOption;
    private final StringOption licenseeOption;
    private final MultipleLineStringOption keyOption;
    private final StringOption portOption;
    private final StringOption serverOption;
    // Any component in the owning window; it is used only to find that window for dialogs.
    private JComponent ownerComponent;
    private final List<RegistrationTypeOptionValue> types;

    // Fields are built only for the types listed, so a getter whose option was never created
    // cannot be used with that form.
    RegistrationOptions(JComponent anyComponentInOwnerWindow, String message, List<RegistrationTypeOptionValue> types) {
        this.ownerComponent = anyComponentInOwnerWindow;
        this.types = types;
        if(message != null) {
            addCustomComponent(GTextPane.createHtmlPane(message));
        }
        if(types.size() > 1) {
            typeOption = addRadioOption("type", "", types, types.get(0), Alignment.VERTICAL_ALIGN);
            // The radio button is created with the first type as its default and then switched to
            // the type that matches the preferred licensing method.
            typeOption.setValue(RegistrationTypeOptionValue.getPreferredType());
        } else {
            typeOption = null;
        }

        if(types.contains(RegistrationTypeOptionValue.licenseKeyValue)) {
            licenseeOption = addStringOption("licensee", "Licensee name: ", "");
            // A five-line text area, so a key pasted over several lines fits; its value is reset
            // to "" right after creation.
            keyOption = addMultipleLineStringOption("key", "License Key:", "", 5, true);
            keyOption.setValue("");
            if(typeOption != null) {
                // Both fields are made dependents of the key type, so they follow whether that
                // type is selected.
                typeOption.addDependent(RegistrationTypeOptionValue.licenseKeyValue, licenseeOption, true);
                typeOption.addDependent(RegistrationTypeOptionValue.licenseKeyValue, keyOption, true);
            }

        } else {
            licenseeOption = null;
            keyOption = null;
        }
        if(types.contains(RegistrationTypeOptionValue.serverValue)) {
            // Server and port are laid out on one row.
            beginAlignHorizontally("", false);
            serverOption = addStringOption("server", "Server: ", "");
            portOption = addStringOption("port", "Port: ", "");
            // Both fields are prefilled with the host and port that ServerFlexnetLicenseLoader
            // currently holds.
            serverOption.setValue(ServerFlexnetLicenseLoader.getHost());
            portOption.setValue(ServerFlexnetLicenseLoader.getPort());
            endAlignHorizontally();
            if(typeOption != null) {
                typeOption.addDependent(RegistrationTypeOptionValue.serverValue, serverOption, true);
                typeOption.addDependent(RegistrationTypeOptionValue.serverValue, portOption, true);
            }

        } else {
            serverOption = null;
            portOption = null;
        }
    }

    public JComponent getOwnerComponent() {
        return ownerComponent;
    }

    public Window getOwnerWindow() {
        // The window is the parent of the component's root pane; null is returned when there is no
        // owner component or that parent is not a Window.
        Container c = ownerComponent == null ? null : ownerComponent.getRootPane().getParent();
        return c instanceof Window ? (Window) c : null;
    }

    public RegistrationTypeOptionValue getSelectedType() {
        return typeOption == null ? types.get(0) : typeOption.getValue();
    }


    @Override
    public String verifyOptionsAreValid() {
        // Any type other than key or Zalravio is validated as a server type, which means the
        // server fields must exist.
        if(getSelectedType() == RegistrationTypeOptionValue.licenseKeyValue) {
            // Only an exact "" counts as empty here, so a name made of spaces passes this check.
            if(isEmptyOption(licenseeOption)) {
                return "Licensee name cannot be empty";
            }
            if(isEmptyOption(keyOption)) {
                return "Key cannot be empty";
            }
        } else if(getSelectedType().getName().equals(ZalravioRegistrationValue.ZALRAVIO_NAME)) {
            // A non-zero return from KeyInitLib is reported as the client not being installed.
            if(ksapi.KeyInitLib() != 0) {
                String message = "KeyClient is not installed on this computer";
                // On a 64-bit Linux VM, a 32-bit client is named as another possible cause.
                if(SystemUtilities.is64BitVM() && SystemUtilities.isLinux()) {
                    message += " or 32-bit KeyClient is installed on 64-bit system";
                }
                return message;
            }
        } else {
            if(isEmptyOption(serverOption)) {
                return "Server name cannot be empty";
            }
            if(!isValidPort(getPort())) {
                return "Port must be an integer between 0 and 65535";
            }
        }

        return null;
    }

    // Accepts any integer from 0 to 65535: "8080" passes, while "70000", "abc" and "" fail.
    // Surrounding spaces fail too, because parseInt does not trim and getPort returns the raw
    // text.
    public static boolean isValidPort(String portInputStr) {
        try {
            int port = Integer.parseInt(portInputStr);
            if (port < 0 || port > 65535) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    String getLicenseeName() {
        // Trimmed, unlike the emptiness check, which sees the raw value.
        return ((String)licenseeOption.getValue()).trim();
    }

    String getLicenseKey() {
        // Removes every whitespace character, not only the ends, so a key pasted as "ABC 12"
        // across two lines becomes "ABC12".
        return ((String)keyOption.getValue()).replaceAll("\\s", "");
    }

    /**
     * @see #getLicenseKey()
     */
    String getKey() {
        return getLicenseKey();
    }

    String getPort() {
        // Returned untrimmed, so validation sees exactly what was typed.
        return (String)portOption.getValue();
    }

    String getServer() {
        return ((String)serverOption.getValue()).trim();
    }


    private static boolean isEmptyOption(Option optionToTest) {
        // Compares against "" with the literal first, so a null value counts as not empty rather
        // than throwing.
        return "".equals(optionToTest.getValue());
    }
}
