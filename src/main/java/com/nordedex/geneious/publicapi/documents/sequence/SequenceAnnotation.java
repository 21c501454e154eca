package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Wrapper class containing sequence annotation information.
 * Any single sequence annotation can consist of any number of intervals and qualifiers.
 * Intervals can be added with the addInterval() method, or in the constructor. Convenience creation
 * methods are also provided. A SequenceAnnotation can be named.
 * <p/>
 * Each annotation has a type. The type should
 * be one of the types defined below, and should never be empty or null.
 */
public final class SequenceAnnotation implements XMLSerializable {

    public static final String
            TYPE_ORF = "ORF",
            TYPE_CDS = "CDS",
            TYPE_GENE = "gene",
            TYPE_EXTRACTED_REGION = "extracted region",
            TYPE_TRANSLATED_REGION = "translated region",
            TYPE_ORIGIN = "origin",
            TYPE_UTR_5 = "5'UTR",
            TYPE_UTR_3 = "3'UTR",
            TYPE_PRIMER_BIND = "primer_bind",
            TYPE_PRIMER_BIND_REVERSE = "primer_bind_reverse",
            TYPE_PEPTIDE = "peptide",
            TYPE_MISC_FEATURE = "misc_feature",
            TYPE_SOURCE = "source",
            TYPE_EXON = "exon",
            TYPE_INTRON = "intron",
            TYPE_DNA_PROBE = "DNA probe bind",
            TYPE_RESTRICTION_SITE = "restriction site",
            TYPE_MOTIF = "motif",
            TYPE_TRIMMED = "trimmed",
            TYPE_HELIX = "helix",
            TYPE_STRAND = "strand",
            TYPE_TURN = "turn",
            TYPE_COIL = "coil",
            TYPE_VECTOR_SEGMENT_OF_SUSPECT_ORIGIN = "vector_suspect",
            TYPE_VECTOR_WEAK = "vector_weak",
            TYPE_VECTOR_MODERATE = "vector_moderate",
            TYPE_VECTOR_STRONG = "vector_strong",
            TYPE_POLYLINKER = "polylinker",
            TYPE_DISULFIDE_BOND = "disulfide bond",
            TYPE_ORIGIN_OF_REPLICATION = "rep_origin",
            TYPE_TERMINATOR = "terminator",
            TYPE_SIGNAL_PEPTIDE = "sig_peptide",
            TYPE_MATURE_PEPTIDE = "mat_peptide",
            TYPE_PROMOTER = "promoter",
            TYPE_SITE = "site",
            TYPE_LONG_TERMINAL_REPEAT = "LTR",
            TYPE_REPEAT_REGION = "repeat_region",
            TYPE_REPEAT_UNIT = "repeat_unit",
            TYPE_MISC_DIFFERENCE = "misc_difference",
            TYPE_CONFLICT = "conflict",
            TYPE_POLYA_SIGNAL = "polyA_signal",
            TYPE_POLYA_SITE = "polyA_site",
            TYPE_PROTEIN_BIND = "protein_bind",
            TYPE_DOMAIN = "domain",
            TYPE_TRANSMEMBRANE = "transmembrane region",
            TYPE_COILED_COIL = "coiled-coil region",
            TYPE_POLYMORPHISM = "Polymorphism",
            TYPE_CHAIN = "chain";
    public static final String
            TYPE_MRNA = "mRNA",
            TYPE_TMRNA = "tmRNA",
            TYPE_TRNA = "tRNA",
            TYPE_RRNA = "rRNA",
            TYPE_MISC_RNA = "misc_RNA",
            TYPE_NCRNA = "ncRNA",
            TYPE_PRECURSOR_RNA = "precursor_RNA";
    public static final String
            TYPE_CONCATENATED_SEQUENCE = "Concatenated sequence",
            TYPE_EXCLUDED_REGION = "Excluded Region",
            TYPE_OVERHANG = "overhang",
            TYPE_LIGATION = "ligation";
	public static final String TYPE_EDITING_HISTORY_INSERTION = "Editing History Insertion", TYPE_EDITING_HISTORY_REPLACEMENT = "Editing History Replacement", TYPE_EDITING_HISTORY_DELETION = "Editing History Deletion";
    @Deprecated
    public static final String TYPE_LOW_QUALITY = "low quality";
    /** Not interpreted by this class */
    public static final String
            KEY_CREATED_BY = "created by",
            KEY_MODIFIED_BY = "modified by",
            KEY_ANNOTATION_GROUP = "annotation group";


    /**
     * Invariant: extraIntervals is null rather than empty, and is non-null only while
     * firstInterval is set. addInterval and removeInterval keep this, and getIntervals relies on
     * it by returning an empty list as soon as firstInterval is null.
     */
    private SequenceAnnotationInterval firstInterval;
    //the first interval is held on its own; any further ones go in extraIntervals
    public List<SequenceAnnotationInterval> getIntervals() {
        // The empty and singleton lists are immutable and the longer list is a fresh copy. Either
        // way, callers can never change the annotation's intervals through the result.
        if(firstInterval == null) {
            return Collections.emptyList();
        }
        if(extraIntervals == null) {
            return Collections.singletonList(firstInterval);
        }
        List<SequenceAnnotationInterval> list = new ArrayList<SequenceAnnotationInterval>(extraIntervals.size()+1);
        list.add(firstInterval);
        list.addAll(extraIntervals);
        return list;
    }

