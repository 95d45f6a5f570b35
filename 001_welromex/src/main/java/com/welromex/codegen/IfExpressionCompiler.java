/*
 * Compiles an XPath conditional, held as a Choose, into Java source for several evaluation styles:
 * pushing results, an iterator, a single item, an effective boolean value or a character sequence.
 * Each method first compiles the condition into a boolean variable. It then emits an if/else whose
 * branches compile the then action and the else remainder through the CompilerService. A Choose
 * with several conditions is split into its first branch and a smaller Choose for the rest, so
 * longer chains turn into nested if/else blocks.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.Choose;
import net.sf.saxon.om.Item;

/**
* Compiler class to support conditional expressions, which the parser builds as a Choose
*/
public class IfExpressionCompiler extends ExpressionCompiler {

    /**
     * A Choose seen as if-then-else: its first condition and action, and the rest of the choice
     * as the else branch (the empty sequence when nothing is left)
     */
    private static class IfExpression {
        /**
         * The condition and action arrays are read in parallel, and index i of each forms one
         * branch.
         */
        private Choose choose;
        IfExpression(Expression expression) {
            choose = (Choose) expression;
        }
        Expression getCondition() {
            return choose.getConditions()[0];
        }
        Expression getThenExpression() {
            return choose.getActions()[0];
        }
        /**
         * With conditions [c1, c2, c3] and actions [a1, a2, a3] this returns a new Choose over
         * [c2, c3] and [a2, a3]. When a single branch follows c1 and its condition is the constant
         * true, that action is returned directly instead.
         */
        Expression getElseExpression() {
            Expression[] conditions = choose.getConditions();
            Expression[] actions = choose.getActions();
            int n = conditions.length;
            // A lone branch has no else part, so the else value is the empty sequence.
            if (n == 1) {
                return Literal.makeEmptySequence();
            } else if (n == 2 && Literal.isConstantBoolean(conditions[1], true)) {
                return actions[1];
            }
            Expression[] c = new Expression[n - 1];
            Expression[] a = new Expression[n - 1];
            System.arraycopy(conditions, 1, c, 0, n - 1);
            System.arraycopy(actions, 1, a, 0, n - 1);
            return new Choose(c, a);
        }
    }

    public void compilePush(CompilerService compiler, Expression expression) {
        IfExpression exp = new IfExpression(expression);
        // The unique number keeps generated names distinct across nested conditionals; for
        // example, number 7 yields the boolean variable b7.
        int ifid = compiler.getUniqueNumber();
        String bfor = "b" + ifid;
        String cond = compiler.compileToEffectiveBooleanValue(exp.getCondition(), new JavaDeclaration(Boolean.TYPE, bfor));
        compiler.emit("if (" + cond + ") {");
        compiler.compilePush(exp.getThenExpression());
        // An empty-sequence else part would push nothing, so no else block is emitted.
        if (Literal.isEmptySequence(exp.getElseExpression())) {
            compiler.emit("}");
        } else {
            compiler.emit("} else {");
            compiler.compilePush(exp.getElseExpression());
            compiler.emit("}");
        }
    }

    public String compileToIterator(CompilerService compiler, Expression expression) {
        int ifid = compiler.getUniqueNumber();
        String sfor = "s" + ifid;
        String bfor = "b" + ifid;
        IfExpression exp = new IfExpression(expression);
        compiler.compileToEffectiveBooleanValue(exp.getCondition(), new JavaDeclaration(Boolean.TYPE, bfor));
        // The iterator variable is declared before the if so it stays in scope after the closing
        // brace, and each branch assigns it.
        compiler.emit("SequenceIterator " + sfor + ";");
        compiler.emit("if (" + bfor + ") {");
        String iter = compiler.compileToIterator(exp.getThenExpression());
        compiler.assign(sfor, iter);
        compiler.emit("} else {");
        iter = compiler.compileToIterator(exp.getElseExpression());
        compiler.assign(sfor, iter);
        compiler.emit("}");
        return sfor;
    }

    public String compileToItem(CompilerService compiler, Expression expression) {
        int ifid = compiler.getUniqueNumber();
        String mfor = "m" + ifid;
        String bfor = "b" + ifid;
        IfExpression exp = new IfExpression(expression);
        String cond = compiler.compileToEffectiveBooleanValue(exp.getCondition(), new JavaDeclaration(Boolean.TYPE, bfor));
        // The item variable is declared ahead of the if so that both branches can assign it and
        // the caller can read it after the block.
        compiler.declare(Item.class, mfor, null, false);
        compiler.emit("if (" + cond + ") {");
        String m = compiler.compileToItem(exp.getThenExpression());
        compiler.assign(mfor, m);
        compiler.emit("} else {");
        m = compiler.compileToItem(exp.getElseExpression());
        compiler.assign(mfor, m);
        compiler.emit("}");
        return mfor;
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {
        int cid = compiler.getUniqueNumber();
        String pcond = "cond" + cid;
        IfExpression exp = new IfExpression(expression);
        String cond = compiler.compileToEffectiveBooleanValue(exp.getCondition(), new JavaDeclaration(Boolean.TYPE, pcond));
        // A declaration inside either branch would go out of scope at its closing brace. The
        // variable is therefore declared once here, and both branches receive an assignment into
        // it instead.
        if (action instanceof JavaDeclaration) {
            compiler.declare(Boolean.TYPE, action.getVariableName(), null, false);
            action = new JavaAssignment(Boolean.TYPE, action.getVariableName());
        }
        compiler.emit("if (" + cond + ") {");
        compiler.compileToEffectiveBooleanValue(exp.getThenExpression(), action);
        compiler.emit("} else {");
        compiler.compileToEffectiveBooleanValue(exp.getElseExpression(), action);
        compiler.emit("}");
        return action.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression expression) {
        int ifId = compiler.getUniqueNumber();
        String pcond = "b" + ifId;
        String ptst = "chars" + compiler.getUniqueNumber();
        String cond;
        IfExpression exp = new IfExpression(expression);
        cond = compiler.compileToEffectiveBooleanValue(exp.getCondition(), new JavaDeclaration(Boolean.TYPE, pcond));
        // This variable holds the chosen branch's characters after the if/else, and each branch
        // assigns its own compiled result.
        compiler.declare(CharSequence.class, ptst, null, false);
        compiler.emit("if (" + cond + ") {");
        cond = compiler.compileToCharSequence(exp.getThenExpression());
        compiler.assign(ptst, cond);
        compiler.emit("} else {");
        cond = compiler.compileToCharSequence(exp.getElseExpression());
        compiler.assign(ptst, cond);
        compiler.emit("}");
        return ptst;
    }
}
