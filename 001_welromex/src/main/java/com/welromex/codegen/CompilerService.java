package com.welromex.codegen;

import com.welromex.extra.PathFinder;
import com.welromex.schema.UserAtomicType;

import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.GlobalParam;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.instruct.Instruction;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnyChildNodePattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.EmptySequenceTest;
import net.sf.saxon.pattern.LocalNameTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.pattern.SubstitutionGroupTest;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.AtomicSortComparer;
import net.sf.saxon.sort.CalendarValueComparer;
import net.sf.saxon.sort.CodepointCollatingComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.CollatingAtomicComparer;
import net.sf.saxon.sort.ComparableAtomicValueComparer;
import net.sf.saxon.sort.DecimalSortComparer;
import net.sf.saxon.sort.DescendingComparer;
import net.sf.saxon.sort.DoubleSortComparer;
import net.sf.saxon.sort.EmptyGreatestComparer;
import net.sf.saxon.sort.EqualityComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.NumericComparer;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.sort.TextComparer;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * This class is used by all the specific expression compilers. It keeps track of the
 * state of the compilation, in particular, the list of namespace codes and instance
 * variables that need to be declared at the head of the class.
 */

public class CompilerService {

    public static final int RETURN = 1;

    private Configuration config;
    private net.sf.saxon.instruct.Executable executable;
    private String baseURI = null;

    private boolean servletMode = false;
    private String superClassName = null;

    private List instanceLevelDeclarations = new ArrayList(20);
    private HashMap pooledConstants = new HashMap(20);
    private IntHashSet namecodes = new IntHashSet(100);
    private IntHashSet namespaceCodes = new IntHashSet(100);
    private List namespaceContexts = new ArrayList(20);
    private HashMap collations = new HashMap(20);
    private IntHashSet keyDefinitions = new IntHashSet();
    private IntHashSet declaredTypes = new IntHashSet(20);      // a record of names of type variables already declared

    private HashMap globalVariables = new HashMap(100);         // a record of names of global variables used
    private HashMap methodVariables = new HashMap(100);         // a record of names of variables used in the current method
    private HashMap externalVariables = new HashMap(20);        // the external variables, indexed by Clark name

    private String[] xpathLocalVariableNames = new String[20];  // names of Java local variables currently in scope
    private int numberOfGlobalVariables = 0;                    // used by servlet only

    private Stack contextVariableStack = new Stack();          // a record of which XPath context variables are in scope
    private Stack contextItemVariableStack = new Stack();      // a record of which context items are in scope
    private Stack contextPositionVariableStack = new Stack();  // a record of which context positions are in scope
    private Stack contextSizeVariableStack = new Stack();      // a record of which context sizes are in scope
    private Stack outputterVariableStack = new Stack();         // a record of which output receivers are in scope

    private int seq = 0;

    private int indentColumn = 0;
    private String indentSpaces =
            "                                                                         ";

    private PrintWriter writer;
    private String packageName;
    private String className;
    private static final boolean SHOW_PROVENANCE = false;
    private int sourceLineNumber = -1;

    private String[] knownPackages = {"com.welromex.deploy", "net.sf.saxon", "net.sf.saxon.expr", "net.sf.saxon.event",
                                "net.sf.saxon.functions", "net.sf.saxon.om", "net.sf.saxon.pattern", "net.sf.saxon.sort",
                                "net.sf.saxon.type", "net.sf.saxon.value", "java.util", "java.lang"};
    private String[] knownClasses = {"net.sf.saxon.java.JRegularExpression", "net.sf.saxon.regex.RegularExpression", "net.sf.saxon.trans.XPathException",
                                     "net.sf.saxon.trans.DynamicError", "net.sf.saxon.trans.KeyDefinition",
									 "net.sf.saxon.tinytree.TinyBuilder", "net.sf.saxon.instruct.BlockIterator",
                                     "net.sf.saxon.instruct.SavedNamespaceContext", "net.sf.saxon.instruct.SlotManager",
                                     "com.welromex.extra.IndexedValue", "com.welromex.schema.UserAtomicType", "java.net.URI"};

    private HashMap functionEvaluationModes = new HashMap(20);
        // records the way each function is evaluated

    /**
     * Specify whether the generated code is intended for use within a servlet
     *
     * @param gate true if the generated code is to be used in a servlet
     */

    public void setServletMode(boolean gate) {
        servletMode = gate;
    }

    /**
     * Ask whether the generated code is intended for use within a servlet
     *
     * @return true if the generated code is to be used in a servlet
     */

    public boolean isInServletMode() {
        return servletMode;
    }

    /**
     * Set the name of the superclass to be used by the generated class.
     *
     * @param name the name of the superclass. If not set, a default name will be used.
     *             This replaces the previous setting, if any.
     */

    public void setSuperClassName(String name) {
        superClassName = name;
    }

    /**
     * Ask the name of the superclass to be used by the generated class.
     *
     * @return the name of the superclass if one has been set; otherwise null.
     */

    public String getSuperClassName() {
        return superClassName;
    }

    /**
     * The method getExpressionCompiler is used to manage a register of mappings between expression
     * types and the expression compilers that generate code for those expression types.
     * This method looks up the expression compiler for the supplied expression type.
     *
     * @param expr The expression (in fact, the expression class) that is to be compiled.
     * @return an object that is capable of generating code to evaluate an expression of type
     *         <code>expr.getClass()</code>
     * @throws java.lang.UnsupportedOperationException
     *          if no expression compiler exists for the
     *          given type of expression.
     */

    public ExpressionCompiler getExpressionCompiler(Expression expr) {
        ExpressionCompiler ec;
        if (expr instanceof Literal) {
            ec = new LiteralCompiler(ExpressionClassMapper.map(((Literal)expr).getValue()));
        } else {
            ec = ExpressionClassMapper.map(expr);
        }
        if (ec == null) {
            throw new UnsupportedOperationException("No compiler exists for class " + expr.getClass().getName());   
        }
        // Provide a comment to show the original source of the expression
        // Show line numbers if available
        int lineNumber = expr.getLineNumber();
        if (lineNumber !=  sourceLineNumber && lineNumber != -1) {
            emitComment("line " + lineNumber);
            sourceLineNumber = lineNumber;
        }

        return ec;
    }

    /**
     * The method getValueCompiler is used to manage a register of mappings between value
     * types and the compilers that generate code for those values.
     * This method looks up the value compiler for the supplied value type.
     *
     * @param value The value (in fact, the class of value) that is to be compiled.
     * @return an object that is capable of generating code to evaluate a value of type
     *         <code>value.getClass()</code>
     * @throws java.lang.UnsupportedOperationException
     *          if no value compiler exists for the
     *          given type of value.
     */

    public ValueCompiler getValueCompiler(Value value) {
        ValueCompiler vc = ExpressionClassMapper.map(value);
        if (vc == null) {
            throw new UnsupportedOperationException("No compiler exists for class " + value.getClass().getName());
        }
        return vc;
    }


    /**
     * Set the static Saxon Configuration for the query or transformation being compiled
     */

    public void setConfiguration(Configuration config) {
        this.config = config;    
    }

    /**
     * Set the Executable that results from compiling the source program being compiled
     */

    public void setExecutable(Executable exec) {
        this.executable = exec;
    }

    /**
     * Get the static Saxon Configuration for the query or transformation being compiled
     */

    public Configuration getConfiguration() {
        return config;
    }

    /**
    * Get the NamePool used when compiling this query or transformation
    */

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Get the type hierarchy cache
     */

    public TypeHierarchy getTypeHierarchy() {
        return config.getTypeHierarchy();
    }

    /**
     * Ask whether the code generator is being used to generate stylesheet code, or query code
     *
     * @return true if the code being generated includes templates and functions from a stylesheet; false if
     *         it contains part of a stylesheet or a query.
     */

    public boolean isXSLT() {
        return false;
    }

    /**
     * Set the print writer to which all output is written.
     */

    public void setPrintWriter(PrintWriter writer) {
        this.writer = writer;
    }

    /**
     * Set the package name and the class name to be used for the compiled class.
     *
     * @param packageName the package name. May be null or the empty string
     *                    to indicate no package name.
     * @param className   the compiled class name. Should conform to Java lexical conventions, although
     *                    this isn't checked.
     */

    public void setClassName(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;        
    }

    /**
     * Set the value to be used as the URI of the stylesheet represented by the code being generated
     */

    public void setBaseURI(String base) {
        this.baseURI = base;
    }

    /**
     * Allocate a unique number (unique within the generated code module), which can be used
     * to identify temporary variables.
     */

    public int getUniqueNumber() {
        return seq++;
    }


    /**
     * Notify the start of a method
     */

    public void startMethod() {
        methodVariables.clear();
        xpathLocalVariableNames = new String[20];
    }

    /**
     * Notify the end of a method
     */

    public void endMethod() {
    }

    /**
     * Declare a local variable and initialize it
     *
     * @param declaredClass The Java class of the variable to be declared
     * @param name          The Java variable name (just the name, no declaration)
     * @param body          If non-null, this is the Java expression to initialize the variable.
     *                      If the variable is final then this parameter must be supplied. Otherwise it may
     *                      be null to indicate that the variable should be initialized to the type's nul value.
     * @param isFinal       True if the variable is to be declared final
     */

    public String declare(Class declaredClass, String name, String body, boolean isFinal) {
        // Reuse is attempted only for a non-final declaration with an initializer; methodVariables
        // is keyed by variable name, so this lookup succeeds only when the body text is itself the
        // name of a variable already declared in this method.
        if (!(body==null || isFinal)) {
            // See if there is an existing variable this can replace
            JavaVariable v0 = (JavaVariable)methodVariables.get(body);
            if (v0 != null) {
                // A name not starting with "variable" is treated as a temporary: no new
                // declaration is emitted and the existing variable's name is returned instead, so
                // callers must use the returned name rather than the one they passed.
                if (!name.startsWith("variable")) {
                    return v0.name;
                }
                // For "variable..." names the declaration is still emitted, but it takes the
                // narrower class of the existing variable when that class is assignable to the
                // requested one, so later calls to cast() can skip an unnecessary cast.
                if (declaredClass.isAssignableFrom(v0.declaredClass)) {
                    declaredClass = v0.declaredClass;
                }
            }        
        }
        JavaVariable jv = new JavaVariable();
        jv.declaredType = declaredClass.getName();
        jv.declaredClass = declaredClass;
        jv.name = name;
        jv.body = body;
        jv.isStatic = false;
        jv.isFinal = isFinal;
        // Registering the variable here is what lets cast() and isInstance() know its static Java
        // type; an existing entry with the same name is overwritten.
        methodVariables.put(name, jv);

        emit((isFinal ? "final " : "") +
                getClassName(declaredClass) + " " +
                name +
                (body == null? "" : " = " + body) +
                ";");

        return name;
    }

