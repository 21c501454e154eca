/*
 * Forwards every callback call to a delegate while counting documents added and status calls
 * received, so isComplete can tell whether a service has finished searching. setExpectedCount must
 * be called before isComplete can return true. Annotated documents with no "document_folder" value
 * get the folder from the passed map copied into a hidden override field before forwarding.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

/**
 * A wrapper around a {@link RetrieveCallback} which also keeps track of when a service was done searching
 */

public class RetrieveCallbackWrapper extends RetrieveCallback {

    private final RetrieveCallback delegate;
    private final boolean includeServiceOffset;
    private DatabaseService service;

    public RetrieveCallbackWrapper(RetrieveCallback delegate, boolean includeServiceOffset, DatabaseService service) {
        this.delegate = delegate;
        this.includeServiceOffset = includeServiceOffset;
        this.service = service;
        // Field initializers have already run and setExpectedCount cannot have been called yet, so
        // expectedCount is -1 in this call.
        delegate.setStatus("", expectedCount, false, -1L, 0L, 0L);
    }

    @Override
    public Action add(PluginDocument plugin, Map previousActionsMap) {
        Action delegateResponse = delegate.add(plugin, previousActionsMap);
        // Sent straight to the delegate rather than through this.setStatus, so it does not raise
        // statusCount.
        delegate.setStatus("", expectedCount, false, -1L, 0L, 0L);
        addedCount++;
        return delegateResponse;
    }

    public Action add(AnnotatedPluginDocument plugin, Map previousActionsMap) {
        // Only applies when the document has no folder value and a map is given; if the map lacks
        // the key, the hidden field is set to null.
        if(plugin.getFieldValue("document_folder") == null && previousActionsMap != null) {
            String folderName = (String)previousActionsMap.get("document_folder");
            String hiddenFieldCode = "override_document_folder";
            DocumentField overrideField = DocumentField.createStringField(hiddenFieldCode, hiddenFieldCode, hiddenFieldCode, false, false);

            Logs.a("folder name: " + folderName);

            plugin.setHiddenFieldValue(overrideField, folderName);
        }


        Action delegateResponse = delegate.add(plugin, previousActionsMap);
        delegate.setStatus("", expectedCount, false, -1L, 0L, 0L);
        addedCount++;
        return delegateResponse;
    }


    /**
     * Decides completion when includeServiceOffset is false.
     */
    private boolean propertyFieldsSet = false;
    @Override
    public void setPropertyFields(List fields, DocumentField defaultQuickViewField) {
        delegate.setPropertyFields(fields, defaultQuickViewField);
        propertyFieldsSet = true;
    }

    @Override
    public Action setStatus(String status, long runtimeInMs, boolean queryIsCompleted, long maximumExpectedResults, long resultsSoFar, long resultsAdded) {
        Action result = delegate.setStatus(status, runtimeInMs, queryIsCompleted, maximumExpectedResults, resultsSoFar, resultsAdded);
        // Counts only status calls made on this wrapper from outside; its own calls to the
        // delegate are not counted.
        statusCount++;
        return result;
    }

    public void issueWarning(String warningText, String cancelButtonText) {
        delegate.issueWarning(warningText, cancelButtonText);
    }

    public void setFinalStatus(String finalStatusText, boolean cancelled) {
        delegate.setFinalStatus(finalStatusText, cancelled);
    }

    public void removeSearchCancelledListener(SimpleListener listener) {
        delegate.removeSearchCancelledListener(listener);
    }

    public void addSearchCancelledListener(SimpleListener listener) {
        delegate.addSearchCancelledListener(listener);
    }

    private int expectedCount = -1;
    private int addedCount = 0;
    private int statusCount = 0;

    // True once all expected documents were added and either the expected number of
    // status updates arrived or the property fields were set, depending on the mode.
    public boolean isComplete() {
        // -1 means setExpectedCount was never called, so the wrapper cannot be complete yet.
        if(expectedCount == -1) return false;
        if(addedCount < expectedCount) return false;
        // With expectedCount 3 and offset 1, completion needs at least 3 adds and exactly 4 status
        // calls; a fifth status call makes it false again. Services that are not
        // RosterEntryService use offset 1.
        if(includeServiceOffset) {
            int serviceOffset = 1;
            if (service instanceof RosterEntryService) {
                RosterEntryService rosterEntryService = (RosterEntryService) this.service;
                serviceOffset = rosterEntryService.getServiceOffset();
            }

            return statusCount == expectedCount + serviceOffset;
        }
        return propertyFieldsSet;
    }

    /**
     * The status already sent from the constructor still carried -1, and later status calls sent
     * after each add pick up this value.
     */
    public void setExpectedCount(int expectedCount) {
        this.expectedCount = expectedCount;
    }
}
