package com.nordedex.fileimportexport.annotationimporter.qualifiers;

/**
 * Names of the annotation qualifiers that imported annotation files (such as GFF) use to link
 * features together.
 */
public class QualifierNames {
    /** The feature's own identifier. */
    public static final String ID_QUALIFIER = "ID";
    /** The identifier of the feature this one belongs to. */
    public static final String PARENT_QUALIFIER = "Parent";
}
