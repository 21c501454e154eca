/*
 * Tracks which owner supplied each retrieved document by wrapping one shared RetrieveCallback in
 * per-owner callbacks. Each wrapper records its owner in a map under a URN derived from the
 * document's URN, and for annotated documents under each referenced URN too. When the owner is a
 * RosterEntryService, the wrapper prefixes the folder value with the owner's name, then forwards
 * to the shared callback. getOwner reads the map later and clear empties it, with all access
 * synchronized on the map itself.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentFields;

import java.util.HashMap;
import java.util.Map;

import unnamed.bO;

/**
 * Remembers which owner each retrieved document came from, and passes the
 * documents on to a callback.
*/
public class DocumentOwnerRouter<R> {
    /**
     * If two owners add the same URN, the later put overwrites the earlier one, so the last owner
     * wins.
     */
    private final Map<URN, R> ownerByUrn = new HashMap<URN, R>();
    private final RetrieveCallback callback;

    public DocumentOwnerRouter(RetrieveCallback callback) {
        this.callback = callback;
    }

    public void clear() {
        synchronized(ownerByUrn) {
            ownerByUrn.clear();
        }
    }

    /**
     * @param owner the owner to record for each document added to the returned callback
     * @return a callback that records the owner and then calls .add 
     */
    public RetrieveCallback createCallback(final R owner) {
        // Each call makes a new wrapper bound to one owner, and every wrapper forwards to the same
        // shared callback.
        return new RetrieveCallback(callback) {
            
            private URN toSummaryUrn(URN urn) {
                String s = urn.toString();
                // If the derived string is not a valid URN and assertions are off, the original
                // URN is kept.
                URN summaryURN = urn;
                String folderDocumentURN;
                try {
                    folderDocumentURN = com.nordedex.geneious.common.privateapi.a.a(s);
                    summaryURN = new URN(folderDocumentURN);
                } catch (MalformedURNException e) {
                    assert false: s + " is a valid urn, but not without the .summary";
                }
                return summaryURN;
            }

            protected boolean _isCanceled() {
                // Cancellation is read from the shared callback, so all wrappers report cancelled
                // together.
                return callback.isCanceled();
            }

            /** add(PluginDocument document, Map<String, Object> fieldCodeToValue) */
            protected void _add(PluginDocument document, Map<String, Object> fieldsToAdd) {
                URN summaryURN = toSummaryUrn(document.getURN());
                synchronized (ownerByUrn) {
                    // Recorded before forwarding, so getOwner can already answer for this document
                    // when the shared callback receives it.
                    ownerByUrn.put(summaryURN, owner);
                }

                String code = RetrieveDocumentFields.folderField.getCode();
                // The caller's map is changed in place: owner name "peerA" and folder "Samples"
                // give "peerA/Samples", while other owner types leave the value unchanged.
                if (fieldsToAdd.containsKey(code) && owner instanceof RosterEntryService) {
                    fieldsToAdd.put(code, ((RosterEntryService)owner).getName() + "/" + fieldsToAdd.get(code));
                }

                callback.add(document, fieldsToAdd);
            }

            /** add(AnnotatedPluginDocument apd, Map<String, Object> searchResultKeyToValue) */
            protected void _add(AnnotatedPluginDocument apd, Map<String, Object> searchResultKeyToValue) {
                URN summaryURN = toSummaryUrn(apd.getURN());
                synchronized (ownerByUrn) {
                    ownerByUrn.put(summaryURN, owner);
                    // Referenced URNs are stored as given, without toSummaryUrn.
                    for(URN urn : apd.getReferencedDocuments()) {
                        ownerByUrn.put(urn, owner);
                    }
                }

                // set/add the FOLDER attribute
                String folderFieldKey = RetrieveDocumentFields.folderField.getCode();
                if (searchResultKeyToValue.containsKey(folderFieldKey)) {
                    // The folder value must be a String, or this cast throws ClassCastException.
                    String folder = (String) searchResultKeyToValue.get(folderFieldKey);
                    if (owner instanceof RosterEntryService) {
                        folder = ((RosterEntryService) owner).getName() + "/" + folder;
                    }
                    String code = "override_" + folderFieldKey;
                    // A hidden field whose code is "override_" plus the folder code stores the
                    // prefixed folder on the document itself as well as in the result map.
                    DocumentField overridingFolderField = DocumentField.createStringField(code, code, code, false, false);

                    bO.a("folder name: " + folder);
                    
                    apd.setHiddenFieldValue(overridingFolderField, folder);
                    searchResultKeyToValue.put(folderFieldKey, folder);
                }

                callback.add(apd, searchResultKeyToValue);
            }
        };
    }

    /**
     * @param urn the URN of a document received by a callback from this class
     * @return the owner recorded for the URN, or null if there is none
     */
    public R getOwner(URN urn) {
        synchronized (ownerByUrn) {
            // Callers must pass the derived URN used at add time or a referenced URN; a document's
            // raw URN matches only where toSummaryUrn left it unchanged.
            return ownerByUrn.get(urn);    
        }
    }
}
