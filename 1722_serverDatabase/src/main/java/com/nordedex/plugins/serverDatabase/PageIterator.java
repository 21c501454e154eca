/*
 * Splits a list into consecutive sub-list pages, preferring a page size that divides the list
 * length evenly. The constructor tries sizes from maxQuerySize down to the square root of the
 * length and takes the first divisor. If none divides, it uses maxQuerySize and the last page is
 * short. next and nextPage return views backed by the list.
 */
package com.nordedex.plugins.serverDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class PageIterator<T> implements Iterator {
    List<T> items;
    private int pageSize;
    private int pageCount;
    private boolean evenlyDivides;
    private int pageIndex = 0;

    PageIterator(List<T> items, int maxQuerySize) {
        this.items = items;
        int newQuerySize = maxQuerySize;
        double sqrt = Math.sqrt(items.size());
        evenlyDivides = false;
        // look for the largest page size down to sqrt(size) that splits the list evenly
        while(!evenlyDivides && newQuerySize >= sqrt) {
            evenlyDivides = items.size() % newQuerySize == 0;
            if(evenlyDivides) {
                this.pageSize = newQuerySize;
            }
            newQuerySize --;
        }
        // For 97 items and maxQuerySize 30, no size from 30 down to 10 divides 97, so the pages
        // are 30, 30, 30 and 7. For 100 items the search stops at 25, giving four full pages.
        if(!evenlyDivides) {
            this.pageSize = maxQuerySize;
        }
        // An empty list is evenly divided by maxQuerySize and yields zero pages.
        pageCount = ceilDiv(items.size(), pageSize);
    }

    public boolean isEvenlyDivided() {
        return evenlyDivides;
    }

    public int getPageSize() {
        return pageSize;
    }

    private int ceilDiv(int a, int b) {
        int val = a/b;
        if(a % b != 0) {
            val++;
        }
        return val;
    }

    @Override
    public boolean hasNext() {
        return pageIndex < pageCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<T> nextPage() {
        if(!hasNext()) {
            throw new NoSuchElementException("No more elements");
        }
        List<T> results = items.subList(pageIndex * pageSize, Math.min(items.size(), ((pageIndex+1) * pageSize)));
        pageIndex ++;
        return results;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Object next() {
        return nextPage();
    }
}
