/*
 * Generates code for xs:boolean constants: the effective boolean value is known at compile time
 * and output as a literal, and the Java expression form reuses the shared constants where the type
 * allows.
 */
package com.welromex.codegen;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Value;

public class BooleanValueCompiler extends ValueCompiler {

    public BooleanValueCompiler() {
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction action) {
        compiler.emit(action.output(compiler, (((BooleanValue)value).getBooleanValue() ? "true" : "false")));
        return action.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        BooleanValue bval = (BooleanValue)value;
        // Only values labelled exactly xs:boolean map to BooleanValue.TRUE or BooleanValue.FALSE;
        // a subtype label is compiled and passed to a new BooleanValue so the label is kept.
        if (bval.getTypeLabel().equals(BuiltInAtomicType.BOOLEAN)) {
            return bval.getBooleanValue() ? "BooleanValue.TRUE" : "BooleanValue.FALSE";
        } else {
            // handle subtypes of xs:boolean
            String typeVar = compiler.compileItemType(bval.getTypeLabel());
            return "new BooleanValue(" + (bval.getBooleanValue() ? "true" : "false") + ", " + typeVar + ")";
        }
    }
}
