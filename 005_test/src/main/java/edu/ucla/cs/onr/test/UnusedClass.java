/*
 * Provides one method that raises a local counter from zero to two, then discards it.
 */
package edu.ucla.cs.onr.test;

public class UnusedClass {
    public void unusedMethod() {
        int i = 0;
        i++;
        i++;
    }
}
