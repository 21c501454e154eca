package com.nordedex.components;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A scrollable list of check boxes for choosing a subset of items (such as table columns).
 * Required items are always chosen and cannot be unticked.
 */
public class FieldChooserPanel<T> extends JPanel {
    private final Map<T, JCheckBox> checkBoxes = new LinkedHashMap<T, JCheckBox>();

    /**
     * @param allItems      every item that can be chosen
     * @param selectedItems the items ticked at first
     * @param sortByName    whether items are listed alphabetically by their text rather than in the
     *                      given order
     */
    public FieldChooserPanel(List<T> allItems, List<T> selectedItems, boolean sortByName) {
        super(new BorderLayout());
        List<T> items = new ArrayList<T>(allItems);
        if (sortByName) {
            items.sort(Comparator.comparing(item -> String.valueOf(item), String.CASE_INSENSITIVE_ORDER));
        }
        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.PAGE_AXIS));
        for (T item : items) {
            JCheckBox box = new JCheckBox(String.valueOf(item), selectedItems.contains(item));
            checkBoxes.put(item, box);
            list.add(box);
        }
        list.add(Box.createVerticalGlue());
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /**
     * Makes the item always chosen.
     */
    public void addRequiredField(T item) {
        JCheckBox box = checkBoxes.get(item);
        if (box != null) {
            box.setSelected(true);
            box.setEnabled(false);
        }
    }

    /**
     * @return the ticked items, in the order listed
     */
    public List<T> getSelectedFields() {
        List<T> selected = new ArrayList<T>();
        for (Map.Entry<T, JCheckBox> entry : checkBoxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }
}
