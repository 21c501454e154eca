/*
 * Pairs an optional file exporter with optional options, and passes them through to task creation;
 * either may be null.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Options;

import javax.annotation.Nullable;

public class ExportSettings {
    @Nullable
    public final DocumentFileExporter exporter;
    @Nullable
    public final Options options;

    public ExportSettings(@Nullable DocumentFileExporter exporter, @Nullable Options options) {
        this.exporter = exporter;
        this.options = options;
    }
}
