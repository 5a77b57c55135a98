/*
 * Holds app-wide state for the BLE connection: a connected flag, an isInIsom flag, a rest value,
 * collected reward points and a stored context. initialize must be called before getInstance,
 * which creates the one instance lazily. Most flags and the point list are static, so every caller
 * shares the same values whether or not it goes through getInstance.
 */
package com.wellalin.dynamometer.ble;

import android.content.Context;

import java.util.ArrayList;

public class Singleton {
    private static volatile Singleton instance = null;
    private static Context context = null;

    public static Context appHome = null;

    private int homeRest = 0;

    public static ArrayList<Integer> rewardPoints = new ArrayList<>();

    public static boolean isBLE = false;

    private static boolean isInIsom = false;

    private Singleton() {
    }

    public void setContext(Context context) {
        // Writes the public static appHome, not the private context that getInstance checks, so
        // calling this does not take the place of initialize.
        Singleton.appHome = context;
    }

    public void changeConnectionState(boolean isConnected) {
        isBLE = isConnected;
    }

    public boolean isBLEInIsom() {
        return isInIsom;
    }

    public void setBleInIsom(boolean inIsom) {
        isInIsom = inIsom;
    }

    public boolean isBLEDeviceConnected() {
        return isBLE;
    }

    public void setRest(int r) {
        this.homeRest = r;
    }

    public int getRest() {
        return this.homeRest;
    }

    public static void initialize(Context c) {
        context = c;
    }

    public void setPoint(int p) {
        rewardPoints.add(p);
    }

    /**
     * Synchronized so two threads can't both see null and create separate instances.
     */
    public static synchronized Singleton getInstance() {
        if (context == null) {
            throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
        }
        if (instance == null)
            instance = new Singleton();
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

}
