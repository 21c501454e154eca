/*
 * Builds names for extracted sequences from a source name and an extraction type, adding or
 * removing the reverse-complement suffix and the word extraction as needed. It makes names unique
 * against the database service and against names this instance has already reserved. savedNames
 * persists across calls, so one generator reused for a batch of extractions keeps later results
 * from reusing reserved names.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Responsible for generating names for extraction operations.
 * Extracted sequences are created within the scope of a list of operations. This class caters for this
 * by keeping track of the names it has generated within this context and generating unique names.
 *
 */
public class ExtractedNameGenerator {
    /**
     * Names returned by makeUniqueName when createUniqueName is true, kept in insertion order.
     */
    private Set<String> savedNames = new LinkedHashSet<String>();
    private WritableDatabaseService databaseService;

    public ExtractedNameGenerator(WritableDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * With a provided default name, a trailing reverse-complement suffix is stripped for single
     * non-translate extractions, and a trailing " extraction" for any non-translate type.
     * Multi-extractions then go through applyExtractionName and single ones through
     * createSuffixedName. Without a provided name, a null createUniqueName returns the default
     * name untouched; otherwise the name is made unique.
     */
    public String createExtractedName(boolean multiExtraction, String defaultName, ExtractType extractType, boolean defaultNameProvided, Boolean createUniqueName) throws DocumentOperationException {
        String outputName = defaultName;
        if(defaultNameProvided) {
            boolean alreadySuffixed = endsWithSuffix(outputName, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            if(extractType != ExtractType.translate && alreadySuffixed && !multiExtraction) {
                outputName = stripSuffix(outputName, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            }

            if(extractType != ExtractType.translate) {
                outputName = removeExtractionSuffix(outputName);
            }

            if(multiExtraction) {
                outputName = applyExtractionName(extractType, outputName);
            }
            else {
                outputName = createSuffixedName(extractType, createUniqueName, outputName, alreadySuffixed);
            }
        }
        else if(createUniqueName != null) {
            return makeUniqueName(createUniqueName, outputName);
        }

        return outputName;
    }

    /**
     * A non-null createUniqueName marks a sequence name, which is made unique after each append.
     * The suffix is added for reverse complements of unsuffixed names and for plain extractions of
     * names that had it, so it survives the stripping done earlier in createExtractedName.
     */
    private String createSuffixedName(ExtractType extractType, Boolean createUniqueName, String defaultName, boolean alreadySuffixed) throws DocumentOperationException {
        boolean forSequence = createUniqueName != null;

        String outputName = defaultName;
        outputName += " " + extractType.getExtractedSequenceName();
        if(forSequence) {
            outputName = makeUniqueName(createUniqueName, outputName);
        }

        boolean addSuffix = (extractType == ExtractType.reverseComplement && !alreadySuffixed) ||
                                         (extractType == ExtractType.extract && alreadySuffixed);
        if(addSuffix) {
            outputName += ExtractType.reverseComplement.getExtractedSequenceNameSuffix();
            if(forSequence) {
                outputName = makeUniqueName(createUniqueName, outputName);
            }
        }
        return outputName;
    }

    /**
     * Only a true createUniqueName reserves the name for later calls; false returns a unique name
     * without reserving it. Database failures are rethrown as DocumentOperationException.
     */
    public String makeUniqueName(Boolean createUniqueName, String defaultName) throws DocumentOperationException {
        try {
            String name = DocumentUtilities.getUniqueNameForDocument(defaultName, databaseService, savedNames);
            if (createUniqueName) {
                savedNames.add(name);
            }
            return name;
        }
        catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * For example, 3 gives the base name "3 sequences" before describeExtraction.
     */
    public String makeUniqueSequencesName(int numSequences, ExtractType extractType, Boolean unique) throws DocumentOperationException {
        String baseName = numSequences + " sequences";
        return makeUniqueName(unique, describeExtraction(baseName, extractType));
    }

    /**
     * Joins the type's extracted name, capitalized, then " of ", the base name and the type's
     * suffix; a null suffix adds nothing.
     */
    public static String describeExtraction(String baseName, ExtractType extractType) {
        assert extractType != null;
        String extractedSequenceName = extractType.getExtractedSequenceName();
        String suffix = extractType.getExtractedSequenceNameSuffix();
        if(suffix == null) {
            suffix = "";
        }
        return capitalize(extractedSequenceName) + " of " + baseName + suffix;
    }

    /**
     * Expects a non-empty string, since charAt(0) throws on an empty one.
     */
    private static String capitalize(String extractName) {
        return Character.toUpperCase(extractName.charAt(0)) + extractName.substring(1);
    }

    private static String removeExtractionSuffix(String name) {
        String suffix = " extraction";
        if(endsWithSuffix(name, suffix)) {
            return stripSuffix(name, suffix);
        }
        return name;
    }

    /**
     * Cuts at the last occurrence of the suffix, so anything after it, such as a trailing number,
     * is dropped too: "Gene extraction 2" with " extraction" gives "Gene". Callers check
     * endsWithSuffix first, because an absent suffix makes lastIndexOf return -1 and substring
     * throw.
     */
    private static String stripSuffix(String nameWithSuffix, String suffix) {
        return nameWithSuffix.substring(0, nameWithSuffix.lastIndexOf(suffix));
    }

    /**
     * Compares the trimmed suffix with the last word, or with the second-to-last when the last is
     * an integer, and requires at least one word before it: "Gene extraction 2" and "Gene
     * extraction" match, "extraction" alone does not.
     */
    private static boolean endsWithSuffix(String name, String suffix) {
        int suffixNumber = -1;
        String[] words = name.split("\\s+");
        if(words.length == 0) {
            return false;
        }
        try {
            suffixNumber = Integer.parseInt(words[words.length - 1]);
        } catch (NumberFormatException e) {
            // ignore
        }
        int index = words.length - (suffixNumber == -1 ? 1 : 2);
        if(index <= 0) {
            return false;
        }
        String word = words[index];
        return index != 0 && suffix.trim().equals(word);
    }

    /**
     * Translation appends the type's name; reverse complement removes the suffix if present and
     * appends it otherwise; other types leave the name as is.
     */
    private static String applyExtractionName(ExtractType baseExtractType, String name) {
        if(baseExtractType == ExtractType.translate) {
            return name + " " + baseExtractType.getExtractedSequenceName();
        }
        else if(baseExtractType == ExtractType.reverseComplement) {
            boolean alreadySuffixed = endsWithSuffix(name, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            return alreadySuffixed ? stripSuffix(name, ExtractType.reverseComplement.getExtractedSequenceNameSuffix()) : name + " " + baseExtractType.getExtractedSequenceNameSuffix();
        }
        return name;
    }

    public WritableDatabaseService getDatabaseService() {
        return databaseService;
    }
}
