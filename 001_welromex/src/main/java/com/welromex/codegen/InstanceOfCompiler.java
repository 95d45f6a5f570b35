/*
 * Generates Java code that decides whether an operand sequence matches an "instance of" test: each
 * item must have the required item type and the item count must fit the required cardinality. The
 * operand's static cardinality chooses the shape of the code. A single item gets one type test,
 * and an optional item gets a null check plus a type test. A multi-item operand gets a counting
 * loop through compileAsLoop that stops at the first failure. Results go out through the caller's
 * ReturnAction.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;

/**
 * Compilation method for the "instance of" expression
 */
public class InstanceOfCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(final CompilerService compilerService, Expression expression, ReturnAction action) {
        final int uid = compilerService.getUniqueNumber();
        final InstanceOfExpression instanceOf = (InstanceOfExpression)expression;
        final ItemType itemType = instanceOf.getRequiredItemType();
        final int requiredCardinality = instanceOf.getRequiredCardinality();
        final boolean disallowsMany = !Cardinality.allowsMany(requiredCardinality);
        final boolean disallowsZero = !Cardinality.allowsZero(requiredCardinality);
        final String itemTypeVar = compilerService.compileItemType(itemType);

        // A declaration becomes an assignment once the variable is declared as true, and an
        // existing assignment target is preset to true. This lets the loop branch overwrite the
        // variable with false and read it back afterwards. A Return action needs no variable.
        ReturnAction a = action;
        String av = action.getVariableName();
        if (action instanceof JavaDeclaration) {
            a = new JavaAssignment(boolean.class, action.getVariableName());
            compilerService.declare(boolean.class, action.getVariableName(), "true", false);
        } else if (action instanceof JavaAssignment) {
            compilerService.emit(av + " = true;");
        }
        final ReturnAction resultAction = a;
        final String resultVar = av;


        int supplier = instanceOf.getBaseExpression().getCardinality();
        // A supplier cardinality of EXACTLY_ONE is compiled as a single item and only its type is
        // tested; no count or null check is generated.
        if (supplier == StaticProperty.EXACTLY_ONE) {
            compilerService.emit(a.output(compilerService,
                    getTestExpression(compilerService.compileToItem(instanceOf.getBaseExpression()),
                            itemType, itemTypeVar)));
        } else if (Cardinality.allowsMany(supplier)) {

            // The counter is emitted only when the required cardinality forbids zero or many
            // items; when both are allowed, only the type test matters.
            final String countVar = "count"+uid;
            if (disallowsMany || disallowsZero) {
                compilerService.emit("int " + countVar + " = 0;");
            }
            LoopAction lambda = new LoopAction (){

                public void compileAction(CompilerService compilerService, String item) {
                    String test = getTestExpression(item, itemType, itemTypeVar);
                    compilerService.emit("if (!" + test + ") {");
                    compilerService.emit(resultAction.output(compilerService, "false"));
                    // A Return action leaves the generated method on failure, while any other
                    // action has only set the variable to false, so a break is needed to end the
                    // loop.
                    if (!(resultAction instanceof Return)) {
                        compilerService.emit("break;");
                    }
                    compilerService.emit("}");
                    if (disallowsZero || disallowsMany) {
                        compilerService.emit(countVar + "++;");
                    }
                    if (disallowsMany) {
                        // A count of 2 proves there is more than one item, so the test fails
                        // without reading further: for a required cardinality of exactly one,
                        // items A and B give count 1, then 2, then false.
                        compilerService.emit("if (" + countVar + " == 2) {");
                        compilerService.emit(resultAction.output(compilerService, "false"));
                        if (!(resultAction instanceof Return)) {
                            compilerService.emit("break;");
                        }
                        compilerService.emit("}");
                    }
                }

            };
            compilerService.compileAsLoop(instanceOf.getBaseExpression(), lambda);

            if (resultAction instanceof Return) {
                if (disallowsZero) {
                    compilerService.emit(resultAction.output(compilerService, "(" + countVar + " != 0)"));
                } else {
                    compilerService.emit(resultAction.output(compilerService, "true"));
                }
            } else {
                // The variable is still true unless the loop set it to false; with a required
                // cardinality of one-or-more, an empty operand leaves the count at 0, so the
                // emitted value is false.
                String resultExpr = resultVar;
                if (disallowsZero) {
                    resultExpr += " && (" + countVar + " != 0)";
                }
                compilerService.emit(resultAction.output(compilerService, resultExpr));
            }

        } else {
            // at most a single item
            String item = compilerService.compileToItem(instanceOf.getBaseExpression());
            // A null item stands for the empty sequence, which passes only when the required
            // cardinality allows zero.
            if (disallowsZero) {
                compilerService.emit(resultAction.output(compilerService,
                        "(" + item + "==null ? false : " + getTestExpression(item, itemType, itemTypeVar) + ")"));
            } else {
                compilerService.emit(resultAction.output(compilerService,
                        "(" + item + "==null ? true : " + getTestExpression(item, itemType, itemTypeVar) + ")"));
            }
        }

        return action.getVariableName();
    }

    /**
     * Any-node and any-atomic types use a plain Java instanceof; every other type calls
     * matchesItem on the compiled item type with false and a config variable that must be in scope
     * in the generated code.
     */
    private String getTestExpression(String item, ItemType itemType, String itemTypeVar) {
        if (itemType == AnyNodeTest.getInstance()) {
            return "(" + item + " instanceof NodeInfo)";
        } else if (itemType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
            return "(" + item + " instanceof AtomicValue)";
        } else {
            return itemTypeVar + ".matchesItem(" + item + ", false, config)";
        }
    }

}
