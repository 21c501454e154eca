/*
 * Sorts BLAST hits into groups that share a range extension, then turns those groups into a single
 * document retriever. The constructor walks the hits once, in order. It fills the batches list and
 * records every hit's GID in gids. createRetriever reads both lists, so call it only after
 * construction has finished. Hits with a negative range extension go into the first batch; any
 * other hit joins the most recent batch when that batch accepts it, or else starts a new one.
 */
package unnamed;

import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DefaultRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RangeRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out whether to use the default retriever or a range retriever for a list of hits.
 */
class HitBatcher {
    List<String> gids = new ArrayList<String>();
    List<BlastHitGroup> batches = new ArrayList<BlastHitGroup>();

    HitBatcher(AbstractBlastHitDocument[] hits, boolean alwaysUseDefault) {
        for (AbstractBlastHitDocument hit : hits) {
            // With alwaysUseDefault set, every hit gets extension 0, so no hit reaches the
            // first-batch branch.
            int rangeToExtend = alwaysUseDefault ? 0 : hit.getRangeToExtend();
            if(rangeToExtend >= 0) {
                addDocument(hit, rangeToExtend);
            } else {
                addToFirstBatch(hit);
            }
            gids.add(AbstractBlastHitDocument.getGID(hit.getId()));
        }
    }

    private void addDocument(AbstractBlastHitDocument hit, int rangeToExtend) {
        // Only the newest batch is checked, so a hit joins an existing group only while
        // consecutive hits stay within that group's tolerance.
        BlastHitGroup lastGroup = lastBatch();
        if (lastGroup != null && lastGroup.isWithinTolerance(hit)) {
            lastGroup.addHit(hit);
        } else {
            lastGroup = new BlastHitGroup(rangeToExtend, 1000);
            lastGroup.addHit(hit);
            batches.add(lastGroup);
        }
    }

    private BlastHitGroup lastBatch() {
        BlastHitGroup lastGroup = null;
        if (!batches.isEmpty()) {
            lastGroup = batches.get(batches.size() - 1);
        }
        return lastGroup;
    }

    private void addToFirstBatch(AbstractBlastHitDocument hit) {
        firstBatch().addHit(hit);
    }

    private BlastHitGroup firstBatch() {
        // A negative-range hit creates this group only when no batch exists yet; otherwise it
        // joins whatever batch sits at index 0.
        if(batches.isEmpty()) {
            BlastHitGroup firstBatch = new BlastHitGroup(-1, -1);
            batches.add(firstBatch);
        }
        return batches.get(0);
    }

    private boolean isSingleDefaultBatch() {
        return batches.size() == 1 && batches.get(0).getUnionRange().equals(SequenceRange.NONE);
    }

    DocumentRetriever createRetriever() {
        // A lone batch whose union range is NONE needs no range fetching, so every collected GID
        // goes to one plain retriever.
        if(isSingleDefaultBatch()) {
            return new DefaultRetriever(gids);
        }
        // Each batch maps its union range to its own GIDs, giving the range retriever one GID list
        // per range.
        Map map = new HashMap();
        for(BlastHitGroup batch : batches) {
            map.put(batch.getUnionRange(), batch.getGids());
        }
        return RangeRetriever.fromMap(map);
    }
}
