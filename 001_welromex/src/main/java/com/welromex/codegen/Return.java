package com.welromex.codegen;

/**
 * A ReturnAction that returns the value from the generated method
 */

public class Return extends ReturnAction {

    public Return(Class type, String variableName) {
        super(type, variableName);
    }

    public String output(CompilerService compiler, String valueExpr) {
        // Ends the generated method, so code emitted after this statement in the same block would
        // not compile as reachable Java.
        return "return " + valueExpr + ";";
    }
}
