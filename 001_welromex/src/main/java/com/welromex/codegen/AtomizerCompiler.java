/*
 * Generates Java source for atomizing a Saxon expression, in one of two forms: an iterator
 * variable that wraps the compiled base expression, or inline loop code that hands each atomized
 * item to a caller's LoopAction. Both forms compile the base expression through CompilerService
 * first. Both name their generated variables with a unique number taken per call. The loop form
 * wraps the caller's action in a second action and passes that to the base expression's own loop
 * compilation, so the caller's code lands inside the base loop body.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

public class AtomizerCompiler extends SequenceExpressionCompiler {

    public AtomizerCompiler() {
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {

        Atomizer atomizer = (Atomizer)expr;
        // The base expression is compiled before the result is declared, so its generated code
        // comes first and the declaration can read its iterator variable.
        String in = compiler.compileToIterator(atomizer.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String atomizedVar = "atomizer" + n;
        compiler.declare(SequenceIterator.class,
                            atomizedVar,
                            "Atomizer.getAtomizingIterator(" + in + ")",
                            true);
        return atomizedVar;
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {

        Atomizer atomizer = (Atomizer)expr;

        int n = compiler.getUniqueNumber();
        final String atomizedVar = "atomized" + n;
        final String indexVar = "i" + n;
        TypeHierarchy th = compiler.getTypeHierarchy();
        // The static item type of the base expression decides which of the two loop bodies is
        // generated.
        ItemType ib = atomizer.getBaseExpression().getItemType(th);

        LoopAction action2;

        // When the static type proves every base item is a node, the runtime instanceof test is
        // left out of the generated code.
        if (th.isSubType(ib, Type.NODE_TYPE)) {
            action2 = new LoopAction(){
                    public void compileAction(CompilerService compiler, String item) {
                        // Each node is atomized to a Value, and its items are visited by index
                        // from 0 to getLength()-1, so a node whose typed value has two items runs
                        // the caller's action twice.
                        compiler.declare(Value.class,
                                            atomizedVar,
                                        compiler.cast(item, NodeInfo.class)
                                                + ".atomize()"
                                            , true);
                        compiler.emit("for (int " + indexVar + "=0; " + indexVar + "<" + atomizedVar + ".getLength(); " + indexVar  + "++) {");
                        action.compileAction(compiler, atomizedVar + ".itemAt(" + indexVar + ")");
                        compiler.emit("}");
                    }
                };
        } else {
             action2 = new LoopAction(){
                    public void compileAction(CompilerService compiler, String item) {
                        // Items that are not nodes skip atomization and reach the caller's action
                        // unchanged in the else branch, since an atomic item atomizes to itself.
                        compiler.emit("if (" + item + " instanceof NodeInfo) {");
                        compiler.declare(Value.class,
                                            atomizedVar,
                                            compiler.cast(item, NodeInfo.class)
                                                + ".atomize()"
                                            , true);
                        compiler.emit("for (int " + indexVar + "=0; " + indexVar + "<" + atomizedVar + ".getLength(); " + indexVar  + "++) {");
                        action.compileAction(compiler, atomizedVar + ".itemAt(" + indexVar + ")");
                        compiler.emit("}");
                        compiler.emit("} else {");
                        action.compileAction(compiler, item);
                        compiler.emit("}");
                    }
                };
        }

        // Control passes to the base expression's loop compiler, which calls action2 with the
        // variable name of each base item.
        compiler.compileAsLoop(atomizer.getBaseExpression(), action2);
    }
}
