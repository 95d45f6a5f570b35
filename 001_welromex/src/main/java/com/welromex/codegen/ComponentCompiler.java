/*
 * Generates Java that extracts one named component from an atomic value by calling getComponent
 * with the matching Component constant.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Component;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * ComponentCompiler generates code for the 'component' function.
 */

public class ComponentCompiler extends SingletonExpressionCompiler {

    public ComponentCompiler() {
    }

    public String compileToItem(CompilerService compiler, Expression exp) {
        Component call = (Component)exp;
        Expression operand = call.getArguments()[0];
        // The constant's name, appended to "Component." so that the generated code refers to the
        // constant directly.
        String part = call.getRequiredComponentAsString();
        String p0 = compiler.compileToItem(operand);
        int c = compiler.getUniqueNumber();
        String variable = "part" + c;
        String expr = compiler.cast(p0, AtomicValue.class) + ".getComponent(Component." + part + ')';
        // When the operand may be empty, the variable starts as null and is assigned only for a
        // non-null item, so empty input gives an empty result. Otherwise it is initialized in its
        // declaration.
        if (Cardinality.allowsZero(operand.getCardinality())) {
            compiler.declare(AtomicValue.class, variable, "null", false);
            compiler.emit("if (" + p0 + " != null) {");
            compiler.assign(variable, expr);
            compiler.emit("}");
        } else {
            compiler.declare(AtomicValue.class, variable, expr, true);
        }
        return variable;
    }
}
