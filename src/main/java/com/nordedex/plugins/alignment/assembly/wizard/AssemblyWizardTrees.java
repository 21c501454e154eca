/*
 * Defines the suggested assemblers and mappers together with the shared read-type answers, and
 * builds two question trees from them: one for mapping reads to a reference and one for de novo
 * assembly. Each tree is a WizardNode root with a null answer. Every child is keyed in its parent
 * by its own answer, and the leaves are SuggestionNodes carrying one or more suggested tools. The
 * tool and answer objects are static and shared, while each build call creates new tree nodes.
 */
package com.nordedex.plugins.alignment.assembly.wizard;

import java.util.List;

/**
 * Only static members are used; nothing here holds per-instance state.
 */
public class AssemblyWizardTrees {

    /**
     * For example, installMessage("SPAdes") gives "<strong>The SPAdes plugin will be installed
     * when you press OK.</strong>".
     */
    public static String installMessage(String installName) {
        return "<strong>The " + installName + " plugin will be installed when you press OK.</strong>";
    }

    /**
     * Each suggestion takes a display name, an HTML description and two further identifiers. This
     * entry and geneiousMapper share the same third string and are told apart only by the fourth.
     */
    private static final SuggestionNode.SuggestedAssembler geneiousAssembler = new SuggestionNode.SuggestedAssembler("Geneious",
            "The Geneious Assembler is ﬂexible enough to handle data from any type of sequencing machine with reads of any length, including paired-reads and mixtures of reads from different sequencing machines. It’s particularly good for microbial assemblies with the unique capability to produce circular contigs. (<a href=\"https://help.geneious.com/hc/en-us/articles/360044627352-How-do-I-cite-Geneious-or-Geneious-Prime-in-a-paper-\">How do I cite Geneious Prime in a paper?</a>)<br/><br/>",
            "com.nordedex.plugins.fastAssembler.FastAssemblerPlugin",
            "Geneious.deNovo"
    );
    /**
     * Unlike most entries, the third argument here is a short name rather than a package-qualified
     * class name; Minimap2 does the same.
     */
    private static final SuggestionNode.SuggestedAssembler flye = new SuggestionNode.SuggestedAssembler("Flye",
            "Flye is a de novo assembler for single-molecule sequencing reads using repeat graphs. It is designed for a wide range of datasets, from small bacterial projects to large mammalian-scale assemblies. Flye represents a complete pipeline: it takes raw PacBio / ONT reads as input and outputs polished contigs. (<a href=\"https://pubmed.ncbi.nlm.nih.gov/30936562/\">Reference</a>)<br/><br/>",
            "Flye",
            "Flye_Nordedex"
    );

    /**
     * Used in the assembly tree for metagenomic, low-coverage, sensitive and hybrid cases.
     */
    private static final SuggestionNode.SuggestedAssembler spades = new SuggestionNode.SuggestedAssembler("SPAdes",
            "SPAdes is a genome assembler containing various assembly pipelines. SPAdes was initially designed for small genomes. It was tested on bacterial (both single-cell MDA and standard isolates), fungal and other small genomes. SPAdes is not intended for larger genomes (e.g. mammalian size genomes). (<a href=\"https://currentprotocols.onlinelibrary.wiley.com/doi/abs/10.1002/cpbi.102\">Reference</a>)<br/><br/>",
            "com.nordedex.plugins.spades.SPAdesPlugin",
            "nordedex.spades"
    );
    private static final SuggestionNode.SuggestedAssembler tadpole = new SuggestionNode.SuggestedAssembler("Tadpole",
            "Tadpole is a fast kmer-based assembler, with additional capabilities of error-correcting and extending reads. (<a href=\"https://jgi.doe.gov/data-and-tools/software-tools/bbtools/bb-tools-user-guide/tadpole-guide/\">Reference</a>)<br/><br/>",
            "com.nordedex.plugins.bbtools.BBToolsPlugin",
            "Tadpole"
    );
    /**
     * Suggested for Sanger reads and for small genomes with complex elements in the assembly tree.
     */
    private static final SuggestionNode.SuggestedAssembler mira = new SuggestionNode.SuggestedAssembler("MIRA",
            "Sequence assembler and sequence mapping for whole genome shotgun and EST / RNASeq sequencing data. (<a href=\"https://citeseerx.ist.psu.edu/document?repid=rep1&type=pdf&doi=57415719380d960c2b458f80d2cdf4c20c105b1b\">Reference</a>)<br/><br/>",
            "com.nordedex.plugins.mira.MiraPlugin",
            "MiraAssembler"
    );

