/*
 * Builds compact immutable sequences by choosing a storage layout from a sequence's residues,
 * qualities, end gaps, trims and name, then creating an instance of a class configured for that
 * layout. Documents or raw residues go through createImmutableSequence, which turns "trimmed"
 * annotations into trim lengths. buildClassProperties then picks a character set and sizes the
 * storage in 32-bit integers. createImplementation finds or makes a constructor accessor for that
 * exact property set, and the new instance is filled with characters, trims and name. The static
 * caches are shared by all callers; accessor creation is synchronized, and the class-name cache is
 * only reached from inside it.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Manages creation of the various variants of {@link ImmutableSequenceImplementation}
 * and associated classes.
 */
class ImmutableSequenceManager {

    /**
     * Maps each full property set to the accessor of its configured class. It is read and written
     * only inside the synchronized getOrCreateConstructorAccessor, and a miss there makes and
     * configures a new class.
     */
    private static WeakValueHashMapPartial<GeneratedClassProperties, ConstructorAccessor> constructorAccessorCache =
            new WeakValueHashMapPartial<GeneratedClassProperties, ConstructorAccessor>();

    /**
     * To avoid constructor accessors being garbage collected and needing to be made again we keep hard references to
     * the 100 most recently created constructor accessors.
     */
    private static ConstructorAccessor[] recentConstructorAccessors = new ConstructorAccessor[100];
    /**
     * Next slot of the ring buffer to overwrite. It wraps to 0 after the last slot, so the array
     * always holds the latest accessors.
     */
    private static int recentAccessorIndex = 0;

    /**
     * Caches the base class per document type and storage key. Every size above 30 integers has
     * key 31, so all of them share the one array-backed class.
     */
    private static Map<StandardClassProperties, Class<? extends ImmutableSequenceImplementation>> implementationClassCache = new HashMap<StandardClassProperties, Class<? extends ImmutableSequenceImplementation>>();

    /**
     * Creates an {@link ImmutableSequence} for a nucleotide {@link SequenceDocument}.
     *
     * @param name     the name of the sequence
     * @param sequence the residues of the sequence
     * @return a new  ImmutableSequence for the given sequence
     */
    public static ImmutableSequence createImmutableNucleotideSequence(String name, CharSequence sequence) {
        // The name's compact encoding decides how many bits the name adds to the storage size.
        CompactString namePattern = CompactString.createCompactStringFromStandardPatterns(name);
        // No trims and no graph are passed, so the result is always of the plain Nucleotide type.
        return ImmutableSequenceManager.createImmutableSequence(
                SequenceDocument.Alphabet.NUCLEOTIDE, namePattern,SequenceCharSequence.valueOf(sequence),0,0,null);
    }

