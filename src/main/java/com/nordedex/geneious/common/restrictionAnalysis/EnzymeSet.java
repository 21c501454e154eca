/*
 * Keeps restriction enzymes in a sorted set and, next to it, an index from each recognition
 * pattern to the enzymes of the set that share that pattern. The add, addAll, remove, removeAll
 * and clear overrides change both structures together, so the pattern queries and the isoschizomer
 * lists written by the REBASE export match the set's contents. Filtering builds new sets that
 * carry over the name and header. Two static sets are shared across the program: the enzyme
 * database that lookups by name search, and a custom set that imported enzymes are added to under
 * a lock.
 */
package com.nordedex.geneious.common.restrictionAnalysis;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A sorted set of restriction enzymes.
 *
 */
public final class EnzymeSet extends TreeSet<RestrictionEnzyme> {
    /**
     * Lines written verbatim before the enzyme records by exportAsRebase; empty for sets built
     * without one, such as unions.
     */
    private final List<String> header;
    /**
     * Pattern index kept in step by the mutating overrides; a pattern key is removed once its last
     * enzyme leaves, so getPatterns never lists a pattern with no enzyme.
     */
    private final Map<RestrictionPattern,Set<RestrictionEnzyme>> enzymesByRestrictionPattern = new HashMap<RestrictionPattern, Set<RestrictionEnzyme>>();
    private final String name;

    /**
     * Merges the sets into one with no duplicates and names it after them in list order, e.g. sets
     * "A" and "B" give "Union of A, B"; the headers are dropped. An empty list gives an empty set
     * named "Union of ".
     */
    public static EnzymeSet union(List<EnzymeSet> enzymeSets) {
        StringBuilder nameBuilder = new StringBuilder("Union of ");
        boolean isFirst = true;
        Set<RestrictionEnzyme> resultSet = new HashSet<RestrictionEnzyme>();
        for(EnzymeSet set : enzymeSets) {
            if(isFirst) isFirst = false;
            else nameBuilder.append(", ");
            nameBuilder.append(set.name());
            resultSet.addAll(set);
        }
        return new EnzymeSet(nameBuilder.toString(), resultSet);
    }


    /**
     * The enzyme database of the program: empty until the restriction analysis support supplies the
     * enzymes it has loaded with {@link #setAllEnzymes}.
     */
    private static volatile EnzymeSet allEnzymes = new EnzymeSet("All enzymes");

    /**
     * @return the enzyme of the enzyme database with this name, or null if it holds none.
     */
    public static RestrictionEnzyme getEnzymeByName(String name) {
        // Linear scan comparing names exactly, case included; the first match in sort order wins.
        // The enhanced for reads the volatile field once, so a concurrent setAllEnzymes does not
        // switch sets mid-scan.
        for (RestrictionEnzyme enzyme : allEnzymes) {
            if (enzyme.getName().equals(name)) {
                return enzyme;
            }
        }
        return null;
    }

    /**
     * Sets the enzyme database that {@link #getEnzymeByName} searches.
     */
    public static void setAllEnzymes(EnzymeSet enzymes) {
        allEnzymes = enzymes;
    }

    public EnzymeSet(String name) {
        this(name, Collections.<RestrictionEnzyme>emptyList());
    }

    public EnzymeSet(String name, Collection<RestrictionEnzyme> enzymes) {
        this(name, Collections.<String>emptyList(), enzymes);
    }

    /**
     * addAll runs after header and name are set and goes through the overriding addAll, which also
     * fills the pattern index. The header list is stored as given.
     */
    public EnzymeSet(String name, List<String> header, Collection<RestrictionEnzyme> enzymes) {
        super();
        this.header = header;
        this.name = name;
        addAll(enzymes);
    }

    /**
     * Writes the records to the file through the Writer overload, replacing any existing content,
     * then closes the writer.
     */
    public final void exportAsRebase(File rebaseFile) throws IOException {
        FileWriter writer = new FileWriter(rebaseFile);
        exportAsRebase(writer);
        writer.close();
    }

    public String name() {
        return name;
    }

    public EnzymeSet getPrototypes() {
        return subset(new Filter<RestrictionEnzyme>() {
            @Override
            boolean accepts(RestrictionEnzyme e) {
                return e.isPrototype();
            }
        });
    }

    public EnzymeSet getCommerciallyAvailable() {
        return subset(new Filter<RestrictionEnzyme>() {
            @Override
            boolean accepts(RestrictionEnzyme e) {
                return e.isCommerciallyAvailable();
            }
        });
    }

    public EnzymeSet getEnzymesWithEffectiveRecognitionSequenceLengthAtLeast(final int minimumLength) {
        return subset(new Filter<RestrictionEnzyme>() {
            @Override
            boolean accepts(RestrictionEnzyme e) {
                return e.restrictionPattern().effectiveLength() >= minimumLength;
            }
        });
    }

