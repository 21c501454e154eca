/*
 * Supplies sample custom-code snippets as Java source text held in string constants, plus two
 * factory methods that package them for display or editing. Neither method compiles or runs the
 * text. Each factory builds a fresh list of OperationExample objects; the constructor adds a title
 * comment to each snippet and turns four-space runs into tabs. getOperationExamples returns nine
 * snippets that define performOperation, some with getOptions as well. getFilterExamples returns
 * three shorter snippets that define filterSequence or modifySequence. The class keeps no mutable
 * state.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Each private constant below is the full text of one example snippet, kept exactly as it will
 * appear apart from the conversion done in OperationExample.
 */
public class CustomCodeExamples {
    public static final String CUSTOM_CODE_NAME = "CustomCode";

    /**
     * Snippet returns true for any sequence whose residue string contains a '*' character, and
     * false otherwise.
     */
    private static final String FILTER_STOP_CODONS_SOURCE = "public static boolean filterSequence(SequenceDocument sequence) {\n" +
            "    return sequence.getSequenceString().contains(\"*\");\n" +
            "}";

    /**
     * Snippet adds the prefix "X " to a sequence name. The startsWith check stops a second run
     * from stacking prefixes, so "Seq1" becomes "X Seq1" and then stays "X Seq1".
     */
    private static final String ADJUST_NAMES_SOURCE = "public static void modifySequence(DefaultSequenceDocument sequence) {\n" +
            "    if (!sequence.getName().startsWith(\"X \"))\n" +
            "        sequence.setName(\"X \"+sequence.getName());\n" +
            "}";



    /**
     * Snippet scans the characters by zero-based index and adds a single-residue annotation named
     * "*" of type "Stop Codon" at each '*'. It passes i + 1 as both ends of the interval, so a '*'
     * at index 4 is annotated at position 5, which suggests the intervals are one-based.
     */
    private static final String ANNOTATE_STOP_CODONS_SOURCE = "public static void modifySequence(DefaultSequenceDocument sequence) {\n" +
            "   SequenceCharSequence charSequence = sequence.getCharSequence();\n" +
            "   for(int i=0;i<charSequence.length();i++) {\n" +
            "       if (charSequence.charAt(i)=='*') {\n" +
            "           SequenceAnnotationInterval interval = new SequenceAnnotationInterval(i + 1, i + 1, SequenceAnnotationInterval.Direction.none);\n" +
            "           SequenceAnnotation annotation = new SequenceAnnotation(\"*\",\"Stop Codon\", interval);\n" +
            "           sequence.addSequenceAnnotation(annotation);\n" +
            "       }\n" +
            "   }\n" +
            "}";

    /**
     * Snippet appends the characters of every nucleotide sequence returned by
     * SequenceUtilities.getSequences in iteration order. It returns one document named
     * "Concatenated Sequences", so inputs "ACG" and "TT" give "ACGTT".
     */
    private static final String CONCATENATE_SEQUENCES_SOURCE =
"// This is an example operation that concatenates all input nucleotide sequences\n" +
"\n" +
"public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
"                                                      ProgressListener progressListener) throws DocumentOperationException {\n" +
"    StringBuilder builder = new StringBuilder();\n" +
"\n" +
"    for (SequenceDocument sequence : SequenceUtilities.getSequences(documents,\n" +
"            SequenceDocument.Alphabet.NUCLEOTIDE, progressListener)) {\n" +
"        builder.append(sequence.getCharSequence());\n" +
"    }\n" +
"\n" +
"    DefaultNucleotideSequence resultSequence = new DefaultNucleotideSequence(\"Concatenated Sequences\",builder.toString());\n" +
"    return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(resultSequence));\n" +
"}\n";


