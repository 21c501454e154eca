/*
 * Passes retrieved documents on to another callback and records the summary ID of each one.
 * filterOutExisting uses these IDs to drop BLAST hits whose GID has already been delivered. Both
 * add paths expect GenBank documents.
 */
package unnamed;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SummaryIdTrackingCallback extends RetrieveCallback {

    private final RetrieveCallback delegate;
    private final List<String> summaryIds = new ArrayList<String>();

    SummaryIdTrackingCallback(RetrieveCallback delegate) {
        this.delegate = delegate;
    }

    protected void _add(PluginDocument pluginDocument, Map<String, Object> annotations) {
        // Any document that is not an AbstractGenbankDocument throws ClassCastException here,
        // before the delegate sees it.
        summaryIds.add(((AbstractGenbankDocument) pluginDocument).getSummaryId());
        delegate.add(pluginDocument, annotations);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> annotations) {
        AbstractGenbankDocument doc = (AbstractGenbankDocument) document.getDocumentOrNull();
        // Annotated documents that cannot be loaded are neither recorded nor forwarded.
        if (doc != null) {
            summaryIds.add(doc.getSummaryId());
            delegate.add(document, annotations);
        }
    }

    /**
     * Keeps the hit order. Each check scans the whole recorded list, so the cost grows with both
     * the number of hits and the number of recorded IDs.
     */
    List<AbstractBlastHitDocument> filterOutExisting(AbstractBlastHitDocument[] hits) {
        List<AbstractBlastHitDocument> filtered = new ArrayList<AbstractBlastHitDocument>();
        for (AbstractBlastHitDocument hit : hits) {
            String displayId = AbstractBlastHitDocument.getGID(hit.getId());
            if (!summaryIds.contains(displayId)) {
                filtered.add(hit);
            }
        }
        return filtered;
    }
}