    /**
     * Set the name of the Java local variable used to track an XPath local variable (that is, the stack frame slot)
     *
     * @param slotNumber   the stack frame slot number, starting at zero
     * @param variableName the name of the Java local variable used to hold this in the target Java code
     */

    public void setXPathVariableName(int slotNumber, String variableName) {
        if (slotNumber >= xpathLocalVariableNames.length) {
            // Growth doubles the requested slot rather than the current length, so slot 25 on a
            // 20-entry array gives 50 entries; slot 0 never reaches here because the array starts
            // with 20 entries.
            String[] s = new String[slotNumber * 2];
            System.arraycopy(xpathLocalVariableNames, 0, s, 0, xpathLocalVariableNames.length);
            xpathLocalVariableNames = s;
        }
        xpathLocalVariableNames[slotNumber] = variableName;
    }

    /**
     * Get the name of the Java local variable used to track a given local variable (a local variable in the
     * stack frame)
     *
     * @param slotNumber the slot number on the stack frame
     * @return the name of the Java local variable used to hold this in the target Java code
     */

    public String getXPathVariableName(int slotNumber) {
        // Returns null for a slot never set since the last startMethod(), and throws
        // ArrayIndexOutOfBoundsException beyond the array length.
        return xpathLocalVariableNames[slotNumber];
    }

    /**
     * Generate code to assign the value of an expression to a variable
     *
     * @param variableName       The Java variable to be assigned
     * @param assignmentOperator The Java expression whose value is assigned
     */

    public void assign(String variableName, String assignmentOperator) {
        emit(variableName + " = " + assignmentOperator + ";");
    }

    /**
     * Generate statement to declare a local variable and optionally initialize it.
     *
     * <p>This method returns a string containing the generated statement,
     * but does not actually write this string to the generated output.</p>
     *
     * @param declaredClass The Java class of the variable to be declared
     * @param name          The Java variable name (just the name, no declaration)
     * @param body          If non-null, this is the Java expression to initialize the variable.
     *                      If the variable is final then this parameter must be supplied. Otherwise it may
     *                      be null to indicate that the variable should be initialized to the type's nul value.
     * @param isFinal       True if the variable is to be declared final
     */

    public String generateLocalVariableDeclaration(
            Class declaredClass, String name, String body, boolean isFinal) {

        // Unlike declare(), this method never substitutes an existing variable's name; it only
        // narrows the declared class for "variable..." names.
        if (body != null) {
            // See if there is an existing variable this can replace
            JavaVariable v0 = (JavaVariable)methodVariables.get(body);
            if (v0 != null) {
                if (name.startsWith("variable")) {
                    if (declaredClass.isAssignableFrom(v0.declaredClass)) {
                        declaredClass = v0.declaredClass;
                    }
                }
            }
        }
        JavaVariable jv = new JavaVariable();
        jv.declaredType = declaredClass.getName();
        jv.declaredClass = declaredClass;
        jv.name = name;
        jv.body = body;
        jv.isStatic = false;
        jv.isFinal = isFinal;
        methodVariables.put(name, jv);

        return ((isFinal ? "final " : "") +
                getClassName(declaredClass) + " " +
                name +
                (body == null ? "" : " = " + body) +
                ";");
    }

    /**
     * Register the existence of a final local variable whose declaration is generated elsewhere,
     * without emitting any code.
     *
     * @param declaredClass the Java class of the variable to be declared
     * @param name          the Java variable name (just the name, no declaration)
     */

    public void registerLocalVariable(
            final Class declaredClass,
            final String name) {
        JavaVariable jv = new JavaVariable();
        jv.declaredType = declaredClass.getName();
        jv.declaredClass = declaredClass;
        jv.name = name;
        jv.body = null;
        jv.isStatic = false;
        jv.isFinal = true;
        methodVariables.put(name, jv);
    }

    /**
     * Get a reference to a local variable or instance variable defined in the current method
     * (or the surrounding instance), cast to a given Java class. This method checks to see whether the item
     * is already an instance of the required class, in which case no cast is generated. Otherwise a cast
     * to the required class is generated.
     *
     * @param localVariable The name of the variable in the generated Java code
     * @param declaredClass The type to which the variable is to be cast
     */

    public String cast(String localVariable, Class declaredClass) {
        // Method-local variables are checked before instance variables, so a local with the same
        // name as an instance variable takes precedence.
        JavaVariable jv = (JavaVariable)methodVariables.get(localVariable);
        if (jv == null) {
            jv = (JavaVariable)globalVariables.get(localVariable);
        }
        // An unknown variable is always cast explicitly, because its static type cannot be
        // determined here.
        if (jv == null) {
            // variable not known locally; perform a cast anyway
            return "((" + getClassName(declaredClass) + ")" + localVariable + ")";
        }
        if (declaredClass.isAssignableFrom(jv.declaredClass)) {
            return localVariable;
        }
        // need to cast
        return "((" + getClassName(declaredClass) + ")" + localVariable + ")";
    }

    /**
     * Establish whether a local variable or instance variable defined in the current method
     * is already known to be an instance of the given class
     * @param localVariable the name of the variable to be tested
     * @param declaredClass the class in question
     * @return true if the variable is already known to be an instance of the given class
     */
    
    public boolean isInstance(String localVariable, Class declaredClass) {
        JavaVariable jv = (JavaVariable)methodVariables.get(localVariable);
        if (jv == null) {
            jv = (JavaVariable)globalVariables.get(localVariable);
        }
        if (jv == null) {
            // variable not known locally
            return false;
        }
        return declaredClass.isAssignableFrom(jv.declaredClass);
    }


    /**
     * Add four spaces to the current indentation margin
     */

    public void indent() {
        indentColumn += 4;
        // The padding string doubles when the column reaches its length, keeping the substring in
        // emit() within range however deep the nesting goes.
        if (indentSpaces.length() <= indentColumn) {
            indentSpaces = indentSpaces + indentSpaces;
        }
    }

    /**
     * Remove four spaces from the current indentation margin
     */

    public void outdent() {
        indentColumn -= 4;
        // Each "{" must be matched by a "}" passed through emit(); going below column zero signals
        // unbalanced generated code.
        if (indentColumn < 0) throw new AssertionError("Too many closing braces!");
    }


    /**
     * Notify that we are using a particular XPath context variable in the generated code
     *
     * @param var the variable, which is an expression that evaluates to the context (or argument list)
     */

    public void pushContextVariable(String var) {
        contextVariableStack.push(var);
    }

    /**
     * Notify that the last pushed XPath context variable is no longer being used
     */

    public void popContextVariable() {
        contextVariableStack.pop();
    }

    /**
     * Notify that we are using a particular context item in the generated code
     *
     * @param var the variable, which is an expression that evaluates to the context item
     */

    public void pushContextItemVariable(String var) {
        contextItemVariableStack.push(var);
    }

    /**
     * Notify that the last pushed XPath context item variable is no longer being used
     */

    public void popContextItemVariable() {
        contextItemVariableStack.pop();
    }

    /**
     * Notify that we are using a particular context position in the generated code
     *
     * @param var the variable, which is an expression that evaluates to the context position
     */

    public void pushContextPositionVariable(String var) {
        contextPositionVariableStack.push(var);
    }

    /**
     * Notify that the last pushed XPath context position variable is no longer being used
     */

    public void popContextPositionVariable() {
        contextPositionVariableStack.pop();
    }

    /**
     * Notify that we are using a particular context size in the generated code
     *
     * @param var the variable, which is an expression that evaluates to the context size (last())
     */

    public void pushContextSizeVariable(String var) {
        contextSizeVariableStack.push(var);
    }

    /**
     * Notify that the last pushed XPath context size variable is no longer being used
     */

    public void popContextSizeVariable() {
        contextSizeVariableStack.pop();
    }

    /**
     * Ask what is the current XPath context variable
     *
     * @return the name of the variable representing the latest pushed XPath context variable that is still on the stack;
     *         return "null" if none has been defined.
     */

    public String getContextVariableName() {
        // The literal string "null" is returned so that it can be pasted straight into generated
        // code as a Java argument.
        if (contextVariableStack.isEmpty()) {
            return "null";
        }
        return (String)contextVariableStack.peek();
    }

    /**
     * Ask what is the current context item variable
     *
     * @return the name of the variable representing the latest pushed context item variable that is still on the stack
     * @throws UnsupportedOperationException if none has been defined.
     */

    public String getContextItemVariableName() {
        // Stack.peek() throws EmptyStackException when the stack is empty; it is converted here
        // into a message about the XPath construct used.
        try {
            return (String)contextItemVariableStack.peek();
        } catch (Exception e) {
            throw new UnsupportedOperationException("context item used where it is undefined");
        }
    }

    /**
     * Ask what is the current context position variable
     *
     * @return the name of the variable representing the latest pushed context position variable that is still on the stack
     * @throws UnsupportedOperationException if none has been defined.
     */

    public String getContextPositionVariableName() {
        try {
            return (String)contextPositionVariableStack.peek();
        } catch (Exception e) {
            // The message mentions last() although this is the position stack; the same text is
            // used for the size stack.
            throw new UnsupportedOperationException("last() used where it is undefined");
        }
    }

    /**
     * Ask what is the current context size variable
     *
     * @return the name of the variable representing the latest pushed context size variable that is still on the stack
     * @throws UnsupportedOperationException if none has been defined.
     */

    public String getContextSizeVariableName() {
        try {
            return (String)contextSizeVariableStack.peek();
        } catch (Exception e) {
            throw new UnsupportedOperationException("last() used where it is undefined");
        }
    }

    /**
     * Notify that we are using a particular output receiver variable in the generated code
     *
     * @param var the Java variable holding the receiver, which is managed using push/pop
     */

