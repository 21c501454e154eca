package com.nordedex.geneious.common;

/**
 * A table model whose cells have a plain-text form for exporting, which may differ from what is displayed.
 */
public interface ExportableTableModel {
    /**
     * @return the text written for the cell when the table is exported
     */
    String getExportableValue(int rowIndex, int columnIndex);
}
