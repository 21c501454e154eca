package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

class BestImportFormatDetector {

    private static final JsonFactory JSON_FACTORY = new JsonFactory();
    private static final DocumentFileImporter SEQUENCE_LIST_IMPORTER = new JsonSequenceAndAnnotationsImporter();

    private static final Pair<List<String>, DocumentFileImporter> ALIGNMENT_IMPORTER_CLUES = new Pair<>(List.of("sequences", "consensus"), new JsonAlignmentImporter());
    private static final Pair<List<String>, DocumentFileImporter> TREE_IMPORTER_CLUES = new Pair<>(List.of("sequences", "consensus", "trees"), new JsonTreeImporter());
    private static final LinkedHashMap<List<String>, DocumentFileImporter> CLUES_TO_IMPORTERS = new LinkedHashMap<>();

    static {
        // Insertion order is the check order: the tree clues include the alignment clues, so a
        // tree file would also match the alignment entry if that came first.
        CLUES_TO_IMPORTERS.put(TREE_IMPORTER_CLUES.getItemA(), TREE_IMPORTER_CLUES.getItemB()); // Tree importer goes first since it is the most specific
        CLUES_TO_IMPORTERS.put(ALIGNMENT_IMPORTER_CLUES.getItemA(), ALIGNMENT_IMPORTER_CLUES.getItemB());
    }

