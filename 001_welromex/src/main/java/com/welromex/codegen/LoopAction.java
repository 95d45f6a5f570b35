package com.welromex.codegen;

/**
 * The action performed for each item when an expression is compiled as a loop
 */

public interface LoopAction {

    /**
     * Generate the code executed for each item
     *
     * @param compiler the CompilerService
     * @param item the name of the Java variable holding the current item
     */

    public void compileAction(CompilerService compiler, String item);
}
