/*
 * Hands out callbacks that each tie the documents passing through them to one entry object, then
 * forward everything to a single shared delegate. The URN of each added document, with any
 * trailing ".summary" removed, is recorded against that entry in one map shared by all callbacks,
 * so getEntryForUrn can later tell which entry produced a document. Annotated documents also
 * record their referenced URNs. When a RosterEntryService is the entry, its name is prefixed to
 * the "document_folder" progress value before the delegate sees it. All other callback methods
 * pass straight through.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public class RetrieveCallbackFactoryWithUrnRegistry {
    /**
     * Shared by every callback this factory creates and guarded by synchronizing on the map
     * itself; a later add of the same URN replaces the entry stored earlier.
     */
    private final Map urnToEntry = new HashMap();

    private final RetrieveCallback delegate;

    public RetrieveCallbackFactoryWithUrnRegistry(RetrieveCallback delegate) {
        this.delegate = delegate;
    }

    /**
     * The entry may be any object; only a RosterEntryService entry changes the folder handling in
     * the add methods.
     */
    public RetrieveCallback createCallback(final Object entry) {
        return new RetrieveCallback() {

            /**
             * Removes every trailing ".summary" suffix from the URN.
             * @param urn - the URN to process
             * @return the URN without the suffix, or the given URN if it has none.
             */
            private URN stripSummarySuffix(URN urn) {
                final String summarySuffix = ".summary";
                String urnString = urn.toString();
                URN previousURN = urn;
                // Strips repeatedly, so "x.summary.summary" becomes "x.summary" and then "x"; a
                // URN with no suffix is returned as the same object.
                while(urnString.endsWith(summarySuffix)) {
                    try {
                        urnString = urnString.substring(0, (urnString.length() - summarySuffix.length()));
                        previousURN = new URN(urnString);
                    } catch (MalformedURNException e) {
                        // If a shortened string is not a valid URN, previousURN keeps the last
                        // valid form and the loop goes on; the assert fires only when assertions
                        // are enabled.
                        assert false: urnString + " is a valid urn, but not without the "+summarySuffix;
                    }
                }
                return previousURN;
            }

            public Action add(PluginDocument document, Map progressListener) {
                URN urn = stripSummarySuffix(document.getURN());

                synchronized(urnToEntry) {
                    urnToEntry.put(urn, entry);
                }

                // Rewrites the caller's map in place before forwarding, so for an entry named
                // "peer" a folder "Results" reaches the delegate as "peer/Results".
                if(progressListener.containsKey("document_folder") && entry instanceof RosterEntryService) {
                    progressListener.put("document_folder", ((RosterEntryService)entry).getName() + "/" + progressListener.get("document_folder"));
                }
                return delegate.add(document, progressListener);
            }

            public Action add(AnnotatedPluginDocument document, Map progressListener) {
                URN urn = stripSummarySuffix(document.getURN());

                synchronized(urnToEntry) {
                    urnToEntry.put(urn, entry);
                    // Referenced URNs are stored as given, without ".summary" stripping.
                    for(URN referenceUrn : document.getReferencedDocuments()) {
                        urnToEntry.put(referenceUrn, entry);
                    }
                }

                // Unlike the PluginDocument overload, the map is left unchanged here; the possibly
                // prefixed folder goes only into a hidden field on the document.
                if(progressListener.containsKey("document_folder")) {
                    String folderName = (String)progressListener.get("document_folder");
                    if(entry instanceof RosterEntryService) {
                        folderName  = ((RosterEntryService)entry).getName() + "/" + folderName;
                    }

                    String hiddenFieldCode = "override_document_folder";
                    DocumentField overrideField = DocumentField.createStringField(hiddenFieldCode, hiddenFieldCode, hiddenFieldCode, false, false);

                    Logs.a("folder name: " + folderName);
                    document.setHiddenFieldValue(overrideField, folderName);
                }

                return delegate.add(document, progressListener);
            }

            public void setPropertyFields(List fieldNames, DocumentField summaryField) {
                delegate.setPropertyFields(fieldNames, summaryField);
            }

            public void addSearchCancelledListener(SimpleListener searchCancelledListener) {
                delegate.addSearchCancelledListener(searchCancelledListener);
            }

            public void issueWarning(String s, String s1) {
                delegate.issueWarning(s, s1);
            }

            public void removeSearchCancelledListener(SimpleListener searchCancelledListener) {
                delegate.removeSearchCancelledListener(searchCancelledListener);
            }

            public void setFinalStatus(String s, boolean b) {
                delegate.setFinalStatus(s, b);
            }

            public Action setStatus(String s, long l, boolean isCancelled, long l1, long l2, long l3) {
                return delegate.setStatus(s, l, isCancelled, l1, l2, l3);
            }
        };
    }

    /**
     * Returns null for a URN never added; primary URNs are keyed in their stripped form, so a
     * lookup with a ".summary" URN misses them.
     */
    public Object getEntryForUrn(URN urn) {
        synchronized(urnToEntry) {
            return urnToEntry.get(urn);
        }
    }
}