    /**
     * Poke the top level start of fields of documents, and try to determine what to use to import them
     *
     */
    @Nullable
    public static DocumentFileImporter getFor(File file) throws IOException {
        try (JsonParser parser = JSON_FACTORY.createParser(file)) {

            JsonToken jsonToken = parser.nextToken(); // start object or array
            if (jsonToken == JsonToken.START_OBJECT) {
                Collection<List<String>> cluesToCheck = CLUES_TO_IMPORTERS.keySet();

                IdentityHashMap<List<String>, Boolean> result = findFieldListsThatMatch(parser, cluesToCheck);
                // Iterates the same key instances that were passed in, because the result map is
                // an IdentityHashMap keyed by list identity, not equality.
                for (List<String> clues : cluesToCheck) {
                    if (result.get(clues)) {
                        return CLUES_TO_IMPORTERS.get(clues);
                    }
                }
                // An object that satisfies none of the clue lists is not importable here.
                return null;
            }
            else if (jsonToken == JsonToken.START_ARRAY) {
                // Any top-level array is assumed to be a sequence list; its contents are not
                // inspected.
                return SEQUENCE_LIST_IMPORTER;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Given a parser that is expecting a JSON object (i.e. curly braces with field names), return what fields have been found as a Map <'fields the caller is looking for grouped in list' --> is all of them present>
     *
     * @param parser           used to read all the field names until the end of the discovered object.
     * @param fieldNames collection of names of fields for the caller to search for and return the results of.
     * @return a map from each collection of field names the caller is trying to discover whether they are present on the JSON object <br/>
     * &emsp; to if each of the fields in that collection is present.
     */
    private static IdentityHashMap<List<String>, Boolean> findFieldListsThatMatch(JsonParser parser, Collection<List<String>> fieldNames) throws IOException {
        // Copies each clue list so found names can be removed without touching the shared static
        // lists.
        CheckInProgress checkInProgress = new CheckInProgress(fieldNames);

        if (parser.currentToken() != JsonToken.START_OBJECT) {
            throw new JsonParseException("Only call this method when the current token is START_OBJECT");
        }
        boolean moreFieldsToExamine;
        boolean allSetsOfFieldsHaveMatched;
        // Reads one field per pass; the loop ends at the closing brace or once every clue list is
        // satisfied, leaving the rest of the object unread.
        do {
            moreFieldsToExamine = checkForFieldNamesReturningTrueIfMore(parser, checkInProgress);
            allSetsOfFieldsHaveMatched = checkInProgress.allSetsOfFieldNamesHaveMatched();
        }
        while (moreFieldsToExamine && !allSetsOfFieldsHaveMatched); // Stop early once every set of fields has been found
        return checkInProgress.getCompletelyFoundFieldNames();
    }

    private static boolean checkForFieldNamesReturningTrueIfMore(JsonParser parser, CheckInProgress checkInProgress) throws IOException {
        JsonToken nextToken = parser.nextToken();
        if (nextToken == JsonToken.FIELD_NAME) {
            String fieldName = parser.getText();
            checkInProgress.updateWithNewFieldThatWasFound(fieldName);
            // Nested objects and arrays are skipped whole, so only top-level field names count as
            // clues.
            skipFieldValue(parser);
            return true;
        }
        else if (nextToken == JsonToken.END_OBJECT) {
            return false;
        }
        else {
            // Any other token means the parser is out of step with the object's field/value
            // layout.
            throw new ExpectedTokenException(List.of(JsonToken.FIELD_NAME, JsonToken.END_OBJECT), parser);
        }
    }

    private static void skipFieldValue(JsonParser parser /* current token is a field name*/) throws IOException {
        if (parser.currentToken() != JsonToken.FIELD_NAME) {
            throw new ExpectedTokenException(List.of(JsonToken.FIELD_NAME), parser);
        }

        JsonToken nextToken = parser.nextToken();
        if (nextToken == JsonToken.START_OBJECT || nextToken == JsonToken.START_ARRAY) {
            // skipChildren leaves the parser on the matching END token, so the next nextToken()
            // returns the following field name or END_OBJECT.
            parser.skipChildren();
            JsonToken currentToken = parser.currentToken();
            if (currentToken != JsonToken.END_OBJECT && currentToken != JsonToken.END_ARRAY) {
                throw new IllegalStateException("Expected to have skipped end object or end array but was " + currentToken);
            } // else all good. skipped the object/array
        }
        // Else we're on a primitive value and now done skipping the field's token
    }

    private static class ExpectedTokenException extends JsonParseException {
        public ExpectedTokenException(List<JsonToken> expected, JsonParser parser) throws IOException {
            super(produceMessage(expected, parser));
        }

        private static String produceMessage(List<JsonToken> expected, JsonParser parser) throws IOException {
            return "Expected next token to be ("
                    + expected.stream().map(t -> t.name()).collect(Collectors.joining(","))
                    + ") but was " + parser.currentToken().name()
                    + ", value: " + parser.getText()
                    ;
        }
    }

    private static class CheckInProgress {
        private final IdentityHashMap<List<String>, List<String>> remainingFieldsToFind = new IdentityHashMap<>(); // recording progress, we modify the lists

        private CheckInProgress(Collection<List<String>> setsOfFieldsToFind) {
            setsOfFieldsToFind.forEach(setOfFields ->
                    remainingFieldsToFind.put(setOfFields, new ArrayList<>(setOfFields))
            );
        }

        /**
         * A field name counts for every clue list containing it, e.g. "sequences" advances both
         * the tree and alignment lists.
         */
        public void updateWithNewFieldThatWasFound(String field) {
            remainingFieldsToFind.forEach((allFieldNames, remainingFieldsNames) ->
                    remainingFieldsNames.remove(field));
        }

        public IdentityHashMap<List<String>, Boolean> getCompletelyFoundFieldNames() {
            IdentityHashMap<List<String>, Boolean> result = new IdentityHashMap<>();
            remainingFieldsToFind.forEach((allFieldNames, remainingFieldNames) ->
                    result.put(allFieldNames, remainingFieldNames.isEmpty()));
            return result;
        }

        public boolean allSetsOfFieldNamesHaveMatched() {
            // With no clue lists, allMatch is true and the search stops after the first field.
            return this.remainingFieldsToFind.values().stream().allMatch(remaining -> remaining.isEmpty());
        }
    }
}
