/*
 * Wraps each VectorDatabase as a selectable option value whose label gives its use and says
 * whether the database is already in the local BLAST service or will be added. A shared list holds
 * one value per database, and each value can produce a combo-box variant with the shorter label.
 * XML round-tripping stores the enum name in a "db" child element.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class VectorDatabaseOptionValue extends Options.OptionValue {

    /**
     * Built once when the class loads, so each label reflects isSetUp at that moment.
     */
    public static final List<VectorDatabaseOptionValue> values = Arrays.asList(
            new VectorDatabaseOptionValue(VectorDatabase.UniVec),
            new VectorDatabaseOptionValue(VectorDatabase.UniVec_core)
    );


    private final VectorDatabase database;

    private VectorDatabaseOptionValue(VectorDatabase database) {
        // For UniVec not yet set up, the label reads "UniVec (High sensitivity) (UniVec database,
        // will be automatically added to" followed by the service name and ")".
        super(database.displayName(), getLabel(database), database.getTooltip());
        this.database = database;
    }

    /**
     * An inner class tied to an enclosing value, whose label is only the use text without the
     * setup explanation.
     */
    public class ComboBoxOptionValue extends Options.OptionValue {
        private final VectorDatabase database;

        private ComboBoxOptionValue(VectorDatabase database) {
            super(database.displayName(), getMainLabel(database), database.getTooltip());
            this.database = database;
        }

        public VectorDatabase getDatabase() {
            return database;
        }
    }

    public ComboBoxOptionValue asComboBoxOptionValue() {
        return new ComboBoxOptionValue(database);
    }

    private static String getLabel(VectorDatabase database) {
        String result = getMainLabel(database);
        result += " (" + getExplanation(database) + ")";
        return result;
    }

    private static String getMainLabel(VectorDatabase database) {
        return database.getUse();
    }

    private static String getExplanation(VectorDatabase database) {
        String result = database + " database, ";
        if (!database.isSetUp()) {
            result += "will be automatically added to";
        } else {
            result += "present in";
        }
        result += " " + LocalBlastAccess.getInstance().getLocalBlastName();
        return result;
    }

    /**
     * Reads back the enum name written by toXML; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    protected VectorDatabaseOptionValue(Element element) throws XMLSerializationException {
        super(element);
        //noinspection ConstantConditions
        database = VectorDatabase.valueOf(element.getChild("db").getText());
    }

    @Override
    public Element toXML() {
        //noinspection ConstantConditions
        return super.toXML().addContent(new Element("db").setText(database.name()));
    }

    VectorDatabase getDatabase() {
        return database;
    }
}
