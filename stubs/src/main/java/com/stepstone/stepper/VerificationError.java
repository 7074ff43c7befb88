// Stand-in: replaces VerificationError of the material-stepper library (com.stepstone.stepper),
// which no registry reached here serves. It only holds the message, as the app's code needs.
package com.stepstone.stepper;

public class VerificationError {

    private final String errorMessage;

    public VerificationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