    /**
     * Snippet declares one integer option and reads it back by the same key "numberOfNucleotides".
     * It takes that many leading residues from each sequence, capped by the sequence length, and
     * joins them into one result. It also records one "Source" annotation per input, spanning the
     * residues that input contributed. The interval is computed before the append, so its start is
     * the current length plus one. For example, with 3 and inputs "ACGTT" and "GA", the intervals
     * are 1–3 and 4–5, the result is "ACGGA", and it is named "First 3 Nucleotides".
     */
    private static final String FIRST_NUCLEOTIDES_SOURCE =
"// An example operation that takes the first few nucleotides from each sequence and forms a new sequence made up of those.\n" +
"\n" +
"public static Options getOptions() throws DocumentOperationException {\n" +
"    Options options = new Options(getThisClass());\n" +
"    options.addIntegerOption(\"numberOfNucleotides\",\"Number of nucleotides to take from each sequence:\",3,1,1000);\n" +
"    return options;\n" +
"}\n" +
"\n" +
"public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
"                                                      ProgressListener progressListener) throws DocumentOperationException {\n" +
"    StringBuilder resultSequenceString = new StringBuilder();\n" +
"    List<SequenceAnnotation> resultAnnotations = new ArrayList<SequenceAnnotation>();\n" +
"    int numberOfNucleotides = ((Options.IntegerOption) options.getOption(\"numberOfNucleotides\")).getValue();\n" +
"\n" +
"    for (SequenceDocument sequence : SequenceUtilities.getSequences(documents,\n" +
"            SequenceDocument.Alphabet.NUCLEOTIDE, progressListener)) {\n" +
"        int numberOfNucleotidesToExtract = Math.min(numberOfNucleotides, sequence.getSequenceLength());\n" +
"        String firstNucleotidesFromThisSequence = sequence.getCharSequence().\n" +
"                subSequence(0, numberOfNucleotidesToExtract).toString();\n" +
"\n" +
"        // Create an annotation which we'll add to the final sequence indicating the source sequence the region is from:\n" +
"        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(resultSequenceString.length() + 1,\n" +
"                resultSequenceString.length() + numberOfNucleotidesToExtract);\n" +
"        resultAnnotations.add(new SequenceAnnotation(sequence.getName(), \"Source\", interval));\n" +
"\n" +
"        resultSequenceString.append(firstNucleotidesFromThisSequence);\n" +
"    }\n" +
"\n" +
"    // And finally construct the document to return from the operation:\n" +
"    String resultName = \"First \" + numberOfNucleotides + \" Nucleotides\";\n" +
"    DefaultNucleotideSequence resultSequence = new DefaultNucleotideSequence(resultName,resultSequenceString.toString());\n" +
"    resultSequence.setAnnotations(resultAnnotations);\n" +
"    AnnotatedPluginDocument resultDocument  = DocumentUtilities.createAnnotatedPluginDocument(resultSequence);\n" +
"    return Collections.singletonList(resultDocument);\n" +
"}";    

    /**
     * Snippet handles three document shapes separately and drops any other input without a result.
     * A single nucleotide sequence is renamed on the new sequence itself. A sequence list only
     * contributes its nucleotide sequences. An alignment is processed when its first sequence is a
     * nucleotide sequence, and its name is set on the wrapping document rather than on the
     * alignment.
     */
    private static final String REVERSE_COMPLEMENT_SOURCE =
                    "// An example operation which produces the reverse complement of any nucleotide sequence, sequence list, or alignment.\n" +
"\n" +
"public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
"                                                      ProgressListener progressListener) throws DocumentOperationException {\n" +
"    List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();\n" +
"    for (AnnotatedPluginDocument document : documents) {\n" +
"        PluginDocument pluginDocument = document.getDocument();\n" +
"        if (pluginDocument instanceof NucleotideSequenceDocument) {\n" +
"            NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) pluginDocument;\n" +
"            DefaultSequenceDocument newSequence = SequenceExtractionUtilities.reverseComplement(sequence);\n" +
"            newSequence.setName(\"Reverse Complement of \"+sequence.getName());\n" +
"            results.add(DocumentUtilities.createAnnotatedPluginDocument(newSequence));\n" +
"        }\n" +
"        else if (pluginDocument instanceof SequenceListDocument) {\n" +
"            SequenceListDocument sequenceList = (SequenceListDocument) pluginDocument;\n" +
"            List<SequenceDocument> newSequences = new ArrayList<SequenceDocument>();\n" +
"            for (NucleotideSequenceDocument sequence : sequenceList.getNucleotideSequences()) {\n" +
"                DefaultSequenceDocument newSequence = SequenceExtractionUtilities.reverseComplement(sequence);\n" +
"                newSequence.setName(\"Reverse Complement of \"+sequence.getName());\n" +
"                newSequences.add(newSequence);\n" +
"            }\n" +
"            DefaultSequenceListDocument newSequenceList = DefaultSequenceListDocument.forBothSequenceTypes(newSequences,\n" +
"                    ProgressListener.EMPTY);\n" +
"            results.add(DocumentUtilities.createAnnotatedPluginDocument(newSequenceList));\n" +
"        }\n" +
"        else if (pluginDocument instanceof SequenceAlignmentDocument) {\n" +
"            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;\n" +
"            if (alignment.getSequence(0) instanceof NucleotideSequenceDocument) {\n" +
"                SequenceAlignmentDocument newAlignment = SequenceExtractionUtilities.reverseComplement(alignment);\n" +
"                AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(newAlignment);\n" +
"                newDocument.setName(\"Reverse Complement of \"+alignment.getName());\n" +
"                results.add(newDocument);\n" +
"            }\n" +
"        }\n" +
"    }\n" +
"    return results;\n" +
"}";

