package com.welromex.sdoc;

import java.util.HashMap;
import java.util.HashSet;

import net.sf.saxon.event.PipelineConfiguration;

/**
 * The SchemaDocumentManager handles issues such as circular references during schema compilation. It keeps
 * track of all schema documents that have been successfully read, and all schema documents that the system is
 * currently reading. Schema documents are identified by their system ID.
 */

public class SchemaDocumentManager {

    /**
     * Maps each system ID to the XSDSchema read from it. Keys must already be absolutised, because
     * lookup is exact string equality.
     */
    private HashMap documentsAlreadyRead = new HashMap(10);
    /**
     * Holds the system IDs still being read. An entry stays here until markAsRead is called, so a
     * document abandoned after an error keeps reporting true from isBeingRead.
     */
    private HashSet documentsBeingRead = new HashSet(10);
    private PipelineConfiguration pipelineConfiguration;

    public SchemaDocumentManager() {
    }

    /**
     * Mark a URI as being read.
     * (The URI should be known to have been absolutised already)
     * @param systemId the URI of the document being read
     */

    public void setBeingRead(String systemId) {
        documentsBeingRead.add(systemId);
    }

    /**
     * Ask whether a URI is currently in the course of being read. This will normally reflect a situation where
     * schema documents include themselves directly or indirectly.
     * @param systemId the URI of the document being read
     * @return true if the document is currently being read.
     */

    public boolean isBeingRead(String systemId) {
        return documentsBeingRead.contains(systemId);
    }

    /**
     * Mark a schema document as having been read.
     * @param systemId the URI of the document being read
     * @param schema the schema document
     */

    public void markAsRead(String systemId, XSDSchema schema) {
        // Moves the ID from the in-progress set to the completed map, so one document is never in
        // both.
        documentsBeingRead.remove(systemId);
        documentsAlreadyRead.put(systemId, schema);
    }

    /**
     * Get the schema document associated with a given system identifier, if it has been read
     * @param systemId the URI of the schema document required
     * @return the schema document, if one has already been read for this system ID; otherwise null
     */

    public XSDSchema getExistingSchemaDocument(String systemId) {
        // Returns null both for an unknown ID and for one that is still being read.
        return (XSDSchema)documentsAlreadyRead.get(systemId);
    }


    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipelineConfiguration = pipe;
    }

}
