/*
 * Generates Java source text for calls on user-defined functions, emitting statements through
 * CompilerService and returning the names or expressions that later generated code uses. Each
 * public entry point asks for a different result shape: an iterator, an item, pushed output or a
 * value representation. Each one first sends a recursive tail call to compileTailCall, which
 * rewrites the parameter variables and sets the doTailCall flag instead of emitting a call. Other
 * calls go through compileCall, which turns every argument into a Java expression by its
 * cardinality and evaluation mode and emits the method call with the context variable appended
 * last. The function's own evaluation mode, supplied by the compiler, fixes the Java type the
 * generated method returns, and each entry point adapts that type to the shape it was asked for.
 */
package com.welromex.codegen;

import com.welromex.deploy.CompiledClosure;
import com.welromex.deploy.CompiledMemoClosure;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
* This object is responsible for compiling a call on a user-defined function
*/

public class UserFunctionCallCompiler extends SequenceExpressionCompiler {

    /**
    * Construct the specialist object to handle a particular kind of expression.
    */

    public UserFunctionCallCompiler() {}

    /**
    * Compile the expression into a sequence of actions, terminated by an action (which also generates
    * an expression) that causes the value of the expression to be assigned to a variable, and generating
    * the name of the variable so that it can be used in later code.
    * @return the name of the variable that will hold the value of the expression, or null for a tail call
    *
    */

    public String compileToIterator(CompilerService compiler,
                         Expression expression) {

        // The cast assumes callers only route UserFunctionCall expressions here; any other
        // expression type raises ClassCastException.
        UserFunctionCall call = (UserFunctionCall)expression;

        // A recursive tail call yields no value of its own, because compileTailCall only assigns
        // the parameters and sets the flag, so callers must accept null here.
        if (call.isRecursiveTailCall()) {
            compileTailCall(compiler, call);
            return null;
        }

        // resultName is declared only by the CALL_EVALUATE_ITEM and ITERATE_AND_MATERIALIZE
        // branches; for unique 4 it reads "result4", and its prefix differs from the "value" names
        // that compileCall declares.
        int unique = compiler.getUniqueNumber();
        String resultName = "result" + unique;

        // Only modes MAKE_CLOSURE, CALL_EVALUATE_ITEM, ITERATE_AND_MATERIALIZE and PROCESS are supported; any other mode throws IllegalArgumentException.
        switch (compiler.getFunctionEvaluationMode(call.getFunction())) {
            // The generated method already returns a SequenceIterator, so the variable compileCall
            // declares is returned as it stands.
            case ExpressionTool.MAKE_CLOSURE: {
                return compileCall(compiler, call,
                        SequenceIterator.class);
            }
            case ExpressionTool.CALL_EVALUATE_ITEM: {
                String var = compileCall(compiler, call,
                        Item.class);
                // The method returns one Item, which is wrapped in a singleton iterator so that
                // callers of this branch still receive a SequenceIterator.
                compiler.declare(SequenceIterator.class, resultName,
                        "SingletonIterator.makeIterator(" + var + ")",
                        true);
                return resultName;
            }
            case ExpressionTool.ITERATE_AND_MATERIALIZE: {
                String var = compileCall(compiler, call,
                        ValueRepresentation.class);
                // Value.asIterator turns the materialised value returned by the method into an
                // iterator over its items.
                compiler.declare(SequenceIterator.class, resultName,
                            "Value.asIterator(" + var + ")",
                            true);
                return resultName;
            }
            case ExpressionTool.PROCESS: {
                // prepareToPush returns the name of an outputter variable set up for this call,
                // using the same unique number; the call is compiled after it so that it runs
                // under the context that prepareToPush arranged.
                String outputter = PushExpressionCompiler.prepareToPush(unique, compiler, call, null);
                // Passing null as the result class makes compileCall emit the call as a bare
                // statement, because a PROCESS function writes its output rather than returning
                // it.
                compileCall(compiler, call, null);
                // The two pops restore the context and outputter variables that were current
                // before prepareToPush, so code compiled after this call refers to the enclosing
                // ones again.
                compiler.popContextVariable();
                compiler.popOutputterVariable();
                // close is emitted before the expression that iterates the outputter is handed
                // back, so iteration happens only after the call has finished writing.
                compiler.emit(outputter + ".close();");
                return outputter + ".iterate()";
            }
            default:
                // Any other function evaluation mode is rejected here rather than compiled into a
                // call of the wrong shape.
                throw new IllegalArgumentException();
        }

    }

