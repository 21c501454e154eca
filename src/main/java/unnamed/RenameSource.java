package unnamed;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.OptionValuePair;

import java.util.List;

/**
 * Something that can be renamed: a set of items counted by getDocumentCount, whose indexes the
 * getters and setters use.
 */
public interface RenameSource<F extends Exception> {
    /**
     * May return null when the source has no settings of its own.
     */
    public Options getOptions();
    public List<OptionValuePair<List<EditableOption<F>>>> getEditableGroups() throws F;
    public int getDocumentCount();
    /**
     * A short description of the rename source.
     * @return a short description of the rename source
     */
    public String getTitle();
    public List<OptionValuePair<List<PropertyOption<F>>>> getPropertyGroups() throws F;
}
