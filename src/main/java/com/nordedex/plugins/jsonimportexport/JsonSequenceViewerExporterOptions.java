/*
 * Holds one child options group per JSON exporter (sequence list, alignment, tree), each keyed by
 * that exporter's unique id with '.' escaped away. getExporterFor picks the exporter from the
 * document's class. displayOptionsFor hides and disables every group, then shows and enables only
 * the group of that exporter. The same static exporter instances serve as the key source
 * everywhere, so the lookups match the keys used when the groups were added.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class JsonSequenceViewerExporterOptions extends Options {

    private static final DocumentFileExporter JSON_SEQUENCE_AND_ANNOTATIONS_EXPORTER = new JsonSequenceAndAnnotationsExporter();
    private static final DocumentFileExporter JSON_ALIGNMENT_EXPORTER              = new JsonAlignmentExporter();
    private static final DocumentFileExporter JSON_TREE_EXPORTER                   = new JsonTreeExporter();

    private static final List<DocumentFileExporter> JSON_EXPORTERS = Arrays.asList(JSON_SEQUENCE_AND_ANNOTATIONS_EXPORTER,
            JSON_ALIGNMENT_EXPORTER,
            JSON_TREE_EXPORTER
    );

    /**
     * Turns '.' into '_', writes an existing '_' as "\_" and doubles '\'. For example, escape
     * turns "a.b_c" into "a_b\_c", and unescape turns that back into "a.b_c".
     */
    private static final Escapes UNIQUE_ID_ESCAPES = new Escapes('.', '_', '\\');
    public JsonSequenceViewerExporterOptions() {
        addOptionsForSupportedExporters(this);
    }

    private static void addOptionsForSupportedExporters(JsonSequenceViewerExporterOptions options) {
        // Collectors.toMap rejects null values, so each options object is wrapped in an
        // AtomicReference; an exporter whose getOptions returns null is then skipped below. Two
        // exporters whose escaped ids collide would make toMap throw IllegalStateException.
        Map<String, AtomicReference<Options>> uniqueIdsToOptions = JSON_EXPORTERS.stream().collect(Collectors.toMap(
                JsonSequenceViewerExporterOptions::getChildOptionsKey,
                exporter -> new AtomicReference<>(exporter.getOptions())
        ));
        // Map iteration order is not guaranteed to follow JSON_EXPORTERS, so the order of the
        // child groups may differ from the list order.
        uniqueIdsToOptions.forEach((key, value) -> {
            Options maybeChildOptions = value.get();
            if (maybeChildOptions != null) {
                options.addChildOptions(key, "", "", maybeChildOptions);
            }
        });
    }

    /**
     * Works in two passes: first every exporter's group is hidden and disabled, then only the
     * group for this document's exporter is shown and enabled again.
     */
    public void displayOptionsFor(AnnotatedPluginDocument document) throws DocumentOperationException {
        JSON_EXPORTERS
                .stream()
                .map(exp -> new AtomicReference<>(getChildOptions().get(getChildOptionsKey(exp))))
                .forEach(maybeOptionsRef -> {
                    Options maybeOptions = maybeOptionsRef.get();
                    if(maybeOptions != null) {
                        maybeOptions.setEnabled(false);
                        maybeOptions.setVisible(false);
                    }
                });

        DocumentFileExporter maybeExporter = getExporterFor(document);
        if(maybeExporter != null) {
            Options maybeChildOptions = getChildOptions().get(getChildOptionsKey(maybeExporter));
            if(maybeChildOptions != null) {
                maybeChildOptions.setEnabled(true);
                maybeChildOptions.setVisible(true);
            }
        } else {
            throw new DocumentOperationException(getErrorMessage(document));
        }
    }

    @Nullable
    public Options getOptionsForExporterForDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        DocumentFileExporter maybeExporter = getExporterFor(document);
        if(maybeExporter != null) {
            return getChildOptions().get(getChildOptionsKey(maybeExporter));
        } else {
            throw new DocumentOperationException(getErrorMessage(document));
        }
    }

    public static DocumentFileExporter getExporterFor(AnnotatedPluginDocument document) throws DocumentOperationException {
        Class<? extends PluginDocument> documentClass = document.getDocumentClass();
        // Check order matters: list documents are tested first, then alignments, then single
        // sequences. A tree is recognized only when its class is also a SequenceAlignmentDocument.
        if (SequenceListDocument.class.isAssignableFrom(documentClass)) {
            return JSON_SEQUENCE_AND_ANNOTATIONS_EXPORTER;
        } else if (SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            if(PhylogenyDocument.class.isAssignableFrom(documentClass)) {
                return JSON_TREE_EXPORTER;
            } else {
                return JSON_ALIGNMENT_EXPORTER;
            }
        } else if (SequenceDocument.class.isAssignableFrom(documentClass)) {
            return JSON_SEQUENCE_AND_ANNOTATIONS_EXPORTER;
        } else {
            throw new DocumentOperationException(getErrorMessage(document));
        }
    }

    private static String getChildOptionsKey(DocumentFileExporter exporter) {
        String exporterId = exporter.getUniqueId();
        return escape(exporterId, UNIQUE_ID_ESCAPES);
    }

    private static String escape(String string, Escapes escapes) {
        char characterToRemove = escapes.characterToRemove;
        char replacement = escapes.replacement;
        char escapeCharacter = escapes.escapeCharacter;
        LinkedList<Character> characters = string
                .chars()
                .mapToObj(i -> (char)i)
                .collect(Collectors.toCollection(LinkedList::new));
        ListIterator<Character> iterator = characters.listIterator();
        while(iterator.hasNext()) {
            Character next = iterator.next();
            // Each '.' is replaced in place by the replacement character.
            if(next == characterToRemove) {
                iterator.remove();
                iterator.add(replacement);
            } else if(next == replacement) {
                iterator.remove();
                iterator.add(escapeCharacter);
                iterator.add(replacement);
            } else if(next == escapeCharacter) {
                // ListIterator.add inserts the extra '\' before the cursor, so the next call to
                // next() skips it and the character is not doubled again.
                iterator.add(escapeCharacter);
            }
        }

        return StringUtilities.join("", characters);
    }

    /**
     * Reverses escape. It throws IllegalArgumentException if a '.' is present, if the string ends
     * on '\', or if '\' is followed by anything other than '_' or '\'.
     */
    private static String unescape(String escapedString, Escapes escapes) {
        char characterToRemove = escapes.characterToRemove;
        char replacement = escapes.replacement;
        char escapeCharacter = escapes.escapeCharacter;
        LinkedList<Character> characters = escapedString
                .chars()
                .mapToObj(i -> (char)i)
                .collect(Collectors.toCollection(LinkedList::new));
        ListIterator<Character> iterator = characters.listIterator();
        while(iterator.hasNext()) {
            Character next = iterator.next();
            if(next == characterToRemove) {
                throw new IllegalArgumentException(
                        "This string contained occurrences of the removed character, " +
                        "therefore it cannot have been escaped using these parameters."
                );
            } else if(next == replacement) {
                // A bare '_' can only have come from a '.', so it is turned back into '.'.
                iterator.remove();
                iterator.add(characterToRemove);
            } else if(next == escapeCharacter) {
                // The escape character is dropped, and the character after it is removed and
                // re-added as itself, so "\_" yields '_' and "\\" yields '\'.
                iterator.remove();
                if(iterator.hasNext()) {
                    char afterEscape = iterator.next();
                    if(afterEscape == replacement) {
                        iterator.remove();
                        iterator.add(replacement);
                    } else if(afterEscape == escapeCharacter) {
                        iterator.remove();
                        iterator.add(escapeCharacter);
                    } else {
                        throw new IllegalArgumentException(
                                "Unexpected character " + afterEscape + " followed the escape character"
                        );
                    }
                } else {
                    throw new IllegalArgumentException("The string ended on the escape character.");
                }
            }
        }

        return StringUtilities.join("", characters);
    }

    private static String getErrorMessage(AnnotatedPluginDocument document) {
        return "Documents of type " + document.getDocumentClass() + " do not currently have a Sequence Viewer representation.";
    }


    /**
     * Holds the three characters that escape and unescape work with.
     */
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
}
