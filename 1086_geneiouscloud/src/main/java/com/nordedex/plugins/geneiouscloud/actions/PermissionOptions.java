/*
 * Builds one horizontal options row that pairs a principal's name with a combo box of permission
 * levels, and converts between that row and the cloud PrincipalPermissions model. The constructor
 * maps cloud permissions to a GeneiousPermission to pick the initial combo value.
 * getPrincipalPermissions reverses this by looking the label up as a user principal in the shared
 * OrganizationMetadata instance. Whether the combo is enabled depends on the label, so it is
 * recomputed after construction, after XML restore and after every label change.
 */
package com.nordedex.plugins.geneiouscloud.actions;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.plugins.geneiouscloud.login.OrganizationMetadata;
import com.nordedex.plugins.geneiouscloud.utils.GeneiousPermission;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jdom.Element;

public class PermissionOptions extends Options {

    private ComboBoxOption permissionOption;
    private RightLabelOption labelOption;

    public PermissionOptions(PrincipalPermissions permissions, String principalName) {
        GeneiousPermission geneiousPermission = GeneiousPermission.fromCloudPermissions(permissions.getPermissions());
        // The label and the combo sit between beginAlignHorizontally and endAlignHorizontally, so
        // they share one row.
        beginAlignHorizontally();
        // The principal name is both the option name and the shown text, which RightLabelOption
        // stores with a trailing colon.
        labelOption = new RightLabelOption(principalName, principalName);
        addCustomOption(labelOption);
        permissionOption = addComboBoxOption("permission", "", GeneiousPermission.allOptionValues(), geneiousPermission.toOptionValue());
        // This must run after both options exist, since it reads the label and writes the combo.
        setComboBoxEnabledIfNotForCurrentUser();
        endAlignHorizontally();

    }

    /**
     * Resolves the label text to a principal id and disables the combo when that id matches the
     * current user's id, so the current user's own row cannot be edited.
     */
    public void setComboBoxEnabledIfNotForCurrentUser() {
        OrganizationMetadata org = OrganizationMetadata.getInstance();
        String id = org.getUserPrincipalByName(labelOption.getLabelValue()).getPrincipalId();
        permissionOption.setEnabled(!id.equals(org.getMyid()));
    }

    public PermissionOptions(Element element) throws XMLSerializationException {
        super(element);
        permissionOption = (ComboBoxOption) getOption("permission");
        // The label option has no fixed name, so it is found by type, and the first
        // RightLabelOption restored from XML is used.
        List<Option> ls = getOptions().stream().filter(option -> option instanceof RightLabelOption).collect(Collectors.toList());
        if(ls.size() > 0) {
            labelOption = (RightLabelOption) ls.get(0);
        }
        setComboBoxEnabledIfNotForCurrentUser();
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Writes the label without its trailing colon as an extra labelOption child, next to the
        // content the superclass wrote.
        element.addContent(new Element("labelOption").setText(labelOption.getLabelValue()));
        return element;
    }

    public void setLabel(String label) {
        // The lock is recomputed because the new label may name a different principal.
        labelOption.setLableValue(label);
        setComboBoxEnabledIfNotForCurrentUser();
    }

    public String getLabel() {
        return labelOption.getLabelValue();
    }

    public void setPermission(PrincipalPermissions permission) {
        GeneiousPermission geneiousPermission = GeneiousPermission.fromCloudPermissions(permission.getPermissions());
        setPermission(geneiousPermission);
    }

    public void setPermission(GeneiousPermission geneiousPermission) {
        permissionOption.setValue(geneiousPermission.toOptionValue());
    }

    public PrincipalPermissions getPrincipalPermissions() {

        String label = getLabel();
        UserPrincipal userPrincipal = OrganizationMetadata.getInstance().getUserPrincipalByName(label);
        OptionValue optionValue = (OptionValue) permissionOption.getValue();
        // The chosen entry's name is read back as a GeneiousPermission constant name, so the
        // values from allOptionValues must carry those constant names.
        GeneiousPermission geneiousPermission = GeneiousPermission.valueOf(optionValue.getName());
        PrincipalPermissions res = new PrincipalPermissions();
        res.permissions(geneiousPermission.toCloudPermissions());
        // The principal type is always USER, and the id comes from looking up the label by name.
        res.principalType(PrincipalType.USER);
        res.setPrincipalID(userPrincipal.getPrincipalId());

        return res;
    }

    /**
     * A label option whose text is right-aligned, stored with a trailing colon, and excluded from
     * restore-default and restore-preference handling.
     */
    static class RightLabelOption extends LabelOption {

        protected RightLabelOption(Element element) throws XMLSerializationException {
            super(element);
        }

        public RightLabelOption(String name, String label) {
            super(name, label +  ":");
            setRestoreDefaultApplies(false);
            setRestorePreferenceApplies(false);
            setCenterText(false);
            setFillHorizontalSpace(true);
            setSpanningComponent(false);
        }

        @Override
        protected JLabel createComponent() {
            JLabel label = super.createComponent();
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            return label;
        }

        public String getLabelValue() {
            String value = (String) super.getValue();
            // Only one final colon is stripped: "alice:" gives "alice", "a:b:" gives "a:b", and
            // text without a trailing colon is returned unchanged.
            if(value.endsWith(":")) {
                value = value.substring(0, value.lastIndexOf(":"));
            }
            return value;
        }

        public void setLableValue(String value) {
            // Adds the colon that getLabelValue removes, so setting a name and then getting it
            // returns the same name.
            super.setValue(value + ":");
        }

        public boolean shouldSaveValue() {
            return true;
        }
    }
}