    public void pushOutputterVariable(String var) {
        outputterVariableStack.push(var);
    }

    /**
     * Notify that the last pushed output receiver variable is no longer being used.
     */

    public void popOutputterVariable() {
        outputterVariableStack.pop();
    }

    /**
     * Ask which variable is holding the output receiver that is currently active.
     *
     * @return the result of the most recent call of {@link #pushOutputterVariable} that is still in scope
     */

    public String getOutputterVariableName() {
        // Unlike the context getters, this throws EmptyStackException if no outputter has been
        // pushed.
        return (String)outputterVariableStack.peek();
    }

    /**
     * Emit a line of Java code to the output file
     *
     * @param code a single line of code in the target language
     */

    public void emit(String code) {
        // A line that starts with "}" is outdented before it is printed, so the closing brace
        // lines up with the statement that opened the block.
        if (code.startsWith("}")) {
            outdent();
        }
        boolean openingBrace = false;
        boolean closingBrace = false;
        boolean inQuote = false;
        boolean inApos = false;
        // Braces inside string or character literals are ignored. The scan toggles on each quote
        // character and does not recognise escaped quotes, so a literal containing \" can upset
        // the brace count.
        for (int i=0; i<code.length(); i++) {
            char c = code.charAt(i);
            if (c == '"') {
                inQuote = !inQuote;
            } else if (c == '\'') {
                inApos = !inApos;
            } else if (c=='{' && !inQuote && !inApos) {
                openingBrace = true;
            } else if (c=='}' && !inQuote && !inApos && i!=0) {
                closingBrace = true;
            }
        }
        // The line is trimmed, so any leading whitespace the caller supplies is replaced by the
        // tracked indentation.
        writer.println(indentSpaces.substring(0, indentColumn) + code.trim());
        // For a line like "} else {" both flags end up set: the leading brace outdents before
        // printing and the inner pair indents then outdents, leaving the body one level in.
        if (openingBrace) {
            indent();   
        }
        if (closingBrace) {
            outdent();
        }
    }

    /**
     * Emit a line of comment to the output file
     *
     * @param text the comment text
     */

    public void emitComment(String text) {
        // The leading newline puts a blank line before each comment; it cannot start with "}", so
        // the indentation is never affected.
        emit("\n// " + text);
    }

    /**
     * Emit a line of Java code that will cause an exception to be thrown indicating an
     * XPathException.
     *
     * @param message   the error message
     * @param errorCode the error code
     */

    public void emitDynamicError(String message, String errorCode) {
        // The message and error code are escaped into Java string literals; the current context
        // variable, or "null", is passed as the third argument.
        emit("dynamicError(" +
                javaEscape(message) + ", " +
                javaEscape(errorCode) + ", " +
                getContextVariableName() + ");");
    }

    public String declareNameCode(int code) {
        // Recording the code makes epilogue() declare and initialise a matching int field; the
        // returned name is the field the generated code refers to.
        namecodes.add(code);
        return allocateJavaName(code);
    }

    public String declareNamespaceCode(int code) {
        namespaceCodes.add(code);
        // Field names follow "nsc" plus the code, matching the declarations emitted in epilogue().
        return "nsc" + code;
    }

    private String allocateJavaName(int nc) {
        FastStringBuffer sb = new FastStringBuffer(40);
        // The numeric prefix keeps names unique; the local-name suffix is there only for
        // readability. Name code 5 with local name "a-b" gives "nc5_a_b".
        sb.append("nc" + nc + "_");
        appendJavaName(nc, sb);
        return sb.toString();
    }

    private void appendJavaName(int nc, FastStringBuffer sb) {
        String local = getNamePool().getLocalName(nc);
        appendJavaName(local, sb);
    }

    private void appendJavaName(String local, FastStringBuffer sb) {
        for (int i=0; i<local.length(); i++) {
            char c = local.charAt(i);
            // Hyphens and dots are legal in XML names but not in Java identifiers.
            if (c == '-' || c == '.') {
                c = '_';
            }
            // Characters from code 127 upward are dropped, so an entirely non-ASCII local name
            // contributes nothing and only the numeric prefix keeps the identifier distinct.
            if (c < 127) {
                sb.append(c);
            }
        }
    }

    /**
     * Take any valid name as proposed by the user, and return a valid Java name
     * based on this proposal. In practice this means replacing any hyphens and dots with
     * underscores and dropping non-ASCII characters.
     *
     * @param proposedName, the name as proposed by the user (not necessarily a valid Java name)
     * @return a valid Java name in which hyphens and dots are replaced by underscores.
     */

    public String makeValidJavaName(String proposedName) {
        // An input made only of characters at or above 127 yields an empty string, which is not a
        // valid Java name.
        FastStringBuffer b2 = new FastStringBuffer(proposedName.length());
        appendJavaName(proposedName, b2);
        return b2.toString();
    }

    /**
     * Declare an instance variable
     *
     * @param classname    The Java class of the instance variable
     * @param variableName The variable name (just the name, no declaration). If this
     *                     is passed as null, the routine will generate a unique variable name
     * @param initialValue The Java expression to initialize the variable
     * @param isStatic     true if the variable is to be static
     * @param isFinal      true if the variable is to be final (constant)
     * @return the name of the variable; static final constants with the same initial value
     *         and class share one pooled variable
     */

    public String emitInstanceVariable(Class classname, String variableName, String initialValue,
                                       boolean isStatic, boolean isFinal) {
        // Only anonymous static final constants are pooled. The pool is keyed by the initializer
        // text, and a match is reused only when the declared class name is also the same.
        if (isStatic && isFinal && variableName == null) {
            // See if this is one we can pool
            JavaVariable jv = (JavaVariable)pooledConstants.get(initialValue);
            if (jv != null && jv.declaredType.equals(classname.getName())) {
                variableName = jv.name;
            } else {
                jv = new JavaVariable();
                jv.declaredType = classname.getName();
                jv.declaredClass = classname;
                jv.name = "constant" + getUniqueNumber();
                jv.body = initialValue;
                jv.isStatic = isStatic;
                jv.isFinal = isFinal;
                variableName = jv.name;
                instanceLevelDeclarations.add(jv);
                // A second constant with the same text but a different class replaces this pool
                // entry; the earlier constant stays declared but is no longer reused.
                pooledConstants.put(initialValue, jv);
                // Entering pooled constants in globalVariables lets cast() see their declared
                // class.
                globalVariables.put(jv.name, jv);
            }
        } else {
            JavaVariable jv = new JavaVariable();
            jv.declaredType = classname.getName();
            jv.declaredClass = classname;
            // Names supplied by callers are not checked for collisions with existing instance
            // variables.
            if (variableName == null) {
                jv.name = "var" + getUniqueNumber();
            } else {
                jv.name = variableName;
            }
            jv.body = initialValue;
            jv.isStatic = isStatic;
            jv.isFinal = isFinal;
            variableName = jv.name;
            instanceLevelDeclarations.add(jv);
            globalVariables.put(jv.name, jv);
        }
        return variableName;
    }

    /**
     * Declare and allocate an instance variable in the generated code to hold a Collator corresponding
     * to a given collation URI. The name of the allocated collator is associated with the collation
     * URI so that the same collator is used to access the same collation within a given query or
     * transformation.
     *
     * @param collationName the URI of the collation in the source code
     * @return the name of the Java variable that will hold the collator at run-time
     */

    public String collationVariable(String collationName) {
        String var = (String)collations.get(collationName);
        // One collator field is created per distinct collation URI, and later requests share it.
        if (var == null) {
            int n = getUniqueNumber();
            var = "collation" + n;
            collations.put(collationName, var);
            Class stringCollatorClass = StringCollator.class;
            // The initializer refers to "config" in the generated code. Since the field
            // is neither static nor final, the assignment is emitted inside initializeGlobals().
            emitInstanceVariable(stringCollatorClass, var, "config.getCollationURIResolver().resolve(" + javaEscape(collationName) + ", \"\", config)", false, false);
        }
        return var;
    }


    public void prologue(boolean isMainModule) {
        if (writer == null) {
            writer = new PrintWriter(System.out);
        }
        // Only a main module produces a class header; library modules are rejected.
        if (isMainModule) {

            // Both null and an empty package name mean no package statement, so the class goes in
            // the unnamed package.
            if (!(packageName == null || packageName.equals(""))) {
                emit("package " + packageName + ";");
                emit("");
            }

            // Output import statements

            for (int i = 0; i < knownPackages.length; i++) {
                emit("import " + knownPackages[i] + ".*;");
            }

            for (int i = 0; i < knownClasses.length; i++) {
                emit("import " + knownClasses[i] + ";");
            }

            emit("");
            String superClass = superClassName;
            if (superClass == null) {
                // When no superclass is given, one of the two deploy classes is used depending on
                // servlet mode.
                superClass = (servletMode ? "com.welromex.deploy.CompiledQueryServlet" : "com.welromex.deploy.CompiledUserQuery");
            }

            emit("public class " + className + " extends " + superClass + " {");
            emit("");
        } else {
            throw new UnsupportedOperationException("Library modules not yet supported");
        }
    }

    private Class getDeclaredClassForVariable(GlobalVariable var) {
        Expression select = var.getSelectExpression();
        if (select != null) {
            // A select expression decides the Java class; only when it is absent, as for an
            // external parameter, does the declared type decide.
            boolean toMany = Cardinality.allowsMany(select.getCardinality());
            // An atomic literal is tested first, so it becomes AtomicValue even if its cardinality
            // would allow many.
            if (select instanceof Literal && ((Literal)select).getValue() instanceof AtomicValue) {
                return ATOMIC_VALUE;
            } else if (toMany) {
                return valueRepresentationClass;
            } else {
                return ITEM;
            }
        }
        SequenceType type = var.getRequiredType();
        // With no required type, ValueRepresentation is used because any sequence may be supplied.
        if (type == null || Cardinality.allowsMany(type.getCardinality())) {
            return valueRepresentationClass;
        } else if (type.getPrimaryType().isAtomicType()) {
            return ATOMIC_VALUE;
        } else {
            return ITEM;
        }
    }

    /**
     * Compile a global variable
     *
     * @param var the GlobalVariable
     */

