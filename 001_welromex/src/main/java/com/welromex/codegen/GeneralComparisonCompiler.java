/*
 * Generates Java source that evaluates an XPath general comparison (=, !=, <, >, <=, >=) to a
 * boolean. The result is true when some pair of items from the two operands satisfies the
 * operator. compileToEffectiveBooleanValue picks a shape from the operands' static cardinalities:
 * either a loop over one operand against a single item, or a generalCompare call when both may
 * hold many. comparisonExpression supplies the per-pair test text for every shape, and one unique
 * number per call keeps generated names apart from those of nested expressions.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class GeneralComparisonCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue (CompilerService compiler,
                                                  Expression expr,
                                                  ReturnAction destination) {
        GeneralComparison exp = (GeneralComparison)expr;
        Expression[] operands = exp.getOperands();
        int operator = exp.getOperator();

        int card0 = operands[0].getCardinality();
        int card1 = operands[1].getCardinality();

        String comparer = compiler.compileAtomicComparer(exp.getAtomicComparer());

        int slot = compiler.getUniqueNumber();

        if (!Cardinality.allowsMany(card1)) {
            // the second operand contains at most one item
            String seq0 = compiler.compileToIterator(operands[0]);
            String var1 = compiler.compileToItem(operands[1]);
            String var0 = "item" + slot;
            // A declaration target becomes an up-front boolean declared false plus an assignment
            // target, because the result is written from inside the if and loop bodies below,
            // where a declaration would be scoped to that block.
            if (destination instanceof JavaDeclaration) {
                compiler.declare(boolean.class, destination.getVariableName(), "false", false);
                destination = new JavaAssignment(boolean.class, destination.getVariableName());
            }
            boolean nested = false;
            // When the single item may be absent its compiled variable can be null at run time, so
            // the generated code yields false and opens an else; nested records that this brace
            // must be closed after the loop.
            if (Cardinality.allowsZero(card1)) {
                compiler.emit("if (" + var1 + " == null) {");
                compiler.emit(destination.output(compiler, "false"));
                compiler.emit("} else {");
                nested = true;
            }

            // The generated loop pulls atomic values until next() returns null, and the first
            // matching pair writes true and leaves the loop; for `(1, 5) > 3`, 1 fails, 5 matches
            // and iteration ends there.
            compiler.emit("while (true) {");
            compiler.declare(AtomicValue.class, var0, compiler.cast(seq0 + ".next()", AtomicValue.class), true);
            compiler.emit("if (" + var0 + " == null) break;");
            compiler.emit("if (" + comparisonExpression(compiler, operator, comparer, var0, var1) + ") {");
            compiler.emit(destination.output(compiler, "true"));
            // A return already leaves the loop, and a break emitted after it would be an
            // unreachable statement that javac rejects.
            if (!(destination instanceof Return)) {
                compiler.emit("break;");
            }
            compiler.emit("}");
            compiler.emit("}");
            if (nested) {
                compiler.emit("}");
            }

            return destination.getVariableName();

        } else if (!Cardinality.allowsMany(card0)) {
            // the first operand contains at most one item
            String var0 = compiler.compileToItem(operands[0]);
            String seq1 = compiler.compileToIterator(operands[1]);
            String var1 = "item" + slot;
            if (destination instanceof JavaDeclaration) {
                compiler.declare(boolean.class, destination.getVariableName(), "false", false);
                destination = new JavaAssignment(boolean.class, destination.getVariableName());
            }
            boolean nested = false;
            // If the single item may be empty, the result is false and the loop over the second
            // operand is skipped.
            if (Cardinality.allowsZero(card0)) {
                compiler.emit("if (" + var0 + " == null) {");
                compiler.emit(destination.output(compiler, "false"));
                compiler.emit("} else {");
                nested = true;
            }
            compiler.emit("while (true) {");
            compiler.declare(AtomicValue.class, var1, compiler.cast(seq1 + ".next()", AtomicValue.class), true);
            compiler.emit("if (" + var1 + " == null) break;");
            compiler.emit("if (" + comparisonExpression(compiler, operator, comparer, var0, var1) + ") {");
            compiler.emit(destination.output(compiler, "true"));
            if (!(destination instanceof Return)) {
                compiler.emit("break;");
            }
            compiler.emit("}");
            compiler.emit("}");
            if (nested) {
                compiler.emit("}");
            }

            return destination.getVariableName();

        } else {
            // neither operand contains at most one item
            String iter0 = compiler.compileToIterator(operands[0]);
            String iter1 = compiler.compileToIterator(operands[1]);
            // Both operands may hold many items, so the per-pair test is wrapped in an anonymous
            // SimpleAtomicComparer and passed with both iterators and the context to
            // generalCompare, giving the result as one expression.
            compiler.emit("SimpleAtomicComparer comp" + slot + " = " +
                    " new SimpleAtomicComparer() {");
            compiler.emit("public boolean compare(AtomicValue v0, AtomicValue v1) {");
            compiler.emit("return " + comparisonExpression(compiler, operator, comparer, "v0", "v1") + ";");
            compiler.emit("}");
            compiler.emit("};");
            compiler.emit(destination.output(compiler, "generalCompare(" + iter0 + ", " + iter1 + ", comp" + slot + ", " + compiler.getContextVariableName() + ")"));
            return destination.getVariableName();
        }

    }

    /**
     * Builds the Java text for one pair test with both operands cast to AtomicValue: = and != use
     * comparesEqual (negated for !=), the ordering operators test the sign of compareAtomicValues,
     * so GT becomes `compareAtomicValues(a, b) > 0`. Any other token fails at generation time.
     */
    private String comparisonExpression(CompilerService compiler,
                                        int operator,
                                        String comparer, String var0, String var1) {
        var0 = compiler.cast(var0, AtomicValue.class);
        var1 = compiler.cast(var1, AtomicValue.class);
        switch (operator) {
            case Token.EQUALS:
                return comparer + ".comparesEqual(" + var0 + ", " + var1 + ")";
            case Token.NE:
                return "!" + comparer + ".comparesEqual(" + var0 + ", " + var1 + ")";
            case Token.GT:
                return comparer + ".compareAtomicValues(" + var0 + ", " + var1 + ") > 0";
            case Token.LT:
                return comparer + ".compareAtomicValues(" + var0 + ", " + var1 + ") < 0";
            case Token.GE:
                return comparer + ".compareAtomicValues(" + var0 + ", " + var1 + ") >= 0";
            case Token.LE:
                return comparer + ".compareAtomicValues(" + var0 + ", " + var1 + ") <= 0";
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
    }
}
