package com.welromex.schema;

import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaDocumentManager;
import com.welromex.sdoc.SchemaReader;
import com.welromex.sdoc.XSDSchema;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ISchemaCompiler;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.ValidationException;

/**
* This class works with the Saxon XSL or XQuery compiler to handle stylesheets
* that import schemas. It parses and prepares an external schema for use in stylesheet
* interpretation.
*/

public class SchemaCompiler implements ISchemaCompiler {

    // === MEMBER FIELDS ===

    private SchemaAwareConfiguration config;
    private PreparedSchema preparedSchema;
    private int[] occurrenceLimits;
    private SchemaURIResolver schemaURIResolver;
    private SchemaDocumentManager documentManager;
    private ErrorListener listener;
    private HashMap identityConstraintsAwaitingTypeChecking = null;
    private int errorCount = 0;

    // === PUBLIC METHODS ===

    /**
    * Create a schema compiler using the settings of the given configuration
    */

    public SchemaCompiler(SchemaAwareConfiguration config) {
        this.config = config;
        this.listener = config.getErrorListener();
        schemaURIResolver = config.getSchemaURIResolver();
        occurrenceLimits = config.getOccurrenceLimits();
        documentManager = new SchemaDocumentManager();
    }

    /**
    * Get the Configuration in force.
    */

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    /**
    * Get the Namepool held in the Configuration
    */

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
    * Get the PreparedSchema currently being built by this compiler.
    */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    /**
    * Get the SchemaDocumentManager used by this SchemaCompiler
    */

    public SchemaDocumentManager getSchemaDocumentManager() {
        return documentManager;
    }

    /**
    * Get a ErrorListener for this schema compiler to use. The default is a
    * StandardErrorListener.
    */

    public ErrorListener getErrorListener() {
        if (listener==null) {
            listener = new StandardErrorListener();
        }
        return listener;
    }

    /**
    * Set an ErrorListener for this compiler to use.
    */

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
    * Get the error count
    */

    public int getErrorCount() {
        return errorCount;
    }

    /**
    * Set occurrence limits.
    * @param min the lower occurrence limit; must be at least 1
    * @param max the upper occurrence limit; must be greater than min
    */

    public void setOccurrenceLimits(int min, int max) {
        if (min<1 || min >= max) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[] {min, max};
    }

    /**
    * Get the array of Occurrence Limits (minimum and maximum)
    */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Get the SchemaURIResolver previously registered with this SchemaCompiler
    */

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    /**
    * Read in a single schema, to be compiled on its own
    * @param pipe Info re the current pipeline; needed to load components
    * @param baseURI The base URI of the schema module to import
    * @param location The URI of the schema module to import
    * @param namespace The namespace being imported (a URI)
    * @return the target namespace of the schema
    */

    public String readSchema(PipelineConfiguration pipe, String baseURI,
                                    String location, String namespace) throws SchemaException {
        // A null source means the location could not be resolved at all; that is reported as a
        // failure here rather than passed on to the reader.
        Source src = SchemaReader.getSource(baseURI, location, pipe, namespace);
        if (src==null) {
            throw new SchemaException("No schema could be loaded at location " + location);
        }
        SchemaDocument doc = SchemaReader.read(src, this, config.makePipelineConfiguration(), null);

        // The schema is exposed through getPreparedSchema while it is validated, so components can
        // reach it during the check; it is cleared again afterwards.
        preparedSchema = doc.getXSDSchema().getSchema();
        String tns = doc.getTargetNamespace();
        validate(doc);
        preparedSchema = null;

        // The namespace is checked only after validation, so an invalid schema reports its
        // validation errors before any mismatch of namespace. A null namespace accepts any target
        // namespace.
        if (namespace!=null && !namespace.equals(tns)) {
            throw new SchemaException(
                    "Schema at location " + location +
                    " has target namespace \""+tns +
                    "\" but requested namespace was \"" +
                    namespace + '"');
        }
        return tns;
    }

