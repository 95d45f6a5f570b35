/*
 * Generates Java source that decides whether a castable expression's operand can be cast to the
 * target type, delivering the boolean through a return action. A single atomic operand is tested
 * directly; any other operand is looped over while counting atomic values, so more than one value
 * gives false and no value gives false unless empty is allowed. Nodes are atomized first and their
 * atomized length is added to the count, while items of unknown kind get a runtime instanceof
 * choice between the two paths.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.CastableExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

public class CastableExpressionCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression baseExp, ReturnAction action) {
    
        CastableExpression exp = (CastableExpression)baseExp;
        final Expression arg = exp.getBaseExpression();
        final TypeHierarchy th = compiler.getTypeHierarchy();
        final int uniqueNum = compiler.getUniqueNumber();

        ItemType itemType = arg.getItemType(th);
        final AtomicType target = exp.getTargetType();
        final boolean inputIsAtomic = th.isSubType(itemType, BuiltInAtomicType.ANY_ATOMIC);
        final boolean inputIsNode = th.isSubType(itemType, AnyNodeTest.getInstance());
        final int card = arg.getCardinality();

        ReturnAction r2 = action;
        // A declaring action is swapped for an assignment to a fresh boolean initialized true,
        // since the loop may emit several outputs; true stands when an allowed empty sequence
        // skips the loop, and the original action receives the variable at the end.
        if (r2 instanceof JavaDeclaration) {
            final String variable = "castable" + compiler.getUniqueNumber();
            compiler.declare(Boolean.TYPE, variable, "true", false);
            r2 = new JavaAssignment(Boolean.TYPE, variable);
        }
        final ReturnAction outputAction = r2;

        // Only input statically typed as exactly one atomic value skips the loop; everything else
        // is counted item by item.
        if (Cardinality.allowsMany(card) || !inputIsAtomic || card != StaticProperty.EXACTLY_ONE) {
            final String countVar = "count" + uniqueNum;
            compiler.declare(Integer.TYPE, countVar, "0", false);
            LoopAction a = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    if (inputIsAtomic) {
                        compileAtomic(compiler, itemVar, card, countVar, outputAction, target);
                    } else if (inputIsNode) {
                        compileNode(compiler, itemVar, uniqueNum, countVar, outputAction, target);
                    } else {
                        compiler.emit("if (" + itemVar + " instanceof AtomicValue) {");
                        compileAtomic(compiler, itemVar, card, countVar, outputAction, target);
                        compiler.emit("} else {");
                        compileNode(compiler, itemVar, uniqueNum, countVar, outputAction, target);
                        compiler.emit("}");
                    }

                }
            };
            compiler.compileAsLoop(arg, a);
            // With empty not allowed, a loop that saw no values leaves the count at 0 and the
            // result is forced to false.
            if (!exp.allowsEmpty()) {
                compiler.emit("if (" + countVar + " == 0) {");
                compiler.emit(outputAction.output(compiler, "false"));
                compiler.emit("}");
            }

        } else {
            String operand = compiler.compileToItem(arg);
            compileAtomic(compiler, operand, card, null, outputAction, target);

        }

        if (action != outputAction) {
            compiler.emit(action.output(compiler, outputAction.getVariableName()));
        }
        return action.getVariableName();
    }

    /**
     * Adds a node's atomized length to the shared count; e.g. from count 0 a node atomizing to one
     * value gives 1 and that value is tested, while a later value gives 2 and false. A node
     * atomizing to nothing leaves the count unchanged.
     */
    private void compileNode(CompilerService compiler, String itemVar, int num, String countVar, ReturnAction action, AtomicType target) {
        String atomizedItem = "atomized"+ num;
        compiler.declare(Value.class, atomizedItem, itemVar + ".atomize()", true);
        compiler.assign(countVar, countVar + "+" + atomizedItem + ".getLength()");
        compiler.emit("if (" + countVar + " > 1) {");
        compiler.emit(action.output(compiler, "false"));
        compiler.emit("}");
        compiler.emit("if (" + countVar + " == 1) {");
        compiler.emit(action.output(compiler,
                    "CastableExpression.isCastable((AtomicValue)" + atomizedItem + ".itemAt(0), " +
                    compiler.compileItemType(target) +
                    ", " + compiler.getContextVariableName() + ')'));
        compiler.emit("}");
    }

    /**
     * countVar may be null here, but only on the direct path, which handles exactly one atomic
     * value and needs no count.
     */
    private void compileAtomic(CompilerService compiler, String operand, int card, String countVar, ReturnAction action, AtomicType target) {
        boolean elseRequired = false;
        if (countVar != null) {
            // Each atomic value counts once; the >1 guard is emitted only when the operand may
            // hold several items, and its else branch is closed after the test.
            compiler.assign(countVar, countVar + " + 1");
            if (Cardinality.allowsMany(card)) {
                compiler.emit("if (" + countVar + " > 1) {");
                compiler.emit(action.output(compiler, "false"));
                compiler.emit("} else {");
                elseRequired = true;
            }
        }
        compiler.emit(action.output(compiler,
                    "CastableExpression.isCastable(" +
                    compiler.cast(operand, AtomicValue.class) + ", " +
                    compiler.compileItemType(target) +
                    ", " + compiler.getContextVariableName() + ')'));
        if (elseRequired) {
            compiler.emit("}");
        }
    }

}
