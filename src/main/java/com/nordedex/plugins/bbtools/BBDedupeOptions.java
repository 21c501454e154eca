/*
 * Option panel for Dedupe: it lets the user set the kmer seed length, the edit and substitution
 * limits, whether to keep removed duplicates, the memory and extra arguments, and then turns them
 * into the Dedupe command. The memory option is added with a recommended maximum of 0, which turns
 * on automatic memory on a server. Custom arguments are documented with help text read from the
 * bundled dedupe script.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;

import java.io.File;
import java.util.List;

public class BBDedupeOptions extends AbstractBBOptions {

    /**
     * Script name used to load the help text shown with the custom options.
     */
    public static final String DEDUPE_SCRIPT = "dedupe.sh";

    private final BooleanOption saveDuplicatesOption;
    private final IntegerOption kmerOption;
    private final IntegerOption maxEditsOption;
    private final IntegerOption maxSubstitutionsOption;

    public BBDedupeOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        super("Dedupe", operationInput);
        addCitationLabel("Duplicate Read Remover " + BBToolsRunner.getBbmapFolderName(), PROJECT_URL);
        
        addLabel("<html><br></html>");
        
        // Ranges from 1 to 31 and starts at 31, the largest value allowed.
        kmerOption = addIntegerOption("k", "Kmer seed length:", 31, 1, 31);
        kmerOption.setPreferredWidthForNumberOfDigits(6);
        kmerOption.setDescription("Seed length used for finding containments and overlaps.  Anything shorter than k will not be found.");

        maxEditsOption = addIntegerOption("maximumEdits", "Maximum Edits:", 0, 0, 999);
        maxEditsOption.setDescription("Allow up to this many differences between two reads that are considered duplicates (substitutions or indels).  Higher is slower.");
        maxEditsOption.setPreferredWidthForNumberOfDigits(6);

        maxSubstitutionsOption = addIntegerOption("maximumSubstitutions", "Maximum Substitutions:", 0, 0, 999);
        maxSubstitutionsOption.setDescription("Allow up to this many mismatches (substitutions only, no indels).  May be set higher than 'Maximum Edits'");
        maxSubstitutionsOption.setPreferredWidthForNumberOfDigits(6);


        beginAlignHorizontally(null, false);
        saveDuplicatesOption = addBooleanOption("saveDuplicates", "Also save removed duplicates", false);
        saveDuplicatesOption.setDescription("Removed duplicates will be saved in a separate sequence list document");
        endAlignHorizontally();
        
        addDataLossWarning();
        // A recommended maximum of 0 lets a server run take its memory from system memory instead
        // of the typed value.
        addMemoryOption(0);
        // Adding custom options sets the superclass's customOptions, so buildCommandLine then
        // appends the user's extra arguments.
        addCustomOptions(getHelpText(), null);

    }

    /**
     * Returns true as soon as any document's mate count is missing or positive, and false for an
     * empty array or when every count is 0.
     */
    public static boolean hasPairedMates(AnnotatedPluginDocument... annotatedDocuments) {
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            Integer ntCount = (Integer)annotatedDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if (ntCount == null || ntCount > 0){
                return true;
            }
        }
        return false;
    }
    
    public boolean isSaveDuplicates() {
        return saveDuplicatesOption.getValue();
    }

    public void setSaveDuplicates(boolean saveDups) {
        this.saveDuplicatesOption.setValue(saveDups);
    }

    @Override
    public List<String> buildCommand(File outputDir) throws DocumentOperationException {
        List<String> result = buildCommandLine("jgi.Dedupe");
        
        // Add additional command parameter
        result.add("k=" + kmerOption.getValue());
        result.add("maxsubs=" + maxSubstitutionsOption.getValue());
        result.add("maxedits=" + maxEditsOption.getValue());
        return result;
    }

    public void setMaxEdits(int maxEdits) {
        maxEditsOption.setValue(maxEdits);
    }
    
    /**
     * The help is prefixed with the tool name and a blank line.
     */
    protected String getHelpText() {
        return "Dedupe\n\n" + loadHelpText(DEDUPE_SCRIPT);
    }
    
    public static final String PROJECT_URL = "http://sourceforge.net/projects/bbmap/";
    
}
