package com.motorola.demomode;

public class BearScript {
    private static volatile BearScript sBear = null;

    public static void launchBear(String script) {
    }

    public static BearScript getBear() {
        return sBear;
    }

    public static void stopBear() {
    }
}
