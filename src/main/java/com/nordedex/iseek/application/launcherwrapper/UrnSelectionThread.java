/*
 * Resolves the URNs of a parsed link on its own thread, selects the documents that exist and
 * reports the ones that cannot be found.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

class UrnSelectionThread extends Thread {
    final UrlOpenListener listener;

    UrnSelectionThread(UrlOpenListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    @Override
    public void run() {
        List<URN> toSelect = new ArrayList<URN>();
        List<URN> unknown = new ArrayList<URN>();
        // Each URN string is parsed and looked up; a document that is found goes into toSelect,
        // and a null lookup goes into unknown.
        for (String urnString : listener.parsed.urns) {
            try {
                URN urn = new URN(urnString);
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                if (doc != null) {
                    toSelect.add(urn);
                } else {
                    unknown.add(urn);
                }
            } catch (MalformedURNException e) {
                // One malformed URN aborts the whole run, so none of the documents already found
                // are selected.
                Dialogs.showMessageDialog(e.getMessage());
                return;
            }
        }
        // Missing documents are listed in one HTML dialog, yet the found ones are still selected
        // afterwards: for [A, B] with only A present, A is selected and B is listed.
        if (unknown.size() > 0) {
            StringBuilder message = new StringBuilder();
            message.append("<html><b>Some of the linked documents could not be found.</b><br><br>");
            message.append("If the documents may be on a shared database then make sure the database is connected.<br><br>");
            message.append("URNs:<br><br>");
            for (URN urn : unknown) {
                message.append(urn).append("<br>");
            }
            message.append("</html>");

            Dialogs.showMessageDialog(message.toString(), "Unable to Locate Documents");
        }
        // Called even when toSelect is empty.
        DocumentUtilities.selectDocuments(toSelect);
    }
}
