package com.welromex.validate;

import com.welromex.schema.Selection;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
* Interface implemented by identity constraints such as xs:key and xs:unique
*/

public interface Watch {

    /**
    * Get the selection object associated with this Watch
    * @return the selection
    */

    Selection getSelection();

    /**
    * Set the pipeline configuration.
    */

    void setPipelineConfiguration(PipelineConfiguration pipe);

	/**
	* Set the current namespace context
	*/

	void setNamespaceResolver(NamespaceResolver resolver);

	/**
	* Set the starting depth for nodes in this watch
	*/

	void setOriginDepth(int depth);

	/**
	* Get the starting depth for nodes in this watch
	*/

	int getOriginDepth();

    /**
    * Activate the Watch, returning a receiver to process the events
    * @param depth the depth in the hierarchy at which the element being
    * processed is located.
    */

    Receiver activate(int depth) throws ValidationException;

    /**
    * Deactivate the Watch.
    * @param depth the depth in the hierarchy at which the element being processed is located.
    * @throws net.sf.saxon.trans.XPathException if any dynamic error is detected.
    */

    void deactivate(int depth) throws XPathException;

    /**
    * End of document
    */

    void close() throws XPathException;


}