    public void compileGlobalVariable(GlobalVariable var) {

        Expression select = var.getSelectExpression();
        // The field or method name comes from the slot number, so the same name is rebuilt in
        // epilogue() for setExternalVariable and the missing-value checks.
        String globalVarName = "global" + var.getSlotNumber();
        Class declaredClass = getDeclaredClassForVariable(var);
        boolean toMany;
        if (select != null) {
            toMany = Cardinality.allowsMany(select.getCardinality());
        } else {
            SequenceType type = var.getRequiredType();
            toMany = (type == null ? true : Cardinality.allowsMany(type.getCardinality()));
        }

        // In servlet mode each global is a method reading the controller's bindery, so values are
        // held per request rather than in instance fields.
        if (isInServletMode()) {
            numberOfGlobalVariables++;
            if (var instanceof GlobalParam) {
                externalVariables.put(var.getVariableQName().getClarkName(), var);
            }

            emitComment("");
            emitComment("declare variable " + var.getVariableQName().getDisplayName() + " at line " + var.getLineNumber());
            emitComment("");
            emit("private " + getClassName(declaredClass) + ' ' + globalVarName + "(final XPathContext context) throws XPathException {");
            startMethod();
            pushContextVariable("context");
            // A non-parameter atomic literal needs no caching and is returned directly; a
            // parameter still goes through the bindery, because a supplied value must override its
            // default.
            if (!(var instanceof GlobalParam) && select instanceof Literal && ((Literal)select).getValue() instanceof AtomicValue) {
                AtomicValue av = (AtomicValue)((Literal)select).getValue();
                ValueCompiler vc = getValueCompiler(av);
                emit("return " + vc.compileToItem(this, av) + ';');
            } else {
                // ValueRepresentation is what the bindery returns, so only a narrower declared
                // class needs a cast.
                String prefix = (declaredClass == valueRepresentationClass ? "" : "(" + getClassName(declaredClass) + ")");
                declare(declaredClass, globalVarName, prefix + "context.getController().getBindery().getGlobalVariable(" + var.getSlotNumber() + ")", false);
                // The bindery slot is filled on first use, so later calls, and values already
                // supplied, skip evaluation.
                emit("if (" + globalVarName + " == null) {");  // lazy evaluation in case it's already bound

                if (select == null) {
                    // An external variable without a default that was never bound raises XPDY0002
                    // when it is first read.
                    emitDynamicError("No value supplied for external variable " + var.getVariableQName().getDisplayName(), "XPDY0002");
                } else {
                    if (select instanceof Literal && ((Literal)select).getValue() instanceof AtomicValue) {
                        AtomicValue av = (AtomicValue)((Literal)select).getValue();
                        ValueCompiler vc = getValueCompiler(av);
                        assign(globalVarName, vc.compileToItem(this, av) + ';');
                    } else if (toMany) { // returns a sequence value
                        String code = compileToIterator(select);
                        assign(globalVarName, "SequenceExtent.makeSequenceExtent(" + code + ')');
                    } else {
                        assign(globalVarName, compileToItem(select));    // may return an atomic value
                    }
                    // Storing the computed value makes later calls in the same request reuse it.
                    emit("context.getController().getBindery().setGlobalVariable(" + var.getSlotNumber() + ", " + globalVarName + ");");
                }
                emit("}");
                emit("return " + globalVarName + ";");
            }

            popContextVariable();
            endMethod();
            emit("}");
        } else {
            if (var instanceof GlobalParam) {
                if (select == null) {
                    // A parameter without a default is declared with no initializer; it is filled
                    // only by setExternalVariable, and initializeGlobals checks it for null.
                    emitInstanceVariable(valueRepresentationClass, globalVarName, null, false, false);
                }
                externalVariables.put(var.getVariableQName().getClarkName(), var);
            }
            if (select != null) {
                String initializer = null;
                if (select instanceof Literal && ((Literal)select).getValue() instanceof AtomicValue) {
                    AtomicValue av = (AtomicValue)((Literal)select).getValue();
                    ValueCompiler vc = getValueCompiler(av);
                    initializer = vc.compileToItem(this, av);
                } else {
                    // A non-literal initializer is wrapped in a private method, so its evaluation
                    // can run with a context when initializeGlobals assigns the field.
                    emitComment("");
                    emitComment("declare variable " + var.getVariableQName().getDisplayName() + " at line " + var.getLineNumber());
                    emitComment("");
                    emit("private " + getClassName(declaredClass) + " initialize_" + globalVarName + "(final XPathContext context) throws XPathException {");
                    startMethod();
                    pushContextVariable("context");
                    if (toMany) { // returns a sequence value
                        String code = compileToIterator(select);
                        emit("return SequenceExtent.makeSequenceExtent(" + code + ");");
                    } else {
                        String item = compileToItem(select);
                        emit("return " + item + ";");
                    }
                    popContextVariable();
                    endMethod();
                    emit("}");
                    initializer = "initialize_" + globalVarName + "(context)";
                }
                // Only when select is non-null does this declaration happen, so a parameter with a
                // default is declared once here and never by the earlier branch.
                emitInstanceVariable(declaredClass, globalVarName, initializer, false, false);
            }
        }
    }

    /**
     * Generate the class name as it appears in the Java code. This will be the
     * simple class name if the class is part of the imported packages or classes,
     * and the full class name otherwise
     * @param clazz the class
     * @return the (possibly abbreviated) class name
     */

    public String getClassName(Class clazz) {
        // Arrays are named element first, so String[][] becomes "String[][]".
        if (clazz.isArray()) {
            return getClassName(clazz.getComponentType()) + "[]";
        }
        final String classPackage;
        String fullname = clazz.getName();
        int lastDot = fullname.lastIndexOf('.');
        if (lastDot < 0) {
            // must be in the unnamed package
            return fullname;
        } else {
            classPackage = fullname.substring(0, lastDot);
        }
        // Known packages are imported with ".*" by prologue(), so classes in them can use simple
        // names; a class in a subpackage does not match, because the package must be equal
        // exactly.
        for (int i = 0; i < knownPackages.length; i++) {
            if (classPackage.equals(knownPackages[i])) {
                return fullname.substring(lastDot+1);
            }

        }

        // These single-class imports must stay in step with the list that prologue() emits.
        for (int i = 0; i < knownClasses.length; i++) {
            if (fullname.equals(knownClasses[i])) {
                return fullname.substring(lastDot+1);
            }

        }
        return fullname;
    }

    /**
     * Compile a function. The method is emitted according to the rules
     * for the evaluation mode appropriate to the function.
     * @param fn the function to be compiled
     */

    public void compileFunction(XQueryFunction fn) {
        emitComment("");
        emitComment("declare function " + fn.getDisplayName() + " at line " + fn.getLineNumber());
        emitComment("");
        UserFunction uf = fn.getUserFunction();
        String methodName = getMethodName(uf);
        // evaluation modes: MAKE_CLOSURE = iterator, CALL_EVALUATE_ITEM = single item, ITERATE_AND_MATERIALIZE = value, PROCESS = push to receiver
        int evaluationMode = getFunctionEvaluationMode(uf);
        boolean tailRecursive = uf.isTailRecursive();
        String returnType = null;
        // ITERATE_AND_MATERIALIZE leaves returnType null, so this path prints a "null" return type;
        // getFunctionEvaluationMode() only ever produces MAKE_CLOSURE, CALL_EVALUATE_ITEM or PROCESS.
        if (evaluationMode == ExpressionTool.MAKE_CLOSURE) {
            returnType = "SequenceIterator";
        } else if (evaluationMode == ExpressionTool.CALL_EVALUATE_ITEM) {
            returnType = "Item";
        } else if (evaluationMode == ExpressionTool.PROCESS) {
            returnType = "void";
        }
        // Parameters are final except in a tail-recursive function.
        String mods = (tailRecursive ? "" : "final ");
        emit("private " + returnType + " " + methodName + "(");
        // Two indents place the parameter lines under the method header; they are undone after the
        // closing parameter line.
        indent();
        indent();

        startMethod();
        int n = fn.getNumberOfArguments();
        for (int a = 0; a < n; a++) {
            String lvn = "param" + a;
            setXPathVariableName(a, lvn);
            // The variable map entry for argument a gives the name printed in the trailing
            // comment that shows the XQuery parameter name.
            StructuredQName slot = (StructuredQName)fn.getUserFunction().getStackFrameMap().getVariableMap().get(a);
            String name = "$" + slot.getDisplayName();
            Class uType = getJavaClassForFunctionParameter(uf, a);
            if (uType == NODE_INFO) {
                emit(mods + "NodeInfo " + lvn + ",  // " + name);
                registerLocalVariable(NODE_INFO, lvn);
            } else if (uType == ATOMIC_VALUE) {
                emit(mods + "AtomicValue " + lvn + ",  // " + name);
                registerLocalVariable(ATOMIC_VALUE, lvn);
            } else if (uType == ITEM) {
                emit(mods + "Item " + lvn + ",  // " + name);
                registerLocalVariable(ITEM, lvn);
            } else if (uType == valueRepresentationClass) {
                emit(mods + "ValueRepresentation " + lvn + ",  // " + name);
                registerLocalVariable(valueRepresentationClass, lvn);
            } else {
                // getJavaClassForFunctionParameter() returns only the four classes tested above,
                // so reaching here means those two methods have fallen out of step.
                throw new IllegalArgumentException();
            }
        }
        // The context always comes last, after a trailing comma on every parameter line, so a
        // function with no arguments is still valid Java.
        emit("    final XPathContext context) throws XPathException {");
        outdent();
        outdent();
        pushContextVariable("context");

        Expression body = uf.getBody();
        if (evaluationMode == ExpressionTool.ITERATE_AND_MATERIALIZE) {
            String s = compileToValueRepresentation(body);
            if (s != null) {
                emit("return " + s + ";");
            }
        } else if (evaluationMode == ExpressionTool.MAKE_CLOSURE) {
            String s = compileToIterator(body);
            if (s != null) {
                emit("return " + s + ";");
            }
        } else if (evaluationMode == ExpressionTool.CALL_EVALUATE_ITEM) {
            String s = compileToItem(body);
            if (s != null) {
                emit("return " + s + ";");
            }
        } else if (evaluationMode == ExpressionTool.PROCESS) {
            // In push mode the function writes to the receiver of the calling context and returns
            // nothing.
            declare(SequenceReceiver.class, "out", "context.getReceiver()", true);
            pushOutputterVariable("out");
            compilePush(body);
            popOutputterVariable();
        }

        popContextVariable();
        endMethod();
        emit("}");
        emit("");
    }

