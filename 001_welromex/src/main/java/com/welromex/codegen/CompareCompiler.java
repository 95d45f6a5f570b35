/*
 * Generates Java that compares two atomic operands and stores the sign of the result as an
 * Int64Value, or null when either operand is empty. When the collation is known statically, the
 * comparer is chosen at compile time. Otherwise a GenericAtomicComparer is built in the generated
 * code from the collation argument. Both operands are compiled before any statement of this
 * comparison, so their code comes before the null check.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Compare;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollatingComparer;
import net.sf.saxon.sort.ComparableAtomicValueComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class CompareCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        Compare cexp = (Compare)exp;
        Expression[] operands = cexp.getArguments();
        TypeHierarchy th = compiler.getTypeHierarchy();
        String p0 = compiler.compileToItem(operands[0]);
        String p1 = compiler.compileToItem(operands[1]);
        int c = compiler.getUniqueNumber();

        AtomicComparer comparer;

        // Declared without a value. In the emitted code every path assigns it: null in the empty
        // branch, or the sign after the comparison.
        String result = "comp" + c;
        compiler.declare(Int64Value.class, result, null, false);

        // Records whether an "else {" block was opened, so that the matching "}" is emitted after
        // the assignment.
        boolean simpleComparison = true;
        if (!Cardinality.allowsZero(operands[0].getCardinality()) &&
                !Cardinality.allowsZero(operands[1].getCardinality())) {
            // neither operand can be empty, so no null check is needed
        } else {
            compiler.emit("if (" + p0 + " == null || " + p1 + " == null) {");
            compiler.emit(result + " = null;");
            compiler.emit("} else {");
            simpleComparison = false;
        }

        // The primitive types of both operands, together with the static collator, decide which
        // comparer makeAtomicComparer returns.
        BuiltInAtomicType t0 = (BuiltInAtomicType)operands[0].getItemType(th).getPrimitiveItemType();
        BuiltInAtomicType t1 = (BuiltInAtomicType)operands[1].getItemType(th).getPrimitiveItemType();
        StringCollator collator = cexp.getStringCollator();
        String expr;

        if (collator != null) {
            comparer = GenericAtomicComparer.makeAtomicComparer(t0, t1, collator, compiler.getConfiguration().getConversionContext());
            // Codepoint and Comparable comparers become direct calls in the generated code. Any
            // other comparer is compiled by compileAtomicComparer and used through the name it
            // returns.
            if (comparer instanceof CodepointCollatingComparer) {
                expr = "CodepointCollatingComparer.getInstance().compareAtomicValues(" + p0 + ", " + p1 + ')';
            } else if (comparer instanceof ComparableAtomicValueComparer) {
                String a0 = compiler.cast(p0, Comparable.class);
                String a1 = compiler.cast(p1, Comparable.class);
                expr = a0 + ".compareTo(" + a1 + ')';
            } else {
                String mac = compiler.compileAtomicComparer(comparer);
                String a0 = compiler.cast(p0, AtomicValue.class);
                String a1 = compiler.cast(p1, AtomicValue.class);
                expr = mac + ".compareAtomicValues(" + a0 + ", " + a1 + ')';
            }

        } else {
            // No static collator is known, so the collation comes from the third argument,
            // resolved against the expression's base URI. The comparer is created in the generated
            // code with the dynamic context.
            String collatorFunction = compiler.compileStringCollator(operands[2], cexp.getExpressionBaseURI());
            String comparerVar = "comparer" + c;
            compiler.declare(GenericAtomicComparer.class, comparerVar,
                    "new GenericAtomicComparer(" + collatorFunction + ", " + compiler.getContextVariableName() + ")",
                    true);
            String a0 = compiler.cast(p0, AtomicValue.class);
            String a1 = compiler.cast(p1, AtomicValue.class);
            expr = comparerVar + ".compareAtomicValues(" + a0 + ", " + a1 + ')';
        }

        // Reduces the int from compareAtomicValues or compareTo to its sign, so a raw result of 7
        // becomes 1 and -3 becomes -1.
        compiler.emit(result + " = Int64Value.signum(" + expr + ");");
        if (!simpleComparison) {
            compiler.emit("}");
        }
        return result;

    }

}
