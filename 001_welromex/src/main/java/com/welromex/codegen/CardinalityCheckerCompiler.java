/*
 * Generates Java source that enforces the cardinality a CardinalityChecker requires of its base
 * expression, either as a checked iterator or as a single item variable. Each method takes a fresh
 * number from the compiler for its generated names, has the compiler emit the base expression, and
 * emits tests that raise a dynamic error built from the role locator's message and error code.
 * Counting loops and a stateful mapping function detect a second item, and a null item detects an
 * empty sequence.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;

public class CardinalityCheckerCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression baseExp) {

    CardinalityChecker exp = (CardinalityChecker)baseExp;

    final RoleLocator role = exp.getRoleLocator();
    // One number suffixes all the generated names so nested checkers do not clash, e.g. 7 gives
    // mf7, count7, item7 and checked7.
    int num = compiler.getUniqueNumber();
    final String mapFunctionName = "mf" + num;
    final String countVar = "count" + num;
    final String itemVar = "item" + num;
    final String checkedVar = "checked" + num;

    String iterator = compiler.compileToIterator(exp.getBaseExpression());

    int cardinality = exp.getRequiredCardinality();
    if (cardinality == StaticProperty.EXACTLY_ONE) {
        // Exactly one is checked eagerly where the variable is declared: null from the first
        // next() means the base was empty.
        compiler.declare(Item.class, itemVar, iterator + ".next()", true);
        compiler.emit("if (" + itemVar + " == null) {");
        compiler.emitDynamicError(
                "An empty sequence is not allowed as the " + role.getMessage(),
                role.getErrorCode());
        compiler.emit("}");
        // A second pull detects a surplus item; for (a, b) this call returns b and the error is
        // raised.
        compiler.emit("if (" + iterator + ".next() != null) {");
        compiler.emitDynamicError(
                "A sequence of more than one item is not allowed as the " + role.getMessage(),
                role.getErrorCode());
        compiler.emit("}");
        // The base iterator is already past the item, so the item is rewrapped as a fresh iterator
        // for the consumer.
        compiler.declare(SequenceIterator.class, checkedVar, "SingletonIterator.makeIterator(" + itemVar + ")", true);

    } else if (!Cardinality.allowsZero(cardinality)) {
        throw new UnsupportedOperationException("Cardinality check for one-or-more not implemented");
    } else if (!Cardinality.allowsMany(cardinality)) {
        // we need to allow for a single-item sequence
        compiler.emit("ItemMappingFunction " + mapFunctionName + " = new ItemMappingFunction() {  // cardinality check");
        // Zero or one is checked lazily: the counter lives in the mapping function, so the error
        // is raised only when a second item is actually pulled through, and an empty base passes
        // unchanged.
        compiler.emit("public int " + countVar + " = 0;");
        compiler.emit("public Item map(final Item " + itemVar + ") throws XPathException {");

        compiler.emit(countVar + "++;");
        compiler.emit("if (" + countVar + " == 2) {");
        compiler.emitDynamicError(
                "A sequence of more than one item is not allowed as the " + role.getMessage(),
                role.getErrorCode());
        compiler.emit("}");
        compiler.emit("return " + itemVar + ";");
        compiler.emit("}");
        compiler.emit("};");

        compiler.declare(ItemMappingIterator.class, checkedVar,
                "new ItemMappingIterator(" + iterator + ", " + mapFunctionName + ");", true);
    }
    return checkedVar;
}

    /**
     * Returns the name of a variable holding the checked item, which is null where empty is
     * allowed and the base yielded nothing; unsupported cardinalities throw at code generation
     * time.
     */
    public String compileToItem(CompilerService compiler, Expression baseExp) {
        CardinalityChecker exp = (CardinalityChecker)baseExp;
        final int num = compiler.getUniqueNumber();
        final String resultVar;

        if (exp.getRequiredCardinality() == StaticProperty.ALLOWS_ZERO_OR_ONE) {

            resultVar = "m" + num;
            final String countVar = "count" + num;
            // Both are declared with the flag false, unlike the single-assignment values, because
            // the loop body reassigns them.
            compiler.declare(Item.class, resultVar, "null", false);
            compiler.declare(Integer.TYPE, countVar, "0", false);

            LoopAction action = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    // Pre-increment stores the first item at count 1; for (a, b) the count reaches
                    // 2 on b and the error comes before b is assigned.
                    compiler.emit("if (++" + countVar + " == 2) {");
                    RoleLocator role = exp.getRoleLocator();
                    compiler.emitDynamicError(
                            "A sequence of more than one item is not allowed as the " + role.getMessage(),
                            role.getErrorCode());
                    compiler.emit("}");
                    compiler.assign(resultVar, itemVar);
                }
            };
            compiler.compileAsLoop(exp.getBaseExpression(), action);
            return resultVar;

        } else if (exp.getRequiredCardinality() == StaticProperty.EXACTLY_ONE) {

            // Only a base that may yield several items needs the counting loop; one yielding at
            // most one item is compiled straight to an item.
            if (Cardinality.allowsMany(exp.getBaseExpression().getCardinality())) {

                resultVar = "m" + num;
                final String countVar = "count" + num;
                compiler.declare(Item.class, resultVar, "null", false);
                compiler.declare(Integer.TYPE, countVar, "0", false);

                LoopAction action = new LoopAction() {
                    public void compileAction(CompilerService compiler, String itemVar) {
                        compiler.emit("if (++" + countVar + " == 2) {");
                        RoleLocator role = exp.getRoleLocator();
                        compiler.emitDynamicError(
                                "A sequence of more than one item is not allowed as the " + role.getMessage(),
                                role.getErrorCode());
                        compiler.emit("}");
                        compiler.assign(resultVar, itemVar);
                    }
                };
                compiler.compileAsLoop(exp.getBaseExpression(), action);
                // The empty test follows the loop and is emitted only when the base may be empty,
                // since otherwise the count cannot stay 0.
                if (Cardinality.allowsZero(exp.getBaseExpression().getCardinality())) {
                    compiler.emit("if (" + countVar + " == 0) {");
                    RoleLocator role = exp.getRoleLocator();
                    compiler.emitDynamicError(
                            "An empty sequence is not allowed as the " + role.getMessage(),
                            role.getErrorCode());
                    compiler.emit("}");
                }
                return resultVar;
            } else {
                // An absent item is compiled as null, so a null test covers the empty case.
                String itemVar = compiler.compileToItem(exp.getBaseExpression());
                compiler.emit("if (" + itemVar + " == null) {");
                RoleLocator role = exp.getRoleLocator();
                compiler.emitDynamicError(
                        "An empty sequence is not allowed as the " + role.getMessage(),
                        role.getErrorCode());
                compiler.emit("}");
                return itemVar;
            }

        } else if (exp.getRequiredCardinality() == StaticProperty.EMPTY) {

            resultVar = "m" + num;

            // Required empty: the result starts null and any item reaching the loop body raises
            // the error.
            compiler.emit("Item " + resultVar + " = null;");
            LoopAction action = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    RoleLocator role = exp.getRoleLocator();
                    compiler.emitDynamicError(
                            "A non-empty sequence is not allowed as the " + role.getMessage(),
                            role.getErrorCode());
                    compiler.assign(resultVar, itemVar);
                }
            };
            compiler.compileAsLoop(exp.getBaseExpression(), action);
            return resultVar;

        } else {
            throw new UnsupportedOperationException("Cardinality check not implemented");
        }

    }

}
