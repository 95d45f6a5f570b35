/*
 * Emits Java constants for 64-bit integer values, choosing how to construct them by the value's
 * type label.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.Value;

/**
 * Code compiler for a Int64Value value
 */
public class Int64ValueCompiler extends ValueCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compilerService, Value value, ReturnAction action) {
        Int64Value aval = (Int64Value)value;
        // The effective boolean value is fixed at compile time: zero gives false and any other
        // value gives true.
        compilerService.emit(action.output(compilerService,
                aval.compareTo(0L) == 0 ? "false" : "true"));
        return action.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compilerService) {
        Int64Value iv = (Int64Value)value;
        AtomicType type = iv.getTypeLabel();
        // The L suffix makes the printed value a Java long literal, so 42 as xs:integer gives new
        // Int64Value(42L); any other type label is rebuilt with makeDerived and the compiled type.
        if (type.equals(BuiltInAtomicType.INTEGER)) {
            return "new Int64Value(" + iv.toString() +"L)";
        } else {
            String typeExpression = compilerService.compileItemType(type);
            return "Int64Value.makeDerived(" + iv.toString() +"L, (AtomicType)" + typeExpression + ")";
        }

    }

    public Class getJavaClass() {
        return Int64Value.class;
    }

}
