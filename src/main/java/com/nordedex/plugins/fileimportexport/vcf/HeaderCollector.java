package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the INFO, FORMAT, FILTER and ALT definitions of a VCF header and names the annotation qualifiers of the
 * record fields after them.
 */
class HeaderCollector {
    private final List<MetaInfo> definitions = new ArrayList<MetaInfo>();

    /**
     * Adds a "##INFO=&lt;...&gt;" (or FORMAT, FILTER, ALT) definition line; lines without an ID or description are
     * ignored.
     *
     * @throws DocumentImportException if the line cannot be read as a definition
     */
    void addMetaInfoLine(String line) throws DocumentImportException {
        MetaInfo metaInfo = MetaInfo.parse(line);
        if (metaInfo != null) {
            definitions.add(metaInfo);
        }
    }

    /**
     * Makes the qualifier for a field of a record: named after the field's definition in the header, else after the
     * standard field with that ID (INFO before FORMAT), else after the ID itself.
     */
    SequenceAnnotationQualifier createQualifier(String id, String value) {
        return new SequenceAnnotationQualifier(findDefinition(id).getQualifierName(), value);
    }

    private MetaInfo findDefinition(String id) {
        for (MetaInfo.Type type : MetaInfo.Type.values()) {
            for (MetaInfo definition : definitions) {
                if (definition.getType() == type && definition.getId().equals(id)) {
                    return definition;
                }
            }
        }
        for (MetaInfo.Type type : MetaInfo.Type.values()) {
            for (MetaInfo field : MetaInfo.StandardFields.getFields()) {
                if (field.getType() == type && field.getId().equals(id)) {
                    return field;
                }
            }
        }
        for (MetaInfo field : MetaInfo.ExtendedFields.getExtraFields()) {
            if (field.getId().equals(id)) {
                return field;
            }
        }
        return new MetaInfo(MetaInfo.Type.INFO, id, null, id);
    }
}
