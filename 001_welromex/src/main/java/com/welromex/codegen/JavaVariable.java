package com.welromex.codegen;

/**
 * A Java variable declared in the generated code
 */

public class JavaVariable {

    /**
     * Plain public fields with no checks. Unset ones stay null or false.
     */
    public String name;
    public String declaredType;
    public Class declaredClass;
    public String body;
    public boolean isStatic;
    public boolean isFinal;
}
