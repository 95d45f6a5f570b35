/*
 * Generates Java source text that evaluates an XPath for expression in four shapes: a lazily
 * mapped iterator, push output, a loop that feeds a caller-supplied action, and a materialised
 * sequence. Each shape binds the range variable's slot to a generated Java name through the
 * compiler service before the action is compiled, so references inside the action resolve to that
 * name. With a positional variable, a counter is declared ahead of the per-item code, starts at
 * zero, is bumped before each action, and slot plus one is bound to it. The cardinality of the
 * action picks the iterator or loop shape.
 */
package com.welromex.codegen;

import java.util.List;

import net.sf.saxon.expr.EveryItemMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

/**
* This class generates Java code to evaluate a ForExpression
*/


public class ForExpressionCompiler extends SequenceExpressionCompiler {

	public String compileToIterator(final CompilerService compilerService, Expression expression) {

		final ForExpression exp = (ForExpression)expression;
		// A null position variable name means the for clause has no "at $p" variable.
		final boolean positional = exp.getPositionVariableName() != null;

		// The input sequence is compiled first, so its setup statements are emitted before the
		// mapping function that consumes the returned iterator text.
		String sequenceIterator = compilerService.compileToIterator(exp.getSequence());

		TypeHierarchy th = compilerService.getTypeHierarchy();
		// Node-typed inputs only change the generated name prefix to nodeVar; the map parameter is
		// still declared as Item.
		boolean isNodeIterator = th.isSubType(exp.getSequence().getItemType(th), AnyNodeTest.getInstance());
		// One unique number suffixes every name for this expression, e.g. 7 gives s7, mf7,
		// variable7 or nodeVar7, and position7, so nested for expressions do not clash.
		int n = compilerService.getUniqueNumber();
		String iteratorName = "s" + n;
		String mapName = "mf" + n;
		String variablePrefix = (isNodeIterator ? "nodeVar" : "variable");
		final String variable = variablePrefix + n;
		final String posVariable = "position" + n;

		// The binding must exist before the action is compiled, or references to the range
		// variable inside the action would not resolve to this name.
		compilerService.setXPathVariableName(exp.getLocalSlotNumber(), variable);
		compilerService.emitComment("for $" + exp.getVariableName() + " in ...");

		Expression action = exp.getAction();
		int actionCard = action.getCardinality();

		// Actions that may yield several items need a function returning an iterator per input
		// item, whose results MappingIterator concatenates.
		if (Cardinality.allowsMany(actionCard)) {

            compilerService.emit( "MappingFunction " + mapName +
                    " = new MappingFunction() {  // for expression");
            if (positional) {
            	// Declared inside the anonymous class but outside map(), so the counter survives
            	// across calls: it starts at zero and the first item sees 1, the second 2.
            	compilerService.declare(Int64Value.class, posVariable, "IntegerValue.ZERO", false);
            	compilerService.setXPathVariableName(exp.getLocalSlotNumber()+1, posVariable);
            }
            compilerService.emit( "public SequenceIterator map(final Item " + variable +
                    ") throws XPathException {");
            // Registered before the action is compiled, since the action's generated code refers
            // to this parameter.
            compilerService.registerLocalVariable(Item.class, variable);
            // The increment is emitted before the action body, so the action sees the position of
            // the current item.
            if (positional) {
                compilerService.emit(posVariable + " = Int64Value.makeIntegerValue(" +
                        posVariable + ".longValue() + 1);");
            }

            // The action is compiled while the map() body is open, so its statements land inside
            // that method.
            String s = compilerService.compileToIterator(action);
            compilerService.emit("return " + s + ";");
            compilerService.emit("}");
            compilerService.emit("};");

            // Declared after the closing braces of the anonymous class, so the function variable
            // is already in scope.
            compilerService.declare(MappingIterator.class, iteratorName,
            		"new MappingIterator(" + sequenceIterator + ", " + mapName + ")", true);

		} else {

            // at most one item per input item: use an item mapping function
            compilerService.emit( "ItemMappingFunction " + mapName +
                    " = new ItemMappingFunction() {  // for expression");
            if (positional) {
            	compilerService.declare(Int64Value.class, posVariable, "IntegerValue.ZERO", false);
            	compilerService.setXPathVariableName(exp.getLocalSlotNumber()+1, posVariable);
            }
            compilerService.emit( "public Item map(final Item " + variable +
                    ") throws XPathException {");
            compilerService.registerLocalVariable(Item.class, variable);
            if (positional) {
                compilerService.emit(posVariable + " = Int64Value.makeIntegerValue(" +
                        posVariable + ".longValue() + 1);");
            }
            // The item variable from compileToItem can be null at run time when the action may
            // yield no item.
            compilerService.emit( "return " + compilerService.compileToItem(action) + ";");
            compilerService.emit("}");
            compilerService.emit("};");

            // When the action may be empty the function can return null, so ItemMappingIterator is
            // used; when it always yields exactly one item, EveryItemMappingIterator is chosen.
            if (Cardinality.allowsZero(actionCard)) {
	            compilerService.declare(ItemMappingIterator.class, iteratorName,
	            		"new ItemMappingIterator(" + sequenceIterator + ", " + mapName + ")", true);
            } else {
	            compilerService.declare(EveryItemMappingIterator.class, iteratorName,
	            		"new EveryItemMappingIterator(" + sequenceIterator + ", " + mapName + ")", true);
            }
		}

		// Callers get the iterator's variable name; the statements declaring it have already been
		// emitted.
		return iteratorName;

	}

