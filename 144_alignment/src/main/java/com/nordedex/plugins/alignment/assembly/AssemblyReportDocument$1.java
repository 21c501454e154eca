/*
 * Reruns assembly from a report: the callback resolves the report's stored input URNs to documents
 * and builds fresh assembly options for them. It then loads the report's saved options XML into
 * those options and opens them through OptionsLauncher.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.ErrorReporting;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Callbacks;
import com.nordedex.utilities.OptionsLauncher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AssemblyReportDocument$1
        implements Callbacks.StringCallback {
    final List urns;
    final AssemblyReportDocument reportDocument;

    AssemblyReportDocument$1(AssemblyReportDocument document, List list) {
        reportDocument = document;
        urns = list;
    }

    public void runAssemblyOperation(String s) {
        ArrayList documents = new ArrayList();
        // Stops at the first URN that no longer resolves, after telling the user, so the operation
        // never runs on a partial input set.
        Iterator iterator = urns.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            URN urn = (URN) iterator.next();
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
            if (document != null) {
                documents.add(document);
            } else {
                Dialogs.showMessageDialog((new StringBuilder()).append("Can't find input document ").append(urn).toString());
                return;
            }
        } while (true);
        DocumentOperation operation = new AssemblyOperation();
        Options operationOptions;
        // A failure to build options is reported and ends the callback before anything is
        // launched.
        try {
            operationOptions = operation.getOptions(documents);
        } catch (DocumentOperationException exception) {
            ErrorReporting.report("Error while getting options", exception);
            return;
        }
        // The saved values can only be applied after getOptions has built options that match the
        // current documents, since they overwrite those defaults.
        operationOptions.valuesFromXML(reportDocument.optionsXml);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            final Options options;
            final AssemblyReportDocument$1 owner;

            {
                owner = AssemblyReportDocument$1.this;
                options = operationOptions;
            }

            public void run() {
                OptionsLauncher.launch(options, owner.reportDocument.optionsXml);
            }
        });
    }
}
