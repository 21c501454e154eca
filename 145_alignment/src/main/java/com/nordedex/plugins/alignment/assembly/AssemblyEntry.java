/*
 * Lightweight references to assembly inputs: each entry holds a document URN, a display name,
 * contig and reference flags and a read count, but no sequence content. Static helpers write lists
 * of entries as XML and read them back. When writing, sequence entries that share a URN are merged
 * into one list element through ListDocumentEntry. When reading, documentEntry, list and contig
 * elements are turned back into entries. A read count of -1 means unknown and is resolved lazily
 * by looking the document up through its URN.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Records the URN of a document/sequence, but not the actual content.
 */
abstract class AssemblyEntry implements XMLSerializable.OldVersionCompatible {
    protected static final String URN_ATTRIBUTE = "urn";
    protected static final String NAME_ATTRIBUTE = "name";
    protected static final String IS_CONTIG_ATTRIBUTE = "isContig";
    protected static final String IS_REFERENCE_ATTRIBUTE = "isReference";
    /**
     * -1 means no count was stored; getReadCount then works the count out from the live document
     * on every call instead of caching it.
     */
    private int cachedReadCount = -1;

    abstract URN getUrn();
    abstract String getName2();
    abstract boolean isAlignment();
    abstract boolean isReference();
    
    protected AssemblyEntry(Element element) {
        // The attribute is optional, and when it is absent the count stays -1. A non-numeric value
        // makes parseInt throw NumberFormatException.
        String numberOfReads = element.getAttributeValue("numberOfReads");
        if(numberOfReads != null) {
            cachedReadCount = Integer.parseInt(numberOfReads);
        }
    }

    protected AssemblyEntry(int readCount) {
        this.cachedReadCount = readCount;
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        return Geneious.MajorVersion.Version6_0;
    }

