package com.welromex.codegen;

import com.welromex.deploy.ItemClosure;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Compilation method for the Lazy Expression, which is an unusual case in the design of compilation,
 * because it does delayed evaluation. This affects the choice of intermediate variables: we want to generate
 * code to create a subordinate script, which does not execute immediately but is bundled into a closure
 * for non-immediate evaluation. This form of code generation cannot be composed with all the many locally-defined
 * variables used by the normal code generator
 */
public class LazyExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Builds a closure that runs the base expression only when evaluateItem is called.
     */
    public static String compileToEvaluableItem(CompilerService compilerService, LazyExpression expr) {
        int uid = compilerService.getUniqueNumber();
        String lvar = "lazy"+uid;
        compilerService.emit("EvaluableItem " + lvar + " = new EvaluableItem() {");
        compilerService.emit("public Item evaluateItem(final XPathContext context) throws XPathException {");
        // Inside the closure the generated code must use the closure's own context parameter, so
        // it is pushed for the body and popped afterwards.
        compilerService.pushContextVariable("context");
        String base = compilerService.compileToItem(expr.getBaseExpression());
        compilerService.popContextVariable();
        compilerService.emit("return " + base + ";");
        compilerService.emit("}"); // ends method
        compilerService.emit("};"); // ends class def
        String itemClosure = "lazy" + uid + "ic";
        TypeHierarchy th = compilerService.getTypeHierarchy();
        // The primitive type of the base expression is passed to the ItemClosure along with the
        // evaluator.
        int itemType = expr.getBaseExpression().getItemType(th).getPrimitiveType();
        compilerService.declare(
                ItemClosure.class,
                itemClosure,
                "new ItemClosure(" + lvar + ", " + compilerService.getContextVariableName() + ", " + itemType + ")", true);

        return itemClosure;
    }

    /**
     * The methods below compile the base expression directly, so in these modes evaluation is not
     * delayed.
     */
    public void compilePush(CompilerService compilerService, Expression expression) {
        compilerService.compilePush(((LazyExpression)expression).getBaseExpression());
    }

    public String compileToIterator(CompilerService compilerService, Expression expression) {
        return compilerService.compileToIterator(((LazyExpression)expression).getBaseExpression());
    }

    public String compileToItem(CompilerService compilerService, Expression expression) {
        return compilerService.compileToItem(((LazyExpression)expression).getBaseExpression());
    }

    public String compileToEffectiveBooleanValue(CompilerService compilerService, Expression expression, ReturnAction action) {
        return compilerService.compileToEffectiveBooleanValue(((LazyExpression)expression).getBaseExpression(), action);
    }

    public String compileToCharSequence(CompilerService compilerService, Expression expression) {
        return compilerService.compileToCharSequence(((LazyExpression)expression).getBaseExpression());
    }

    public void compileAsLoop(CompilerService compilerService, Expression expression, LoopAction action) {
        compilerService.compileAsLoop(((LazyExpression)expression).getBaseExpression(), action);
    }

}
