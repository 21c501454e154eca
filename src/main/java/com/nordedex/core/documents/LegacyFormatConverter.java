/*
 * Builds copies of plugin documents that can be serialized in the Version6_0 format. versionFor
 * chooses the target version for a document class. createOldVersionCopy picks sequence,
 * sequence-list or alignment copying from the runtime type, and the list and alignment helpers
 * send each member sequence back through copySequenceForOldVersion. Lists and alignments whose
 * data lives in a SequenceListOnDisk are rebuilt with a SequenceListOnDisk.Builder so they stay on
 * disk; all others are copied in memory. Each list or alignment result must report Version6_0 as
 * its oldest serializable version, or an IllegalStateException is thrown.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.SequenceSearchFolderViewDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocumentAccessor;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class LegacyFormatConverter {
    /**
     * A requested Version6_0 is returned as is. Sequence, alignment and sequence-list classes are
     * forced to Version6_0, and every other class keeps the requested version, even when it is
     * null. For example, (null, a SequenceDocument subclass) gives Version6_0.
     */
    public static Geneious.MajorVersion versionFor(Geneious.MajorVersion version, Class<? extends PluginDocument> clazz) {
        if(version != null && version == Geneious.MajorVersion.Version6_0) {
            return version;
        }
        // This test runs before the sequence checks, so a search-folder view class keeps the
        // requested version even if it also matches a later check.
        if(SequenceSearchFolderViewDocument.class.isAssignableFrom(clazz)) {
            return version;
        }
        if(SequenceDocument.class.isAssignableFrom(clazz)) {
            return Geneious.MajorVersion.Version6_0;
        }
        if(SequenceAlignmentDocument.class.isAssignableFrom(clazz) || SequenceListDocument.class.isAssignableFrom(clazz)) {
            return Geneious.MajorVersion.Version6_0;
        }
        return version;
    }

    public static XMLSerializable.OldVersionCompatible createOldVersionCopy(PluginDocument document) throws XMLSerializationException {
        // The branches are tested in order, so a class that implements more than one of these
        // interfaces takes the first branch it matches.
        Class documentClass = document.getClass();
        if (SequenceDocument.class.isAssignableFrom(documentClass)) {
            // DefaultSequenceDocument has its own accessor that copies without an XML round trip.
            // Any other sequence type goes through createSequenceCopyEditable.
            if (DefaultSequenceDocument.class.isAssignableFrom(documentClass)) {
                return DefaultSequenceDocumentAccessor.createCopyWithoutXmlCloning((DefaultSequenceDocument) document);
            }
            return SequenceUtilities.createSequenceCopyEditable((SequenceDocument) document);
        } else if (SequenceListDocument.class.isAssignableFrom(documentClass)) {
            return copySequenceListForOldVersion((SequenceListDocument) document);
        } else if (SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            return copyAlignmentForOldVersion((SequenceAlignmentDocument) document);
        } else if (DummyDocument.class.isAssignableFrom(documentClass)) {
            throw new XMLSerializationException("Sorry, but you can't export documents in a format compatible with old versions of Geneious " +
                    "if the plugin which the document was created by is not currently installed. Try going to Tools -> Plugins and " +
                    "installing the appropriate plugin.");
        } else {
            throw new IllegalArgumentException("class "+document.getClass()+" isn't a recognized old version supported class");
        }
    }

    private static DefaultAlignmentDocument copyAlignmentForOldVersion(SequenceAlignmentDocument document) throws XMLSerializationException {
        boolean onDisk = false;
        // Only a DefaultAlignmentDocument can be detected as on disk: it must hold alignment data
        // for sequences that are not in memory. Every other alignment is copied in memory.
        if(document instanceof DefaultAlignmentDocument) {
            onDisk = ((DefaultAlignmentDocument)document).getAlignmentDataForSequencesNotInMemory() != null;
        }
        DefaultAlignmentDocument newDocument;
        if(onDisk) {
            try {
                // Any sequence type other than NUCLEOTIDE is mapped to the PROTEIN alphabet.
                SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false,
                        document.getSequenceType() == SequenceType.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN,
                        true);
                // When the reference index is not negative, the reference sequence is given to the
                // builder before the loop adds the other sequences.
                if(document.getContigReferenceSequenceIndex() >= 0) {
                    builder.addAlignmentReferenceSequence(document.getSequence(document.getContigReferenceSequenceIndex()), ProgressListener.EMPTY);
                }
                if(document.getCircularLength() > 0) {
                    builder.setCircularAlignmentLength(document.getCircularLength());
                }
                for(int i = 0; i < document.getNumberOfSequences(); i++) {
                    SequenceDocument sequence = copySequenceForOldVersion(document.getSequence(i));
                    int mateIndex = document.getMateIndex(i);
                    if(mateIndex >= 0) {
                        // A mated pair is added once, when the loop reaches the lower index. If
                        // sequences 2 and 5 are mates, both go in at i = 2, and at i = 5 the mate
                        // index 2 is below i, so nothing is added. A mated sequence is never added
                        // through addSequence.
                        if(mateIndex >= i) {
                            // Only add mate pairs once from one side
                            builder.addSequenceWithMate(sequence,
                                    copySequenceForOldVersion(document.getSequence(mateIndex)),
                                    document.getMateExpectedDistance(i),
                                    document.getMateExpectedDistance(mateIndex),
                                    ProgressListener.EMPTY
                            );
                        }
                    }else {
                        builder.addSequence(sequence, ProgressListener.EMPTY);
                    }
                }
                newDocument = builder.toAlignmentDocument(ProgressListener.EMPTY);
            } catch (DocumentOperationException e) {
                // Builder failures are wrapped so that callers only have to handle
                // XMLSerializationException.
                throw new XMLSerializationException(e);
            }
        }else {
            newDocument = new DefaultAlignmentDocument();
            // Sequences are added in source order, so indices stay the same; setMates and the
            // reference index below both use the source indices.
            for (SequenceDocument sequence : document.getSequences()) {
                newDocument.addSequence(copySequenceForOldVersion(sequence));
            }
            for (int i = 0; i < document.getNumberOfSequences(); i++) {
                int mateIndex = document.getMateIndex(i);
                // The strict test sets each pair once from its lower index. A sequence listed as
                // its own mate gets no mate link on this path.
                if (mateIndex > i) {
                    newDocument.setMates(i, mateIndex, document.getMateExpectedDistance(i));
                }
            }
            if(document.getContigReferenceSequenceIndex() >= 0) {
                newDocument.setContigReferenceSequenceIndex(document.getContigReferenceSequenceIndex());
            }
        }
        // These properties are copied on both the disk path and the memory path.
        newDocument.setName(document.getName());
        newDocument.setContig(document.isContig());
        newDocument.setFreeEndGapAlignment(document.isFreeEndGapAlignment());
        newDocument.setAnnotationsOnConsensus(document.getAnnotationsOnConsensus());
        newDocument.setCircularLength(document.getCircularLength());
        newDocument.setQueryCentricAlignment(newDocument.isQueryCentricAlignment());

        // This checks that the finished copy really serializes back to Version6_0 before it is
        // returned.
        if (newDocument.getVersionSupport(XMLSerializable.VersionSupportType.OldestVersionSerializableTo) !=
                Geneious.MajorVersion.Version6_0) {
            throw new IllegalStateException("Failed to covert document to version 6");
        }
        return newDocument;
    }

    private static DefaultSequenceListDocument copySequenceListForOldVersion(SequenceListDocument document) throws XMLSerializationException {
        DefaultSequenceListDocument newSequenceList = copySequenceListContents(document);
        if(document instanceof PairedReads) {
            // A paired-reads manager is carried over only when the source implements PairedReads.
            newSequenceList.setPairedReadsManager(((PairedReads)document).getImmutablePairedReadManager());
        }
        // The list is cast to PluginDocument to read its name; a list that is not a PluginDocument
        // throws ClassCastException here.
        newSequenceList.setName(((PluginDocument) document).getName());
        if (newSequenceList.getVersionSupport(XMLSerializable.VersionSupportType.OldestVersionSerializableTo) !=
                Geneious.MajorVersion.Version6_0) {
            throw new IllegalStateException("Failed to covert document to version 6");
        }
        return newSequenceList;
    }

    private static DefaultSequenceListDocument copySequenceListContents(SequenceListDocument document) throws XMLSerializationException {

        List<NucleotideSequenceDocument> nucleotides = document.getNucleotideSequences();
        List<AminoAcidSequenceDocument> proteins = document.getAminoAcidSequences();

        // The disk path is used when the nucleotide list is on disk. It is also used when the
        // protein list is on disk and one of the two lists is empty. For example, 0 nucleotides
        // and an on-disk protein list gives the disk path; 3 nucleotides in memory and an on-disk
        // protein list gives the memory path.
        boolean onDisk = nucleotides instanceof SequenceListOnDisk || (proteins instanceof SequenceListOnDisk && (nucleotides.size() == 0 || proteins.size() == 0));
        if(onDisk) { // Keeps it on disk
            // The disk path copies one list only, nucleotides if any exist and proteins otherwise.
            // An empty on-disk nucleotide list with 4 proteins therefore builds a protein list.
            boolean isNucleotide = nucleotides.size() > 0;
            List<? extends SequenceDocument> sequences = isNucleotide ? nucleotides : proteins;
            try {
                SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false,
                        isNucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN,
                        false);
                for (SequenceDocument sequence : sequences) {
                    builder.addSequence(copySequenceForOldVersion(sequence), ProgressListener.EMPTY);
                }
                return builder.toSequenceListDocument(ProgressListener.EMPTY);
            } catch (DocumentOperationException e) {
                throw new XMLSerializationException(e);
            }
        }else {
            // Both lists are copied. The casts back to the element type throw ClassCastException
            // if a copy comes back as a different sequence type.
            List<NucleotideSequenceDocument> newNucs = new ArrayList<NucleotideSequenceDocument>(nucleotides.size());
            List<AminoAcidSequenceDocument> newAgs = new ArrayList<AminoAcidSequenceDocument>(proteins.size());

            for (NucleotideSequenceDocument sequence : nucleotides) {
                newNucs.add((NucleotideSequenceDocument)copySequenceForOldVersion(sequence));
            }
            for (AminoAcidSequenceDocument sequence : proteins) {
                newAgs.add((AminoAcidSequenceDocument)copySequenceForOldVersion(sequence));
            }
            return DefaultSequenceListDocument.forBothSequenceTypes(newNucs, newAgs);
        }
    }

    private static SequenceDocument copySequenceForOldVersion(SequenceDocument document) throws XMLSerializationException {
        // A sequence that already serializes to Version6_0 is returned unchanged. Any other
        // sequence is converted through createOldVersionCopy and checked a second time.
        if (!isOldVersionSerializable(document)) {
            document = (SequenceDocument)createOldVersionCopy((PluginDocument) document);
            if (!isOldVersionSerializable(document)) {
                throw new IllegalStateException("DefaultSequenceDocuments are always serializable to version 6");
            }
        }
        return document;
    }

    private static boolean isOldVersionSerializable(SequenceDocument document) {
        // The result is true only when the oldest serializable version is exactly Version6_0.
        return XMLSerializable.VersionSupportType.OldestVersionSerializableTo.getVersionSupport(document) ==
                Geneious.MajorVersion.Version6_0;
    }
}
