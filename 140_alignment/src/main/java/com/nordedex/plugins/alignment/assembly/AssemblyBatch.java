/*
 * Holds the reference, source and unassembled entries of one assembly batch, along with the
 * contigs built from its contig documents, the counts of unassembled reads, contigs and scaffolds,
 * and optional consensus entries. It can be built in two ways. The document constructor sorts the
 * incoming entries into reference and source lists. The element constructor reads back the
 * children that toXML writes, under the same key names. getVersionSupport takes the highest
 * version needed by any part of the batch. The static collectSequences flattens a list of
 * documents into entries for the document constructor.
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
    @SuppressWarnings({"rawtypes"})
    List<? extends AssemblyEntry> unassembledSequences;
    /**
     * After the document constructor, this is the sum of sequenceCount over the unassembled
     * entries, or the passed-in count when that list is empty. After the element constructor, it
     * is the stored number, or the number of unassembled entries when the number is absent or not
     * a valid integer.
     */
    int numUnassembled;
    List<AssemblyEntry> referenceSequences;
    List<Contig> contigs;
    List<AssemblyEntry> sourceSequences;
    List<AnnotatedPluginDocument> sourceDocuments;
    String identifier;
    private final String IDENTIFIER_KEY = "identifier";
    private final String REFERENCE_KEY = "reference";
    private final String SOURCE_DOCUMENTS_KEY = "sourceDocuments";
    private final String UNASSEMBLED_KEY = "unassembledSequences";
    private final String CONTIG_KEY = "contig";
    private final String NUM_UNASSEMBLED_KEY = "numUnassembled";
    /**
     * numContigs is -1 only when read from XML that has neither a stored count nor any contigs;
     * numScaffolds is 0 whenever no scaffold count was stored.
     */
    final int numContigs, numScaffolds;
    final AssemblyEntry consensusSequences;
    final AssemblyEntry scaffoldConsensusSequences;

    @SuppressWarnings({"unchecked"})
    AssemblyBatch(String identifier,
                  List<? extends AssemblyEntry> sourceSequences,
                  List<AnnotatedPluginDocument> contigDocs, List<? extends AssemblyEntry> unassembledSequences,
                  int actualNumUnassembledSequences, int numContigs, AnnotatedPluginDocument consensusDoc,
                  int numScaffolds, AnnotatedPluginDocument scaffoldsConsensusDoc) throws DocumentOperationException {

        this.numContigs = numContigs;
        this.numScaffolds = numScaffolds;
        // A consensus document is wrapped as a single entry; a null document leaves the field
        // null, and toXML then omits its element.
        consensusSequences = consensusDoc != null ? new SingleDocumentEntry(consensusDoc) : null;
        scaffoldConsensusSequences = scaffoldsConsensusDoc != null ? new SingleDocumentEntry(scaffoldsConsensusDoc) : null;

        // A null identifier becomes the empty string, so a batch built here never carries a null
        // identifier.
        this.identifier = identifier == null ? "" : identifier;

        // Entries that have references are reference sequences. With a single source entry, that entry is also kept
        // as a source sequence, and a contig's consensus is used as a reference sequence.
        this.sourceSequences = new ArrayList<AssemblyEntry>();
        this.referenceSequences = new ArrayList<AssemblyEntry>();
        // Example: one source entry that is a Contig without references and with a consensus puts
        // that consensus into referenceSequences and the contig into sourceSequences. With two
        // entries that both have references, both become references and sourceSequences stays
        // empty.
        for (AssemblyEntry sequenceColl : sourceSequences) {
            if (sequenceColl.hasReferences()) {
                referenceSequences.add(sequenceColl);
                // This size() refers to the constructor parameter, which shadows the field, so it
                // counts the incoming entries rather than the list being built.
                if (sourceSequences.size() == 1) {
                    this.sourceSequences.add(sequenceColl);
                }
            }
            else {
                if (sequenceColl instanceof Contig && sourceSequences.size() == 1) {
                    Contig seqColl = (Contig)sequenceColl;
                    AssemblyEntry entry = seqColl.consensus;
                    if (entry != null) {
                        referenceSequences.add(entry);
                    }
                }
                this.sourceSequences.add(sequenceColl);
            }
        }

        this.unassembledSequences = unassembledSequences;

        // sourceDocuments keeps its own list of the contig documents, and each document is also
        // wrapped as a Contig in the same order.
        this.sourceDocuments = new ArrayList<AnnotatedPluginDocument>(contigDocs);
        contigs = new ArrayList<Contig>();
        for (AnnotatedPluginDocument contigDoc : contigDocs) {
            contigs.add(new Contig(contigDoc));
        }

        // A non-empty list gives the count from its entries; an empty list falls back to the
        // caller's count, which may count reads that were not kept as entries.
        if (!this.unassembledSequences.isEmpty()) {
            for (AssemblyEntry unassembledSeqColl : this.unassembledSequences) {
                numUnassembled += unassembledSeqColl.sequenceCount();
            }
        } else {
            this.numUnassembled = actualNumUnassembledSequences;
        }
    }

    @SuppressWarnings({"ConstantConditions"})
    AssemblyBatch(Element e) throws XMLSerializationException {
        // This is null when the attribute is absent, unlike in the document constructor.
        identifier = e.getAttributeValue(IDENTIFIER_KEY);

        Element refElem = e.getChild(REFERENCE_KEY);
        // The reference child is optional here; a missing one gives an empty list.
        if (refElem != null) {
            this.referenceSequences = SerializableEntry.fromXmlList(refElem);
        } else {
            this.referenceSequences = new ArrayList<AssemblyEntry>();
        }

        sourceSequences = SerializableEntry.fromXmlList(e.getChild(SOURCE_DOCUMENTS_KEY));
        unassembledSequences = SerializableEntry.fromXmlList(e.getChild(UNASSEMBLED_KEY));

        contigs = new ArrayList<Contig>();
        // Each child of the single contig element becomes one Contig, which mirrors the nesting
        // that toXML writes.
        for (Element contigElem : (List<Element>)e.getChild(CONTIG_KEY).getChildren()) {
            contigs.add(new Contig(contigElem));
        }

        String numUnassembledString = e.getChildText(NUM_UNASSEMBLED_KEY);
        if (numUnassembledString != null) {
            try {
                numUnassembled = Integer.parseInt(numUnassembledString);
            } catch (NumberFormatException e1) {
                // An unparsable value falls back to the number of entries, which can be lower than
                // the number of sequences they hold.
                numUnassembled = unassembledSequences.size();
            }
        } else {
            numUnassembled = unassembledSequences.size();
        }

        // When no count is stored, the number of contigs read is used, and -1 marks that neither
        // source was available.
        String numContigsString = e.getChildText("numberOfContigsGenerated");
        if (numContigsString != null) {
            this.numContigs = Integer.parseInt(numContigsString);
        } else {
            if (contigs.size() > 0) {
                this.numContigs = contigs.size();
            } else {
                this.numContigs = -1;
            }
        }

        // toXML writes this element only for a positive count, so its absence means 0.
        String numScaffoldsString = e.getChildText("numberOfScaffoldsGenerated");
        if(numScaffoldsString != null) {
            this.numScaffolds = Integer.parseInt(numScaffoldsString);
        } else {
            this.numScaffolds = 0;
        }

        Element consensusElem = e.getChild("consensusSequences");
        this.consensusSequences = consensusElem != null ? new SerializableEntry(consensusElem) : null;
        Element scaffoldsConsensusElement = e.getChild("consensusSequencesForScaffolds");
        this.scaffoldConsensusSequences = scaffoldsConsensusElement != null ? new SerializableEntry(scaffoldsConsensusElement) : null;
    }

    @SuppressWarnings({"ConstantConditions"})
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        // Version 6.0 is the floor; every contig, entry list and consensus entry can only raise
        // it.
        Geneious.MajorVersion max = Geneious.MajorVersion.Version6_0;
        for (Contig contig : contigs) {
            max = Geneious.MajorVersion.max(max, contig.getVersionSupport(type));
        }
        max = Geneious.MajorVersion.max(max, AssemblyEntry.versionSupportOf(type, referenceSequences));
        max = Geneious.MajorVersion.max(max, AssemblyEntry.versionSupportOf(type, sourceSequences));
        max = Geneious.MajorVersion.max(max, AssemblyEntry.versionSupportOf(type, unassembledSequences));
        if(consensusSequences != null) {
            max = Geneious.MajorVersion.max(max, consensusSequences.getVersionSupport(type));
        }
        if(scaffoldConsensusSequences != null) {
            max = Geneious.MajorVersion.max(max, scaffoldConsensusSequences.getVersionSupport(type));
        }

        // Only the FormatLastExtended query is raised to 10.1 by scaffolds, because the scaffold
        // count element is written only when scaffolds exist.
        if(numScaffolds > 0 && type == XMLSerializable.VersionSupportType.FormatLastExtended) {
            max = Geneious.MajorVersion.max(max, Geneious.MajorVersion.Version10_1);
        }

        return max;
    }

    @SuppressWarnings({"unchecked"})
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        // Child names here must stay in step with the keys that the element constructor looks up.
        Element element = new Element("batch");

        element.setAttribute(IDENTIFIER_KEY, identifier);

        element.addContent(AssemblyEntry.toXmlList(version, REFERENCE_KEY, referenceSequences));
        element.addContent(AssemblyEntry.toXmlList(version, SOURCE_DOCUMENTS_KEY, sourceSequences));
        element.addContent(AssemblyEntry.toXmlList(version, UNASSEMBLED_KEY, unassembledSequences));

        Element contigsElem = new Element(CONTIG_KEY);
        element.addContent(contigsElem);
        for (Contig contig : contigs) {
            contigsElem.addContent(contig.toXML(version, ProgressListener.EMPTY));
        }

        Element numUnassembledElem = new Element(NUM_UNASSEMBLED_KEY);
        numUnassembledElem.setText(numUnassembled + "");
        element.addContent(numUnassembledElem);

        element.addContent(new Element("numberOfContigsGenerated").setText(numContigs+""));
        // The element is skipped when the count is zero, and the reader then defaults the count to
        // 0.
        if(numScaffolds > 0) {
            element.addContent(new Element("numberOfScaffoldsGenerated").setText(numScaffolds + ""));
        }

        if(consensusSequences != null) {
            String consensusName = "consensusSequences";
            // Each consensus element is renamed so the reader can find it by name, separate from
            // the other children.
            element.addContent(consensusSequences.toXML(version, ProgressListener.EMPTY).setName(consensusName));
        }
        if(scaffoldConsensusSequences != null) {
            String consensusName = "consensusSequencesForScaffolds";
            element.addContent(scaffoldConsensusSequences.toXML(version, ProgressListener.EMPTY).setName(consensusName));
        }

        return element;
    }

    @SuppressWarnings("unchecked")
    static List<AssemblyEntry> collectSequences(List<AnnotatedPluginDocument> plugInDocs) throws DocumentOperationException {
        List<AssemblyEntry> collectionOfSequenceDocuments = new ArrayList<AssemblyEntry>();
        for (AnnotatedPluginDocument doc : plugInDocs) {
            if (doc != null) {
                collectionOfSequenceDocuments.addAll(DocumentEntries.entriesOf(doc));
            }
        }
        return collectionOfSequenceDocuments;
    }
}
