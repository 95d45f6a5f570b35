package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.sort.SubstringMatcher;
import net.sf.saxon.value.Cardinality;

public class ContainsCompiler extends ToBooleanCompiler {

    /**
     * Compile code to evaluate the expression to a boolean.
     *
     * @param service enables all kinds of callback information to be obtained
     * @param exp The expression to be compiled
     * @param act a callback object that allows the compiler to tailor the
     * generated code according to how the value is to be used
    */

    public String compileToEffectiveBooleanValue(CompilerService service,
                                                 Expression exp,
                                                 ReturnAction act) {
        Contains fcall = (Contains)exp;
        int rnum = service.getUniqueNumber();
        // The opcode selects the operation: 0 is contains, 1 startsWith, 2 endsWith, 3
        // substringAfter and 4 substringBefore, as the switch below shows.
        int operation = ((Contains)exp).getDetails().opcode;
        String mname = "coll" + rnum;
        String s0name = "str0_" + rnum;
        String s1name = "str1_" + rnum;
        service.declare(
                    SubstringMatcher.class,
                        mname, "CodepointCollator.getInstance()", true);
        // The argument is compiled before its cardinality is checked, so any code it emits comes
        // first. When the cardinality is exactly empty, that code's result is unused.
        String s0 = service.compileToItem(fcall.getArguments()[0]);
        int card = fcall.getArguments()[0].getCardinality();
        // The static cardinality decides the null handling. An always-empty argument becomes "". A
        // possibly-empty one maps a null item to "". A non-empty one calls getStringValue with no
        // null test.
        if (card == StaticProperty.EMPTY) {
            service.declare(
                        String.class,
                            s0name, "\"\"", true);
        } else if (Cardinality.allowsZero(card)) {
            service.declare(
                        String.class,
                            s0name, "(" + s0 + " == null ? \"\" : " + s0 + ".getStringValue())", true);
        } else {
            service.declare(
                        String.class,
                            s0name, s0 + ".getStringValue()", true);
        }

        // The second argument is treated like the first, but its own cardinality decides the null
        // handling.
        String s1 = service.compileToItem(fcall.getArguments()[1]);
        card = fcall.getArguments()[1].getCardinality();
        if (card == StaticProperty.EMPTY) {
            service.declare(
                        String.class,
                            s1name, "\"\"", true);
        } else if (Cardinality.allowsZero(card)) {
            service.declare(
                        String.class,
                            s1name, "(" + s1 + " == null ? \"\" : " + s1 + ".getStringValue())", true);
        } else {
            service.declare(
                        String.class,
                            s1name, s1 + ".getStringValue()", true);
        }

        switch (operation) {
            case Contains.CONTAINS:
                service.emit(act.output(service, mname + ".contains(" + s0name + ", " + s1name + ")"));
                break;
            case Contains.STARTSWITH:
                service.emit(act.output(service, mname + ".startsWith(" + s0name + ", " + s1name + ")"));
                break;
            case Contains.ENDSWITH:
                service.emit(act.output(service, mname + ".endsWith(" + s0name + ", " + s1name + ")"));
                break;
            case Contains.AFTER:
                // For substring-after and substring-before, the boolean is true exactly when the
                // resulting substring is non-empty.
                service.emit(act.output(service, "!" + mname + ".substringAfter(" + s0name + ", " + s1name + ").equals(\"\")"));
                break;
            case Contains.BEFORE:
                service.emit(act.output(service, "!" + mname + ".substringBefore(" + s0name + ", " + s1name + ").equals(\"\")"));
                break;
            default:
                throw new UnsupportedOperationException("Unknown substring comparison function");
        }
        // The generated code holds the result in whatever variable the ReturnAction chose.
        return act.getVariableName();
    }


    /**
     * Compile an expression of this class to Java source code that will create
     * an item representing its value: typically an atomic value or a node.
     *
     * @param service enables all kinds of callback information to be obtained
     * @param exp the expression being compiled
     * @return the variable name (in the generated code) representing the
     * value of this expression
     */

