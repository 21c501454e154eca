package com.nordedex.components;

import com.nordedex.core.documents.DocumentWrapper;

import java.util.List;

/**
 * Lets the user confirm or change the order of documents before an order-dependent operation.
 */
public class DocumentOrderDialog {

    private DocumentOrderDialog() {
    }

    /**
     * Shows the documents for reordering; the list is reordered in place.
     *
     * @return true if the user chose OK
     */
    public static boolean showOrderDialog(String message, List<DocumentWrapper> documents) {
        return ObjectOrderingDialog.showOrderingDialog(message, documents);
    }

    /**
     * Shows the items (displayed by their toString) for reordering; the list is reordered in place.
     *
     * @return true if the user chose OK
     */
    public static boolean confirmOrder(String message, List items) {
        return ObjectOrderingDialog.showOrderingDialog(message, items);
    }
}
