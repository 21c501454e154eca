/*
 * Supplies a toolbar action that builds a new EnzymeSet from an enzyme table viewer and hands it
 * to g.a. The action turns itself on or off through a callback registered on the viewer. It names
 * the set once, at construction, from the documents being viewed.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.g;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class ExtractEnzymeSetAction extends GeneiousAction {
    private final EnzymeTableViewer viewer;
    private static final String DESCRIPTION = "Extracts the selected enzymes into a new enzyme set document which can then be used in a future restriction experiment.";

    public ExtractEnzymeSetAction(AnnotatedPluginDocument[] docs, final EnzymeTableViewer viewer) {
        super("Extract Selected Enzymes", DESCRIPTION,
                IconUtilities.getIcons("extractEnzymeSet16.png"));
        this.viewer = viewer;
        // The viewer calls this back with its counts. The action is enabled only while
        // selectedRowCount is positive, so with nothing selected it stays disabled.
        viewer.a(new EnzymeTableViewer.a() {
            public void a(int selectedRowCount, int rowCount) {
                setEnabled(selectedRowCount > 0);
            }
        });
        // The name is computed once and stored in a final field, so it is fixed for the life of
        // the action.
        this.documentName = getDocumentName(docs);
    }

    public void actionPerformed(ActionEvent e) {
        g.a(
                new EnzymeSet(documentName, viewer.b_3()), true
        );
    }

    /**
     * Only docs[0] picks the prefix, and docs must be non-empty because it is read unchecked. If
     * the first document's content is an EnzymeSetDocument the prefix is "Subset of ", otherwise
     * it is "Enzymes from ". Null content also gets "Enzymes from ". For example, sequences A and
     * B give "Enzymes from " followed by StringUtilities.humanJoin of [A, B].
     */
    private static String getDocumentName(AnnotatedPluginDocument[] docs) {
        String prefix;
        PluginDocument firstDoc = docs[0].getDocumentOrNull();
        if (firstDoc instanceof EnzymeSetDocument) {
            prefix = "Subset of ";
        } else {
            prefix = "Enzymes from ";
        }
        List<String> names = new ArrayList<String>();
        for (AnnotatedPluginDocument doc : docs) {
            names.add(doc.getName());
        }
        return prefix + StringUtilities.humanJoin(names);
    }

    private final String documentName;
}
