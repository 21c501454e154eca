/*
 * Presents each VectorDatabase as a selectable option value whose label gives its intended use and
 * whether it is already set up, and saves the chosen database to XML. ALL holds one value per
 * database and feeds the radio option in VectorScreeningOptions. ComboBoxOptionValue offers the
 * same database labelled with just its use text.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class VectorDatabaseOptionValue extends Options.OptionValue {

    /**
     * Labels are computed once when the class is initialised, so the set-up status they show
     * reflects isSetUp at that moment.
     */
    public static final List<VectorDatabaseOptionValue> ALL = Arrays.asList(
            new VectorDatabaseOptionValue(VectorDatabase.UniVec),
            new VectorDatabaseOptionValue(VectorDatabase.UniVec_core));

    private final VectorDatabase database;

    private VectorDatabaseOptionValue(VectorDatabase database) {
        // The option name is displayName(), which is the constant name; the label adds the set-up
        // status to the use text.
        super(database.displayName(), label(database), database.getTooltip());
        this.database = database;
    }

    public class ComboBoxOptionValue extends Options.OptionValue {

        private final VectorDatabase database;

        private ComboBoxOptionValue(VectorDatabase database) {
            super(database.displayName(), use(database), database.getTooltip());
            this.database = database;
        }

        public VectorDatabase getDatabase() {
            return database;
        }
    }

    public ComboBoxOptionValue toComboBoxOptionValue() {
        return new ComboBoxOptionValue(database);
    }

    private static String label(VectorDatabase database) {
        String use = use(database);
        return use + " (" + status(database) + ")";
    }

    private static String use(VectorDatabase database) {
        return database.getUse();
    }

    private static String status(VectorDatabase database) {
        // Produces, for example, "UniVec database, present in " followed by f.a().a_4().
        String s = database + " database, ";
        if(!database.isSetUp()) {
            s += "will be automatically added to";
        } else {
            s += "present in";
        }
        s += " " + f.a().a_4();
        return s;
    }

    /**
     * Restores the database from the "db" child written by toXML. An unknown name makes valueOf
     * throw IllegalArgumentException.
     */
    protected VectorDatabaseOptionValue(Element element) throws XMLSerializationException {
        super(element);
        database = VectorDatabase.valueOf(element.getChild("db").getText());
    }

    @Override
    public Element toXML() {
        // Stores the constant name so that the XML constructor can rebuild it with valueOf.
        return super.toXML().addContent(new Element("db").setText(database.name()));
    }

    VectorDatabase getDatabase() {
        return database;
    }
}
