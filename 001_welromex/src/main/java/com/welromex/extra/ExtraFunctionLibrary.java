package com.welromex.extra;

import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;

/**
 * This class is a FunctionLibrary containing all the "extra" functions
 * that we add over and above the standard XPath/XSLT functions supplied
 * in Basic Saxon
 */

public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    /**
     * Each register() names the extension function and gives its implementing class, minimum and
     * maximum arity and result type. The following arg() calls describe its parameters by
     * position.
     */
    protected void init () {
        super.init();

        // Each class is loaded by name on first use and then cached in a static field, so a later
        // init reuses the same Class object. analyze-string accepts 4 or 5 arguments, the fifth
        // being the flags.
        StandardFunction.Entry e = register("analyze-string", analyzeStringFunctionClass == null ?
                (analyzeStringFunctionClass = classForName("com.welromex.extra.AnalyzeStringFunction")) :
                 analyzeStringFunctionClass, 0, 4, 5, Type.ITEM_TYPE, 57344);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, 16384, null);
        StandardFunction.arg(e, 3, Type.ITEM_TYPE, 16384, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, 16384, null);   // flags

        // Allows 1 to 999 arguments: the function value plus up to 998 arguments to pass to it.
        e = register("call", dynamicFunctionCallClass == null ?
                (dynamicFunctionCallClass = classForName("com.welromex.extra.DynamicFunctionCall")) :
                 dynamicFunctionCallClass, 0, 1, 999, Type.ITEM_TYPE, 57344);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 57344, null);

        // One argument returns the whole indexed sequence; two look up a key.
        e = register("find", findClass == null ?
                (findClass = classForName("com.welromex.extra.Find")) :
                 findClass, 0, 1, 2, Type.ITEM_TYPE, 57344);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 16384, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, 57344, null);

        // Exactly two arguments, the function name and its arity, which DynamicFunction requires
        // to be literals.
        e = register("function", dynamicFunctionClass == null ?
                (dynamicFunctionClass = classForName("com.welromex.extra.DynamicFunction")) :
                 dynamicFunctionClass, 0, 2, 2, Type.ITEM_TYPE, 16384);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, 57344, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.INTEGER, 57344, null);

        e = register("for-each-group", forEachGroupFunctionClass == null ?
                (forEachGroupFunctionClass = classForName("com.welromex.extra.ForEachGroupFunction")) :
                 forEachGroupFunctionClass, 0, 3, 3, Type.ITEM_TYPE, 57344);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 57344, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, 16384, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, 16384, null);

        // format-date, format-dateTime and format-time share formatDateClass, so whichever
        // registration runs first loads it for the others. Each takes 2 to 5 arguments.
        e = register("format-date", formatDateClass == null ?
                (formatDateClass = classForName("net.sf.saxon.functions.FormatDate")) :
                formatDateClass, 521, 2, 5, BuiltInAtomicType.STRING, 16384);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, 24576, null);    // language
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, 24576, null);    // calendar
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, 24576, null);    // country

        e = register("format-dateTime", formatDateClass == null ?
                (formatDateClass = classForName("net.sf.saxon.functions.FormatDate")) :
                formatDateClass, 519, 2, 5, BuiltInAtomicType.STRING, 16384);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE_TIME, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, 24576, null);    // language
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, 24576, null);    // calendar
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, 24576, null);    // country

        // Takes exactly two arguments, unlike the five-argument date formatting functions.
        e = register("format-number", formatNumberClass == null ?
                (formatNumberClass = classForName("net.sf.saxon.functions.FormatNumber")) :
                formatNumberClass, 0, 2, 2, BuiltInAtomicType.STRING, 16384);
        StandardFunction.arg(e, 0, BuiltInAtomicType.NUMERIC, 16384, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);

        e = register("format-time", formatDateClass == null ?
                (formatDateClass = classForName("net.sf.saxon.functions.FormatDate")) :
                formatDateClass, 520, 2, 5, BuiltInAtomicType.STRING, 16384);
        StandardFunction.arg(e, 0, BuiltInAtomicType.TIME, 24576, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, 24576, null);    // language
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, 24576, null);    // calendar
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, 24576, null);    // country

        e = register("index", indexClass == null ?
                (indexClass = classForName("com.welromex.extra.Index")) :
                indexClass, 0, 2, 3, Type.ITEM_TYPE, 16384);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 57344, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, 16384, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, 16384, null);

        // Takes exactly two arguments.
        e = register("try", tryClass == null ? (tryClass = classForName("com.welromex.extra.Try")) : tryClass,
                0, 2, 2, Type.ITEM_TYPE, 57344);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, 57344, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, 57344, null);

    }


    /**
     * These caches are shared by all library instances and are filled the first time init runs.
     */
    private static Class analyzeStringFunctionClass;
    private static Class dynamicFunctionCallClass;
    private static Class findClass;
    private static Class dynamicFunctionClass;
    private static Class forEachGroupFunctionClass;
    private static Class formatDateClass;
    private static Class formatNumberClass;
    private static Class indexClass;
    private static Class tryClass;

    /**
     * A missing class becomes a NoClassDefFoundError with the original exception as its cause.
     * Because that is an Error, init declares no checked exception.
     */
    static Class classForName(String classname) {

            try {
                return Class.forName(classname);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }

    }

}
