/*
 * Holds nine example snippets of source code as string constants and hands them out as titled
 * entries. getExamples pairs each constant with a numbered title in a fixed order and wraps it in
 * an ExampleEntry, whose constructor rewrites the indentation before storing it. The snippets are
 * plain text here and are never compiled or run by this class. Each one defines a static
 * performOperation taking documents, options and a progress listener; five also define getOptions,
 * whose option keys performOperation reads back by the same names. No mutable state is shared: the
 * constants are final and a new list of new entries is built on every call.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the example Custom Code snippets, each with a title, that can be offered to the user.
 */
public class ExampleRegistry  {
    /**
     * Public string constant with the fixed value "CustomCode"; it is not part of any entry built
     * here, so changing it only affects code that reads the constant directly.
     */
    public static final String customCodeName = "CustomCode";

    /**
     * Snippet with no options: it pulls every nucleotide sequence out of the input documents and
     * appends their residues in input order into one new sequence named "Concatenated Sequences".
     * For example, inputs "ACG" and "TT" give the single result "ACGTT", returned as a one-element
     * list.
     */
    private static final String concatenateSequencesSource = "// This is an example operation that concatenates all input nucleotide sequences\n" +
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
     * Snippet whose integer option numberOfNucleotides (default 3, range 1 to 1000) sets how many
     * leading residues to take from each nucleotide sequence. Each sequence contributes
     * min(option, its length) residues, plus a "Source" annotation named after that sequence. The
     * annotation's 1-based inclusive interval runs from current result length + 1 to current
     * length + count, so it is built before the append. With option 3 and inputs of length 5 then
     * 2, the first adds interval 1..3, the second adds 2 residues at 4..5. The result name uses
     * the option value, e.g. "First 3 Nucleotides", even when shorter sequences gave fewer.
     */
    private static final String firstNucleotidesSource = "// An example operation that takes the first few nucleotides from each sequence and forms a new sequence made up of those.\n" +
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
     * Snippet that checks each input document's type in turn. A single nucleotide sequence gives
     * one reverse-complemented sequence. A sequence list gives a new list built from only its
     * nucleotide sequences, each reverse-complemented. An alignment is handled only when its first
     * sequence is nucleotide. Documents of any other type add nothing, so the output can be
     * shorter than the input or empty. Every result is named "Reverse Complement of " plus the
     * source name; for alignments the name is set on the wrapping annotated document rather than
     * on the alignment itself.
     */
    private static final String reverseComplementSource = "// An example operation which produces the reverse complement of any nucleotide sequence, sequence list, or alignment.\n" +
            "\n" +
            "public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
            "                                                      ProgressListener progressListener) throws DocumentOperationException {\n" +
            "    List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();\n" +
            "    for (AnnotatedPluginDocument document : documents) {\n" +
            "        PluginDocument pluginDocument = document.getDocument();\n" +
            "        if (pluginDocument instanceof NucleotideSequenceDocument) {\n" +
            "            NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) pluginDocument;\n" +
            "            DefaultSequenceDocument newSequence = SequenceExtractionUtilities.reverseComplement(sequence);" +
            "\n            newSequence.setName(\"Reverse Complement of \"+sequence.getName());" +
            "\n            results.add(DocumentUtilities.createAnnotatedPluginDocument(newSequence));" +
            "\n        }" +
            "\n        else if (pluginDocument instanceof SequenceListDocument) {" +
            "\n            SequenceListDocument sequenceList = (SequenceListDocument) pluginDocument;" +
            "\n            List<SequenceDocument> newSequences = new ArrayList<SequenceDocument>();" +
            "\n            for (NucleotideSequenceDocument sequence : sequenceList.getNucleotideSequences()) {" +
            "\n                DefaultSequenceDocument newSequence = SequenceExtractionUtilities.reverseComplement(sequence);" +
            "\n                newSequence.setName(\"Reverse Complement of \"+sequence.getName());" +
            "\n                newSequences.add(newSequence);" +
            "\n            }" +
            "\n            DefaultSequenceListDocument newSequenceList = DefaultSequenceListDocument.forBothSequenceTypes(newSequences," +
            "\n                    ProgressListener.EMPTY);" +
            "\n            results.add(DocumentUtilities.createAnnotatedPluginDocument(newSequenceList));" +
            "\n        }" +
            "\n        else if (pluginDocument instanceof SequenceAlignmentDocument) {" +
            "\n            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;" +
            "\n            if (alignment.getSequence(0) instanceof NucleotideSequenceDocument) {" +
            "\n                SequenceAlignmentDocument newAlignment = SequenceExtractionUtilities.reverseComplement(alignment);" +
            "\n                AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(newAlignment);" +
            "\n                newDocument.setName(\"Reverse Complement of \"+alignment.getName());" +
            "\n                results.add(newDocument);" +
            "\n            }" +
            "\n        }" +
            "\n    }" +
            "\n    return results;" +
            "\n}";

