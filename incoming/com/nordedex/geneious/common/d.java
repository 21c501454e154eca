package com.nordedex.geneious.common;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Obfuscated collection view: the elements of a collection, each turned into another value by a
 * function when it is read. Changes to the underlying collection show through.
 */
public class d<A, B> extends AbstractCollection<B> {
    private final Collection<? extends A> source;
    private final z<? super A, ? extends B> function;

    public d(Collection<? extends A> source, z<? super A, ? extends B> function) {
        this.source = source;
        this.function = function;
    }

    @Override
    public Iterator<B> iterator() {
        final Iterator<? extends A> iterator = source.iterator();
        return new Iterator<B>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public B next() {
                return function.a(iterator.next());
            }

            public void remove() {
                iterator.remove();
            }
        };
    }

    @Override
    public int size() {
        return source.size();
    }
}
