/*
 * Holds an author's surname, first name and initials, and formats them as text. Authors are
 * ordered by that text. They are saved to and read from an Author element with LastName, ForeName
 * and Initials children.
 */
package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

/**
 * Stores the name of an author.
 *
 */
public final class Author implements XMLSerializable, Comparable{
    private String surname;
    private String firstName;
    private String initials;

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    /**
     * Compares the formatted strings from toString, surname then initials. For example, "Smith J"
     * sorts before "Smith K". Passing anything but an Author throws ClassCastException.
     */
    public int compareTo(Object o) {
        Author auth = (Author)o;
        return toString().compareTo(auth.toString());
    }

    /**
     * Starts every part as an empty string rather than null.
     */
    public Author() {
        this.surname = "";
        this.firstName = "";
        this.initials = "";
    }

    /**
     * Argument order is firstName, initials, surname, unlike the field order.
     */
    public Author(String firstName, String initials, String surname) {
        this.surname = surname;
        this.initials = initials;
        this.firstName = firstName;
    }

    /**
     * A null surname adds nothing. When fullName is true and a first name is present it gives
     * "Smith, John". Otherwise non-empty initials are added: "Smith, J" for fullName, "Smith J"
     * when false.
     */
    private String formatName(boolean fullName){
        StringBuilder sb = new StringBuilder();
        if(surname != null)
            sb.append(surname);
        if(fullName && firstName != null && firstName.length() > 0){
            sb.append(", ");
            sb.append(firstName);
        }
        else if(initials != null && initials.length() > 0){
            sb.append(fullName ? ", " : " ");
            sb.append(initials);
        }
        return sb.toString();

    }
    @Override
    public String toString(){
        return formatName(false);
    }

    public String toCompactString(){
        return formatName(false);
    }

    public Element toXML() {
        Element base = new Element("Author");
        Element lname = new Element("LastName");
        lname.setText(surname);
        base.addContent(lname);
        Element fname = new Element("ForeName");
        fname.setText(firstName);
        base.addContent(fname);
        Element initials = new Element("Initials");
        initials.setText(this.initials);
        base.addContent(initials);
        return base;
    }

    /**
     * All three child elements must be present, since getChild returns null for a missing one and
     * getText is then called on it.
     */
    public void fromXML(Element e) throws XMLSerializationException {
        firstName = e.getChild("ForeName").getText();
        surname = e.getChild("LastName").getText();
        initials = e.getChild("Initials").getText();
    }
}