    /**
     * The first interval, for annotations that have a single interval; null when there is none.
     */
    public SequenceAnnotationInterval getInterval() {
        return firstInterval;
    }

    public int getNumberOfIntervals() {
        return firstInterval == null ? 0 : extraIntervals == null ? 1 : extraIntervals.size() + 1;
    }

    /**
     * @param index 0 for the first interval
     */
    public SequenceAnnotationInterval getInterval(int index) {
        if (index == 0 && firstInterval != null) {
            return firstInterval;
        }
        if (index < 0 || extraIntervals == null || index > extraIntervals.size()) {
            throw new IndexOutOfBoundsException("interval " + index + " of " + getNumberOfIntervals());
        }
        return extraIntervals.get(index - 1);
    }

    /**
     * Editing-history annotations ("Editing History Insertion", "... Deletion", "... Replacement") record
     * the edits made to a sequence.
     */
    public static boolean isEditingAnnotationType(String type) {
        return type.startsWith("Editing History");
    }

    /**
     * Types that the program maintains itself (editing history) and that the user may not create or edit.
     */
    public static boolean isReadOnlyAnnotationType(String type) {
        return isEditingAnnotationType(type);
    }

    /**
     * The same invariant holds for qualifiers: extraQualifiers is null rather than empty, and
     * exists only while firstQualifier is set.
     */
    private SequenceAnnotationQualifier firstQualifier;
    public List<SequenceAnnotationQualifier> getQualifiers() {
        if(firstQualifier == null) {
            return Collections.emptyList();
        }
        if(extraQualifiers == null) {
            return Collections.singletonList(firstQualifier);
        }
        List<SequenceAnnotationQualifier> list = new ArrayList<SequenceAnnotationQualifier>();
        list.add(firstQualifier);
        list.addAll(extraQualifiers);
        return list;
    }
    private String name, type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Annotation types starting with "invisible_" are kept with the sequence but not shown to the user.
     *
     * @param type an annotation type
     * @return true if annotations of this type are hidden from the user
     */
    public static boolean isInvisibleAnnotationType(String type) {
        return type.startsWith("invisible_");
    }