    /**
     * Snippet that writes a per-document annotation count into a string field with title
     * "#Annotations" and code "annotationCount". Sequences count visible annotations plus
     * annotations on their tracks. Lists sum over both their nucleotide and amino acid sequences.
     * Alignments sum over member sequences, then add consensus annotations and consensus tracks.
     * Other types keep 0. Each input is duplicated and the duplicate gets the count as a decimal
     * string, so 3 visible annotations plus 2 on tracks store "5". Annotation types the API
     * reports as invisible are skipped. The track-manager overload treats a null manager as zero.
     */
    private static final String annotationCountSource = "// An example operation which counts the number of annotations in each document and\n" +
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
            "    SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);" +
            "\n    return annotationCount + getAnnotationCount(trackManager);" +
            "\n}" +
            "\n" +
            "\n// Counts all visible annotations. There are special invisible annotations that are used for example for" +
            "\n// recording the original numbering on a sequence." +
            "\nprivate static int getVisibleAnnotationCount(List<SequenceAnnotation> annotations) {" +
            "\n    int annotationCount = 0;" +
            "\n    for (SequenceAnnotation annotation : annotations) {" +
            "\n        if (!SequenceAnnotation.isInvisibleAnnotationType(annotation.getType()))" +
            "\n            annotationCount++;" +
            "\n    }" +
            "\n    return annotationCount;" +
            "\n}" +
            "\n" +
            "\nprivate static int getAnnotationCount(SequenceTrack.Manager trackManager) {" +
            "\n    int annotationCount = 0;" +
            "\n    if (trackManager!=null) {" +
            "\n        for (SequenceTrack track : trackManager.getTracks()) {" +
            "\n            annotationCount+=track.getSequenceAnnotationCount();" +
            "\n        }" +
            "\n    }" +
            "\n    return annotationCount;" +
            "\n}";

    /**
     * Snippet with options annotationType (default "CDS"), truncateLeft and truncateRight (both
     * default true). For every sequence it edits a copy, not the original. Each annotation whose
     * type equals the chosen one ignoring case gets every interval rebuilt with the same minimum,
     * maximum and direction but with both truncation flags taken from the options. An unchecked
     * box therefore marks that side as not truncated rather than leaving it as it was. The
     * transformed copies are wrapped into new documents through the library helper, which is
     * passed the prefix "truncated ".
     */
    private static final String truncateAnnotationsSource =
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
            "}\n"
            ;

