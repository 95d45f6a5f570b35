package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

/**
 * Base class for receivers that check a stream of events. All event methods do nothing by default.
 */


public abstract class Checker implements Receiver {

    /**
     * This stays null until setPipelineConfiguration() is called. getConfiguration() dereferences
     * it, so that call must come first.
     */
    private PipelineConfiguration pipe;
    private String systemId;

	/**
	* Set the pipeline configuration
	*/
	public void setPipelineConfiguration(PipelineConfiguration pipe) {
		// Subclasses that override this must still call it, since getConfiguration() depends on
		// the stored value.
		this.pipe = pipe;
	}

	/**
	* Set the URI for an unparsed entity in the document
	*/

	public void setUnparsedEntity(String name, String uri, String publicId)
	throws XPathException {}
        /**
        * Set the System Id of the Document
        */
        public void setSystemId(String systemId) {
            // The system id is only stored and returned; no event method here reads it.
            this.systemId = systemId;
        }

        /**
         * Get the System Id of the Document
         */
        public String getSystemId() {
            return this.systemId;
        }
	/**
	* Notify the start of the document
	*/

	public void startDocument(int properties) throws XPathException {}

	/**
	* Notify the end of the document
	*/

	public void endDocument() throws XPathException {}

	/**
	* Notify the start of an element
	*/

	public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {}

	/**
	* Notify the end of an element
	*/

	public void endElement() throws XPathException {}

	/**
	* Notify the existence of a namespace
	*/

	public void namespace(int nscode, int properties) throws XPathException {}

	/**
	* Notify an attribute
	*/

	public void attribute(int attName, int typeCode, CharSequence value, int locationId, int properties)
	throws XPathException {}


	/**
	* Notify the start of the content, that is, the end of all attributes
	*/

	public void startContent() throws XPathException {}

	/**
	* Notify character data
	* @param chars: a CharSequence holding the characters
	*/

	public void characters(CharSequence chars, int locationId, int properties) throws XPathException {}

	/**
	* Output a processing Instruction
	* @param name the target of the processing instruction
	* @param remainder the rest of the text within the PI
	*/

	public void processingInstruction(String name, CharSequence remainder, int locationId, int properties)
	throws XPathException {}

	/**
	* Output a comment
	* @param comment the text of the comment
	*/

	public void comment(CharSequence comment, int locationId, int properties) throws XPathException {}

	/**
	* Notify the end of the event stream
	*/

	public void close() throws XPathException {}


	/**
	* Notify the start of the event stream
	*/

	public void open() throws XPathException {}

    /**
     * Get the configuration used for schema information
     *
     * @return the configuration
     */

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    /**
     * Get the pipeline configuration used for this operation
     */

    public PipelineConfiguration getPipelineConfiguration() {
        // This returns null if no pipeline has been set yet.
        return pipe;
    }
}
