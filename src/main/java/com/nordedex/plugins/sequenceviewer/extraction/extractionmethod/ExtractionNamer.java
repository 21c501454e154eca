/*
 * Builds names for extracted documents, removing or adding type-specific wording and making names
 * unique against the database. Names it reserves are kept in usedNames, which is shared by every
 * call on one instance. Later calls to uniqueName therefore avoid names handed out earlier in the
 * same run.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;

import java.util.HashSet;
import java.util.Set;

/**
 * Generates names for extracted documents
 */
public class ExtractionNamer {
    /**
     * Holds only names returned while isOverride was true. getUniqueNameForDocument checks against
     * these as well as the database.
     */
    private Set<String> usedNames = new HashSet<String>();
    private WritableDatabaseService databaseService;

    public ExtractionNamer(WritableDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * With append-selected, the name is stripped of any reverse-complement and " extraction" words
     * and then rebuilt for the type; only the non-query-centric rebuild is made unique. Without
     * append-selected, a non-null isOverride only makes the name unique, and a null one returns
     * the name unchanged.
     */
    public String nameFor(boolean isQueryCentric, String name, ExtractType extractType, boolean isAppendSelected, Boolean isOverride) throws DocumentOperationException {
        if(isAppendSelected) {
            // Computed on the incoming name before any stripping, so buildName can still toggle
            // the suffix later.
            boolean hasRcSuffix = endsWithSuffix(name, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            if(extractType != ExtractType.translate && hasRcSuffix && !isQueryCentric) {
                name = stripSuffix(name, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            }

            if(extractType != ExtractType.translate) {
                name = stripExtraction(name);
            }
            if(isQueryCentric) {
                name = applySuffix(extractType, name);
            }
            else {
                name = buildName(extractType, isOverride, name, hasRcSuffix);
            }
        }
        else if(isOverride != null) {
            return uniqueName(isOverride, name);
        }
        return name;
    }

    /**
     * Appends the type's name, then adds the reverse-complement suffix when reverse-complementing
     * a name without it, or when extracting from a name that had it. With a non-null isOverride
     * the name is made unique after each step.
     */
    private String buildName(ExtractType extractType, Boolean isOverride, String name, boolean hasRcSuffix) throws DocumentOperationException {
        boolean needUniqueName = isOverride != null;
        name = name + ' ' + extractType.getExtractedSequenceName();
        if(needUniqueName) {
            name = uniqueName(isOverride, name);
        }
        boolean useRcSuffix = extractType == ExtractType.reverseComplement && !hasRcSuffix ||
                extractType == ExtractType.extract && hasRcSuffix;

        if(useRcSuffix) {
            name = name + ExtractType.reverseComplement.getExtractedSequenceNameSuffix();
            if(needUniqueName) {
                name = uniqueName(isOverride, name);
            }
        }
        return name;
    }

    /**
     * isOverride must be non-null here because it is unboxed. With false the returned name is not
     * reserved, so a later call can return it again.
     */
    public String uniqueName(Boolean isOverride, String name) throws DocumentOperationException {
        try {
            String uniqueName = DocumentUtilities.getUniqueNameForDocument(name, databaseService, usedNames);
            if(isOverride) {
                usedNames.add(uniqueName);
            }
            return uniqueName;
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Capitalises the type's name and appends the count. For example, "extraction" with size 3 and
     * no suffix gives "Extraction of 3 sequences".
     */
    public static String defaultNameFor(int size, ExtractType extractType) {
        assert extractType != null;
        String name = extractType.getExtractedSequenceName();
        String suffix = extractType.getExtractedSequenceNameSuffix();
        if(suffix == null) {
            suffix = "";
        }
        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return name + " of " + size + " sequences" + suffix;
    }

    private static String stripExtraction(String name) {
        String extractSuffix = " extraction";
        return endsWithSuffix(name, extractSuffix) ? stripSuffix(name, extractSuffix) : name;
    }

    /**
     * Cuts at the last occurrence of the suffix, dropping anything after it. For example, "gene
     * extraction 2" stripped of " extraction" becomes "gene".
     */
    private static String stripSuffix(String name, String suffix) {
        return name.substring(0, name.lastIndexOf(suffix));
    }

    /**
     * Checks the last whitespace-separated word against the trimmed suffix. A trailing integer is
     * skipped, so in "A B 3" the word "B" is tested. A match in the first word never counts.
     */
    private static boolean endsWithSuffix(String name, String suffix) {
        int index = -1;
        String[] splits = name.split("\\s+");
        if(splits.length == 0) {
            return false;
        }

        try {
            index = Integer.parseInt(splits[splits.length - 1]);
        }
        catch (NumberFormatException e) {
            // the last word is not a number
        }
        int suffixIndex = splits.length - (index == -1 ? 1 : 2);
        // A zero or negative index means the name has too few words to hold a suffix after a
        // leading word.
        if(suffixIndex <= 0) {
            return false;
        }
        String testSuffix = splits[suffixIndex];
        return suffixIndex != 0 && suffix.trim().equals(testSuffix);
    }

    /**
     * Translation appends the type's name and reverse complement toggles its suffix. Every other
     * type leaves the name unchanged.
     */
    private static String applySuffix(ExtractType extractType, String name) {
        if(extractType == ExtractType.translate) {
            return name + ' ' + extractType.getExtractedSequenceName();
        }

        if(extractType == ExtractType.reverseComplement) {
            if(endsWithSuffix(name, ExtractType.reverseComplement.getExtractedSequenceNameSuffix())) {
                return stripSuffix(name, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            }
            return name + ' ' + extractType.getExtractedSequenceNameSuffix();
        }
        return name;
    }

    public WritableDatabaseService getDatabaseService() {
        return databaseService;
    }
}