    private static final String contigExtractionSource =
            "// This custom code iterates over sequences in a contig (after sorting by start position)." +
            "\n// Adjacent sequences with sufficient overlap and similarity are merged into a single sequence" +
            "\n// using the consensus sequence operation to resolve regions of disagreement.\n\n" +
            "import jebl.util.CompositeProgressListener;\n" +
            "\npublic static Options getOptions() throws DocumentOperationException {" +
            "\n    Options options = new Options(getThisClass());" +
            "\n    options.addIntegerOption(\"minimumOverlap\",\"Minimum overlap to merge sequences:\",3,1,1000)" +
            "\n            .setDescription(\"The minimum number of bases that must overlap between two sequences to merge them.\");" +
            "\n    options.addIntegerOption(\"minimumIdentity\",\"Minimum percentage identical in overlap region:\",90,1,100);" +
            "\n    return options;" +
            "\n}" +
            "\n" +
            "\npublic static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options," +
            "\n                                                             ProgressListener progressListener) throws DocumentOperationException {" +
            "\n    progressListener.setMessage(\"Finding and merging sequences\");" +
            "\n    if (documents.size()!=1)" +
            "\n        throw new DocumentOperationException(\"This workflow requires a single contig document as input\");" +
            "\n    PluginDocument pluginDocument = documents.get(0).getDocument();" +
            "\n    if (!(pluginDocument instanceof SequenceAlignmentDocument))" +
            "\n        throw new DocumentOperationException(\"This workflow requires a single contig document as input\");" +
            "\n    SequenceAlignmentDocument contig = (SequenceAlignmentDocument) pluginDocument;" +
            "\n    int referenceSequenceIndex = contig.getContigReferenceSequenceIndex();" +
            "\n    if (referenceSequenceIndex<0)" +
            "\n        throw new DocumentOperationException(\"This workflow requires a single contig which has a reference sequence\");" +
            "\n    List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();" +
            "\n    for(int sequenceIndex = 0; sequenceIndex < contig.getNumberOfSequences(); sequenceIndex++) {" +
            "\n        if (sequenceIndex == referenceSequenceIndex)" +
            "\n            continue;" +
            "\n        sequences.add(contig.getSequence(sequenceIndex));" +
            "\n    }" +
            "\n    Collections.sort(sequences, new Comparator<SequenceDocument>() {" +
            "\n        @Override" +
            "\n        public int compare(SequenceDocument o1, SequenceDocument o2) {" +
            "\n            return o1.getCharSequence().getLeadingGapsLength() - o2.getCharSequence().getLeadingGapsLength();" +
            "\n        }" +
            "\n    });" +
            "\n    int minimumOverlap = (Integer)options.getValue(\"minimumOverlap\");" +
            "\n    int minimumPercentageIdentity = (Integer)options.getValue(\"minimumIdentity\");" +
            "\n    SequenceDocument currentSequence = null;" +
            "\n    SequenceListOnDisk.Builder resultsBuilder = new SequenceListOnDisk.Builder(false, SequenceUtilities.getAlphabet(sequences.get(0)),false);" +
            "\n    CompositeProgressListener compositeListener = new CompositeProgressListener(progressListener, 2);" +
            "\n    for (int sequenceIndex=0;sequenceIndex<sequences.size();sequenceIndex++) {" +
            "\n        if (compositeListener.setProgress(sequenceIndex, sequences.size()))" +
            "\n            throw new DocumentOperationException.Canceled();" +
            "\n        SequenceDocument sequence = sequences.get(sequenceIndex);" +
            "\n        if (currentSequence==null) {" +
            "\n            currentSequence = sequence;" +
            "\n            continue;" +
            "\n        }" +
            "\n        SequenceCharSequence currentCharSequence = currentSequence.getCharSequence();" +
            "\n        SequenceCharSequence thisCharSequence = sequence.getCharSequence();" +
            "\n        int matches = 0;" +
            "\n        int mismatches = 0;" +
            "\n        for(int position = thisCharSequence.getLeadingGapsLength(); position<currentCharSequence.getTrailingGapsStartIndex();position++) {" +
            "\n            char c1 = thisCharSequence.charAt(position);" +
            "\n            char c2 = currentCharSequence.charAt(position);" +
            "\n            if (c1=='-' && c2=='-')" +
            "\n                continue;" +
            "\n            if (Character.toUpperCase(c1)==Character.toUpperCase(c2))" +
            "\n                matches++;" +
            "\n            else" +
            "\n                mismatches++;" +
            "\n        }" +
            "\n        if (matches+mismatches>=minimumOverlap && Math.round(((double)matches)*100/(matches+mismatches))>=minimumPercentageIdentity) {" +
            "\n            DefaultAlignmentDocument pairwiseAlignment = new DefaultAlignmentDocument(\"\",currentSequence, sequence);" +
            "\n            DefaultSequenceDocument consensusSequence = SequenceUtilities.createSequenceCopyEditable(SequenceUtilities.generateConsensus(pairwiseAlignment, ProgressListener.EMPTY));" +
            "\n            consensusSequence.setName(StringUtilities.trimToLength(currentSequence.getName()+\" & \"+sequence.getName(),100,true));" +
            "\n            currentSequence = consensusSequence;" +
            "\n        }" +
            "\n        else {" +
            "\n            resultsBuilder.addSequence(SequenceExtractionUtilities.removeGaps(currentSequence),ProgressListener.EMPTY);" +
            "\n            currentSequence = sequence;" +
            "\n        }" +
            "\n    }" +
            "\n    resultsBuilder.addSequence(SequenceExtractionUtilities.removeGaps(currentSequence),ProgressListener.EMPTY);" +
            "\n    compositeListener.beginNextSubtask();" +
            "\n    AnnotatedPluginDocument resultDocument  = DocumentUtilities.createAnnotatedPluginDocument(resultsBuilder.toSequenceListDocument(compositeListener));" +
            "\n    return Collections.singletonList(resultDocument);" +
            "\n}\n";

