/*
 * Reports a Primer3 failure and stops the running operation. Under tests it throws
 * CustomTalkbackExceptionForTests carrying the data. Otherwise it prints the data to standard
 * error, files an incident through TalkbackReporter and throws
 * DocumentOperationException.Canceled, so neither report method returns normally. removeTagLines
 * strips the template lines from Primer3 data.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.common.talkback.geneious.TalkbackReporter;
import com.nordedex.geneious.common.talkback.geneious.incident.IncidentFactory;
import com.nordedex.geneious.common.talkback.shared.IncidentAge;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class Primer3ModuleErrorHandler {

    public static void report(String data, String mainErrorDetails) throws DocumentOperationException.Canceled {
        reportError(data, mainErrorDetails, null, null);
    }

    public static void reportError(String data, String mainErrorDetails, @Nullable String details, @Nullable Exception ex) throws DocumentOperationException.Canceled {
        if (TestGeneious.isRunningTest()) {
            throw new CustomTalkbackExceptionForTests(data, mainErrorDetails);
        }
        System.err.println(data);
        TalkbackReporter.report(IncidentFactory.create(data, mainErrorDetails, details, ex),
                IncidentAge.Current,
                "Primer3 has reported an error"
        );
        throw new DocumentOperationException.Canceled();
    }

    public static String removeTagLines(String data) {
        String matchForTEMPLATE = String.format("%s=", Primer3Tags2.TEMPLATE.getName());
        // Drops lines that start with the TEMPLATE tag name followed by "=". The rest are rejoined
        // with "\n", so other line endings become "\n" and a trailing newline is lost.
        return data.lines().filter(line -> !line.startsWith(matchForTEMPLATE)).collect(Collectors.joining("\n"));
    }


    public static class CustomTalkbackExceptionForTests extends RuntimeException {
        public final String data;
        public final String identifyingErrorMessage;

        public CustomTalkbackExceptionForTests(String data, String identifyingErrorMessage) {
            this.data = data;
            this.identifyingErrorMessage = identifyingErrorMessage;
        }

        @Override
        public String getMessage() {
            return "identifyingErrorMessage:" + identifyingErrorMessage + "\n" + "data: " + data;
        }
    }
}
