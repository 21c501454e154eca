/*
 * Collects the output of a folding run: stderr text is gathered line by line, and stdout lines are
 * scanned for the MFE energy, ensemble energy, MFE frequency and either ensemble diversity or
 * deltaG. Values not yet seen stay null, and stdoutWritten sets finished once the line it treats
 * as last has been parsed.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.utilities.Execution;

/**
 * RnaFoldOutputListener extracts the piece of information we want from the STDOUT and STDERR of
 * RNAfold/RNAalifold
 *
 */
public class RnaFoldOutputListener extends Execution.OutputListener{

    /**
     * Set by stdoutWritten, on the energy line when mfeOnly is false and on the frequency line
     * when it is true.
     */
    Boolean finished = false;
    Boolean mfeOnly;
    Boolean parseDeltaG;
    Double mfeEnergy = null, ensembleEnergy = null, mfeFrequency = null, ensembleDiversity = null, deltaG = null;

    private StringBuffer stderr = new StringBuffer(); // The information printed from RNAfold/alifold to stderr



    public RnaFoldOutputListener(Boolean mfeOnly, Boolean parseDeltaG){
        this.mfeOnly = mfeOnly;
        this.parseDeltaG = parseDeltaG;
    }



    @Override
    /**
     * store anything printed to stderr
     */
    public void stderrWritten(String output){
        // Joins the pieces with newlines, with no leading newline before the first one.
        if (stderr.length() != 0){
            stderr.append("\n");
        }
        stderr.append(output);
    }

    @Override
    /**
     * pull information out of the stdout
     */
    public void stdoutWritten(String output){
        String s;
        // Takes the text from the first space and drops its first two characters and its last, so
        // a line ending in " (-1.20)" gives "-1.20".
        if (output.contains("(-") || output.contains("( ")){
            s = output.substring(output.indexOf(" "));
            mfeEnergy = parseNumber(s.substring(2, s.length()-1));
            if (!mfeOnly){
                finished = true;
            }
        }
        if (output.contains("[")){
            // Trims the same way, so a line ending in " [-2.30]" gives "-2.30".
            s = output.substring(output.indexOf(" "));
            ensembleEnergy = parseNumber(s.substring(2, s.length()-1));
        }
        if (output.contains("frequency of mfe")){
            // Skips a fixed 40-character prefix; the first token may end in ";", and the fraction
            // becomes a percent, for example 0.25 becomes 25.
            String subString[] = output.substring(40).split("\\s+");
            if (subString[0].endsWith(";")){
                mfeFrequency = parseNumber(subString[0].substring(0, subString[0].length() - 1));
            } else {
                mfeFrequency = parseNumber(subString[0]);
            }
            mfeFrequency = mfeFrequency * 100;

            if (!parseDeltaG){
                // The fourth whitespace token after the prefix is read as the diversity.
                ensembleDiversity = parseNumber(subString[3]);
            } else {
                // deltaG is the text after the first "=", and a parse failure leaves it null
                // instead of throwing.
                subString = output.substring(40).split("=");
                try{
                    deltaG = parseNumber(subString[1]);
                } catch (java.lang.NumberFormatException e){
                    b.e("Could not parse deltaG: "+e.getMessage());
                    deltaG = null;
                }
            }
            if (mfeOnly){
                finished = true;
            }
        }
    }

    private Double parseNumber(String s) {
        // Matches "nan", "inf" with an optional minus sign, and "1.#" forms before plain parsing,
        // and reports any other unparseable text in the exception.
        s = s.trim().toLowerCase();
        if(s.contains("nan")) {
            return Double.NaN;
        } else if(s.contains("inf")) {
            if(s.startsWith("-")) {
                return Double.NEGATIVE_INFINITY;
            } else {
                return Double.POSITIVE_INFINITY;
            }
        } else if(s.contains("1.#")) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(s);
        } catch(NumberFormatException e) {
            throw new NumberFormatException("Don't know what number " + s + " is supposed to be."+ e.getMessage());
        }
    }

    Boolean isFinished(){
       return finished;
    }

    Double getMfeEnergy(){ return mfeEnergy;}
    Double getEnsembleEnergy(){ return ensembleEnergy;}
    Double getMfeFrequency(){ return mfeFrequency;}
    Double getEnsembleDiversity(){ return ensembleDiversity;}
    Double getDeltaG(){ return deltaG;}
    public String getStderr(){ return stderr.toString();}



}
