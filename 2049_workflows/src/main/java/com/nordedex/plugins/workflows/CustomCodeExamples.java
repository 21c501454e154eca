/*
 * Holds Java source snippets as string constants and wraps them in CodeExample objects, which
 * users see as templates for custom code operations. getExamples builds thirteen titled, complete
 * examples. getMethodSources builds six untitled templates, one for each method name a custom code
 * snippet can define. The CodeExample constructor can put a title comment in front of the source
 * and passes the source through convertSpacesToTabs, so four-space indents become tabs while the
 * string literals keep their spaces. Some constants are built from others with String.replace, so
 * the order they are declared in matters.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static data and factory methods and keeps no mutable state. Each getter returns a new
 * ArrayList that the caller may change freely.
 */
public class CustomCodeExamples {
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final String customCodeName = "CustomCode";
    /**
     * Template for getOptions. It declares one integer option with default 30, bounded to 1..1000,
     * and its Javadoc notes that the defaults are used when the code is not run from a workflow.
     * getMethodSources lists it without a title.
     */
    private static final String getOptionsSource = "/**\n * return Options which will be displayed to the user and the selected values provided as input to the performOperation.\n * method. Note that Options are only displayed when run from a workflow. When this is used from `Run Java Code`, default\n * values will always be used.\n * @return Options which will be displayed to the user when used from a workflow\n */\npublic static Options getOptions() throws DocumentOperationException {\n    Options options = new Options(getThisClass());\n    options.addIntegerOption(\"numberOfNucleotides\",\"Number of nucleotides:\",30,1,1000);\n    return options;\n}\n";
    /**
     * Public template for filterSequence. The body returns true for any sequence whose string
     * contains '*', and its Javadoc says a true result excludes the sequence and that filtering
     * runs before modifySequence or modifyCopyOfSequence. The same body appears in
     * filterAndSuffixSource.
     */
    public static final String filterSequenceSource = "/**\n * Creates a new list of sequences with some sequences excluded.\n * This is a convenience method to avoid the complexity of implementing the standard performOperation method.\n * If either the modifySequence or modifyCopyOfSequence method is present, filtering is done first, so\n * that modifySequence/modifyCopyOfSequence will not be called on filtered sequences.\n * @return true if this sequence should be excluded from the results\n */\npublic static boolean filterSequence(SequenceDocument sequence) {\n    return sequence.getSequenceString().contains(\"*\"); // filter out amino acid sequences containing a stop codon\n}\n";
    /**
     * modifySequence body without Javadoc, read only as the base of modifyCopyOfSequenceSource.
     * For each '*' at zero-based index i it adds a one-residue "Stop Codon" annotation at
     * one-based position i + 1. The body is indented by three spaces, which is not a multiple of
     * four, so convertSpacesToTabs leaves the outer level as spaces.
     */
    private static final String modifySequenceSource = "public static void modifySequence(DefaultSequenceDocument sequence) {\n   SequenceCharSequence charSequence = sequence.getCharSequence();\n   for(int i=0;i<charSequence.length();i++) {\n       if (charSequence.charAt(i)=='*') {\n           SequenceAnnotationInterval interval = new SequenceAnnotationInterval(i + 1, i + 1,\n               SequenceAnnotationInterval.Direction.none);\n           SequenceAnnotation annotation = new SequenceAnnotation(\"*\",\"Stop Codon\", interval);\n           sequence.addSequenceAnnotation(annotation);\n       }\n   }\n}\n";
    /**
     * Same body as modifySequenceSource, plus a Javadoc explaining when a copy of the sequence is
     * made first. This is the text getMethodSources lists under modifySequence.
     */
    private static final String documentedModifySequenceSource = "/**\n * Modifies the input sequence to an operation.\n * This is a convenience method to avoid the complexity of implementing the standard performOperation method.\n * @param sequence the sequence to modify. If the input document is a sequence list, or a non-editable sequence,\n *        then Geneious will create a copy of the sequence before calling this method.\n */\npublic static void modifySequence(DefaultSequenceDocument sequence) {\n   SequenceCharSequence charSequence = sequence.getCharSequence();\n   for(int i=0;i<charSequence.length();i++) {\n       if (charSequence.charAt(i)=='*') {\n           SequenceAnnotationInterval interval = new SequenceAnnotationInterval(i + 1, i + 1,\n               SequenceAnnotationInterval.Direction.none);\n           SequenceAnnotation annotation = new SequenceAnnotation(\"*\",\"Stop Codon\", interval);\n           sequence.addSequenceAnnotation(annotation);\n       }\n   }\n}\n";
    
