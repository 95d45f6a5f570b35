/*
 * Generates Java source that computes fn:number() of its single argument as a DoubleValue held in
 * a fresh variable, and returns that variable's name to the caller. The argument is compiled
 * first, and the static primitive type of the argument picks the conversion code that is emitted.
 * When the argument may be empty, the conversion sits inside a null check whose empty branch gives
 * NaN.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NumberFn;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;

/**
 * Compiler for the built-in function fn:number()
 */
public class NumberFnCompiler extends SingletonExpressionCompiler {

    /**
     * Compile an XPath expression to an item (an atomic value).
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        // The cast throws ClassCastException while code is being generated if any other expression
        // is passed in, and only the first argument is read.
        NumberFn fn = (NumberFn)expr;
        Expression arg = fn.getArguments()[0];
        String argName = compiler.compileToItem(arg);
        // The unique number keeps the name distinct from other generated variables; for example, a
        // counter value of 7 gives nr7.
        String out = "nr" + compiler.getUniqueNumber();
        compiler.declare(DoubleValue.class, out, null, false);
        boolean shouldClose = false;
        // An argument that may be empty compiles to a variable that can be null, so the conversion
        // goes in the else branch, and shouldClose records that this brace must be closed at the
        // end.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            compiler.emit("if (" + argName + " == null) {");
            compiler.emit(out + " = DoubleValue.NaN;");
            compiler.emit("} else {");
            shouldClose = true;
        }
        // The branch is picked from the static type at generation time. An argument typed
        // xs:boolean gets only the ternary below, with no runtime type test.
        ItemType type = arg.getItemType(compiler.getTypeHierarchy());
        int argType = type.getPrimitiveType();
        if (argType == StandardNames.XS_BOOLEAN) {
            // boolean: true gives 1, false gives 0
            compiler.emit(out + " = new DoubleValue(" +
                    compiler.cast(argName, BooleanValue.class) + ".getBooleanValue() ? 1.0e0 : 0.0e0);");
        } else if (argType == StandardNames.XS_DECIMAL) {
            compiler.emit(out + " = (DoubleValue)" +
                                    compiler.cast(argName, AtomicValue.class) +
                                    ".convert(BuiltInAtomicType.DOUBLE, " +
                                    compiler.getContextVariableName() +
                                    ");");
        } else if (argType == StandardNames.XS_FLOAT ||
                                argType == StandardNames.XS_INTEGER ||
                                argType == StandardNames.XS_NUMERIC) {
            compiler.emit(out + " = (DoubleValue)" +
                                    compiler.cast(argName, AtomicValue.class) +
                                    ".convert(BuiltInAtomicType.DOUBLE, " +
                                    compiler.getContextVariableName() +
                                    ");");
        } else if (argType == StandardNames.XS_STRING ||
                argType == StandardNames.XS_UNTYPED_ATOMIC) {
            // A string or untypedAtomic value is parsed from its string value, and a
            // NumberFormatException gives NaN rather than an error, so an unparsable string yields
            // NaN.
            compiler.emit("try {");
            compiler.emit(out + " = new DoubleValue(Value.stringToNumber(" +
                                    argName + ".getStringValueCS()));");
            compiler.emit("} catch (NumberFormatException e) {");
            compiler.emit(out + " = DoubleValue.NaN;");
            compiler.emit("}");
        } else {
            // Any other primitive type is left to NumberFn.convert at run time.
            compiler.emit(out + " = NumberFn.convert(" +
                                    compiler.cast(argName, AtomicValue.class) +
                                    ");");
        }
        if (shouldClose) {
            compiler.emit("}");
        }
        return out;
    }

}