    /**
     * The only suggestion for large short-read genomes and for the speed-first branch.
     */
    private static final SuggestionNode.SuggestedAssembler velvet = new SuggestionNode.SuggestedAssembler("Velvet",
            "Velvet is a tool for de novo assembly based on de Bruijn graphs and it is suitable for short read data with high coverage. The algorithm implemented is capable of de Bruijn graphs manipulation to remove sequencing errors and resolve repeats. (<a href=\"https://pubmed.ncbi.nlm.nih.gov/18349386/\">Reference</a>)<br/><br/>",
            "com.nordedex.plugins.velvet.VelvetPlugin",
            "VelvetAssemblyAlgorithm"
    );

    /**
     * Shares the display name "Geneious" with the assembler entry; it is used only in the mapping
     * tree.
     */
    private static final SuggestionNode.SuggestedAssembler geneiousMapper = new SuggestionNode.SuggestedAssembler("Geneious",
            "The Geneious Mapper is ﬂexible enough to handle data from any type of sequencing machine with reads of any length, including paired-reads and mixtures of reads from different sequencing machines. It’s particularly good for microbial assemblies with the unique capability to produce circular contigs. (<a href=\"https://help.geneious.com/hc/en-us/articles/360044627352-How-do-I-cite-Geneious-or-Geneious-Prime-in-a-paper-\">How do I cite Geneious Prime in a paper?</a>)<br/><br/>",
            "com.nordedex.plugins.fastAssembler.FastAssemblerPlugin",
            "Geneious.reference"
    );
    /**
     * Appears in the RNA-seq branches of the mapping tree, both for short reads and for split long
     * reads.
     */
    private static final SuggestionNode.SuggestedAssembler geneiousRna = new SuggestionNode.SuggestedAssembler("Geneious RNA",
            "Reliable and accurate assembler that can discover introns and fusion genes from paired or unpaired reads. (<a href=\"https://help.geneious.com/hc/en-us/articles/360044627352-How-do-I-cite-Geneious-or-Geneious-Prime-in-a-paper-\">How do I cite Geneious Prime in a paper?</a>)</br></br>",
            "com.nordedex.plugins.fastAssembler.FastAssemblerPlugin",
            "GeneiousRNA.reference"
    );

    /**
     * Appears in six of the ten mapping leaves, including every long-read leaf and the direct RNA
     * leaf.
     */
    private static final SuggestionNode.SuggestedAssembler minimap2 = new SuggestionNode.SuggestedAssembler("Minimap2",
            "A versatile sequence alignment program that aligns DNA or long mRNA sequences against a large reference database. (<a href=\"https://academic.oup.com/bioinformatics/article/37/23/4572/6384570?login=false\">Reference</a>)</br></br>",
            "Minimap2",
            "Minimap2_Nordedex"
    );

    /**
     * Listed in three mapping leaves: complex short-read references, long DNA reads without
     * structural variants, and split RNA long reads.
     */
    private static final SuggestionNode.SuggestedAssembler bbmap = new SuggestionNode.SuggestedAssembler("BBMap",
            "Splice-aware global aligner for DNA and RNA sequencing reads. Capable of handling arbitrarily large genomes with millions of scaffolds. (<a href=\"https://jgi.doe.gov/data-and-tools/software-tools/bbtools/bb-tools-user-guide/bbmap-guide/\">Reference</a>)</br></br>",
            "com.nordedex.plugins.bbmap.BBMapPlugin",
            "BBMap"
    );

    /**
     * Offered only for short DNA reads against a non-complex reference.
     */
    private static final SuggestionNode.SuggestedAssembler bowtie2 = new SuggestionNode.SuggestedAssembler("Bowtie2",
            "An ultrafast and memory-efficient tool for aligning sequencing reads to long reference sequences. (<a href=\"https://www.nature.com/articles/nmeth.1923\">Reference</a>)</br></br>",
            "com.nordedex.plugins.bowtie.BowtiePlugin",
            "bowtie2"
    );

    /**
     * Suggested only in the two short-read cDNA leaves, first when splice junctions are wanted and
     * second otherwise.
     */
    private static final SuggestionNode.SuggestedAssembler star = new SuggestionNode.SuggestedAssembler("STAR",
            "Splice-aware aligner for aligning RNA-seq reads to the reference genome sequences. (<a href=\"https://pubmed.ncbi.nlm.nih.gov/23104886/\">Reference</a>)</br></br>",
            "com.nordedex.plugins.star.StarPlugin",
            "StarRnaSeqAligner"
    );

    /**
     * The two-argument Answer sets both value and label to "Sanger".
     */
    private static final WizardNode.Answer sanger = new WizardNode.Answer("Sanger", "The output from Sanger sequencing is typically a chromatogram (trace file) with lengths up to 800-1,000 bp.");
    private static final WizardNode.Answer shortReads = new WizardNode.Answer("Short Reads", "Short-reads (second generation sequencing) are typically 50-300 bp long. Eg. Illumina.");
    private static final WizardNode.Answer longReads = new WizardNode.Answer("Long Reads", "Long-reads (third generation sequencing) are typically 5,000-30,000 bp. Eg. Oxford Nanopore and PacBio.");
    /**
     * Used only in the assembly tree.
     */
    private static final WizardNode.Answer hybrid = new WizardNode.Answer("Hybrid", "The inherent weaknesses of short-reads (fragmented, issues with repeat regions) and long-reads (error rates) is overcome by using a hybrid of both technologies.");

