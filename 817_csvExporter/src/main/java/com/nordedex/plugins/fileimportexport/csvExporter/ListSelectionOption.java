package com.nordedex.plugins.fileimportexport.csvExporter;

import java.util.List;

/**
 * A ListSelectionOption class that is parameterized to CsvField.
 */
public class ListSelectionOption extends com.nordedex.options.ListSelectionOption<CsvField> {
    public ListSelectionOption(String name, String label, List<CsvField> available) {
        super(name, label, available);
    }
}
