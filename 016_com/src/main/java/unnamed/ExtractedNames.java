/*
 * Builds names for extracted sequences, and count descriptions, from ExtractType labels.
 * createName changes nothing unless rename is set. When it is, it strips a trailing
 * reverse-complement word or " extraction" word. It then either appends a type label, when
 * unselected parts are included, or appends the extracted name plus an optional reverse-complement
 * suffix, made unique through DocumentUtilities when allUnique is non-null. endsWithWord tolerates
 * a trailing number, so duplicate names still match.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;

public class ExtractedNames {

    private ExtractedNames() {
    }

    public static String createName(boolean includeUnselected, String sequenceName, ExtractType extractType, boolean rename, Boolean allUnique) {
        String documentName = sequenceName;

        boolean renaming = rename;

        if(renaming) {
            // Computed before any stripping, because it also decides later whether the
            // reverse-complement suffix is added back.
            boolean nameAlreadyIncludesRevCompSuffix = endsWithWord(documentName, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            if(extractType != ExtractType.translate && nameAlreadyIncludesRevCompSuffix && !includeUnselected) {
                documentName = stripSuffix(documentName, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());

            }
            if(extractType != ExtractType.translate) {
                documentName = stripExtractionSuffix(documentName);
            }
            if(includeUnselected) {
                documentName = appendTypeName(extractType, documentName);
            } else {
                documentName = uniqueName(extractType, allUnique, documentName, nameAlreadyIncludesRevCompSuffix);
            }
        }
        return documentName;
    }

    private static String uniqueName(ExtractType extractType, Boolean allUnique, String documentName, boolean nameAlreadyIncludesRevCompSuffix) {
        // A null allUnique turns off uniquifying; otherwise its value is passed straight to
        // DocumentUtilities.
        boolean makeUnique = allUnique != null;

        documentName += " " + extractType.getExtractedSequenceName();
        if(makeUnique) {
            documentName = DocumentUtilities.getUniqueNameForDocument(documentName, allUnique);
        }


        // A plain extract of a name that already had the suffix gets it back, because it was
        // stripped above. A reverse complement of such a name does not, so a second reverse
        // complement drops the suffix.
        boolean appendRevCompSuffix = extractType == ExtractType.reverseComplement && !nameAlreadyIncludesRevCompSuffix
                || extractType == ExtractType.extract && nameAlreadyIncludesRevCompSuffix
                ;

        if(appendRevCompSuffix) {
            documentName += ExtractType.reverseComplement.getExtractedSequenceNameSuffix();
            if(makeUnique) {
                documentName = DocumentUtilities.getUniqueNameForDocument(documentName, allUnique);
            }
        }
        return documentName;
    }

    public static String describeCount(int selectedRegions, ExtractType extractType) {
        assert extractType != null;
        String extractedSequenceName = extractType.getExtractedSequenceName();

        String suffix = extractType.getExtractedSequenceNameSuffix();
        if(suffix == null) {
            suffix = "";
        }
        // Throws if the extracted name is empty, since its first character is upper-cased.
        String capitalizedName = Character.toUpperCase(extractedSequenceName.charAt(0)) + extractedSequenceName.substring(1);
        return capitalizedName + " of " + selectedRegions + " sequences" + suffix;
    }

    private static String stripExtractionSuffix(String documentName) {
        String extractionSuffix = " extraction";
        if(endsWithWord(documentName, extractionSuffix)) {
            documentName = stripSuffix(documentName, extractionSuffix);
        }
        return documentName;
    }

    private static String stripSuffix(String documentName, String suffix) {
        // Cuts at the last occurrence of the suffix, so any duplicate number after it goes as
        // well: "Gene extraction 2" becomes "Gene".
        return documentName.substring(0, documentName.lastIndexOf(suffix));
    }

    private static boolean endsWithWord(String documentName, String suffix) {
        // "Gene extraction 2" splits into [Gene, extraction, 2]. The trailing number moves the
        // checked word back to index 1, which matches "extraction". A one-word name, or a number
        // alone after one word, yields index 0 and returns false.
        String[] words = documentName.split("\\s+");
        int lastNum = -1;
        try {
            lastNum = Integer.parseInt(words[words.length - 1]); //if it is a number then a duplicate name
        } catch (NumberFormatException e) {
            //ignore
        }
        int indexOfLastWord = words.length - (lastNum == -1 ? 1 : 2);
        if (indexOfLastWord <= 0) {
            return false;
        }

        String lastWord = words[indexOfLastWord];
        if (indexOfLastWord == 0 || !suffix.trim().equals(lastWord)) {
            return false;
        }
        return true;
    }

    private static String appendTypeName(ExtractType extractType, String documentName) {
        // Translate appends its extracted name, reverse complement toggles its suffix, and any
        // other type leaves the name unchanged.
        if (extractType == ExtractType.translate) {
            documentName += " " + extractType.getExtractedSequenceName();
        } else if (extractType == ExtractType.reverseComplement) {
            //Don't append the reverse complement name if the document name already ends in it
            if (endsWithWord(documentName, ExtractType.reverseComplement.getExtractedSequenceNameSuffix())) {
                documentName = stripSuffix(documentName, ExtractType.reverseComplement.getExtractedSequenceNameSuffix());
            } else {
                documentName += " " + extractType.getExtractedSequenceNameSuffix();
            }
        }
        return documentName;
    }

}
