// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.client;

import org.biodas.jdas.exceptions.DASClientException;
import org.biodas.jdas.schema.sequence.DASSEQUENCE;
import org.biodas.jdas.schema.sequence.SEQUENCE;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks a DAS source for the residues of segments (the "sequence" command).
 */
public class SequenceClient {

    /**
     * @param dasUrl the data source, e.g. http://server/das/source
     * @param segments the segments, each id:start,stop or id
     */
    public DASSEQUENCE fetchData(String dasUrl, List<String> segments) throws DASClientException {
        Element root = DasResponses.fetch(dasUrl, "sequence", segments);
        List<SEQUENCE> sequences = new ArrayList<SEQUENCE>();
        for (Element sequence : DasResponses.children(root, "SEQUENCE")) {
            String residues = sequence.getTextContent().replaceAll("\\s", "");
            sequences.add(new SEQUENCE(DasResponses.attribute(sequence, "id"),
                    DasResponses.number(DasResponses.attribute(sequence, "start")),
                    DasResponses.number(DasResponses.attribute(sequence, "stop")), residues));
        }
        return new DASSEQUENCE(sequences);
    }
}
