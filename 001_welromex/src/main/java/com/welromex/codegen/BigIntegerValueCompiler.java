/*
 * Generates code for BigIntegerValue constants, both as a Java constructor expression and as an
 * effective boolean value fixed at compile time.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.Value;

/**
* Handler for BigIntegerValues. These hold an xs:integer value.
 */

public class BigIntegerValueCompiler extends ValueCompiler {

    public BigIntegerValueCompiler() {
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction action) {
        BigIntegerValue iv = (BigIntegerValue)value;
        // The effective boolean value is decided now rather than in the generated code: zero
        // outputs false, and any other value, for example -3, outputs true.
        compiler.emit(action.output(compiler, (iv.compareTo((long)0) == 0 ? "false" : "true")));
        return action.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        BigIntegerValue source = (BigIntegerValue)value;
        AtomicType type = source.getTypeLabel();
        // A value labelled plain xs:integer uses the one-argument constructor, while a subtype
        // label is compiled to a variable and passed in so the rebuilt value keeps its type.
        if (type.equals(BuiltInAtomicType.INTEGER)) {
            return "new BigIntegerValue(new java.math.BigInteger(\"" + source.toString() + "\"))";
        } else {
            String typeVar = compiler.compileItemType(type);
            return "new BigIntegerValue(new java.math.BigInteger(\"" + source.toString() + "\"), " + typeVar + ")";

        }
    }

}
