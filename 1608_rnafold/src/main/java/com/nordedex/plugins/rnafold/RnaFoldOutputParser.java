/*
 * Parses the folding program's text output as it arrives, pulling the minimum free energy,
 * ensemble energy, MFE frequency and either ensemble diversity or deltaG into nullable fields,
 * while stderr chunks are collected separately. Each stdoutWritten call checks one chunk for
 * markers, and values found earlier persist across calls. The complete flag is set after the MFE
 * energy line outside ensemble mode, or after the frequency line in ensemble mode, so callers
 * should check isComplete before trusting the getters.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.utilities.Execution;

import unnamed.ErrorLog;

public class RnaFoldOutputParser extends Execution.OutputListener {
    /**
     * Stays false until the last line expected for the current mode has been seen.
     */
    Boolean complete = false;
    Boolean ensembleMode;
    Boolean withDeltaG;

    Double mfeEnergy = null;
    Double ensembleEnergy = null;
    Double mfeFrequency = null;
    Double ensembleDiversity = null;
    Double deltaG = null;

    private StringBuffer stderrText = new StringBuffer();

    public RnaFoldOutputParser(Boolean ensembleMode, Boolean withDeltaG) {
        this.ensembleMode = ensembleMode;
        this.withDeltaG = withDeltaG;
    }

    public void stderrWritten(String text) {
        // The separator goes only between chunks, so the joined text never starts with a newline.
        if(stderrText.length() != 0) {
            this.stderrText.append("\n");
        }
        this.stderrText.append(text);
    }

    public void stdoutWritten(String text) {

        //  .((((.(((((((((.((((..((((((...((((((((((((.(((((((
        //  .........)))))))).)))))).....)).))))))))))).........
        //  ((((((((((((........))))..)))))))))))))....((((((((
        //  ((((((((.........))).))).)))....))))))).....)))))))
        //  ((((((.)))))).........))))) .(((((((.((((((....))))).))))))).
        //  -17.30 (-16.30)

        if(text.contains("(-") || text.contains("( ")) {
                // Takes everything from the first space, e.g. " (-16.30)", and strips the space,
                // the parenthesis and the closing character, giving "-16.30".
                String numberPart = text.substring(text.indexOf(" "));
            mfeEnergy = parseNumber(numberPart.substring(2, numberPart.length()-1));

            if (!ensembleMode) {
                complete = true;
            }
        }

        // hard to line up the ensemble energy with the structure and mfe energy, so assume it is available but it might not be
        //  [-17.30]
        if(text.contains("[")) {
            // Same trimming as the MFE line: " [-17.30]" becomes "-17.30".
            String numberPart = text.substring(text.indexOf(" "));
            ensembleEnergy = parseNumber(numberPart.substring(2, numberPart.length()-1));
        }

        //  frequency of mfe structure in ensemble 0.002712; ensemble diversity 4.29
        //  frequency of mfe structure in ensemble 0.4591 ; ensemble diversity 4.68
        //  frequency of mfe structure in ensemble 0.600895; ensemble defect 0.00
        if(text.contains("frequency of mfe")) {
            // Drops the fixed-width prefix, so "0.002712; ensemble diversity 4.29" splits into
            // four tokens with the diversity in parts[3].
            String[] parts = text.substring(40).split("\\s+");

            // A semicolon attached directly to the number would break parseDouble, so it is cut
            // off first.
            if(parts[0].endsWith(";")) {
                mfeFrequency = parseNumber(parts[0].substring(0, parts[0].length()-1));
            } else {
                mfeFrequency = parseNumber(parts[0]);
            }

            // frequency of mfe structure in ensemble is a fraction, convert to %
            mfeFrequency *= 100;

            if(!withDeltaG) {
                ensembleDiversity = parseNumber(parts[3]);
            }
            else {
                // In deltaG mode, the value is whatever follows the first "=" sign.
                String[] parts1 = text.substring(40).split("=");
                try {
                    deltaG = parseNumber(parts1[1]);
                } catch (NumberFormatException e) {
                    // A bad deltaG is logged and left null rather than aborting the parse.
                    ErrorLog.d("Could not parse deltaG: " + e.getMessage());
                    deltaG = null;
                }
            }

            if(ensembleMode) {
                complete = true;
            }
        }
    }

    /**
     * Maps textual NaN and infinity forms, including "1.#" variants, to Double constants before
     * falling back to parseDouble, and rethrows failures with the offending text.
     */
    private Double parseNumber(String value) {
        String cleanValue = value.trim().toLowerCase();
        if(cleanValue.contains("nan")) {
            return Double.NaN;
        }
        if(cleanValue.contains("inf")) {
            if(cleanValue.startsWith("-")) {
                return Double.NEGATIVE_INFINITY;
            }
            else {
                return Double.POSITIVE_INFINITY;
            }
        }
        if(cleanValue.contains("1.#")) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(cleanValue);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Don't know what number " + cleanValue + " is supposed to be." + e.getMessage());
        }
    }

    Boolean isComplete() {
        return complete;
    }

    Double getMfeEnergy() {
        return mfeEnergy;
    }

    Double getEnsembleEnergy() {
        return ensembleEnergy;
    }

    Double getMfeFrequency() {
        return mfeFrequency;
    }

    Double getEnsembleDiversity() {
        return ensembleDiversity;
    }

    Double getDeltaG() {
        return deltaG;
    }

    public String getStderrText() {
        return stderrText.toString();
    }
}
