package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Options for the {@link com.nordedex.plugins.serverDatabase.admin.ListOption}
 *
 */
abstract class ListSelectionOptions<T extends LabeledValue> extends Options {
    private ListOption<T> listOption;

    /**
     * Creates new list selection options with nothing selected.
     *
     * @param text       the value to assign 'text'. It may be null, in which case it will be ignored.
     * @param items      the items to place in the list
     * @param multiSelect true if multiple selection is permitted
     */
    public ListSelectionOptions(final String text, final List<T> items, final boolean multiSelect) {
        // Starts with an empty default so nothing is preselected.
        this(text, Collections.<T>emptyList(), items, multiSelect);
    }


    public ListSelectionOptions(String text, List<T> defaultValue, List<T> items, boolean multiSelect) {
        // A null text adds no label at all, whereas an empty text still adds an empty label.
        if (text != null) {
            addLabel(text).setRestoreDefaultApplies(false);
        }

        // Sorts the caller's list in place by name, so the caller sees the reordered list; the
        // list must be modifiable.
        Collections.sort(items, new ItemNameComparator());

        // The cast depends on addCustomOption returning the same option it was given.
        listOption = (ListOption<T>)addCustomOption(createListOption(defaultValue, items, multiSelect));
        // Restore-defaults is disabled for the label and list, so a reset does not clear the
        // user's selection.
        listOption.setRestoreDefaultApplies(false);
    }

    abstract ListOption<T> createListOption(List<T> defaultValue, List<T> items, boolean multiSelect);

    /**
     * Raw Comparator so one comparator serves any LabeledValue type; non-LabeledValue items would
     * throw ClassCastException.
     */
    private class ItemNameComparator implements Comparator{
        /**
         * Compares its two {@link com.nordedex.plugins.serverDatabase.admin.LabeledValue}s for order.  Returns a negative integer,
         * zero, or a positive integer as the first argument is less than, equal
         * to, or greater than the second.
         *
         * @param lv1 the {@link com.nordedex.plugins.serverDatabase.admin.LabeledValue} to be compared.
         * @param lv2 the  {@link com.nordedex.plugins.serverDatabase.admin.LabeledValue} to be compared to.
         * @return a negative integer, zero, or a positive integer as the
         *         first argument is less than, equal to, or greater than the
         *         second.
         */
        public int compareNames(LabeledValue lv1, LabeledValue lv2) {
            // Case-sensitive natural String order, so upper-case names sort before lower-case
            // ones.
            return lv1.name.compareTo(lv2.name);
        }

        /**
         * Compares the names of its two {@link com.nordedex.plugins.serverDatabase.admin.LabeledValue} Objects for order.  Returns a
         * negative integer, zero, or a positive integer as the first argument is less than, equal
         * to, or greater than the second.
         *
         * @param o1 the {@link com.nordedex.plugins.serverDatabase.admin.LabeledValue} to be compared.
         * @param o2 the  {@link com.nordedex.plugins.serverDatabase.admin.LabeledValue} to be compared to.
         * @return a negative integer, zero, or a positive integer as the
         *         first argument is less than, equal to, or greater than the
         *         second.
         */
        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((LabeledValue)o1, (LabeledValue)o2);
        }
    }


    /**
     * The items that were selected by the user.  Returns an empty list if no items were selected.
     *
     * @return a list with Items selected by the user.
     */
    public List<T> getSelectedItems() {
        // Empty when nothing was chosen, as the default value is an empty list.
        return listOption.getValue();
    }

    /**
     * True if a double click has been performed on the list.
     * @return True only if double clicked
     */
    public boolean isDoubleClicked() {
        return listOption.isDoubleClicked();
    }
}
