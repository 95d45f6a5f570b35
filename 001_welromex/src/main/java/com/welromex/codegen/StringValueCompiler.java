/*
 * Compiles string constants known at compile time into Java. Effective boolean values become
 * constant true or false, char sequences become escaped Java literals, and full values become
 * calls that rebuild a StringValue.
 */
package com.welromex.codegen;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class StringValueCompiler extends ValueCompiler {


    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction destination) {
        // The boolean is fixed at compile time: a zero-length string gives false, and any other
        // string gives true.
        compiler.emit(destination.output(compiler, (((StringValue)value).isZeroLength() ? "false" : "true")));
        return destination.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, AtomicValue value) {
        return CompilerService.javaEscape(((StringValue)value).getStringValue());
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        if (value.getTypeLabel().equals(BuiltInAtomicType.STRING)) {
            return "StringValue.makeStringValue(" +
                    CompilerService.javaEscape(((StringValue)value).getStringValue()) + ")";
        } else {
            // Values typed as a subtype of xs:string are rebuilt with makeRestrictedString and the
            // compiled type, so the type label is kept.
            return "(StringValue)StringValue.makeRestrictedString(" +
                    CompilerService.javaEscape(((StringValue)value).getStringValue()) + ", (AtomicType)" +
                    compiler.compileItemType(value.getTypeLabel()) + ", null)";
        }
    }
}
