package com.nordedex.components;

import com.nordedex.core.documents.DocumentOrdering;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user confirm or change the order of the inputs of an order-dependent operation.
 */
public class OrderDependencyDialogs {

    private OrderDependencyDialogs() {
    }

    /**
     * Shows the items of an order (a list of input indices) for reordering. If the user chooses OK,
     * the order list is rewritten in the new order.
     *
     * @return true if the user chose OK
     */
    public static boolean confirmOrder(String message, List<Integer> order) {
        List<Entry> entries = new ArrayList<Entry>();
        for (Integer index : order) {
            String label = order instanceof DocumentOrdering.IndexOrder
                    ? ((DocumentOrdering.IndexOrder) order).getLabel(index)
                    : "Input " + (index + 1);
            entries.add(new Entry(index, label));
        }
        if (!ObjectOrderingDialog.showOrderingDialog(message, entries)) {
            return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            order.set(i, entries.get(i).index);
        }
        return true;
    }

    private static class Entry {
        final Integer index;
        final String label;

        Entry(Integer index, String label) {
            this.index = index;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