    /**
     * Pairs a display name with source text that is ready to show. Both fields are fixed at
     * construction and are read directly from within the package.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class CodeExample {
        final String name;
        final String code;
        // title is stored as name unchanged. source is Java text with four-space indentation,
        // which gets rewritten to tabs. showName decides whether the title is also written into
        // the code.
        public CodeExample(String title, String source, boolean showName) {
            name = title;
            // With showName true the code begins "// Example 1 - Rename Sequences\n\n" and is
            // followed by the converted source. Only source is tab-converted, never the title
            // header.
            this.code = (showName ? "// " + title + "\n\n" : "") + convertSpacesToTabs(source);
        }

        // Replaces each group of four spaces at the start of a line with a tab.
        private static String convertSpacesToTabs(String s) {
            // Builds the four-space pattern to match; its length must equal len below.
            String spaces = CharSequenceUtilities.repeatedCharSequence(" ", 4).toString();
            StringBuilder result = new StringBuilder();
            // True while only indentation has been read on the current line. It starts true so the
            // first line of the source is converted too.
            boolean newLine = true;
            // Width of one indentation group, shared by the bounds check, the substring and the
            // skip below.
            int len = 4;
            for (int i = 0 ; i < s.length() ; i++) {
                // A group is replaced only while newLine holds and at least one character follows
                // the four spaces, so four spaces that end the string are copied unchanged. After
                // a replacement newLine stays true, so consecutive groups keep converting: eight
                // leading spaces become two tabs.
                if (newLine && i < s.length() - len && s.substring(i, i+len).equals(spaces)) {
                    result.append('\t');
                    // Skips the other three spaces of the group; the loop's own increment covers
                    // the fourth.
                    i += len - 1;
                } else {
                    char c = s.charAt(i);
                    result.append(c);
                    // Any copied character other than a newline ends the indentation, so a partial
                    // group stops conversion for the rest of that line. Seven spaces before "if"
                    // become one tab followed by three spaces.
                    newLine = c == '\n';
                }
            }
            return result.toString();
        }
    }

    /**
     * Builds a fresh list of the thirteen full examples on every call, in the order added, each
     * titled with its number. Every static field is initialised before this method can run, so the
     * later declarations of the referenced constants do no harm.
     */
    public static List<CodeExample> getExamples() {
        List<CodeExample> result = new ArrayList<CodeExample>();
        // showName is true for every example, so each title also appears as a header comment at
        // the top of its code.
        result.add(new CodeExample("Example 1 - Rename Sequences",
                   renameSequenceSource, true));
        result.add(new CodeExample("Example 2 - Filter Sequences",
                filterAndSuffixSource, true));
        result.add(new CodeExample("Example 3 - Annotate Sequences",
                annotateStopCodonsSource, true));
        result.add(new CodeExample("Example 4 - Copy & Annotate Sequences",
                copyAndAnnotateSource, true));
        result.add(new CodeExample("Example 5 - Sequence Concatenation",
                concatenateSource, true));
        result.add(new CodeExample("Example 6 - Options and Annotations",
                firstNucleotidesSource, true));
        result.add(new CodeExample("Example 7 - Reverse Complement",
                reverseComplementSource, true));
        result.add(new CodeExample("Example 8 - Tracks and Fields",
                annotationCountSource, true));
        result.add(new CodeExample("Example 9 - Truncate Annotations",
                truncateAnnotationsSource, true));
        result.add(new CodeExample("Example 10 - Contig Extraction",
                contigExtractionSource, true));
        result.add(new CodeExample("Example 11 - Sequence Extraction",
                sequenceExtractionSource, true));
        result.add(new CodeExample("Example 12 - Database Searching",
                databaseSearchSource, true));
        result.add(new CodeExample("Example 13 - Split Sequence List",
                splitSequenceListSource, true));
        return result;
    }

