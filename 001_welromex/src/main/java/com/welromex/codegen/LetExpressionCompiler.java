/*
 * Compiles an XPath let clause into Java source. Each entry point casts the expression to
 * LetExpression, emits a declaration of a Java local holding the bound value, then compiles the
 * return clause in the mode the caller asked for. The local's Java type is chosen from the bound
 * sequence's static cardinality and the binding's flags. The assignment must be emitted before the
 * action is compiled, because only then is the slot number mapped to the local's name, which
 * references inside the action look up.
 */
package com.welromex.codegen;

import com.welromex.deploy.CompiledClosure;
import com.welromex.extra.IndexedValue;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for LetExpression (let $x := y return z)
 */
public class LetExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Every compile mode below takes the same two steps, so the generated code for the action can
     * read the variable that compileAssignment declared.
     */
    public String compileToIterator(CompilerService compiler, Expression expression) {
        LetExpression let = (LetExpression)expression;
        compileAssignment(compiler, let);
        return compiler.compileToIterator(let.getAction());
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expression) {
        LetExpression let = (LetExpression)expression;
        compileAssignment(compiler, let);
        return compiler.compileToValueRepresentation(let.getAction());
    }

    public void compileAsLoop(CompilerService compiler, Expression expression, LoopAction action) {
        LetExpression let = (LetExpression)expression;
        compileAssignment(compiler, let);
        compiler.compileAsLoop(let.getAction(), action);
    }

    public void compilePush(CompilerService compiler, Expression expression) {
        LetExpression let = (LetExpression)expression;
        compileAssignment(compiler, let);
        compiler.compilePush(let.getAction());
    }

    public String compileToItem(CompilerService compiler, Expression expression) {
        LetExpression let = (LetExpression)expression;
        compileAssignment(compiler, let);
        return compiler.compileToItem(let.getAction());
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {
        LetExpression let = (LetExpression)expression;
        compileAssignment(compiler, let);
        return compiler.compileToEffectiveBooleanValue(let.getAction(), action);
    }

    public String compileToCharSequence(CompilerService compiler, Expression expression) {
        LetExpression let = (LetExpression)expression;
        compileAssignment(compiler, let);
        return compiler.compileToCharSequence(let.getAction());
    }

    /**
     * Declares the Java local for the bound value and records it against the variable's slot,
     * choosing one of six forms by cardinality, indexing, reference count and laziness.
     */
    private void compileAssignment(CompilerService compiler, LetExpression let) {
        Expression seq = let.getSequence();
        int cardinality = seq.getCardinality();
        // The local's name comes from the slot number, so slot 3 gives "variable3".
        String var = "variable" + let.getLocalSlotNumber();
        String varName = let.getVariableName();
        if (Cardinality.allowsMany(cardinality)) {
            compiler.emitComment("let $" + varName + " := ...");
            if (let.isIndexedVariable()) {
                String rhs = compiler.compileToIterator(seq);
                compiler.declare(IndexedValue.class, var, "new IndexedValue(" + rhs + ")", true);
                compiler.registerLocalVariable(IndexedValue.class, var);
            } else {
                // With a single nominal reference the iterator is wrapped in a CompiledClosure
                // together with the item's primitive type and the cardinality; with any other
                // count the sequence is compiled to a ValueRepresentation instead.
                if (let.getNominalReferenceCount() == 1) {
                    TypeHierarchy th = compiler.getTypeHierarchy();
                    String rhs = compiler.compileToIterator(seq);
                    compiler.declare(CompiledClosure.class, var, "new CompiledClosure(" + rhs + ", " +
                            seq.getItemType(th).getPrimitiveType() + ", " + seq.getCardinality() + ")", true);
                    compiler.registerLocalVariable(CompiledClosure.class, var);
                } else {
                    String rhs = compiler.compileToValueRepresentation(seq);
                    compiler.declare(ValueRepresentation.class, var, rhs, true);
                }
            }
        } else {
            // For at most one item, a LazyExpression is compiled to an evaluable item and declared
            // as a ValueRepresentation.
            if (seq instanceof LazyExpression) {
                compiler.emitComment("let $" + varName + " := ... (lazy item evaluation)");
                String rhs = LazyExpressionCompiler.compileToEvaluableItem(compiler, (LazyExpression)seq);
                compiler.declare(ValueRepresentation.class, var, rhs, true);
            } else if (Cardinality.allowsZero(cardinality)) {
                String rhs = compiler.compileToItem(seq);
                compiler.emitComment("let $" + varName + " := ...");
                compiler.declare(ValueRepresentation.class, var,
                    "(" + rhs +
                            " == null ? (ValueRepresentation)EmptySequence.getInstance() : (ValueRepresentation)" + rhs + ")", true);
            } else {
                // Exactly one item, so the local can be typed as Item, which lets variable
                // references return it without conversion.
                String rhs = compiler.compileToItem(seq);
                compiler.emitComment("let $" + varName + " := ...");
                compiler.declare(Item.class, var, rhs, true);
            }
        }
        // Maps the slot to the local's name, which is what references in the action resolve, so
        // this has to come after the declaration and before the action is compiled.
        compiler.setXPathVariableName(let.getLocalSlotNumber(), var);
    }
}
