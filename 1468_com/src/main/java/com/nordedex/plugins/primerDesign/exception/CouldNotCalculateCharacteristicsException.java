/*
 * Checked DocumentOperationException whose HTML message lists the given reason lines separated by
 * line breaks, or says no reasons were given when the list is empty.
 */
package com.nordedex.plugins.primerDesign.exception;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.List;

public class CouldNotCalculateCharacteristicsException extends DocumentOperationException {
    public CouldNotCalculateCharacteristicsException(List<String> lines) {
        super("<html><b>Could not calculate characteristics. </b><br/><br/>" + (lines.isEmpty() ? "No reasons were given</html>" : StringUtilities.join("<br/>", lines) + "</html>"));
    }
}