    /**
     * Builds a fresh list of six untitled templates, each named after a method that custom code
     * may define.
     */
    public static List<CodeExample> getMethodSources() {
        List<CodeExample> result = new ArrayList<CodeExample>();
        result.add(new CodeExample("performOperation", performOperationSource, false));
        result.add(new CodeExample("getOptions", getOptionsSource, false));
        result.add(new CodeExample("filterSequence", filterSequenceSource, false));
        // Listed under the name modifySequence but backed by the Javadoc version, not by
        // modifySequenceSource.
        result.add(new CodeExample("modifySequence", documentedModifySequenceSource, false));
        // Backed by the derived field below, so its text is the modifySequence body with the
        // method name swapped.
        result.add(new CodeExample("modifyCopyOfSequence", modifyCopyOfSequenceSource, false));
        result.add(new CodeExample("getDocumentNameSuffix", getDocumentNameSuffixSource, false));
        return result;
    }

    /**
     * Puts a modifyCopyOfSequence Javadoc in front of modifySequenceSource with the method name
     * replaced. replace changes every occurrence, which in that string is only the signature. The
     * initializer reads modifySequenceSource by simple name, so this field must stay declared
     * after it.
     */
    private static final String modifyCopyOfSequenceSource = "/**\n * Modifies a copy of the input sequence to an operation.\n * This is a convenience method to avoid the complexity of implementing the standard performOperation method.\n * This method differs from the modifySequence method in that modifySequence method will modify the sequence selected\n * in the UI, whereas modifyCopyOfSequence will leave the input sequence untouched and create a copy with the changes.\n * @param sequence the sequence to modify. Geneious will have created a copy of this prior to calling this method.\n */\n" +
            modifySequenceSource.replace("modifySequence", "modifyCopyOfSequence");

    /**
     * Template for performOperation. Its Javadoc says options is null when getOptions is absent,
     * and that an operation which only changes its inputs may return an empty list. The body,
     * identical to concatenateSource, appends every nucleotide input in order into one new
     * document named "Concatenated Sequences".
     */
    private static final String performOperationSource = "/**\n * This method may either modify the input documents, or create documents derived from the input documents and return the\n * new documents. For simple sequence editing and filtering, instead of implementing this method it is easier to implement\n * filterSequence, modifySequence, or modifyCopyOfSequence.\n * @param documents the documents provided as input to the operation (or input to a workflow step if this is not the first\n *        step in a workflow)\n * @param options the options returned from the getOptions() method after the user has optionally edited the values. Will\n *        be null if getOptions is not implemented.\n * @param progressListener may be optionally used to provide progress reports during a slow operation and/or to responds to\n *        the user clicking cancel during a slow operation.\n * @return any documents which this operation creates. If the operation only modifies the input documents it may return an\n *        empty list.\n */\npublic static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n                                                      ProgressListener progressListener) throws DocumentOperationException {\n    StringBuilder builder = new StringBuilder();\n\n    for (SequenceDocument sequence : SequenceUtilities.getSequences(documents, Alphabet.NUCLEOTIDE, progressListener)) {\n        builder.append(sequence.getCharSequence());\n    }\n\n    DefaultNucleotideSequence resultSequence = new DefaultNucleotideSequence(\"Concatenated Sequences\",builder.toString());\n    return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(resultSequence));\n}\n";

    /**
     * Template for getDocumentNameSuffix that returns a fixed suffix. Per its Javadoc, the suffix
     * is appended to the names of results from filterSequence, modifySequence or
     * modifyCopyOfSequence.
     */
    private static final String getDocumentNameSuffixSource = "/**\n * Provides a name suffix for document(s) derived from input documents.\n * This method is intended for use in conjunction with either modifySequence, modifyCopyOfSequence, or filterSequence\n * @return a suffix that should be appended to the name of sequences or sequence lists modified via filterSequence,\n *         modifySequence, or modifyCopyOfSequence\n */\npublic static String getDocumentNameSuffix() {\n    return \" (without stop codons)\";\n}";

