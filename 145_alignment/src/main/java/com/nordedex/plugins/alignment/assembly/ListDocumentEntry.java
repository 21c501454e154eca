package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class ListDocumentEntry extends AssemblySequenceReference {

    /**
     * Positions of the sequences within the source document, kept in the order the entries were
     * given, with duplicates kept as well.
     */
    private List<Integer> documentIndices = new ArrayList<Integer>();
    private static final String INDICES_KEY = "indices";

    static final String LIST_TYPE = "list";

    private ListDocumentEntry() {

    }

    /**
     * The first entry sets the URN and whether the source is an alignment; every later entry must
     * share that URN or an IllegalArgumentException is thrown. Example: entries for indices 4 and
     * 7 of one document give the list [4, 7].
     */
    static ListDocumentEntry fromSequenceEntries(List<SequenceEntry> entries) {
        ListDocumentEntry listDocumentEntry = new ListDocumentEntry();
        for(SequenceEntry entry : entries) {
            if(listDocumentEntry.getUrn() == null) {
                listDocumentEntry.urn = entry.getUrn();
                listDocumentEntry.contig = entry.isAlignment();
            }
            else if(!listDocumentEntry.getUrn().equals(entry.getUrn())) {
                throw new IllegalArgumentException("ListDocumentEntry can only be created from document entries that have the same source document");
            }

            listDocumentEntry.documentIndices.add(entry.getSequenceIndex());
        }
        return listDocumentEntry;
    }

    int getIndexCount() {
        return documentIndices.size();
    }

    static List<AssemblyEntry> toDocumentEntries(ListDocumentEntry entry) throws DocumentOperationException {
        List<AssemblyEntry> ret = new ArrayList<AssemblyEntry>();
        // If the URN no longer resolves to a document, an empty list is returned rather than an
        // error.
        AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(entry.getUrn());
        if(document != null) {
            for(Integer i : entry.documentIndices) {
                ret.add(new SequenceEntry(document, i));
            }
        }
        return ret;
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        // Requires at least version 6.0, or whatever higher version the superclass asks for.
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version6_0, super.getVersionSupport(versionSupportType));
    }

    @Override
    public Element toXML(Geneious.MajorVersion geneiousVersion, ProgressListener progressListener) {
        Element ret = super.toXML(geneiousVersion, progressListener);
        // Renames the element the superclass built to the list type name and appends the indices,
        // so [4, 7] is written as the text 4,7.
        ret.setName(LIST_TYPE);
        ret.addContent(new Element(INDICES_KEY).setText(StringUtilities.join(",", documentIndices)));
        return ret;
    }

    ListDocumentEntry(Element xml) throws XMLSerializationException {
        super(xml);
        String indexString = xml.getChildText(INDICES_KEY);
        // A missing indices child leaves the list empty; otherwise each comma-separated part is
        // parsed as an integer, so the text 4,7 reads back as [4, 7].
        if(indexString != null) {
            String[] indices = indexString.split(",");
            for(String index : indices) {
                documentIndices.add(Integer.parseInt(index));
            }
        }
    }
}