    /**
     * Snippet counts annotations per document and stores the total, as text via "" + count, in the
     * "#Annotations" field of a duplicate of each input. Any other document type gets 0. Two
     * overloads of getAnnotationCount exist: one sums a sequence's visible annotations plus its
     * track annotations, and the other sums track counts and returns 0 when the manager is null.
     * Alignments also add consensus annotations and consensus tracks. For example, 3 visible and 1
     * invisible annotations plus tracks holding 2 and 4 give 3 + 6 = 9.
     */
    private static final String COUNT_ANNOTATIONS_SOURCE =

            "// An example operation which counts the number of annotations in each document and\n" +
"// adds adds that value as a field that will show up in the document table.\n" +
"\n" +
"public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
"                                                      ProgressListener progressListener) throws DocumentOperationException {\n" +
"    List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();\n" +
"    DocumentField field = DocumentField.createStringField(\"#Annotations\",\n" +
"            \"The number of annotations in the document\",\"annotationCount\");\n" +
"    for (AnnotatedPluginDocument document : documents) {\n" +
"        PluginDocument pluginDocument = document.getDocument();\n" +
"        int annotationCount = 0;\n" +
"        if (pluginDocument instanceof SequenceDocument) {\n" +
"            annotationCount = getAnnotationCount((SequenceDocument)pluginDocument);\n" +
"        }\n" +
"        else if (pluginDocument instanceof SequenceListDocument) {\n" +
"            SequenceListDocument sequenceList = (SequenceListDocument) pluginDocument;\n" +
"            for (SequenceDocument sequence : sequenceList.getNucleotideSequences()) {\n" +
"                annotationCount += getAnnotationCount(sequence);\n" +
"            }\n" +
"            for (SequenceDocument sequence : sequenceList.getAminoAcidSequences()) {\n" +
"                annotationCount += getAnnotationCount(sequence);\n" +
"            }\n" +
"        }\n" +
"        else if (pluginDocument instanceof SequenceAlignmentDocument) {\n" +
"            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;\n" +
"            for (SequenceDocument sequence : alignment.getSequences()) {\n" +
"                annotationCount += getAnnotationCount(sequence);\n" +
"            }\n" +
"            annotationCount += getVisibleAnnotationCount(alignment.getAnnotationsOnConsensus());\n" +
"            annotationCount += getAnnotationCount(SequenceTrack.getTrackManager(alignment)); // Tracks on the consensus\n" +
"        }\n" +
"        AnnotatedPluginDocument result = DocumentUtilities.duplicateDocument(document, false);\n" +
"        results.add(result);\n" +
"        result.setFieldValue(field,\"\"+annotationCount);\n" +
"    }\n" +
"    return results;\n" +
"}\n" +
"\n" +
"private static int getAnnotationCount(SequenceDocument sequence) {\n" +
"    int annotationCount = getVisibleAnnotationCount(sequence.getSequenceAnnotations());\n" +
"    SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);\n" +
"    return annotationCount + getAnnotationCount(trackManager);\n" +
"}\n" +
"\n" +
"// Counts all visible annotations. There are special invisible annotations that are used for example for\n" +
"// recording the original numbering on a sequence.\n" +
"private static int getVisibleAnnotationCount(List<SequenceAnnotation> annotations) {\n" +
"    int annotationCount = 0;\n" +
"    for (SequenceAnnotation annotation : annotations) {\n" +
"        if (!SequenceAnnotation.isInvisibleAnnotationType(annotation.getType()))\n" +
"            annotationCount++;\n" +
"    }\n" +
"    return annotationCount;\n" +
"}\n" +
"\n" +
"private static int getAnnotationCount(SequenceTrack.Manager trackManager) {\n" +
"    int annotationCount = 0;\n" +
"    if (trackManager!=null) {\n" +
"        for (SequenceTrack track : trackManager.getTracks()) {\n" +
"            annotationCount+=track.getSequenceAnnotationCount();\n" +
"        }\n" +
"    }\n" +
"    return annotationCount;\n" +
"}";

    /**
     * Snippet reads the type and both flags once, outside the transformer, and captures them as
     * final locals for the anonymous class. Each sequence is copied as editable. For every
     * annotation whose type matches the chosen type ignoring case ("cds" matches "CDS"), each
     * interval is rebuilt with the same bounds and direction plus the two truncation flags. Other
     * annotations are left unchanged. The text "truncated " is passed with the transformer to
     * createNewDocumentsByTransformingSequences.
     */
    private static final String TRUNCATE_ANNOTATIONS_SOURCE =

