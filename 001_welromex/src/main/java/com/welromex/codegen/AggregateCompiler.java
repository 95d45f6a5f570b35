/*
 * Generates Java source for sum, avg and count, choosing the code from the aggregate's opcode and
 * returning the name of the generated result variable. Sum and avg pass a compiled iterator to
 * Aggregate's static helpers. Count uses the cheapest form the argument allows: the length of a
 * variable already holding a Value, a null test for a singleton, or an emitted counting loop. Any
 * other opcode throws UnsupportedOperationException at compile time.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.functions.Aggregate;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.Value;

/**
 * Code generator for aggregate functions
 */

public class AggregateCompiler extends SingletonExpressionCompiler {

    public String compileToItem(final CompilerService compiler, Expression exp) {
        Aggregate f = (Aggregate)exp;
        Expression[] args = f.getArguments();
        int operation = f.getDetails().opcode;
        int n = compiler.getUniqueNumber();
        String var = "agg" + n;
        String context = compiler.getContextVariableName();
        switch (operation) {
            case Aggregate.SUM: { // sum
                String arg = compiler.compileToIterator(args[0]);
                boolean exists = Cardinality.allowsZero(args[0].getCardinality());
                compiler.declare(AtomicValue.class, var,
                        "Aggregate.total(" + arg + ", " + context + ", null)", !exists);
                // When the argument may be empty, the generated code tests the total for null and
                // assigns a fallback: the second argument if given, otherwise integer zero.
                if (exists) {
                    compiler.emit("if (" + var + " == null) {");
                    if (args.length == 2) {
                        // The fallback item is cast to AtomicValue to fit the variable's declared
                        // type.
                        compiler.assign(var, compiler.cast(compiler.compileToItem(args[1]),  AtomicValue.class));
                    } else {
                        compiler.assign(var, "IntegerValue.ZERO");
                    }
                    compiler.emit("}");
                }
                break;
            }
            case Aggregate.AVG: { // avg
                String arg = compiler.compileToIterator(args[0]);
                compiler.declare(AtomicValue.class, var,
                        "Aggregate.average(" + arg + ", " + context + ", null)", true);
                break;
            }
            case Aggregate.COUNT: { // count
                Expression arg0 = args[0];
                // if the argument is a variable holding a Value, use the length of the value
                if (arg0 instanceof LocalVariableReference) {
                    // The slot number is mapped to the generated Java variable's name; if that
                    // variable holds a Value, its length is used without iterating.
                    int slot = ((LocalVariableReference)arg0).getSlotNumber();
                    String name = compiler.getXPathVariableName(slot);                    
                    if (compiler.isInstance(name, Value.class)) {
                        compiler.declare(Int64Value.class, var, "new Int64Value(" + name + ".getLength())", true);
                        break;
                    }
                }
                // if the argument is simple, take advantage of this
                if (!Cardinality.allowsMany(arg0.getCardinality())) {
                    // An argument of at most one item counts as 0 or 1: a null item gives
                    // IntegerValue.ZERO, anything else IntegerValue.PLUS_ONE.
                    String value = compiler.compileToItem(arg0);
                    compiler.declare(Int64Value.class, var, "(" + value +
                            "==null ? IntegerValue.ZERO : IntegerValue.PLUS_ONE)", true);

                } else {
                    // otherwise iterate over the values
                    final String countVar = "count" + n;
                    // The counter is declared before the loop and read after it, so the loop body
                    // only increments it.
                    compiler.declare(long.class, countVar, "0L", false);
                    compiler.compileAsLoop(arg0, new LoopAction() {
                        // The item variable is not read; each item only adds one to the counter.
                        public void compileAction(CompilerService c, String var) {
                            c.emit(countVar + "++;");
                        }
                    });
                    compiler.declare(Int64Value.class, var, "new Int64Value(" + countVar + ")", false);
                }
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unrecognized aggregate operator " + operation);
            }
        }
        return var;
    }
}