    /**
     * Keeps the enzymes the filter accepts, in this set's order, in a new set with the same
     * header. hasChanged stays true only while every enzyme is accepted, so " subset" is appended
     * only when at least one enzyme was left out; e.g. filtering "All" where 3 of 5 pass gives
     * "All subset". Filtering an empty set keeps its name.
     */
    public EnzymeSet subset(Filter<RestrictionEnzyme> filter) {
        boolean hasChanged = true;
        Collection<RestrictionEnzyme> newRestrictionEnzymes = new LinkedList<RestrictionEnzyme>();
        for(RestrictionEnzyme re : this) {
            boolean isPrototype = filter.accepts(re);
            hasChanged &= isPrototype;
            if(isPrototype) {
                newRestrictionEnzymes.add(re);
            }
        }
        return new EnzymeSet(name + (hasChanged ? "" : " subset"), header, newRestrictionEnzymes);
    }

    /**
     * Writes each header line, then one record per enzyme in sort order: <1> name, <2>
     * comma-separated isoschizomers from this set, prototypes first, <3> recognition descriptor,
     * <4> methylation site, <5> organism, <6> source, <7> commercial availability, <8> references,
     * then a blank line. The writer is not closed here, so the caller keeps ownership of it.
     */
    public void exportAsRebase(Writer writer) throws IOException {
        PrintWriter printWriter = new PrintWriter(writer);

        for(String headerLine : header) {
            printWriter.println(headerLine);
        }

        for(RestrictionEnzyme re : this) {
            printWriter.println("<1>" + re.getName());
            // Only enzymes in this set with the same pattern count; an enzyme alone with its
            // pattern gets an empty <2> line.
            List<RestrictionEnzyme> isoschizomers = getIsoschizomers(re);
            printWriter.print("<2>");
            boolean isFirst = true;
            for(RestrictionEnzyme isoschizomer : isoschizomers) {
                if(isFirst) isFirst = false;
                else printWriter.print(",");
                printWriter.print(isoschizomer.getName());
            }
            printWriter.println();
            printWriter.println("<3>" + re.rebaseDescriptor());
            printWriter.println("<4>" + re.methylationSiteDescriptor());
            printWriter.println("<5>" + re.getOrganism());
            printWriter.println("<6>" + re.getSource());
            printWriter.println("<7>" + re.getCommercialAvailability());
            printWriter.print("<8>");
            List<String> references = re.references();
            // The first reference shares the <8> line and each further one gets its own line; with
            // no references <8> stands alone on its line.
            if(references.isEmpty()) {
                printWriter.println();
            }
            else {
                for(String ref : references) {
                    printWriter.println(ref);
                }
            }
            // Blank line ending the record.
            printWriter.println();
        }
    }

    public String toString() {
        return "RestrictionEnzymeCollection[name='" + name() + "',size=" + size() + "]";
    }

    public String getListOfAllEnzymeNamesAsString() {
        return getListOfAllEnzymeNamesAsString(this);
    }

    /**
     * Sorts a copy by the enzymes' natural order and joins the names with "," and no spaces; an
     * empty collection gives "".
     */
    public static String getListOfAllEnzymeNamesAsString(Collection<RestrictionEnzyme> res) {
        List<RestrictionEnzyme> sortedEnzymes = new LinkedList<RestrictionEnzyme>(res);
        Collections.sort(sortedEnzymes);
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for(RestrictionEnzyme enz : sortedEnzymes) {
            if(isFirst) isFirst = false;
            else builder.append(",");
            builder.append(enz.getName());
        }
        return builder.toString();
    }

    /**
     * Read-only view of the index keys, so it follows later changes to this set.
     */
    public Set<RestrictionPattern> getPatterns() {
        return Collections.unmodifiableSet(enzymesByRestrictionPattern.keySet());
    }

    /** returns the list of all enzymes and their isoschizomers that recognise the given restriction pattern */
    public List<RestrictionEnzyme> getEnzymesForPattern(RestrictionPattern restrictionPattern) {
        // An unknown pattern yields an empty list rather than null.
        Set<RestrictionEnzyme> enzymes = enzymesByRestrictionPattern.get(restrictionPattern);
        if(enzymes == null) {
            enzymes = Collections.emptySet();
        }
        List<RestrictionEnzyme> result = new LinkedList<RestrictionEnzyme>(enzymes);
        // Prototypes sort before non-prototypes; within each group the enzymes' natural order
        // applies. The result is a new mutable list, which getIsoschizomers relies on.
        Collections.sort(result, new Comparator<RestrictionEnzyme>() {
            public int compare(RestrictionEnzyme o1, RestrictionEnzyme o2) {
                if(o1.isPrototype() ^ o2.isPrototype()) {
                    return o1.isPrototype() ? -1 : 1;
                }
                return o1.compareTo(o2);
            }
        });
        return result;
    }