            "// An example operation that sets each annotation of the type chosen by the user to be truncated.\n" +
"\n" +
"public static Options getOptions() throws DocumentOperationException {\n" +
"    Options options = new Options(getThisClass());\n" +
"    options.addStringOption(\"annotationType\",\"Annotation type to truncate:\",\"CDS\");\n" +
"    options.addBooleanOption(\"truncateLeft\",\"Truncate left-hand side\",true);\n" +
"    options.addBooleanOption(\"truncateRight\",\"Truncate right-hand side\",true);\n" +
"    return options;\n" +
"}\n" +
"\n" +
"public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
"                                                             ProgressListener progressListener) throws DocumentOperationException {\n" +
"    final boolean truncateLeft = (Boolean) options.getValue(\"truncateLeft\");\n" +
"    final boolean truncateRight = (Boolean) options.getValue(\"truncateRight\");\n" +
"    final String annotationType = (String) options.getValue(\"annotationType\");\n" +
"    SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {\n" +
"        public SequenceDocument transformSequence(SequenceDocument originalSequence) {\n" +
"            DefaultSequenceDocument newSequence = SequenceUtilities.createSequenceCopyEditable(originalSequence);\n" +
"            List<SequenceAnnotation> annotations = newSequence.getSequenceAnnotations();\n" +
"            for(SequenceAnnotation annotation:annotations) {\n" +
"                if (annotation.getType().equalsIgnoreCase(annotationType)) {\n" +
"                    List<SequenceAnnotationInterval> intervals = annotation.getIntervals();\n" +
"                    List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();\n" +
"                    for(SequenceAnnotationInterval interval: intervals) {\n" +
"                        newIntervals.add(new SequenceAnnotationInterval(\n" +
"                                interval.getMinimumIndex(), interval.getMaximumIndex(),\n" +
"                                interval.getDirection(), truncateLeft, truncateRight));\n" +
"                    }\n" +
"                    annotation.setIntervals(newIntervals);\n" +
"                }\n" +
"            }\n" +
"            newSequence.setAnnotations(annotations);\n" +
"            return newSequence;\n" +
"        }\n" +
"    };\n" +
"    return SequenceUtilities.createNewDocumentsByTransformingSequences(\n" +
"            documents, transformer, progressListener, \"truncated \");\n" +
"}\n";    
    
