/*
 * Builds the import options panel with two checkboxes, both on by default: one to import enzyme
 * sets stored with the files and one to annotate the restriction enzymes shown in SnapGene. Each
 * checkbox sits in its own horizontally aligned row, indented by a fixed-width empty label and
 * padded on the right by a filler label, under a heading that names the file being imported.
 * Importer code reads the choices through the getters, and same-package code can preset them
 * through the package-private setters.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.List;

/**
 * Options for importing .dna files
 */
public class DnaFileOptions extends Options {

    /**
     * Kept as a field so the getter and setter read and write the same checkbox that was added to
     * the panel.
     */
    private final BooleanOption importEnzymeSetsOption;
    private final BooleanOption annotateEnzymesOption;

    public DnaFileOptions(List<File> filesToImport){
        super(DnaFileOptions.class);
        setHorizontallyCompact(true);

        // The heading is wrapped in html, so the file name is bolded here; for several files or an
        // empty list it reads "When importing sequences:".
        addLabel("<html>When importing " + describeFiles(filesToImport, true) + ":</html>");
        beginAlignHorizontally();
        // The empty 25-pixel label indents the checkbox under the heading, and the filler label
        // added after it pushes the row to the left.
        addLabel("").setPreferredWidth(25);
        // The checkbox text is not html, so the file name is passed without bold tags.
        importEnzymeSetsOption = addBooleanOption("saveEnzymeSet", "Also import enzyme sets associated with " + describeFiles(filesToImport, false), true);
        addLabel("").setFillHorizontalSpace(true);
        endAlignHorizontally();

        beginAlignHorizontally();

        addLabel("").setPreferredWidth(25);
        String helpText = "<html>Only document-specific custom enzyme sets, which are stored in SnapGene documents, can be used to annotate documents when they are imported.<br/><br/>However, you can annotate restriction enzymes in Geneious using <i>Find Restriction Sites</i>, located in the Sequence View controls.</html>";
        // The help text is attached to this checkbox only, not to the enzyme-set option above.
        annotateEnzymesOption = addBooleanOption("annotateEnzymes", "Annotate the restriction enzymes that were displayed in SnapGene", true);
        annotateEnzymesOption.setHelp(helpText);
        addLabel("").setFillHorizontalSpace(true);

        endAlignHorizontally();
    }

    public boolean getAnnotateEnzymes() {
        return annotateEnzymesOption.getValue();
    }

    /**
     * Returns the single file's name without a trailing ".dna", bolded when html is true (for
     * example "pUC19.dna" gives "<b>pUC19</b>"); any other count, including zero, gives
     * "sequences".
     */
    private String describeFiles(List<File> files, boolean html){
        if(files.size() == 1) {
            String name = files.get(0).getName();
            if(name.endsWith(".dna")) {
                name = name.substring(0, name.length() - 4);
            }
            if(html) {
                name = "<b>" + name + "</b>";
            }
            return name;
        } else {
            return "sequences";
        }
    }

    void setAnnotateEnzymes(boolean value) {
        annotateEnzymesOption.setValue(value);
    }

    public boolean getImportEnzymeSets() {
        return importEnzymeSetsOption.getValue();
    }

    void setImportEnzymeSets(boolean value) {
        importEnzymeSetsOption.setValue(value);
    }
}
