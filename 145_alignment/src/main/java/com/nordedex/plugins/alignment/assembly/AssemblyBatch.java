/*
 * Records one assembly run so it can be saved to XML and rebuilt from it. The record holds the
 * reference entries, the source entries, the unassembled entries, the resulting contigs with their
 * counts, and optional consensus entries. One constructor builds it from live documents and sorts
 * the input entries into reference and source lists. The other rebuilds it from an element written
 * by toXML and fills defaults for children the element lacks. getVersionSupport reports the
 * highest format version any nested part needs, and fromDocuments expands documents into entries.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

class AssemblyBatch implements XMLSerializable.OldVersionCompatible {
    String identifier;
    List<AssemblyEntry> reference;
    List<AssemblyEntry> sourceDocuments;
    List<AnnotatedPluginDocument> documents;
    List<Contig> contigs;
    List<? extends AssemblyEntry> unassembledSequences;
    int numUnassembled;
    private final String IDENTIFIER_KEY = "identifier";
    private final String REFERENCE_KEY = "reference";
    private final String SOURCE_DOCUMENTS_KEY = "sourceDocuments";
    private final String UNASSEMBLED_KEY = "unassembledSequences";
    private final String CONTIG_KEY = "contig";
    private final String NUM_UNASSEMBLED_KEY = "numUnassembled";
    /**
     * Contig count as reported for the run, which may differ from contigs.size(); it is -1 when
     * rebuilt from XML holding neither a count nor any contig elements.
     */
    final int contigCount;
    final int scaffoldCount;
    final AssemblyEntry consensusSequences;
    final AssemblyEntry consensusSequencesForScaffolds;

    /**
     * Reference entries go to reference and the rest go to sourceDocuments. Contigs are built one
     * per document in docs, so contigs and documents share size and order.
     */
    AssemblyBatch(String identifier, List<? extends AssemblyEntry> sequences, List<AnnotatedPluginDocument> docs, List<? extends AssemblyEntry> unassembledSequences,
                  int numUnassembled, int contigCount, AnnotatedPluginDocument consensusDocument, int scaffoldCount,  AnnotatedPluginDocument consensusForScaffoldsDocument) throws DocumentOperationException {
        this.contigCount = contigCount;
        this.scaffoldCount = scaffoldCount;
        this.consensusSequences = consensusDocument != null ? new WholeDocumentEntry(consensusDocument) : null;
        this.consensusSequencesForScaffolds = consensusForScaffoldsDocument != null ? new WholeDocumentEntry(consensusForScaffoldsDocument) : null;
        if(identifier == null) {
            this.identifier = "";
        }
        else {
            this.identifier = identifier;
        }
        sourceDocuments = new ArrayList<AssemblyEntry>();
        reference = new ArrayList<AssemblyEntry>();
        for (AssemblyEntry seq : sequences) {
            if (seq.isReference()) {
                reference.add(seq);
                // When the input is this single reference entry alone, it is also listed as a
                // source, so it appears in both lists.
                if (sequences.size() == 1) {
                    sourceDocuments.add(seq);
                }
            }
            else {
                // For a lone contig input, the contig's own reference sequence (if any) is carried
                // into the batch's reference list; the local variable shadows the field, hence
                // this.reference on the next line.
                if (seq instanceof Contig && sequences.size() == 1) {
                    AssemblyEntry reference = ((Contig)seq).referenceSequence;
                    if (reference != null) {
                        this.reference.add(reference);
                    }
                }
                sourceDocuments.add(seq);
            }
        }

        this.unassembledSequences = unassembledSequences;
        this.documents = new ArrayList<AnnotatedPluginDocument>(docs);
        contigs = new ArrayList<Contig>();
        for(AnnotatedPluginDocument doc : docs) {
            contigs.add(new Contig(doc));
        }

        // The read counts of the unassembled entries take precedence over the passed count, which
        // is used only when the list is empty. The field starts at 0, so two entries holding 3 and
        // 5 reads give 8, whatever the argument was.
        if(!this.unassembledSequences.isEmpty()) {
            for(AssemblyEntry sequence : this.unassembledSequences) {
                this.numUnassembled += sequence.getReadCount();
            }
        }
        else {
            this.numUnassembled = numUnassembled;
        }
    }

    /**
     * Rebuilds a batch from an element in the layout toXML writes. Only the reference child has an
     * empty-list fallback; the source, unassembled and contig children are read without one.
     */
    AssemblyBatch(Element xml) throws XMLSerializationException {
        this.identifier = xml.getAttributeValue(IDENTIFIER_KEY);
        Element referenceElement = xml.getChild(REFERENCE_KEY);
        if(referenceElement != null) {
            this.reference = AssemblySequenceReference.parseEntries(referenceElement);
        }
        else {
            this.reference = new ArrayList<AssemblyEntry>();
        }
        this.sourceDocuments = AssemblySequenceReference.parseEntries(xml.getChild(SOURCE_DOCUMENTS_KEY));
        this.unassembledSequences = AssemblySequenceReference.parseEntries(xml.getChild(UNASSEMBLED_KEY));
        this.contigs = new ArrayList<Contig>();
        for(Element contigElement : (List<Element>)xml.getChild(CONTIG_KEY).getChildren()) {
            contigs.add(new Contig(contigElement));
        }
        // An absent or non-integer count falls back to the number of unassembled entries; text
        // "abc" with four entries gives 4.
        String unassembled = xml.getChildText(NUM_UNASSEMBLED_KEY);
        if(unassembled != null) {
            try {
                this.numUnassembled = Integer.parseInt(unassembled);
            } catch (NumberFormatException e) {
               this.numUnassembled = unassembledSequences.size();
            }
        }
        else {
            this.numUnassembled = unassembledSequences.size();
        }
        // Contig count resolves in this order: the stored value, then the number of contig
        // elements, then -1.
        String numContigs = xml.getChildText("numberOfContigsGenerated");
        if(numContigs != null) {
            this.contigCount = Integer.parseInt(numContigs);
        }
        else if(contigs.size() > 0) {
            this.contigCount = contigs.size();
        }
        else {
            contigCount = -1;
        }

        // toXML writes this element only for a positive count, so its absence means 0.
        String numScaffolds = xml.getChildText("numberOfScaffoldsGenerated");
        if(numScaffolds != null) {
            this.scaffoldCount = Integer.parseInt(numScaffolds);
        }
        else {
            scaffoldCount = 0;
        }

        // Consensus children are rebuilt as AssemblySequenceReference, not the WholeDocumentEntry
        // the document constructor makes.
        Element consensusSequence = xml.getChild("consensusSequences");
        this.consensusSequences =  consensusSequence != null ? new AssemblySequenceReference(consensusSequence) : null;
        Element consensusForScaffolds = xml.getChild("consensusSequencesForScaffolds");
        this.consensusSequencesForScaffolds = consensusForScaffolds != null ? new AssemblySequenceReference(consensusForScaffolds) : null;

    }

    /**
     * Starts from Version6_0 as a floor and raises it to the highest version required by any
     * contig, entry list or consensus entry. The result is the oldest format that can hold
     * everything in the batch.
     */
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        Geneious.MajorVersion maxVersion = Geneious.MajorVersion.Version6_0;
        for(Contig c : contigs) {
            maxVersion = Geneious.MajorVersion.max(maxVersion, c.getVersionSupport(type));
        }
        maxVersion = Geneious.MajorVersion.max(maxVersion, AssemblyEntry.maxVersionSupport(type, reference));
        maxVersion = Geneious.MajorVersion.max(maxVersion, AssemblyEntry.maxVersionSupport(type, sourceDocuments));
        maxVersion = Geneious.MajorVersion.max(maxVersion, AssemblyEntry.maxVersionSupport(type, unassembledSequences));
        if(consensusSequences != null) {
            maxVersion = Geneious.MajorVersion.max(maxVersion, consensusSequences.getVersionSupport(type));
        }
        if(consensusSequencesForScaffolds != null) {
            maxVersion = Geneious.MajorVersion.max(maxVersion, consensusSequencesForScaffolds.getVersionSupport(type));
        }
        // Scaffold counts are written only when positive, so only then does the extended format
        // reach Version10_1.
        if(scaffoldCount > 0 && type == XMLSerializable.VersionSupportType.FormatLastExtended) {
            maxVersion = Geneious.MajorVersion.max(maxVersion, Geneious.MajorVersion.Version10_1);
        }
        return maxVersion;

    }

    /**
     * Children are written in a fixed order: reference, source documents, unassembled, the contig
     * parent, the unassembled count, the contig count, then the optional scaffold count and
     * consensus entries. The contig count is always written, even when it is -1. The caller's
     * progress listener is not passed on; nested parts get ProgressListener.EMPTY.
     */
    public Element toXML(Geneious.MajorVersion versionToWriteIn, ProgressListener progress) {
        Element result = new Element("batch");
        result.setAttribute(IDENTIFIER_KEY, identifier);
        result.addContent(AssemblyEntry.toXMLElement(versionToWriteIn, REFERENCE_KEY, reference));
        result.addContent(AssemblyEntry.toXMLElement(versionToWriteIn, SOURCE_DOCUMENTS_KEY, sourceDocuments));
        result.addContent(AssemblyEntry.toXMLElement(versionToWriteIn, UNASSEMBLED_KEY, unassembledSequences));
        Element contigParent = new Element(CONTIG_KEY);
        result.addContent(contigParent);
        for(Contig contig : contigs) {
            contigParent.addContent(contig.toXML(versionToWriteIn, ProgressListener.EMPTY));
        }
        Element numUnassemblyElement = new Element(NUM_UNASSEMBLED_KEY);
        numUnassemblyElement.setText(""+numUnassembled);
        result.addContent(numUnassemblyElement);
        result.addContent(new Element("numberOfContigsGenerated").setText(""+contigCount));
        if (scaffoldCount > 0) {
            result.addContent(new Element("numberOfScaffoldsGenerated").setText("" + scaffoldCount));
        }
        if (consensusSequences != null) {
            result.addContent(consensusSequences.toXML(versionToWriteIn, ProgressListener.EMPTY).setName("consensusSequences"));
        }
        if (consensusSequencesForScaffolds != null) {
            result.addContent(consensusSequencesForScaffolds.toXML(versionToWriteIn, ProgressListener.EMPTY).setName("consensusSequencesForScaffolds"));
        }
        return result;
    }

    /**
     * Null documents are skipped. Each remaining document may yield several entries, which are
     * appended in document order.
     */
    static List<AssemblyEntry> fromDocuments(List<AnnotatedPluginDocument> references) throws DocumentOperationException {
        List<AssemblyEntry> result = new ArrayList<AssemblyEntry>();
        for(AnnotatedPluginDocument reference : references) {
            if (reference != null) {
                result.addAll(AssemblyUtilities.createSequencesForDocument(reference));
            }
        }
        return result;
    }
}