    /**
     * Compile the expression into a sequence of actions, terminated by an action (which also generates
     * an expression) that returns the value of the expression, or the name of a variable
     * holding the value of the expression
     *
     * @return the expression returning the value of the expression, or null for a tail call
     */

    public String compileToItem(CompilerService compiler,
                                Expression expression) {
        UserFunctionCall call = (UserFunctionCall)expression;

        // Tail calls are handled as in compileToIterator: the parameter assignments are emitted
        // and null stands in for an item expression.
        if (call.isRecursiveTailCall()) {
            compileTailCall(compiler, call);
            return null;
        }

        // Only a CALL_EVALUATE_ITEM function yields an Item directly; every other mode goes through the
        // superclass.
        if (compiler.getFunctionEvaluationMode(call.getFunction()) == ExpressionTool.CALL_EVALUATE_ITEM) {
            // The returned name is the Item variable that compileCall declares, so no wrapping is
            // needed.
            return compileCall(compiler, call,
                    Item.class);
        } else {
            return super.compileToItem(compiler, expression);
        }
    }

    /**
     * Compile the expression into a sequence of actions that causes the value of the expression
     * to be written to the current outputter
     *
     */

    public void compilePush(CompilerService compiler, Expression expression) {
        UserFunctionCall call = (UserFunctionCall)expression;

        if (call.isRecursiveTailCall()) {
            compileTailCall(compiler, call);
            return;
        }

        // As in compileToIterator, "result" plus the number names the iterator over a materialised
        // value, and the same number also names the loop's item variable.
        int unique = compiler.getUniqueNumber();
        String resultName = "result" + unique;

        switch (compiler.getFunctionEvaluationMode(call.getFunction())) {
            case ExpressionTool.ITERATE_AND_MATERIALIZE: {
                String var = compileCall(compiler, call,
                        ValueRepresentation.class);
                compiler.declare(SequenceIterator.class, resultName,
                            "Value.asIterator(" + var + ")",
                            true);
                // The emitted loop pulls items until next() returns null, which ends the sequence,
                // and appends each item to the current outputter.
                compiler.emit("while (true) {");
                compiler.declare(Item.class,
                        "item" + unique, resultName + ".next()", true);
                compiler.emit("if (item" + unique + "== null) break;");
                // Each item is appended with 0 and NodeInfo.ALL_NAMESPACES as the further
                // arguments, the same as in the other two appending branches.
                compiler.emit(compiler.getOutputterVariableName() + ".append(" +
                                                        "item" + unique + ", 0, NodeInfo.ALL_NAMESPACES);");
                compiler.emit("}");
                break;
            }
            // The method already returns an iterator, so the same loop is emitted directly over it
            // without going through Value.asIterator.
            case ExpressionTool.MAKE_CLOSURE: {
                String iter = compileCall(compiler, call,
                        SequenceIterator.class);
                // The loop variable uses the number drawn above, while the iterator name comes
                // from compileCall and carries that method's own number.
                String item = "item" + unique;
                compiler.emit("while (true) {");
                compiler.declare(Item.class,
                        item, iter + ".next()", true);
                compiler.emit("if (" + item + "== null) break;");
                compiler.emit(compiler.getOutputterVariableName() + ".append(" +
                                                        item + ", 0, NodeInfo.ALL_NAMESPACES);");
                compiler.emit("}");
                break;
            }

            case ExpressionTool.CALL_EVALUATE_ITEM: {
                String var = compileCall(compiler, call,
                        Item.class);
                // A single returned item is appended once, with no loop.
                compiler.emit(compiler.getOutputterVariableName() + ".append(" +
                                                            var + ", 0, NodeInfo.ALL_NAMESPACES);");
                break;
            }
            case ExpressionTool.PROCESS: {
                // The function is called as a statement under the current context and outputter,
                // so no append is emitted here; unlike compileToIterator, no separate outputter is
                // prepared.
                compileCall(compiler, call, null);
                break;
            }
            default:
                throw new IllegalArgumentException();
        }


    }

