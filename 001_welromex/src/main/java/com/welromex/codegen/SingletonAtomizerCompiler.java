/*
 * Generates Java that atomizes an expression expected to yield at most one atomic value. An item
 * that is already atomic is taken as is; otherwise it is atomized through NodeInfo.atomize. The
 * count of atomic values found is kept in found, and the first value of each atomized item goes to
 * the result. If the base may yield several items, the code loops over an iterator and checks the
 * count after each item, so more than one value raises the role's error. After the loop, zero
 * values raise an error only when the atomizer's cardinality forbids empty.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

public class SingletonAtomizerCompiler extends SingletonExpressionCompiler
{

    public SingletonAtomizerCompiler()
    {
    }

    public String compileToItem(CompilerService compiler, Expression exp)
    {
        SingletonAtomizer atomizer = (SingletonAtomizer)exp;
        RoleLocator role = atomizer.getRole();
        int n = compiler.getUniqueNumber();
        String found = "found" + n;
        String result = "m" + n;
        boolean mayBeNodes = false;
        boolean looping = false;
        // found and the result are declared before any loop, so they keep their values across
        // iterations and are visible after it.
        compiler.declare(Integer.TYPE, found, "0", false);
        compiler.declare(AtomicValue.class, result, "null", false);
        String baseValue;
        if(Cardinality.allowsMany(atomizer.getBaseExpression().getCardinality()))
        {
            looping = true;
            String iterator = compiler.compileToIterator(atomizer.getBaseExpression());
            compiler.emit("while (true) {");
            baseValue = result + "item";
            compiler.emit("Item " + baseValue + " = " + iterator + ".next();");
            compiler.emit("if (" + baseValue + " == null) " + "break" + ";");
        } else
        {
            baseValue = compiler.compileToItem(atomizer.getBaseExpression());
        }
        TypeHierarchy th = compiler.getTypeHierarchy();
        // The atomic test is emitted only when the static item type is not known to be a node
        // type; for input known to be nodes, every item goes straight to atomize.
        if(!th.isSubType(atomizer.getBaseExpression().getItemType(th), Type.NODE_TYPE))
        {
            mayBeNodes = true;
            compiler.emit("if (" + baseValue + " instanceof AtomicValue) {");
            compiler.emit(found + "++;");
            compiler.emit(result + " = (AtomicValue)" + baseValue + ";");
            compiler.emit("} else {");
        }
        String atomizedValue = result + "value";
        // A null single item becomes an empty sequence and adds zero to found; a node whose typed
        // value has two items makes found 2 and triggers the error below.
        compiler.declare(Value.class, atomizedValue, "(" + baseValue + " == null ? (Value)EmptySequence.getInstance() : " + compiler.cast(baseValue, NodeInfo.class) + ".atomize())", true);
        compiler.emit(found + " += " + atomizedValue + ".getLength();");
        compiler.emit(result + " = (AtomicValue)" + atomizedValue + ".itemAt(0);");
        if(mayBeNodes)
            compiler.emit("}");
        compiler.emit("if (" + found + " > 1) {");
        compiler.emitDynamicError("A sequence of more than one item is not allowed as the " + role.getMessage(), role.getErrorCode());
        compiler.emit("}");
        if(looping)
            compiler.emit("}");
        if(!Cardinality.allowsZero(atomizer.getCardinality()))
        {
            compiler.emit("if (" + found + " == 0) {");
            compiler.emitDynamicError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
            compiler.emit("}");
        }
        return result;
    }
}