    /**
     * Compute the Java class to be used for a parameter of a user function.
     * <p>If the required cardinality is exactly one, NodeInfo is used for node types,
     * AtomicValue for atomic types, and Item otherwise. In all other cases ValueRepresentation
     * is used.</p>
     *
     * @param uf       the function in question
     * @param argindex the index of the parameter
     * @return the class to be used for the parameter in the generated Java code
     */

    public Class getJavaClassForFunctionParameter(UserFunction uf, int argindex) {
        UserFunctionParameter param = uf.getParameterDefinitions()[argindex];
        ItemType t = param.getRequiredType().getPrimaryType();
        // The literal is compared directly with the cardinality value for exactly one; any other
        // cardinality maps to ValueRepresentation.
        if (param.getRequiredType().getCardinality() == StaticProperty.EXACTLY_ONE) {   // exactly one
            if (getTypeHierarchy().isSubType(t, AnyNodeTest.getInstance())) {
                return NODE_INFO;
            } else if (getTypeHierarchy().isSubType(t, BuiltInAtomicType.ANY_ATOMIC)) {
                return ATOMIC_VALUE;
            } else {
                return ITEM;
            }
        } else {
            return valueRepresentationClass;
        }
    }

    /**
     * Generate the method name to be used for a given user-defined function
     *
     * @param fn the user-defined function
     * @return the method name to be used in the generated Java code
     */

    public String getMethodName(UserFunction fn) {
        FastStringBuffer sb = new FastStringBuffer(100);
        StructuredQName qName = fn.getFunctionName();
        int nameCode = getNamePool().allocate(qName.getPrefix(), qName.getNamespaceURI(), qName.getLocalName());
        sb.append("function");
        // The mask keeps the fingerprint part of the name code, so the same function name yields
        // the same method name whatever its prefix; the arity separates overloads.
        sb.append(Integer.toString(nameCode & 0xfffff));
        sb.append("_");
        sb.append(Integer.toString(fn.getNumberOfArguments()));
        sb.append("_");
        appendJavaName(nameCode, sb);
        return sb.toString();
    }

    /**
     * Select a mode of evaluation for a user-defined function. Functions whose body is an
     * instruction or creates new nodes, or that call a function evaluated in push mode, are
     * evaluated in push mode (PROCESS); otherwise the function returns an iterator (MAKE_CLOSURE) if its result
     * may contain more than one item, or a single item (CALL_EVALUATE_ITEM).
     * @param fn the function to be evaluated
     * @return the chosen evaluation mode
     */

    public int getFunctionEvaluationMode(UserFunction fn) {
        // Modes are cached per function, which also keeps recursive lookups from looping.
        Integer known = (Integer)functionEvaluationModes.get(fn);
        if (known != null) {
            return known.intValue();
        }
        int mode = ExpressionTool.UNDECIDED;
        Expression body = fn.getBody();
        if (body instanceof Instruction) {
            mode = ExpressionTool.PROCESS;
        } else if ( isCreativeAssignation(body) ) {
            mode = ExpressionTool.PROCESS;
        } else {
            // The function is marked as unresolved while its callees are examined, so that
            // recursive calls terminate; it uses push mode if any callee does.

            functionEvaluationModes.put(fn, new Integer(ExpressionTool.UNDECIDED));
            Set contributors = new HashSet(20);
            fn.gatherDirectContributingCallees(contributors);
            Iterator iter = contributors.iterator();
            while (iter.hasNext()) {
                UserFunction func = (UserFunction)iter.next();
                // A direct self-call is skipped; an indirect cycle comes back through the UNDECIDED entry
                // cached above.
                if (func != fn) {
                    int m = getFunctionEvaluationMode(func);
                    if (m == ExpressionTool.PROCESS) {
                        mode = ExpressionTool.PROCESS;
                        break;
                    }
                }
            }
        }
        // This fallback is reached only by the non-push path, which chooses between iterator and
        // single item by cardinality.
        if (mode == ExpressionTool.UNDECIDED) {
            if (Cardinality.allowsMany(body.getCardinality())) {
                mode = ExpressionTool.MAKE_CLOSURE;
            } else {
                mode = ExpressionTool.CALL_EVALUATE_ITEM;
            }            
        }
        // The final mode replaces the UNDECIDED placeholder. Callers that read the placeholder during
        // recursion keep the answer they got then.
        functionEvaluationModes.put(fn, new Integer(mode));
        return mode;
    }

    private static boolean isCreativeAssignation(Expression exp) {
        // The test looks through nested let/for style assignations, so a body like "let $x := ...
        // return <e/>" counts as creating nodes.
        return (exp instanceof Instruction && ((Instruction)exp).createsNewNodes()) ||
               (exp instanceof Assignation && isCreativeAssignation(((Assignation)exp).getAction()));

    }
    /**
     * Compile a query or transformation that has been wrapped in an expression
     *
     * @param main the expression to be compiled
     */

    public void compileMainExpression(Expression main) {

        startMethod();

        emit("public void process(final XPathContext context) throws XPathException {");
        pushContextVariable("context");
        pushContextItemVariable("context.getContextItem()");
        // The main expression runs with position 1, and no size variable is pushed, so last() at
        // top level throws UnsupportedOperationException.
        pushContextPositionVariable("IntegerValue.PLUS_ONE");
        emit("SequenceReceiver out = context.getReceiver();");
        // This pushes directly; it is the same as pushOutputterVariable("out").
        outputterVariableStack.push("out");
        compilePush(main);
        // The closing brace is emitted before the pops; the stacks only track names while code is
        // generated.
        emit("}");
        popContextVariable();
        popContextItemVariable();
        popContextPositionVariable();
        outputterVariableStack.pop();
        endMethod();
        emit("");
    }

    /**
     * Output the epilogue, which consists of initialization for all the static strings, types, and namespaces
     */

    public void epilogue() {
        // Key classes become inner classes of the generated class, so they must be emitted before
        // the closing brace written further down.
        compileKeyDefinitionClasses();
        emit("");
        emit("GenericAtomicComparer defaultComparer;");

        IntIterator iter;
        // The fields are declared here and assigned in initializeGlobals, because their values
        // come from the run-time name pool.
        iter = namecodes.iterator();
        while (iter.hasNext()) {
            int nc = iter.next();
            emit("int " + allocateJavaName(nc) + ";");
        }

        iter = namespaceCodes.iterator();
        while (iter.hasNext()) {
            int nsc = iter.next();
            emit("int nsc" + nsc + ";");
        }

        for (int k=0; k<namespaceContexts.size(); k++) {
            // Numbering starts at 1, matching the names returned by compileNamespaceContext().
            emit("NamespaceResolver namespaceContext" + (k+1) + ";");
        }

        Iterator iter2 = instanceLevelDeclarations.iterator();
        while (iter2.hasNext()) {
            JavaVariable v = (JavaVariable)iter2.next();
            emit((v.isFinal ? "final " : "") +
                    (v.isStatic ? "static " : "") +
                    getClassName(v.declaredClass) + " " + v.name +
                    (v.isFinal ? " = " + v.body : "") +
                    ";");
        }

        emit("");
        String controller = (isInServletMode() ? ", Controller controller" : "");
        String parameterVisibility = (isInServletMode() ? "protected" : "public");
        emit(parameterVisibility + " void setExternalVariable(String clarkName, ValueRepresentation value" + controller + ") {");

        if (externalVariables.size() != 0) {
            boolean first = true;
            Iterator names = externalVariables.keySet().iterator();
            while (names.hasNext()) {
                String clarkName = (String)names.next();
                // The first branch opens with "if" and each later one with "} else if"; emit()
                // counts the leading brace as an outdent and the trailing one as an indent, so the
                // chain stays aligned.
                emit((first ? "if" : "} else if") + " (clarkName.equals(" + javaEscape(clarkName) + ")) {");
                if (isInServletMode()) {
                    int slot = ((GlobalVariable)externalVariables.get(clarkName)).getSlotNumber();
                    emit("controller.getBindery().setGlobalVariable(" + slot + ", value);");
                } else {
                    GlobalVariable var = (GlobalVariable)externalVariables.get(clarkName);
                    int slot = var.getSlotNumber();
                    String globalName = "global" + slot;
                    Class declaredClass = getDeclaredClassForVariable(var);
                    String prefix = (declaredClass == valueRepresentationClass ? "" : "(" + getClassName(declaredClass) + ")");
                    // Outside servlet mode the supplied value is cast to the field's declared
                    // class, so a value of the wrong shape fails with ClassCastException at run
                    // time.
                    assign(globalName, prefix + "value");
                }
                first = false;
            }
            emit("}");
        }
        emit("}");
        emit("");

        // In servlet mode initializeGlobals takes no context, yet variable initializers that refer
        // to "context" are still emitted there.
        String classnameParam = (isInServletMode() ? "" : "XPathContext context");
        emit("public void initializeGlobals(" + classnameParam + ") throws XPathException {");
        startMethod();
          emit("defaultComparer = new GenericAtomicComparer(CodepointCollator.getInstance(), config.getConversionContext());");

        NamePool np = config.getNamePool();
        iter = namecodes.iterator();
        while (iter.hasNext()) {
            int nc = iter.next();
            // Prefix, URI and local name are quoted without escaping, so a quote or backslash in
            // them would make the generated source invalid. A code without prefix bits (such as
            // the fingerprint of a type) is allocated without a prefix, giving the same code back.
            emit(allocateJavaName(nc) + " = namePool.allocate(" +
                '"' + ((nc & 0xfff00000) == 0 ? "" : np.getPrefix(nc)) + '"' + ", " +
                '"' + np.getURI(nc) + '"' + ", " +
                '"' + np.getLocalName(nc) + '"' +
                ");");
        }

        iter = namespaceCodes.iterator();
        while (iter.hasNext()) {
            int nsc = iter.next();
            emit("nsc" + nsc + " = namePool.allocateNamespaceCode(" +
                '"' + np.getPrefixFromNamespaceCode(nsc) + '"' + ", " +
                '"' + np.getURIFromNamespaceCode(nsc) + '"' +
                ");");
        }

        // if there's any work to do to create namespace contexts, do it here
        for (int k=0; k<namespaceContexts.size(); k++) {
            List ns = (List)namespaceContexts.get(k);
            // A unique suffix keeps each codes array name distinct within the one method.
            int u = getUniqueNumber();
            FastStringBuffer codes = new FastStringBuffer(100);
            codes.append("int[] codes" + u + " = {");
            for (int a=0; a<ns.size(); a++) {
                if (a != 0) codes.append(", ");
                codes.append((String)ns.get(a));
            }
            codes.append("};");
            emit(codes.toString());
            emit("namespaceContext" + (k+1) + " = new SavedNamespaceContext(codes" + u + ", namePool);");
        }

        // This check runs before field initializers below, so an unbound external variable fails
        // before any initializer that might use it.
        if (!isInServletMode() && externalVariables.size() != 0) {
            boolean first = true;
            Iterator names = externalVariables.keySet().iterator();
            while (names.hasNext()) {
                String clarkName = (String)names.next();
                GlobalVariable var = (GlobalVariable)externalVariables.get(clarkName);
                if (var.getSelectExpression() == null) {
                    int slot = var.getSlotNumber();
                    String globalName = "global" + slot;
                    // "if"/"else if" chaining means only the first missing parameter in map order
                    // is reported.
                    emit((first ? "if" : "} else if") + " (" + globalName + " == null) {");
                    emitDynamicError("External variable " + clarkName + " has not been given a value", "XPDY0002");
                    first = false;
                }
            }
            if (!first) {
                emit("}");
            }

        }

        iter2 = instanceLevelDeclarations.iterator();
        while (iter2.hasNext()) {
            JavaVariable v = (JavaVariable)iter2.next();
            // Static and final variables are initialized elsewhere, and ones without a body have
            // nothing to assign.
            if (!(v.isStatic || v.isFinal || v.body == null)) {
                emit(v.name + " = " + v.body + ";");
            }
        }

        // Key setters are emitted inside initializeGlobals so that they can use the executable and
        // config at run time.
        compileKeyDefinitionSetters();

        endMethod();
        emit("}");

        emit("");

        // Initialize static variables (if needed)

        boolean first = true;
        iter2 = instanceLevelDeclarations.iterator();
        while (iter2.hasNext()) {
            JavaVariable v = (JavaVariable)iter2.next();
            // Static non-final variables share one static block, which is opened lazily only when
            // at least one exists.
            if (v.isStatic && !v.isFinal) {
                if (first) {
                    first = false;
                    emit("static {");
                    startMethod();
                }
                emit(v.name + " = " + v.body + ";");
            }
        }
        if (!first) {
            endMethod();
            emit("}");
        }


        if (isInServletMode()) {
            emit("");
            emit("protected int getNumberOfGlobalVariables() {");
            emit("return " + numberOfGlobalVariables + ";");
            emit("}");
        }

        if (!isInServletMode()) {
            emit("");
            emit("public static void main(String[] args) throws Exception {");
            emit("new " + className + "().mainCommand(args);");
            emit("}");
        }

        emit("}");

        // The timestamp goes in a comment after the closing brace of the class, so rerunning on
        // the same input changes only this line.
        String nowTime = new DateTimeValue(new GregorianCalendar(), true).getStringValue();
        emitComment("Generated by Saxon-SA at " + nowTime +
                (baseURI == null ? "" : " from " + baseURI));

        // Closing the writer ends the output; nothing can be emitted after epilogue().
        writer.close();

    }