    /**
     * Compile the expression, returning an expression (typically the name of the variable holding
     * the result), or null for a tail call.
     *
     */

    public String compileToValueRepresentation(
            CompilerService compiler,
            Expression expression) {

        UserFunctionCall call = (UserFunctionCall)expression;

        if (call.isRecursiveTailCall()) {
            compileTailCall(compiler, call);
            return null;
        }

        // The mode is read once and tested in turn; the four accepted modes are the same ones
        // compileToIterator accepts.
        int evaluationMode = compiler.getFunctionEvaluationMode(call.getFunction());
        if (evaluationMode == ExpressionTool.ITERATE_AND_MATERIALIZE){
            return compileCall(compiler, call,
                    ValueRepresentation.class);
        } else if (evaluationMode == ExpressionTool.MAKE_CLOSURE) {
            // The primitive item type and cardinality come from the call's static type and are
            // spliced in as int literals, giving text such as "new CompiledMemoClosure(value9, t,
            // c)", where t and c are those two ints.
            int itemType = call.getItemType(compiler.getTypeHierarchy()).getPrimitiveType();
            int cardinality = call.getCardinality();
            // A MAKE_CLOSURE function returns an iterator, so it is wrapped to give a value
            // representation.
            return "new CompiledMemoClosure(" +
                    compileCall(compiler, call,
                            SequenceIterator.class)
                    + ", " + itemType + ", " + cardinality + ")";
        } else if (evaluationMode == ExpressionTool.CALL_EVALUATE_ITEM) {
            // The item expression from compileToItem is used as the value itself; the tail-call
            // test there cannot fire again, because tail calls already returned above.
            return compileToItem(compiler, call);
        } else if (evaluationMode == ExpressionTool.PROCESS) {
            // PROCESS calls have no returned value of their own, so the superclass's general route
            // is used.
            return super.compileToValueRepresentation(compiler, call);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Compile a function call other than a tail call. Returns the name of the variable that holds
     * the result when a result class is supplied.
     */

    private String compileCall(CompilerService compiler,
                               UserFunctionCall call,
                               Class resultClass) {


        // compileCall draws its own unique number, and the result variable and any per-argument
        // temporaries share it, e.g. unique 12 gives "value12" and "value12_0" for an optional
        // first argument.
        int unique = compiler.getUniqueNumber();
        String resultName = "value" + unique;
        UserFunction function = call.getFunction();

        // The arguments built below are passed to this generated method in order, followed by the
        // context variable.
        String methodName = compiler.getMethodName(function);
        Expression[] arguments = call.getArguments();
        // The argument evaluation modes are indexed in parallel with the arguments; only the
        // multi-item branch consults them.
        int[] argumentEvaluationModes = call.getArgumentEvaluationModes();
        List argumentValues = new ArrayList();
        TypeHierarchy th = compiler.getTypeHierarchy();
        // The loop is bounded by getNumberOfArguments, and arguments, argumentEvaluationModes and
        // the parameter definitions are all indexed by the same i.
        for (int i=0; i<call.getNumberOfArguments(); i++) {
            // The reference count of the matching parameter is used only by the EVALUATE_VARIABLE
            // case below.
            int numberReferences = function.getParameterDefinitions()[i].getReferenceCount();
            // Arguments that may hold more than one item are passed as sequence values chosen by
            // evaluation mode, while optional single items and exact singletons take the two
            // branches further down.
            if (Cardinality.allowsMany(arguments[i].getCardinality())) {
                switch (argumentEvaluationModes[i]) {

                    // All of these modes are compiled alike: the argument is iterated and
                    // materialised into a SequenceExtent before the call.
                    case ExpressionTool.UNDECIDED:
                    case ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE:
                    case ExpressionTool.ITERATE_AND_MATERIALIZE:
                    case ExpressionTool.PROCESS:
                    case ExpressionTool.LAZY_TAIL_EXPRESSION:
                    case ExpressionTool.SHARED_APPEND_EXPRESSION: {
                        String iterator = compiler.compileToIterator(arguments[i]);
                        argumentValues.add(
                                "SequenceExtent.makeSequenceExtent(" + iterator + ")");
                        break;
                    }

                    // When no evaluation is needed the empty sequence is passed; compileTailCall
                    // assigns Java null for the same mode.
                    case ExpressionTool.NO_EVALUATION_NEEDED: {
                        argumentValues.add("EmptySequence.getInstance()");
                        break;
                    }

                    case ExpressionTool.EVALUATE_VARIABLE: {
                        // a plain closure held in a variable that is referenced more than once gets memoised
                        if (numberReferences > 1 && arguments[i] instanceof LocalVariableReference) {
                            // sourceVariable is the generated Java name for the local variable's
                            // slot, and compiler.isInstance is asked during generation, so the
                            // choice to wrap is fixed in the emitted code.
                            String sourceVariable = compiler.getXPathVariableName(
                                    ((LocalVariableReference)arguments[i]).getSlotNumber());
                            if (compiler.isInstance(sourceVariable,
                                    CompiledClosure.class)
                                    && !compiler.isInstance(sourceVariable,
                                    CompiledMemoClosure.class)) {
                                // The break leaves the switch, so a wrapped variable skips the
                                // general compileToValueRepresentation path. A variable already of
                                // CompiledMemoClosure type, a variable not of CompiledClosure
                                // type, or a parameter referenced at most once falls through to
                                // that path.
                                argumentValues.add("new CompiledMemoClosure(" + sourceVariable + ")");
                                break;
                            }
                        }
                        String value = compiler.compileToValueRepresentation(arguments[i]);
                        argumentValues.add(value);
                        break;
                    }
                    // The closure is built from the argument's iterator plus its primitive item
                    // type and cardinality as int literals, e.g. "new
                    // CompiledClosure(<iterator>,t,c)"; MAKE_MEMO_CLOSURE below builds
                    // CompiledMemoClosure from the same three values.
                    case ExpressionTool.MAKE_CLOSURE: {
                        String iterator = compiler.compileToIterator(arguments[i]);
                        int itemType = arguments[i].getItemType(th).getPrimitiveType();
                        int cardinality = arguments[i].getCardinality();
                        argumentValues.add("new CompiledClosure(" + iterator + "," + itemType + "," + cardinality + ")");
                        break;
                    }
                    case ExpressionTool.MAKE_MEMO_CLOSURE: {
                        String iterator = compiler.compileToIterator(arguments[i]);
                        int itemType = arguments[i].getItemType(th).getPrimitiveType();
                        int cardinality = arguments[i].getCardinality();
                        argumentValues.add("new CompiledMemoClosure(" + iterator + "," + itemType + "," + cardinality + ")");
                        break;
                    }
                    // RETURN_EMPTY_SEQUENCE passes the empty sequence, just as
                    // NO_EVALUATION_NEEDED does.
                    case ExpressionTool.RETURN_EMPTY_SEQUENCE: {
                        argumentValues.add("EmptySequence.getInstance()");
                        break;
                    }
                    // A single item expression is passed as it stands, even though the argument's
                    // static cardinality allows many items.
                    case ExpressionTool.CALL_EVALUATE_ITEM: {
                        String value = compiler.compileToItem(arguments[i]);
                        argumentValues.add(value);
                        break;
                    }
                    // MAKE_INDEXED_VARIABLE wraps the iterator in an IndexedValue. Only compileCall handles this
                    // mode.
                    case ExpressionTool.MAKE_INDEXED_VARIABLE: {
                        String iterator = compiler.compileToIterator(arguments[i]);
                        argumentValues.add("new IndexedValue(" + iterator + ")");
                        break;
                    }

                    // Any mode not listed stops code generation, with the mode number in the
                    // message.
                    default: {
                        throw new IllegalArgumentException("Unknown expression evaluation mode " + argumentEvaluationModes[i]);
                    }
                }

            } else if (Cardinality.allowsZero(arguments[i].getCardinality())) {
                // For an argument of zero or one items, the item expression may be Java null for
                // empty. A temporary therefore turns null into EmptySequence and otherwise casts
                // the item to ValueRepresentation; e.g. unique 12 and i 1 give the variable
                // "value12_1".
                String value = compiler.compileToItem(arguments[i]);
                String varName = "value" + unique + "_" + i;
                compiler.declare(ValueRepresentation.class, varName,
                        "(" + value + " == null ? EmptySequence.getInstance() : (ValueRepresentation)" + value + ")",
                        true);
                argumentValues.add(varName);

            } else { // singleton

                // An exactly-one argument is passed as an item, cast to NodeInfo when the declared
                // parameter type is a node type or to AtomicValue when it is atomic; any other
                // declared type leaves the item uncast.
                String value = compiler.compileToItem(arguments[i]);
                ItemType type = function.getArgumentType(i).getPrimaryType();
                if (compiler.getTypeHierarchy().isSubType(type, AnyNodeTest.getInstance())) {
                    value = compiler.cast(value, NodeInfo.class);
                } else if (compiler.getTypeHierarchy().isSubType(type, BuiltInAtomicType.ANY_ATOMIC)) {
                    value = compiler.cast(value, AtomicValue.class);
                }
                argumentValues.add(value);
            }
        }

        // Every argument is followed by ", " and the context variable is appended last. So
        // arguments a and b with context variable c give "m(a, b, c)", and a call with no
        // arguments gives "m(c)".
        FastStringBuffer args = new FastStringBuffer(80);
        for (int i=0; i<call.getNumberOfArguments(); i++) {
            args.append((String)argumentValues.get(i));
            args.append(", ");
        }

        compiler.emitComment("call " + call.getDisplayName());
        // With no result class the call is emitted as a statement and resultName is returned
        // without being declared; the PROCESS branches that pass null ignore it.
        if (resultClass == null) {
            compiler.emit(methodName + "(" + args + compiler.getContextVariableName() + ");");
        } else {
           // Otherwise the call's return value initialises a new variable of the requested class,
           // whose name is returned.
           compiler.declare(resultClass, resultName, methodName + "(" + args + compiler.getContextVariableName() + ")", true);
        }
        return resultName;

    }

    /**
    * Compile a recursive tail call of a function: the new argument values are assigned to the
    * parameter variables and the doTailCall flag is set.
    */

    private String compileTailCall(CompilerService compiler,
                                   UserFunctionCall call) {

        // Arguments are handled by cardinality and mode much as in compileCall, but each result is
        // assigned to a parameter variable rather than collected into an argument list.
        UserFunction function = call.getFunction();
        Expression[] arguments = call.getArguments();
        int[] argumentEvaluationModes = call.getArgumentEvaluationModes();
        TypeHierarchy th = compiler.getTypeHierarchy();
        for (int i=0; i<call.getNumberOfArguments(); i++) {
            // Parameter i is looked up by slot number i, so this relies on the function's
            // parameters occupying the first slots in order.
            String targetVariable = compiler.getXPathVariableName(i);
            // A name ending in "Final" loses those five characters before assignment, e.g.
            // "p0Final" becomes "p0"; other names are assigned as they stand.
            if (targetVariable.endsWith("Final")) {
                targetVariable = targetVariable.substring(0, targetVariable.length()-5);
            }
            // As in compileCall, the reference count matters only to the EVALUATE_VARIABLE case.
            int numberReferences = function.getParameterDefinitions()[i].getReferenceCount();
            if (Cardinality.allowsMany(arguments[i].getCardinality())) {
                switch (argumentEvaluationModes[i]) {

                    case ExpressionTool.UNDECIDED:
                    case ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE:
                    case ExpressionTool.ITERATE_AND_MATERIALIZE:
                    case ExpressionTool.PROCESS:
                    case ExpressionTool.LAZY_TAIL_EXPRESSION:
                    case ExpressionTool.SHARED_APPEND_EXPRESSION: {
                        String iterator = compiler.compileToIterator(arguments[i]);
                        compiler.assign(targetVariable,
                                "SequenceExtent.makeSequenceExtent(" + iterator + ")");
                        break;
                    }

                    case ExpressionTool.NO_EVALUATION_NEEDED: {
                        // Unlike compileCall, which passes the empty sequence for this mode, the
                        // parameter is set to Java null.
                        compiler.assign(targetVariable, "null");
                        break;
                    }

                    case ExpressionTool.EVALUATE_VARIABLE: {
                        // a plain closure held in a variable that is referenced more than once gets memoised
                        if (numberReferences > 1 && arguments[i] instanceof LocalVariableReference) {
                            String sourceVariable = compiler.getXPathVariableName(
                                    ((LocalVariableReference)arguments[i]).getSlotNumber());
                            if (compiler.isInstance(sourceVariable,
                                    CompiledClosure.class)
                                    && !compiler.isInstance(sourceVariable,
                                    CompiledMemoClosure.class)) {
                                // As in compileCall, the break skips the general path, and the
                                // parameter receives a CompiledMemoClosure wrapping the caller's
                                // variable.
                                compiler.assign(targetVariable, "new CompiledMemoClosure(" + sourceVariable + ")");
                                break;
                            }
                        }
                        String value = compiler.compileToValueRepresentation(arguments[i]);
                        compiler.assign(targetVariable, value);
                        break;
                    }
                    case ExpressionTool.MAKE_CLOSURE: {
                        String iterator = compiler.compileToIterator(arguments[i]);
                        int itemType = arguments[i].getItemType(th).getPrimitiveType();
                        int cardinality = arguments[i].getCardinality();
                        compiler.assign(targetVariable,
                                "new CompiledClosure(" + iterator + "," + itemType + "," + cardinality + ")");
                        break;
                    }
                    case ExpressionTool.MAKE_MEMO_CLOSURE: {
                        String iterator = compiler.compileToIterator(arguments[i]);
                        int itemType = arguments[i].getItemType(th).getPrimitiveType();
                        int cardinality = arguments[i].getCardinality();
                        compiler.assign(targetVariable,
                                "new CompiledMemoClosure(" + iterator + "," + itemType + "," + cardinality + ")");
                        break;
                    }
                    case ExpressionTool.RETURN_EMPTY_SEQUENCE: {
                        compiler.assign(targetVariable, "EmptySequence.getInstance()");
                        break;
                    }
                    case ExpressionTool.CALL_EVALUATE_ITEM: {
                        String value = compiler.compileToItem(arguments[i]);
                        compiler.assign(targetVariable, value);
                        break;
                    }

                    // This includes MAKE_INDEXED_VARIABLE, which compileCall accepts but a tail call does not.
                    default: {
                        throw new IllegalArgumentException("Unknown expression evaluation mode " + argumentEvaluationModes[i]);
                    }
                }

            } else if (Cardinality.allowsZero(arguments[i].getCardinality())) {
                // The null-to-empty conversion is written straight into the parameter variable,
                // with no temporary of the kind compileCall declares.
                String value = compiler.compileToItem(arguments[i]);
                compiler.assign(targetVariable,
                                "(" + value + " == null ? EmptySequence.getInstance() : (ValueRepresentation)" + value + ")");

            } else { // singleton

                // Singleton arguments get the same NodeInfo or AtomicValue casts as in compileCall
                // before they are assigned.
                String value = compiler.compileToItem(arguments[i]);
                ItemType type = function.getArgumentType(i).getPrimaryType();
                if (compiler.getTypeHierarchy().isSubType(type, AnyNodeTest.getInstance())) {
                    value = compiler.cast(value, NodeInfo.class);
                } else if (compiler.getTypeHierarchy().isSubType(type, BuiltInAtomicType.ANY_ATOMIC)) {
                    value = compiler.cast(value, AtomicValue.class);
                }
                compiler.assign(targetVariable, value);
            }
        }

        // The flag assignment is emitted only after every parameter assignment.
        compiler.assign("doTailCall", "true");
        compiler.emitComment("tail call " + call.getDisplayName());
        // All four public entry points ignore this returned string and return Java null, or
        // nothing, themselves.
        return "null";


    }


}
