package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A ComponentReference is a forward reference to a schema component.
 * It can used wherever a reference is needed to an actual schema
 * component, to allow appropriate-time resolution of
 * the reference. It also holds the syntactic context of the schema
 * rule containing the reference, so that improved error messages
 * can be output.
 */

public interface ComponentReference extends SourceLocator {

    /**
     * Configuration whose name pool gives the display names used in error messages.
     */
    SchemaAwareConfiguration getConfiguration();

	/**
	 * Resolve the QName to point to the actual schema component
	 */

	void tryToResolve(SchemaCompiler compiler);

	/**
	 * Ask whether the reference has been resolved
	 */

	boolean isResolved();

	/**
	 * Get the schema component that this reference refers to. Returns null
	 * if the reference has not been successfully resolved.
	 */

	SchemaComponent getTarget()
	throws UnresolvedReferenceException;

	/**
	 * Get the fingerprint of the referenced schema component
	 */

	int getFingerprint();

	/**
	 * Get the Symbol Space of the referenced schema component
	 */

	int getSymbolSpace();
}