    /**
     * Checks if the contents of the given <code>sequenceDocument</code> can be converted into an {@link ImmutableSequence}
     * without losing information.  Note that this does not compare the sequence data but just checks for features
     * in the sequence that an ImmutableSequence can not represent.
     *
     * N.B. This can only check sequence types that are currently stored as DefaultSequenceDocument dependent types.
     * Otherwise it will return false even through the given document may be of a type that can be compared by this
     * method.
     *
     * @param sequenceDocument the sequence to check
     * @return true iff an ImmutableSequence without losing sequence information.  If this method returns false it
     *         does not mean that the sequences cannot have the same sequence but rather that there is extra data
     *         in the <code>sequenceDoc</code> that cannot be represented by an ImmutableSequence.
     */
    public static boolean containsOnlyInformationStorableInImmutableSequence(SequenceDocument sequenceDocument) {
        // Already immutable, so converting it loses nothing.
        if(sequenceDocument instanceof ImmutableSequence) {
            return true;
        }
        final Class<? extends SequenceDocument> aClass = sequenceDocument.getClass();
        // Uses exact class equality, so subclasses of these three classes return false even when
        // they carry no extra data.
        if(!(aClass == DefaultNucleotideSequence.class || aClass == DefaultAminoAcidSequence.class || aClass == DefaultNucleotideGraphSequence.class)) {
            return false;
        }
        // Circularity has no representation in the immutable form.
        if(sequenceDocument.isCircular()) {
            return false;
        }
         if(sequenceDocument instanceof DefaultNucleotideGraphSequence) {
            DefaultNucleotideGraphSequence nucSeq = (DefaultNucleotideGraphSequence)sequenceDocument;
            // Chromatogram positions and the four trace channels (0 to 3) cannot be stored. Only
            // per-residue qualities are carried over, through the graph argument.
            if (nucSeq.hasChromatogramPositionsForResidues() || nucSeq.hasChromatogramValues(0)
                    || nucSeq.hasChromatogramValues(1)
                    || nucSeq.hasChromatogramValues(2)
                    || nucSeq.hasChromatogramValues(3)) {
                return false;
            }
        }
        // This cast relies on the class check above, which admits only the three default classes.
        if(((DefaultSequenceDocument)sequenceDocument).hasProperties()) {
            return false;
        }
        // A null or empty description both count as having no description.
        final String description = sequenceDocument.getDescription();
        if(description != null && description.length() > 0) {
            return false;
        }
        final List<?> displayableFields = sequenceDocument.getDisplayableFields();
        if(displayableFields != null && !displayableFields.isEmpty()) {
            return false;
        }
        if(sequenceDocument.getCreationDate() != null) {
            return false;
        }
        // An empty list passes. Annotations of type "trimmed" are allowed because they become trim
        // lengths; any other type makes the result false.
        List<SequenceAnnotation> sequenceAnnotations = sequenceDocument.getSequenceAnnotations();
        if(!sequenceAnnotations.isEmpty()) {
            for (SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
                if(!"trimmed".equals(sequenceAnnotation.getType())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates an ImmutableSequence instance representing the data in <code> sequenceDocument</code>.
     *
     * @param sequenceDocument The sequence the ImmutableSequence will represent
     * @param throwIfNotStorable if true an IllegalArgumentException will be thrown if
     *        {@link #containsOnlyInformationStorableInImmutableSequence(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument)}
     *        returns false.  If true the given <code>sequenceDocument should be a pure sequence document only
     *        containing the sequence data, it's name and, if it is a {@link NucleotideGraph} the chromatogram data.
     * @return an ImmutableSequenceDocument representing the data in <code>sequenceDocument</code>
     */
    public static ImmutableSequence createImmutableSequence(SequenceDocument sequenceDocument, boolean throwIfNotStorable) {
        // The check runs before the shortcut below, but it is always true for an
        // ImmutableSequence, so immutable input is never rejected.
        if (throwIfNotStorable && !containsOnlyInformationStorableInImmutableSequence(sequenceDocument)) {
            throw new IllegalArgumentException("Data in sequence cannot be stored in an ImmutableSequence");
        }

        // The same instance is returned rather than a copy.
        if (sequenceDocument instanceof ImmutableSequence) {
            return (ImmutableSequence) sequenceDocument;
        }

        CompactString namePattern = CompactString.createCompactStringFromStandardPatterns(sequenceDocument.getName());
        return createImmutableSequence(sequenceDocument, namePattern, throwIfNotStorable);
    }

    /**
     * Creates an {@link ImmutableSequence} from the given <code>sequenceDocument</code> and the <code>namePattern</code>.
     */
    public static ImmutableSequence createImmutableSequence(SequenceDocument sequenceDocument, CompactString namePattern, boolean throwIfNotStorable) {
        // Trim lengths are counted in residues from the first and last non-gap positions; both
        // stay 0 when there is no trim annotation.
        SequenceCharSequence sequence = sequenceDocument.getCharSequence();
        int leadingTrimLength = 0;
        int trailingTrimLength = 0;

        List<SequenceAnnotation> sequenceAnnotations = sequenceDocument.getSequenceAnnotations();
        for (SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
            if("trimmed".equals(sequenceAnnotation.getType())) {
                for (SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
                    // Interval indices are shifted down by one to match the zero-based gap indices
                    // of the char sequence.
                    int annotationStart = interval.getMinimumIndex()-1;
                    int annotationEnd = interval.getMaximumIndex()-1;
                    // Intervals whose minimum exceeds their maximum are skipped.
                    if(annotationStart > annotationEnd) {
                        continue;
                    }
                    // A trim that starts at or before the first residue sets the leading trim,
                    // measured up to its end. Example: 2 leading gaps and interval 1..5 give start
                    // 0 and end 4, so the leading trim is 4-2+1 = 3. Taking the max keeps the
                    // widest of several trims.
                    if(annotationStart <= sequence.getLeadingGapsLength()) {
                        leadingTrimLength = Math.max(leadingTrimLength, (annotationEnd - sequence.getLeadingGapsLength())+1);
                    }
                    // A trim that reaches the last residue sets the trailing trim, running from
                    // its start to the trailing gaps. Example: trailing gaps start at 10 and
                    // interval 8..10 give start 7 and end 9 >= 9, so the trailing trim is 10-7 =
                    // 3. One interval can set both trims.
                    if(annotationEnd >= sequence.getTrailingGapsStartIndex()-1) {
                        trailingTrimLength = Math.max(trailingTrimLength, sequence.getTrailingGapsStartIndex()-annotationStart);
                    }
                }
            } else if(throwIfNotStorable) {
                // Without the throw flag, non-trim annotations are dropped silently.
                throw new IllegalArgumentException("Sequence has non-trim annotations");
            }
        }
        // Quality data is passed on only when the document itself implements NucleotideGraph.
        NucleotideGraph graph = sequenceDocument instanceof NucleotideGraph ? (NucleotideGraph)sequenceDocument : null;
        return createImmutableSequence(SequenceUtilities.getAlphabet(sequenceDocument), namePattern, sequence, leadingTrimLength, trailingTrimLength, graph);
    }

    /**
     * Creates an {@link ImmutableSequence} from the given parameters.
     */
    public static ImmutableSequence createImmutableSequence(
            SequenceDocument.Alphabet typeAlphabet,
            CompactString namePattern,
            SequenceCharSequence sequence,
            int leadingTrimLength,
            int trailingTrimLength,
            NucleotideGraph graph
    ) {
        // The name's bit count feeds the storage size, and writeName needs it again.
        int numberOfBitsInName = namePattern.getNumberOfBits();
        boolean isNucleotideSequence = typeAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        // Only nucleotide alphabets keep quality data.
        if(!isNucleotideSequence) {
            graph = null;
        }
        // A graph without qualities adds nothing storable, so the type stays plain Nucleotide.
        if(graph != null && !graph.hasSequenceQualities()) {
            graph = null;
        }

        // Any alphabet other than PROTEIN is treated as nucleotide.
        SequenceDocumentType type = typeAlphabet == SequenceDocument.Alphabet.PROTEIN ? SequenceDocumentType.AminoAcid : SequenceDocumentType.Nucleotide;
        if(graph != null) {
            type = SequenceDocumentType.NucleotideGraph;
        }

        // The class and its storage size are fixed before any data is written. The writes below
        // depend on the layout decided here.
        ImmutableSequenceImplementation immutableSequence = createImplementation(buildClassProperties(type, sequence, namePattern, numberOfBitsInName, leadingTrimLength, trailingTrimLength, graph));
        immutableSequence.writeCharacters(sequence, graph);
        // Trims are written only when nonzero; this matches buildClassProperties, which reserves
        // trim bits only when hasTrims is set.
        if(leadingTrimLength > 0 || trailingTrimLength > 0) {
            immutableSequence.setTrimLengths(leadingTrimLength, trailingTrimLength);
        }
        immutableSequence.writeName(namePattern, numberOfBitsInName);
        return immutableSequence;
    }


    /**
     * Copies the existing instance's class properties and swaps only the name pattern. The result
     * is a fresh instance of the matching class; no residue or name data is written here.
     */
    public static ImmutableSequenceImplementation getImmutableSequenceInstanceWithNameNewPattern(ImmutableSequenceImplementation immutableSequence, CompactString.Pattern namePattern) {
        GeneratedClassProperties classProperties = getClassProperties(immutableSequence);
        classProperties.namePattern = namePattern;
        return createImplementation(classProperties);
    }

    /**
     * Recomputes the storage count for new end gaps from the old count. Whole integers are used
     * here, where buildClassProperties adds 32-bit blocks before rounding, so the two agree.
     */
    public static ImmutableSequenceImplementation getImmutableSequenceInstanceWithEndGaps(ImmutableSequenceImplementation immutableSequence, int leadingGaps, int trailingGaps) {
        GeneratedClassProperties classProperties = getClassProperties(immutableSequence);

        boolean hasEndGaps = leadingGaps > 0 || trailingGaps > 0;
        classProperties.hasEndGaps = hasEndGaps;
        // Example: internal length 50 with 3 leading and 2 trailing gaps gives 55.
        int lengthIncludingEndGaps = immutableSequence.getInternalSequenceLength() + leadingGaps + trailingGaps;
        classProperties.lengthOfSequenceIncludingEndGaps = hasEndGaps ? lengthIncludingEndGaps : 0;
        // Removes the integers the old end-gap layout used: always one, plus a second when the
        // class-level length is -1. A class-level length of -1 means the length was kept per
        // instance, because it was under 100000.
        if(immutableSequence.hasEndGaps()) {
            classProperties.standardProperties.numberOfIntegersOfStorage--;
            if(immutableSequence.getLengthOfSequenceIncludingEndGapsStatic() == -1) {
                classProperties.standardProperties.numberOfIntegersOfStorage--;
            }
        }
        if(hasEndGaps) {
            classProperties.standardProperties.numberOfIntegersOfStorage++;
            if(lengthIncludingEndGaps < 100000) {
                classProperties.standardProperties.numberOfIntegersOfStorage++;
            }
        }
        return createImplementation(classProperties);
    }

    /**
     * Rebuilds the property set of an existing instance from its class-level settings, so a
     * variant can be made with only some properties changed.
     */
    static GeneratedClassProperties getClassProperties(ImmutableSequenceImplementation immutableSequence) {
        GeneratedClassProperties classProperties = new GeneratedClassProperties();
        classProperties.bitsPerCharacterIncludingQuality = immutableSequence.getBitsPerCharIncludingQuality();
        classProperties.bitsRequiredForLength = immutableSequence.getNumberOfBitsUsedToStoreLength();
        classProperties.characterSet = immutableSequence.getCharacterSet();
        classProperties.hasEndGaps = immutableSequence.hasEndGaps();
        // Quality is inferred from whether the instance implements NucleotideGraph.
        classProperties.hasQuality = immutableSequence instanceof NucleotideGraph;
        classProperties.hasTrims = immutableSequence.hasTrims();
        // length() is the full length including end gaps; it is only recorded when end gaps exist,
        // matching buildClassProperties.
        classProperties.lengthOfSequenceIncludingEndGaps = classProperties.hasEndGaps ? immutableSequence.length() : 0;
        classProperties.namePattern = immutableSequence.getNamePattern();
        classProperties.standardProperties = new StandardClassProperties(ImmutableSequenceManager.getSequenceDocumentType((SequenceDocument)immutableSequence), immutableSequence.getNumberOfIntegersOfStorage());
        return classProperties;
    }

    /**
     * Returns an empty instance of the class configured for these properties; callers write the
     * characters and name afterwards.
     */
    static ImmutableSequenceImplementation createImplementation(GeneratedClassProperties generatedClassProperties) {
        ConstructorAccessor accessor = getOrCreateConstructorAccessor(generatedClassProperties);
        ImmutableSequenceImplementation result = instantiate(accessor);
        // Sizes above 30 integers use the array-backed class (see implementationClassName), so
        // each instance must be told its array size. The smaller classes have a fixed size.
        if(generatedClassProperties.standardProperties.numberOfIntegersOfStorage > 30) {
            result.setNumberOfIntegersOfStorage(generatedClassProperties.standardProperties.numberOfIntegersOfStorage);
        }
        return result;
    }

    /**
     * Shared by every instantiation, since the constructors used take no arguments.
     */
    private final static Object[] emptyArguments = new Object[0];

    /**
     * Checked reflection failures are wrapped in RuntimeException, so callers need no throws
     * clause.
     */
    private static ImmutableSequenceImplementation instantiate(ConstructorAccessor accessor)  {
        try {
            //noinspection RedundantCast
            return (ImmutableSequenceImplementation)accessor.newInstance(emptyArguments);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reuses the accessor stored on the instance's class, so the copy gets the same class and
     * class-level settings. Only the array size is set here; no data is copied.
     */
    static ImmutableSequenceImplementation copyImplementation(ImmutableSequenceImplementation immutableSequence) {
        ImmutableSequenceImplementation result = instantiate(immutableSequence.getConstructorAccessorStatic());
        if(immutableSequence.getNumberOfIntegersOfStorage() > 30) {
            result.setNumberOfIntegersOfStorage(immutableSequence.getNumberOfIntegersOfStorage());
        }
        return result;
    }

    /**
     * Returns the accessor the reflection runtime built for this constructor, so later instances
     * can skip the Constructor.newInstance checks.
     */
    private static ConstructorAccessor extractConstructorAccessor(Constructor constructor) {
        try {
            constructor.newInstance();  //To ensure the constructor accessor has been created so we can get it.
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        try {
            // The accessor is read through the non-public getConstructorAccessor method of the
            // Constructor class, reached by name and made accessible; every failure is wrapped in
            // RuntimeException.
            Method getConstructorAccessor = constructor.getClass().getDeclaredMethod("getConstructorAccessor");
            getConstructorAccessor.setAccessible(true);
            return (ConstructorAccessor)getConstructorAccessor.invoke(constructor);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized, so two threads asking for equal properties cannot both create and configure a
     * class, and the ring index is never updated concurrently.
     */
    private static synchronized ConstructorAccessor getOrCreateConstructorAccessor(GeneratedClassProperties classProperties) {
        ConstructorAccessor constructorAccessor = constructorAccessorCache.get(classProperties);
        if (constructorAccessor == null) {
            Class<?> clazz = loadImplementationClass(classProperties.standardProperties);
            try {
                // A copy of the base class is obtained for this property set, and its no-argument
                // constructor is made accessible before the accessor is pulled out.
                Constructor constructor = ClassDuplicator.duplicateClass(clazz, true).getDeclaredConstructor();
                constructor.setAccessible(true);
                constructorAccessor = extractConstructorAccessor(constructor);

                // The class-level setters below configure the class behind this accessor. They run
                // once, here, on a throwaway instance before the accessor is cached.
                ImmutableSequenceImplementation tmpImplementation = instantiate(constructorAccessor);  //To Initialise it.
                tmpImplementation.setCharactersAndBitsPerCharStatic(classProperties.characterSet, classProperties.bitsPerCharacterIncludingQuality);
                tmpImplementation.setHasEndGapsStatic(classProperties.hasEndGaps, classProperties.lengthOfSequenceIncludingEndGaps >= 100000 ? classProperties.lengthOfSequenceIncludingEndGaps : -1);
                tmpImplementation.setNumberOfBitsUsedToStoreLengthStatic(classProperties.bitsRequiredForLength);
                tmpImplementation.setHasTrimsStatic(classProperties.hasTrims);
                tmpImplementation.setCompactNamePatternStatic(classProperties.namePattern);
                // Stored so that copyImplementation can make more instances of this same class.
                tmpImplementation.setConstructorAccessorStatic(constructorAccessor);

                // The accessor is cached only after configuration, so a lookup never returns an
                // unconfigured class.
                constructorAccessorCache.put(classProperties, constructorAccessor);

                // Keeps a hard reference in the ring, overwriting the oldest entry.
                recentConstructorAccessors[recentAccessorIndex++] =  constructorAccessor;
                if(recentAccessorIndex >= recentConstructorAccessors.length) {
                    recentAccessorIndex = 0;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        return constructorAccessor;
    }

    /**
     * Looks the base class up by its generated name; a missing class becomes a RuntimeException.
     */
    private static Class<? extends ImmutableSequenceImplementation> loadImplementationClass(
            StandardClassProperties standardClassProperties
    ) {
        Class<? extends ImmutableSequenceImplementation> clazz = implementationClassCache.get(standardClassProperties);
        if(clazz == null) {
            String className = implementationClassName(standardClassProperties.documentType, standardClassProperties.numberOfIntegersOfStorage);
            //noinspection unchecked
            try {
                clazz = (Class<? extends ImmutableSequenceImplementation>)Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            implementationClassCache.put(standardClassProperties, clazz);
        }
        return clazz;
    }

    /**
     * Example: type Nucleotide with 5 integers gives ImmutableSequence's full name plus
     * "BackedBy5IntegersNucleotide"; AminoAcid with 40 integers gives the full name plus
     * "BackedByIntegerArrayAminoAcid".
     */
    static String implementationClassName(SequenceDocumentType type, int numberOfIntegersOfStorage) {
        String result = ImmutableSequence.class.getName();
        if(numberOfIntegersOfStorage <= 30) {
            result += "BackedBy"+numberOfIntegersOfStorage+"Integers";
        } else {
            result += "BackedByIntegerArray";
        }
        // Any type other than the two nucleotide types maps to the AminoAcid suffix.
        if(type == SequenceDocumentType.Nucleotide) {
            result += "Nucleotide";
        } else if(type == SequenceDocumentType.NucleotideGraph) {
            result += "NucleotideGraph";
        } else {
            result += "AminoAcid";
        }
        return result;
    }

    /**
     * Sizes the storage in bits and rounds up to 32-bit integers. The total is per-character bits
     * times internal length, optional end-gap blocks, a length field, optional trim fields and the
     * name bits.
     */
    private static GeneratedClassProperties buildClassProperties(
            SequenceDocumentType documentType,
            SequenceCharSequence sequence,
            CompactString namePattern,
            int bitsRequiredForNamePattern,
            int leadingTrimLength,
            int trailingTrimLength,
            NucleotideGraph graph
    ) {
        boolean hasTrims = leadingTrimLength > 0 || trailingTrimLength > 0;
        GeneratedClassProperties classProperties = new GeneratedClassProperties();
        classProperties.hasTrims = hasTrims;
        classProperties.namePattern = namePattern.getPattern();
        // For a DefaultSequenceCharSequence the whole internal char sequence is scanned; otherwise
        // only the range between the leading and trailing gaps.
        if(sequence instanceof DefaultSequenceCharSequence) {
            CharSequence charSequence = sequence.getInternalCharSequence();
            classProperties.characterSet = SequenceCharacterSets.getCharacterSet(charSequence, 0, charSequence.length());
        } else {
            classProperties.characterSet = SequenceCharacterSets.getCharacterSet(sequence, sequence.getLeadingGapsLength(), sequence.getTrailingGapsStartIndex());
        }

        // Null means no known character set covers these characters.
        if(classProperties.characterSet == null) {
            throw new IllegalArgumentException("Invalid characters for a "+documentType);
        }
        // Nucleotide types also need a character set that is valid for nucleotides.
        if(documentType != SequenceDocumentType.AminoAcid && !classProperties.characterSet.isValidNucleotideSet()) {
            throw new IllegalArgumentException("Invalid characters for a "+documentType);
        }

        // A range of 1 means quality adds no bits.
        int qualityRange = 1;
        if(graph != null && graph.hasSequenceQualities()) {
            if(graph.hasSequenceQualities()) {
                classProperties.hasQuality = true;
                int nonGapLength = sequence.getTrailingGapsStartIndex()-sequence.getLeadingGapsLength();
                int startGapLength = sequence.getLeadingGapsLength();
                int maxQualityFound = 0;
                // Scans the qualities of the non-gap positions only; the range is the highest
                // quality plus one.
                for(int i=startGapLength; i< nonGapLength + startGapLength; i++) {
                    int qual = graph.getSequenceQuality(i);
                    if(qual > maxQualityFound) {
                        maxQualityFound = qual;
                    }
                }
                qualityRange = maxQualityFound+1;
            }
        }
        // Each position stores one code covering both character and quality. Example: a
        // 16-character set with max quality 40 gives 16*41 = 656 values, so 10 bits per character.
        int bitsPerCharIncludingQuality = bitsRequiredFor(classProperties.characterSet.getCharacterSet().length*qualityRange);
        int lengthOfSequenceEncompassedByTrims = sequence.getInternalSequenceLength();
        int sequenceSize = bitsPerCharIncludingQuality*lengthOfSequenceEncompassedByTrims;

        boolean hasEndGaps = sequence.getLeadingGapsLength() > 0 || sequence.getTrailingGapsLength() > 0;
        int sequenceLength = sequence.length();

        // End gaps add a 32-bit block, plus a second one when the total length is under 100000 and
        // so must be kept per instance.
        if(hasEndGaps) {
            sequenceSize+=32;
            if(sequenceLength < 100000) {
                sequenceSize+=32;    //If sequenceLength < 100000 add another 32 bits.
            }
        }
        // Bits to hold any value from 0 to the internal length. Example: length 100 gives
        // bitsRequiredFor(101) = 7.
        int bitsRequiredForLength = bitsRequiredFor(lengthOfSequenceEncompassedByTrims +1);
        // A length of 0 gives 0 bits; it is raised to 1 so the length field always exists.
        if(bitsRequiredForLength == 0) {
            bitsRequiredForLength = 1;
        }
        sequenceSize += bitsRequiredForLength;  //length of the sequence including trim shifts.
        if(hasTrims) {
            // Two more fields of the same width, one for the leading trim and one for the trailing
            // trim.
            sequenceSize += bitsRequiredForLength*2;
        }
        // Rounds up to whole 32-bit integers; for example, 70 bits give (70+31)/32 = 3.
        int requiredIntegers = (sequenceSize + bitsRequiredForNamePattern + 31) / 32;
        classProperties.bitsRequiredForLength = bitsRequiredForLength;
        classProperties.bitsPerCharacterIncludingQuality = bitsPerCharIncludingQuality;
        // Without end gaps the length stays 0, the value equals() and readObject expect.
        if(hasEndGaps) {
            classProperties.hasEndGaps = true;
            classProperties.lengthOfSequenceIncludingEndGaps = sequenceLength;
        }
        classProperties.standardProperties = new StandardClassProperties(documentType, requiredIntegers);
        return classProperties;
    }

    /** Number of bits needed to store the values 0 to value-1. */
    private static int bitsRequiredFor(int value) {
        // Examples: 1 gives 0, 2 gives 1, 4 gives 2, 5 gives 3; zero or negative input gives 0.
        value--;
        int result = 0;
        while (value > 0) {
            value = value >>> 1;
            result++;
        }
        return result;
    }

    /**
     * Fixed hash values used by StandardClassProperties.hashCode, because the default
     * Enum.hashCode is identity-based and varies between runs.
     */
    enum SequenceDocumentType {
        Nucleotide(524524347),
        AminoAcid(43534543),
        NucleotideGraph(11233453);

        public final int customHashCode;

        SequenceDocumentType(int customHashCode) {
            this.customHashCode = customHashCode;
        }
    }

    /**
     * The graph interface is tested first, so a document that matches more than one interface is
     * classed as a graph.
     */
    private static SequenceDocumentType getSequenceDocumentType(SequenceDocument sequenceDocument) {
        if(sequenceDocument instanceof NucleotideGraphSequenceDocument) {
            return SequenceDocumentType.NucleotideGraph;
        } else if(sequenceDocument instanceof NucleotideSequenceDocument) {
            return SequenceDocumentType.Nucleotide;
        } else if(sequenceDocument instanceof AminoAcidSequenceDocument) {
            return SequenceDocumentType.AminoAcid;
        } else {
            throw new IllegalArgumentException("sequence "+sequenceDocument.getClass()+" is not a nucleotide or amino acid sequence");
        }
    }
    /**
     * Key that selects the base class to load: document type and storage size in integers.
     */
    static class StandardClassProperties {
        SequenceDocumentType documentType;
        int numberOfIntegersOfStorage;

        private StandardClassProperties(SequenceDocumentType  documentType, int numberOfIntegersOfStorage) {
            this.documentType = documentType;
            this.numberOfIntegersOfStorage = numberOfIntegersOfStorage;
        }

        /**
         * All sizes above 30 collapse to 31 for equality and hashing, because they share the one
         * array-backed class.
         */
        private int storageKey() {
            return isBackedByIntegerArray() ? 31 : numberOfIntegersOfStorage;
        }

        boolean isBackedByIntegerArray() {
            return numberOfIntegersOfStorage > 30;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StandardClassProperties that = (StandardClassProperties)o;

            if (storageKey() != that.storageKey()) return false;
            //noinspection RedundantIfStatement
            if (documentType != that.documentType) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = documentType.customHashCode;
            result = 31 * result + storageKey();
            return result;
        }

        @Override
        public String toString() {
            return "StandardClassProperties{" +
                    "sequenceDocumentType=" + documentType +
                    ", numberOfIntegersOfStorage=" + numberOfIntegersOfStorage +
                    '}';
        }
    }

    /**
     * Full key for a configured class. Two instances share a class only when every field here
     * matches under equals.
     */
    static class GeneratedClassProperties {
        StandardClassProperties standardProperties;
        CompactString.Pattern namePattern;
        boolean hasTrims;
        boolean hasQuality;
        public boolean hasEndGaps;
        SequenceCharacterSets.CharacterSet characterSet;
        int bitsPerCharacterIncludingQuality;
        public int lengthOfSequenceIncludingEndGaps;
        public int bitsRequiredForLength;

        /**
         * The write order must match readObject exactly.
         */
        public void writeObject(DataOutput o) throws IOException {
            o.writeInt(standardProperties.documentType.ordinal());
            o.writeInt(standardProperties.numberOfIntegersOfStorage);
            // How the name pattern is written depends on the stream type. A plain DataOutput can
            // carry only a standard pattern, written as its index byte; any other pattern throws.
            if(o instanceof GeneiousObjectOutputStream) {
                ((GeneiousObjectOutputStream)o).writePattern(namePattern);
            } else if(o instanceof DataOutputStreamWithAuxiliaryDataStream) {
                ((DataOutputStreamWithAuxiliaryDataStream)o).writePatternReference(namePattern);
            } else {
                int patternValue = namePattern.getStandardPatternIndex();
                if(patternValue < 0) {
                    throw new IllegalArgumentException("Can only write non-standard compact strings to a GeneiousObjectOutputStream");
                }
                o.writeByte(patternValue);
            }
            o.writeBoolean(hasTrims);
            o.writeBoolean(hasQuality);
            o.writeBoolean(hasEndGaps);
            o.writeInt(characterSet.getIndexInCharacterSetList());
            o.writeInt(bitsPerCharacterIncludingQuality);
            // Written whether or not there are end gaps; readObject resets it to 0 when there are
            // none.
            o.writeInt(lengthOfSequenceIncludingEndGaps);
            o.writeInt(bitsRequiredForLength);
        }

        public static GeneratedClassProperties readObject(DataInput i) throws IOException {
            GeneratedClassProperties result = new GeneratedClassProperties();
            // The ordinal indexes values(), so the order of the enum constants must not change.
            SequenceDocumentType documentType = SequenceDocumentType.values()[i.readInt()];
            result.standardProperties = new StandardClassProperties(documentType, i.readInt());
            result.standardProperties.documentType = documentType;
            if(i instanceof GeneiousObjectInputStream) {
                result.namePattern =  ((GeneiousObjectInputStream)i).readPattern();
            } else if(i instanceof DataInputStreamWithAuxiliaryDataStream) {
                result.namePattern =  ((DataInputStreamWithAuxiliaryDataStream)i).readPattern();
            } else {
                // A plain stream carries only the standard pattern's index byte.
                result.namePattern =  CompactString.standardPatterns.get(i.readByte());
            }
            result.hasTrims = i.readBoolean();
            result.hasQuality = i.readBoolean();
            result.hasEndGaps = i.readBoolean();
            result.characterSet = SequenceCharacterSets.getCharacterSetForIndex(i.readInt());
            result.bitsPerCharacterIncludingQuality = i.readInt();
            result.lengthOfSequenceIncludingEndGaps = i.readInt();
            // Normalized to 0 so a read object equals one built by buildClassProperties.
            if(!result.hasEndGaps) {
                result.lengthOfSequenceIncludingEndGaps = 0;
            }
            result.bitsRequiredForLength = i.readInt();
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GeneratedClassProperties that = (GeneratedClassProperties)o;

            if (bitsPerCharacterIncludingQuality != that.bitsPerCharacterIncludingQuality) return false;
            if (bitsRequiredForLength != that.bitsRequiredForLength) return false;
            if (hasEndGaps != that.hasEndGaps) return false;
            if (hasQuality != that.hasQuality) return false;
            if (hasTrims != that.hasTrims) return false;
            //noinspection RedundantIfStatement
            if(hasEndGaps && lengthOfSequenceIncludingEndGaps >= 100000 && lengthOfSequenceIncludingEndGaps != that.lengthOfSequenceIncludingEndGaps) {
                return false;
            }
            if(hasEndGaps && that.lengthOfSequenceIncludingEndGaps >= 100000 && lengthOfSequenceIncludingEndGaps != that.lengthOfSequenceIncludingEndGaps) {
                return false;
            }
            if (characterSet != null ? !characterSet.equals(that.characterSet) : that.characterSet != null)
                return false;
            if (namePattern != null ? !namePattern.equals(that.namePattern) : that.namePattern != null) return false;
            if (standardProperties != null ? !standardProperties.equals(that.standardProperties) : that.standardProperties != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = standardProperties != null ? standardProperties.hashCode() : 0;
            result = 31 * result + (namePattern != null ? namePattern.hashCode() : 0);
            result = 31 * result + (hasTrims ? 1 : 0);
            result = 31 * result + (characterSet != null ? characterSet.hashCode() : 0);
            result = 31 * result + (hasQuality ? 1 : 0);
            result = 31 * result + bitsPerCharacterIncludingQuality;
            result = 31 * result + (hasEndGaps ? 1 : 0);
            result = 31 * result + bitsRequiredForLength;
            return result;
        }

        @Override
        public String toString() {
            return "GeneratedClassProperties{" +
                    "standardClassProperties=" + standardProperties +
                    ", namePattern=" + namePattern +
                    ", hasTrims=" + hasTrims +
                    ", hasQuality=" + hasQuality +
                    ", hasEndGaps=" + hasEndGaps +
                    ", characterSet=" + characterSet +
                    ", bitsPerCharacterIncludingQuality=" + bitsPerCharacterIncludingQuality +
                    ", lengthOfSequenceIncludingEndGaps=" + lengthOfSequenceIncludingEndGaps +
                    ", bitsRequiredForLength=" + bitsRequiredForLength +
                    '}';
        }
    }
}
