/*
 * Compiles a Saxon Block, an ordered sequence of child expressions, in three modes. Push mode
 * compiles each child in turn. The value form collects every loop item into an ArrayList wrapped
 * in a SequenceExtent. The iterator form builds a BlockIterator over an array holding one entry
 * per child. makeIterableArray picks each entry's Java form from whether the child is an atomic
 * literal and from its static cardinality and item type. For children that may yield many items it
 * emits anonymous SequenceIterable classes, with a fresh context variable pushed while their
 * bodies are compiled.
 */
package com.welromex.codegen;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.instruct.BlockIterator;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class BlockCompiler extends PushExpressionCompiler {

    public BlockCompiler() {
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        Expression[] children = ((Block)expr).getChildren();
        // Children are compiled in order, so pushed output keeps the block's sequence order.
        for (int i=0; i<children.length; i++) {
            compiler.compilePush(children[i]);
        }
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        int n = compiler.getUniqueNumber();
        String list = "list" + n;
        // 50 is only the initial capacity; the list grows as the generated loop adds items.
        compiler.declare(List.class,
                        list,
                        "new ArrayList(50)",
                        true);
        // The loop covers the whole block expression, and the action appends each item variable to
        // the list.
        compiler.compileAsLoop(expr, new LoopAction(){
                public void compileAction(final CompilerService compiler, String item) {
                    compiler.emit(list + ".add(" + item + ");");
                }
            });
        return "new SequenceExtent(" + list + ")";
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {
        int n = compiler.getUniqueNumber();
        Expression[] children = ((Block)expr).getChildren();
        String out = "block" + n;
        // The returned text is an array initializer such as "{a, b}" and becomes the initializer
        // of the declared SequenceIterable array.
        FastStringBuffer sb = makeIterableArray(children, compiler);
        compiler.declare(SequenceIterable[].class,
                    out,
                    sb.toString()
                    , true
                    );

        String iterator = "blockIterator" + n;
        // The current context variable is passed so that the BlockIterator can evaluate each array
        // entry against it.
        compiler.declare(BlockIterator.class,
                    iterator,
                    "new BlockIterator(" + out + ", " + compiler.getContextVariableName() + ")",
                    true
                    );
        return iterator;
    }

    private FastStringBuffer makeIterableArray(Expression[] children, CompilerService compiler) {
        TypeHierarchy th = compiler.getTypeHierarchy();
        List params = new ArrayList(children.length);
        // One unique number serves the whole array, and the child index makes each variable
        // distinct, for example seq7_0 and seq7_2 for children 0 and 2.
        int c = compiler.getUniqueNumber();
        for (int i=0; i<children.length; i++) {
            Expression child = children[i];
            // Atomic literals are compiled straight from their value, with no expression code
            // emitted.
            if (Literal.isAtomic(child)) {
                AtomicValue value = (AtomicValue)((Literal)child).getValue();
                params.add(compiler.getValueCompiler(value).compileToItem(compiler, value));
            } else if (child.getCardinality() == StaticProperty.EXACTLY_ONE &&
                        th.isSubType(child.getItemType(th), BuiltInAtomicType.ANY_ATOMIC))
            {
                // A child known to yield exactly one atomic value is compiled to an item and cast
                // to AtomicValue.
                String c0 = compiler.compileToItem(child);
                params.add(compiler.cast(c0, AtomicValue.class));
            } else if (!Cardinality.allowsMany(child.getCardinality())) {
                // A child with at most one item that is not proven atomic is compiled to an item
                // and wrapped with Value.fromItem.
                String c0 = compiler.compileToItem(child);
                params.add("Value.fromItem(" + c0 + ")");
            } else {
                // Children that may yield several items become anonymous SequenceIterable objects
                // whose iterate method evaluates the child only when called, against the context
                // passed in at run time.
                String sv = "seq" + c + "_" + i;
                String cv = "context" + c;
                params.add(sv);
                compiler.emit("SequenceIterable " + sv + " = new SequenceIterable() {");
                compiler.emit("public SequenceIterator iterate(final XPathContext " + cv + ") throws XPathException {");
                // Pushing cv makes the child's generated code use the iterate parameter as its
                // context, and the pop after the return restores the outer context variable.
                compiler.pushContextVariable(cv);
                String out2 = compiler.compileToIterator(child);
                compiler.emit("return " + out2 + ";");
                compiler.popContextVariable();
                compiler.emit("}");
                compiler.emit("};");
            }
        }
        FastStringBuffer sb = new FastStringBuffer(100);
        sb.append("{");
        // Assumes at least one child: the first entry is appended with no separator, and each
        // later entry follows ", ".
        sb.append((String)params.get(0));
        for (int i=1; i<children.length; i++) {
            sb.append(", ");
            sb.append((String)params.get(i));
        }
        sb.append("}");
        return sb;
    }
}
