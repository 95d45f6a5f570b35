package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.FixedAttribute;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.value.AtomicValue;

/**
 * A FixedAttributeCompiler allows an attribute to be constructed.
 * <p/>
 * <p>The compilePush method generates Java source code that carries out the same
 * actions as a given XSLT construct interpreted at run time.</p>
 */

public class FixedAttributeCompiler extends PushExpressionCompiler {

    public FixedAttributeCompiler() {
    }

    public void compilePush(CompilerService cs, Expression exp) {
        FixedAttribute fixedAtt = (FixedAttribute) exp;
        // The name code must not depend on a dynamic context, since null is passed as the context.
        int nameCode = fixedAtt.evaluateNameCode(null);
        // type annotation chosen by the validation action
        int typeCode = (fixedAtt.getValidationAction() == Validation.PRESERVE ?
                StandardNames.XS_ANY_TYPE :
                StandardNames.XS_UNTYPED_ATOMIC
        );
        cs.emitComment("create attribute " + cs.getNamePool().getDisplayName(nameCode));

        // Create expression to compute value.

        String strExp;
        Expression value = fixedAtt.getSelect();
        // An atomic literal's string is embedded as an escaped Java constant, so the generated
        // code does no work to compute it.
        if (Literal.isAtomic(value)) {
            String str = ((AtomicValue) ((Literal) value).getValue()).getStringValue();
            strExp = CompilerService.javaEscape(str);
        } else {
            strExp = cs.compileToCharSequence(value);
        }
        // No special properties are passed to the outputter for attributes.
        int properties = 0;

        // Call the runtime out to the "attribute()" method on the outputter.

        String nc = cs.declareNameCode(nameCode);
        String tc;
        // Codes below 1024 are emitted as plain numbers. Larger ones are declared through the name
        // pool and masked to their fingerprint.
        if (typeCode < 1024) {
            tc = typeCode + "";
        } else {
            String ntc = cs.declareNameCode(typeCode);
            tc = ntc + " & NamePool.FP_MASK";
        }
        cs.emit(cs.getOutputterVariableName() + ".attribute(" + nc + ", " + tc + ", " +
                strExp + ", " + fixedAtt.getLocationId() + ", " + properties + ");");
    }

}
