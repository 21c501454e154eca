/*
 * Passes each VcfAnnotationList that the base AnnotationReader gives it into a single
 * AnnotationStore, which is set at construction. getHandler and getStore return that same store,
 * so everything read under one id ends up in one store.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.AnnotationContext;
import com.nordedex.fileimportexport.annotationimporter.core.AnnotationReader;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;

class VcfAnnotationReader extends AnnotationReader<VcfAnnotationList, AnnotationStore> {
    private final AnnotationStore annotationHandler;

    public VcfAnnotationReader(AnnotationContext<AnnotationStore> caller, String id, AnnotationStore annotationHandler) {
        super(caller, id);
        this.annotationHandler = annotationHandler;
    }

    protected AnnotationStore getHandler() throws DocumentImportException, IOException {
        return annotationHandler;
    }

    @Override
    protected void addAnnotationList(VcfAnnotationList bedList) throws DocumentImportException, IOException {
        annotationHandler.addLine(bedList);
    }

    protected Object getStore() throws DocumentImportException, IOException {
        return getHandler();
    }
}
