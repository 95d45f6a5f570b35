/*
 * Compiles a query's simple-content constructor into code that yields a single string value. A
 * singleton atomic select is converted directly. An empty result is mapped to the zero-length
 * string unless the constructor is set to produce no node when empty. Any other select is
 * iterated, atomized when it is not already atomic, and joined with single spaces into a buffer.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.QuerySimpleContentConstructor;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

public class QuerySimpleContentCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        QuerySimpleContentConstructor inst = (QuerySimpleContentConstructor)exp;
        int uniq = compiler.getUniqueNumber();
        String out = "content" + uniq;

        if (inst.isSingleton() && inst.isAtomic()) {
            // optimize the common case where there's no need for space separators
            String item = compiler.compileToItem(inst.getSelectExpression());
            // A null item is replaced by the empty string only when the select may be empty and an
            // empty result must still produce content; otherwise the null passes through.
            if (Cardinality.allowsZero(inst.getSelectExpression().getCardinality()) && !inst.isNoNodeWhenEmpty()) {
                String sn = "sn" + uniq;
                compiler.declare(AtomicValue.class, sn,
                            "(" + item + " == null ? StringValue.EMPTY_STRING : " + compiler.cast(item, AtomicValue.class) + ")", true);
                item = sn;
            }
            // An item already known to be a StringValue is returned with no conversion.
            if (compiler.isInstance(item, StringValue.class)) {
                return item;
            }
            // Other atomic values are converted to xs:string in the runtime context.
            compiler.declare(AtomicValue.class, out, "((AtomicValue)" + item + ").convert(BuiltInAtomicType.STRING, context)", true);
            return out;
        }

        String si = compiler.compileToIterator(inst.getSelectExpression());
        if (!inst.isAtomic()) {
            String atIter = "atomized" + uniq;
            compiler.declare(SequenceIterator.class, atIter,
                    "Atomizer.getAtomizingIterator(" + si + ")", true);
            si = atIter;
        }

        // now join the items together with space separators
        String sb = "sb" + uniq;
        String first = "first" + uniq;
        String item = "item" + uniq;
        compiler.declare(FastStringBuffer.class, sb, "new FastStringBuffer(1024)", true);
        // first stays true until an item is read, so it suppresses the separator before the first
        // item and also records afterwards whether the sequence was empty; items 1, 2, 3 give "1 2
        // 3".
        compiler.emit("boolean " + first + " = true;");
        compiler.emit("while (true) {");
        compiler.declare(Item.class, item, si + ".next();", true);
        compiler.emit("if (" + item + " == null) break;");
        compiler.emit("if (!" + first + ") " + sb + ".append(\" \");");
        compiler.emit(first + " = false;");
        compiler.emit(sb + ".append(" + item + ".getStringValueCS());");
        compiler.emit("}");
        // Here an empty sequence yields null. In the other branch it yields a zero-length string.
        if (inst.isNoNodeWhenEmpty()) {
            compiler.declare(StringValue.class, out, "(" + first + " ? null : StringValue.makeStringValue(" + sb + ".condense()))", true);
        } else {
            compiler.declare(StringValue.class, out, "StringValue.makeStringValue(" + sb + ".condense())", true);
        }
        return out;
    }

}
