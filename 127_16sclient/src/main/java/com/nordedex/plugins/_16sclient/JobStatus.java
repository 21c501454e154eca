/*
 * Carries a job's status string, progress value and human-readable message as a JSON bean that
 * Jackson fills through the empty constructor and setters and writes through the annotated
 * getters. Unlike ErrorInformation, it has no annotation to skip unknown JSON keys.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JobStatus implements DontObfuscateMethodNames {

    private String status;
    /**
     * No range is enforced; setProgress stores any double it is given.
     */
    private double progress;
    private String humanReadableMessage;

    @SuppressWarnings("unused") //for jackson
    public JobStatus(){
        //used by Jackson
    }

    public JobStatus(String status, double progress, String humanReadableMessage) {
        this.status = status;
        this.progress = progress;
        this.humanReadableMessage = humanReadableMessage;
    }

    @JsonProperty
    public String getStatus() {
        return status;
    }

    @JsonProperty
    public double getProgress() {
        return progress;
    }

    @JsonProperty
    public String getHumanReadableMessage() {
        return humanReadableMessage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setHumanReadableMessage(String humanReadableMessage) {
        this.humanReadableMessage = humanReadableMessage;
    }
}
