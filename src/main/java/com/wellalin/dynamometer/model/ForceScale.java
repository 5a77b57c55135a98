package com.wellalin.dynamometer.model;

public enum ForceScale {

    LINEAR("Linear"),
    LOGARITHMIC("Logarithmic"),
    EXPONENTIAL("Exponential");

    private String forceScaleName;

    ForceScale(String forceScaleName) {
        this.forceScaleName = forceScaleName;
    }

    public String getForceScaleName() {
        return forceScaleName;
    }

    public void setForceScaleName(String forceScaleName) {
        this.forceScaleName = forceScaleName;
    }

    /**
     * Scales a raw reading down by a factor of a thousand or more. forceScale must not be null,
     * because a switch on a null enum throws.
     */
    public static double convertToUnit(ForceScale forceScale, int valueToConvert) {
        double convertedForceInNewtons;

        switch (forceScale) {
            // 2000 squares to 4,000,000, which divided by 1E6 gives 4.0.
            case EXPONENTIAL:
                //convert current value to Newtons
                convertedForceInNewtons = Math.pow(valueToConvert, 2);

                //then divide by 1E6 a.k.a 1,000,000
                convertedForceInNewtons = convertedForceInNewtons / 1E6;
                break;
            // 2000 divided by 1000 gives 2.0.
            case LINEAR:
                //convert current value to Newtons
                convertedForceInNewtons = (double) valueToConvert;

                //then divide by 1000
                convertedForceInNewtons = convertedForceInNewtons / 1000;
                break;
            // 1000 times 1024 is 1,024,000; its square root is about 1011.9, which divided by 1000
            // gives about 1.012.
            case LOGARITHMIC:
            default:
                //convert current value to Newtons
                convertedForceInNewtons = Math.sqrt(valueToConvert * 1024);

                //then divide by 1000
                convertedForceInNewtons = convertedForceInNewtons / 1000;
                break;
        }

        //return new converted value to Newtons
        return convertedForceInNewtons;
    }

    public static ForceScale getDefault() {
        return LINEAR;
    }
}