	public void compilePush(CompilerService compilerService, Expression expression) {

        final ForExpression exp = (ForExpression)expression;

        final boolean positional = exp.getPositionVariableName() != null;
        // Here the counter name comes from the slot number rather than a unique number, e.g. slot
        // 3 gives variable4.
        final String posVariable = (positional ? "variable" + (exp.getLocalSlotNumber()+1) : null);

		// The action runs once per item of the input, with the loop's item variable passed in.
		LoopAction action = new LoopAction(){
		    public void compileAction(CompilerService compilerService, String variable) {
				compilerService.setXPathVariableName(exp.getLocalSlotNumber(), variable);
				if (positional) {
			        compilerService.emit(posVariable + " = Int64Value.makeIntegerValue(" +
			                posVariable + ".longValue() + 1);");
			        compilerService.setXPathVariableName(exp.getLocalSlotNumber()+1, posVariable);
				}
				compilerService.compilePush(exp.getAction());
		    }
		};
		// Declared before the loop so the counter persists across iterations instead of being
		// reset each time.
		if (positional) {
			compilerService.declare(Int64Value.class, posVariable, "IntegerValue.ZERO", false);
		}
		compilerService.compileAsLoop(exp.getSequence(), action);

	}

	public void compileAsLoop(CompilerService compilerService, Expression expression, final LoopAction action) {

		final ForExpression exp = (ForExpression)expression;

        final boolean positional = exp.getPositionVariableName() != null;
        final String posVariable = (positional ? "variable" + (exp.getLocalSlotNumber()+1) : null);

		LoopAction forAction = new LoopAction(){
		    public void compileAction(CompilerService compilerService, String variable) {
		    	
	    		int exprCardinality = exp.getAction().getCardinality();
	    		
	            // assign the local variable of the for expression
	            compilerService.setXPathVariableName(exp.getLocalSlotNumber(), variable);
	            if (positional) {
	                compilerService.emit(posVariable + " = Int64Value.makeIntegerValue(" +
	                        posVariable + ".longValue() + 1);");
	                compilerService.setXPathVariableName(exp.getLocalSlotNumber()+1, posVariable);
	            }
				
				// Several results need a nested loop; passing the caller's action through means it
				// is applied to every item of every action result.
				if (Cardinality.allowsMany(exprCardinality)) {

	                compilerService.compileAsLoop(exp.getAction(), action);

				} else if (Cardinality.allowsZero(exprCardinality)) {

					String itemVar = compilerService.compileToItem(exp.getAction());
					// A possibly empty action gives a null item, so the caller's action is only
					// run when an item exists.
					compilerService.emit("if (" + itemVar + " != null) {");
                    action.compileAction(compilerService, itemVar);
					compilerService.emit("}");

				} else {

					// Exactly one item: the caller's action is applied directly with no null
					// check.
					String itemVar = compilerService.compileToItem(exp.getAction());
                    action.compileAction(compilerService, itemVar);

				}

			}
		};

		if (positional) {
			compilerService.declare(Int64Value.class, posVariable, "IntegerValue.ZERO", false);
		}
		compilerService.compileAsLoop(exp.getSequence(), forAction);

	}

	public String compileToValueRepresentation(CompilerService compilerService, Expression expression) {

		final ForExpression exp = (ForExpression)expression;
		final int n = compilerService.getUniqueNumber();
		final String listName = "list" + n;
		// The list is declared before the loop, and every item of every iteration is appended to
		// it in order.
		compilerService.declare(List.class, listName, "new ArrayList(50)", true);
		
		final boolean positional = exp.getPositionVariableName() != null;
		final String posVariable = (positional ? "variable" + (exp.getLocalSlotNumber()+1) : null);

		LoopAction outerAction = new LoopAction(){
		    public void compileAction(CompilerService compilerService, String string) {
		    		compilerService.emit(listName + ".add(" +
                        string + ");");
			}
		};
		
		LoopAction action = new LoopAction(){
		    public void compileAction(CompilerService compilerService, String variable) {
		    	
	            // assign the variable of the for expression
	            compilerService.setXPathVariableName(exp.getLocalSlotNumber(), variable);
	            if (positional) {
	                compilerService.emit(posVariable + " = Int64Value.makeIntegerValue(" +
	                        posVariable + ".longValue() + 1);");
	                compilerService.setXPathVariableName(exp.getLocalSlotNumber()+1, posVariable);
	            }

                // The action is always looped here whatever its cardinality, so empty and
                // multi-item results both just add zero or more entries.
                compilerService.compileAsLoop(exp.getAction(), outerAction);
			}
		};

		if (positional) {
			compilerService.declare(Int64Value.class, posVariable, "IntegerValue.ZERO", false);
		}
		compilerService.compileAsLoop(exp.getSequence(), action);
		        
        // The returned text is an expression, not a variable, wrapping the filled list in a
        // SequenceExtent.
        return "new SequenceExtent(" + listName + ")";

	}

}
