package com.talvirio.sdk.ads.configration;

public class ConfigCheckHelper {

    /**
     * True when the class can be loaded. Checks silently: a missing class gives false instead of
     * an exception or error.
     */
    public static boolean slienceCheckIfPackageClassExist(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
