/*
 * Converts an Excel workbook, old or new format, into one UTF-8 CSV file in a temporary directory,
 * and parses a short preview of that CSV. convertToCsv opens the workbook under a memory cap taken
 * from user preferences, reads every sheet row by row into an in-memory list of cell strings, then
 * writes those rows out as CSV. The rows list, the widest column count and the CSV file reference
 * are state carried between these steps. readPreview reads the written file, so convertToCsv must
 * run first, and close removes the CSV and its directory when the caller is done.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.parsing.ParsingFailedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.ooxml.POIXMLException;
import org.apache.poi.ss.formula.eval.NotImplementedFunctionException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.RecordFormatException;

/**
 * Utility class for converting Excel spreadsheets (both old and new style) to CSV files.</br>
 * Can be used one-time and should be cleaned when not needed anymore.
 * All content is stored in a temporary directory.
 *
 */
public class SpreadsheetCsvConverter implements Closeable {
    /**
     * Preference key holding the memory cap in megabytes; the out-of-memory message in
     * openWorkbook quotes this same name.
     */
    private static final String MEMORY_SETTING_KEY = "Excel.MaximumMemoryAllocation";
    private static final String CSV_SEPARATOR = ",";
    private static final Charset CSV_CHARSET = StandardCharsets.UTF_8;

    private final File sourceFile;
    private String csvFileName;
    private final File tempDirectory;
    private File csvFile;
    private Workbook workbook;
    /**
     * One list of cell strings per spreadsheet row, across all sheets in sheet order, filled by
     * readAllSheets and consumed by writeCsvFile.
     */
    private ArrayList<ArrayList<String>> rows;
    private DataFormatter dataFormatter;
    private FormulaEvaluator formulaEvaluator;
    /**
     * Largest last-cell number seen over all rows; writeCsvFile writes this many fields on every
     * line.
     */
    private int maxColumnCount;
    private static final int MAX_PREVIEW_ROWS = 10;
    private static final int MAX_PREVIEW_CHARS = 10000;

    /**
     * Creates a new <code>SpreadsheetCsvConverter</code>.
     * @param sourceFile the Excel file to import as a spreadsheet
     * @throws IOException in case of some file system error
     */
    SpreadsheetCsvConverter(File sourceFile) throws IOException {
        this.sourceFile = sourceFile;
        if (!this.sourceFile.exists()) {
            throw new IllegalArgumentException("The source for the Excel file(s) cannot be found at " + this.sourceFile);
        }
        this.csvFileName = sourceFile.getName();
        // Replaces the text after the last dot with csv, e.g. "samples.xlsx" becomes
        // "samples.csv".
        csvFileName = csvFileName.substring(0, csvFileName.lastIndexOf('.')) + ".csv";
        tempDirectory = FileUtilities.createTempDir(false);
    }

