/*
 * Turns an xs:base64Binary constant into a Java constructor expression that rebuilds the value
 * from its string form and its compiled type label.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;

public class Base64BinaryValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        Base64BinaryValue btv = (Base64BinaryValue)value;
        AtomicType type = btv.getTypeLabel();
        return "new Base64BinaryValue(\"" + value.getStringValue() + "\", " +
                compiler.compileItemType(type) + ")";
    }
}
