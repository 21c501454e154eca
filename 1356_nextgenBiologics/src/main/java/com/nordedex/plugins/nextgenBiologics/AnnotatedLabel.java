/*
 * Holds one label together with the names it is split into, the fraction each name counts for, and
 * optional LabelDetails. The first constructor derives names and fraction from the label and an
 * ambiguous-gene policy. write() and the stream constructor store and restore the fields in one
 * fixed order, so a change to either must be made to both. equals and hashCode compare all four
 * fields.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.utilities.LabelDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AnnotatedLabel {

    /**
     * One entry for an unsplit label, the semicolon-separated parts under PartialFrequency, or the
     * single entry "Unknown" for the remaining policies when the label contains ";".
     */
    public final List<String> names;
    public final LabelDetails details;
    public final String label;
    /**
     * Weight each name carries: 1 unless the label was split, then 1 divided by the number of
     * parts.
     */
    public final double fraction;

    public AnnotatedLabel(String name, LabelDetails predictedGene, NextgenBiologicsAnnotatorOptions.AmbiguousGeneHandling ambiguousGeneHandling) {
        this.details = predictedGene;
        label = name;
        // A label without ";", a null policy, or GroupAll keeps the whole label as its only name.
        // Example: "IGHV1;IGHV2" under PartialFrequency gives names [IGHV1, IGHV2] with fraction
        // 0.5. String.split drops trailing empty parts, so "IGHV1;" yields one name with fraction
        // 1.0.
        if (!name.contains(";") || ambiguousGeneHandling == null || ambiguousGeneHandling == NextgenBiologicsAnnotatorOptions.AmbiguousGeneHandling.GroupAll) {
            this.names = Collections.singletonList(name);
            this.fraction = 1;
        } else if (ambiguousGeneHandling == NextgenBiologicsAnnotatorOptions.AmbiguousGeneHandling.PartialFrequency) {
            this.names = Arrays.asList(name.split(";"));
            this.fraction = 1.0 / names.size();
        } else {
            this.names = Collections.singletonList("Unknown");
            this.fraction = 1;
        }
    }

    /**
     * True for an empty label or for any label that NextgenBiologicsSummary.isKnownLabel accepts.
     */
    public boolean needsReview() {
        return isBlank() || isKnownLabel();
    }

    public boolean isKnownLabel() {
        return NextgenBiologicsSummary.isKnownLabel(label);
    }

    public boolean isBlank() {
        return label.isEmpty();
    }

    /**
     * Both constants pass a null policy, so they take the single-name branch with fraction 1 and
     * carry no details.
     */
    public static final AnnotatedLabel NOT_FOUND = new AnnotatedLabel("! Not Found", null, null);
    public static final AnnotatedLabel ENTIRE_CHAIN_NOT_FOUND = new AnnotatedLabel("! Entire Chain Not Found", null, null);

    /**
     * Field order is label, fraction, name count, each name, a details-present flag, then the
     * details; the stream constructor reads in exactly this order.
     */
    public void write(GeneiousObjectOutputStream stream) throws IOException {
        stream.writeUTF(label);
        stream.writeDouble(fraction);
        stream.writeInt(names.size());
        for (String name : names) {
            stream.writeUTF(name);
        }
        stream.writeBoolean(details != null);
        if (details != null) {
            details.write(stream);
        }
    }

    /**
     * A count of 0 gives an empty list and 1 a singleton; larger counts fill an ArrayList. Details
     * are read only when the flag that write() stored is true.
     */
    public AnnotatedLabel(GeneiousObjectInputStream stream) throws IOException {
        this.label = stream.readUTF();
        this.fraction = stream.readDouble();
        int nameCount = stream.readInt();
        if (nameCount == 0) {
            this.names = Collections.emptyList();
        } else if (nameCount == 1) {
            this.names = Collections.singletonList(stream.readUTF());
        } else {
            this.names = new ArrayList<>(nameCount);
            for (int i = 0; i < nameCount; ++i) {
                this.names.add(stream.readUTF());
            }
        }
        boolean hasDetails = stream.readBoolean();
        this.details = hasDetails ? LabelDetails.read(stream) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnnotatedLabel that = (AnnotatedLabel) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        return Double.compare(that.fraction, fraction) == 0 && Objects.equals(names, that.names) && Objects.equals(details, that.details) && Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(names, details, label, fraction);
    }
}
