/*
 * Generates code for translate(). When the call has a precomputed character map, the map is
 * emitted as a generated instance variable, and the input's string value is translated through it
 * at run time. Otherwise, all three arguments are compiled, cast to StringValue and passed to
 * Translate.translate. In both cases the result is declared as a StringValue variable named trans
 * plus a unique number, and that name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Translate;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.value.StringValue;

/**
* TranslateCompiler compiles calls on the translate() function, including cases where a static
* IntToIntHashMap can be generated
*/
public class TranslateCompiler extends SingletonExpressionCompiler {

	public TranslateCompiler() {
	}

    public String compileToItem(CompilerService compiler, Expression expr) {
        Translate f = (Translate)expr;
        IntToIntHashMap map = f.getStaticMap();

        if (map != null) {
            // if the map can be pre-computed, do that

            String mapvar = generateMap(compiler, map);

            String input = compiler.compileToItem(f.getArguments()[0]);
            String var = "trans" + compiler.getUniqueNumber();

            compiler.declare(StringValue.class,
            var,
            "StringValue.makeStringValue(Translate.translateUsingMap(" + input + ".getStringValueCS(), " + mapvar + "))",
            true);

            return var;
        } else {
            // the general case...

            String input = compiler.compileToItem(f.getArguments()[0]);
            String fromStr = compiler.compileToItem(f.getArguments()[1]);
            String toStr = compiler.compileToItem(f.getArguments()[2]);
            String var = "trans" + compiler.getUniqueNumber();

            compiler.declare(StringValue.class,
            var,
            "StringValue.makeStringValue(Translate.translate(" +
                    compiler.cast(input, StringValue.class) +
                    ", " +
                    compiler.cast(fromStr, StringValue.class) +
                    ", " +
                    compiler.cast(toStr, StringValue.class) + "))",
            true);

            return var;

        }
    }

    /**
     * Builds the initializer text for an IntToIntHashMap instance variable named translate plus a
     * unique number. The map is sized to the source map's entry count and gets one put statement
     * per written entry.
     */
    private String generateMap(CompilerService compiler, IntToIntHashMap map) {
        
        String var = "translate" + compiler.getUniqueNumber();

            FastStringBuffer decls = new FastStringBuffer(1024);
            decls.append("new IntToIntHashMap(" + map.size() + ");\n");
            IntIterator iter = map.keyIterator();
            while (iter.hasNext()) {
                int i = iter.next();
                int j = map.get(i);
                // Entries that map a code point to itself are not written out, so a map holding
                // only identities gets no put lines.
                if (i != j)
                    decls.append("    " + var + ".put(" + i + ", " + j + ");\n");
            }

            compiler.emitInstanceVariable(IntToIntHashMap.class,
                var,
                decls.toString(),
                true, false);

            return var;
    }

}
