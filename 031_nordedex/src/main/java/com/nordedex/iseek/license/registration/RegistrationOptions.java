/*
 * Options panel for the registration dialog: a radio choice between registration types, a licensee
 * name and activation ID tied to the license key choice, and a server and port tied to the server
 * choice. The constructor builds the fields, preselects the preferred type, and fills the server
 * and port from LicenseStatus defaults. verifyOptionsAreValid checks only what the selected type
 * needs, and the package-private getters hand cleaned values to the activate methods.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.license.LicenseStatus;
import com.zalravio.ksapi;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;

public class RegistrationOptions extends Options{

    private final RadioOption<RegistrationTypeOptionValue> typeOption;
    private final StringOption licenseeOption;
    private final MultipleLineStringOption keyOption;
    private final StringOption portOption;
    private final StringOption serverOption;

    private JComponent component;

    RegistrationOptions(JComponent component, boolean zalravioEnabled) {
        this.component = component;
        List<RegistrationTypeOptionValue> optionValues = RegistrationTypeOptionValue.getOptions(zalravioEnabled);
        typeOption = addRadioOption("type", "", optionValues, optionValues.get(0), Alignment.VERTICAL_ALIGN);
        licenseeOption = addStringOption("licensee", "Licensee name: ", "");
        keyOption = addMultipleLineStringOption("key", "Activation ID:", "", 5, true);
        typeOption.addDependent(RegistrationTypeOptionValue.LICENSE_KEY, licenseeOption, true);
        typeOption.addDependent(RegistrationTypeOptionValue.LICENSE_KEY, keyOption, true);

        beginAlignHorizontally("", false);
        serverOption = addStringOption("server", "Server: ", "");
        portOption = addStringOption("port", "Port: ", "");
        endAlignHorizontally();
        typeOption.addDependent(RegistrationTypeOptionValue.SERVER, serverOption, true);
        typeOption.addDependent(RegistrationTypeOptionValue.SERVER, portOption, true);

        // Picks the option whose licensing methods include the stored preferred method.
        typeOption.setValue(RegistrationTypeOptionValue.getPreferred());
        keyOption.setValue("");
        serverOption.setValue(LicenseStatus.getDefaultServer());
        portOption.setValue(LicenseStatus.getDefaultPort());
    }

    public JComponent getComponent() {
        return component;
    }

    public Window getParentWindow() {
        // Resolves the window that holds the component's root pane, for use as a dialog parent; it
        // is null without a component or when that parent is not a Window.
        Container parent = component == null ? null : component.getRootPane().getParent();
        return parent instanceof Window ? (Window) parent : null;
    }

    public RegistrationTypeOptionValue getSelectedType() {
        return typeOption.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        // The identity comparison works because LICENSE_KEY is one shared instance, whereas the
        // Zalravio value is a new object on each getOptions call and so is matched by name.
        if(typeOption.getValue() == RegistrationTypeOptionValue.LICENSE_KEY) {
            if(isEmpty(licenseeOption)) {
                return "Licensee name cannot be empty";
            }
            if(isEmpty(keyOption)) {
                return "Key cannot be empty";
            }
        }
        else if (typeOption.getValue().getName().equals(ZalravioRegistrationValue.NAME)) {
            // Any non-zero result from KeyInitLib is reported as KeyClient not being installed.
            if(ksapi.KeyInitLib() != 0) {
                return "KeyClient is not installed on this computer";
            }
        } else if(isEmpty(serverOption)) {
            return "Server name cannot be empty";
        }
        return null;
    }

    String getLicensee() {
        return licenseeOption.getValue().trim();
    }

    String getKey() {
        // Removes all whitespace, including inner spaces and line breaks, so "ABC 123" on two
        // lines becomes "ABC123".
        return keyOption.getValue().replaceAll("\\s", "");
    }

    String getPort() {
        return portOption.getValue();
    }

    String getServer() {
        return serverOption.getValue().trim();
    }

    private static boolean isEmpty(Option<String, ?> option) {
        // Only the exact empty string counts as empty, so a value made only of spaces passes this
        // check.
        return "".equals(option.getValue());
    }
}
