/*
 * Manages barcode sets through the CustomOptionSetManager base class: it supplies the built-in
 * sets, parses values from XML, copies a value under a new name and shows an add/edit dialog for
 * BarcodeSetValue entries. Built-in sets are read from text resources named in
 * BarcodeSetRegistry.resourceNames. User sets come from the dialog in editEntry, which checks the
 * barcode text and the name before building a new value. The untyped overrides at the end only
 * cast and forward to the typed methods, so every value reaching them must be a BarcodeSetValue.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.jdom.Element;

public class BarcodeSetEditor extends CustomOptionSetManager<BarcodeSetValue> {

    protected BarcodeSetEditor() {
        super("barcode", "Edit Barcode Sets");
    }

    @Override
    protected List<BarcodeSetValue> getDefaultValues() {
        // Built-ins keep the order of BarcodeSetRegistry.resourceNames, and a set whose resource
        // cannot be read is simply left out of the list.
        List<BarcodeSetValue> builtInSets = new ArrayList<BarcodeSetValue>();

        for(String label : BarcodeSetRegistry.resourceNames) {
            loadBuiltIn(builtInSets, label);
        }


        return builtInSets;
    }

    /**
     * Reads the resource "<descriptor>.txt" relative to this class's package and appends one value
     * whose id and label are both the descriptor; for example, descriptor X reads X.txt.
     */
    private void loadBuiltIn(List<BarcodeSetValue> builtInSets, String descriptor) {
        String resourceName = descriptor + ".txt";
        InputStream in = BarcodeSetEditor.class.getResourceAsStream(resourceName);
        try {
            String barcodeText = StringUtilities.getTextFromInputStream(in, true);
            BarcodeSetValue builtIn = new BarcodeSetValue(descriptor, descriptor, barcodeText);
            builtInSets.add(builtIn);
        }
        catch(IOException ioe) {
            // On an IOException no value is added for this descriptor, and the resource name and
            // exception are handed to ErrorUtilities.a.
            ErrorUtilities.a("Failed to load " + resourceName, ioe);
        }
    }

    @Override
    protected BarcodeSetValue fromXml(Element e) throws XMLSerializationException {
        return new BarcodeSetValue(e);
    }

    @Override
    protected BarcodeSetValue copyWithName(BarcodeSetValue linkerValue, String newName) {
        // The id is the new name with spaces turned into underscores, so "My Set" gives id
        // "My_Set" and label "My Set"; the barcode text is carried over unchanged.
        return new BarcodeSetValue(newName.replace(' ', '_'), newName, linkerValue.getBarcodeText());
    }

    @Override
    protected OptionEntry<BarcodeSetValue> createEntry(BarcodeSetValue barcodeSetValue) {
        // Both the button and its tooltip read the label from the entry's current value, so they
        // follow any later setValue.
        return new OptionEntry<BarcodeSetValue>(barcodeSetValue) {
            @Override
            public String getButtonText() {
                return getValue().getLabel();
            }

            @Override
            public String getTooltipText() {
                return getValue().getLabel();
            }
        };
    }

    @Override
    protected OptionEntry editEntry(boolean isEdit, final OptionEntry itemToEdit, JComponent owner, final Set names) {
        // The validator below is built before the barcodes option exists, so it reaches that
        // option through this holder; the holder is filled before the dialog is shown, and reading
        // it earlier would yield null.
        final AtomicReference barcodesOption = new AtomicReference();
        final Options options = new Options(BarcodeSetEditor.class) {
            @Override
            public String verifyOptionsAreValid() {
                // Barcode text is checked first, so a parse error is reported before any name
                // problem; the InvalidBarcodeException message becomes the validation error, and a
                // null return means the form is valid.
                String barcodesText = ((Options.MultipleLineStringOption)barcodesOption.get()).getValue();
                try {
                    BarcodeSetValue.parseBarcodes(barcodesText, true);
                } catch (BarcodeSetValue.InvalidBarcodeException e) {
                    return e.getMessage();
                }

                String name = getValueAsString("name");
                if(name.length() == 0) {
                    return "Name must not be empty";
                }
                // A name already in the given set is rejected, compared exactly as typed.
                if(names.contains(name)) {
                    return "There is already a barcode called '" + name + "'";
                }
                return null;
            }
        };
        // When editing, the fields start from the existing value's label and barcode text; when
        // adding, they start empty.
        Options.StringOption nameO = options.addStringOption("name", "Name: ",
                itemToEdit != null ? ((BarcodeSetValue)itemToEdit.getValue()).getLabel() : ""
        );

        options.addLabel("<html>Enter one barcode or pair per line. The name must be separated from the barcode sequence<br>" +
                "by a single space or tab. An optional other end barcode (for trimming) may be included after a second space.<br>" +
                "Empty lines or lines starting with a # are ignored</html>").getComponent().setForeground(Color.GRAY);

        Options.MultipleLineStringOption barcodesO = options.addMultipleLineStringOption("barcodes", "Barcodes",
                itemToEdit != null ? ((BarcodeSetValue)itemToEdit.getValue()).getBarcodeText() : "",
                        20, false);
        barcodesOption.set(barcodesO);
        barcodesO.setFillHorizontalSpace(true);
        // Returning null means the user cancelled, and no entry is created or changed.
        if(!Dialogs.showOptionsDialog(options, isEdit ? "Edit Barcode Set" : "Add Barcode Set", false, owner)) {
            return null;
        }
        String name = (String) nameO.getValue();
        String barcodes = (String)barcodesO.getValue();
        // Built the same way as in copyWithName: spaces in the name become underscores for the id,
        // and the label keeps the typed name.
        BarcodeSetValue value = new BarcodeSetValue(name.replace(' ', '_'), name, barcodes);
        // A new value gets a fresh entry, while editing replaces the value inside the existing
        // entry and returns that same object, so callers holding it see the change.
        if(itemToEdit == null) {
            return createEntry(value);
        }
        else {
            itemToEdit.setValue(value);
            return itemToEdit;
        }
    }

    @Override
    protected OptionEntry createEntryFromOption(Options.OptionValue optionValue) {
        // These three bridge overrides cast to BarcodeSetValue and forward to the typed methods,
        // so any other OptionValue type throws ClassCastException.
        return createEntry((BarcodeSetValue)optionValue);
    }

    @Override
    protected Options.OptionValue copyOptionWithName(Options.OptionValue o, String newName) {
        return copyWithName((BarcodeSetValue)o, newName);
    }

    @Override
    protected Options.OptionValue parseValue(Element e) throws XMLSerializationException {
        return fromXml(e);
    }

}
