/*
 * Wraps another retrieve callback and passes every retrieved document on to it. Before passing on
 * an annotated document that has no folder value, it sets a hidden string field on that document
 * from the folder entry in the accompanying map. It also records that a final status was set, so
 * package code can poll isFinished to learn the retrieval has ended.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;

import java.util.Map;

/**
 * Execute a callback and get informed of when its done/cancelled
 *
 */
public class FolderNameRetrieveCallback extends RetrieveCallback {
    private final RetrieveCallback delegate;

    public FolderNameRetrieveCallback(RetrieveCallback delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    public int hashCode() {
        return super.hashCode();
    }

    protected void _add(PluginDocument document, Map<String, Object> stringObjectMap) {
        delegate.add(document,stringObjectMap);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> stringObjectMap) {
        String folderFieldName = RetrieveDocumentMethod.folderField.getCode();
        // Only documents without their own folder value are tagged. The map value may be null, and
        // it is passed on as is.
        if(document.getFieldValue(folderFieldName) == null){
            String folderName = (String)stringObjectMap.get(folderFieldName);
            // The hidden field's code, name and description are all the folder field code with
            // "override_" in front, so a code x gives override_x.
            String folderNameOverrideField = "override_" + folderFieldName;
            DocumentField folderDocumentField =
                    DocumentField.createStringField(folderNameOverrideField, folderNameOverrideField, folderNameOverrideField, false, false);
            Logs.temp("folder name: " + folderName);
            document.setHiddenFieldValue(folderDocumentField, folderName);
        }
        // The delegate gets every document, tagged or not, and only after any tag has been set.
        delegate.add(document,stringObjectMap);
    }

    boolean isFinished(){
        return finished;
    }

    boolean finished = false;
    /**
     * Any final status marks the callback finished; the message and the importance flag are
     * ignored.
     */
    public void setFinalStatus(String message, boolean isImportant) {
        finished = true;
    }
}
