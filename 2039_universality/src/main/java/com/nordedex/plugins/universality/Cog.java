package com.nordedex.plugins.universality;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * This class models a cluster of orthologous groups of proteins.
 *
 * Each cog contains the hits to the database, grouped by species.
 *
 */
class Cog implements XMLSerializable, XMLSerializable.OldVersionCompatible {
    // map string (the species name) to string array (the hits)
    private HashMap<String, String[]> hits;
    private String header;
    private int group;

    /**
     * Copy constructor. The map is copied shallowly, so each species' hit array is shared with the
     * source cog and must not be modified in place.
     */
    public Cog(Cog cog){
        super();
        this.header = cog.header;
        this.group = cog.group;
        // HashMap.clone keeps the runtime class, so a LinkedHashMap source stays a LinkedHashMap
        // and keeps its species order.
        this.hits = (HashMap<String, String[]>)cog.hits.clone();
    }

    public Cog(String header){
        super();
        this.header = header;
        this.hits = new LinkedHashMap<String, String[]>();
    }

    /**
     * Leaves hits, header and group unset. It is only fit to be filled by fromXML, and any other
     * method called first will fail on the null map.
     */
    public Cog(){}

    /**
     * Returns every hit across all species, in key order, as one flat array. It returns an empty
     * array when the cog has no species.
     */
    String[] getAllHits(){
        ArrayList<String> ret = new ArrayList<String>();
        for(String hit : getKeys()){
            String[] currentHits = getHits(hit);
            if(currentHits != null){
                for(String h2 : currentHits){
                    ret.add(h2);
                }
            }
        }
        return ret.toArray(new String[0]);
    }

    /**
     * Collects the hits of every species listed for the group. Species in the group but absent
     * from this cog are skipped. The group must index UniversalityPlugin.GROUP_MEMBERS (0 to 8),
     * or the array access throws.
     */
    String[] getGroupHits(int group){
        String[] members = UniversalityPlugin.GROUP_MEMBERS[group];
        ArrayList<String> ret = new ArrayList<String>();
        for(String hit : members){
            String[] currentHits = getHits(hit);
            if(currentHits != null){
                for(String h2 : currentHits){
                    ret.add(h2);
                }
            }
        }
        return ret.toArray(new String[0]);
    }

    /**
    * Add the hits for a species to the cog
    */
    public void addHits(String species, String[] hits){
        // Replaces any hits already stored for the species rather than merging with them.
        this.hits.put(species, hits);
    }

    /**
     * Counts the number of sequences given all hits in this cog.
     */
    private int countSequences(){
        int ret = 0;
        for(String species : this.getKeys()){
            // Assumes every key maps to a non-null array, unlike getAllHits and countGroupHits,
            // which check for null.
            int num = this.getHits(species).length;
            ret += num;
        }
        return ret;
    }

    /**
    * Get the header (proper name) for the cog
    */
    public String getHeader(){
        return this.header;
    }

    /**
     * Get the group which this cog is part of.
     */
    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    /**
     * Gets the hits given a particular species. Returns null if no hits present with that species.
     */
    public String[] getHits(String species){
        return this.hits.get(species);
    }

    /**
     * Counts the number of hits that are matched species in a group
     */
    public int countGroupHits(int group){
        // Same group range rule as getGroupHits. The result counts sequences, not species. For
        // example, two member species with 3 and 1 hits give 4.
        String[] members = UniversalityPlugin.GROUP_MEMBERS[group];
        int ret = 0;
        for(String hit : members){
            String[] currentHits = this.getHits(hit);
            if(currentHits != null){
                ret += currentHits.length;
            }
        }
        return ret;
    }

