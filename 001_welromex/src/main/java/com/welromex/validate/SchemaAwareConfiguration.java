package com.welromex.validate;

import net.sf.saxon.value.Whitespace;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.type.ValidationFailure;
import com.welromex.extra.ExtraFunctionLibrary;
import com.welromex.extra.OptimizerSA;
import com.welromex.extra.XQueryErrorListener;
import com.welromex.extra.XSLTErrorListener;
import com.welromex.ptree.PTreeEmitter;
import com.welromex.ptree.PTreeSource;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserSimpleType;
import com.welromex.sdoc.SchemaReader;
import com.welromex.sdoc.StandardSchemaResolver;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.Version;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.DummyNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

public final class SchemaAwareConfiguration extends Configuration {

    /**
     * The cache is created on first addition, and null means nothing has been added. The readers
     * treat null as empty.
     */
    private transient HashMap schemaCache = null;
    private transient PreparedSchema superSchema = new PreparedSchema(this);
    private PlatformVerifier verifier;
    private int[] occurrenceLimits = new int[] {100, 250};
    private SchemaURIResolver standardSchemaResolver;
    /**
     * Sealing is tracked apart from the schema cache and does not touch cached entries.
     */
    private Set sealedNamespaces = new HashSet(20);

    private final static String RELEASE_DATE = "2008-09-01";

    public SchemaAwareConfiguration() {
        super();
        standardSchemaResolver = new StandardSchemaResolver(this);
        if (getPlatform().isJava()) {
            verifier = new JavaVerifier();
        }
        // init() runs after the resolver and verifier are assigned.
        init();
        setMultiThreading(true);

        // The SA and B parts must come from the same release. A mismatch fails the constructor
        // rather than running with mixed parts.
        if (!RELEASE_DATE.equals(Version.getReleaseDate())) {
            throw new RuntimeException("Build error: Saxon-SA release date does not match Saxon-B release date");
        }
    }

    public void supplyLicenseKey(BufferedReader reader) {
        verifier.supplyLicenseKey(reader);
    }

    private String getFeature(String key) {
        return verifier.getFeature(key);
    }

    public String getProductTitle() {
        return "Saxon-SA " + Version.getProductVersion() + getPlatform().getPlatformSuffix() + " from Welromex";
    }

    public final boolean isSchemaAware(int hostLanguage) {
        // The "Schema-Aware" feature grants every host language. The other features grant only one
        // language each, and only an exact "yes" counts.
        if ("yes".equals(getFeature("Schema-Aware"))) {
            return true;
        } else if (hostLanguage == Configuration.XSLT &&
                "yes".equals(getFeature("SAT"))) {
            return true;
        } else if (hostLanguage == Configuration.XQUERY &&
                "yes".equals(getFeature("SAQ"))) {
            return true;
        } else if (hostLanguage == Configuration.XML_SCHEMA &&
                "yes".equals(getFeature("SAV"))) {
            return true;
        }
        return false;
    }

    public void displayLicenseMessage() {
        verifier.displayLicenseMessage();
    }

    public ErrorListener getErrorListener() {
        if (listener != null) {
            return listener;
        }
        // A listener created here is cached and gets the current recovery policy. Other host
        // languages are delegated to the superclass each time, and nothing is cached here.
        if (getHostLanguage() == Configuration.XQUERY) {
            listener = new XQueryErrorListener();
        } else if (getHostLanguage() == Configuration.XSLT) {
            listener = new XSLTErrorListener();
        } else {
            return super.getErrorListener();
        }
        ((StandardErrorListener)listener).setRecoveryPolicy(recoveryPolicy);
        return listener;
    }


    /**
     * Create a SchemaCompiler and associate it with this Configuration
     */

    public SchemaCompiler newSchemaCompiler() {
        return new SchemaCompiler(this);
    }