    /**
     * Example 2 pairs filterSequence, which excludes sequences containing '*', with a name suffix.
     * Filtering a list named "L" therefore yields a list named "L (without stop codons)".
     */
    private static final String filterAndSuffixSource =
            "public static boolean filterSequence(SequenceDocument sequence) {\n" +
            "    return sequence.getSequenceString().contains(\"*\"); // filter out amino acid sequences containing a stop codon\n" +
            "}\n" +
            "\n" +
            "public static String getDocumentNameSuffix() {\n" +
            "    return \" (without stop codons)\"; // So that when run on a list the results list has the same name, but this this suffix appended\n" +
            "}";


    /**
     * Example 1 edits sequences in place. The startsWith check means "abc" becomes "X abc" and
     * stays "X abc" on a second run rather than gaining a second prefix.
     */
    private static final String renameSequenceSource =
            "public static void modifySequence(DefaultSequenceDocument sequence) {\n" +
            "    if (!sequence.getName().startsWith(\"X \"))\n" +
            "        sequence.setName(\"X \"+sequence.getName()); // If the name doesn't already start with an X, make it start with an X\n" +
            "}";

    /**
     * Example 3 annotates stop codons in place. For "MK*" the '*' is at zero-based index 2, so the
     * annotation spans one-based positions 3 to 3 with no direction. Public, and the base string
     * for copyAndAnnotateSource.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String annotateStopCodonsSource = "public static void modifySequence(DefaultSequenceDocument sequence) {\n" +
            "   SequenceCharSequence charSequence = sequence.getCharSequence();\n" +
            "   for(int i=0;i<charSequence.length();i++) {\n" +
            "       if (charSequence.charAt(i)=='*') {\n" +
            "           SequenceAnnotationInterval interval = new SequenceAnnotationInterval(i + 1, i + 1,\n" +
            "               SequenceAnnotationInterval.Direction.none);\n" +
            "           SequenceAnnotation annotation = new SequenceAnnotation(\"*\",\"Stop Codon\", interval);\n" +
            "           sequence.addSequenceAnnotation(annotation);\n" +
            "       }\n" +
            "   }\n" +
            "}\n";

    /**
     * Example 4 turns Example 3 into its copy-making form by renaming modifySequence to
     * modifyCopyOfSequence, so the input stays untouched, and adds a suffix for the copies' names.
     * It must stay declared below annotateStopCodonsSource, whose value it reads during class
     * initialisation.
     */
    public static final String copyAndAnnotateSource = annotateStopCodonsSource.replace("modifySequence", "modifyCopyOfSequence") +
                "\npublic static String getDocumentNameSuffix() {\n" +
                "    return \" (stop codons annotated)\"; // So that when run on a list the results list has the same name, but this this suffix appended\n" +
                "}";

    /**
     * Example 5 fetches the inputs as nucleotide sequences through SequenceUtilities.getSequences
     * and appends their residues in order. Inputs "ACG" and "TT" give one sequence "ACGTT",
     * returned as a single new document.
     */
    private static final String concatenateSource =
            "// This is an example operation that concatenates all input nucleotide sequences\n" +
            "\n" +
            "public static List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, Options options,\n" +
            "                                                      ProgressListener progressListener) throws DocumentOperationException {\n" +
            "    StringBuilder builder = new StringBuilder();\n" +
            "\n" +
            "    for (SequenceDocument sequence : SequenceUtilities.getSequences(documents, Alphabet.NUCLEOTIDE, progressListener)) {\n" +
            "        builder.append(sequence.getCharSequence());\n" +
            "    }\n" +
            "\n" +
            "    DefaultNucleotideSequence resultSequence = new DefaultNucleotideSequence(\"Concatenated Sequences\",builder.toString());\n" +
            "    return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(resultSequence));\n" +
            "}\n";

