/*
 * Holds the settings for the generic JSON export. These are two integer limits, hidden from the
 * dialog and set only from the command line, plus one child option group per JSON exporter. Each
 * group is keyed by an escaped form of the exporter's unique id. The fixed JSON_EXPORTERS list
 * decides which exporter handles a selection, and the first exporter with a matching signature
 * wins. displayOptionsFor narrows the dialog to that exporter's group, while mapCliOptions copies
 * values by name into an exporter's own options.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class GeneiousJsonExporterOptions extends Options {


    /**
     * The range is 0 to Integer.MAX_VALUE, with 0 meaning no limit. The name matches the option in
     * JsonAlignmentExporterOptions, which lets mapCliOptions carry the value across.
     */
    private final IntegerOption maxAlignmentSizeOption = addIntegerOption("maxAlignmentSizeOption", "Maximum size of an alignment to export beyond which an exception will be thrown (0 means no limit)", 0, 0, 2147483647);
    /**
     * Assigned in the constructor, so it is added after maxAlignmentSizeOption and before the
     * child groups.
     */
    private final IntegerOption maxNumSequencesToExportOption;

    /**
     * Order matters, because getExporterFor returns the first exporter here whose signature
     * matches.
     */
    private static final List<DocumentFileExporter> JSON_EXPORTERS = List.of(
            new JsonSequenceAndAnnotationsExporter(),
            new JsonTreeExporter(),
            new JsonAlignmentExporter(),
            new JsonFieldsExporter()
    );

    public GeneiousJsonExporterOptions() {
        maxAlignmentSizeOption.setVisible(false); // only visible on the CLI
        maxNumSequencesToExportOption = addIntegerOption("maxNumSequencesToExportOption", "Maximum number of sequences to export (0 means no limit)", 0, 0, 2147483647);

        maxNumSequencesToExportOption.setVisible(false);  // only visible on the CLI
        addOptionsForSupportedExporters();
    }


    private void addOptionsForSupportedExporters() {
        // Collectors.toMap rejects null values, so each exporter's options, which may be null, are
        // wrapped in an AtomicReference. Two exporters with the same escaped id would make toMap
        // throw an IllegalStateException.
        Map<String, AtomicReference<Options>> uniqueIdsToOptions = JSON_EXPORTERS.stream()
                .collect(Collectors.toMap(GeneiousJsonExporterOptions::getChildOptionsKey, exporter -> new AtomicReference<>(exporter.getOptions())));

        uniqueIdsToOptions.forEach((key, value) -> {
            Options maybeChildOptions = value.get();
            // Exporters without options get no child group, so later lookups by their key find
            // none.
            if (maybeChildOptions != null) {
                addChildOptions(key, "", "", maybeChildOptions);
            }
        });
    }

    public void displayOptionsFor(AnnotatedPluginDocument[] document) throws DocumentOperationException {
        // Every exporter's group is first disabled and hidden. Then only the matching exporter's
        // group is switched back on, so the dialog shows at most one group.
        JSON_EXPORTERS.stream()
                .map(exp -> new AtomicReference<>(getChildOptions().get(getChildOptionsKey(exp))))
                .forEach(maybeOptionsRef -> {
                    Options maybeOptions = maybeOptionsRef.get();
                    if (maybeOptions != null) {
                        maybeOptions.setEnabled(false);
                        maybeOptions.setVisible(false);
                    }
                });
        // getExporterFor throws when nothing matches, which passes the failure to the caller after
        // every group has been hidden.
        DocumentFileExporter maybeExporter = getExporterFor(document);
        if (maybeExporter != null) {
            Options maybeChildOptions = getChildOptions().get(getChildOptionsKey(maybeExporter));
            if (maybeChildOptions != null) {
                maybeChildOptions.setEnabled(true);
                maybeChildOptions.setVisible(true);
            }
        } else {
            throw new DocumentOperationException(getErrorMessage(document));
        }
    }

    boolean hasAnyCliOptionsSet() {
        // True when either hidden limit differs from its default of 0, for example when a command
        // line sets maxNumSequencesToExportOption to 100.
        return !Objects.equals(maxAlignmentSizeOption.getDefaultValue(), maxAlignmentSizeOption.getValue()) ||
               !Objects.equals(maxNumSequencesToExportOption.getDefaultValue(), maxNumSequencesToExportOption.getValue());
    }

    public void mapCliOptions(Options to) {
        // Each option here is copied by name. A target that lacks the name or rejects the value
        // only produces a console message, so the mapping never throws.
        // JsonAlignmentExporterOptions, for instance, has no maxNumSequencesToExportOption, so
        // that option is reported as not found.
        for (Option option : getOptions()) {
            final String optionName = option.getName();
            final Object optionValue = option.getValue();
            boolean success = to.setValue(optionName, optionValue);
            if(success){
                System.out.println("Setting option " + optionName +  ":" + optionValue);
            }else{
                if(to.getOption(optionName) == null) {
                    System.out.println("Could not find the option: [" + optionName + "]");
                } else {
                    System.out.println("The option: [" + optionName + "] does not allow the input: [" + optionValue + "]");
                }
            }
        }
    }

    /**
     * @param documents used to find a matching exporter
     * @return an exporter that matches {@param documents}
     * @throws DocumentOperationException when no exporter matches {@param documents}
     */
    static DocumentFileExporter getExporterFor(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<? extends AnnotatedPluginDocument> documentsList = Arrays.asList(documents);

        // Exporters are tried in list order, and the first signature that matches the whole
        // selection decides. If none match, the document names go into the exception message.
        for (DocumentFileExporter exporter : JSON_EXPORTERS) {
            for (DocumentSelectionSignature signature : exporter.getSelectionSignatures()) {
                if (signature.matches(documentsList)) {
                    return exporter;
                }
            }
        }

        String dNames = documentsList.stream()
                .map(AnnotatedPluginDocument::getName)
                .collect(Collectors.joining(",", "[", "]"));

        throw new DocumentOperationException("Documents " + dNames + " do not currently have any matching Json exporter");
    }

    public Options getOptionsForExporterForDocument(@Nonnull DocumentFileExporter maybeExporter) throws DocumentOperationException {
        // Returns the child group registered under the exporter's key. There is none for an
        // exporter whose getOptions() gave null at construction.
        return getChildOptions().get(getChildOptionsKey(maybeExporter));
    }

    private static String getChildOptionsKey(DocumentFileExporter exporter) {
        String exporterId = exporter.getUniqueId();
        // Dots in the unique id become underscores. Existing underscores and backslashes are
        // escaped, so ids that differ only by a dot versus an underscore still get distinct keys.
        return escape(exporterId, UNIQUE_ID_ESCAPES);
    }

    private static final Escapes UNIQUE_ID_ESCAPES = new Escapes('.', '_', '\\');

    private static class Escapes {
        public final char characterToRemove;
        public final char replacement;
        public final char escapeCharacter;

        private Escapes(char characterToRemove, char replacement, char escapeCharacter) {
            this.characterToRemove = characterToRemove;
            this.replacement = replacement;
            this.escapeCharacter = escapeCharacter;
        }
    }

    /**
     * @param string string to escape. might contain the character to remove or the replacement character
     */
    private static String escape(String string, Escapes escapes) {
        char characterToRemove = escapes.characterToRemove;
        char replacement = escapes.replacement;
        char escapeCharacter = escapes.escapeCharacter;
        // A LinkedList lets the ListIterator insert characters in place while walking the string.
        LinkedList<Character> characters = string.chars() // IntStream
                .mapToObj(i -> (char) i) // Stream<Character>
                .collect(Collectors.toCollection(LinkedList::new));
        ListIterator<Character> iterator = characters.listIterator();
        while (iterator.hasNext()) {
            Character next = iterator.next();
            if (next == characterToRemove) {
                // Calling remove and then add swaps the current character in place. add inserts
                // before the iterator's next element, so the inserted characters are not visited
                // again.
                iterator.remove();
                iterator.add(replacement);
            } else if (next == replacement) { // escape our replacement character, too!
                // For example, an underscore becomes a backslash followed by an underscore, so
                // "com.x_y" ends up as "com_x\_y".
                iterator.remove();
                iterator.add(escapeCharacter);
                iterator.add(replacement);
            } else if (next == escapeCharacter) { // escape our escape character, too!
                // escaping an escape character:
                // "\" --> "\\"
                // Where the first \ is an escape character and the second is the providing escape for it
                iterator.add(escapeCharacter);
            }
        }
        return StringUtilities.join("", characters);
    }

    private static String getErrorMessage(AnnotatedPluginDocument[] document) {
        // Only the first document's class goes into the message, even when the selection is mixed.
        return "Documents of type " + document[0].getDocumentClass() + " do not currently have a Sequence Viewer representation.";
    }

}
