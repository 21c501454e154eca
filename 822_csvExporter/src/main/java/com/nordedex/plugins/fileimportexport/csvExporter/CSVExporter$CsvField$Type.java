/*
 * Declares four enum constants; their declared order fixes each constant's ordinal value.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

public enum CSVExporter$CsvField$Type {
    displayableField,
    noteField,
    name,
    summary
}
