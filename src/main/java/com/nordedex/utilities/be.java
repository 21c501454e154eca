package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Shows options that were saved with a document's history, and tells whether the options as
 * recreated now still hold the saved values.
 */
public class be {
    private be() {
    }

    /**
     * Shows the options (already set to the saved values) read-only in a dialog.
     */
    public static void a(Options options, Element savedValues) {
        if (b(options, savedValues)) {
            Dialogs.showMessageDialog("<html><b>Warning:</b> These options may be different to the ones that were saved</html>",
                    "Options", null, Dialogs.DialogIcon.WARNING);
        }
        options.setEnabled(false);
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Options", null), options.getPanel());
    }

    /**
     * @return true if the options' current values differ from the saved values, e.g. because an
     *         option was added, removed or could not take the saved value
     */
    public static boolean b(Options options, Element savedValues) {
        return !sameValues(options.valuesToXML(savedValues.getName()), savedValues);
    }

    private static boolean sameValues(Element current, Element saved) {
        Map<String, Element> currentChildren = children(current);
        Map<String, Element> savedChildren = children(saved);
        if (!currentChildren.keySet().equals(savedChildren.keySet())) {
            return false;
        }
        for (Map.Entry<String, Element> entry : currentChildren.entrySet()) {
            Element currentChild = entry.getValue();
            Element savedChild = savedChildren.get(entry.getKey());
            if (currentChild.getName().equals("option")) {
                if (!currentChild.getText().equals(savedChild.getText())) {
                    return false;
                }
            } else if (currentChild.getName().equals("childOption")) {
                if (!sameValues(currentChild, savedChild)) {
                    return false;
                }
            } else {
                List<Element> currentValues = currentChild.getChildren();
                List<Element> savedValuesList = savedChild.getChildren();
                if (currentValues.size() != savedValuesList.size()) {
                    return false;
                }
                for (int i = 0; i < currentValues.size(); i++) {
                    if (!sameValues(currentValues.get(i), savedValuesList.get(i))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static Map<String, Element> children(Element element) {
        Map<String, Element> children = new HashMap<String, Element>();
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            children.put(child.getName() + ":" + child.getAttributeValue("name"), child);
        }
        return children;
    }
}
