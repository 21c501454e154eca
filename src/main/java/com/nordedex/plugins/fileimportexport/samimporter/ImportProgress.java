/*
 * Divides one progress listener into fixed-weight parts held in documentProgress, sectionProgress,
 * referenceProgress and, for a single-file import, writeProgress. Each part is sized from the
 * FileImport's record and section counts.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ImportProgress {
    final CompositeProgressListener sectionProgress;
    final com.nordedex.geneious.plugins.d documentProgress;
    final CompositeProgressListener referenceProgress;
    final ProgressListener writeProgress;
    private ProgressListener listener;

    ImportProgress(ProgressListener listener, FileImport parser, boolean singleFile) {
        this.listener = listener;
        List<ProgressListener> part = com.nordedex.utilities.Utils.createSplitProgress(listener,
                singleFile ? new double[]{0.5, 0.2, 0.1, 0.2} : new double[]{0.5, 0.2, 0.1});
        final int sectionCount = parser.getSectionInfos().size();
        // Total steps are the record count times 2 when references are separate, else times 3; for
        // example, 1000 records give 2000 or 3000.
        final int multiplier = parser.hasSeparateReferences() ? 2 : 3;
        documentProgress = new com.nordedex.geneious.plugins.d(part.get(0), parser.getRecordCount() * (multiplier));
        // Uses one subtask more than the section count.
        sectionProgress = new CompositeProgressListener(part.get(1), sectionCount + 1);
        referenceProgress = new CompositeProgressListener(part.get(2), parser.getSectionInfos().size());
        writeProgress = singleFile ? part.get(3) : null;
    }

    public void setMessage(final String s) {
        listener.setMessage(s);
    }
}
