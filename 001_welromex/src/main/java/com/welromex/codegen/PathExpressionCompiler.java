/*
 * Generates code for a path expression such as a/b. It evaluates the first step, then compiles the
 * remaining steps with each first-step item pushed as the context item. The first step's
 * cardinality picks the shape of the code: many items are handled by mapping or looping, zero or
 * one by a null check, and exactly one directly. compileToIterator builds an iterator, compilePush
 * writes items to the outputter, and compileAsLoop runs a caller's action per item. Each
 * pushContextItemVariable is matched by a pop after the nested compilation, so code compiled later
 * sees the outer context item again.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for a PathExpression (a/b)
 */

public class PathExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Compile an expression to an iterator over a sequence of items
     */

    public String compileToIterator(final CompilerService compiler, Expression expr)  {

        final PathExpression pathExpression = (PathExpression)expr;
        final int index = compiler.getUniqueNumber();

        String iterator = "s" + index;

        final Expression step1 = pathExpression.getFirstStep();
        // A first step that may yield several items needs a MappingIterator, which runs the
        // remaining steps once per item and joins their results.
        if (Cardinality.allowsMany(step1.getCardinality())) {

            final String iter1 = compiler.compileToIterator(step1);
            final Expression step2 = pathExpression.getRemainingSteps();

            final String mf2 = "cmf" + index;
            String cn = "node" + index;
            // The mapping function's parameter, node plus the index, is the context item for the
            // remaining steps that are compiled inside its body.
            compiler.emit("MappingFunction " + mf2 + " = new MappingFunction() { // path expression");
            compiler.emit("public SequenceIterator map(final Item " + cn + ") throws XPathException {");

            // The push must come before step2 is compiled, so that context-dependent parts of
            // step2 refer to the mapping parameter. The pop straight after keeps later code from
            // seeing that parameter.
            compiler.pushContextItemVariable(cn);
            String iter2 = compiler.compileToIterator(step2);
            compiler.emit("return " + iter2 + ";");
            compiler.popContextItemVariable();

            compiler.emit("}");
            compiler.emit("};");

            // The iterator is declared after the function is emitted, so both iter1 and mf2 are in
            // scope.
            compiler.declare(SequenceIterator.class, iterator, "new MappingIterator(" + iter1 + ", " + mf2 + ")", true);

        } else if (Cardinality.allowsZero(step1.getCardinality())) {
            String item1 = compiler.compileToItem(step1);
            // The variable is declared without a value outside the if, so it stays visible after
            // the braces, and both branches assign it.
            compiler.emit("SequenceIterator " + iterator + ";");
            compiler.emit("if (" + item1 + " != null) {");
            compiler.pushContextItemVariable(item1);
            String iter2 = compiler.compileToIterator(pathExpression.getRemainingSteps());
            compiler.popContextItemVariable();
            compiler.assign(iterator, iter2);
            compiler.emit("} else {");
            // An empty first step makes the whole path empty.
            compiler.assign(iterator, "EmptyIterator.getInstance()");
            compiler.emit("}");
        } else {
            String item1 = compiler.compileToItem(step1);
            compiler.pushContextItemVariable(item1);
            String iter2 = compiler.compileToIterator(pathExpression.getRemainingSteps());
            compiler.popContextItemVariable();
            // With exactly one first item no wrapper is needed, so the remaining steps' iterator
            // name is returned in place of the s-prefixed name.
            iterator = iter2;
        }

        return iterator;
    }

    /**
     * Emits code that appends the path's items to the outputter variable instead of building an
     * iterator for the caller.
     */
    public void compilePush(final CompilerService compiler, Expression expr)  {

        final PathExpression pathExpression = (PathExpression)expr;
        int locId = pathExpression.getLocationId();

        // Paths that may yield many items are pushed through loops, and all other paths are
        // reduced to a single item at 332.
        if(Cardinality.allowsMany(pathExpression.getCardinality())) {
                final Expression step1 = pathExpression.getFirstStep();

                if(Cardinality.allowsMany(step1.getCardinality())) {
                        String iter1 = compiler.compileToIterator(step1);

                        Expression step2 = pathExpression.getRemainingSteps();

                        // When the rest of the path is a single axis step, nested while loops walk
                        // that axis from each first-step node and append each node found, so step2
                        // is not compiled in the general way.
                        if(step2 instanceof AxisExpression) {

                                int index = compiler.getUniqueNumber();
                                NodeTest nt = ((AxisExpression)step2).getNodeTest();
                                String nodeTest = null;
                                // With no node test, iterateAxis is emitted with the axis alone.
                                if(nt != null) {
                                       nodeTest = compiler.compileNodeTest(nt);
                                }
                                byte axis = ((AxisExpression)step2).getAxis();

                                String axIterator = "iter" + index;

                                compiler.emit("while (true) {");

                                String node1 = "node" + index;

                                compiler.declare(Item.class, node1, iter1 + ".next()", true);

                                // next() returning null marks the end of the first-step items and
                                // ends the outer loop.
                                compiler.emit("if (" + node1 + " == null) break;");                   
                                
                                // The generated cast requires every first-step item to be a node.
                                // The axis number is embedded as a byte literal.
                                compiler.declare(AxisIterator.class, axIterator, 
                                                "((NodeInfo)" + node1 + ").iterateAxis((byte)" + axis + 
                                                (nodeTest == null ? "" : ", " + nodeTest) + ")", true);
                                compiler.emit("while (true) {");

                                String node2 = "nodeInner" + index;
                                compiler.declare(Item.class, node2, axIterator + ".next()", true);
                                
                                // This break ends only the inner loop, so the outer loop moves on
                                // to the next first-step node.
                                compiler.emit("if (" + node2 + " == null) break;");
                                        
                                compiler.emit(compiler.getOutputterVariableName() + ".append(" + node2 + ", " +
                                                "0, NodeInfo.ALL_NAMESPACES);");
                                compiler.emit("}");
                                
                                compiler.emit("}");

                        } else {

                                int index = compiler.getUniqueNumber();

                                compiler.emit("while (true) {");

                                String node1 = "node" + index;
                                
                                // Only the variable name matters while generating code, so pushing
                                // it before its declaration is emitted still lets step2 refer to
                                // it inside the loop.
                                compiler.pushContextItemVariable(node1);
                                
                                compiler.declare(Item.class, node1, iter1 + ".next()", true);

                                compiler.emit("if (" + node1 + " == null) break;");

                                // step2 is compiled inside the loop body, so it pushes its own
                                // output once for each first-step node.
                                compiler.compilePush(step2);
                                
                                compiler.emit("}");
                                
                                compiler.popContextItemVariable();
                        }

                } else {

                        // The first step yields at most one item, but later steps may still yield
                        // many.
                        int index = compiler.getUniqueNumber();

                        String item1 = compiler.compileToItem(step1);

                        compiler.emit("if (" + item1 + " != null) {");

                        final Expression step2 = pathExpression.getRemainingSteps();

                        String si = "si" + index;
                        String node1 = "node" + index;

                        // The single item is wrapped in a SingleNodeIterator and its first item is
                        // read into node1, which then becomes the context item for step2.
                        compiler.emit("AxisIterator " + si + " = SingleNodeIterator.makeIterator((NodeInfo)" + item1 + ");");
                        compiler.emit("Item " + node1 + " = " + si + ".next();");
                        
                        compiler.pushContextItemVariable(node1);
                        
                        compiler.emit("if (" + node1 +" != null) {");
                        compiler.compilePush(step2);
                        
                        compiler.emit("}");
                        compiler.emit("}");

                        // The pop comes after both closing braces, which matches the scope where
                        // node1 is the context item.
                        compiler.popContextItemVariable();
                }                
        } else {
            // The path yields at most one item, so its value is appended, with the path's location
            // id, only when it is not null.
            String centralValue = compileToItem(compiler, pathExpression);
            compiler.emit("if (" + centralValue + " != null) {");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + centralValue + ", " +                              
                            locId + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } 
    }

        

    /**
     * Compile an expression to perform some action for each item returned by the expression
     */

    public void compileAsLoop(final CompilerService compiler,
                                                Expression expr,
                                                final LoopAction action) {
        final PathExpression pathExpression = (PathExpression)expr;
        final Expression step1 = pathExpression.getFirstStep();
        if (Cardinality.allowsMany(step1.getCardinality())) {
            // Nested LoopActions turn the path into nested loops: for each first-step item, the
            // remaining steps loop with that item as context and run the caller's action.
            compiler.compileAsLoop(step1, new LoopAction() {
                public void compileAction(CompilerService compiler, String node1) {
                    compiler.pushContextItemVariable(node1);
                    compiler.compileAsLoop(pathExpression.getRemainingSteps(), action);
                    compiler.popContextItemVariable();
                }
            });
        } else if (Cardinality.allowsZero(step1.getCardinality())) {
            String item1 = compiler.compileToItem(step1);
            // A null first item skips the whole loop over the remaining steps.
            compiler.emit("if (" + item1 +" != null) {");
            compiler.pushContextItemVariable(item1);
            compiler.compileAsLoop(pathExpression.getRemainingSteps(), action);
            compiler.popContextItemVariable();
            compiler.emit("}");
        } else {
            // With exactly one first item, the remaining steps loop directly with no guard.
            String item1 = compiler.compileToItem(step1);
            compiler.pushContextItemVariable(item1);
            compiler.compileAsLoop(pathExpression.getRemainingSteps(), action);
            compiler.popContextItemVariable();
        }
    }

}
