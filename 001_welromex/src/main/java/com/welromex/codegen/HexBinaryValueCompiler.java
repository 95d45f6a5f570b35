/*
 * Turns a hexBinary constant into a Java expression that rebuilds it at run time from its string
 * form and its compiled type label.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.HexBinaryValue;

public class HexBinaryValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue val, CompilerService compiler) {
        AtomicType type = ((HexBinaryValue)val).getTypeLabel();
        return "new HexBinaryValue(\"" + val.getStringValue()
                + "\", " + compiler.compileItemType(type) + ")";
    }

}
