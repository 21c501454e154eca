/*
 * Sorts BLAST hits into HitGroups and builds the id source that decides how NCBI is queried. Hits
 * are taken in the order given: one with a non-negative extension range joins the most recent
 * group if that group can take it, or else opens a new group padded by that range with a 1000
 * limit; one with a negative range joins the first group. buildRetriever asks for whole records by
 * id list when the only group spans the whole sequence, and otherwise asks for each group's span
 * with that group's ids.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.progress;

import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdListSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdRangeSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DocumentBatcher {

    /**
     * Every hit label in input order, duplicates included; the builder receives this list together
     * with the groups.
     */
    List<String> ids = new ArrayList<String>();
    List<HitGroup> groups = new ArrayList<HitGroup>();

    DocumentBatcher(AbstractBlastHitDocument[] hit, boolean includeSeq) {
        for (AbstractBlastHitDocument document : hit) {
            // With includeSeq set the range is forced to 0, so every hit is grouped with no
            // padding and none reaches the first-group path.
            int range = includeSeq ? 0 : document.getRangeToExtend();
            if(range >= 0){
                addToGroup(document, range);
            }
            else{
                // A hit with a negative range joins the first group whatever its padding; if no
                // group exists yet, one is made with padding -1, so its span reports the whole
                // sequence.
                addToFirstGroup(document);
            }
            ids.add(document.getHitLabel());
        }
    }

    private void addToGroup(AbstractBlastHitDocument document, int range) {
        HitGroup current = lastGroup();
        if (current != null && current.canMerge(document)) {
            current.add2(document);
        } else {
            // The new group's padding is this hit's extension range, and its ends may differ from
            // its overlap by 1000 in total.
            HitGroup newGroup = new HitGroup(range, 1000);
            newGroup.add2(document);
            groups.add(newGroup);
        }
    }

    private HitGroup lastGroup() {
        HitGroup current = null;
        if (!groups.isEmpty()) {
            current = groups.get(groups.size() - 1);
        }
        return current;
    }

    private void addToFirstGroup(AbstractBlastHitDocument document) {
        firstGroupOrCreate().add2(document);
    }

    private HitGroup firstGroupOrCreate() {
        if (groups.isEmpty()) {
            HitGroup group = new HitGroup(-1, -1);
            groups.add(group);
        }
        return groups.get(0);
    }

    private boolean isSingleGroup() {
        return groups.size() == 1 && groups.get(0).getSpan().equals(Interval2.WHOLE_SEQUENCE);
    }

    IdSource buildRetriever() {
        if (isSingleGroup()) {
            return new IdListSource(ids);
        } else {
            // Each group's ids are keyed by that group's span object.
            Map<Interval2, List<String>> ids = new HashMap<Interval2, List<String>>();
            for (HitGroup group : groups) {
                ids.put(group.getSpan(), group.getIds());
            }
            return IdRangeSource.ofMap(ids);
        }
    }
}
