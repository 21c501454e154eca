// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.client;

import org.biodas.jdas.exceptions.DASClientException;
import org.biodas.jdas.schema.types.DASTYPES;
import org.biodas.jdas.schema.types.GFF;
import org.biodas.jdas.schema.types.SEGMENT;
import org.biodas.jdas.schema.types.TYPE;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Asks a DAS source which annotation types it has (the "types" command).
 */
public class TypesClient {

    /**
     * @param dasUrl the data source, e.g. http://server/das/source
     * @return the types of the whole source
     */
    public DASTYPES fetchData(String dasUrl) throws DASClientException {
        Element root = DasResponses.fetch(dasUrl, "types", Collections.<String>emptyList());
        List<SEGMENT> segmentList = new ArrayList<SEGMENT>();
        Element gff = DasResponses.child(root, "GFF");
        if (gff != null) {
            for (Element segment : DasResponses.children(gff, "SEGMENT")) {
                List<TYPE> types = new ArrayList<TYPE>();
                for (Element type : DasResponses.children(segment, "TYPE")) {
                    types.add(new TYPE(DasResponses.attribute(type, "id"), DasResponses.attribute(type, "category")));
                }
                segmentList.add(new SEGMENT(types));
            }
        }
        return new DASTYPES(new GFF(segmentList));
    }
}