    /**
     * The URN is written as a weak reference, the name as child text and the read count as an
     * attribute. Contig and reference status are empty marker elements, and their presence alone
     * carries the flag. A count of -1 is written as is, so a reloaded entry still resolves its
     * count lazily.
     */
    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        Element e = new Element("documentEntry");
        e.addContent(toUrnElement());
        e.addContent(new Element(NAME_ATTRIBUTE).setText(getName2()));
        e.setAttribute("numberOfReads", cachedReadCount + "");
        if(isAlignment()) {
            e.addContent(new Element(IS_CONTIG_ATTRIBUTE));
        }
        if(isReference()) {
            e.addContent(new Element(IS_REFERENCE_ATTRIBUTE));
        }
        return e;
    }

    Element toUrnElement() {
        return getUrn().toXMLAsWeakReference(URN_ATTRIBUTE);
    }

    /**
     * Uses the same grouping as addEntriesXML, so the version reported matches what is actually
     * written. A URN with several sequence entries is judged by the merged ListDocumentEntry, not
     * by each entry alone. The result never falls below Version6_0.
     */
    static Geneious.MajorVersion maxVersionSupport(XMLSerializable.VersionSupportType type, List<? extends AssemblyEntry> entries) {
        Geneious.MajorVersion m = Geneious.MajorVersion.Version6_0;
        Map<URN, List<SequenceEntry>> byUrn = new HashMap<URN, List<SequenceEntry>>();

        for (AssemblyEntry entry : entries) {
            if (entry instanceof SequenceEntry) {
                List<SequenceEntry> list = byUrn.get(entry.getUrn());
                if (list == null) {
                    list = new ArrayList<SequenceEntry>();
                    byUrn.put(entry.getUrn(), list);
                }
                list.add((SequenceEntry) entry);
            } else {
                m = Geneious.MajorVersion.max(m, entry.getVersionSupport(type));
            }
        }

         for (Map.Entry<URN, List<SequenceEntry>> entry : byUrn.entrySet()) {
            List<SequenceEntry> list = entry.getValue();
            if (list.size() == 1) {
                 m = Geneious.MajorVersion.max(m, list.get(0).getVersionSupport(type));
             } else {
                 m = Geneious.MajorVersion.max(m, ListDocumentEntry.fromSequenceEntries(list).getVersionSupport(type));
             }
         }
        return m;
    }

    static Element toXMLElement(Geneious.MajorVersion version, String elementName, List<? extends AssemblyEntry> entries) {
        Element entriesElement = new Element(elementName);
        AssemblyEntry.addEntriesXML(version, entriesElement, entries);
        return entriesElement;
    }

    /**
     * Non-sequence entries are written at once, in input order. Sequence entries are collected per
     * URN and appended afterwards in HashMap iteration order, so the output order can differ from
     * the input. Example: two SequenceEntry objects from URN A and one from URN B become one list
     * element for A and one documentEntry for B.
     */
    static void addEntriesXML(Geneious.MajorVersion version, Element parent, List<? extends AssemblyEntry> entries) {
        Map<URN, List<SequenceEntry>> byUrn = new HashMap<URN, List<SequenceEntry>>();
        for (AssemblyEntry entry : entries) {
            if (entry instanceof SequenceEntry) {
                List<SequenceEntry> list = byUrn.get(entry.getUrn());
                if (list == null) {
                    list = new ArrayList<SequenceEntry>();
                    byUrn.put(entry.getUrn(), list);
                }
                list.add((SequenceEntry) entry);
            } else {
                parent.addContent(entry.toXML(version, ProgressListener.EMPTY));
            }
        }
        for (Map.Entry<URN, List<SequenceEntry>> entry : byUrn.entrySet()) {
            List<SequenceEntry> list = entry.getValue();
            if (list.size() == 1) {
                parent.addContent(((SequenceEntry) list.get(0)).toXML(version, ProgressListener.EMPTY));
            } else {
                parent.addContent(ListDocumentEntry.fromSequenceEntries(list).toXML(version, ProgressListener.EMPTY));
            }
        }
    }

    /**
     * Returns an empty list for a null parent. Child elements with any other name are skipped.
     */
    static List<AssemblyEntry> parseEntries(Element parent) throws XMLSerializationException {
        if(parent == null) {
            return Collections.emptyList();
        }
        ArrayList<AssemblyEntry> result = new ArrayList<AssemblyEntry>();
        for(Element child : (List<Element>)parent.getChildren()) {
            if("documentEntry".equals(child.getName())) {
                result.add(new AssemblySequenceReference(child));
            } else if("list".equals(child.getName())) {
                ListDocumentEntry listReference = new ListDocumentEntry(child);
                try {
                    // A list element expands back into one entry per sequence. If that throws
                    // DocumentOperationException, a single reference built from the list element
                    // takes the place of all of them and is named after the list's index count.
                    result.addAll(ListDocumentEntry.toDocumentEntries(listReference));
                } catch (DocumentOperationException e) {
                    AssemblySequenceReference reference = new AssemblySequenceReference(child);
                    reference.name = listReference.getIndexCount()+" sequences from document modified since assembly";
                    result.add(reference);
                }
            } else if("contig".equals(child.getName())) {
                result.add(new Contig(child));
            }
        }
        return result;
    }

    /**
     * Equality uses only name and URN, not the read count or flags. hashCode combines the same two
     * values, so the two methods stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof AssemblyEntry)) {
            return false;
        }
        AssemblyEntry that = (AssemblyEntry) o;
        if(!this.getName2().equals(that.getName2())) {
            return false;
        }
        if(!this.getUrn().equals(that.getUrn())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 31*getUrn().hashCode() + getName2().hashCode();
    }
    
    /**
     * Starts from the number of nucleotide sequences the assembler would use at the given quality.
     * For alignment documents, one is subtracted when a nonzero reference length is recorded. If
     * the document records an Integer count of distinct mapped reads, that value is returned
     * instead and the subtraction is dropped. Example: if 10 sequences would be used and the
     * contig has a reference, the result is 9, unless the mapped-reads field holds 8, which is
     * then returned.
     */
    public static int countReads(AnnotatedPluginDocument pluginDocument, double assemblyQuality) {
        long count = AssemblerInput.getNumberOfSequencesToUseFromDocument(
                AssemblerInput.getNumberOfNucleotideSequences(pluginDocument),
                assemblyQuality);

        // Subtract one if we have a reference sequence
        if(SequenceAlignmentDocument.class.isAssignableFrom(pluginDocument.getDocumentClass())) {
            Object refLength = pluginDocument.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            if(refLength != null && !refLength.equals(0)) {
                count--;
            }
            Object mappedReads = pluginDocument.getFieldValue(DocumentField.NUMBER_OF_DIFFERENT_MAPPED_READS);
            if (mappedReads instanceof Integer) return (Integer)mappedReads;
        }

        // The long count is narrowed to int here.
        return (int)count;
    }

    public int getReadCount() {
        if(cachedReadCount >= 0) {
            return cachedReadCount;
        }
        // No stored count - look up the document by its URN to count reads
        AnnotatedPluginDocument pluginDocument = DocumentUtilities.getDocumentByURN(getUrn());
        if(pluginDocument != null) {
            return countReads(pluginDocument, 1);
        }
        return 1; // Document not found - count as a single read
    }
}
