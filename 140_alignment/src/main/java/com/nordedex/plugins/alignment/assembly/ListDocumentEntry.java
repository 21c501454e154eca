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

/**
 * Represents a list of sequences from a single alignment.
 * <p/>
 * The sequences are stored using {@link #getUrn() the alignment's urn} and a list of indices into that alignment.
 *
 */
public class ListDocumentEntry extends SerializableEntry {

    private List<Integer> indices = new ArrayList<Integer>();

    /**
     * {@link #indices} indices will be added to this field
     *
     * @param entries null will cause null pointer exception
     * @return a represenation of this list of sequence entries that will not produce errors during xml serialization.
     */
    static ListDocumentEntry fromDocumentEntries(List<AlignmentSequenceEntry> entries) {
        ListDocumentEntry listDocument = new ListDocumentEntry();
        for (AlignmentSequenceEntry entry : entries) {
            // The first entry fixes the urn and the merged flag for the whole list; every later
            // entry must share that urn, and its merged flag is not checked.
            if (listDocument.getUrn() == null) {
                listDocument.urn = entry.getUrn();
                listDocument.alignmentOnly = entry.isMerged();
            } else if (!listDocument.getUrn().equals(entry.getUrn())) {
                throw new IllegalArgumentException("ListDocumentEntry can only be created from document entries that have the same source document");
            }
            // Indices keep the order and duplicates of the input. An empty input list gives an
            // entry with a null urn and no indices.
            listDocument.indices.add(entry.getIndex());
        }
        return listDocument;
    }

    /**
     * Counts stored indices, not sequences still present in the source document.
     */
    int size() {
        return indices.size();
    }

    /**
     * @param wrapper the list of entries to turn into {@link AssemblyEntry}s
     * @return The list of sequences represented by this wrapper.  The
     *         list may contain fewer elements than {@link #size()}
     *         reports if some of the sequences have been deleted from the database.
     */
    static List<AssemblyEntry> toDocumentEntries(ListDocumentEntry wrapper) throws DocumentOperationException {
        List<AssemblyEntry> documentEntries = new ArrayList<AssemblyEntry>();
        // If the source document can no longer be found, an empty list is returned rather than an
        // error.
        AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(wrapper.getUrn());
        if (document != null) {
            for (Integer index : wrapper.indices) {
                // Indices are not range-checked here against the current size of the document.
                documentEntries.add(new AlignmentSequenceEntry(document, index));
            }
        }
        return documentEntries;
    }

    private ListDocumentEntry() {
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType forSerializedObjectVersion) {
        // Never reports support below 6.0, whatever the superclass allows, because the list form
        // did not exist before that.
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version6_0, super.getVersionSupport(forSerializedObjectVersion));
    }

    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        Element element = super.toXML(version, progressListener);
        // The element is renamed so readers can tell a list entry from the superclass's element on
        // load.
        element.setName(LIST_KEY);
        // Indices are written comma-separated, for example [3, 7, 12] becomes "3,7,12"; an empty
        // list writes an empty string.
        element.addContent(new Element(INDICES_KEY).setText(StringUtilities.join(",", indices)));
        return element;
    }

    private static final String INDICES_KEY = "indices";
    static final String LIST_KEY = "list";

    ListDocumentEntry(Element element) throws XMLSerializationException {
        super(element);

        String indicesString = element.getChildText(INDICES_KEY);
        if (indicesString != null) {
            // An empty indices string splits to one empty token, which makes parseInt throw a
            // NumberFormatException, so an element saved with no indices cannot be read back.
            for (String index : indicesString.split(",")) {
                indices.add(Integer.parseInt(index));
            }
        }
    }
}
