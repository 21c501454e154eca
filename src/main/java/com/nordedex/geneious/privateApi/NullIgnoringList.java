package com.nordedex.geneious.privateApi;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that silently ignores null elements: adding null does nothing and nulls in a copied
 * collection are left out.
 */
public class NullIgnoringList<T> extends ArrayList<T> {

    public NullIgnoringList() {
    }

    /**
     * @param elements the elements to copy, except the nulls
     */
    public NullIgnoringList(Collection<? extends T> elements) {
        super(elements.size());
        addAll(elements);
    }

    /**
     * @param elements the elements to hold, except the nulls
     */
    @SafeVarargs
    public NullIgnoringList(T... elements) {
        super(elements.length);
        for (T element : elements) {
            add(element);
        }
    }

    @Override
    public boolean add(T element) {
        return element != null && super.add(element);
    }

    @Override
    public void add(int index, T element) {
        if (element != null) {
            super.add(index, element);
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> elements) {
        return super.addAll(withoutNulls(elements));
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> elements) {
        return super.addAll(index, withoutNulls(elements));
    }

    private static <T> Collection<T> withoutNulls(Collection<? extends T> elements) {
        Collection<T> result = new ArrayList<T>(elements.size());
        for (T element : elements) {
            if (element != null) {
                result.add(element);
            }
        }
        return result;
    }
}