    /**
     * Snippet accepts exactly one alignment with a reference sequence (an index of zero or more)
     * and throws otherwise. It leaves out the reference and sorts the remaining reads by leading
     * gap count. It keeps a running currentSequence and compares each next read only over the span
     * from that read's first residue to where current's trailing gaps begin. Columns where both
     * have '-' are skipped, and letters are compared ignoring case. Identity is rounded: 9 matches
     * and 1 mismatch give 90 and merge at the default of 90, while 17 and 2 give 89 and do not. A
     * merge replaces current with the consensus of the pair, named "A & B" and trimmed to 100
     * characters. A failed merge stores current ungapped and starts over from the new read. The
     * last current is stored after the loop. The two-part progress covers the merge loop and then
     * building the list.
     */
    private final static String CONTIG_MERGE_SOURCE = "// This custom code iterates over sequences in a contig (after sorting by start position).\n" +
"// Adjacent sequences with sufficient overlap and similarity are merged into a single sequence\n" +
"// using the consensus sequence operation to resolve regions of disagreement.\n" +
"\n" +
"import jebl.util.CompositeProgressListener;\n" +
"\n" +
"public static Options getOptions() throws DocumentOperationException {\n" +
"    Options options = new Options(getThisClass());\n" +
"    options.addIntegerOption(\"minimumOverlap\",\"Minimum overlap to merge sequences:\",3,1,1000)\n" +
"            .setDescription(\"The minimum number of bases that must overlap between two sequences to merge them.\");\n" +
"    options.addIntegerOption(\"minimumIdentity\",\"Minimum percentage identical in overlap region:\",90,1,100);\n" +
"    return options;\n" +
"}\n" +
"\n" +
"public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
"                                                             ProgressListener progressListener) throws DocumentOperationException {\n" +
"    progressListener.setMessage(\"Finding and merging sequences\");\n" +
"    if (documents.size()!=1)\n" +
"        throw new DocumentOperationException(\"This workflow requires a single contig document as input\");\n" +
"    PluginDocument pluginDocument = documents.get(0).getDocument();\n" +
"    if (!(pluginDocument instanceof SequenceAlignmentDocument))\n" +
"        throw new DocumentOperationException(\"This workflow requires a single contig document as input\");\n" +
"    SequenceAlignmentDocument contig = (SequenceAlignmentDocument) pluginDocument;\n" +
"    int referenceSequenceIndex = contig.getContigReferenceSequenceIndex();\n" +
"    if (referenceSequenceIndex<0)\n" +
"        throw new DocumentOperationException(\"This workflow requires a single contig which has a reference sequence\");\n" +
"    List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();\n" +
"    for(int sequenceIndex = 0; sequenceIndex < contig.getNumberOfSequences(); sequenceIndex++) {\n" +
"        if (sequenceIndex == referenceSequenceIndex)\n" +
"            continue;\n" +
"        sequences.add(contig.getSequence(sequenceIndex));\n" +
"    }\n" +
"    Collections.sort(sequences, new Comparator<SequenceDocument>() {\n" +
"        @Override\n" +
"        public int compare(SequenceDocument o1, SequenceDocument o2) {\n" +
"            return o1.getCharSequence().getLeadingGapsLength() - o2.getCharSequence().getLeadingGapsLength();\n" +
"        }\n" +
"    });\n" +
"    int minimumOverlap = (Integer)options.getValue(\"minimumOverlap\");\n" +
"    int minimumPercentageIdentity = (Integer)options.getValue(\"minimumIdentity\");\n" +
"    SequenceDocument currentSequence = null;\n" +
"    SequenceListOnDisk.Builder resultsBuilder = new SequenceListOnDisk.Builder(false, SequenceUtilities.getAlphabet(sequences.get(0)),false);\n" +
"    CompositeProgressListener compositeListener = new CompositeProgressListener(progressListener, 2);\n" +
"    for (int sequenceIndex=0;sequenceIndex<sequences.size();sequenceIndex++) {\n" +
"        if (compositeListener.setProgress(sequenceIndex, sequences.size()))\n" +
"            throw new DocumentOperationException.Canceled();\n" +
"        SequenceDocument sequence = sequences.get(sequenceIndex);\n" +
"        if (currentSequence==null) {\n" +
"            currentSequence = sequence;\n" +
"            continue;\n" +
"        }\n" +
"        SequenceCharSequence currentCharSequence = currentSequence.getCharSequence();\n" +
"        SequenceCharSequence thisCharSequence = sequence.getCharSequence();\n" +
"        int matches = 0;\n" +
"        int mismatches = 0;\n" +
"        for(int position = thisCharSequence.getLeadingGapsLength(); position<currentCharSequence.getTrailingGapsStartIndex();position++) {\n" +
"            char c1 = thisCharSequence.charAt(position);\n" +
"            char c2 = currentCharSequence.charAt(position);\n" +
"            if (c1=='-' && c2=='-')\n" +
"                continue;\n" +
"            if (Character.toUpperCase(c1)==Character.toUpperCase(c2))\n" +
"                matches++;\n" +
"            else\n" +
"                mismatches++;\n" +
"        }\n" +
"        if (matches+mismatches>=minimumOverlap && Math.round(((double)matches)*100/(matches+mismatches))>=minimumPercentageIdentity) {\n" +
"            DefaultAlignmentDocument pairwiseAlignment = new DefaultAlignmentDocument(\"\",currentSequence, sequence);\n" +
"            DefaultSequenceDocument consensusSequence = SequenceUtilities.createSequenceCopyEditable(SequenceUtilities.generateConsensus(pairwiseAlignment, ProgressListener.EMPTY));\n" +
"            consensusSequence.setName(StringUtilities.trimToLength(currentSequence.getName()+\" & \"+sequence.getName(),100,true));\n" +
"            currentSequence = consensusSequence;\n" +
"        }\n" +
"        else {\n" +
"            resultsBuilder.addSequence(SequenceExtractionUtilities.removeGaps(currentSequence),ProgressListener.EMPTY);\n" +
"            currentSequence = sequence;\n" +
"        }\n" +
"    }\n" +
"    resultsBuilder.addSequence(SequenceExtractionUtilities.removeGaps(currentSequence),ProgressListener.EMPTY);\n" +
"    compositeListener.beginNextSubtask();\n" +
"    AnnotatedPluginDocument resultDocument  = DocumentUtilities.createAnnotatedPluginDocument(resultsBuilder.toSequenceListDocument(compositeListener));\n" +
"    return Collections.singletonList(resultDocument);\n" +
"}\n";

/**
 * Snippet lowercases the whole name list and splits it with String.split, which treats the
 * separator as a regular expression. It trims each piece and keeps the pieces in a set. Sequence
 * names are lowercased before they are compared. With partial matching, a name is kept if it
 * contains any wanted piece. Without it, the name must equal a piece exactly. For example, the
 * list "Abc, def" yields {"abc", "def"}: "ABC" is kept either way, but "xabcx" is kept only with
 * partial matching. The transformer returns the original sequence or null.
 */
private final static String FILTER_BY_NAME_SOURCE =
        "// An example operation that filters out a subset of sequences based on their names\n" +
"\n" +
"public static Options getOptions() throws DocumentOperationException {\n" +
"\tOptions options = new Options(getThisClass());\n" +
"\toptions.addMultipleLineStringOption(\"listOfNames\",\"Names to Extract:\",\"\",10,true).setFillHorizontalSpace(true);\n" +
"\toptions.addStringOption(\"separator\",\"Separator:\",\",\");\n" +
"\toptions.addBooleanOption(\"matchPartialNames\",\"Match partial names\",false);\n" +
" \treturn options;\n" +
"}\n" +
"\n" +
"public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t ProgressListener progressListener) throws DocumentOperationException {\n" +
"\tString listOfNames = options.getOption(\"listOfNames\").getValueAsString().toLowerCase();\n" +
"\tfinal Set<String> namesWanted = new HashSet<String>();\n" +
"\tfinal boolean matchPartialNames = ((Options.BooleanOption)options.getOption(\"matchPartialNames\")).getValue();\n" +
"    for(String name:listOfNames.split(options.getOption(\"separator\").getValueAsString())) {\n" +
"\t\tnamesWanted.add(name.trim());\n" +
"\t}\n" +
"\n" +
"\tSequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {\n" +
"\t\tpublic SequenceDocument transformSequence(SequenceDocument originalSequence) {\n" +
"\t\t\tString name = originalSequence.getName().toLowerCase();\n" +
"\t\t\tif (matchPartialNames) {\n" +
"\t\t\t\tfor(String nameWanted:namesWanted) {\n" +
"\t\t\t\t\tif (name.contains(nameWanted))\n" +
"\t\t\t\t\t\treturn originalSequence;\n" +
"\t\t\t\t}\n" +
"\t\t\t\treturn null;\n" +
"\t\t\t}\n" +
"\t\t\telse {\n" +
"\t\t\t\tif (namesWanted.contains(name))\n" +
"\t\t\t\t\treturn originalSequence;\n" +
"\t\t\t\telse\n" +
"\t\t\t\t\treturn null;\n" +
"\t\t\t}\n" +
"\t\t}\n" +
"\t};\n" +
"\treturn SequenceUtilities.createNewDocumentsByTransformingSequences(\n" +
"\t\t\tdocuments, transformer, progressListener, \"filtered \");\n" +
"}";