    /**
     * Generate Java code to push the results of evaluating an expression to the current
     * output receiver
     *
     * @param expr The expression to be compiled.
     *             This method looks up the appropriate expression compiler and calls
     *             the compilePush() method of the expression compiler.
     */

    public void compilePush(Expression expr) {
        ExpressionCompiler c = getExpressionCompiler(expr);
        c.compilePush(this, expr);
    }

    /**
     * Generate Java code for an expression that will generate the results of evaluating
     * that expression as a sequence of items in a SequenceIterator
     *
     * @param expr The expression to be compiled.
     * @return a string containing Java code that evaluates an expression and returns a
     *         SequenceIterator as its result.
     */

    public String compileToIterator(Expression expr) {
        ExpressionCompiler c = getExpressionCompiler(expr);
        return c.compileToIterator(this, expr);
    }

    /**
     * Generate Java code to iterate over an expression, assigning each value
     * in turn to a variable, and performing some action for each item
     *
     * @param expr        The expression to be compiled.
     * @param loopAction the action to be performed for each item in the sequence
     */

    public void compileAsLoop(Expression expr, LoopAction loopAction) {
        ExpressionCompiler c = getExpressionCompiler(expr);
        c.compileAsLoop(this, expr, loopAction);
    }


    /**
     * Generate Java code for an expression that evaluates to a single item.
     *
     * @param expr The expression to be compiled.
     * @return a string containing Java code that evaluates the expression and returns
     *         the item
     */

    public String compileToItem(Expression expr) {
        ExpressionCompiler c = getExpressionCompiler(expr);
        return c.compileToItem(this, expr);
    }

    /**
     * Generate code to evaluate the effective boolean value of an expression.
     */

    public String compileToEffectiveBooleanValue(Expression expr, ReturnAction action) {
        ExpressionCompiler c = getExpressionCompiler(expr);
        return c.compileToEffectiveBooleanValue(this, expr, action);
    }

    /**
     * Generate Java code that will evaluate an expression as a CharSequence.
     */

    public String compileToCharSequence(Expression expr) {
        ExpressionCompiler c = getExpressionCompiler(expr);
        return c.compileToCharSequence(this, expr);
    }

    /**
     * Compile an expression to its full generality, resulting in run-time code which
     * evaluates the expression and returns a value. The value will typically be represented
     * as an object of type {@link net.sf.saxon.om.ValueRepresentation}
     */

    public String compileToValueRepresentation(Expression expr) {
        ExpressionCompiler c = getExpressionCompiler(expr);
        return c.compileToValueRepresentation(this, expr);
    }


    /**
     * Generate Java code to construct an internal representation of an ItemType
     *
     * @param itemType the ItemType
     * @return the Java code, which will be an identifier declared as an instance variable
     */

    public String compileItemType(ItemType itemType) {
        if (itemType instanceof NodeTest) {
            return compileNodeTest((NodeTest)itemType);
        } else if (itemType instanceof BuiltInAtomicType) {
            // For all built-in atomic types the Java code is the same
            // as can be used to refer to the type used internally by Saxon
            return getBuiltInTypeVariable(((BuiltInAtomicType)itemType).getFingerprint());
        } else if (itemType instanceof UserAtomicType) {
            int fp = ((UserAtomicType)itemType).getFingerprint();
            String nameCodeName = declareNameCode(fp);
            String itemTypeName = "type_" + allocateJavaName(fp);
            // Each user type is declared once per fingerprint; later requests return the same
            // field name.
            if (!declaredTypes.contains(fp)) {
                itemTypeName = emitInstanceVariable(userAtomicTypeClass, itemTypeName,
                        "(UserAtomicType)config.getSchemaType(" + nameCodeName + ')',
                        false, false);
                declaredTypes.add(fp);
            }
            return itemTypeName;
        } else {
            throw new UnsupportedOperationException("Can't compile ItemType " + itemType.getClass());
        }
    }

    private String getBuiltInTypeVariable(int fp) {
        // These integers are Saxon's fixed built-in type fingerprints; any code not listed falls
        // back to a run-time lookup by fingerprint.
        switch (fp) {
            case StandardNames.XS_STRING:
                return 	"BuiltInAtomicType.STRING";
            case StandardNames.XS_BOOLEAN:
                return 	"BuiltInAtomicType.BOOLEAN";
            case StandardNames.XS_DECIMAL:
                return 	"BuiltInAtomicType.DECIMAL";
            case StandardNames.XS_FLOAT:
                return 	"BuiltInAtomicType.FLOAT";
            case StandardNames.XS_DOUBLE:
                return 	"BuiltInAtomicType.DOUBLE";
            case StandardNames.XS_DURATION:
                return 	"BuiltInAtomicType.DURATION";
            case StandardNames.XS_DATE_TIME:
                return 	"BuiltInAtomicType.DATE_TIME";
            case StandardNames.XS_TIME:
                return 	"BuiltInAtomicType.TIME";
            case StandardNames.XS_DATE:
                return 	"BuiltInAtomicType.DATE";
            case StandardNames.XS_G_YEAR_MONTH:
                return 	"BuiltInAtomicType.G_YEAR_MONTH";
            case StandardNames.XS_G_YEAR:
                return 	"BuiltInAtomicType.G_YEAR";
            case StandardNames.XS_G_MONTH_DAY:
                return 	"BuiltInAtomicType.G_MONTH_DAY";
            case StandardNames.XS_G_DAY:
                return 	"BuiltInAtomicType.G_DAY";
            case StandardNames.XS_G_MONTH:
                return 	"BuiltInAtomicType.G_MONTH";
            case StandardNames.XS_HEX_BINARY:
                return 	"BuiltInAtomicType.HEX_BINARY";
            case StandardNames.XS_BASE64_BINARY:
                return 	"BuiltInAtomicType.BASE64_BINARY";
            case StandardNames.XS_ANY_URI:
                return 	"BuiltInAtomicType.ANY_URI";
            case StandardNames.XS_QNAME:
                return 	"BuiltInAtomicType.QNAME";
            case StandardNames.XS_NOTATION:
                return 	"BuiltInAtomicType.NOTATION";
            case StandardNames.XS_INTEGER:
                return 	"BuiltInAtomicType.INTEGER";
            case StandardNames.XS_NON_POSITIVE_INTEGER:
                return 	"BuiltInAtomicType.NON_POSITIVE_INTEGER";
            case StandardNames.XS_NEGATIVE_INTEGER:
                return 	"BuiltInAtomicType.NEGATIVE_INTEGER";
            case StandardNames.XS_LONG:
                return 	"BuiltInAtomicType.LONG";
            case StandardNames.XS_INT:
                return 	"BuiltInAtomicType.INT";
            case StandardNames.XS_SHORT:
                return 	"BuiltInAtomicType.SHORT";
            case StandardNames.XS_BYTE:
                return 	"BuiltInAtomicType.BYTE";
            case StandardNames.XS_NON_NEGATIVE_INTEGER:
                return 	"BuiltInAtomicType.NON_NEGATIVE_INTEGER";
            case StandardNames.XS_POSITIVE_INTEGER:
                return 	"BuiltInAtomicType.POSITIVE_INTEGER";
            case StandardNames.XS_UNSIGNED_LONG:
                return 	"BuiltInAtomicType.UNSIGNED_LONG";
            case StandardNames.XS_UNSIGNED_INT:
                return 	"BuiltInAtomicType.UNSIGNED_INT";
            case StandardNames.XS_UNSIGNED_SHORT:
                return 	"BuiltInAtomicType.UNSIGNED_SHORT";
            case StandardNames.XS_UNSIGNED_BYTE:
                return 	"BuiltInAtomicType.UNSIGNED_BYTE";
            case StandardNames.XS_NORMALIZED_STRING:
                return 	"BuiltInAtomicType.NORMALIZED_STRING";
            case StandardNames.XS_TOKEN:
                return 	"BuiltInAtomicType.TOKEN";
            case StandardNames.XS_LANGUAGE:
                return 	"BuiltInAtomicType.LANGUAGE";
            case StandardNames.XS_NMTOKEN:
                return 	"BuiltInAtomicType.NMTOKEN";
            case StandardNames.XS_NMTOKENS:
                return 	"BuiltInListType.NMTOKENS";
            case StandardNames.XS_NAME:
                return 	"BuiltInAtomicType.NAME";
            case StandardNames.XS_NCNAME:
                return 	"BuiltInAtomicType.NCNAME";
            case StandardNames.XS_ID:
                return 	"BuiltInAtomicType.ID";
            case StandardNames.XS_IDREF:
                return 	"BuiltInAtomicType.IDREF";
            case StandardNames.XS_IDREFS:
                return 	"BuiltInListType.IDREFS";
            case StandardNames.XS_ENTITY:
                return 	"BuiltInAtomicType.ENTITY";
            case StandardNames.XS_ENTITIES:
                return 	"BuiltInListType.ENTITIES";
            case StandardNames.XS_UNTYPED_ATOMIC:
                return 	"BuiltInAtomicType.UNTYPED_ATOMIC";
            case StandardNames.XS_ANY_ATOMIC_TYPE:
                return 	"BuiltInAtomicType.ANY_ATOMIC";
            case StandardNames.XS_YEAR_MONTH_DURATION:
                return 	"BuiltInAtomicType.YEAR_MONTH_DURATION";
            case StandardNames.XS_DAY_TIME_DURATION:
                return 	"BuiltInAtomicType.DAY_TIME_DURATION";
            case StandardNames.XS_NUMERIC:
                return 	"BuiltInAtomicType.NUMERIC";
            default:
                return "((ItemType)BuiltInType.getSchemaType(" + fp + "))";
        }
    }

