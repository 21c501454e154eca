/*
 * Keeps a set of items ordered by interval begin and end in a red-black tree and augments each
 * node with the largest end in its subtree, so overlap and containment queries can skip subtrees
 * that end too early. Items are wrapped as ComparableObject keys in a custom TreeMap whose
 * rotation and deletion hooks keep those maxima correct as the tree rebalances. Add and remove
 * refresh the maxima along the path to the root. Subclasses say where each item begins and ends;
 * the factories build such subclasses for annotation intervals or from an
 * IntegerIntervalAssociation, and the Set methods work through a view over the map's keys.
 */
package com.nordedex.utilities.interval;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class IntervalTree<T> extends IntervalAssociation<T> implements Set<T> {

    public IntervalTree() {}

    /**
     * Items go in through addItem rather than add, so subclasses that refuse add can still be
     * filled here.
     */
    public IntervalTree(Collection<T> data) {
        this();
        for (T t : data) {
            addItem(t);
        }
    }

    public static IntervalTree<SequenceAnnotationInterval> forAnnotationIntervals(Collection<SequenceAnnotationInterval> intervals) {
        return new IntervalTree<SequenceAnnotationInterval>(intervals) {
            @Override
            protected int getIntervalBeginIndex(SequenceAnnotationInterval a) {
                // Gives a half-open span: minimum 5 and maximum 9 become begin 4 and end 9, five
                // positions, matching the begin <= i < end rule of searchContains.
                return a.getMinimumIndex() - 1;
            }

            @Override
            protected int getIntervalEndIndex(SequenceAnnotationInterval a) {
                return 0 + a.getMaximumIndex();
            }
        };
    }

    public static IntervalTree<Integer> forAlignmentInternalRegion(List<SequenceCharSequence> sequences) {
            // An empty list gives the range 0 to 0.
            return forAlignmentInternalRegion(sequences, 0, sequences.isEmpty() ? 0 : sequences.get(0).length());
    }

    public static IntervalTree<Integer> forAlignmentInternalRegion(List<SequenceCharSequence> sequences, int begin, int end) {
        IntegerIntervalAssociation intervals = IntegerIntervalAssociation.forAlignmentInternalRegion(sequences, begin, end);
        return createFromAssociation(intervals.getItems(), intervals);
    }

    /**
     * The result is fixed after construction: add and remove throw, while the constructor fills
     * the tree through addItem.
     */
    private static <T> IntervalTree<T> createFromAssociation(Collection<T> data, final IntervalAssociation<T> association) {
        return new IntervalTree<T>(data) {

            @Override
            protected int getIntervalBeginIndex(T t) {
                return association.getIntervalBeginIndex(t);
            }

            @Override
            protected int getIntervalEndIndex(T t) {
                return association.getIntervalEndIndex(t);
            }

            @Override
            public boolean remove(Object o) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean add(T t) {
               throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Orders by begin, then end. Items with the same span stay separate unless their data are
     * equal; then the comparator returns 0 and the tree treats them as one key.
     */
    private final Comparator<ComparableObject<T>> comparator = new Comparator<ComparableObject<T>>() {
        public int compare(ComparableObject<T> o1, ComparableObject<T> o2) {
            int result = beginOf(o1) - beginOf(o2);
            if (result == 0) {
                result = endOf(o1) - endOf(o2);
            }
            if (result == 0) {
                result = o1.getData().equals(o2.getData()) ? 0 : o1.compareTo(o2);
            }
            return result;
        }
    };

    /**
     * Each value holds the largest end among the node and its descendants, the invariant that
     * checkMaxValue asserts.
     */
    private final TreeMap<ComparableObject<T>, Integer> entries = new TreeMap<ComparableObject<T>, Integer>(comparator) {
        /**
         * Rotate the tree to the left.
         * @param n node whose right child takes its place
         */
        @Override
        protected void rotateLeft(Entry<ComparableObject<T>, Integer> n) {
            // The right child becomes n's parent and now covers exactly the nodes n covered, so it
            // inherits n's old max; n then recomputes its max from its own end and its new
            // children.
            Entry<ComparableObject<T>, Integer> parent = n.right;
            super.rotateLeft(n);
            parent.setValue(n.getValue());
            n.setValue(maxOf(endOf(n.getKey()), maxOf(getMax(n.left), getMax(n.right))));
        }

        /**
         * Rotate the tree structure right.
         * @param n node whose left child takes its place
         */
        @Override
        protected void rotateRight(Entry<ComparableObject<T>, Integer> n) {
            // Mirror of rotateLeft: the left child moves up and takes n's old max, then n
            // recomputes from its end and its new children.
            Entry<ComparableObject<T>, Integer> parent = n.left;
            super.rotateRight(n);
            parent.setValue(n.getValue());
            n.setValue(maxOf(endOf(n.getKey()), maxOf(getMax(n.left), getMax(n.right))));
        }

        /**
         * Updates the max values from the parent of the removed entry up to the root before rebalancing.
         */
        @Override
        protected void fixAfterDeletion(Entry<ComparableObject<T>, Integer> x) {
            // Maxima above the node being unlinked are refreshed before rebalancing, so the
            // rotations that follow start from correct values.
            updateMaxToRoot(x.parent);
            super.fixAfterDeletion(x);
        }

        // Prints each node's key and max in preorder, with the children in parentheses when either
        // exists.
        private void toString(Entry<ComparableObject<T>, Integer> entry, StringBuilder sb) {
            if (entry != null) {
                sb.append(entry.getKey());
                sb.append(", max = " + entry.getValue());
                if (entry.left != null || entry.right != null) {
                    sb.append(" (");
                    toString(entry.left, sb);
                    sb.append(", ");
                    toString(entry.right, sb);
                    sb.append(")");
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            toString(root, sb);
            return sb.toString();
        }
    };

    @Override
    public String toString() {
        return "IntervalTree: " + entries.toString();
    }

    /**
     * A missing child gives null, which maxOf ignores.
     */
    private final Integer getMax(TreeMap.Entry<ComparableObject<T>, Integer> n) {
        return n == null ? null : n.getValue();
    }

    /**
     * Null on either side yields the other, so a leaf's max is just its own end.
     */
    private static <S extends Comparable<? super S>> S maxOf(S max, S newValue) {
        if (max == null) {
            return newValue;
        }
        if (newValue == null) {
            return max;
        }
        return max.compareTo(newValue) > 0 ? max : newValue;
    }

    private final void collectIntersecting(
        TreeMap.Entry<ComparableObject<T>, Integer> entry, int begin, int end, Collection<T> c
    ) {
        assert checkMaxValue(entry);
        ComparableObject<T> nodeKey = entry.getKey();
        // If every end in this subtree is at or below begin, nothing here can overlap the
        // half-open query [begin, end), so the subtree is skipped; for a query [10,20), a subtree
        // with max 8 is never entered.
        if (getMax(entry) > begin) {
            if (beginOf(nodeKey) < end && begin < endOf(nodeKey)) {
                c.add(nodeKey.getData());
            }
            if (entry.left != null) {
                collectIntersecting(entry.left, begin, end, c);
            }
            // only recurse right if this range begins at or before the search range end
            if (beginOf(nodeKey) <= end && entry.right != null) {
                collectIntersecting(entry.right, begin, end, c);
            }
        }
    }

    private final void collectContaining(TreeMap.Entry<ComparableObject<T>, Integer> entry, int index, Collection<T> c) {
        assert checkMaxValue(entry);
        // A subtree max at or below index means no interval here reaches past index.
        if (entry.getValue() > index) {
            ComparableObject<T> nodeKey = entry.getKey();    
            T data = nodeKey.getData();
            // Right descendants begin no earlier than this node, so they are searched only when
            // this node begins at or before index; the left side is always searched while the max
            // allows.
            if (getIntervalBeginIndex(data) <= index) {
                if (getIntervalEndIndex(data) > index) {
                    c.add(data);
                }
                if (entry.right != null) {
                    collectContaining(entry.right, index, c);
                }
            }
            if (entry.left != null) {
                collectContaining(entry.left, index, c);
            }
        }
    }

    /**
     * Returns a fresh mutable set, or an immutable empty set when the tree is empty.
     */
    public final Set<T> searchIntersects(int begin, int end) {
        if (!entries.isEmpty()) {
            HashSet<T> result = new HashSet<T>();
            collectIntersecting(entries.root, begin, end, result);
            return result;
        } else {
            return Collections.emptySet();
        }
    }

    public final Set<T> searchContains(int index) {
        if (!entries.isEmpty()) {
            HashSet<T> result = new HashSet<T>();
            collectContaining(entries.root, index, result);
            return result;
        } else {
            return Collections.emptySet();
        }
    }

    private final boolean checkMaxValue(TreeMap.Entry<ComparableObject<T>, Integer> n) {
        Integer max = n.getValue();
        Integer maxLeft = getMax(n.left);
        Integer maxRight = getMax(n.right);
        // True when the stored max equals the largest of the node's own end and its children's
        // maxima.
        return max.intValue() == maxOf(endOf(n.getKey()), maxOf(maxLeft, maxRight)).intValue();
    }

    private final void updateMaxToRoot(TreeMap.Entry<ComparableObject<T>, Integer> n) {
        while (n != null) {
            // Walks up to the root, recomputing each max from the node's end and its children;
            // each step relies on the children already holding correct values.
            n.setValue(maxOf(endOf(n.getKey()), maxOf(getMax(n.left), getMax(n.right))));
            assert checkMaxValue(n);
            n = n.parent;
        }
    }

    public final boolean contains(Object o) {
        return entries.containsKey(o);
    }

    public boolean remove(Object o) {
        try {
            // Calling the span accessors with the cast object lets a ClassCastException from them
            // make remove return false before the tree is touched.
            getIntervalBeginIndex((T) o);
            getIntervalEndIndex((T) o);
        } catch (ClassCastException e) {
            return false;
        }
        ComparableObject<T> key = ComparableObject.getInstance((T) o);
        TreeMap.Entry<ComparableObject<T>, Integer> entry = entries.getEntry(key);
        if (entry == null) {
            return false;
        }

        // Before unlinking, the entry's max drops its own end and the ancestors are recomputed, so
        // no max along the path still counts the removed interval.
        entry.setValue(maxOf(getMax(entry.left), getMax(entry.right)));

        updateMaxToRoot(entry.parent);
        entries.remove(key);
        return true;
    }

    public final boolean removeInterval(int begin, int end, T t) {
        return remove(ComparableObject.getInstance(t));
    }

    private final int beginOf(ComparableObject<T> range) {
        return getIntervalBeginIndex(range.getData());
    }

    private final int endOf(ComparableObject<T> range) {
        return getIntervalEndIndex(range.getData());
    }

    @Override
    protected abstract int getIntervalBeginIndex(T t);
    @Override
    protected abstract int getIntervalEndIndex(T t);

    public boolean add(T t) {
        return addItem(t);
    }

    private boolean addItem(T t) {
        ComparableObject<T> key = ComparableObject.getInstance(t);
        // An item that the comparator finds equal to one already stored is not added again.
        if (entries.containsKey(key)) {
            return false;
        }
        // The new node starts with its own end as its max; the walk from it upward then raises any
        // ancestor whose max is smaller.
        entries.put(key, endOf(key));
        updateMaxToRoot(entries.getEntry(key));
        return true;
    }

    /**
     * Set view over the map keys that unwraps each ComparableObject; iteration follows the
     * comparator's begin-then-end order, and its remove goes through the map's key iterator.
     */
    private final Set<T> itemSet = new AbstractSet<T>() {
        public Iterator<T> iterator() {
            final Iterator<ComparableObject<T>> keys = entries.keySet().iterator();
            return new Iterator<T>() {
                public boolean hasNext() { return keys.hasNext(); }
                public T next() { return keys.next().getData(); }
                public void remove() { keys.remove(); } 
            };
        }
        public int size() { return entries.size(); }
    };

    public final Iterator<T> iterator() {
        return itemSet.iterator();
    }

    /**
     * These Set methods delegate to itemSet, whose size and iterator come from the map.
     */
    public final int size() { return itemSet.size(); }
    public final boolean isEmpty() { return itemSet.isEmpty(); }
    public final Object[] toArray() { return itemSet.toArray(); }
    public final <T> T[] toArray(T[] a) { return itemSet.toArray(a); }
    public final boolean containsAll(Collection<?> c) { return itemSet.containsAll(c); }
    public final boolean addAll(Collection<? extends T> c) { return itemSet.addAll(c); }
    public final boolean retainAll(Collection<?> c) { return itemSet.retainAll(c); }
    public final boolean removeAll(Collection<?> c) { return itemSet.removeAll(c); }
    public final void clear() { itemSet.clear(); }
}
