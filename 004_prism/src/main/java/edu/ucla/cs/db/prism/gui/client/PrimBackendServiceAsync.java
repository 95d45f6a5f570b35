/*
 * Mirrors PrimBackendService for the client: GWT.create on the synchronous interface yields an
 * implementation of this one, and each method takes the same parameters followed by an
 * AsyncCallback and returns void. The result arrives later in the callback's onSuccess, typed as
 * the synchronous method's return type, or as a Throwable in onFailure.
 */
package edu.ucla.cs.db.prism.gui.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Asynchronous counterpart of {@link PrimBackendService}.
 */
@SuppressWarnings("rawtypes")
public interface PrimBackendServiceAsync {
	void myMethod(String text, AsyncCallback callback);
	/**
	 * Returns at once, so calls that need the session key have to be made from inside this call's
	 * callback, as Prism does.
	 */
	void startSession(AsyncCallback callback);
	void setState(String key, ClientState cs, AsyncCallback callback);
	void getState(String cookie, AsyncCallback callback);
	void closeSession(String cookie, AsyncCallback callback);
	void getCurrentSchema(String cookie, int schemaIndex, AsyncCallback callback);
	void getInverseSchema(String cookie, int schemaIndex, AsyncCallback callback);
	void getInverseSchemaByVersion(String cookie, int major, int minor, AsyncCallback callback);
	void getSchemaByVersion(String dburltb, String usertb, String metaSchemaName, String schemaName, int version, int minor, AsyncCallback callback);
	void applySMO(String cookiekey, String smotext, AsyncCallback callback);
	void addSMO(String cookiekey, String smotext, AsyncCallback callback);
	void addMultipleSMO(String cookiekey, String[] smotext, AsyncCallback callback);
	void editSMO(String cookiekey, int index, String smoText, AsyncCallback callback);
	void removeSMO(String cookiekey, int index, AsyncCallback callback);
	void getCurrentSMOs(String cookiekey, AsyncCallback callback);
	void getInverseSMOs(String cookiekey, AsyncCallback callback);
	void editInverseSMO(String cookiekey, String editedText, int maj, int minor, AsyncCallback callback);
	void smoSyntaxCheck(String key, String smotext, int schemaIndex, boolean isInverse, AsyncCallback callback);
	void smoSyntaxCheckByVersion(String key, String smotext, int major, int minor, boolean isInverse, AsyncCallback callback);
	void informationPreservation(String cookiekey, String smotext, int schemaIndex, AsyncCallback callback);
	void checkRedundancy(String cookiekey, String smotext, AsyncCallback callback);
	void getRewriteResult(String cookiekey, AsyncCallback callback);
	void rewriteQuery(String cookiekey, String query, AsyncCallback callback);
	void getExistingSchemaHistory(String cookie, AsyncCallback callback);
	void compareExistingSchema(String cookie, int maj1, boolean checktype, AsyncCallback callback);
	void getDEDs(String cookiekey, boolean inverse, AsyncCallback callback);
	void getViews(String cookiekey, AsyncCallback callback);
	void getDM(String cookiekey, AsyncCallback callback);
}
