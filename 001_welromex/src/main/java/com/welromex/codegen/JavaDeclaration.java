package com.welromex.codegen;

/**
 * A ReturnAction that declares a new local variable initialized to the value
 */

public class JavaDeclaration extends ReturnAction {

    public JavaDeclaration(Class type, String variableName) {
        super(type, variableName);
    }

    public String output(CompilerService compiler, String valueExpr) {
        // The statement both declares and initializes the variable, so it may be emitted only once
        // for a given name in a scope.
        return compiler.generateLocalVariableDeclaration(type, variableName, valueExpr, false);
    }
}
