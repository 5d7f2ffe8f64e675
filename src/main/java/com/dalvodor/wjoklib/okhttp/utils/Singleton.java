/*
 * Lazily builds one shared Singleton object the first time getInstance is called, then returns
 * that same object afterwards.
 */
package com.dalvodor.wjoklib.okhttp.utils;

public class Singleton {
    private static Singleton instance = null;
    private static synchronized void init() {
        // Rechecked under the class lock so two threads that both saw null here create only one
        // object.
        if (instance == null) {
            instance = new Singleton();
        }
    }
    public static final Singleton getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }
}