    public String compileToItem(CompilerService service, Expression exp) {
        // The result variable is declared without a value before either argument is compiled.
        // Every switch branch below assigns it, or the compile fails.
        String mname = "m" + service.getUniqueNumber();
        service.emit("Item " + mname + ";");

        Contains fcall = (Contains)exp;
        int operation = ((Contains)exp).getDetails().opcode;
        // A second unique number is taken, so the matcher and string names do not clash with the
        // result variable.
        int rnum = service.getUniqueNumber();
        String cname = "coll" + rnum;
        String s0name = "str0_" + rnum;
        String s1name = "str1_" + rnum;
        // This path emits the matcher declaration as a plain statement, while the boolean path
        // goes through service.declare.
        service.emit("SubstringMatcher " + cname + " = CodepointCollator.getInstance();");

        String s0 = service.compileToItem(fcall.getArguments()[0]);
        int card = fcall.getArguments()[0].getCardinality();
        String r0;
        if (card == StaticProperty.EMPTY) {
            r0 = "\"\"";
        } else if (Cardinality.allowsZero(card)) {
            r0 = "(" + s0 + " == null ? \"\" : " + s0 + ".getStringValue())";
        } else {
            r0 = s0 + ".getStringValue()";
        }
        service.declare(
                    String.class,
                        s0name, r0, true);

        String s1 = service.compileToItem(fcall.getArguments()[1]);
        card = fcall.getArguments()[1].getCardinality();
        String r1;
        if (card == StaticProperty.EMPTY) {
            r1 = "\"\"";
        } else if (Cardinality.allowsZero(card)) {
            r1 = "(" + s1 + " == null ? \"\" : " + s1 + ".getStringValue())";
        } else {
            r1 = s1 + ".getStringValue()";
        }
        service.declare(
                    String.class,
                        s1name, r1, true);

        switch (operation) {
            case Contains.CONTAINS:
                service.assign(mname, "BooleanValue.get(" + cname + ".contains(" + s0name + ", " + s1name + "))");
                break;
            case Contains.STARTSWITH:
                service.assign(mname, "BooleanValue.get(" + cname + ".startsWith(" + s0name + ", " + s1name + "))");
                break;
            case Contains.ENDSWITH:
                service.assign(mname, "BooleanValue.get(" + cname + ".endsWith(" + s0name + ", " + s1name + "))");
                break;
            // AFTER and BEFORE produce a string item, while CONTAINS, STARTSWITH and ENDSWITH produce a boolean item.
            case Contains.AFTER:
                service.assign(mname,
                        "StringValue.makeStringValue(" + cname + ".substringAfter(" + s0name + ", " + s1name + "))");
                break;
            case Contains.BEFORE:
                service.assign(mname,
                        "StringValue.makeStringValue(" + cname + ".substringBefore(" + s0name + ", " + s1name + "))");
                break;
            default:
                throw new UnsupportedOperationException("Unknown substring comparison function");
        }
        return mname;
    }

    /**
     * Compile an expression of this class to Java source code that will create
     * a CharSequence representing its value
     *
     * @param service enables all kinds of callback information to be obtained
     * @param exp the expression being compiled
     * @return the variable name (in the generated code) representing the
     * value of this expression
     */

    public String compileToCharSequence(CompilerService service, Expression exp) {

        // CONTAINS, STARTSWITH and ENDSWITH return booleans, which the superclass converts. AFTER and BEFORE build the
        // string item first and then take its string value.
        switch (((Contains)exp).getDetails().opcode) {
            case Contains.ENDSWITH:
            case Contains.STARTSWITH:
            case Contains.CONTAINS:
                return super.compileToCharSequence(service, exp);
            case Contains.AFTER: {
                String r = compileToItem(service, exp);
                return r + ".getStringValue()";
            }
            case Contains.BEFORE: {
                String r = compileToItem(service, exp);
                return r + ".getStringValue()";
            }
            default:
                throw new UnsupportedOperationException("Unknown substring comparison function");
        }
    }

}
