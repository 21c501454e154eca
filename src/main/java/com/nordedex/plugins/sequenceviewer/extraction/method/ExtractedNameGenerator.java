/*
 * Builds display names for extracted documents from the source name and the extraction type. It
 * strips or adds the reverse-complement and " extraction" markers so that these markers do not
 * pile up when an extraction is extracted again. When asked, names are made unique against the
 * database and against uniqueNames, the set of names reserved by earlier calls on the same
 * instance. The order of calls therefore matters: a name reserved earlier changes what later calls
 * return.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;

import java.util.LinkedHashSet;
import java.util.Set;

public class ExtractedNameGenerator {

    /**
     * Insertion-ordered record of names reserved so far; it only grows, and reading a name never
     * reserves it.
     */
    private Set<String> uniqueNames = new LinkedHashSet<String>();
    private WritableDatabaseService database;

    public ExtractedNameGenerator(WritableDatabaseService database) {
        this.database = database;
    }

    /**
     * Returns the name for an extraction based on the extraction options.
     *
     * @param originalName the name of the source document
     * @param includeSuffix whether the name is built by adding the extraction type to originalName
     * @param generateUniqueNames if not null, the name may be made unique; if true, the unique name is also reserved for later calls
     */
    public String nameForExtraction(boolean singleOverlappingAnnotation,
                                    String originalName,
                                    ExtractType type,
                                    boolean includeSuffix,
                                    Boolean generateUniqueNames) throws DocumentOperationException {
        // A reverse-complement marker is removed before building only for non-translations with
        // several overlapping annotations. originalEndsWithRc still reports it, so buildName can
        // decide whether to add it back.
        if (includeSuffix) {
            boolean originalEndsWithRc =
                    endsWithWord(originalName, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            if(type != ExtractType.translate && originalEndsWithRc && !singleOverlappingAnnotation) {
                originalName = removeSuffix(originalName,
                        ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            }

            if(type != ExtractType.translate) {
                originalName = stripExtractionSuffix(originalName);
            }
            // A single overlapping annotation gets a type suffix and is never made unique.
            if(singleOverlappingAnnotation) {
                return applyTypeSuffix(type, originalName);
            } else {
                return buildName(type, generateUniqueNames, originalName, originalEndsWithRc);
            }
        }
       // Without a suffix, the name is returned as given unless uniqueness was requested.
       if (generateUniqueNames != null) {
            return makeUniqueName(generateUniqueNames, originalName);
       }
       return originalName;
    }

    /**
     * Appends the type name, makes the result unique, then adds the reverse-complement marker. The
     * marker is added when reverse-complementing a name without it, or when extracting from a name
     * that had it.
     */
    private String buildName(ExtractType type, Boolean generateUniqueNames, String originalName, boolean originalEndsWithRc) throws DocumentOperationException {
        boolean notEmpty = generateUniqueNames != null;
        String prefix = originalName + " " + type.getExtractedSequenceName();
        if(notEmpty) {
            prefix = makeUniqueName(generateUniqueNames, prefix);
        }
        boolean needsSuffix = (type == ExtractType.reverseComplement && !originalEndsWithRc) ||
                (type == ExtractType.extract && originalEndsWithRc);
        if (needsSuffix) {
            prefix = prefix + ExtractType.reverseComplement.getExtractedSequenceNameSuffix();
            if(notEmpty) {
                // The name is made unique a second time because adding the marker can create a new
                // clash.
                prefix = makeUniqueName(generateUniqueNames, prefix);
            }
        }
        return prefix;
    }

    /**
     * generateUniqueNames is unboxed here, so it must not be null. Database failures are rethrown
     * as DocumentOperationException.
     */
    public String makeUniqueName(Boolean generateUniqueNames, String baseName) throws DocumentOperationException {
        try {
            String newBaseName = DocumentUtilities.getUniqueNameForDocument(baseName, database, this.uniqueNames);
            if(generateUniqueNames) {
                this.uniqueNames.add(newBaseName);
            }
            return newBaseName;
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * For three extractions this gives describeExtraction("3 sequences", type), made unique.
     */
    public String makeUniqueCountName(int extractions, ExtractType extractionType, Boolean generateUniqueNames) throws DocumentOperationException {
        return makeUniqueName(generateUniqueNames, describeExtraction(extractions + " sequences", extractionType));
    }

    /**
     * Capitalizes the type name's first character, so that name must not be empty, and gives "Name
     * of input" followed by the type's suffix, or nothing when the suffix is null.
     */
    public static String describeExtraction(String input, ExtractType extractionType) {
        assert extractionType != null;
        String name = extractionType.getExtractedSequenceName();
        String suffix = extractionType.getExtractedSequenceNameSuffix();
        if(suffix == null) {
            suffix = "";
        }
        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return name + " of " + input + suffix;
    }

    private static String stripExtractionSuffix(String originalName) {
        String suffix = " extraction";
        if(endsWithWord(originalName, suffix)) {
            return removeSuffix(originalName, suffix);
        }
        return originalName;
    }

    /**
     * Cuts at the last occurrence of suffix, so a trailing number after it is dropped too. Callers
     * check endsWithWord first, since a missing suffix would give a negative index.
     */
    private static String removeSuffix(String originalName, String suffix) {
        return originalName.substring(0, originalName.lastIndexOf(suffix));
    }

    /**
     * Compares the last word, or the word before a trailing integer, against the trimmed suffix.
     * "Seq extraction 2" matches " extraction", but "extraction" alone does not, because the word
     * may not be the first one.
     */
    private static boolean endsWithWord(String name, String suffix) {
        int versionNumber = -1;
        String[] split = name.split("\\s+");
        if(split.length == 0) {
            return false;
        }
        try {
            versionNumber = Integer.parseInt(split[split.length - 1]);
        } catch (NumberFormatException e) {
        }
        // -1 also serves as the "no number" marker, so a literal trailing -1 is treated as an
        // ordinary word.
        int wordIndex = split.length - (versionNumber == -1 ? 1 : 2);
        if(wordIndex <= 0) {
            return false;
        }
        String word = split[wordIndex];
        return wordIndex != 0 && (suffix.trim().equals(word));
    }

    /**
     * A translation appends the type name. A reverse complement toggles the marker, removing it if
     * present and otherwise appending it after a space. Any other type leaves the name unchanged.
     */
    private static String applyTypeSuffix(ExtractType type, String originalName) {
        if(type == ExtractType.translate) {
            originalName += " " + type.getExtractedSequenceName();
        } else if(type == ExtractType.reverseComplement) {
            if(endsWithWord(originalName, ExtractType.reverseComplement.getExtractedSequenceNameSuffix())) {
                originalName = removeSuffix(originalName,
                        ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            } else {
                originalName += " " + type.getExtractedSequenceNameSuffix();
            }
        }
        return originalName;
    }

    public WritableDatabaseService getDatabase() {
        return database;
    }

}
