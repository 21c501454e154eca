/*
 * Bridges OperationRow change notifications into a Glazed Lists ObservableElementList: one
 * listener instance is installed on every row and reports each change as elementChanged for that
 * row. setObservableElementList must be called before any row fires, because the listener reads
 * elementList.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.ObservableElementList;

import java.util.EventListener;

public class OperationRowConnector implements ObservableElementList.Connector<OperationRow> {
    private ObservableElementList<OperationRow> elementList;

    final OperationRow.Listener listener = new OperationRow.Listener() {
        public void rowChanged(OperationRow element) {
            elementList.elementChanged(element);
        }
    };

    public EventListener installListener(OperationRow element) {
        element.addListener(listener);
        return listener;
    }

    /**
     * Removes the shared listener and ignores the argument, which is the same instance that
     * installListener returned.
     */
    public void uninstallListener(OperationRow operationRow, EventListener listener1) {
        operationRow.removeListener(listener);
    }

    public void setObservableElementList(ObservableElementList<OperationRow> elementList) {
        this.elementList = elementList;
    }
}