    public void setType(String type) {
        this.type = intern(type);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof SequenceAnnotation)) {
            return false;
        }
        SequenceAnnotation other = (SequenceAnnotation)o;
        return other.getName().equals(getName()) && other.getType().equals(getType()) &&
                other.getIntervals().equals(getIntervals()) && other.getQualifiers().equals(getQualifiers());
    }

    @Override
    public int hashCode() {
        // This folds in the same fields that equals compares, in list order, multiplying by 37 at
        // each step. Equal annotations therefore hash alike, and reordering intervals or
        // qualifiers changes the hash.
        int hash = 23;
        if(firstInterval != null) {
            hash = hash * 37 + firstInterval.hashCode();
        }
        if(extraIntervals != null) {
            for(SequenceAnnotationInterval interval : extraIntervals) {
                hash = hash * 37 + interval.hashCode();
            }
        }
        if(firstQualifier != null) {
            hash = hash * 37 + firstQualifier.hashCode();
        }
        if(extraQualifiers != null) {
            for(SequenceAnnotationQualifier qualifier : extraQualifiers) {
                hash = hash * 37 + qualifier.hashCode();
            }
        }

        if (name != null) {
          hash = hash * 37 + name.hashCode();
        }
        if (type != null) {
          hash = hash * 37 + type.hashCode();
        }
        return hash;
    }

    /**
     * Create a trimmed annotation. The two indices may be given in either order;
     * the interval is sorted and its {@link SequenceAnnotationInterval.Direction} is
     * {@link SequenceAnnotationInterval.Direction#none}.
     *
     * @param minimumIndex one end of the trimmed region.
     * @param maximumIndex the other end of the trimmed region.
     * @return a new SequenceAnnotation named "Trimmed" of type trimmed ranging from
     * <code>minimumIndex</code> to <code>maximumIndex</code>, with {@link SequenceAnnotationInterval.Direction} of
     *         <code>none</code>.
     */
    public static SequenceAnnotation createTrimAnnotation(int minimumIndex, int maximumIndex) {
        // Sorting the ends lets callers pass them in either order. For example, (10, 3) gives the
        // interval 3 to 10.
        return new SequenceAnnotation("Trimmed", TYPE_TRIMMED, new SequenceAnnotationInterval(Math.min(minimumIndex, maximumIndex), Math.max(minimumIndex, maximumIndex), SequenceAnnotationInterval.Direction.none));
    }

    /**
     * Create a SequenceAnnotation with the specified name and type and no intervals.
     *
     * @param name the name for the new annotation.
     * @param type the type for the new annotation.
     */
    public SequenceAnnotation(String name, String type) {
        this(name, type, new SequenceAnnotationInterval[0]);
    }


    /**
     * Create a SequenceAnnotation with the specified name, type and intervals.
     * <br>
     * You can always add more intervals or qualifiers later.
     *
     * @param name      the name for the new annotation.
     * @param type      the type for the new annotation.
     * @param intervals The intervals which make up the annotation.
     */
    public SequenceAnnotation(String name, String type, SequenceAnnotationInterval... intervals) {
        // Both values are checked before either is set, so the message can report the two of them
        // together.
        if(name == null || type == null) {
            throw new NullPointerException("Expected non-null annotation name and type, got type = '" + type + "', name='" + name + "'");
        }
        setName(name);
        setType(type);
        for (SequenceAnnotationInterval interval : intervals) {
            addInterval(interval);
        }
    }

    /**
     * Creates a SequenceAnnotation from an Element object acquired from toXML().
     *
     * @param annotationXML the Element made by a call to toXML.
     */
    public SequenceAnnotation(Element annotationXML) throws XMLSerializationException {
        fromXML(annotationXML);
    }

    /**
     * Creates a copy of an annotation.
     *
     * @param sequenceAnnotation the annotation to copy
     */
    public SequenceAnnotation(SequenceAnnotation sequenceAnnotation) {
        this(sequenceAnnotation, 0);
    }

    /**
     * Creates a copy of the annotation with its intervals offset by the specified startOffset.
     * @param sequenceAnnotation The SequenceAnnotation to offset
     * @param startOffset The offset to apply to the locations of the annotation
     */
    public SequenceAnnotation(SequenceAnnotation sequenceAnnotation, int startOffset) {
        // The qualifier objects themselves are added to the copy. Only the intervals are rebuilt,
        // each one shifted by startOffset through offsetBy.
        setName(sequenceAnnotation.getName());
        setType(sequenceAnnotation.getType());
        addQualifiers(sequenceAnnotation.getQualifiers());
        for(SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
            addInterval(interval.offsetBy(startOffset));
        }
    }

    /**
     * Each element is copied with no offset, and the result is a new list in the same order. A
     * null element fails in the copy constructor.
     */
    public static List<SequenceAnnotation> copyOf(List<SequenceAnnotation> sequenceAnnotations) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
            result.add(new SequenceAnnotation(sequenceAnnotation));
        }
        return result;
    }

    private List<SequenceAnnotationInterval> extraIntervals = null;
    /**
     * Add an interval to the annotation.
     *
     * @param fromIndex The start index for the new interval.
     * @param toIndex   The to index for the new interval.
     */
    public void addInterval(int fromIndex, int toIndex) {
        addInterval(new SequenceAnnotationInterval(fromIndex, toIndex));
    }

    /**
     * Add an interval with the given direction to the annotation.
     *
     * @param fromIndex from index
     * @param toIndex   to index
     * @param direction direction for the interval
     */
    public void addInterval(int fromIndex, int toIndex, SequenceAnnotationInterval.Direction direction) {
        addInterval(new SequenceAnnotationInterval(fromIndex, toIndex, direction));
    }

    /**
     * Add an interval to the annotation.
     *
     * @param region the region to add.
     */
    public void addInterval(SequenceAnnotationInterval region) {
        // Null is rejected here so the stored intervals never hold null. getIntervals, toXML and
        // the writers call methods on every element.
        if(region == null) {
            throw new IllegalArgumentException("Interval must not be null");
        }
        if(firstInterval == null) {
            firstInterval = region;
        }
        else {
            if(extraIntervals == null) {
                extraIntervals = new ArrayList<SequenceAnnotationInterval>();
            }
            extraIntervals.add(region);
        }
    }

    /**
     * Replaces all intervals of this annotation with the given ones, in order.
     *
     * @param intervals the new intervals
     */
    public void setIntervals(List<SequenceAnnotationInterval> intervals) {
        firstInterval = null;
        extraIntervals = null;
        addIntervals(intervals);
    }

    public void addIntervals(Collection<SequenceAnnotationInterval> intervals) {
        for(SequenceAnnotationInterval interval : intervals) {
            addInterval(interval);
        }
    }

    /**
     * Removes an interval from this annotation. Does nothing if the annotation does not have this specific interval.
     *
     * @param region the region to remove.
     */
    public void removeInterval(SequenceAnnotationInterval region) {
        if(region == null) {
            return;
        }
        // When the first interval goes, the first extra is promoted to keep the invariant. Removal
        // goes by equals and takes out one matching interval only, even if an equal one appears
        // again.
        if(region.equals(firstInterval)) {
            firstInterval = null;
            if(extraIntervals != null) {
                firstInterval = extraIntervals.remove(0);
                if(extraIntervals.isEmpty()) {
                    extraIntervals = null;
                }
            }
        }
        else if(extraIntervals != null) {
            extraIntervals.remove(region);
            if(extraIntervals.isEmpty()) {
                extraIntervals = null;
            }
        }
    }

    /**
     *
     * @return a copy of this annotation with an identical name and type and qualifiers, but without any intervals
     */
    /**
     * The annotation moved for the insertion of length residues before residue index (1-based): intervals
     * after the insertion shift right, an interval that spans it grows. Returns this annotation when nothing
     * moves, else a changed copy; never null.
     *
     * @param sequenceIsCircular true on a circular sequence (an interval may then run past sequenceLength)
     * @param sequenceLength the length of the sequence before the insertion
     */
    public SequenceAnnotation getAnnotationAdjustedForInsertion(int index, int length, boolean sequenceIsCircular, int sequenceLength) {
        List<SequenceAnnotationInterval> adjusted = new ArrayList<SequenceAnnotationInterval>();
        boolean changed = false;
        for (SequenceAnnotationInterval interval : getIntervals()) {
            int min = interval.getMinimumIndex();
            int max = interval.getMaximumIndex();
            if (min >= index) {
                min += length;
                max += length;
            } else if (max >= index || (sequenceIsCircular && max > sequenceLength && max - sequenceLength >= index)) {
                max += length;
            }
            changed |= min != interval.getMinimumIndex() || max != interval.getMaximumIndex();
            adjusted.add(withBounds(interval, min, max));
        }
        return changed ? copyWithIntervals(adjusted) : this;
    }

    /**
     * The annotation moved for the deletion of deletionLength residues starting at residue index (1-based).
     * Intervals lying wholly in the deleted region are dropped; returns null when none remain, this
     * annotation when nothing moves, else a changed copy.
     *
     * @param sequence the sequence before the deletion
     */
    public SequenceAnnotation getAnnotationAdjustedForDeletion(int index, CharSequence sequence, int deletionLength) {
        int last = index + deletionLength - 1;
        List<SequenceAnnotationInterval> adjusted = new ArrayList<SequenceAnnotationInterval>();
        boolean changed = false;
        for (SequenceAnnotationInterval interval : getIntervals()) {
            int min = interval.getMinimumIndex();
            int max = interval.getMaximumIndex();
            if (min >= index && max <= last && deletionLength > 0) {
                changed = true;
                continue;
            }
            int newMin = min > last ? min - deletionLength : Math.min(min, index);
            int newMax = max > last ? max - deletionLength : Math.min(max, index - 1);
            changed |= newMin != min || newMax != max;
            adjusted.add(withBounds(interval, newMin, newMax));
        }
        if (adjusted.isEmpty() && getNumberOfIntervals() > 0) {
            return null;
        }
        return changed ? copyWithIntervals(adjusted) : this;
    }

    /**
     * The annotation moved for replacing residues deletionStart..deletionEnd (1-based, inclusive) by
     * insertedRegionLength new residues. An interval lying wholly in the replaced region then covers the
     * inserted residues; returns null when the replaced region held the whole annotation and nothing was
     * inserted.
     */
    public SequenceAnnotation getAnnotationAdjustedForReplacement(int deletionStart, int deletionEnd, int insertedRegionLength) {
        int deletedLength = deletionEnd - deletionStart + 1;
        int delta = insertedRegionLength - deletedLength;
        List<SequenceAnnotationInterval> adjusted = new ArrayList<SequenceAnnotationInterval>();
        boolean changed = false;
        for (SequenceAnnotationInterval interval : getIntervals()) {
            int min = interval.getMinimumIndex();
            int max = interval.getMaximumIndex();
            int newMin = min > deletionEnd ? min + delta : min;
            int newMax = max >= deletionEnd ? max + delta : Math.min(max, deletionStart + insertedRegionLength - 1);
            if (min >= deletionStart && min <= deletionEnd) {
                newMin = deletionStart;
            }
            if (newMax < newMin) {
                changed = true;
                continue;
            }
            changed |= newMin != min || newMax != max;
            adjusted.add(withBounds(interval, newMin, newMax));
        }
        if (adjusted.isEmpty() && getNumberOfIntervals() > 0) {
            return null;
        }
        return changed ? copyWithIntervals(adjusted) : this;
    }

    private static SequenceAnnotationInterval withBounds(SequenceAnnotationInterval interval, int min, int max) {
        if (min == interval.getMinimumIndex() && max == interval.getMaximumIndex()) {
            return interval;
        }
        return new SequenceAnnotationInterval(min, max, interval.getDirection(),
                interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
    }

    private SequenceAnnotation copyWithIntervals(List<SequenceAnnotationInterval> intervals) {
        SequenceAnnotation copy = copyWithoutIntervals();
        copy.addIntervals(intervals);
        return copy;
    }

    public SequenceAnnotation copyWithoutIntervals() {
        SequenceAnnotation toReturn = new SequenceAnnotation(name, type);
        toReturn.addQualifiers(getQualifiers());
        return toReturn;
    }

    private List<SequenceAnnotationQualifier> extraQualifiers = null;

    /**
     * Add a qualifier to the annotation.
     *
     * @param name  the name of the new qualifier.
     * @param value the value of the new qualifier.
     */
    public void addQualifier(String name, String value) {
        addQualifier(new SequenceAnnotationQualifier(name, value));
    }

    /**
     * Adds the qualifier, overriding any others in the annotation which have the same name.
     * If you are expecting multiple qualifiers with the same name, you will want addQualifier instead.
     *
     * @param name  the name of the qualifier.
     * @param value the value of the qualifier.
     */
    public void setQualifier(String name, String value) {
        if (name == null) {
            throw new NullPointerException("name cannot be null");
        }
        // Same-named extras are removed before the first qualifier is checked. That way, if the
        // first qualifier also matches, the extra promoted into its place is one with a different
        // name and cannot survive the purge.
        if(extraQualifiers != null) {
            for(SequenceAnnotationQualifier qualifier : new ArrayList<SequenceAnnotationQualifier>(extraQualifiers)) { //copy list so as not to break iterator in foreach
                if(qualifier.getName().equals(name)) {
                    extraQualifiers.remove(qualifier);
                }
            }
            if(extraQualifiers.isEmpty()) {
                extraQualifiers = null;
            }
        }
        if(firstQualifier != null && name.equals(firstQualifier.getName())) {
            firstQualifier = null;
            if(extraQualifiers != null) {
                firstQualifier = extraQualifiers.remove(0);
                if(extraQualifiers.isEmpty()) {
                    extraQualifiers = null;
                }
            }
        }
        // The new qualifier is appended last, or becomes the first if none remain. Its position
        // can therefore differ from that of the qualifier it replaced.
        addQualifier(name, value);
    }

    /**
     * Returns the value of the first qualifier with the given name or the empty string if no such qualifier exists.
     * If you are expecting multiple qualifiers with the same name, you will want getQualifiers instead.
     *
     * @param name the qualifier name to look up.
     * @return the value of the first qualifier with the given name or the empty string if no such qualifier exists.
     */
    public String getQualifierValue(String name) {
        // A null name fails as soon as there is a qualifier to compare against. The empty string
        // returned here is also the result for a qualifier whose value is empty, so on its own it
        // does not show that the qualifier is absent.
        if(firstQualifier != null && name.equals(firstQualifier.getName())) {
            return firstQualifier.getValue();
        }
        if(extraQualifiers != null) {
            for(int i=0; i < extraQualifiers.size(); i++) {
                SequenceAnnotationQualifier qualifier = extraQualifiers.get(i);
                if(name.equals(qualifier.getName())) {
                    return qualifier.getValue();
                }
            }
        }
        return "";
    }

    /**
     * @return the reading frame start given by this annotation's codon_start qualifier (1, 2 or 3),
     * or -1 if it has none or the value is not a number
     */
    public int getCodonStart() {
        String value = getQualifierValue("codon_start");
        if (value.isEmpty()) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Add a pre-created qualifier to this annotation.
     *
     * @param q SequenceAnnotationQualifier to add
     */
    public void addQualifier(SequenceAnnotationQualifier q) {
        if(q == null) {
            throw new NullPointerException("Qualifier must not be null");
        }
        if(firstQualifier == null) {
            firstQualifier = q;
        }
        else {
            if(extraQualifiers == null) {
                extraQualifiers = new ArrayList<SequenceAnnotationQualifier>();
            }
            extraQualifiers.add(q);
        }
    }

    /**
     * Adds all of the qualifiers (in order) from <code>qualifiers</code> to the annotation.
     *
     * @param qualifiers the qualifiers to add
     */
    public void addQualifiers(Collection<SequenceAnnotationQualifier> qualifiers) {
        for(SequenceAnnotationQualifier q : qualifiers) {
            addQualifier(q);
        }
    }

    /**
     * Removes a qualifier from this annotation. Does nothing if the annotation does not have this specific qualifier.
     *
     * @param q qualifier to remove
     */
    /**
     * @return true if this annotation marks where a primer binds, forward or reverse
     */
    public boolean isPrimer() {
        return TYPE_PRIMER_BIND.equals(getType()) || TYPE_PRIMER_BIND_REVERSE.equals(getType());
    }

    /**
     * Removes every qualifier with this name.
     */
    public void removeQualifier(String name) {
        for (SequenceAnnotationQualifier q : getQualifiers()) {
            if (q.getName().equals(name)) {
                removeQualifier(q);
            }
        }
    }

    public void removeQualifier(SequenceAnnotationQualifier q) {
        if(q == null) {
            return;
        }
         if(q.equals(firstQualifier)) {
            firstQualifier = null;
            if(extraQualifiers != null) {
                firstQualifier = extraQualifiers.remove(0);
                if(extraQualifiers.isEmpty()) {
                    extraQualifiers = null;
                }
            }
        }
        if(extraQualifiers != null) {
            extraQualifiers.remove(q);
            if(extraQualifiers.isEmpty()) {
                extraQualifiers = null;
            }
        }
    }

    public void setQualifiers(List<SequenceAnnotationQualifier> qualifiers) {
        // The old qualifiers are cleared before the argument is checked. A null list, or a null
        // element part way through, therefore leaves the annotation without its old qualifiers.
        firstQualifier = null;
        extraQualifiers = null;
        if(qualifiers == null) {
            throw new NullPointerException("Cannot set null qualifiers");
        }
        // With more than one qualifier, the extras list is sized up front to hold all but the
        // first.
        if(qualifiers.size()>1) {
            extraQualifiers = new ArrayList<SequenceAnnotationQualifier>(qualifiers.size()-1);
        }
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if (qualifier == null) {
                throw new NullPointerException("Cannot set a null qualifier: " + Arrays.toString(qualifiers.toArray()));
            }
            addQualifier(qualifier);
        }
    }

    private static void addTextChild(Element parent, String childName, String value) {
        Element child = new Element(childName);
        child.setText(value);
        parent.addContent(child);
    }

    /**
     * Integer.parseInt accepts no surrounding whitespace and no decimal point, so text such as "
     * 5" or "5.0" also yields the default.
     */
    private static int getIntChild(Element parent, String childName, int defaultIfMissingOrNotParsable) {
        String text = parent.getChildText(childName);
        if (text == null) {
            return defaultIfMissingOrNotParsable;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignore) {
        }
        return defaultIfMissingOrNotParsable;
    }


    /**
     * Method required to write out SequenceAnnotation into a XML Element.
     *
     * @return An Element representing the SequenceAnnotation.
     */
    public Element toXML() {
        Element annotation = new Element("annotation");
        Element intervals = new Element("intervals");
        Element qualifiers = new Element("qualifiers");
        // The name is stored under "description", which fromXML reads back as the name.
        addTextChild(annotation, "description", getName());
        addTextChild(annotation, "type", getType());
        annotation.addContent(intervals);
        annotation.addContent(qualifiers);
        for (SequenceAnnotationInterval interval : getIntervals()) {
            Element child = new Element("interval");
            addTextChild(child, "minimumIndex", "" + interval.getMinimumIndex());
            addTextChild(child, "maximumIndex", "" + interval.getMaximumIndex());
            addTextChild(child, "direction", interval.getDirection().toString());
            // Truncation flags are written as attributes only when true, and the adjustments only
            // when non-zero. fromXML treats an absent attribute as false and an absent child as 0,
            // so the defaults round-trip.
            if(interval.isTruncatedAtMinimumIndex()) {
                child.setAttribute("beginsBeforeMinimumIndex", "true");
            }
            if(interval.isTruncatedAtMaximumIndex()) {
                child.setAttribute("endsAfterMaximumIndex", "true");
            }
            if(interval.isTruncatedAtMinimumIndexWhenRestoringGaps()) {
                child.setAttribute("isTruncatedAtMinimumIndexWhenRestoringGaps", "true");
            }
            if(interval.isTruncatedAtMaximumIndexWhenRestoringGaps()) {
                child.setAttribute("isTruncatedAtMaximumIndexWhenRestoringGaps", "true");
            }
            if(interval.getMinAdjustmentWhenRestoringGaps() != 0) {
                addTextChild(child, "minAdjustmentWhenRestoringGaps", "" + interval.getMinAdjustmentWhenRestoringGaps());
            }
            if(interval.getMaxAdjustmentWhenRestoringGaps() != 0) {
                addTextChild(child, "maxAdjustmentWhenRestoringGaps", "" + interval.getMaxAdjustmentWhenRestoringGaps());
            }
            intervals.addContent(child);
        }
        for (SequenceAnnotationQualifier qual : getQualifiers()) {
            Element q = new Element("qualifier");
            addTextChild(q, "name", qual.getName());
            addTextChild(q, "value", qual.getValue());
            qualifiers.addContent(q);
        }
        return annotation;
    }

    /**
     * Reads the annotation contained in the element from toXML into this annotation. Name and type are replaced;
     * intervals and qualifiers are added to any already present. This method ignores any children of the
     * <code>annotation</code> which aren't <code>intervals</code> or <code>qualifiers</code>.
     *
     * @param annotation annotation element from toXML.
     */
    public void fromXML(Element annotation) throws XMLSerializationException {
        // A missing description fails in setName. A missing type is stored as null, because intern
        // finds no pooled entry for null and returns it unchanged.
        setName(annotation.getChildText("description"));
        setType(annotation.getChildText("type"));
        Element intervalsElement = annotation.getChild("intervals");
        if (intervalsElement != null) {
            for (Object intervalObj : intervalsElement.getChildren()) {
                if (intervalObj instanceof Element) {
                    Element interval = (Element)intervalObj;
                    int from, to;
                    // Elements with a from child keep only their two ends. Direction and
                    // truncation are left to the two-argument interval constructor.
                    if(interval.getChild("from") != null) {//older format with from/to children
                        from = getIntChild(interval, "from", 0);
                        to = getIntChild(interval, "to", 0);
                        addInterval(new SequenceAnnotationInterval(from, to));
                        continue;
                    }
                    from = getIntChild(interval, "minimumIndex", 0);
                    to = getIntChild(interval, "maximumIndex", 0);
                    boolean truncatedAtHigh = "true".equals(interval.getAttributeValue("endsAfterMaximumIndex"));
                    boolean truncatedAtLow = "true".equals(interval.getAttributeValue("beginsBeforeMinimumIndex"));
                    int min = getIntChild(interval, "minAdjustmentWhenRestoringGaps", 0);
                    int max = getIntChild(interval, "maxAdjustmentWhenRestoringGaps", 0);
                    boolean leftTrunc = "true".equals(interval.getAttributeValue("isTruncatedAtMinimumIndexWhenRestoringGaps"));
                    boolean rightTrunc = "true".equals(interval.getAttributeValue("isTruncatedAtMaximumIndexWhenRestoringGaps"));
                    // Direction.valueOf throws if the direction child is missing or does not name
                    // a constant of the enum.
                    SequenceAnnotationInterval.Direction dir = SequenceAnnotationInterval.Direction.valueOf(interval.getChildText("direction"));
                    
                    addInterval(new SequenceAnnotationInterval(from, to, dir, truncatedAtLow, truncatedAtHigh, min, leftTrunc, max, rightTrunc));
                }
            }
        }
        Element qualifiersElement = annotation.getChild("qualifiers");
        if (qualifiersElement != null) {
            for (Object qualifierObj : qualifiersElement.getChildren()) {
                if (qualifierObj instanceof Element) {
                    Element qualifier = (Element)qualifierObj;
                    String name = qualifier.getChildText("name");
                    String value = qualifier.getChildText("value");
                    //qualifiers missing a name or value are skipped
                    if (name != null && value != null) {
                        addQualifier(new SequenceAnnotationQualifier(name, value));
                    }
                }
            }
        }
    }

    public void setName(String name) {
        if(name == null) {
            throw new NullPointerException("SequenceAnnotation's name must not be null: " + this);
        }
        this.name = intern(name);
    }

    public String toString() {
        String name = this.name;
        // Long values are cut to their first 20 characters plus "...". A 25-character name, for
        // example, shows as 20 characters and an ellipsis.
        if(name != null && name.length() > 20) {
            name = name.substring(0, 20) + "...";
        }
        String type = getType();
        if(type != null && type.length() > 20) {
            type = type.substring(0, 20) + "...";
        }

        List<SequenceAnnotationInterval> intervals = getIntervals();
        List<SequenceAnnotationQualifier> qualifiers = getQualifiers();
        return "annotation['" + name + "' '" + type + "' " +
                (intervals.size() == 1 ? "[" + intervals.get(0) + "]" : "with " + getIntervals().size() + " intervals") +
                " and " + (qualifiers.size() == 1 ? "[" + qualifiers.get(0) + "]" : qualifiers.size() + " qualifiers]");
    }

    /**
     * This map must be declared above the static block. Static initializers run in source order,
     * so if the block came first it would find the map still null.
     */
    private static Map<String,String> internPool = new HashMap<String, String>();
    static {
        // Every static String field of both classes goes into the pool. Equal types, names and
        // qualifier keys passed through intern later then share the pooled instance.
        internConstants(SequenceAnnotation.class);
        internConstants(SequenceAnnotationQualifier.class);
        internString("Trimmed");
    }

    private static void internConstants(Class cls) {
        for(Field f : cls.getDeclaredFields()) {
            if(f.getType() == String.class && (f.getModifiers() & Modifier.STATIC) != 0) {
                // Access is opened only for the read and restored afterwards, so a field that was
                // not accessible stays that way.
                boolean accessible = f.isAccessible();
                if(!accessible) {
                    f.setAccessible(true);
                }
                try {
                    internString((String)f.get(null));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                if(!accessible) {
                    f.setAccessible(false);
                }
            }
        }
    }

    private static void internString(String value) {
        internPool.put(value, value);
    }

    /* Returns the pooled instance equal to the given string if there is one, otherwise the string itself. */
    static String intern(String string) {
        // Only strings pooled during class initialization are ever returned. Other strings are not
        // added, so the pool does not grow after startup.
        String existing = internPool.get(string);
        return existing != null ? existing : string;
    }

    private static final int STORAGE_VERSION = 0;
    private static final int VERSION_MASK = 0xf;
    /**
     * These flags sit above the low four bits, which hold STORAGE_VERSION under VERSION_MASK, and
     * must stay clear of them. For example, a named annotation with one interval and no qualifiers
     * writes the byte 0x60.
     */
    private static final int
            FLAG_SHOULD_WRITE_NAME =                0x40,
            FLAG_SHOULD_WRITE_QUALIFIERS =          0x80,
            FLAG_SHOULD_WRITE_ONLY_SINGLE_INTERVAL =0x20;

    public void writeObject(GeneiousObjectOutputStream out) throws IOException {
        // The cast selects the DataOutput overload. Without it, this call would resolve to this
        // same method and recurse until the stack overflows.
        writeObject((DataOutput)out);
    }

    /**
     * The layout is one flag byte, then the type, then the name only when it is non-empty. Next
     * comes either one bare interval, or a count followed by that many intervals. Last, only when
     * there is at least one qualifier, comes a qualifier count and the qualifiers. readObject
     * reads the same fields in the same order, so any change here needs the matching change there.
     */
    public void writeObject(DataOutput out) throws IOException {
        boolean shouldWriteName = name != null && name.length() > 0;
        boolean shouldWriteQualifiers = firstQualifier != null;
        boolean shouldWriteOnlySingleInterval = firstInterval != null && extraIntervals == null;

        int flags = STORAGE_VERSION;
        if(shouldWriteName) {
            flags |= FLAG_SHOULD_WRITE_NAME;
        }
        if(shouldWriteQualifiers) {
            flags |= FLAG_SHOULD_WRITE_QUALIFIERS;
        }
        if(shouldWriteOnlySingleInterval) {
            flags |= FLAG_SHOULD_WRITE_ONLY_SINGLE_INTERVAL;
        }
        out.writeByte(flags);

        DataInputOutputUtilities.writeUTF(out, type);
        if(shouldWriteName) {
            DataInputOutputUtilities.writeUTF(out, name);
        }
        if(shouldWriteOnlySingleInterval) {
            firstInterval.write(out);
        }
        else {
            List<SequenceAnnotationInterval> intervals = getIntervals();
            out.writeInt(intervals.size());
            for(SequenceAnnotationInterval interval : intervals) {
                interval.write(out);
            }
        }
        if(shouldWriteQualifiers) {
            List<SequenceAnnotationQualifier> qualifiers = getQualifiers();
            out.writeInt(qualifiers.size());
            for(SequenceAnnotationQualifier qualifier : qualifiers) {
                qualifier.write(out);
            }
        }
    }

    public static SequenceAnnotation readObject(GeneiousObjectInputStream in) throws IOException {
        // The cast selects the DataInput overload. Without it, this call would resolve to this
        // same method and recurse until the stack overflows.
        return readObject((DataInput)in);
    }

    public static SequenceAnnotation readObject(DataInput in) throws IOException {
        // With all three flags set the byte is 0xE0, which reads back as -32. The sign-extended
        // int still tests correctly against each flag, and masking with VERSION_MASK still gives
        // version 0.
        byte flags = in.readByte();
        int version = flags & VERSION_MASK;
        // Only storage version 0 is understood. Any other value in the low four bits stops the
        // read here, before any other field is read.
        if(version > 0) {
            throw new RuntimeException("Core Geneious should have filtered out future version annotations " + version);
        }
        boolean shouldReadQualifiers = (flags & FLAG_SHOULD_WRITE_QUALIFIERS) != 0;
        boolean shouldReadSingleInterval = (flags & FLAG_SHOULD_WRITE_ONLY_SINGLE_INTERVAL) != 0;
        boolean shouldReadName = (flags & FLAG_SHOULD_WRITE_NAME) != 0;
        String type = intern(DataInputOutputUtilities.readUTF(in));
        // The name is only written when it is non-empty, so an empty name comes back as the empty
        // string and the round trip gives the same value.
        String name = shouldReadName ? intern(DataInputOutputUtilities.readUTF(in)) : "";

        SequenceAnnotation toReturn = new SequenceAnnotation(name, type);
        // A set flag means exactly one interval follows with no count. A cleared flag always means
        // a count follows, including a count of 0 for an annotation with no intervals.
        if(shouldReadSingleInterval) {
            toReturn.addInterval(SequenceAnnotationInterval.read(in));
        }
        else {
            int intervalsLength = in.readInt();
            for(int i=0; i < intervalsLength; i++) {
                toReturn.addInterval(SequenceAnnotationInterval.read(in));
            }
        }
        if(shouldReadQualifiers) {
            int qualifiersLength = in.readInt();
            for(int i=0; i < qualifiersLength; i++) {
                toReturn.addQualifier(SequenceAnnotationQualifier.read(in));
            }
        }
        return toReturn;
    }

    public SequenceAnnotation reverse(int maxPosition, SequenceDocument.Alphabet alphabet) {
        SequenceAnnotation reversed = new SequenceAnnotation(name, type);
        boolean isEditingHistory = TYPE_EDITING_HISTORY_DELETION.equals(type) || TYPE_EDITING_HISTORY_INSERTION.equals(type) || TYPE_EDITING_HISTORY_REPLACEMENT.equals(type);
        for (SequenceAnnotationQualifier qualifier : getQualifiers()) {
            SequenceAnnotationQualifier newQualifier = qualifier;
            String value = qualifier.getValue();
            // Only the Original Bases qualifier of an editing-history annotation changes, and it
            // is reverse-complemented. That only applies to nucleotides, so any other alphabet
            // throws. Every other qualifier is carried over as the same object.
            if (isEditingHistory && "Original Bases".equals(qualifier.getName())) {
                if (alphabet != SequenceDocument.Alphabet.NUCLEOTIDE) {
                    throw new IllegalArgumentException("We shouldn't be trying to reverse a protein sequence");
                }
                else {
                    value = SequenceUtilities.reverseComplement(value).toString();

                    if (qualifier.getValue().equals(name)) {  // keep a name that mirrors the original bases in step with the reversed bases
                        reversed.setName(value);
                    }

                    newQualifier = new SequenceAnnotationQualifier(qualifier.getName(), value);
                }
            }
            reversed.addQualifier(newQualifier);

        }
        for (SequenceAnnotationInterval interval : getIntervals()) {
            // Positions are mirrored about maxPosition + 1 and the ends swap. With maxPosition
            // 100, the interval 10 to 20 becomes 81 to 91. The truncation flags swap along with
            // the ends, and the direction is reversed.
            int minIndex = maxPosition + 1 - interval.getMaximumIndex();
            int maxIndex = maxPosition + 1 - interval.getMinimumIndex();
            reversed.addInterval(new SequenceAnnotationInterval(minIndex, maxIndex, interval.getDirection().reverse(), interval.isTruncatedAtMaximumIndex(), interval.isTruncatedAtMinimumIndex()));
        }
        return reversed;
    }
}
