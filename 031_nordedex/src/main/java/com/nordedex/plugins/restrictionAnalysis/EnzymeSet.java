package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A collection of unique restriction enzymes.
 */
public final class EnzymeSet extends TreeSet {
    /** The header for the list of enzymes */
    private final List header;

    /** Allows interested classes to find currently matching enzymes by restriction pattern. */
    private final Map enzymesByRestrictionPattern = new HashMap();

    /** The name of this collection */
    private final String name;

    /**
     * Returns the union of all the enzyme sets in {@code enzymeSets}.
     *
     * @param enzymeSets The enzyme sets to combine.
     * @return A new EnzymeSet that is the union of all enzyme sets in {@code enzymeSets}
     */
    public static EnzymeSet union(
            @SuppressWarnings("TypeMayBeWeakened") final List enzymeSets) {
        // The name lists each set in order, for example "Union of A, B". Enzymes found in several
        // sets appear once. An empty list gives "Union of " with no enzymes.
        StringBuilder name = new StringBuilder("Union of ");
        boolean isFirst = true;
        final Set result = new HashSet();
        for(Iterator it = enzymeSets.iterator(); it.hasNext();) {
            final EnzymeSet nextEnzymeSet = (EnzymeSet)it.next();
            if(isFirst) {
                isFirst = false;
            }
            else {
                name.append(", ");
            }
            name.append(nextEnzymeSet.getName());
            result.addAll(nextEnzymeSet);
        }
        return new EnzymeSet(name.toString(), result);
    }

    /**
     * Create an empty enzyme set with the specified {@code name}.
     *
     * @param name The name of the enzyme set. This must not be {@code null}.
     */
    public EnzymeSet(final String name) {
        this(name, Collections.emptyList());
    }

    /**
     * Create an enzyme set with initial contents {@code initialContents}.
     * @param name The name of the enzyme set. This must not be {@code null}.
     * @param initialContents The initial contents of the collection.
     */
    public EnzymeSet(final String name, final Collection initialContents) {
        this(name, Collections.emptyList(), initialContents);
    }

    /**
     * Create an enzyme set with initial contents {@code initialContents} and
     * the list of field headers {@code header}.
     *
     * @param name The name of the enzyme set. This must not be {@code null}.
     * @param header The field headers for this collection.
     * @param initialContents The initial contents of the collection.
     */
    public EnzymeSet(final String name,
                     final List header,
                     final Collection initialContents) {
        this.header = header;
        this.name = name;

        // Goes through the overriding addAll, so the pattern index is built. The map's field
        // initialiser has already run at this point.
        addAll(initialContents);
    }

    public String getName() { return name; }

    public String toString() {
        return "RestrictionEnzymeCollection[name='" + getName() + "',size=" + size() + ']';
    }

    public Set getRestrictionPatterns() {
        // A read-only view, so later additions and removals show through.
        return Collections.unmodifiableSet(enzymesByRestrictionPattern.keySet());
    }
    public List getEnzymesForPattern(RestrictionPattern restrictionPattern) {
        // An unknown pattern gives an empty list, never null.
        Set set = (Set)enzymesByRestrictionPattern.get(restrictionPattern);
        if(set == null) {
            set = Collections.emptySet();
        }
        final List result = new LinkedList(set);
        // Each call sorts a fresh list: palindromic enzymes come first, then compareEnzymes order.
        Collections.sort(result, new Comparator() {
            public int compareEnzymes(RestrictionEnzyme enzyme1, RestrictionEnzyme enzyme2) {
            	if(enzyme1.isPalindromic() ^ enzyme2.isPalindromic()) {
                    return enzyme1.isPalindromic() ? -1 : 1;
            	}
            	return enzyme1.compareEnzymes(enzyme2);
            }
            public int compare(final Object o1, final Object o2) {
                return compareEnzymes((RestrictionEnzyme)o1, (RestrictionEnzyme)o2);
            }
        });
        return result;
    }

    /**
     * Each pattern maps to a HashSet, so indexing the same enzyme twice has no effect.
     */
    private void indexEnzyme(RestrictionEnzyme enzyme) {
        final RestrictionPattern pattern = enzyme.getPattern();
        Set set = (Set)enzymesByRestrictionPattern.get(pattern);
        if(set == null) {
            set = new HashSet();
            enzymesByRestrictionPattern.put(pattern, set);
        }
        set.add(enzyme);
    }

    private void unindexEnzyme(RestrictionEnzyme enzyme) {
        final RestrictionPattern pattern = enzyme.getPattern();
        Set set = (Set)enzymesByRestrictionPattern.get(pattern);
        if(set != null) {
            set.remove(enzyme);
            // Empty sets are dropped so that getRestrictionPatterns lists only patterns that still
            // have enzymes.
            if(set.isEmpty()) {
                enzymesByRestrictionPattern.remove(pattern);
            }
        }
    }

    public boolean addEnzyme(RestrictionEnzyme enzyme) {
        boolean result = super.add(enzyme);
        if(result) {
            indexEnzyme(enzyme);
        }
        return result;
    }

    /**
     * TreeSet.addAll can fill an empty set from a SortedSet without calling add, so every element
     * of c is indexed here. Indexing an enzyme twice is harmless.
     */
    public boolean addAll(Collection c) {
        boolean result = super.addAll(c);
        if(result) {
            for(Iterator it = c.iterator(); it.hasNext();) {
                RestrictionEnzyme enzyme = (RestrictionEnzyme)it.next();
                indexEnzyme(enzyme);
            }
        }
        return result;
    }

    public void clear() {
        super.clear();
        enzymesByRestrictionPattern.clear();
    }

    public boolean remove(Object o) {
        boolean result = super.remove(o);
        if(result) {
            unindexEnzyme((RestrictionEnzyme)o);
        }
        return result;
    }

    public boolean removeAll(Collection c) {
        // Only RestrictionEnzyme elements are unindexed. Other objects in c cannot be in the
        // index.
        boolean result = super.removeAll(c);
        if(result) {
            for(Iterator it = c.iterator(); it.hasNext();) {
                Object o = it.next();
                if(o instanceof RestrictionEnzyme) {
                    unindexEnzyme((RestrictionEnzyme)o);
                }
            }
        }
        return result;
    }


    /**
     * Anything that is not a RestrictionEnzyme fails this cast.
     */
    public boolean add(Object o) {
        return addEnzyme((RestrictionEnzyme)o);
    }

}