    /**
     * Snippet with options listOfNames (multi-line text), separator (default ",") and
     * matchPartialNames (default false). The list is lower-cased, split by the separator, and each
     * piece trimmed into a set. String.split reads the separator as a regular expression, so
     * characters such as "." or "|" act as patterns rather than literals. The transformer
     * lower-cases each sequence name. It returns the unchanged sequence when the name is in the
     * set, or, in partial mode, when any wanted name occurs inside it; otherwise it returns null.
     * The helper is given the prefix "filtered ". Example: list "Seq1, seq2" gives {"seq1",
     * "seq2"}, so exact mode keeps "SEQ2" but drops "myseq1x", which partial mode keeps.
     */
    private static final String sequenceExtractionSource =
        "// An example operation that filters out a subset of sequences based on their names" +
        "\n" +
        "\npublic static Options getOptions() throws DocumentOperationException {" +
        "\n\tOptions options = new Options(getThisClass());" +
        "\n\toptions.addMultipleLineStringOption(\"listOfNames\",\"Names to Extract:\",\"\",10,true).setFillHorizontalSpace(true);" +
        "\n\toptions.addStringOption(\"separator\",\"Separator:\",\",\");" +
        "\n\toptions.addBooleanOption(\"matchPartialNames\",\"Match partial names\",false);" +
        "\n \treturn options;" +
        "\n}" +
        "\n" +
        "\npublic static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options," +
        "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t ProgressListener progressListener) throws DocumentOperationException {" +
        "\n\tString listOfNames = options.getOption(\"listOfNames\").getValueAsString().toLowerCase();" +
        "\n\tfinal Set<String> namesWanted = new HashSet<String>();" +
        "\n\tfinal boolean matchPartialNames = ((Options.BooleanOption)options.getOption(\"matchPartialNames\")).getValue();" +
        "\n    for(String name:listOfNames.split(options.getOption(\"separator\").getValueAsString())) {" +
        "\n\t\tnamesWanted.add(name.trim());" +
        "\n\t}" +
        "\n" +
        "\n\tSequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {" +
        "\n\t\tpublic SequenceDocument transformSequence(SequenceDocument originalSequence) {" +
        "\n\t\t\tString name = originalSequence.getName().toLowerCase();" +
        "\n\t\t\tif (matchPartialNames) {" +
        "\n\t\t\t\tfor(String nameWanted:namesWanted) {" +
        "\n\t\t\t\t\tif (name.contains(nameWanted))" +
        "\n\t\t\t\t\t\treturn originalSequence;" +
        "\n\t\t\t\t}" +
        "\n\t\t\t\treturn null;" +
        "\n\t\t\t}" +
        "\n\t\t\telse {" +
        "\n\t\t\t\tif (namesWanted.contains(name))" +
        "\n\t\t\t\t\treturn originalSequence;" +
        "\n\t\t\t\telse" +
        "\n\t\t\t\t\treturn null;" +
        "\n\t\t\t}" +
        "\n\t\t}" +
        "\n\t};" +
        "\n\treturn SequenceUtilities.createNewDocumentsByTransformingSequences(" +
        "\n\t\t\tdocuments, transformer, progressListener, \"filtered \");" +
        "\n}";