    /**
     * Snippet walks the child services of the local database depth first, through the recursive
     * getFolderSizes. It casts each child to DatabaseService and sums the "document_size" field of
     * every document a browse query returns, skipping documents without the field. Folders
     * totalling zero are left out. The TreeMap is keyed by size, so the dialog lists folders from
     * smallest to largest. When two folders share a size, the key is raised until it is free, so
     * two 1024-byte folders appear as 1024 and 1025. Cancellation is checked before each child.
     * performOperation shows a non-modal dialog and then always throws Canceled, so it never
     * returns documents.
     */
    private final static String FOLDER_SIZES_SOURCE =
            "//This custom code iterates recursively over all folders in the local database, does a browse query to list\n" +
"//their contents and adds up the total size of each. At the end a dialog is displayed with all folder sizes.\n" +
"//WARNING: This breaks the workflow model slightly because there is no input or output, it just cancels the whole workflow.\n" +
"\n" +
"public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
"\t\t\t\t\t\t\t\t\t\t\t\t\t  ProgressListener progressListener) throws DocumentOperationException {\n" +
"\tfinal Map<Long, String> map = new TreeMap<Long, String>();\n" +
"\tgetFolderSizes(map, PluginUtilities.getGeneiousService(PluginUtilities.LOCAL_DATABASE_SERVICE_UNIQUE_ID), progressListener);\n" +
"\t\n" +
"\tStringBuilder sb = new StringBuilder();\n" +
"\tfor (Map.Entry<Long, String> entry : map.entrySet()) {\n" +
"\t\tsb.append(StringUtilities.bytesToString(entry.getKey())).append(\": \").append(entry.getValue()).append(\"\\n\");\n" +
"\t}\n" +
"\t\n" +
"\tDialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, \"Results\");\n" +
"\tdialogOptions.setModal(false);\n" +
"\tDialogs.showDialog(dialogOptions, sb.toString());\n" +
"\tthrow new DocumentOperationException.Canceled();\n" +
"}\n" +
"\n" +
"public static void getFolderSizes(Map<Long, String> map, GeneiousService service, ProgressListener progressListener) throws DocumentOperationException {\n" +
"\tList<GeneiousService> childServices = service.getChildServices();\n" +
"\tfor (GeneiousService childService : childServices) {\n" +
"\t\tif (progressListener.isCanceled()) {\n" +
"\t\t\tthrow new DocumentOperationException.Canceled();\n" +
"\t\t}\n" +
"\t\tDatabaseService databaseService = (DatabaseService)childService;\n" +
"\t\tList<AnnotatedPluginDocument> docs;\n" +
"\t\ttry {\n" +
"\t\t\tdocs = (databaseService).retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);\n" +
"\t\t} catch (DatabaseServiceException e) {\n" +
"\t\t\tthrow new DocumentOperationException(e);\n" +
"\t\t}\n" +
"\t\tLong totalSize = 0L;\n" +
"\t\tfor (AnnotatedPluginDocument doc : docs) {\n" +
"\t\t\tObject size = doc.getFieldValue(\"document_size\");\n" +
"\t\t\tif (size != null) {\n" +
"\t\t\t\ttotalSize += ((Number)size).longValue();\n" +
"\t\t\t}\n" +
"\t\t}\n" +
"\t\tif (totalSize > 0) {\n" +
"\t\t\twhile (map.containsKey(totalSize)) {\n" +
"\t\t\t\ttotalSize ++; //HACK since I cant use an anonymous inner class to sort the map by values :(\n" +
"\t\t\t}\n" +
"\t\t\tmap.put(totalSize, databaseService.getFullPath());\n" +
"\t\t}\n" +
"\t\t//sb.append(StringUtilities.bytesToString(totalSize)).append(\": \").append(databaseService.getFullPath()).append(\"\\n\");\n" +
"\t\tgetFolderSizes(map, childService, progressListener);\n" +
"\t}\n" +
"}";

