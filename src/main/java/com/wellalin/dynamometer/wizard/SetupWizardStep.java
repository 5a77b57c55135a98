/*
 * Abstract fragment type for wizard steps; each subclass implements show, which receives the
 * MainActivity and a listener for reporting status.
 */
package com.wellalin.dynamometer.wizard;

import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.fragment.BaseFragment;
import com.wellalin.dynamometer.wizard.callback.SetupWizardStepStatusListener;

public abstract class SetupWizardStep extends BaseFragment {
    public abstract void show(final MainActivity activity, final SetupWizardStepStatusListener setupWizardStepStatusListener);
}
