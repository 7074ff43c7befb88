// Stand-in: replaces Step of the material-stepper library (com.stepstone.stepper), which no registry
// reached here serves. Only the members the app's code implements.
package com.stepstone.stepper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One page of a stepper.
 */
public interface Step {

    /** Returns null if the step may be left, otherwise the error that stops it. */
    @Nullable
    VerificationError verifyStep();

    /** Called when the step becomes the shown one. */
    void onSelected();

    /** Called with the error verifyStep returned. */
    void onError(@NonNull VerificationError error);
}
