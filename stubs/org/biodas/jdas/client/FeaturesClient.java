// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.client;

import org.biodas.jdas.exceptions.DASClientException;
import org.biodas.jdas.schema.features.DASGFF;
import org.biodas.jdas.schema.features.FEATURE;
import org.biodas.jdas.schema.features.GFF;
import org.biodas.jdas.schema.features.GROUP;
import org.biodas.jdas.schema.features.SEGMENT;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks a DAS source for the annotations on segments (the "features" command).
 */
public class FeaturesClient {

    /**
     * @param dasUrl the data source, e.g. http://server/das/source
     * @param segments the segments, each id:start,stop or id
     */
    public DASGFF fetchData(String dasUrl, List<String> segments) throws DASClientException {
        Element root = DasResponses.fetch(dasUrl, "features", segments);
        List<SEGMENT> segmentList = new ArrayList<SEGMENT>();
        Element gff = DasResponses.child(root, "GFF");
        if (gff != null) {
            for (Element segment : DasResponses.children(gff, "SEGMENT")) {
                List<FEATURE> features = new ArrayList<FEATURE>();
                for (Element feature : DasResponses.children(segment, "FEATURE")) {
                    List<GROUP> groups = new ArrayList<GROUP>();
                    for (Element group : DasResponses.children(feature, "GROUP")) {
                        groups.add(new GROUP(DasResponses.attribute(group, "id")));
                    }
                    features.add(new FEATURE(DasResponses.attribute(feature, "id"), DasResponses.attribute(feature, "label"),
                            DasResponses.childNumber(feature, "START"), DasResponses.childNumber(feature, "END"), groups));
                }
                segmentList.add(new SEGMENT(features));
            }
        }
        return new DASGFF(new GFF(segmentList));
    }
}
