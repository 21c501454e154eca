/*
 * Holds which spreadsheet column feeds each metadata field and which interpreter parses it, plus
 * one primary (matching key) field and column. Mappings are added with putOption or putOptions
 * into an insertion-ordered map. Two derived lookup maps are built lazily on the first read and
 * dropped on every add, so reads see the latest puts. The primary field and column are stored
 * separately and are not part of the derived maps.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Class holding the relationship between a column and an Interpreter for parsing the column's value.
 */
class ColumnMapping {
    /**
     * Source of truth: each option (field plus interpreter) mapped to its column index, in
     * insertion order.
     */
    private final Map<ImportOptions.FieldComboMapping<?>, Integer> optionColumns = new LinkedHashMap<>();
    /**
     * Both derived maps are rebuilt from optionColumns on demand; null marks them as stale.
     */
    private Map<ImportOptions.FieldComboMapping<?>, MetadataField> optionsByField;
    private Map<MetadataField, Integer> columnsByField;
    private MetadataField primaryField;
    private int primaryColumn;

    /**
     * Does not call invalidate, because the primary field is kept apart from optionColumns.
     */
    void setPrimaryField(MetadataField field, int column) {
        primaryField = field;
        primaryColumn = column;
    }

    void putOption(ImportOptions.FieldComboMapping<?> option, int index) {
        optionColumns.put(option, index);
        invalidate();
    }

    void putOptions(@Nonnull Map<ImportOptions.FieldComboMapping<?>, Integer> newOptions) {
        optionColumns.putAll(newOptions);
        invalidate();
    }

    Set<MetadataField> getMappedFields() {
        ensureMaps();
        return columnsByField.keySet();
    }

    int getColumn(MetadataField field) {
        ensureMaps();
        if(!columnsByField.containsKey(field)) {
            throw new IllegalArgumentException("Field is not mapped to a column!");
        }
        return columnsByField.get(field);
    }

    /**
     * Uses the first option, in insertion order, whose field equals the given field, and ignores
     * any later option for the same field.
     */
    Object parseValue(MetadataField field, String value) throws ImportParseException {
        ensureMaps();
        for(ImportOptions.FieldComboMapping<?> fieldMapping : optionColumns.keySet()) {
            if(!fieldMapping.field.equals(field)) continue;
            return fieldMapping.interpreter.parse(value);
        }

        throw new IllegalArgumentException("Field is not mapped to a column!");
    }
    
    /**
     * Returns null when the field has no mapping, whereas getColumn and parseValue throw
     * IllegalArgumentException in that case.
     */
    ImportOptions.ValueInterpreter<? extends Options, ?> getOption(MetadataField field) {
        ensureMaps();
        for(ImportOptions.FieldComboMapping<?> fieldMapping : optionsByField.keySet()) {
            if(fieldMapping.field.equals(field)) {
                return fieldMapping.interpreter;
            }
        }
        
        return null;
    }


    /**
     * A column may feed several fields, so every field mapped to it is returned in insertion
     * order, or an empty list. For example, with A→2, B→2 and C→3, column 2 gives [A, B].
     */
    List<MetadataField> getFieldsForColumn(int column) {
        ensureMaps();
        return columnsByField.entrySet().stream().filter(fieldColumn -> fieldColumn.getValue() == column)
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    MetadataField getPrimaryField() {
        return primaryField;
    }

    int getPrimaryColumn() {
        return primaryColumn;
    }

    /**
     * Both maps are rebuilt together as soon as either one has been cleared by invalidate.
     */
    private void ensureMaps() {
        if(optionsByField == null || columnsByField == null) {
            buildOptionMap();
            buildColumnMap();
        }
    }

    private void buildOptionMap() {
        optionsByField = new LinkedHashMap<>();
        optionColumns.forEach((ImportOptions.FieldComboMapping<?> fieldMapping, Integer integer) -> optionsByField.put(fieldMapping, fieldMapping.field));
    }

    private void buildColumnMap() {
        columnsByField = new LinkedHashMap<>();
        // When several options share a field, the later option's column overwrites the earlier one
        // in this map.
        optionColumns.forEach((option, integer) -> columnsByField.put(option.field, optionColumns.get(option)));
    }

    private void invalidate() {
        optionsByField = null;
        columnsByField = null;
    }

    /**
     * Until setPrimaryField is called the primary column is 0, so the first cell is returned.
     */
    public String pickValue(List<String> values) {
        return values.get(getPrimaryColumn());
    }
}
