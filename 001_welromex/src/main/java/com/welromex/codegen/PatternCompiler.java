package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PatternMatchExpression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.LocationPathPattern;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;

/**
 * Compile patterns. These compile to (Java) statements
 * that can be inserted into the output wherever a pattern is used,
 * for example, to test whether a node matches a given pattern.
 */

public class PatternCompiler {

    /**
     * Compile a pattern to an effective boolean value, that is, a boolean value indicating whether
     * a selected node matches the pattern or not.
     * @param compiler the compilation context
     * @param nodeVariable the variable bound to the candidate node
     * @param pattern the pattern to be matched
     * @param resultVariable a variable that is to be set to true or false depending
     * on whether the candidate node matches or not
     */

    public static void compileToEffectiveBooleanValue(
                        CompilerService compiler,
                        String nodeVariable,
                        Pattern pattern,
                        String resultVariable)  {

        // One number names all variables of this call; recursive calls for the parent pattern draw
        // their own numbers, so their names do not clash.
        int uid = compiler.getUniqueNumber();

        if (pattern instanceof NodeTestPattern) {

            NodeTest test = ((NodeTestPattern)pattern).getNodeTest();
            String nodeTest = compiler.compileNodeTest(test);
            compiler.assign(resultVariable, nodeTest + ".matches(" + nodeVariable + ")");

        } else if (pattern instanceof LocationPathPattern) {


            // Counts the else blocks left open by the node-test and parent checks. They are closed
            // together at the end, so later checks run only when no earlier check has already set
            // the result to false.
            int extraCloseBraces = 0;

            NodeTest test = ((LocationPathPattern)pattern).getNodeTest();
            // AnyNodeTest matches every node, so no test is emitted for it.
            if (!(test instanceof AnyNodeTest)) {
                String nodeTest = compiler.compileNodeTest(test);
                compiler.emit("if (!" + nodeTest + ".matches(" + nodeVariable + ")) {");
                compiler.assign(resultVariable, "false");
                compiler.emit("} else {");
                extraCloseBraces++;
            }

            Expression[] filters = ((LocationPathPattern)pattern).getFilters();
            if (filters != null) {

                String context = "ctx" + uid;
                // Filters run in a new context whose current item is the candidate node, so
                // context-dependent predicates see that node.
                compiler.emit ("final XPathContext " + context + " = " +
                                            compiler.getContextVariableName() + ".newContext();");
                compiler.emit (context + ".setCurrentIterator(SingletonIterator.makeIterator(" + nodeVariable + "));");
                compiler.pushContextVariable(context);
                compiler.pushContextItemVariable(nodeVariable);

                for (int f=0; f<filters.length; f++) {
                    if (filters[f] != null) {
                        compiler.compileToEffectiveBooleanValue(filters[f],
                            new JavaAssignment(boolean.class, resultVariable));
                    }
                }
                compiler.popContextItemVariable();
                compiler.popContextVariable();
            }

            Pattern parent = ((LocationPathPattern)pattern).getParentPattern();
            if (parent != null) {

                String parentVar = "parent" + uid;
                // A node without a parent cannot match a pattern that needs one; otherwise the
                // parent pattern is matched recursively against the parent.
                compiler.declare(NodeInfo.class, parentVar, nodeVariable + ".getParent()", true);
                compiler.emit("if (" + parentVar + " == null) {");
                compiler.assign(resultVariable, "false");
                compiler.emit("} else {");

                compileToEffectiveBooleanValue(compiler, parentVar, parent, resultVariable);
                extraCloseBraces++;
            }

            Pattern ancestorPattern = ((LocationPathPattern)pattern).getAncestorPattern();
            if (ancestorPattern != null) {

                String parentVar = "parent" + uid;
                String matchVar = "ancestorMatch" + uid;

                // Starts false, so reaching the root without a match makes the result false.
                compiler.declare(boolean.class, matchVar, "false", false);
                compiler.declare(NodeInfo.class, parentVar, nodeVariable + ".getParent()", false);

                compiler.emit("while (true) {");
                compiler.emit("if (" + parentVar + " == null) break;");
                // Each candidate starts as a match; the checks of a location-path pattern set false.
                compiler.assign(matchVar, "true");
                compileToEffectiveBooleanValue(compiler, parentVar, ancestorPattern, matchVar);
                compiler.emit("if (" + matchVar + ") break;");
                compiler.emit(parentVar + " = " + parentVar + ".getParent();");
                compiler.emit("} ");
                compiler.emit("if (!" + matchVar + ") {");

                compiler.assign(resultVariable, "false");
                compiler.emit("}");
            }

            for (int i=0; i<extraCloseBraces; i++) {
                compiler.emit("}");
            }

        }
    }

}
