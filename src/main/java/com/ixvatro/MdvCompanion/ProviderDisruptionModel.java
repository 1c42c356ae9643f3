/*
 * Mutable holder pairing a provider name with the number of its concerned lines.
 */
package com.ixvatro.MdvCompanion;

public class ProviderDisruptionModel {

    private String provider;
    private int amountOfConcernedLines;

    /**
     * The count starts at zero, while provider stays null until set.
     */
    public ProviderDisruptionModel() {
        amountOfConcernedLines = 0;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public int getAmountOfConcernedLines() {
        return amountOfConcernedLines;
    }

    public void setAmountOfConcernedLines(int amountOfConcernedLines) {
        this.amountOfConcernedLines = amountOfConcernedLines;
    }
}
