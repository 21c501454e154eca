/*
 * Passes the hit count reported by an ESearch result straight to the owning PopSetService$1's
 * progress callback, where it becomes the progress total.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.plugins.ncbi.ncbidocumentretriever.ESearchResultHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ProgressCallback;

class PopSetProgressListener
    extends ESearchResultHandler {

    final PopSetService$1 popSetService$1;

    PopSetProgressListener(PopSetService$1 popsetservice1, ProgressCallback progresscallback)
    {
        super(progresscallback);
        popSetService$1 = popsetservice1;
    }

    @Override
    protected void reportCount(int i)
    {
        popSetService$1.progressCallback.setTotal(i);
    }
}