    /**
     * Example 6 reads the integer option and takes min(option, length) residues from each
     * sequence, recording a Source annotation at the one-based span where those residues land. The
     * span is computed before appending, which is why the start is the current length + 1. With
     * option 3 and sequences of length 10 and 2, the spans are 1..3 and 4..5 and the result has 5
     * residues. The name uses the option value, "First 3 Nucleotides", not the count actually
     * taken.
     */
    public static final String firstNucleotidesSource =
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
            "    for (SequenceDocument sequence : SequenceUtilities.getSequences(documents, Alphabet.NUCLEOTIDE, progressListener)) {\n" +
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
     * Example 7 handles three document types: a nucleotide sequence, a sequence list (only its
     * nucleotide members), and an alignment whose first sequence is nucleotide. Each result is
     * named "Reverse Complement of " plus the source name. For alignments the name is set on the
     * wrapping document rather than on the alignment itself. Documents of any other type add
     * nothing to the results.
     */
    private static final String reverseComplementSource =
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
     * Example 8 returns a duplicate of each input carrying the string field "#Annotations". A
     * sequence counts its visible annotations plus its track annotations, and a list sums its
     * nucleotide and amino acid members. An alignment sums its member sequences, its visible
     * consensus annotations and its consensus tracks, and any other type gets 0. The two
     * getAnnotationCount overloads differ by parameter type, and a null track manager counts as 0.
     * Invisible types are skipped only in direct annotation lists, not in track counts.
     */
    private static final String annotationCountSource =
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
     * Example 9 defines three options: an annotation type with default "CDS" and two truncation
     * flags. Each sequence is transformed on an editable copy, and annotations whose type matches
     * ignoring case get new intervals with the same bounds and direction but the chosen flags. The
     * option values are held in final locals so the anonymous Transformer can capture them.
     * Results carry the prefix "truncated ".
     */
    private static final String truncateAnnotationsSource =
            "// An example operation that sets each annotation of the type chosen by the user to be truncated.\n\n" +
            "public static Options getOptions() throws DocumentOperationException {\n" +
            "    Options options = new Options(getThisClass());\n" +
            "    options.addStringOption(\"annotationType\",\"Annotation type to truncate:\",\"CDS\");\n" +
            "    options.addBooleanOption(\"truncateLeft\",\"Truncate left-hand side\",true);\n" +
            "    options.addBooleanOption(\"truncateRight\",\"Truncate right-hand side\",true);\n" +
            "    return options;\n" +
            "}\n\n" +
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
     * Example 10 needs exactly one alignment that has a reference sequence, and throws otherwise.
     * The non-reference sequences are sorted by leading gaps, and each is compared with the
     * running merged sequence from its own start to the merged sequence's trailing gaps. Columns
     * gapped in both are skipped and case is ignored. A merge happens when the overlap reaches
     * minimumOverlap and the rounded identity reaches minimumIdentity: 9 matches and 1 mismatch
     * give round(900/10) = 90, which passes the default. Otherwise the merged sequence is stored
     * ungapped and a new run starts.
     */
    private static final String contigExtractionSource =
            "// This custom code iterates over sequences in a contig (after sorting by start position).\n" +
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
     * Example 11 lowercases the names list, splits it on the separator option and trims each
     * entry; String.split reads the separator as a regular expression. Sequence names are
     * lowercased too, so matching ignores case. With the list "Abc, Def", a sequence named "abc"
     * matches exactly, and one named "xabcx" matches only when partial matching is on. The
     * transformer returns the original sequence on a match and null otherwise, and results carry
     * the prefix "filtered ".
     */
    private static final String sequenceExtractionSource =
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
     * Example 12 walks the local database service tree depth first, summing the document_size
     * field over each folder's browse results and checking for cancellation before each child.
     * Sizes are TreeMap keys, so the dialog lists folders from smallest to largest. A size already
     * in the map is raised by one until it is free, so both folders stay listed, and folders
     * totalling zero are left out. After showing a non-modal dialog it throws Canceled, so it
     * produces no documents.
     */
    private static final String databaseSearchSource =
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
     * Example 13 splits each input sequence list into on-disk lists of at most sequencesPerList
     * entries, or one more when a mate pair is added last. A mate pair is added together at its
     * lower index and skipped at the higher one. A part is emitted when the builder is full or the
     * input list is finished, so 5 unpaired sequences with a limit of 2 give parts of 2, 2 and 1.
     * Part numbers come from results.size() + 1 and so continue across input documents. Inputs
     * that are not lists throw.
     */
    private static final String splitSequenceListSource =
            "import jebl.util.CompositeProgressListener;\n" +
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
            "                builder = new SequenceListOnDisk.Builder(false, Alphabet.NUCLEOTIDE, false);\n" +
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

}