    /**
     * Set the limits on occurrence indicators for streamable complex content.
     * Default if not set explicitly is [100, 250]
     * @param min the minimum value for maxOccurs to qualify as a special streamable case;
     * must be at least 1
     * @param max the minimum value of maxOccurs for which the alternative streamable case
     * is taken; must be greater than min
     */

    public void setOccurrenceLimits(int min, int max) {
        // The limits must satisfy 1 <= min < max, so equal values are rejected. The smallest
        // accepted pair is (1, 2).
        if (min < 1 || min >= max) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[] {min, max};
    }

    /**
     * Get the limits on occurrence indicators for streamable complex content
     * @return an array whose zeroth member holds the minimum value for maxOccurs
     * to qualify as a special streamable case; followed by the minimum value of maxOccurs
     * for which the alternative streamable case is taken. Default if not set explicitly is
     * [100, 250]
     */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Get a SchemaURIResolver: the one set on the configuration if there is one,
     * otherwise the standard schema resolver
     */

    public SchemaURIResolver getSchemaURIResolver() {
        SchemaURIResolver resolver = super.getSchemaURIResolver();
        if (resolver != null) {
            return resolver;
        } else {
            return standardSchemaResolver;
        }
    }

    /**
     * Get a schema from a given SystemID, returning the schema target namespace
     * @param pipe the pipeline configuration
     * @param targetNamespace the target namespace required for the schema
     * @param schemaLocation the URI identifying the location of the schema
     * @param baseURI the baseURI to be used in resolving a relative schemaLocation value
     * @throws SchemaException
     */

    public String readSchema(PipelineConfiguration pipe,
                             String targetNamespace,
                             String schemaLocation,
                             String baseURI)
    throws SchemaException {
        // Each call uses a new SchemaCompiler, so no compiler state carries over between calls.
        return new SchemaCompiler(this).readSchema(pipe, targetNamespace, schemaLocation, baseURI);
    }

    /**
     * Read multiple schema documents given as a list.
     * @throws net.sf.saxon.type.SchemaException
     */

    public void readMultipleSchemas(PipelineConfiguration pipe, String namespace, List inputSources, String baseURI)
            throws SchemaException {
        new SchemaCompiler(this).readMultipleSchemas(pipe, namespace, inputSources, baseURI);
    }

    /**
     * Read an inline schema, appearing within a containing document.
     * @param root the root of the inline schema
     * @param baseURI URI of the containing document
     * @param errorListener
     * @throws net.sf.saxon.type.SchemaException if schema compilation errors are found
     */

    public String readInlineSchema(NodeInfo root, String baseURI, ErrorListener errorListener)
            throws SchemaException {
        return new SchemaCompiler(this).readInlineSchema(root, baseURI, errorListener);
    }

    /**
     * Load a schema from a supplied Source object
     * @param source the source object identifying the XML file or other form of schema data
     * @param errorListener the ErrorListener
     * @throws net.sf.saxon.type.SchemaException
     */

    public void addSchemaSource(Source source, ErrorListener errorListener)
        throws SchemaException {
        SchemaCompiler compiler = new SchemaCompiler(this);
        PipelineConfiguration pipe = makePipelineConfiguration();
        // Errors from reading and compiling go to the supplied listener through this pipeline.
        pipe.setErrorListener(errorListener);
        compiler.validate(SchemaReader.read(source, compiler, pipe, null));
    }

    /**
     * Add a compiled schema to the cache and copy it into the super-schema.
     * If a schema (other than a surrogate) for the same target namespace is
     * already in the cache, the new schema is ignored and a warning is issued.
     */

