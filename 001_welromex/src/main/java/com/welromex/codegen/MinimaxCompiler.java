/*
 * Generates Java for min() and max() that leaves the chosen value in a local named minmax plus a
 * unique number. When the argument is a two-child Block whose children are each exactly one item
 * of the same primitive type, a single comparison and a conditional are emitted; otherwise the
 * generated code calls Minimax.minimax over an iterator. Both paths require the collation to be
 * known statically.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Handles compilation of the max() and min() functions
 */
public class MinimaxCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {

        Minimax mm = (Minimax)expression;
        Expression[] args = mm.getArguments();
        // The opcode is passed into the generated call as a plain int and, in the two-item path,
        // selects the comparison relation.
        int operator = mm.getDetails().opcode;

        int id = compiler.getUniqueNumber();
        TypeHierarchy th = compiler.getTypeHierarchy();
        String minmaxVar = "minmax" + id;

        // Check the common case where the sequence has two items.
        if (!(args[0] instanceof Block &&
                ((Block)args[0]).getChildren().length == 2 &&
                ((Block)args[0]).getChildren()[0].getCardinality() == StaticProperty.EXACTLY_ONE &&
                ((Block)args[0]).getChildren()[1].getCardinality() == StaticProperty.EXACTLY_ONE) ||
                ((Block)args[0]).getChildren()[0].getItemType(th).getPrimitiveType() !=
                    ((Block)args[0]).getChildren()[1].getItemType(th).getPrimitiveType()) {
            // general case
            String iter = compiler.compileToIterator(args[0]);
            // General path: the comparer is built once here from the argument's primitive item
            // type and compiled into the output, and the NaN flag is passed through as a literal.
            StringCollator coll = mm.getStringCollator();
            if (coll == null) {
                throw new UnsupportedOperationException("Collation must be known statically");
            }
            BuiltInAtomicType max = (BuiltInAtomicType)args[0].getItemType(th).getPrimitiveItemType();
            String compVar = compiler.compileAtomicComparer(
                    GenericAtomicComparer.makeAtomicComparer(max, max, coll, compiler.getConfiguration().getConversionContext())
            );
            compiler.emit("AtomicValue " + minmaxVar + " = Minimax.minimax(" + iter + ", " + operator +
                    ", " + compVar + ", " + mm.isIgnoreNaN() + ", " + compiler.getContextVariableName() +
                ");"
            );
        } else {
            // special case: comparing two items directly

            String e0 = compiler.compileToItem(((Block)args[0]).getChildren()[0]);
            String e1 = compiler.compileToItem(((Block)args[0]).getChildren()[1]);
            // Two-item path: the comparer is built from the whole argument's primitive item type,
            // the two children having been checked to share a primitive type.
            BuiltInAtomicType type0 = (BuiltInAtomicType)args[0].getItemType(th).getPrimitiveItemType();
            // The comparison relation is chosen only by whether the opcode is MIN.
            int relation = (operator == Minimax.MIN ? Token.FLT : Token.FGT);
            StringCollator coll = mm.getStringCollator();
            if (coll == null) {
                throw new UnsupportedOperationException("min/max with dynamic collation");
            }

            String testVar = SingletonComparisonCompiler.compileComparison(
                    GenericAtomicComparer.makeAtomicComparer(type0, type0, coll, compiler.getConfiguration().getConversionContext()),
                    e0, compiler, e1, relation);

            // For max(5, 2) the test 5 > 2 holds, so the first operand is picked; when the test
            // fails, including when the values are equal, the second is picked.
            compiler.declare(Item.class, minmaxVar,
                    "(" + testVar + " ? (AtomicValue)" + e0 + " : (AtomicValue)" + e1 + ")", true);

        }
        return minmaxVar;
    }
}
