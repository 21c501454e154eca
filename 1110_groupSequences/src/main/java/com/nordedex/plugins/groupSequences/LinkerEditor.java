/*
 * Manages linker definitions through CustomOptionSetManager: it supplies two built-in 454 linkers,
 * restores values from XML, copies them under new names and shows an add/edit dialog. Each
 * LinkerValue carries an id, a label, the linker sequence stored as its description, an
 * orientation index and a minimum flank length. The dialog checks the name, the sequence length
 * and its residues, then builds a new value from the fields, uppercasing the sequence and deriving
 * the id from the name. The untyped overrides only cast to LinkerValue and forward to the typed
 * methods.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.jdom.Element;

public class LinkerEditor extends CustomOptionSetManager<LinkerValue>{

    protected LinkerEditor() {
        super("linker", "Edit Linkers");
    }

    @Override
    protected List<LinkerValue> getDefaultValues() {
        // Both built-ins use orientation index 1, which is also the default the dialog selects for
        // a new linker, and a minimum flank length of 4.
        LinkerValue linker454Titanium = new LinkerValue(
                "standardLinker454Titanium",
                "454 Titanium",
                "TCGTATAACTTCGTATAATGTATGCTATACGAAGTTATTACG",
                1,
                4
        );
        LinkerValue linker454FLX = new LinkerValue(
                "standardLinker454Flx",
                "454 FLX",
                "GTTGGAACCGAAAGGGTTTGAATTCAAACCCTTTCGGTTCCAAC",
                1,
                4
        );

        List<LinkerValue> builtinLinkers = new ArrayList<LinkerValue>();
        builtinLinkers.add(linker454Titanium);
        builtinLinkers.add(linker454FLX);
        return builtinLinkers;
    }

    @Override
    protected LinkerValue fromXml(Element e) throws XMLSerializationException {
        return new LinkerValue(e);
    }

    @Override
    protected LinkerValue copyWithName(LinkerValue linkerValue, String newName) {
        // The sequence (kept as the description), orientation index and minimum flank length are
        // copied; only the id and label change, with spaces in the name becoming underscores for
        // the id.
        return new LinkerValue(newName.replace(' ', '_'), newName, linkerValue.getDescription(), linkerValue.getOrientationIndex(), linkerValue.getMinSequenceLength());
    }

    @Override
    protected OptionEntry<LinkerValue> createEntry(LinkerValue barcodeSetValue) {
        // Button text and tooltip both show the label of the entry's current value.
        return new OptionEntry<LinkerValue>(barcodeSetValue) {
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
        final Options options = new Options(LinkerEditor.class) {
            @Override
            public String verifyOptionsAreValid() {
                // Checks run in this order: empty name, duplicate name, sequence length, then
                // residues; the first failure is returned as the message, and null means valid.
                String name = getValueAsString("name");
                if(name.length() == 0) {
                    return "Name must not be empty";
                }
                if(names.contains(name)) {
                    return "There is already a linker called '" + name + "'";
                }
                String sequence = getValueAsString("linker");
                // Fewer than 4 characters is rejected, so "ACG" fails while "ACGT" goes on to the
                // residue check.
                if(sequence.length() < 4) {
                    return "Linker sequence is too short";
                }
                // A non-null result from containsInvalidResidues counts as a failure and is shown
                // prefixed with the sequence.
                String validityResult = SequenceUtilities.containsInvalidResidues(sequence, SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
                if(validityResult != null) {
                    return "Linker sequence '" + sequence + "': " + validityResult;
                }
                return null;
            }
        };
        Options.StringOption nameO = options.addStringOption("name", "Name: ",
                itemToEdit != null ? ((LinkerValue)itemToEdit.getValue()).getLabel() : ""
        );

        Options.StringOption linkerOption = options.addStringOption("linker", "Sequence: ",
                itemToEdit != null ? ((LinkerValue)itemToEdit.getValue()).getDescription() : ""
        );

        // Accepts values from 1 to 999, defaulting to 4 for a new linker or to the stored value
        // when editing.
        Options.IntegerOption minSequenceLength = options.addIntegerOption(
                "minSequenceLengthEitherSideOfLinker", "Minimum sequence length either side of linker", itemToEdit != null ? ((LinkerValue)itemToEdit.getValue()).getMinSequenceLength() : 4, 1, 999
        );
        minSequenceLength.setDescription("If the linker is found near one end of the sequence, the sequences shorter than this will be discarded and the sequence on the other side of the linker will be treated as unpaired");

        // The stored orientation is an index into this list, so a saved linker reopens with the
        // choice at that same position; a new linker starts on index 1.
        List<Options.OptionValue> radioOptions = SetPairedReadsOptions.getOrientationOptions(false);
        Options.RadioOption orientationOption = options.addRadioOption(
                "orientation",
                "Orientation",
                radioOptions,
                radioOptions.get(itemToEdit != null ? ((LinkerValue)itemToEdit.getValue()).getOrientationIndex() : 1),
                Options.Alignment.VERTICAL_ALIGN
        );
        // Cancelling the dialog returns null and leaves any existing entry untouched.
        if(!Dialogs.showOptionsDialog(options, isEdit ? "Edit Linker" : "Add Linker", false, owner)) {
            return null;
        }
        String name = (String) nameO.getValue();
        // The sequence is uppercased before it is stored, so "acgt" is saved as "ACGT".
        String barcodes = ((String) linkerOption.getValue()).toUpperCase();
        // Orientation is saved as the position of the selected radio value in radioOptions, and
        // the id replaces spaces in the name with underscores.
        LinkerValue value = new LinkerValue(name.replace(' ', '_'), name, barcodes, radioOptions.indexOf(orientationOption.getValue()),
                (Integer)minSequenceLength.getValue());
        // Adding wraps the value in a fresh entry; editing swaps the value into the existing entry
        // and returns that same entry.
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
        // These bridge overrides cast to LinkerValue and forward to the typed methods, so another
        // OptionValue type would throw ClassCastException.
        return createEntry((LinkerValue)optionValue);
    }

    @Override
    protected Options.OptionValue copyOptionWithName(Options.OptionValue o, String newName) {
        return copyWithName((LinkerValue)o, newName);
    }

    @Override
    protected Options.OptionValue parseValue(Element e) throws XMLSerializationException {
        return fromXml(e);
    }

}
