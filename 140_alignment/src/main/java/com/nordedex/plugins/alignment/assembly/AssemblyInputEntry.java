/*
 * Bundles one assembler job: an AssemblerInput together with a display name, the documents or
 * alignment entries it came from, and the documents its results are reported against. Three static
 * factories build it from different sources. createFromEntries rebuilds reads from alignment rows
 * and appends the configured reference sequences. createFromRequest copies an AssemblyTask's
 * settings onto input built from whole documents, and createForRead wraps a single read, with its
 * mate if it has one. Fields are set once by the private constructor and never reassigned;
 * documents is null for the entries factory, and entries is null for the other two.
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
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

class AssemblyInputEntry {
    private String name;
    private AssemblerInput input;
    private List<AnnotatedPluginDocument> documents;
    private List<AlignmentSequenceEntry> entries;
    /**
     * Documents that results are reported against: the distinct source alignments for entries, or
     * the non-reference input documents for a request.
     */
    private List<AnnotatedPluginDocument> outputDocumentList;

    private AssemblyInputEntry(String name, AssemblerInput input, List<AnnotatedPluginDocument> documents, List<AlignmentSequenceEntry> entries, List<AnnotatedPluginDocument> outputDocumentList) {
        this.name = name;
        this.input = input;
        this.documents = documents;
        this.entries = entries;
        this.outputDocumentList = outputDocumentList;
    }

    public List<AnnotatedPluginDocument> getOutputDocuments() {
        return outputDocumentList;
    }

    public String getName2() {
        return name;
    }

    public AssemblerInput getInput() {
        return input;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    public List<AlignmentSequenceEntry> getEntries() {
        return entries;
    }

    /**
     * Skips changed entries. refs is kept parallel to inputReads, so index i in one always
     * describes index i in the other.
     */
    static AssemblyInputEntry createFromEntries(AssemblyOptions options, boolean unlimited, int maxContigs, String name, List<AlignmentSequenceEntry> entries) throws DocumentOperationException {
        List<NucleotideSequenceDocument> inputReads = new ArrayList<NucleotideSequenceDocument>();
        List<SequenceAlignmentDocument.ReferencedSequence> refs = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        // LinkedHashSet keeps each source alignment once, in the order it was first seen.
        Set<AnnotatedPluginDocument> sourceAlignments = new LinkedHashSet<AnnotatedPluginDocument>();
        for(AlignmentSequenceEntry entry : entries) {
            if(entry.isChanged()) {
                continue;
            }
            sourceAlignments.add(entry.getDocument());
            if(entry.isAlignmentOnly()) {
                // Alignment-only rows are copied with gaps stripped, so the copy no longer matches
                // any location in a source document.
                inputReads.add(new DefaultNucleotideSequence(entry.getSequence().getName(), SequenceUtilities.removeGaps(entry.getSequence().getCharSequence())));
                // The null keeps refs aligned with inputReads for this row that has no source
                // reference.
                refs.add(null);
            } else {
                inputReads.add((NucleotideSequenceDocument)entry.getSequence());
                refs.add(new SequenceAlignmentDocument.ReferencedSequence(entry.getDocument(), entry.getIndex()));
            }
        }
        // Only the loop above adds reads before this point, so an empty list means the group was
        // empty or every entry was changed.
        if(inputReads.isEmpty()) {
            String err = "No non-reference sequences in assembly group of size " + entries.size();
            for (AlignmentSequenceEntry entry : entries) {
                err += " entry=" + entry.getName3() + "/" + entry.getIndex();
            }
            throw new IllegalStateException(err);
        }
        List<NucleotideSequenceDocument> referenceSequenceDocs = new ArrayList<NucleotideSequenceDocument>();
        // Reference sequences are appended after the reads and also passed separately, each with a
        // ReferencedSequence pointing at its source document and index.
        for (AssemblerInput.ReferenceSequence referenceSequence : options.getReferenceSequences()) {
            NucleotideSequenceDocument referenceDocument = referenceSequence.getSequenceDocument(ProgressListener.EMPTY);
            referenceSequenceDocs.add(referenceDocument);
            inputReads.add(referenceDocument);
            refs.add(new SequenceAlignmentDocument.ReferencedSequence(referenceSequence.getSourceAnnotatedPluginDocument(), referenceSequence.getIndexOfSequenceInDocument()));
        }
        AssemblerInput input = new AssemblerInput(referenceSequenceDocs, inputReads, refs);
        // Unlimited maps to Integer.MAX_VALUE; otherwise maxContigs is used as given.
        input.setMaximumNumberOfContigsToGenerate(unlimited ? Integer.MAX_VALUE : maxContigs);
        return new AssemblyInputEntry(name, input, null, entries, new ArrayList<AnnotatedPluginDocument>(sourceAlignments));
    }

    static AssemblyInputEntry createFromRequest(String name, List<AnnotatedPluginDocument> documents, AssemblyTask task) {
        AssemblerInput input = new AssemblerInput(documents, task.referenceSequences, task.options.isReassembling(), task.options.getPartialDataFraction());
        input.setSaveUnusedReads(task.saveUnusedReads);
        input.setGenerateContigs(task.generateContigs);
        input.setSaveUsedReads(task.saveUsedReads);
        input.setSaveUsedReadsIncludeMates(task.saveUsedReadsIncludeMates);
        input.setMaximumNumberOfContigsToGenerate(task.unlimitedContigs ? Integer.MAX_VALUE : task.maxContigs);
        // Collects the source documents of the task's reference sequences so they can be dropped
        // from the output list.
        Set<AnnotatedPluginDocument> referenceDocs = new HashSet<AnnotatedPluginDocument>();
        for (AssemblerInput.ReferenceSequence referenceSequence : task.referenceSequences) {
            referenceDocs.add(referenceSequence.getSourceAnnotatedPluginDocument());
        }
        List<AnnotatedPluginDocument> outputDocuments = new ArrayList<AnnotatedPluginDocument>(documents);
        // removeAll drops every occurrence: inputs [A, R, B], where R holds a reference, give
        // outputs [A, B].
        outputDocuments.removeAll(referenceDocs);
        // Inputs [R] alone would leave nothing, so the full input list is used instead.
        if (outputDocuments.isEmpty()) {
            // The only option if there are no non-reference documents is to output reference documents back to the user
            outputDocuments = new ArrayList<AnnotatedPluginDocument>(documents);
        }
        return new AssemblyInputEntry(name, input, documents, null, outputDocuments);
    }

    static AssemblyInputEntry createForRead(AssemblerInput.Read read, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // Uses no reference sequences and one read; the same documents list serves as both the
        // source list and the output list.
        AssemblerInput input = new AssemblerInput(Collections.<NucleotideSequenceDocument>emptyList(), Collections.singletonList(read));
        return new AssemblyInputEntry(readName(read), input, documents, null, documents);
    }

    /**
     * A read without a mate keeps its own name; a paired read is named after what the two mates'
     * names share.
     */
    private static String readName(AssemblerInput.Read read) {
        NucleotideSequenceDocument mate = read.getMate();
        if(mate == null) {
            return read.getRead().getName();
        }
        return commonName(read.getRead().getName(), mate.getName());
    }

    /**
     * Equal-length names that differ in at most one position use the matching characters.
     * "sample_1"/"sample_2" gives "sample_" (7 ≥ 8−1), which becomes "sample" once the trailing
     * underscore is dropped.
     */
    private static String commonName(String name1, String name2) {
        if(name1.length() == name2.length()) {
            StringBuilder commonPart = new StringBuilder();
            for(int i = 0; i < name1.length(); ++i) {
                // Mismatched characters are skipped, not replaced, so "a1b"/"a2b" gives "ab".
                if(name1.charAt(i) == name2.charAt(i)) {
                    commonPart.append(name1.charAt(i));
                }
            }
            if(commonPart.length() >= name1.length() - 1) {
                String commonName = commonPart.toString();
                if(commonName.endsWith("_")) {
                    commonName = commonName.substring(0, commonName.length() - 1);
                }
                return commonName.trim();
            }
        }
        // Otherwise the longest shared prefix is used. "readA.f"/"readB.r" has 5 matching
        // positions, fewer than 6, so this branch returns "read".
        StringBuilder commonPrefix = new StringBuilder();
        for (int i=0; i<name1.length() && i<name2.length(); ++i) {
            if (name1.charAt(i) == name2.charAt(i)) {
                commonPrefix.append(name1.charAt(i));
            } else {
                break;
            }
        }
        // A shared prefix shorter than 3 characters is rejected, and the first name is returned
        // unchanged.
        if (commonPrefix.length() >= 3) {
            return commonPrefix.toString();
        }
        return name1;
    }
}
