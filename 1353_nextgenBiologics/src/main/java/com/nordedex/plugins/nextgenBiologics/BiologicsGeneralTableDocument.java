/*
 * Extends the generic table document with an optional BiologicsTableMetaData, which is written as
 * a "metaData" child element in toXML and read back in fromXML. The full constructor takes the
 * table's id name from the metadata. The no-argument constructor leaves metaData null until
 * fromXML sets it. Version support is raised to cover both this document type and the metadata's
 * own requirements.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class BiologicsGeneralTableDocument extends GeneralTableDocument implements BiologicsTableMetaData.Provider {


    private BiologicsTableMetaData metaData;

    public BiologicsGeneralTableDocument(BiologicsTableMetaData metaData, List<DocumentField> columnFields, List<Integer> columnWidths, List<Boolean> columnReverseSort, int defaultSortCol, List<List<Object>> rows, boolean allowCellSelection) {
        // metaData must not be null, because getIdName() is called on it before anything else.
        super(metaData.getIdName(), columnFields, columnWidths, columnReverseSort, defaultSortCol, rows, allowCellSelection);
        this.metaData = metaData;
    }


    public BiologicsGeneralTableDocument() {

    }

    @Override
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Element toXML(Geneious.MajorVersion serializeVersion, ProgressListener progressListener) {
        Element xml = super.toXML(serializeVersion, progressListener);
        // Metadata is written only when the target version can hold it. Otherwise the element
        // contains just the plain table.
        if(metaData!=null) {
            if (metaData.canSerializeToVersion(serializeVersion)) {
                xml.addContent(metaData.toXML().setName("metaData"));
            }
        }
        return xml;
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        Geneious.MajorVersion result = super.getVersionSupport(versionSupportType);
        // This document type never reports a version below Version2023_2.
        result = Geneious.MajorVersion.max(result, Geneious.MajorVersion.Version2023_2);
        if(metaData!=null) {
            // For OldestVersionSerializableTo, the metadata's requirement is not added, because
            // toXML drops the metadata for versions it cannot be written to.
            if(versionSupportType!= XMLSerializable.VersionSupportType.OldestVersionSerializableTo) {
                result = Geneious.MajorVersion.max(result, metaData.getVersionSupport(versionSupportType));
            }
        }
        return result;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        Element metaDataXML = element.getChild("metaData");
        if(metaDataXML!=null){
            metaData = new BiologicsTableMetaData(metaDataXML);
        }
        else{
            // Resetting to null keeps a reused instance from holding metadata from an earlier
            // read.
            metaData = null;
        }
    }

    @Override
    public BiologicsTableMetaData getBiologicsTableMetaData() {
        return metaData;
    }
}
