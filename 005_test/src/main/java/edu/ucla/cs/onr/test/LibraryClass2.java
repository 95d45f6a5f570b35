/*
 * Holds one method that raises a local counter to one and changes no other state.
 */
package edu.ucla.cs.onr.test;

public class LibraryClass2 {
    public void methodInAnotherClass() {
        int i = 0;
        i++;
    }
}
