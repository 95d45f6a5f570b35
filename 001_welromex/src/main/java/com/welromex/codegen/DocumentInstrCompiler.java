/*
 * Compiles a document{...} constructor into Java that builds a new tree. It creates a minor
 * context and attaches a TinyBuilder as that context's output destination. It then pushes the
 * content expression into the context's receiver between startDocument and endDocument, and reads
 * the builder's root as the result. The context and outputter variable names are pushed on the
 * compiler's stacks while the content is compiled, and popped afterwards in reverse order.
 */
package com.welromex.codegen;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.DocumentInstr;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.tinytree.TinyBuilder;

/**
 * Extension (binding) to Compiler to compile a document{...} expression
 */

public class DocumentInstrCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {

        DocumentInstr expr = (DocumentInstr)exp;
        int num = compiler.getUniqueNumber();
        String doc = "doc" + num;
        int validation = expr.getValidationMode();
        String pipe = "pipe" + num;

        compiler.emitComment("create document node");


        // A fresh minor context carries the changed output destination, so the outer context's
        // receiver is not replaced.
        compiler.declare(XPathContext.class,
                "c" + num,
                compiler.getContextVariableName() + ".newMinorContext()", true);
        // After this push, code compiled below refers to c<num> in place of the outer context.
        compiler.pushContextVariable("c" + num);

        compiler.declare(TinyBuilder.class,
                "builder" + num,
                "new TinyBuilder()", false);
        compiler.emit("builder" + num + ".setBaseURI(" + CompilerService.javaEscape(expr.getBaseURI()) + ");");
        compiler.declare(PipelineConfiguration.class,
            "pipe" + num,
            compiler.getContextVariableName() + ".getController().makePipelineConfiguration();",
            true);
        compiler.emit(pipe + ".setHostLanguage(Configuration.XQUERY);");
        compiler.emit("builder" + num + ".setPipelineConfiguration(" + pipe + ");");

        String schemaType;
        // With no schema type, the generated call passes null. Otherwise the type's fingerprint is
        // declared as a name code and looked up through config at run time.
        if (expr.getSchemaType() == null) {
            schemaType = "null";
        } else {
            String schemaTypeCode = compiler.declareNameCode(expr.getSchemaType().getFingerprint());
            schemaType = "config.getSchemaType(" + schemaTypeCode + ")";
        }
        // The validation mode is inlined as the integer read at compile time.
        compiler.emit("c" + num + ".changeOutputDestination(null, builder" + num +
                ", false, Configuration.XQUERY, " + validation + ", " + schemaType + ");");

        compiler.declare(SequenceReceiver.class,
                "out"+num , "c" + num + ".getReceiver()", true);
        // compilePush writes to the outputter on top of the stack, so this push must come before
        // the content is compiled.
        compiler.pushOutputterVariable("out"+num);

        compiler.emit("out" + num + ".open();");
        compiler.emit("out" + num + ".startDocument(0);");

        compiler.compilePush(expr.getContentExpression());

        compiler.emit("out" + num + ".endDocument();");
        compiler.emit("out" + num + ".close();");
        compiler.popOutputterVariable();

        // The root is read only after close, once the builder has received the whole document. The
        // context is popped after this read, so both pushes unwind in reverse order.
        compiler.declare(DocumentInfo.class,
            doc, "(DocumentInfo)builder" + num + ".getCurrentRoot()", true);
        compiler.popContextVariable();

        return doc;

    }

}