    public synchronized void addSchema(PreparedSchema schema) throws SchemaException {

        // The super-schema is the target of every merge, so adding it to itself is a no-op.
        if (schema==superSchema) {
            return;
        }

        if (schemaCache == null) {
            // delayed initialisation
            schemaCache = new HashMap(20);
        }

        String targetNamespace = schema.getTargetNamespace();
        Object e = schemaCache.get(targetNamespace);
        // A surrogate entry does not block a real schema; the new schema overwrites it. A real
        // schema that is already cached wins, and the new one is dropped with only a warning.
        if (e != null && !(e instanceof SurrogateSchema)) {
                String msg;
                if (targetNamespace.equals("")) {
                    msg = "No-namespace schema ignored, because already present in cache";
                } else {
                    msg = "Schema for namespace "
                                    + targetNamespace
                                    + " ignored, because already present in cache";
                }
                SchemaException err = new SchemaException(msg);
                // If the listener fails to report the warning, that failure is ignored and the new
                // schema is still dropped.
                try {
                    getErrorListener().warning(err);
                } catch (TransformerException e2) {
                }
                return;
        }
        schemaCache.put(targetNamespace, schema);

        // Each merge uses a fresh compiler. The super-schema takes the target namespace of the
        // first schema added and keeps it afterwards.
        schema.copyTo(superSchema, newSchemaCompiler());


        // if the super-schema has no target namespace yet, give it this schema's one
        if (superSchema.getTargetNamespace()==null) {
            superSchema.setTargetNamespace(targetNamespace);
        }
    }

    /**
     * Ensure that a namespace cannot subsequently be used to import a schema; instead,
     * a surrogate schema will be used.
     * @param targetNamespace
     */

    public synchronized void addSurrogateSchema(String targetNamespace) {
        if (schemaCache == null) {
            // delayed initialisation
            schemaCache = new HashMap(20);
        }
        // All surrogates share the single instance. A later addSchema for this namespace replaces
        // it rather than being refused.
        schemaCache.put(targetNamespace, SurrogateSchema.THE_INSTANCE);
    }

	/**
	* Get a schema for a given target namespace from the schema cache
	*/

	public PreparedSchema getSchema(String targetNamespace) {
		if (schemaCache==null) {
			return null;
		}
		// A surrogate is also a PreparedSchema, so a surrogated namespace returns the shared
		// surrogate here, and isSchemaAvailable reports it as available.
		return (PreparedSchema)schemaCache.get(targetNamespace);
	}

	/**
	* Check whether a schema with a given target namespace identifier is available in the cache
	*/

    public boolean isSchemaAvailable(String targetNamespace) {
        return (getSchema(targetNamespace) != null);
    }

	/**
	* Remove a given schema from the cache
	*/

	public void removeSchema(String targetNamespace) {
		if (schemaCache==null) {
			return;
		}
		schemaCache.remove(targetNamespace);
	}

	/**
	* Get the set of imported namespaces
	*/

	public Set getImportedNamespaces() {
		if (schemaCache==null) {
			return Collections.EMPTY_SET;
		}
		// This returns the map's live key view, which includes surrogated namespaces. It reflects
		// later additions and removals.
		return schemaCache.keySet();
	}

	/**
	* Return a combined schema containing all the compiled schemas loaded so far. This is
	* created incrementally each time a schema is loaded, by copying the results of
	* loading each compiled schema.
	*/

	public PreparedSchema getSuperSchema() {
		return superSchema;
	}

    /**
     * Ensure that a namespace cannot be used to import a schema
     *
     * @param uri the namespace to be sealed
     */

    public void sealNamespace(String uri) {
        sealedNamespaces.add(uri);
    }

    /**
     * Test whether a namespace can be used to import a schema
     * @param uri the namespace to be tested
     * @return true if this namespace has been sealed
     */

    public boolean isSealedNamespace(String uri) {
        return sealedNamespaces.contains(uri);
    }

    /**
     * Get an element declaration from the schema cache
     * @param fingerprint the fingerprint of the element name
     * @return the element declaration, or null if not found
     */

	public SchemaDeclaration getElementDeclaration(int fingerprint) {
		return superSchema.getElementDecl(fingerprint);
	}

	/**
	* Get an attribute declaration from the schema cache
	*/