    /**
     * Output a NodeTest as Java code
     *
     * @param test The NodeTest to be output
     */

    public String compileNodeTest(NodeTest test) {
        String var;
        // A unique number is used even for branches that return a shared singleton, so some
        // numbers are spent without use.
        int n = getUniqueNumber();
        var = "t" + n;
        if (test instanceof AnyNodeTest) {
            return "AnyNodeTest.getInstance()";
        } else if (test instanceof AnyChildNodePattern) {
            return "AnyChildNodePattern.getInstance()";
        } else if (test instanceof CombinedNodeTest) {
            NodeTest[] t = ((CombinedNodeTest)test).getComponentNodeTests();
            // Combined tests are compiled recursively; each operand field is declared before the
            // field that refers to it.
            String n0 = compileNodeTest(t[0]);
            String n1 = compileNodeTest(t[1]);
            return emitInstanceVariable(combinedNodeTestClass, var,
                    "new CombinedNodeTest(" +
                            n0 + ", " + ((CombinedNodeTest)test).getOperator() + ", " + n1 + ")",
                    false, false
            );
        } else if (test instanceof ContentTypeTest) {
            ContentTypeTest ct = (ContentTypeTest)test;
            SchemaType cst = ct.getSchemaType();
            if (cst instanceof BuiltInAtomicType) {
                // A built-in atomic content type becomes a static constant expression, which is
                // cast to AtomicType for the constructor.
                String typeVar = compileItemType((BuiltInAtomicType)cst);
                int kind = ct.getNodeKind();
                return emitInstanceVariable(contentTypeTestClass, var,
                        "new ContentTypeTest(" +
                                kind +
                                ", (AtomicType)" + typeVar + ", config)",
                        false, false
                );
            } else if (cst instanceof AnyType) {
                // Content type xs:anyType matches any node of the kind, so the test reduces to
                // a node-kind test.
                return "NodeKindTest." + javaNodeKindName(ct.getNodeKind());
            } else if (cst instanceof AnySimpleType) {
                int kind = ct.getNodeKind();
                return emitInstanceVariable(contentTypeTestClass, var,
                        "new ContentTypeTest(" +
                                kind +
                                ", " + "AnySimpleType.getInstance()" +
                                ", " + "config)",
                        false, false
                );
            } else if (cst instanceof Untyped) {
                int kind = ct.getNodeKind();
                return emitInstanceVariable(contentTypeTestClass, var,
                        "new ContentTypeTest(" +
                                kind +
                                ", " + "Untyped.getInstance()" +
                                ", " + "config)",
                        false, false
                );
            } else if (cst instanceof UserAtomicType) {
                String typeVar = compileItemType((UserAtomicType)cst);
                int kind = ct.getNodeKind();
                return emitInstanceVariable(contentTypeTestClass, var,
                        "new ContentTypeTest(" +
                                kind +
                                ", (AtomicType)" + typeVar + ", config)",
                        false, false
                );
            } else {
                int kind = ct.getNodeKind();
                int fp = cst.getFingerprint();
                String nameCodeName = declareNameCode(fp);
                String itemTypeName = "type_" + allocateJavaName(fp);
                // Fields for the schema type are shared across tests by fingerprint, as in
                // compileItemType.
                if (!declaredTypes.contains(fp)) {
                    itemTypeName = emitInstanceVariable(schemaTypeClass, itemTypeName,
                            "config.getSchemaType(" + nameCodeName + ')',
                            false, false);
                    declaredTypes.add(fp);
                }
                return emitInstanceVariable(contentTypeTestClass, var,
                        "new ContentTypeTest(" +
                                kind +
                                ", " + itemTypeName +
                                ", " + "config)",
                        false, false
                );
            }
        } else if (test instanceof DocumentNodeTest) {
            throw new UnsupportedOperationException("document-node() test is not yet compilable");
        } else if (test instanceof LocalNameTest) {
            // LocalNameTest: prefix is treated as a wildcard
            emitInstanceVariable(localNameTestClass, var,
                    "new LocalNameTest(namePool, " +
                            ((LocalNameTest)test).getPrimitiveType() + ", " +
                            '"' + ((LocalNameTest)test).getLocalName() + '"' +
                            ")",
                    false, false
            );
            return var;
        } else if (test instanceof NameTest) {
            int fp = ((NameTest)test).getFingerprint();
            String nameCodeName = declareNameCode(fp);
            emitInstanceVariable(nameTestClass,
                    var + '_' + nameCodeName,
                    "new NameTest(Type." + javaNodeKindName(((NameTest)test).getPrimitiveType()) + ", " + nameCodeName + ", namePool)",
                    false, false
            );
            return var + '_' + nameCodeName;

        } else if (test instanceof NamespaceTest) {
            // NamespaceTest: local name is treated as a wildcard
            emitInstanceVariable(namespaceTestClass, var,
                    "new NamespaceTest(namePool, " +
                            ((NamespaceTest)test).getPrimitiveType() + ", " +
                            '"' + ((NamespaceTest)test).getNamespaceURI() + '"' +
                            ")",
                    false, false
            );
            return var;
        } else if (test instanceof NodeKindTest) {
            return "NodeKindTest." + javaNodeKindName(((NodeKindTest)test).getPrimitiveType());
        } else if (test instanceof EmptySequenceTest) {
            return "EmptySequenceTest.getInstance()";
        } else if (test instanceof SubstitutionGroupTest) {
            throw new UnsupportedOperationException("SubstitutionGroup node test not yet compilable");
        } else {
            throw new UnsupportedOperationException("Node test " + test.getClass().getName() + " is not yet implemented");
        }
    }

    /**
     * Generate code to construct a regular expression as a static constant
     *
     * @param regex the regular expression held as a string
     * @param flags the flags as defined in XPath
     * @return the name of the variable holding the regular expression
     */

    public String compileRegularExpression(String regex, int flags) {
        String v = "regex" + getUniqueNumber();
        // Regexes are declared static final without a name, so identical pattern and flag pairs
        // share one pooled constant.
        emitInstanceVariable(regularExpressionClass, v,
                "new JRegularExpression(" +
                        javaEscape(regex) + ", " +
                        flags + ")",
                true, true);
        return v;
    }

    /**
     * Map a Saxon node kind to a Java string which can be used to represent it.
     *
     * @param kind The node kind value passed as parameter
     * @return the corresponding Java string
     */

    private String javaNodeKindName(int kind) {
        switch (kind) {
            case Type.DOCUMENT:
                return "DOCUMENT";
            case Type.ELEMENT:
                return "ELEMENT";
            case Type.ATTRIBUTE:
                return "ATTRIBUTE";
            case Type.TEXT:
                return "TEXT";
            case Type.COMMENT:
                return "COMMENT";
            case Type.PROCESSING_INSTRUCTION:
                return "PROCESSING_INSTRUCTION";
            case Type.NODE:
                return "NODE";
            default:
                // Any kind not listed, including an unexpected value, maps to NAMESPACE.
                return "NAMESPACE";
        }
    }


    /**
     * Compile an AtomicComparer (which might be a collation).
     * Returns an expression to generate the AtomicComparer.
     */

