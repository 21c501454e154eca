/*
 * Splits a list into consecutive sublists served one at a time by nextPage or next; the
 * constructor may shrink the requested page size so pages divide the list evenly.
 */
package com.nordedex.plugins.serverDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class PagedIterator<T> implements Iterator {
    List<T> items;
    private int pageSize;
    private int pageCount;
    private int pageIndex = 0;

    private boolean exactFit;
    PagedIterator(List<T> items, int pageSize) {
        this.items = items;
        int size = pageSize;

        // look for a page size down to the square root that divides the list evenly
        double sqrt = Math.sqrt(items.size());
        // Tries sizes downward while at least the square root: 12 items with a request of 5 reject
        // 5 and accept 4, giving 3 pages of 4; 10 items with a request of 4 try only 4, so pages
        // are 4, 4, 2.
        for (exactFit = false; !exactFit && size >= sqrt; size--) {
            exactFit = items.size() % size == 0;
            if (exactFit) {
                this.pageSize = size;
            }
        }
        if (!exactFit) {
            this.pageSize = pageSize;
        }
        pageCount = ceilDivide(items.size(), this.pageSize);
    }

    public boolean isExactFit() {
        return exactFit;
    }

    public int getPageSize() {
        return pageSize;
    }

    private int ceilDivide(int i, int j) {
        int result = i / j;
        if (i % j != 0) {
            result++;
        }
        return result;
    }

    public boolean hasNext() {
        return pageIndex < pageCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<T> nextPage() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more elements");
        }
        // Pages are subList views of items, so changes to that list show through.
        List<T> result = items.subList(pageIndex * pageSize, Math.min(items.size(), (pageIndex + 1) * pageSize));
        pageIndex++;
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported");
    }

    public Object next() {
        return nextPage();
    }
}