    /**
     * Snippet splits each input sequence list into parts of at most sequencesPerList sequences and
     * throws on any input that is not a list. A paired read is added together with its mate when
     * the read has the lower index. The higher index is skipped, and doneFromThisList grows by
     * two, so a pair is never split across parts. A part is closed when the builder reaches the
     * limit or this list is exhausted, so parts never mix input lists. Parts are numbered by
     * results.size() + 1 across all inputs. For example, 250 unpaired reads in list A with a limit
     * of 100 give "A Part 1" to "A Part 3" of sizes 100, 100 and 50, and the first part of a
     * following list B is "B Part 4". The builder is created lazily, so no empty part is emitted
     * after a flush.
     */
    private final static String SPLIT_SEQUENCE_LIST_SOURCE = "import jebl.util.CompositeProgressListener;\n" +
"\n" +
"public static Options getOptions() throws DocumentOperationException {\n" +
"\tOptions options = new Options(getThisClass());\n" +
"\toptions.addIntegerOption(\"sequencesPerList\",\"Sequences per list:\",100000,2,999999999);\n" +
" \treturn options;\n" +
"}\n" +
"\n" +
"public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
"                                                             ProgressListener progressListener) throws DocumentOperationException {\n" +
"    int sequencesPerList = (Integer)options.getOption(\"sequencesPerList\").getValue();\n" +
"    SequenceListOnDisk.Builder builder = null;\n" +
"    List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();\n" +
"    CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, documents.size());\n" +
"    for (AnnotatedPluginDocument document : documents) {\n" +
"        compositeProgressListener.beginSubtask();\n" +
"        final PluginDocument pluginDocument = document.getDocument();\n" +
"        if (!(pluginDocument instanceof SequenceListDocument))\n" +
"            throw new DocumentOperationException(\"Can only split sequence list documents\");\n" +
"        PairedReads pairedReads = null;\n" +
"        List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)pluginDocument).getNucleotideSequences();\n" +
"        if (pluginDocument instanceof PairedReads) {\n" +
"            pairedReads = (PairedReads) pluginDocument;\n" +
"        }\n" +
"        int doneFromThisList = 0;\n" +
"        int numberInThisList = sequences.size();\n" +
"        for(int i=0;i<numberInThisList;i++) {\n" +
"            if (compositeProgressListener.setProgress(i,numberInThisList))\n" +
"                throw new DocumentOperationException.Canceled();\n" +
"            if (builder==null) {\n" +
"                builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);\n" +
"            }\n" +
"            if (pairedReads!=null && pairedReads.getMateIndex(i)>=0) {\n" +
"                final int mateIndex = pairedReads.getMateIndex(i);\n" +
"                if (mateIndex <i)\n" +
"                    continue; // already done\n" +
"                builder.addSequenceWithMate(sequences.get(i), sequences.get(mateIndex),pairedReads.getMateExpectedDistance(i),pairedReads.getMateExpectedDistance(mateIndex),ProgressListener.EMPTY);\n" +
"                doneFromThisList+=2;\n" +
"            }\n" +
"            else {\n" +
"                builder.addSequence(sequences.get(i),ProgressListener.EMPTY);\n" +
"                doneFromThisList++;\n" +
"            }\n" +
"            if (doneFromThisList==numberInThisList || builder.getNumberOfSequences()>=sequencesPerList) {\n" +
"                final DefaultSequenceListDocument resultDocument = builder.toSequenceListDocument(ProgressListener.EMPTY);\n" +
"                resultDocument.setName(document.getName()+\" Part \"+(results.size()+1));\n" +
"                results.add(DocumentUtilities.createAnnotatedPluginDocument(resultDocument));\n" +
"                builder = null;\n" +
"            }\n" +
"        }\n" +
"    }\n" +
"    return results;\n" +
"}";

/**
 * Immutable holder for one example. Its fields are package-private, so code outside this package
 * cannot read them directly.
 */
public static class OperationExample {
    final String title;
    /**
     * The stored snippet text, which includes the title header and tab indentation; it is not the
     * raw source argument.
     */
    final String code;
    final String description;

