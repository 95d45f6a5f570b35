/*
 * Declares the synchronous side of the workbench's GWT RPC. The client never calls these methods
 * directly but through PrimBackendServiceAsync, whose methods must match these one for one in name
 * and parameters, and every parameter and return type has to be serializable by GWT RPC. Session
 * calls identify the user by a key string, while getSchemaByVersion instead takes a database URL,
 * a user, schema names and version numbers.
 */
package edu.ucla.cs.db.prism.gui.client;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.Vector;

/**
 * The RPC service of the workbench, served by
 * edu.ucla.cs.db.prism.gui.server.PrimBackendServiceImpl at "service" under the
 * module base URL. Every call but startSession takes the session key that
 * startSession returned (kept in the cookie "prismstate").
 */
public interface PrimBackendService extends RemoteService {
	String myMethod(String text);
	/**
	 * Must succeed before any call that takes the session key; Prism builds its screens only once
	 * this returns a key.
	 */
	String startSession();
	String setState(String key, ClientState cs);
	ClientState getState(String cookie);
	String closeSession(String cookie);
	ClientSchema getCurrentSchema(String cookie, int schemaIndex);
	ClientSchema getInverseSchema(String cookie, int schemaIndex);
	ClientSchema getInverseSchemaByVersion(String cookie, int major, int minor);
	ClientSchema getSchemaByVersion(String dburltb, String usertb, String metaSchemaName, String schemaName, int version, int minor);
	/**
	 * The SMO calls take operator text. applySMO answers with a schema and the others with the
	 * operator sequence, and editSMO and removeSMO address an operator by its index.
	 */
	ClientSchema applySMO(String cookiekey, String smotext);
	ClientOperatorSequence addSMO(String cookiekey, String smotext);
	ClientOperatorSequence addMultipleSMO(String cookiekey, String[] smotext);
	ClientOperatorSequence editSMO(String cookiekey, int index, String smoText);
	ClientOperatorSequence removeSMO(String cookiekey, int index);
	ClientOperatorSequence getCurrentSMOs(String cookiekey);
	ClientOperatorSequence getInverseSMOs(String cookiekey);
	ClientOperatorSequence editInverseSMO(String cookiekey, String editedText, int maj, int minor);
	String smoSyntaxCheck(String key, String smotext, int schemaIndex, boolean isInverse);
	String smoSyntaxCheckByVersion(String key, String smotext, int major, int minor, boolean isInverse);
	String informationPreservation(String cookiekey, String smotext, int schemaIndex);
	String checkRedundancy(String cookiekey, String smotext);
	ClientQueryRewriteResult[] getRewriteResult(String cookiekey);
	SingleQueryRewriteResult rewriteQuery(String cookiekey, String query);
	Vector<ClientSchema> getExistingSchemaHistory(String cookie);
	String compareExistingSchema(String cookie, int maj1, boolean checktype);
	String getDEDs(String cookiekey, boolean inverse);
	String[] getViews(String cookiekey);
	String[] getDM(String cookiekey);
}
