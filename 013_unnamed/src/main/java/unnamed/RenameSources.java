/*
 * Builds the list of rename sources for a selection of documents. A field-based source over all
 * documents is always first. When exactly one document is selected and its loaded content is an
 * alignment or a sequence list, a sequence-level source is added too. That source carries property
 * groups that read the fields and qualifiers of that one containing document.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.OptionValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract and holding only a static factory method, so it carries no state.
 */
public abstract class RenameSources {
    public static List<RenameSource<DocumentOperationException>> createRenameSources(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<RenameSource<DocumentOperationException>> renameSources = new ArrayList<RenameSource<DocumentOperationException>>();

        renameSources.add(new DocumentFieldSource(documents));

        // These groups are built on every call but only attached when a single alignment or
        // sequence list is found below.
        List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> apdGroups = new ArrayList<OptionValuePair<List<PropertyOption<DocumentOperationException>>>>();

        List<DocumentField> allFields = DocumentFieldUtils.getAllDocumentFields(documents);
        List<String> qualifierNames = DocumentFieldUtils.getDocumentQualifierNames(documents);

        ValueGetter<DocumentOperationException> fieldValueGetter = new ValueGetter<DocumentOperationException>() {
            @Override
            public String getValue(int index, String key) {
                // The index is ignored and every row reads the first document, so each sequence
                // shows its container's field values.
                Object value = documents.get(0).getFieldValue(DocumentFieldUtils.decodeKey(key));
                return value == null ? "" : value + "";
            }
        };
        List<PropertyOption<DocumentOperationException>> fields = DocumentFieldUtils.createFieldOptions(allFields, fieldValueGetter, "APd");
        apdGroups.add(new OptionValuePair<List<PropertyOption<DocumentOperationException>>>(fields, new Options.OptionValue("fieldPropertiesAPDHeadingCode", "Fields from this Document", "")));

        ValueGetter<DocumentOperationException> qualifierValueGetter = new ValueGetter<DocumentOperationException>() {
            @Override
            public String getValue(int index, String key) throws DocumentOperationException {
                // Unlike the qualifier getters in the sources, a lookup failure here is propagated
                // to the caller.
                return DocumentFieldUtils.getQualifierValue(documents.get(0), DocumentFieldUtils.decodeKey(key));
            }
        };
        List<PropertyOption<DocumentOperationException>> qualifiers = DocumentFieldUtils.createQualifierOptions(qualifierNames, qualifierValueGetter, "APd");
        apdGroups.add(new OptionValuePair<List<PropertyOption<DocumentOperationException>>>(qualifiers, new Options.OptionValue("qualifierPropertiesAPDHeadingCode", "Qualifier from this Document", "")));

        if(documents.size() == 1) {
            // A document whose content is not loaded gives null, which matches neither type, so no
            // sequence source is added.
            PluginDocument document = documents.get(0).getDocumentOrNull();
            // The alignment check comes first, so a document matching both types gets an
            // AlignmentSource.
            if(document instanceof SequenceAlignmentDocument) {
                renameSources.add(new AlignmentSource((SequenceAlignmentDocument)document, apdGroups));
            } else if(document instanceof SequenceListDocument) {
                renameSources.add(new SequenceListRenameOperation((SequenceListDocument)document, apdGroups));
            }
        }

        return renameSources;
    }


}