    /**
    * Read in multiple schemas with the same target namespace, linked together
    * @param pipe Info re the current pipeline; needed to load components
    * @param baseURI The base URI of the schema module to import
    * @param locations The URIs of the schema module to import
    * @param namespace The namespace being imported (a URI)
    */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI,
                                    List locations, String namespace)
                                    throws SchemaException {
        boolean gotOne = false;
        SchemaException fail = null;
        PreparedSchema cumulativeSchema = null;

        // The resolver takes an array, so the list elements must all be Strings or a
        // ClassCastException results.
        String[] array = new String[locations.size()];
        for (int i=0; i<locations.size(); i++) {
            array[i] = (String)locations.get(i);
        }
        Source[] src = SchemaReader.getSources(baseURI, array, pipe, namespace);
        for (int i=0; i<src.length; i++) {
            try {
                // Each source is read with the caller's pipeline, so I/O warnings go to the
                // caller's error listener.
                SchemaDocument doc = SchemaReader.read(src[i], this, pipe, null);
                gotOne = true;

                PreparedSchema newSchema = doc.getXSDSchema().getSchema();
                if (cumulativeSchema==null) {
                    cumulativeSchema = newSchema;
                } else {
                    // Modules are folded together in the order their sources were returned, so
                    // that the whole set is validated once as one schema.
                    cumulativeSchema = PreparedSchema.merge(cumulativeSchema, newSchema);
                }

                String tns = doc.getTargetNamespace();
                if (namespace!=null && !namespace.equals(tns)) {
                    throw new SchemaException(
                            "Schema at " + array[i] +
                            " has target namespace \""+tns +
                            "\" but requested namespace was \"" +
                            namespace + '"');
                }
            } catch (SchemaException err) {
                // I/O failures on individual modules are reported as warnings only
                Throwable e = err.getException();
                // Only an IOException wrapped inside the SchemaException is downgraded to a
                // warning. Any other failure is kept, and only the last one is rethrown once every
                // source has been tried.
                if (e instanceof IOException) {
                    try {
                        pipe.getErrorListener().warning(err);
                    } catch (SchemaException ex) {
                        throw ex;
                    } catch (TransformerException tex) {
                        throw new SchemaException(tex);
                    }
                } else {
                    fail = err;
                }
            }
        }
        // A recorded failure takes priority over the "no valid schema" check, so the caller sees
        // the real cause.
        if (fail!=null) {
            throw fail;
        }
        if (!gotOne) {
            throw new SchemaException("No valid schema was found");
        }
        try {
            // Once all the documents have been read, validate the
            // resulting cumulative schema for the namespace.
            preparedSchema = cumulativeSchema;
            boolean valid = cumulativeSchema.validate(this);
            preparedSchema = null;
            if (!valid) {
                throw new SchemaException("The schema is invalid");
            }
        } catch (ValidationException ve) {
            // A ValidationException is passed to error(), which counts it and normally rethrows it
            // through the listener. If the listener returns instead, this method completes without
            // throwing.
            error(ve.getMessage(), ve.getLocator());
        }
    }

    /**
    * Import an inline schema document. Return the target namespace of that name.
    * @param root the xs:schema element of the schema
    * @param namespace the requested namespace, or "" to accept any target namespace
    * @param el the ErrorListener to use, or null to use the compiler's own
    */

    public String readInlineSchema(NodeInfo root, String namespace,
                                ErrorListener el)
                                throws SchemaException {
        // The caller's listener applies only to this read; the compiler's own listener is left
        // unchanged.
        if (el==null) {
            el = getErrorListener();
        }
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(el);

        SchemaDocument doc = SchemaReader.read(root, this, pipe, null);

        preparedSchema = doc.getXSDSchema().getSchema();
        String tns = doc.getTargetNamespace();
        validate(doc);
        preparedSchema = null;

        // An empty requested namespace accepts any target namespace. A null namespace throws a
        // NullPointerException here, after the schema has already been validated.
        if (!namespace.equals(tns) &&
                !namespace.equals("")) {
            throw new SchemaException(
                "Target namespace of imported schema " +
                    "does not match requested namespace");
        }
        return tns;
    }

    /**
    * Resolve references and validate the schema held in a schema document.
    * @return the validated schema
    */

    public PreparedSchema validate(SchemaDocument schema) throws SchemaException {
        XSDSchema xs = schema.getXSDSchema();
        preparedSchema = xs.getSchema();

        // check for errors while loading the document
        int errors = xs.getErrorCount();
        // Errors found while loading abort before type validation, which would otherwise work on a
        // partly built schema.
        if (errors > 0) {
            String msg = (errors==1 ? "One error was" : errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }

        // validate the types in the schema
        boolean valid;
        try {
            valid = preparedSchema.validate(this);
        } catch (ValidationException err) {
            error(err.getMessage(), err.getLocator());
            valid = false;
        }
        if (!valid) {
            throw new SchemaException("The schema is invalid");
        }
        // preparedSchema is cleared so later calls do not see a stale schema; the local copy keeps
        // the return value.
        PreparedSchema s = preparedSchema;
        preparedSchema = null;
        return s;
    }

    /**
     * Report an error
     */

    public void error(String msg, SourceLocator locator) throws SchemaException {
        ErrorListener listener = getErrorListener();
        SchemaException se = new SchemaException(msg, locator);
        // getErrorListener never returns null, so this fallback is not reached.
        if (listener==null) {
            listener = config.getErrorListener();
        }
        // The count rises before the listener is called, so an error the listener rethrows is
        // still counted.
        errorCount++;
        try {
            listener.fatalError(se);
        } catch (TransformerException err) {
            if (err instanceof SchemaException) {
                throw (SchemaException)err;
            } else {
                throw new SchemaException(err);
            }
        }
    }

    /**
     * Issue a warning
     */

    public void warning(String message, SourceLocator locator) {
        SchemaException xe = new SchemaException(message, locator);
        try {
            // Warnings never abort compilation; an exception thrown by the listener is swallowed.
            getErrorListener().warning(xe);
        } catch (TransformerException err) {
            // ignore the exception
        }
    }

    /**
    * Add an identity constraint to the pending checks, which will be done
    * when the schema is fully parsed.
    */

    public void addPendingTypeCheck(IdentityConstraint constraint, SchemaType parentType) {
        // The map is created on first use. It is keyed by constraint, so adding the same
        // constraint again replaces its recorded parent type.
        if (identityConstraintsAwaitingTypeChecking==null) {
            identityConstraintsAwaitingTypeChecking = new HashMap(20);
        }
        identityConstraintsAwaitingTypeChecking.put(constraint, parentType);
    }

    /**
    * Type-check all pending identity constraints against their recorded types,
    * then clear the pending list.
    */

    public void typeCheckIdentityConstraints() {
        // Checks are run once, after the whole schema is parsed and every type can be resolved;
        // the map is then dropped so a later call does nothing.
        if (identityConstraintsAwaitingTypeChecking==null) return;
        Iterator iter = identityConstraintsAwaitingTypeChecking.keySet().iterator();
        while (iter.hasNext()) {
            IdentityConstraint id = (IdentityConstraint)iter.next();
            id.typeCheck(this, (SchemaType)identityConstraintsAwaitingTypeChecking.get(id));
        }
        identityConstraintsAwaitingTypeChecking = null;
    }

}