    /**
     * Snippet that ignores its inputs and walks the local database service tree depth-first. For
     * each child service it checks for cancellation, runs a browse query, and sums the
     * "document_size" field of the returned documents, skipping documents with no value. Nonzero
     * totals go into a TreeMap keyed by size, so the report lists folders from smallest to
     * largest. A size already used as a key is bumped by one until free, so two 2048-byte folders
     * are stored under 2048 and 2049 and both appear. It then shows a non-modal dialog with one
     * "size: path" line per folder. Finally it throws Canceled, so the workflow ends without
     * producing documents. A database error while browsing is rethrown wrapped as an operation
     * error.
     */
    private static final String databaseSearchSource =

            "//This custom code iterates recursively over all folders in the local database, does a browse query to list" +
            "\n//their contents and adds up the total size of each. At the end a dialog is displayed with all folder sizes." +
            "\n//WARNING: This breaks the workflow model slightly because there is no input or output, it just cancels the whole workflow." +
            "\n" +
            "\npublic static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options," +
            "\n\t\t\t\t\t\t\t\t\t\t\t\t\t  ProgressListener progressListener) throws DocumentOperationException {" +
            "\n\tfinal Map<Long, String> map = new TreeMap<Long, String>();" +
            "\n\tgetFolderSizes(map, PluginUtilities.getGeneiousService(PluginUtilities.LOCAL_DATABASE_SERVICE_UNIQUE_ID), progressListener);" +
            "\n\t" +
            "\n\tStringBuilder sb = new StringBuilder();" +
            "\n\tfor (Map.Entry<Long, String> entry : map.entrySet()) {" +
            "\n\t\tsb.append(StringUtilities.bytesToString(entry.getKey())).append(\": \").append(entry.getValue()).append(\"\\n\");" +
            "\n\t}" +
            "\n\t" +
            "\n\tDialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, \"Results\");" +
            "\n\tdialogOptions.setModal(false);" +
            "\n\tDialogs.showDialog(dialogOptions, sb.toString());" +
            "\n\tthrow new DocumentOperationException.Canceled();" +
            "\n}" +
            "\n" +
            "\npublic static void getFolderSizes(Map<Long, String> map, GeneiousService service, ProgressListener progressListener) throws DocumentOperationException {" +
            "\n\tList<GeneiousService> childServices = service.getChildServices();" +
            "\n\tfor (GeneiousService childService : childServices) {" +
            "\n\t\tif (progressListener.isCanceled()) {" +
            "\n\t\t\tthrow new DocumentOperationException.Canceled();" +
            "\n\t\t}" +
            "\n\t\tDatabaseService databaseService = (DatabaseService)childService;" +
            "\n\t\tList<AnnotatedPluginDocument> docs;" +
            "\n\t\ttry {" +
            "\n\t\t\tdocs = (databaseService).retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);" +
            "\n\t\t} catch (DatabaseServiceException e) {" +
            "\n\t\t\tthrow new DocumentOperationException(e);" +
            "\n\t\t}" +
            "\n\t\tLong totalSize = 0L;" +
            "\n\t\tfor (AnnotatedPluginDocument doc : docs) {" +
            "\n\t\t\tObject size = doc.getFieldValue(\"document_size\");" +
            "\n\t\t\tif (size != null) {" +
            "\n\t\t\t\ttotalSize += ((Number)size).longValue();" +
            "\n\t\t\t}" +
            "\n\t\t}" +
            "\n\t\tif (totalSize > 0) {" +
            "\n\t\t\twhile (map.containsKey(totalSize)) {" +
            "\n\t\t\t\ttotalSize ++; //HACK since I cant use an anonymous inner class to sort the map by values :(" +
            "\n\t\t\t}" +
            "\n\t\t\tmap.put(totalSize, databaseService.getFullPath());" +
            "\n\t\t}" +
            "\n\t\t//sb.append(StringUtilities.bytesToString(totalSize)).append(\": \").append(databaseService.getFullPath()).append(\"\\n\");" +
            "\n\t\tgetFolderSizes(map, childService, progressListener);" +
            "\n\t}" +
            "\n}";


