/*
 * Base for paged searches: subclass constructors set query, pageSize and resultHandler, and
 * execute feeds each page to the handler, wraps handler exceptions in IllegalStateException, then
 * calls finish once forEachPage returns.
 */
package com.nordedex.plugins.luma.query;

public abstract class SearchQuery<T> {
    protected SqlQuery<? extends T> query;
    protected int pageSize;
    protected ResultHandler<T> resultHandler;

    public void execute(){
        query.forEachPage(pageSize, result -> {
            try {
                // pages arriving after the search was cancelled are ignored
                if(query.isCancelled()) {
                    return;
                }
                resultHandler.onResult(result);
            }catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        resultHandler.finish();
    }

    abstract String getQuery();
}
