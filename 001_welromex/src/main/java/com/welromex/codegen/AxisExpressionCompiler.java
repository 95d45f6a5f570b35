/*
 * Emits Java that walks one XPath axis step from the context item, either as an AxisIterator
 * variable or as a while loop over that iterator. The instance method derives the source node
 * expression from the current context item variable name. The static method accepts any source
 * expression and builds the iterateAxis call, adding a compiled node test when one exists. The
 * loop form gets its iterator through the compiler service and declares its item variable with the
 * "node" prefix, which is the prefix the instance method tests for.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;

public class AxisExpressionCompiler extends SequenceExpressionCompiler {

    public AxisExpressionCompiler() {
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {

        AxisExpression axis = (AxisExpression)expr;

        String source = compiler.getContextItemVariableName();
        // Any context variable whose name lacks the "node" prefix is wrapped in a getContextNode
        // call in the generated code.
        if (!source.startsWith("node")) {
            source = "getContextNode(" + source + ")";
        } else {
            // a "node" variable already holds a node, so a cast is enough
            source = compiler.cast(source, NodeInfo.class);
        }

        return compileToIterator(compiler, axis, source);
    }

    public static String compileToIterator(CompilerService compiler, AxisExpression axis, String source) {
        NodeTest test = axis.getNodeTest();

        String out = "s" + compiler.getUniqueNumber();

        // Writes a comment into the generated source that names the step, for example "step
        // child::node()" when there is no node test.
        compiler.emitComment("step " + Axis.axisName[axis.getAxis()] + "::" +
                                (test==null ? "node()" : test.toString(compiler.getNamePool())));

        String iterator = "";
        // A null node test matches any node, so the one-argument iterateAxis form is used and no
        // test variable is compiled.
        if (test == null) {
            iterator = ".iterateAxis(Axis." + Axis.axisJavaName[axis.getAxis()] + ")";
        } else {
            String testVar = compiler.compileNodeTest(test);
            iterator = ".iterateAxis(Axis." + Axis.axisJavaName[axis.getAxis()] +
                                                    ", " + testVar + ")";
        }
        return compiler.declare(AxisIterator.class,
                            out,
                            source + iterator
                            , true);
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        int n = compiler.getUniqueNumber();

        String in = compiler.compileToIterator(expr);
        String item = "node" + n;
        compiler.emit("while (true) {");
        compiler.declare(NodeInfo.class,
                            item,
                            compiler.cast(in + ".next()", NodeInfo.class),
                            true
                            );

        // next() yields null once the axis is exhausted, and this break leaves the generated loop
        // before the action can see a null item.
        compiler.emit("if (" + item + " == null) break;");
        action.compileAction(compiler, item);
        compiler.emit("}");
    }
}