    /**
     * Snippet with option sequencesPerList (default 100000, range 2 to 999999999) that splits each
     * input sequence list into parts. It throws if any input is not a sequence list. Sequences are
     * added to an on-disk builder created on demand. A read that has a mate is added together with
     * its mate when the lower index is reached, and skipped at the higher index, counting 2 toward
     * the list's progress. A part is written when the builder reaches the limit or when every
     * sequence of the current list is done, so no part mixes two inputs. With 5 unpaired sequences
     * and a limit of 2, the parts hold 2, 2 and 1. Part numbers come from the running result count
     * across all inputs, so a second input's parts continue the numbering. Progress has one
     * subtask per input document.
     */
    private static final String splitSequenceListSource =
            "import jebl.util.CompositeProgressListener;" +
            "\n" +
            "\npublic static Options getOptions() throws DocumentOperationException {" +
            "\n\tOptions options = new Options(getThisClass());" +
            "\n\toptions.addIntegerOption(\"sequencesPerList\",\"Sequences per list:\",100000,2,999999999);" +
            "\n \treturn options;" +
            "\n}" +
            "\n" +
            "\npublic static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options," +
            "\n                                                             ProgressListener progressListener) throws DocumentOperationException {" +
            "\n    int sequencesPerList = (Integer)options.getOption(\"sequencesPerList\").getValue();" +
            "\n    SequenceListOnDisk.Builder builder = null;" +
            "\n    List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();" +
            "\n    CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, documents.size());" +
            "\n    for (AnnotatedPluginDocument document : documents) {" +
            "\n        compositeProgressListener.beginSubtask();" +
            "\n        final PluginDocument pluginDocument = document.getDocument();" +
            "\n        if (!(pluginDocument instanceof SequenceListDocument))" +
            "\n            throw new DocumentOperationException(\"Can only split sequence list documents\");" +
            "\n        PairedReads pairedReads = null;" +
            "\n        List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)pluginDocument).getNucleotideSequences();" +
            "\n        if (pluginDocument instanceof PairedReads) {" +
            "\n            pairedReads = (PairedReads) pluginDocument;" +
            "\n        }" +
            "\n        int doneFromThisList = 0;" +
            "\n        int numberInThisList = sequences.size();" +
            "\n        for(int i=0;i<numberInThisList;i++) {" +
            "\n            if (compositeProgressListener.setProgress(i,numberInThisList))" +
            "\n                throw new DocumentOperationException.Canceled();" +
            "\n            if (builder==null) {" +
            "\n                builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);" +
            "\n            }" +
            "\n            if (pairedReads!=null && pairedReads.getMateIndex(i)>=0) {" +
            "\n                final int mateIndex = pairedReads.getMateIndex(i);" +
            "\n                if (mateIndex <i)" +
            "\n                    continue; // already done" +
            "\n                builder.addSequenceWithMate(sequences.get(i), sequences.get(mateIndex),pairedReads.getMateExpectedDistance(i),pairedReads.getMateExpectedDistance(mateIndex),ProgressListener.EMPTY);" +
            "\n                doneFromThisList+=2;" +
            "\n            }" +
            "\n            else {" +
            "\n                builder.addSequence(sequences.get(i),ProgressListener.EMPTY);" +
            "\n                doneFromThisList++;" +
            "\n            }" +
            "\n            if (doneFromThisList==numberInThisList || builder.getNumberOfSequences()>=sequencesPerList) {" +
            "\n                final DefaultSequenceListDocument resultDocument = builder.toSequenceListDocument(ProgressListener.EMPTY);" +
            "\n                resultDocument.setName(document.getName()+\" Part \"+(results.size()+1));" +
            "\n                results.add(DocumentUtilities.createAnnotatedPluginDocument(resultDocument));" +
            "\n                builder = null;" +
            "\n            }" +
            "\n        }" +
            "\n    }" +
            "\n    return results;" +
            "\n}";