    /**
     * Each call builds a new tree with ten suggestion leaves. For example, RNA-seq, then cDNA
     * sequencing, then Long Reads, then Yes ends at a leaf suggesting only Minimap2.
     */
    public static WizardNode buildMappingTree() {
        // The null needs a cast because a bare null would match both the String and the Answer
        // constructors.
        return new WizardNode((WizardNode.Answer) null, "Did you perform DNA-seq or RNA-seq?",
                new WizardNode("DNA-seq", "What type of reads are you trying to map?",
                        new SuggestionNode(sanger, geneiousMapper),
                        new WizardNode(shortReads, "Does your reference sequence consist of complex elements such as tandem repeats?",
                                new SuggestionNode(new WizardNode.Answer("Yes", "Complex reference", null), List.of(bbmap, minimap2)),
                                new SuggestionNode(new WizardNode.Answer("No","Not complex reference", null), List.of(geneiousMapper, bowtie2))
                        ),
                        new WizardNode(longReads, "Are you interested in identifying structural variants?",
                                new SuggestionNode(new WizardNode.Answer("Yes", "Identifying structural variants", null), List.of(minimap2, geneiousMapper)),
                                new SuggestionNode(new WizardNode.Answer("No", "Not identifying structural variants", null), List.of(minimap2, geneiousMapper, bbmap))
                        )
                ),
                new WizardNode("RNA-seq", "Did you perform cDNA or Direct RNA sequencing?",
                        new WizardNode("cDNA sequencing", "What type of reads are you trying to map?",
                                new WizardNode(shortReads, "Are you interested in predicting and annotating splice junctions?",
                                        new SuggestionNode(new WizardNode.Answer("Yes", "Predict and annotate splice junctions", null), List.of(star, geneiousRna)),
                                        new SuggestionNode(new WizardNode.Answer("No","Not predicting and annotating splice junctions", null), List.of(geneiousRna, star))
                                ),
                                new WizardNode(longReads, "Are you interested in mapping full-length transcripts?",
                                        new SuggestionNode(new WizardNode.Answer("Yes", "No read splitting", null), minimap2),
                                        new SuggestionNode(new WizardNode.Answer("No", "Reads can be split", null), List.of(minimap2, geneiousRna, bbmap))
                                )
                        ),
                        new SuggestionNode("Direct RNA sequencing", minimap2)
                )
        );
    }


    /**
     * Each call builds a tree with nine suggestion leaves. For example, Short Reads, then Small,
     * then No three times, then Yes ends at the leaf suggesting only Velvet.
     */
    public static WizardNode buildAssemblyTree() {
        return new WizardNode((WizardNode.Answer) null,
            "What type of reads are you trying to assemble?",

            new SuggestionNode(sanger, List.of(geneiousAssembler, mira)),
            new WizardNode(shortReads, "What is the size of your sequenced genome?",
                new WizardNode("Small &lt; 100 Mbp", "Does your genome consist of complex elements such as repeats and/or are you working with ESTs?",
                    new SuggestionNode(new WizardNode.Answer("Yes", "Complex Elements", null), mira),
                    new WizardNode(new WizardNode.Answer("No", "Simple Elements", null), "Are you working with metagenomic and/or RNA dataset?",
                            new SuggestionNode(new WizardNode.Answer("Yes", "Metagenomic/RNA data", null), List.of(geneiousAssembler, spades)),
                            new WizardNode(new WizardNode.Answer("No", "Not Metagenomic/RNA data", null), "Do you expect your coverage to be low or biased?",
                                    new SuggestionNode(new WizardNode.Answer("Yes", "Low/Biased coverage", null), List.of(geneiousAssembler, spades)),
                                    new WizardNode(new WizardNode.Answer("No", "Not Low/Biased coverage", null), "Is speed more important to you than sensitivity?",
                                            new SuggestionNode(new WizardNode.Answer("Yes", "Fast", null), List.of(velvet)),
                                            new SuggestionNode(new WizardNode.Answer("No", "Sensitive", null), List.of(geneiousAssembler, spades))
                                    )
                            )
                    )
                ),
                new SuggestionNode("Large > 100 Mbp", velvet)
            ),
            new SuggestionNode(longReads, List.of(flye, geneiousAssembler)),
            new SuggestionNode(hybrid, List.of(spades))
        );
    }

}
