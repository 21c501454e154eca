/*
 * Holds the paged SQL executor, page size and result consumer, which each subclass constructor
 * must assign, and drives them: execute runs the query page by page, hands every page to the
 * consumer unless the search was cancelled, and calls finish once run returns.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;

@SuppressWarnings("unchecked")
public abstract class BaseQuery<T> {
    protected SqlQueryContinuer<? extends T> executor;
    protected int pageSize;
    protected ResultConsumer<T> consumer;

    public void execute() throws LumaAPIServerStatusException {
        executor.run(pageSize, result -> {
            try {
                // Pages arriving after the search was cancelled are ignored
                if(executor.isCancelled()) return;
                consumer.accept(result);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        consumer.finish();
    }

    abstract String buildSql();
}