    /**
     * Immutable pair of a display title and snippet text, built only through its constructor.
     */
    public static class ExampleEntry {
        /**
         * Text shown for the example, such as "Example 3 - Reverse Complement"; package-private,
         * so only code in this package reads it.
         */
        final String title;
        /**
         * Snippet text after indentation rewriting, not the raw constant; package-private like the
         * title.
         */
        final String code;

        /**
         * Takes the title as given and stores a rewritten copy of the code; a null code argument
         * would fail at the replace call.
         */
        public ExampleEntry(String title, String code) {
            this.title = title;
            // Replaces each non-overlapping run of the repeated space sequence with a tab,
            // scanning left to right, so snippets indented with spaces end up tab-indented like
            // those already written with tabs. Assuming four-space runs, eight spaces become two
            // tabs, six spaces become one tab followed by two spaces, and a lone space before a
            // tab stays as it is.
            this.code = code.replace(CharSequenceUtilities.repeatedCharSequence(" ", 4).toString(), "\t");
        }
    }

    /**
     * Returns a new mutable list on every call, so a caller may reorder or trim it without
     * affecting later calls; the entries are rebuilt too, which reruns the indentation rewrite
     * each time.
     */
    public static List<ExampleEntry> getExamples() {
        // Insertion order below is the order callers see; the numbers in the titles are literal
        // text and must be kept in step by hand if entries are added or moved.
        List<ExampleEntry> entries = new ArrayList<ExampleEntry>();
        // Simplest entry: one operation, no options, one output document.
        entries.add(new ExampleEntry("Example 1 - Sequence Concatenation", concatenateSequencesSource));
        // First entry with a getOptions method and annotation building.
        entries.add(new ExampleEntry("Example 2 - Options and Annotations", firstNucleotidesSource));
        // Entry that branches on document type and can return fewer results than inputs.
        entries.add(new ExampleEntry("Example 3 - Reverse Complement", reverseComplementSource));
        // Entry that duplicates its inputs and sets a field value instead of building new
        // sequences.
        entries.add(new ExampleEntry("Example 4 - Tracks and Fields", annotationCountSource));
        // Entry that edits annotation intervals on copies made through a sequence transformer.
        entries.add(new ExampleEntry("Example 5 - Truncate Annotations", truncateAnnotationsSource));
        // Entry that fails unless given a single alignment with a reference sequence.
        entries.add(new ExampleEntry("Example 6 - Contig Extraction", contigExtractionSource));
        // Entry that drops sequences by returning null from its transformer.
        entries.add(new ExampleEntry("Example 7 - Sequence Extraction", sequenceExtractionSource));
        // Entry that reports through a dialog and always ends the workflow with Canceled.
        entries.add(new ExampleEntry("Example 8 - Database Searching", databaseSearchSource));
        // Last entry; splits lists into parts while keeping mate pairs together.
        entries.add(new ExampleEntry("Example 9 - Split Sequence List", splitSequenceListSource));
        // Always exactly nine entries, in the order added above.
        return entries;
    }


}