	public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
		return superSchema.getAttributeDecl(fingerprint);
	}

    /**
    * get a SchemaType by fingerprint
    */

    public SchemaType getSchemaType(int fingerprint) {
		// Fingerprints below 1023 are looked up among the built-in types first. A miss falls back
		// to the super-schema.
		if (fingerprint < 1023) {
		    SchemaType builtInType = BuiltInType.getSchemaType(fingerprint);
    		if (builtInType != null) {
	    	  	return builtInType;
    		}
	    }
			return superSchema.getType(fingerprint);
		}


    /**
     * Check that a given type can validly be derived from a base type
     * @param derived The type whose derivation is to be checked. Note this
     * may be either a simple type or a complex type.
     * @param base The proposed base type
     * @param derivation The kind of derivation for which this base type is to be used,
     * for example {@link net.sf.saxon.om.StandardNames#DERIVATION_RESTRICTION}
     * @throws net.sf.saxon.type.SchemaException if the requested kind of derivation from the base type is not permitted
     */

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int derivation) throws SchemaException {
        // Simple types report failure as a returned message, with null meaning the derivation is
        // allowed. Complex types throw on their own.
        if (derived.isSimpleType()) {
            String message = UserSimpleType.isTypeDerivationOK(
                    (SimpleType)derived,
                    base, derivation);
            if (message != null) {
                throw new SchemaException(message);
            }
        } else {
            UserComplexType.checkTypeDerivation(
                    (ComplexType)derived,
                    base, derivation);
        }
    }

    /**
    * Get an DocumentValidator to handle the start of a document node
    */

    public Receiver getDocumentValidator(Receiver next,
                                    String systemId,
                                    int validation,
                                    int whitespaceMode,
                                    SchemaType schemaType,
                                    int topLevelElementName) {
        // The mode sits in the low byte and the top-level flag in a separate bit. For example,
        // validation 0x10001 gives topLevel true and valmode 1 (strict).
        boolean topLevel = ((validation & 0x10000) != 0);
        int valmode = validation & 0xff;

        // 1 = strict, 2 = lax, 4 = strip
        if (valmode == 1 ||
            valmode == 2 ||
            schemaType != null) {

            // The chain is built from the output end backwards: an optional whitespace stripper
            // sits just before next, then IdValidator, then ConstraintChecker; each new stage
            // wraps the one made before it.
            Receiver r = next;
            // unspecified: use the configuration's default
            if (whitespaceMode == Whitespace.UNSPECIFIED) {
                whitespaceMode = getStripsWhiteSpace();
            }
            // strip ignorable whitespace
            if (whitespaceMode == Whitespace.IGNORABLE) {
                IgnorableWhitespaceStripper strip = new IgnorableWhitespaceStripper();
                strip.setUnderlyingReceiver(r);
                strip.setPipelineConfiguration(r.getPipelineConfiguration());
                r = strip;
            }
            IdValidator id = new IdValidator();
            id.setUnderlyingReceiver(r);
            id.setPipelineConfiguration(next.getPipelineConfiguration());

            // checks that keys and key references are consistent
            ConstraintChecker checker = new ConstraintChecker();
            checker.setPipelineConfiguration(next.getPipelineConfiguration());
            checker.setUnderlyingReceiver(id);
            id.setConstraintChecker(checker);

            // Add a validation stack

            ValidationStack stk = new ValidationStack(checker, valmode, schemaType, topLevel);
            stk.setPipelineConfiguration(next.getPipelineConfiguration());
            stk.setConstraintChecker(checker);
            int hostLang = next.getPipelineConfiguration().getHostLanguage();
            if (hostLang == XSLT) {
                // Only strict mode reports XTTE1510; every other mode in XSLT reports XTTE1515.
                if (valmode==1) {
                    stk.setErrorCode("XTTE1510");
                } else {
                    stk.setErrorCode("XTTE1515");
                }
            } else if (hostLang == XQUERY) {
                 stk.setErrorCode("XQDY0027");
            } else if (hostLang == 52) {
                stk.setErrorCode(null);
            }

            // Add a buffer to deal with xsi:type and xsi:schemaLocation

            StartTagBuffer pipe1 = new StartTagBuffer();
            pipe1.setPipelineConfiguration(next.getPipelineConfiguration());

            XSIAttributeHandler xsiHandler = new XSIAttributeHandler(pipe1, stk);
            pipe1.setUnderlyingReceiver(xsiHandler);
            xsiHandler.setPipelineConfiguration(next.getPipelineConfiguration());
            xsiHandler.setSystemId(systemId);

            // Add a document validator

            DocumentValidator pipe = new DocumentValidator();

            pipe.setUnderlyingReceiver(pipe1);
            pipe.setPipelineConfiguration(next.getPipelineConfiguration());
            next = pipe;

        } else if (valmode == 4) {
            StripValidator pipe = new StripValidator();
            pipe.setUnderlyingReceiver(next);
            pipe.setSystemId(systemId);
            pipe.setPipelineConfiguration(next.getPipelineConfiguration());
            next = pipe;
        }

        return next;
    }

    /**
    * Get a validating filter
    */

    public SequenceReceiver getElementValidator(SequenceReceiver next, int nameCode, int loc, SchemaType type, int validation)
    throws XPathException {

        ContentValidator cv = null;
        // 8 = validate by type, 3 = preserve
        if (validation == 8) {
            // Validation by type has no element name, so the containing element is given as -1.
            cv = ContentValidator.makeValidator(null, type, next.getPipelineConfiguration());
            cv.setContainingElement(-1, loc);
        } else if (validation == 3) {
            // Preserve mode installs no validator, so next is returned unchanged.
            cv = null;
        } else {
            cv = ContentValidator.makeValidator(nameCode, loc, type, validation, next.getPipelineConfiguration());
        }
        if (cv != null) {
            if (cv instanceof StripValidator) {
                // A stripping stage is added only when next is not already a ValidationStack,
                // XSIAttributeHandler or StripValidator. The same test is applied to the receiver
                // that a TreeReceiver wraps.
                if (! (next instanceof ValidationStack ||
                       next instanceof XSIAttributeHandler ||
                       next instanceof StripValidator ||
                       (next instanceof TreeReceiver &&
                                (((TreeReceiver)next).getUnderlyingReceiver()
                                        instanceof StripValidator ||
                                 ((TreeReceiver)next).getUnderlyingReceiver()
                                         instanceof XSIAttributeHandler ||
                                 ((TreeReceiver)next).getUnderlyingReceiver()
                                         instanceof ValidationStack)))) {
                    ProxyReceiver v = cv;
                    v.setUnderlyingReceiver(next);
                    v.setPipelineConfiguration(next.getPipelineConfiguration());
                    next = v;
                }
            } else {

                // The new stack always runs in mode 1 as a top-level stack, starting from the
                // content validator made above. The StartTagBuffer, not the stack, becomes the
                // returned entry point.
                SequenceReceiver v1 = next;
                ValidationStack stk = new ValidationStack(next, 1, null, true);
                stk.setUnderlyingReceiver(v1);
                stk.setInitialValidator(cv);
                stk.setPipelineConfiguration(next.getPipelineConfiguration());
                int hostLang = next.getPipelineConfiguration().getHostLanguage();
                if (hostLang == XSLT) {
                    if (validation==1) {
                        stk.setErrorCode("XTTE1510");
                    } else {
                        stk.setErrorCode("XTTE1515");
                    }
                } else if (hostLang == XQUERY) {
                     stk.setErrorCode("XQDY0027");
                } else if (hostLang == 52) {
                    stk.setErrorCode(null);
                }

                // Add a buffer to deal with xsi:type and xsi:schemaLocation

                StartTagBuffer pipe1 = new StartTagBuffer();
                pipe1.setPipelineConfiguration(next.getPipelineConfiguration());

                XSIAttributeHandler xsiHandler = new XSIAttributeHandler(pipe1, stk);
                pipe1.setUnderlyingReceiver(xsiHandler);
                xsiHandler.setPipelineConfiguration(next.getPipelineConfiguration());

                next = pipe1;
            }
        }
        return next;
    }

    /**
    * Check that an attribute value is valid against its global attribute declaration.
    * @param attName the name code of the attribute being validated
    * @param attValue the value of the attribute being validated
    * @param validation the validation mode; 1 (strict) requires a global declaration
    * @return the fingerprint of the attribute's type, or -1 if no declaration was found
    *    and validation is not strict
    * @throws ValidationException if the value is invalid
    */

    public int validateAttribute(int attName, CharSequence attValue,
                                  int validation)
    throws ValidationException {
        // Only the low 20 bits of the name code are passed on as the fingerprint.
        AttributeDecl attDecl = (AttributeDecl)getAttributeDeclaration(attName & 0xfffff);
        if (attDecl==null) {
            // Only strict validation treats a missing global declaration as an error. Any other
            // mode returns -1 and leaves the attribute unvalidated.
            if (validation == 1) {
                ValidationException err = new ValidationException("No global attribute declaration found for attribute " +
                         getNamePool().getDisplayName(attName));
                err.setErrorCode("XTTE1512");
                throw err;
            } else {
                return -1;
            }
        }
        SimpleType annotation = attDecl.getSimpleType();

        // A parentless attribute has no element to supply namespace bindings, and the value is
        // checked only against a dummy resolver. For that reason namespace-sensitive types are
        // rejected outright.
        if (annotation.isNamespaceSensitive()) {
            ValidationException err = new ValidationException(
                    "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
            err.setErrorCode("XTTE1545");
            throw err;
        }

        ValidationFailure err = annotation.validateContent(
                                attValue,
                                DummyNamespaceResolver.getInstance(),
                                getNameChecker());
        if (err != null) {
            throw err.makeException();
        }

        return annotation.getFingerprint();
    }


    /**
    * Get an empty pipeline that performs only the stripping of type annotations
    */

    public Receiver getAnnotationStripper(Receiver next) {
		StripValidator pipe1 = new StripValidator();
		pipe1.setUnderlyingReceiver(next);
		pipe1.setPipelineConfiguration(next.getPipelineConfiguration());
		return pipe1;
	}

    /**
    * Dummy class used as a placeholder in the cache, to prevent a namespace
    * from subsequently being used to import a schema
    */

    public static class SurrogateSchema extends PreparedSchema {

    	/**
    	 * The constructor is private, so THE_INSTANCE is the only surrogate.
    	 */
    	private SurrogateSchema()
    	{}

    	public static SurrogateSchema THE_INSTANCE = new SurrogateSchema();
    }

    /**
     * Get the vendor-defined function library
     * @return the vendor function library
     */

    public VendorFunctionLibrary getVendorFunctionLibrary() {
        if (vendorFunctionLibrary == null) {
            vendorFunctionLibrary = new ExtraFunctionLibrary();
        }
        return vendorFunctionLibrary;
    }

    /**
     * Get the optimizer for expressions and patterns. In Saxon-SA this is an
     * instance of OptimizerSA, a subclass of {@link net.sf.saxon.expr.Optimizer}
     */

    public Optimizer getOptimizer() {
        if (optimizer == null) {
            optimizer = new OptimizerSA(this);
        }
        return optimizer;
    }

    
    public Source resolveSource(Source console, Configuration config) throws XPathException {
        // A PTreeSource is loaded against this configuration. Other sources go to the superclass,
        // which is always passed this configuration rather than the supplied one.
        if (console instanceof PTreeSource) {
            return ((PTreeSource)console).load(this);
        }
        return super.resolveSource(console, this);
    }

    public Receiver makeEmitter(String method, Controller controller) throws XPathException {
        // The method name must match this Clark-notation string exactly to select the ptree
        // emitter.
        if (method.equals("{http://saxon.sf.net/}ptree")) {
            return new PTreeEmitter();
        }
        return super.makeEmitter(method, controller);
    }
}
