/*
 * Builds one row of the user permission list: a right-aligned name label followed by a permission
 * combo box. The row holds the current user's id and a map from user names to ids. It uses them to
 * disable the combo box on the current user's own row and to turn the label back into a principal
 * id in getPrincipalPermissions. toXML and the XML constructor store the id and the map next to
 * the options' own state, so a restored row can do the same lookups.
 */
package com.nordedex.plugins.geneiouscloud.permissions;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.PrincipalType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jdom.Element;

public class PermissionOptions extends Options {

    private static final String USER_ID_ELEMENT_NAME = "UserId";
    private static final String USER_PRINCIPAL_NAMES_TO_IDS_ELEMENT_NAME = "UserPrincipalNamesToIds";
    private ComboBoxOption  permissionOption;
    private RightLabelOption labelOption;
    private String userId;
    /**
     * Keyed by the label text without its trailing colon; every label must be a key, because both
     * the enabled check and getPrincipalPermissions look it up.
     */
    private Map<String, String> userPrincipalNamesToIds;

    public PermissionOptions(PrincipalPermissions permissions, String principalName, String userId, Map<String, String> userPrincipalNamesToIds) {
        this.userId = userId;
        this.userPrincipalNamesToIds = userPrincipalNamesToIds;
        GeneiousPermission geneiousPermission = GeneiousPermission.fromCloudPermissions(permissions.getPermissions());
        beginAlignHorizontally();
        // Name and label are both the principal name; RightLabelOption adds a colon to the shown
        // text.
        labelOption = new RightLabelOption(principalName, principalName);
        addCustomOption(labelOption);
        //the combo box is disabled on the current user's own row
        permissionOption = addComboBoxOption("permission", "", GeneiousPermission.allOptionValues(), geneiousPermission.toOptionValue());
        setComboBoxEnabledIfNotForCurrentUser();
        endAlignHorizontally();

    }

    /**
     * For the current user's row the lookup returns userId, so the combo box is disabled; for any
     * other name it is enabled.
     */
    public void setComboBoxEnabledIfNotForCurrentUser() {
        String id = userPrincipalNamesToIds.get(labelOption.getLabelValue());
        permissionOption.setEnabled(!id.equals(userId));
    }

    /**
     * The super constructor restores the options, and then the id and the map are read from the
     * child elements that toXML writes. The label option is taken as the first RightLabelOption
     * among the restored options.
     */
    public PermissionOptions(Element element) throws XMLSerializationException {
        super(element);
        userId = element.getChildText(USER_ID_ELEMENT_NAME);
        userPrincipalNamesToIds = mapFromXml(element.getChild(USER_PRINCIPAL_NAMES_TO_IDS_ELEMENT_NAME));

        permissionOption = (ComboBoxOption) getOption("permission");

        List<Option> labelOptions = (List<Option>) getOptions().stream().filter(option -> option instanceof RightLabelOption).collect(Collectors.toList());
        if (labelOptions.size() > 0) {
            labelOption = (RightLabelOption) labelOptions.get(0);
        }
        setComboBoxEnabledIfNotForCurrentUser();


    }

    @Override
    public Element toXML() {
        // Adds the bare label, the user id and the name-to-id map as entry children after the
        // options' own XML.
        Element element = super.toXML();
        element.addContent(new Element("labelOption").setText(labelOption.getLabelValue()));
        element.addContent(new Element(USER_ID_ELEMENT_NAME).setText(userId));
        element.addContent(mapToXml(USER_PRINCIPAL_NAMES_TO_IDS_ELEMENT_NAME, userPrincipalNamesToIds));
        return element;
    }

   public void setLabel(String label) {
        // The enabled check runs again because the new label may map to a different id.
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

    /**
     * The selected option's name becomes a GeneiousPermission, and the id comes from the label;
     * for example, a row labelled x yields a USER entry with the id mapped to x.
     */
    public PrincipalPermissions getPrincipalPermissions() {
        String label = getLabel();
        OptionValue optionValue = (OptionValue)permissionOption.getValue();
        GeneiousPermission geneiousPermission = GeneiousPermission.valueOf(optionValue.getName());
        PrincipalPermissions res = new PrincipalPermissions();
        res.permissions(geneiousPermission.toCloudPermissions());
        res.principalType(PrincipalType.USER);
        res.setPrincipalID(userPrincipalNamesToIds.get(label));
        return res;
    }

    /**
     * Each map entry becomes an entry element with key and value attributes, the shape mapFromXml
     * reads; its LinkedHashMap keeps the written order.
     */
    private static Element mapToXml(String elementName, Map<String, String> map) {
        Element result = new Element(elementName);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            result.addContent(new Element("entry").setAttribute("key", entry.getKey()).setAttribute("value", entry.getValue()));
        }
        return result;
    }


    /**
     * Creates a map from the "entry" children of an XML element
     *
     * @param element Element from which the key value pairs must be created
     * @return A map of the given keys and values
     */
    private static Map<String, String> mapFromXml(Element element) {
        List<Element> entries = element.getChildren("entry");
        Map<String, String> result = new LinkedHashMap<>();
        for (Element entry : entries) {
            result.put(entry.getAttributeValue("key"), entry.getAttributeValue("value"));
        }
        return result;
    }

    /**
     * Label option whose shown value ends in a colon; getLabelValue and setLableValue remove and
     * add that colon, so callers deal only with the bare name. Restore-default and
     * restore-preference are off while shouldSaveValue is true, so the name is saved with the
     * options but not reset.
     */
    static class RightLabelOption extends LabelOption {

        protected RightLabelOption(Element element) throws XMLSerializationException {
            super(element);
        }

        public RightLabelOption(String name, String label) {
            super(name, label + ":");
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
            return  label;
        }

        /**
         * Removes only the final colon, so "a:b:" becomes "a:b"; a value without a trailing colon
         * is returned unchanged.
         */
        public String getLabelValue() {
            String value = (String) super.getValue();
            if(value.endsWith(":")) {
                value = value.substring(0, value.lastIndexOf(":"));
            }
            return value;
        }
        public void setLableValue(String value) {
            super.setValue(value + ":");
        }

        public boolean shouldSaveValue() {
            return true;
        }

    }

}