    /**
     * Find the group associated with the hit, or -1 if there is none.
     */
    public int findGroup(String hit){
        // An unknown hit gives a null species. The equals test is then never true, so the result
        // falls through to -1.
        String species = this.findKeyOf(hit);
        for(int i=0; i<UniversalityPlugin.GROUP_MEMBERS.length; i++){
            String[] currentGroup = UniversalityPlugin.GROUP_MEMBERS[i];
            for(int j=0; j<currentGroup.length; j++){
                // If a species were listed in more than one group, the lowest group index would
                // win.
                if(currentGroup[j].equals(species)){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Find the key (species) that the hit is associated with, or null if the hit is not in this cog.
     */
    public String findKeyOf(String hit){
        // values() and keySet() of the same unmodified map iterate in the same order, so hs[i]
        // belongs to ks[i].
        String[][] hs = this.hits.values().toArray(new String[0][0]);
        String[] ks = this.hits.keySet().toArray(new String[0]);

        for(int i=0; i<hs.length; i++){
            // The first match wins. If the same hit id appears under two species, the one earlier
            // in map order is returned.
            for(int j=0; j<hs[i].length; j++){
                if(hs[i][j].equals(hit)){
                    return ks[i];
                }
            }
        }
        return null;
    }

    /**
     * Get all the keys known as a string array.
     */
    public String[] getKeys(){
        return this.hits.keySet().toArray(new String[0]);
    }

    /**
     * Produces an HTML description of this Cog
     */
    public String toHtmlDescription(){
        // header and key values are inserted without HTML escaping.
        StringBuilder builder = new StringBuilder("<b>"+header+"</b><br>");
        // group must be a valid index into both GROUP_NAMES and GROUP_MEMBERS, or rendering
        // throws.
        builder.append("<b>Group: "+UniversalityPlugin.GROUP_NAMES[group]+"</b><br>");
        builder.append("<i>This COG contains "+countSequences()+" sequences.</i><br><br>");
        builder.append("<font size=\"2\"><i>Sequences in the " + UniversalityPlugin.GROUP_NAMES[group] + " group are displayed in bold.</i></font>");

        String[] keys = this.getKeys();
        builder.append("<ul>");
        for(String key : keys){
            builder.append("<li>");
            // Membership is tested against this cog's own group, so species outside it are listed
            // but not shown in bold.
            boolean isInGroup = Arrays.asList(UniversalityPlugin.GROUP_MEMBERS[group]).contains(key);
            builder.append((isInGroup ? "<b>" : "")+key + " :");
            String[] hits = this.getHits(key);
            for(String s : hits){
                builder.append(" "+s);
            }
            builder.append((isInGroup ? "</b>" : "")+"</li>");
        }
        builder.append("</ul>");
        return builder.toString();
    }

    /**
     * Same as toDebugString(null): no hit is highlighted.
     */
	public String toString(){
        return toDebugString(null);
    }

    /**
     * Outputs this COG object as a string for easy viewing.
     * Useful for debuging. Highlights each instance of the match given
     * or no matching if match is null.
     */
    public String toDebugString(String match){
        StringBuilder builder = new StringBuilder("[COG]------------------------------------------------------\n");
        builder.append(this.header+"\n");
        String[] keys = this.getKeys();
        for(String key : keys){
            builder.append(key+" :");
            String[] hits = this.getHits(key);
            for(String s : hits){
                // With a null match, equals is never true, so nothing is highlighted.
                if(s.equals(match)){
                    builder.append(" <b>"+s+"</b>");
                }else{
                    builder.append(" "+s);
                }
            }
            builder.append("\n");
        }
        builder.append("-----------------------------------------------------------");
	    return builder.toString();
    }

    public Element toXML(){
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionType) {
        // The serialized form is the same for every version, so Version6_0 is reported as the
        // oldest supported.
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element ret = new Element("COG");
        ret.addContent(new Element("header").setText(header));
        // group is written as plain decimal text so fromXML can read it back with
        // Integer.parseInt.
        ret.addContent(new Element("group").setText(""+group));

        Element species = new Element("species");
        // Species are written in map order, and fromXML rebuilds a LinkedHashMap, so the order
        // survives a round trip.
        for(String key : this.hits.keySet()){
            Element speciesElement = new Element("hit");
            speciesElement.setAttribute("key", key);
            for(String hit : this.hits.get(key)){
                speciesElement.addContent(new Element("value").setText(hit));
            }
            species.addContent(speciesElement);
        }
        ret.addContent(species);
        return ret;
    }

    public void fromXML(Element element) throws XMLSerializationException{
        this.header = element.getChildText("header");
        try{
            // A missing group element makes getChildText return null, which parseInt also reports
            // as NumberFormatException.
            this.group = Integer.parseInt(element.getChildText("group"));
        }catch(NumberFormatException e){
            throw new XMLSerializationException("cannot parse "+element.getChildText("group")+" to an integer");
        }
        this.hits = new LinkedHashMap<String, String[]>();
        // A missing species element makes getChild return null, so this line throws rather than
        // yielding an empty cog.
        for(Element species : (List<Element>)element.getChild("species").getChildren("hit")){
            List<Element> ids = (List<Element>)species.getChildren("value");
            String[] strings = new String[ids.size()];
            for(int i=0; i<strings.length; i++){
                strings[i] = ids.get(i).getText();
            }
            this.hits.put(species.getAttributeValue("key"),strings);
        }
    }
}
