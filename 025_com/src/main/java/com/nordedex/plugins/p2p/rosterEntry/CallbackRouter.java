/*
 * Wraps one downstream RetrieveCallback so that several sources can feed documents into it while
 * the router remembers, per document URN, which source object delivered each document.
 * createCallback builds a per-source callback that records URN-to-source entries in one map shared
 * by all callbacks of the router, rewrites the folder search property when the source is a
 * RosterEntryService, and then forwards to the downstream callback. getResult answers later which
 * source a URN came from, and every map access synchronizes on the map itself.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CallbackRouter<R> {
    /**
     * Keys are URNs with summary suffixes stripped, except referenced URNs, which are stored as
     * given; a later put for the same URN replaces the earlier source, so the last source to
     * deliver a document wins.
     */
    private final Map<URN, R> urnToResult = new HashMap<URN, R>();
    private final RetrieveCallback callback;

    public CallbackRouter(RetrieveCallback callback) {
        this.callback = callback;
    }

    public RetrieveCallback createCallback(final R result) {
        return new RetrieveCallback(callback) {

            // Strips summary suffixes so that a summary URN and its full-document URN give the
            // same key; if the stripped string is not a valid URN the original is kept, and the
            // assert fires only when assertions are enabled.
            private URN normalizeUrn(URN urn) {
                String urnString = urn.toString();
                URN urnToReturn = urn;
                try {
                    urnToReturn = new URN(PrivateApiUtilities.removeSummarySuffixes(urnString));
                }
                catch(MalformedURNException e) {
                    //shouldn't be able to happen
                    assert false : urnString + " is a valid urn, but not without the .summary";
                }
                return urnToReturn;
            }

            // Cancellation follows the downstream callback, so every per-source callback reports
            // cancelled as soon as the downstream one does.
            protected boolean _isCanceled() {
                return callback.isCanceled();
            }

            protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
                URN urn = normalizeUrn(pluginDocument.getURN());
                synchronized (urnToResult) {
                    urnToResult.put(urn, result);
                }
                String folderName = RetrieveDocumentMethod.folderField.getCode();
                if(searchResultProperties.containsKey(folderName)) {
                    // Prefixes the folder with the service's name: for example, folder "Seqs" from
                    // a service named "Lab" becomes "Lab/Seqs". Other result types leave the value
                    // untouched, and the passed map is changed in place.
                    if(result instanceof RosterEntryService) {
                        searchResultProperties.put(folderName, ((RosterEntryService)result).getName() + "/" + searchResultProperties.get(folderName));
                    }
                }
                callback.add(pluginDocument, searchResultProperties);
            }

            protected void _add(AnnotatedPluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
                URN urn = normalizeUrn(pluginDocument.getURN());
                synchronized (urnToResult) {
                    urnToResult.put(urn, result);
                    //Since we are adding a summary we should make sure we record that this result should also include all of its referenced documents
                    //noinspection unchecked
                    for(URN referencedURN : (Set<URN>) (Set) pluginDocument.getReferencedDocuments()) {
                        // Referenced documents map to the same source as the summary that
                        // references them, so getResult can find them once they arrive.
                        urnToResult.put(referencedURN, result);
                    }
                }
                String folderCode = RetrieveDocumentMethod.folderField.getCode();
                if(searchResultProperties.containsKey(folderCode)) {
                    String folderName = (String) searchResultProperties.get(folderCode);
                    if(result instanceof RosterEntryService) {
                        folderName = ((RosterEntryService)result).getName() + "/" + folderName;
                    }
                    // The adjusted folder is also stored on the document in a hidden string field
                    // whose code, name and description are all "override_" plus the folder field
                    // code.
                    String overrideFolderCode = "override_" + folderCode;
                    DocumentField overrideFolderField = DocumentField.createStringField(overrideFolderCode, overrideFolderCode, overrideFolderCode, false, false);
                    Logs.temp("folder name: " + folderName);
                    pluginDocument.setHiddenFieldValue(overrideFolderField, folderName);
                    searchResultProperties.put(folderCode, folderName);
                }
                callback.add(pluginDocument, searchResultProperties);
            }
        };
    }

    /**
     * Returns null for URNs never added through any callback of this router; for documents added
     * as summaries, callers must pass the suffix-stripped URN.
     */
    public R getResult(URN urn) {
        synchronized (urnToResult) {
            return urnToResult.get(urn);
        }
    }
}
