package com.welromex.codegen;

/**
 * A ReturnAction that assigns the value to a variable already declared
 */

public class JavaAssignment extends ReturnAction {

    public JavaAssignment(Class type, String variableName) {
        super(type, variableName);
    }

    public String output(CompilerService compiler, String valueExpr) {
        // The variable must already be declared in scope; this statement only assigns to it.
        return variableName + " = " + valueExpr + ";";
    }
}