    /**
     * Converts all the values of the available sheets in the <code>Workbook</code> into a single CSV file.
     * @return the temporary CSV file with the converted data
     * @throws DocumentImportException in case of import exceptions
     */
    public File convertToCsv() throws DocumentImportException {
        try {
            // The steps must run in this order: reading needs the workbook, formatter and
            // evaluator, and writing needs the collected rows.
            this.openWorkbook();
            this.readAllSheets();
            return this.writeCsvFile();
        } catch (OldExcelFormatException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (POIXMLException e) {
            String message = e.getMessage();
            // Give a more helpful message for Strict OOXML files
            if (message != null && message.contains("Strict OOXML isn't currently supported")) {
                throw new DocumentImportException("Strict OOXML is not supported. Save the file in Microsoft Excel as Excel Workbook (.xlsx)", e);
            } else {
                throw new DocumentImportException(e.getMessage(), e);
            }
        } catch (EncryptedDocumentException e) {
            throw new DocumentImportException("The supplied spreadsheet is protected. Save the file without a password", e);
        }
    }

    private void openWorkbook() throws DocumentImportException {
        Logs.info("Opening workbook [" + this.sourceFile.getName() + "]");
        try (FileInputStream inputStream = new FileInputStream(sourceFile)) {
            // The cap is applied before the workbook is created so it limits the byte arrays POI
            // allocates while parsing the file.
            applyMemoryLimit();
            Workbook workbook = WorkbookFactory.create(inputStream);
            this.workbook = workbook;
            formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
            // The formatter renders each cell as its displayed text, created in CSV-emulation
            // mode; the evaluator lets formula cells be formatted by their computed result.
            dataFormatter = new DataFormatter(true);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (RecordFormatException e) {
            // This message text marks a record larger than the current byte-array cap, so the user
            // is told which preference to raise.
            if(e.getMessage() != null && e.getMessage().contains("but the maximum length for this record type is")) {
                throw new DocumentImportException("This file needs more memory to import.\n\nYou can increase the memory available to the Excel/CSV/TSV importer by going to Tools → Preferences → General → Advanced and changing the value of \"Excel.MaximumMemoryAllocation\"to be larger than this file’s size in MB.", e);
            }
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Sets the allowed memory limit based on user giving preferences.
     */
    private void applyMemoryLimit() {
        // The preference is in megabytes with 128 as default, e.g. 128 gives 128*1024*1024 =
        // 134217728 bytes.
        IOUtils.setByteArrayMaxOverride(1024*1024*UserEditablePreferences.getIntSettingIfNotPresent(MEMORY_SETTING_KEY, 128));
    }

    private void readAllSheets() throws DocumentImportException {
        this.rows = new ArrayList<>();
        Logs.fine("Converting files contents to CSV format.");
        int nbSheets = workbook.getNumberOfSheets();
        for (int nbSheet = 0; nbSheet < nbSheets; nbSheet++) {
            Sheet currentSheet = workbook.getSheetAt(nbSheet);
            // Sheets without any physical row are skipped entirely and add no lines to the CSV.
            if (currentSheet.getPhysicalNumberOfRows() > 0) {
                int lastRow = currentSheet.getLastRowNum();
                for (int i = 0; i <= lastRow; i++) {
                    Row row = currentSheet.getRow(i);
                    // getRow gives null for a row that was never created, and readRow still adds
                    // an empty entry so later rows keep their positions.
                    this.readRow(row);
                }
            }
        }
    }

    private void readRow(Row row) throws DocumentImportException {
        ArrayList<String> rowData = new ArrayList<>();
        if (row != null) {
            short lastColumn = row.getLastCellNum();
            for (int i = 0; i <= lastColumn; i++) {
                Cell cell = row.getCell(i);
                // Missing cells become empty strings so the cells after them stay in their
                // columns.
                if (cell == null) {
                    rowData.add("");
                } else {
                    try {
                        String value;
                        // Only formula cells go through the evaluator, so their result rather than
                        // the formula text is written.
                        if (cell.getCellType() != CellType.FORMULA) {
                            //The Cell is not a Formula
                            value = dataFormatter.formatCellValue(cell);

                        } else {
                            //The Cell is a Formula
                            value = dataFormatter.formatCellValue(cell, formulaEvaluator);
                        }
                        rowData.add(value);
                    } catch (RuntimeException e) {
                        // The message names the cell as Sheet!Address and, when the cause is an
                        // unsupported function, names that function instead of the raw error.
                        String errorMessge = String.format("Error evaluating cell %s!%s .\n Details: %s",
                                cell.getSheet().getSheetName(),
                                cell.getAddress().toString(),
                                e.getCause() instanceof NotImplementedFunctionException
                                        ? e.getCause().getMessage() + " function is not supported."
                                        : e.getMessage());
                        throw new DocumentImportException(errorMessge, e);
                    }
                }
            }
            // A null row skips this update, as it has no cells.
            if (lastColumn > maxColumnCount) {
                maxColumnCount = lastColumn;
            }
        }
        this.rows.add(rowData);
    }

    private File writeCsvFile() throws DocumentImportException {
        this.csvFile = new File(tempDirectory, this.csvFileName);
        try (BufferedWriter fileWriter = Files.newBufferedWriter(csvFile.toPath(), CSV_CHARSET)) {
            Logs.info("Saving the CSV destinationFile [" + csvFile.getName() + "]");
            for (int i = 0; i < this.rows.size(); i++) {
                StringBuilder line = new StringBuilder();
                ArrayList<String> cellsInRow = this.rows.get(i);
                // Every line gets exactly maxColumnCount fields, with separators between them but
                // not after the last; e.g. with 3 columns a row holding only "a" becomes "a,,".
                for (int j = 0; j < maxColumnCount; j++) {
                    if (cellsInRow.size() > j) {
                        String cellValue = cellsInRow.get(j);
                        if (cellValue != null) {
                            line.append(escapeCsvValue(cellValue));
                        }
                    }
                    if (j < maxColumnCount - 1) line.append(CSV_SEPARATOR);
                }
                // trim removes only surrounding whitespace, so empty trailing fields and their
                // commas stay.
                fileWriter.write(line.toString().trim());
                // A line break goes between rows but not after the last one, so the file has no
                // trailing newline.
                if (i < this.rows.size() - 1) {
                    fileWriter.newLine();
                }
            }
        } catch (IOException e) {
            throw new DocumentImportException("Error importing file " + sourceFile.getAbsolutePath() + ". Cannot create tmp file " + csvFile.getAbsolutePath(), e);
        }
        return this.csvFile;
    }

    private String escapeCsvValue(String cellValue) {
        StringBuilder line;
        //Each quotation in the data is converted to two sets of quotations.
        //The entire string is enclosed in quotations.
        if (cellValue.contains("\"")) {
            // e.g. He said "hi" becomes "He said ""hi""", with the inner quotes doubled and the
            // whole value wrapped.
            line = new StringBuilder(cellValue.replace("\"", "\"\""));
            line.insert(0, "\"");
            line.append("\"");
        } else {
            line = new StringBuilder(cellValue);
            // Values with a comma or line break are quoted so they stay one field and one record
            // when the CSV is read back.
            if (cellValue.contains(",") || cellValue.contains("\n")) {
                line.insert(0, "\"");
                line.append("\"");
            }
        }
        // Trimming after quoting removes leading and trailing spaces only from unquoted values;
        // quoted values keep theirs inside the quotes.
        return line.toString().trim();
    }

    SpreadsheetSequenceImporter.FormatParseResult readPreview() throws IOException {
        StringBuilder contents = new StringBuilder();
        boolean isMore = false;
        int count = 0;
        try (BufferedReader reader = new BufferedReader(com.nordedex.geneious.common.privateapi.p.a(csvFile, CSV_CHARSET.toString()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                //Cut the contents to around 10k characters
                contents.append(line).append(System.lineSeparator());
                count++;
                // Reading stops after 10 lines or once about 10000 characters are collected,
                // whichever comes first, and isMore is set whenever a limit stops the reading.
                if (count >= MAX_PREVIEW_ROWS || contents.length() >= MAX_PREVIEW_CHARS) {
                    isMore = true;
                    break;
                }
            }
            return SpreadsheetSequenceImporter.parseWithFormat(contents.toString(), Format.CSV, isMore, CSV_CHARSET.toString());
        } catch (ParsingFailedException e) {
            // Parse failures are rethrown as IOException, the only checked exception this method
            // declares.
            throw new IOException(e);
        }
    }

    /**
     * Cleans <b>all</b> the created files.
     *
     * Files:
     * <ul>
     *     <li>The converted CSV file</li>
     *     <li>The temporary directory that contains the CSV file</li>
     * </ul>
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() {
        try {
            // csvFile is null when writeCsvFile never ran, and then only the directory is removed.
            if (this.csvFile != null) {
                this.csvFile.delete();
            }
        } finally {
            // The directory delete sits in finally so it is still attempted if the file step
            // throws.
            this.tempDirectory.delete();
        }
    }
}
