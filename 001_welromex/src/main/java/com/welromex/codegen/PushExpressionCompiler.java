package com.welromex.codegen;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;

/**
 * Base class for compilers of instructions that write their result to the current outputter.
 * Subclasses implement compilePush; the other forms of evaluation capture the pushed items
 * in a SequenceOutputter.
 */

public abstract class PushExpressionCompiler extends ExpressionCompiler {

    /**
     * Generate code that creates a new context whose receiver is a SequenceOutputter, and make
     * that context and outputter current. The caller pushes its content, then pops the context
     * and outputter variables and closes the outputter.
     *
     * @param unique a unique number used to name the generated variables
     * @param compiler the CompilerService
     * @param expression the expression whose result is to be captured
     * @param outputterName the name for the outputter variable, or null to use "out" + unique
     * @return the name of the outputter variable
     */

    public static String prepareToPush(int unique, CompilerService compiler, Expression expression, String outputterName) {
        String context = "c" + unique;
        String out = (outputterName == null ? "out" + unique : outputterName);
        String outer = compiler.getContextVariableName();
        // A new minor context carries the temporary receiver, so the outer context keeps its own
        // output destination.
        compiler.declare(XPathContext.class, context, outer + ".newMinorContext()", true);
        compiler.declare(SequenceOutputter.class, out, "new SequenceOutputter()", true);
        // The pipeline configuration is taken from the outer context's controller and set before
        // any item is sent to the outputter.
        compiler.emit(out + ".setPipelineConfiguration(" + outer + ".getController().makePipelineConfiguration());");
        compiler.emit(context + ".setTemporaryReceiver(" + out + ");");
        // Until the matching pops, generated code uses this context and writes to this outputter.
        // Every caller must pop both once its content is compiled.
        compiler.pushContextVariable(context);
        compiler.pushOutputterVariable(out);
        return out;
    }

    /**
     * Push the result of the expression into a new SequenceOutputter, returning its name
     */

    private String compileToOutputter(CompilerService compiler, Expression expression) {
        String out = prepareToPush(compiler.getUniqueNumber(), compiler, expression, null);
        compilePush(compiler, expression);
        // The pops come after compilePush and before close, so code compiled later writes to the
        // enclosing outputter again.
        compiler.popContextVariable();
        compiler.popOutputterVariable();
        // Closing ends the captured sequence before iterate(), getFirstItem() or getSequence()
        // reads it.
        compiler.emit(out + ".close();");
        return out;
    }

    public String compileToIterator(CompilerService compiler, Expression expression) {
        String out = compileToOutputter(compiler, expression);
        String s = "s" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, s, out + ".iterate()", true);
        return s;
    }

    public String compileToItem(CompilerService compiler, Expression expression) {
        String out = compileToOutputter(compiler, expression);
        String item = "item" + compiler.getUniqueNumber();
        // Only the first captured item is kept; the remaining pushed items are still evaluated and
        // captured.
        compiler.declare(Item.class, item, out + ".getFirstItem()", true);
        return item;
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {
        String out = compileToOutputter(compiler, expression);
        // All items are captured before the effective boolean value is computed, even when the
        // first item alone would decide it.
        compiler.emit(action.output(compiler, "ExpressionTool.effectiveBooleanValue(" + out + ".iterate())"));
        return action.getVariableName();
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expression) {
        String out = compileToOutputter(compiler, expression);
        String v = "value" + compiler.getUniqueNumber();
        compiler.declare(ValueRepresentation.class, v, out + ".getSequence()", true);
        return v;
    }
}