    /** returns the list of all isoschizomers */
    public List<RestrictionEnzyme> getIsoschizomers(RestrictionEnzyme enzyme) {
        List<RestrictionEnzyme> enzymes = getEnzymesForPattern(enzyme.restrictionPattern());
        // Removes the enzyme itself from the copied list; if the enzyme is not in this set, the
        // list holds every member with its pattern.
        enzymes.remove(enzyme);
        return enzymes;
    }

    /**
     * Accepts exactly the enzymes this set contains at the moment accepts is called, so later
     * changes to this set change the filter's answers.
     */
    public Filter<RestrictionEnzyme> asFilter() {
        return new Filter<RestrictionEnzyme>() {
            @Override
            boolean accepts(RestrictionEnzyme enzyme) {
                return EnzymeSet.this.contains(enzyme);
            }
        };
    }

    /**
     * Copies the map but wraps each inner set read-only without copying, so the inner sets still
     * follow later changes to this set while the returned map's keys do not.
     */
    public Map<RestrictionPattern,Set<RestrictionEnzyme>> byRestrictionPattern() {
        Map<RestrictionPattern,Set<RestrictionEnzyme>> result = new HashMap<RestrictionPattern, Set<RestrictionEnzyme>>();
        for(Map.Entry<RestrictionPattern,Set<RestrictionEnzyme>> entry : enzymesByRestrictionPattern.entrySet()) {
            result.put(entry.getKey(), Collections.unmodifiableSet(entry.getValue())); 
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Creates the pattern's bucket on first use; adding an enzyme already in its bucket changes
     * nothing.
     */
    private void saveEnzymeByRestrictionPattern(RestrictionEnzyme re) {
        RestrictionPattern key = re.restrictionPattern();
        Set<RestrictionEnzyme> value = enzymesByRestrictionPattern.get(key);
        if(value == null) {
            value = new HashSet<RestrictionEnzyme>();
            enzymesByRestrictionPattern.put(key, value);
        }
        value.add(re);
    }

    /**
     * Drops the bucket once it is empty so getPatterns lists only patterns with enzymes; with no
     * bucket there is nothing to do.
     */
    private void deleteEnzymeByRestrictionPattern(RestrictionEnzyme re) {
        RestrictionPattern key = re.restrictionPattern();
        Set<RestrictionEnzyme> value = enzymesByRestrictionPattern.get(key);
        if(value != null) {
            value.remove(re);
            if(value.isEmpty()) {
                enzymesByRestrictionPattern.remove(key);
            }
        }
    }

    @Override
    public boolean add(RestrictionEnzyme re) {
        // The index is touched only when the sorted set actually took the enzyme, so a duplicate
        // leaves it as it is.
        boolean hasChanged = super.add(re);
        if(hasChanged) {
            saveEnzymeByRestrictionPattern(re);
        }
        return hasChanged;
    }

    @Override
    public boolean addAll(Collection<? extends RestrictionEnzyme> c) {
        // Once anything was added, every element of c is indexed, including ones already present;
        // the buckets are sets, so repeats have no effect.
        boolean hasChanged = super.addAll(c);
        if(hasChanged) {
            for(RestrictionEnzyme re : c) {
                saveEnzymeByRestrictionPattern(re);
            }
        }
        return hasChanged;
    }

    @Override
    public void clear() {
        // Empties both structures so they stay in step.
        super.clear();
        enzymesByRestrictionPattern.clear();
    }

    @Override
    public boolean remove(Object obj) {
        // Only after a successful removal is obj cast and its pattern bucket updated.
        boolean hasChanged = super.remove(obj);
        if(hasChanged) {
            deleteEnzymeByRestrictionPattern((RestrictionEnzyme)obj);
        }
        return hasChanged;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        // Elements of c that are not enzymes are skipped when updating the index.
        boolean hasChanged = super.removeAll(c);
        if(hasChanged) {
            for(Object obj : c) {
                if(obj instanceof RestrictionEnzyme) {
                    deleteEnzymeByRestrictionPattern((RestrictionEnzyme)obj);
                }
            }
        }
        return hasChanged;
    }

    /**
     * Process-wide set; getCustomVNTISet hands out this same instance.
     */
    private static final EnzymeSet customVNTISet = new EnzymeSet("Custom Vector NTI enzymes");

    /** @return the set that collects the enzymes imported from Vector NTI databases */
    public static EnzymeSet getCustomVNTISet() {
        return customVNTISet;
    }

    /** Adds the enzymes to {@link #getCustomVNTISet()}. */
    public static void addEnzymesToCustomVNTISet(List<RestrictionEnzyme> enzymes) {
        // Additions lock on the set itself, so concurrent callers add one batch at a time; readers
        // wanting the same guarantee must synchronize on the returned set too.
        synchronized (customVNTISet) {
            customVNTISet.addAll(enzymes);
        }
    }
}