    /**
     * The parameters arrive as title, description, source, which is a different order from the
     * field declarations; the factory calls below follow this order.
     */
    public OperationExample(String title, String description, String source) {
        this.title = title;
        this.description = description;
        // The code is shown with a title comment and four-space indents turned into tabs
        String indent = CharSequenceUtilities.repeatedCharSequence(" ", 4).toString();
        // The title is added as a Java line comment followed by a blank line, so the result still
        // parses as code. For example, title "T" gives "// T\n\n" before the snippet.
        String header = "// " + title + "\n\n";
        // String.replace swaps every run of four spaces anywhere in the text, including inside
        // string literals, so eight leading spaces become two tabs. Sources that are already
        // tab-indented keep their tabs, and only their space runs change.
        code = header + source.replace(indent, "\t");
    }
}

    /**
     * Builds a new list on each call, with nine operation examples whose descriptions are all
     * empty. The order of the add calls sets the list order, and it matches the numbering in the
     * titles.
     */
    public static List<OperationExample> getOperationExamples() {
        List<OperationExample> examples = new ArrayList<OperationExample>();

        examples.add(new OperationExample("Example 1 - Sequence Concatenation", "",
                CONCATENATE_SEQUENCES_SOURCE
        ));

        examples.add(new OperationExample("Example 2 - Options and Annotations", "",
                FIRST_NUCLEOTIDES_SOURCE
        ));

        examples.add(new OperationExample("Example 3 - Reverse Complement", "",
                REVERSE_COMPLEMENT_SOURCE
        ));

        examples.add(new OperationExample("Example 4 - Tracks and Fields", "",
                COUNT_ANNOTATIONS_SOURCE
        ));

        examples.add(new OperationExample("Example 5 - Truncate Annotations", "",
                TRUNCATE_ANNOTATIONS_SOURCE
        ));

        // The contig-merge snippet throws unless it is given exactly one contig that has a
        // reference sequence.
        examples.add(new OperationExample("Example 6 - Contig Extraction", "",
                CONTIG_MERGE_SOURCE
        ));

        examples.add(new OperationExample("Example 7 - Sequence Extraction", "",
                FILTER_BY_NAME_SOURCE
        ));

        // This snippet always ends by throwing Canceled after showing its dialog, so it yields no
        // output documents.
        examples.add(new OperationExample("Example 8 - Database Searching", "",
                FOLDER_SIZES_SOURCE
        ));

        // Unlike the other snippets, this text starts with an import line before its methods, as
        // the contig snippet also does.
        examples.add(new OperationExample("Example 9 - Split Sequence List", "",
                SPLIT_SEQUENCE_LIST_SOURCE
        ));

        return examples;
    }

    /**
     * Builds a new list on each call, with three examples whose descriptions are short
     * parenthesised tags. The first snippet defines filterSequence, and the other two define
     * modifySequence.
     */
    public static List<OperationExample> getFilterExamples() {
        List<OperationExample> examples = new ArrayList<OperationExample>();

        examples.add(new OperationExample("Example 1 - Filter Out Sequences Containing Stop Codons", "(filter stop codons)",
                FILTER_STOP_CODONS_SOURCE));
        // Its startsWith guard makes repeated runs leave already prefixed names unchanged.
        examples.add(new OperationExample("Example 2 - Conditionally Modify Sequence Names", "(adjust names)",
                ADJUST_NAMES_SOURCE));
        // The annotation positions here are the zero-based index plus one.
        examples.add(new OperationExample("Example 3 - Annotate Stop Codons", "(annotate stop codons)",
                ANNOTATE_STOP_CODONS_SOURCE));


        return examples;
    }
}