    public String compileAtomicComparer(AtomicComparer comparator) {
        // The number is allocated up front for all branches, although only the descending and
        // sort-comparer branches use it.
        final int uniqueNumber = getUniqueNumber();
        if (comparator instanceof CollatingAtomicComparer) {
            String URI = ((CollatingAtomicComparer)comparator).getCollationURI();
            // Collating comparers reuse the instance-level collator field for their URI.
            return collationVariable(URI);
        } else if (comparator instanceof DescendingComparer) {
            String var = compileAtomicComparer(((DescendingComparer)comparator).getBaseComparer());
            String dc = "desc" + uniqueNumber;
            // This is declared as a final local in the current method, so it must be called while
            // a method body is being emitted.
            declare(descendingComparerClass, dc,
                    "new DescendingComparer(" + var + ")", true);
            return dc;
        } else if (comparator instanceof GenericAtomicComparer) {
            // Only the codepoint collation maps to the shared defaultComparer, which
            // initializeGlobals creates.
            if (((GenericAtomicComparer)comparator).getStringCollator() instanceof CodepointCollator) {
                return "defaultComparer";
            } else {
                throw new UnsupportedOperationException("Compilation of named collations not yet implemented");
            }
        } else if (comparator instanceof AtomicSortComparer) {
            StringCollator sc = ((AtomicSortComparer)comparator).getStringCollator();
            int type = ((AtomicSortComparer)comparator).getItemType();
            if (sc instanceof CodepointCollator) {
                String ac = "ac" + uniqueNumber;
                declare(atomicComparerClass, ac,
                        "AtomicSortComparer.makeSortComparer(CodepointCollator.getInstance(), " +
                                type + ", " +
                                getContextVariableName() + ")",
                        true);
                return ac;
            } else {
                throw new UnsupportedOperationException("Compilation of named collations not yet implemented");
            }
        } else if (comparator instanceof TextComparer) {
            String var = compileAtomicComparer(((TextComparer)comparator).getBaseComparer());
            return "new TextComparer(" + var + ")";
        } else if (comparator instanceof EmptyGreatestComparer) {
            String var = compileAtomicComparer(((EmptyGreatestComparer)comparator).getBaseComparer());
            return "new EmptyGreatestComparer(" + var + ")";
        } else if (comparator instanceof NumericComparer) {
            return "NumericComparer.getInstance()";
        } else if (comparator instanceof CalendarValueComparer) {
            return "new CalendarValueComparer(config)";
        } else if (comparator instanceof CodepointCollatingComparer) {
            return "CodepointCollatingComparer.getInstance()";
        } else if (comparator instanceof ComparableAtomicValueComparer) {
            return "ComparableAtomicValueComparer.getInstance()";
        } else if (comparator instanceof DecimalSortComparer) {
            return "DecimalSortComparer.getInstance()";
        } else if (comparator instanceof DoubleSortComparer) {
            return "DoubleSortComparer.getInstance()";
        } else if (comparator instanceof EqualityComparer) {
            return "EqualityComparer.getInstance()";
        } else {
            throw new UnsupportedOperationException("Compilation of collator of type " +
                    comparator.getClass().getName() + " not yet implemented");
        }
    }


    /**
     * Compile code to get a StringCollator based on a collation name which is given as
     * a runtime expression, resolved against the given base URI
     */

    protected String compileStringCollator(Expression collationNameExpr, java.net.URI baseURI) {
        String uriExpr = compileToCharSequence(collationNameExpr);
        // The base URI is inserted without escaping; the collation name is resolved against it at
        // run time.
        String uriVar = "new URI(\"" + baseURI + "\").resolve(new URI(" + uriExpr + ".toString())).toString()";
        String cv = "collation" + getUniqueNumber();
        // The collator starts as null so that the variable is definitely assigned after the try
        // block even when the URI is invalid.
        declare(stringCollatorClass, cv, "null", false);
        emit("try {");
        assign(cv, getContextVariableName() + ".getCollation(" + uriVar + ")");
        // A malformed URI becomes dynamic error FOCH0002 instead of an unchecked exception.
        emit("} catch (java.net.URISyntaxException err) {");
        emit("dynamicError(\"Invalid collation URI\", \"FOCH0002\", " +
                getContextVariableName() + ");");
        emit("}");
        return cv;
    }

    /**
     * Register a key whose definition is to be generated
     *
     * @param fp fingerprint of the name of the key
     */

    public void makeKeyDefinitionFunction(int fp) {
        // Registration is a set, so registering the same key more than once produces one
        // definition.
        keyDefinitions.add(fp);
        // When compileKeyDefinitionSetters and compileKeyDefinitionClasses are called, they
        // will generate the code needed for the keys that have been registered in this way.
    }

    /**
     * Generate method calls to set up the key definitions
     */

    public void compileKeyDefinitionSetters() {
        if (keyDefinitions.isEmpty()) return;
        emit("");
        emitComment("Key definitions");
        emit("");

        IntIterator iter = keyDefinitions.iterator();
        while (iter.hasNext()) {
            int key = iter.next();
            String keyName = "keyDef" + key;
            String keyClassName = "keyClass" + key;
            emit("KeyDefinition" + key + " " + keyClassName + " = " +
                    "new KeyDefinition" + key + "();");
            emit("KeyDefinition " + keyName + " = new KeyDefinition(" +
                    keyClassName + ", " +
                    keyClassName + ", null, null);");
            // Key definitions are added to the run-time executable's key manager under the same
            // fingerprint.
            emit("getExecutable().getKeyManager().addKeyDefinition(new StructuredQName(" + javaEscape(getNamePool().getPrefix(key)) + ", " +
                    javaEscape(getNamePool().getURI(key)) + ", " + javaEscape(getNamePool().getLocalName(key)) + "), " + keyName + ", config);");

        }
    }

    /**
     * Generate structures for the keys used by this query/stylesheet
     */

    public void compileKeyDefinitionClasses() {
        if (keyDefinitions.isEmpty()) return;
        emit("");
        emitComment("Key definitions");
        emit("");

        IntIterator iter = keyDefinitions.iterator();
        while (iter.hasNext()) {
            int key = iter.next();
            List keys = executable.getKeyManager().getKeyDefinitionSet(new StructuredQName(
                    getNamePool().getPrefix(key), getNamePool().getURI(key), getNamePool().getLocalName(key))).getKeyDefinitions();
            // Only single-definition keys are supported; a fingerprint with no definition is a
            // caller error.
            if (keys.size() > 1) {
                throw new UnsupportedOperationException("Cannot handle several key definitions with same name");
            }
            if (keys.size() == 0) {
                throw new IllegalArgumentException("No key definition exists with requested name");
            }
            emit("private class KeyDefinition" + key + " implements PatternFinder, SequenceIterable {");
            emitComment("match pattern:");
            emit("public SequenceIterator selectNodes(final DocumentInfo nodeRoot, final XPathContext context) throws XPathException {");
            pushContextVariable("context");
            // Matching nodes are selected from the document root with position and size 1.
            pushContextItemVariable("nodeRoot");
            pushContextPositionVariable("IntegerValue.PLUS_ONE");
            pushContextSizeVariable("IntegerValue.PLUS_ONE");
            KeyDefinition def = (KeyDefinition)keys.get(0);
            PatternFinder pf = def.getMatch();
            if (pf instanceof PathFinder) {
                Expression nodeSelector = ((PathFinder)pf).getSelectionExpression();
                String nodes = compileToIterator(nodeSelector);
                emit("return " + nodes + ";");
            } else {
                throw new UnsupportedOperationException("Unsupported pattern type in key definition");
            }

            popContextVariable();
            popContextItemVariable();
            // Pops must mirror the pushes; the order across different stacks does not matter,
            // because each stack is independent.
            popContextSizeVariable();
            popContextPositionVariable();
            emit("}");
            emit("");
            emitComment("use expression:");
            emit("public SequenceIterator iterate(final XPathContext context) throws XPathException {");
            pushContextVariable("context");
            // The use expression is evaluated with the node being indexed as context item, taken
            // from the run-time context.
            declare(ITEM, "contextItem", "context.getContextItem()", true);
            pushContextItemVariable("contextItem");

            String useExp = compileToIterator((Expression)def.getUse());
            emit("return " + useExp + ";");

            popContextVariable();
            popContextItemVariable();
            emit("}");
            emit("}");
            emit("");
        }
    }

    /**
     * Output code to a saved namespace context
     *
     * @param ns the namespace resolver that returns the prefix bindings in scope
     * @return a Java expression to generate code for the required structure
     */

    public String compileNamespaceContext(NamespaceResolver ns) {
        Iterator iter = ns.iteratePrefixes();
        List list = new ArrayList(10);
        while (iter.hasNext()) {
            String prefix = (String)iter.next();
            // Prefixes are resolved with the default namespace included, so the empty prefix maps
            // to the default element namespace.
            String uri = ns.getURIForPrefix(prefix, true);  // Use defaultNS
            int pc = getNamePool().getNamespaceCode(prefix, uri);
            list.add(declareNamespaceCode(pc));
        }
        namespaceContexts.add(list);
        // The returned name is numbered from 1 and matches the field declared in epilogue().
        return "namespaceContext" + namespaceContexts.size();
    }

    /**
     * Escape a string value, to produce a Java string token that can be used
     * as a constant in the Java source.
     */

    public static String javaEscape(CharSequence in) {
        // A null input gives the Java literal null, with no quotes.
        if (in == null) {
            return "null";
        }
        FastStringBuffer sb = new FastStringBuffer(in.length());
        sb.append("\"");
        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            switch (ch) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (ch > 127) {
                        sb.append("\\u");
                        String hex = Integer.toHexString(ch);
                        while (hex.length() < 4) {
                            hex = "0" + hex;
                        }
                        sb.append(hex);
                    } else {
                        sb.append(ch);
                    }
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    static final Class NODE_INFO = NodeInfo.class;
    static final Class ATOMIC_VALUE = AtomicValue.class;
    static final Class ITEM = Item.class;

    static final Class stringCollatorClass = StringCollator.class;
    static final Class valueRepresentationClass = ValueRepresentation.class;
    static final Class userAtomicTypeClass = UserAtomicType.class;
    static final Class combinedNodeTestClass = CombinedNodeTest.class;
    static final Class contentTypeTestClass = ContentTypeTest.class;
    static final Class schemaTypeClass = SchemaType.class;
    static final Class localNameTestClass = LocalNameTest.class;
    static final Class nameTestClass = NameTest.class;
    static final Class namespaceTestClass = NamespaceTest.class;
    static final Class regularExpressionClass = RegularExpression.class;
    static final Class descendingComparerClass = net.sf.saxon.sort.DescendingComparer.class;
    static final Class atomicComparerClass = AtomicComparer.class;
}
