/*
 * Carries an error message and whether the user caused the error, as a JSON bean that Jackson
 * fills through the empty constructor and setters.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorInformation implements DontObfuscateMethodNames {
    private String message;
    private boolean isUserAtFault;

    public ErrorInformation(){
        //for Jackson
    }

    public ErrorInformation(String message, boolean isUserAtFault){
        this.message = message;
        this.isUserAtFault = isUserAtFault;
    }

    @JsonProperty
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The getter name gives the JSON key isUserAtFault, which setIsUserAtFault also matches.
     */
    @JsonProperty
    public boolean getIsUserAtFault() {
        return isUserAtFault;
    }

    public void setIsUserAtFault(boolean userAtFault) {
        isUserAtFault = userAtFault;
    }
}
