package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import unnamed.AttBSiteSpec;
import unnamed.SiteVariant;

class ReactionComponents {
    private List<SiteAnnotationPair> vectorSites;
    private List<SiteAnnotationPair> insertSites;

    int getInsertCount() {
        return insertSites.size();
    }

    /**
     * Maps a direction flag to the component used by ProductBuilder, and is passed to it
     * unchanged.
     */
    Map<Boolean, GatewayComponent> componentsByDirection;

    /**
     * Every site type in inputSpecs needs at least one pair, and every type needs the same number
     * of pairs. Vector-side and insert-side lists come from sortedComponents, and both are sorted
     * in place.
     */
    public ReactionComponents(Map<Boolean, GatewayComponent> componentsByDirection, Map<Site, List<GatewayComponent>> inputSpecs, Map<Site,List<SiteAnnotationPair>> sortedComponents) throws DocumentOperationException {
        this.componentsByDirection = componentsByDirection;
        vectorSites = new ArrayList<SiteAnnotationPair>();
        insertSites = new ArrayList<SiteAnnotationPair>();
        int componentsOfEachType = -1;
        for(Site site : inputSpecs.keySet()) {
            List<SiteAnnotationPair> components = sortedComponents.get(site);
            int foundHereCount = components == null ? 0 : components.size();
            if(foundHereCount == 0) {
                throw new DocumentOperationException("No " + describeComponents(inputSpecs.get(site)) +
                        " components found");
            }
            if(componentsOfEachType == -1) {
                componentsOfEachType = foundHereCount;
            } else if(componentsOfEachType != foundHereCount){
                throw new DocumentOperationException("Number of components of each type does not match");
            }

            if(site.foundInVector) {
                vectorSites = components;
            } else {
                insertSites = components;
            }
        }
        // Both lists share the same order so that index i pairs each vector with its matching
        // insert in assemble.
        Collections.sort(vectorSites, SITE_ORDER);
        Collections.sort(insertSites, SITE_ORDER);    
    }

    /**
     * Checks that the site variants and directions of vector i and insert i agree, then builds the
     * products.
     */
    List<AnnotatedPluginDocument> assemble(int i, boolean ignoreExistingSites) throws DocumentOperationException {
        SiteAnnotationPair vector = vectorSites.get(i);
        SiteAnnotationPair insert = insertSites.get(i);
        for(boolean firstSite : new boolean[] {true, false}) {
            AttBSiteSpec v = vector.getSite(firstSite);
            AttBSiteSpec ins = insert.getSite(firstSite);
            if(!v.variant.equals(ins.variant)) {
                // A mismatch is only fatal when there is no next pair, or when the next pair holds
                // the wanted site. In any other case the loop goes on to build anyway.
                int compensatingIndex = i == vectorSites.size() - 1 ? -1 : i + 1;
                if(compensatingIndex == -1) {
                    throw new DocumentOperationException("" + v + " cannot be matched to " + ins);
                } else if(insertSites.get(compensatingIndex).getSite(firstSite) == v) {
                    throw new DocumentOperationException("No matching site in vector for" + ins);
                } else if(vectorSites.get(compensatingIndex).getSite(firstSite) == ins) {
                    throw new DocumentOperationException("No matching site in insert for" + v);
                }
            } else {
                // Both sites' directions are checked on every pass of the loop, whatever firstSite
                // is.
                if(vector.getDirection2(true) != insert.getDirection2(true)) {
                    throw new DocumentOperationException(vector.getSite(true) + " in " + vector.getDocumentName() +
                            " is differently directed to " + insert.getSite(true) + " in " + insert.getDocumentName());
                } else if(vector.getDirection2(false) != insert.getDirection2(false)) {
                    throw new DocumentOperationException(vector.getSite(false) + " in " + vector.getDocumentName() +
                            " is differently directed to " + insert.getSite(false) + " in " + insert.getDocumentName());
                }
            }
        }
        ProductBuilder builder = new ProductBuilder(componentsByDirection, Arrays.asList(vector, insert), true);
        return builder.createProducts(ignoreExistingSites);        
    }

    /**
     * Orders pairs by the first site's variant, then by the second site's variant.
     */
    private static final Comparator<SiteAnnotationPair> SITE_ORDER = new Comparator<SiteAnnotationPair>() {
        @Override
        public int compare(SiteAnnotationPair site1, SiteAnnotationPair site2) {
            SiteVariant[] site1Types = site1.getSiteTypes();
            SiteVariant[] site2Types = site2.getSiteTypes();
            int sitePairCompare = compareSiteTypes(site1Types[0], site2Types[0]);
            if(sitePairCompare != 0) {
                return sitePairCompare;
            }
            return compareSiteTypes(site1Types[1], site2Types[1]);
        }
    };


    /**
     * Orders by variant number, with the unreversed variant before the reversed one. For example,
     * 1 < 1r < 2.
     */
    private static int compareSiteTypes(SiteVariant siteType1, SiteVariant siteType2) {
        int numberCompare = siteType1.number - siteType2.number;
        if(numberCompare != 0) {
            return numberCompare;
        }
        if(siteType1.reversed == siteType2.reversed) {
            return 0;
        }
        return siteType1.reversed ? 1 : -1;
    }

    /**
     * Names at most two alternatives, and expects the list to be non-empty.
     */
    private static String describeComponents(List<GatewayComponent> components) {
        String s = components.get(0).prettyName();
        if(components.size() != 1) {
            s += " or " + components.get(1).prettyName();
        }
        return s;
    }
}
