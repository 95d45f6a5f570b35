package com.welromex.codegen;

/**
 * A ReturnAction says what the generated code does with the value of a boolean expression:
 * declare a variable holding it, assign it to a variable, or return it.
 */

public abstract class ReturnAction {

    /**
     * type is the Java class of the value; JavaDeclaration uses it to declare the variable.
     */
    protected Class type;
    protected String variableName;

    protected ReturnAction(Class type, String variableName) {
        this.type = type;
        this.variableName = variableName;
    }

    /**
     * Get the name of the Java variable that holds the value
     */

    public String getVariableName() {
        // Return never writes this variable. The name is only meaningful for a declaration or an
        // assignment.
        return variableName;
    }

    /**
     * Make the Java statement that applies this action to a value
     *
     * @param compiler the CompilerService
     * @param valueExpr a Java expression giving the value
     * @return the Java statement, to be passed to compiler.emit()
     */

    public abstract String output(CompilerService compiler, String valueExpr);
}
