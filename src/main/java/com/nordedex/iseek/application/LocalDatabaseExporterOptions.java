package com.nordedex.iseek.application;

/**
 * Options for exporting a folder of the local database; the same as {@link ExportOptions}.
 */
public class LocalDatabaseExporterOptions extends ExportOptions {
}
