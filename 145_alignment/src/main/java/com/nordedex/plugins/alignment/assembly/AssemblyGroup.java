/*
 * Builds the assembler input for one group of sequences and keeps it with the documents the group
 * was made from. createFromEntries works from individual sequence entries and takes its references
 * from the options. createWithReferences works from whole documents and is given its reference
 * sequences. Both record the non-reference source documents as the read documents. The getters
 * return the stored lists themselves, not copies. The documents list is null for groups built from
 * entries, and the entries list is null for groups built from documents.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
* A holder class for an input to the assembler, along with all inputs that led to it.
* <p/>
* @see com.nordedex.geneious.publicapi.plugin.AssemblerInput
*/
class AssemblyGroup {
    private String name;
    private AssemblerInput input;
    /**
     * Null when the group was built by createFromEntries.
     */
    private List<AnnotatedPluginDocument> documents;
    /**
     * Null when the group was built by createWithReferences.
     */
    private List<SequenceEntry> entries;
    /**
     * Source documents that are not references, in group order, with one element per document.
     */
    private List<AnnotatedPluginDocument> readDocuments;

    /**
     * Private, so groups are only built by the two factory methods below.
     */
    private AssemblyGroup(String name, AssemblerInput input, List<AnnotatedPluginDocument> documents,
            List<SequenceEntry> entries, List<AnnotatedPluginDocument> readDocuments) {
        this.name = name;
        this.input = input;
        this.documents = documents;
        this.entries = entries;
        this.readDocuments = readDocuments;
    }

    public List<AnnotatedPluginDocument> getReadDocuments() {
        return readDocuments;
    }

    public String getName() {
        return name;
    }

    public AssemblerInput getInput() {
        return input;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    public List<SequenceEntry> getEntries() {
        return entries;
    }

    /**
     * Splits the entries into non-reference sequences and a parallel list of back references, then
     * wraps them with the reference documents from the options in an AssemblerInput.
     */
    static AssemblyGroup createFromEntries(AssemblyOptions options, boolean generateMaxContigs, int maxContigCount, String groupName, List<SequenceEntry> inputGroup)
            throws DocumentOperationException
    {
        List<NucleotideSequenceDocument> unreferenceSequences = new ArrayList<NucleotideSequenceDocument>();
        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        // A LinkedHashSet keeps first-seen order and drops repeats, so a document that supplies
        // several entries appears only once among the read documents.
        Set<AnnotatedPluginDocument> originals = new LinkedHashSet<AnnotatedPluginDocument>();
        for(SequenceEntry entry : inputGroup) {
            if(!entry.isReference()) {
                originals.add(entry.getDocument());
                // Alignment rows are passed with their gaps removed and with a null back
                // reference, which keeps both lists index-aligned; for entries [alignment row,
                // plain sequence] the back references are [null, ReferencedSequence(doc, index)].
                if(entry.isAlignment()) {
                    unreferenceSequences.add(new DefaultNucleotideSequence(
                            entry.toUrnElement().getName(), SequenceUtilities.removeGaps(entry.toUrnElement().getCharSequence())));
                    referencedSequences.add(null);
                }
                else {
                    unreferenceSequences.add((NucleotideSequenceDocument)entry.toUrnElement());
                    referencedSequences.add(new SequenceAlignmentDocument.ReferencedSequence(
                            entry.getDocument(), entry.getSequenceIndex()));
                }
            }
        }
        List<AnnotatedPluginDocument> references = options.getReferenceSequenceDocuments(ProgressListener.EMPTY);
        // If every entry was a reference, this throws with each entry listed, giving a message
        // such as "... of size 2 entry=A/0 entry=B/1".
        if(unreferenceSequences.isEmpty()) {
            String details = "No non-reference sequences in assembly group of size " + inputGroup.size();
            for(SequenceEntry entry : inputGroup) {
                details += " entry=" + entry.getName() + '/' + entry.getSequenceIndex();
            }
            throw new IllegalStateException(details);
        }
        AssemblerInput input = new AssemblerInput(references, unreferenceSequences, referencedSequences);
        // Integer.MAX_VALUE is the largest cap an int allows, so choosing it effectively removes
        // the contig limit.
        input.setMaximumNumberOfContigsToGenerate(generateMaxContigs ? Integer.MAX_VALUE : maxContigCount);
        return new AssemblyGroup(groupName, input, null, inputGroup, new ArrayList<AnnotatedPluginDocument>(originals));
    }

    /**
     * Passes the whole group straight to the assembler and then works out which of the documents
     * are reads rather than reference sources.
     */
    static AssemblyGroup createWithReferences(String groupName, List<AnnotatedPluginDocument> group,
            AssemblyOptions options,
            boolean keepUnusedReads, boolean saveUsedReads, boolean saveMates, boolean generateContigs,
            boolean generateMaxContigs, int maxContigCount, List<AssemblerInput.ReferenceSequence> references,
            double minOverlap)
    {
        AssemblerInput input = new AssemblerInput(group, references, options.isReassemble(), minOverlap);
        input.setSaveUnusedReads(keepUnusedReads);
        input.setGenerateContigs(generateContigs);
        input.setSaveUsedReads(saveUsedReads);
        input.setSaveUsedReadsIncludeMates(saveMates);
        input.setMaximumNumberOfContigsToGenerate(generateMaxContigs ? Integer.MAX_VALUE : maxContigCount);

        // Gathers the source documents of all reference sequences, so that every occurrence of
        // those documents can be removed from the group copy.
        Set<AnnotatedPluginDocument> referenceDocuments = new HashSet<AnnotatedPluginDocument>();
        for(AssemblerInput.ReferenceSequence reference : references) {
            referenceDocuments.add(reference.getSourceAnnotatedPluginDocument());
        }

        List<AnnotatedPluginDocument> originals = new ArrayList<AnnotatedPluginDocument>(group);
        originals.removeAll(referenceDocuments);

        // When every document in the group is a reference source, the full group is used as the
        // read documents, so this list is only empty if the group is empty.
        if(originals.isEmpty()) {
            originals = new ArrayList<AnnotatedPluginDocument>(group);
        }

        return new AssemblyGroup(groupName, input, group, null, originals);
    }
}
