/*
 * Keeps one process-wide ordered list of step classes and a cursor into it. next hands the classes
 * out in order, and setCurrentIndex moves the cursor just past a given class.
 */
package com.wellalin.dynamometer.wizard;

import java.util.ArrayList;
import java.util.List;

public class SetupWizardStepsChain {

    /**
     * Static state, shared by every caller until newChain replaces it.
     */
    private static int currentStepIndex;
    private static List<Class<? extends SetupWizardStep>> steps;

    static {
        steps = new ArrayList<>();
    }

    /**
     * Appends without touching the cursor, so steps added after some next calls are still handed
     * out later.
     */
    public static void addStep(Class<? extends SetupWizardStep> currentStepClass) {
        steps.add(currentStepClass);
    }

    public static void newChain() {
        currentStepIndex = 0;
        steps = new ArrayList<>();
    }

    public static Class<? extends SetupWizardStep> next() {
        if (currentStepIndex < steps.size()) {
            // Post-increment returns the current step and then advances; once the list is used up,
            // each call returns null.
            return steps.get(currentStepIndex++);
        }
        return null;
    }

    /**
     * With steps [A, B, C], passing B sets the cursor to 2, so next returns C; a class not in the
     * list leaves the cursor unchanged.
     */
    public static void setCurrentIndex(final Class<? extends SetupWizardStep> currentStepClass) {
        final int newIndex = steps.indexOf(currentStepClass);
        if (newIndex != -1) {
            currentStepIndex = newIndex + 1;
        }
    }
}
