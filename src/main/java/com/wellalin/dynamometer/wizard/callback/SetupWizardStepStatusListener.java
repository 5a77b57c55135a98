/*
 * Callback through which a step reports which step class has finished.
 */
package com.wellalin.dynamometer.wizard.callback;

import com.wellalin.dynamometer.wizard.SetupWizardStep;

public interface SetupWizardStepStatusListener {
    void onFinished(final Class<? extends SetupWizardStep> stepClazz);
}
