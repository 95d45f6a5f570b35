package edu.ucla.cs.db.prism.gui.server;

import edu.ucla.cs.db.prism.backend.BackendUtil;
import edu.ucla.cs.db.prism.backend.ICBackendUtil;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.gui.client.ClientState;

/**
 * This file stores all the state object that is kept in the server for every
 * client.
 * 
 * 
 */
public class ServerSideClientState {

	public ClientState cs = null;
	public BackendUtil be = null;
	public String ip = null;

	public ServerSideClientState(String ip) {
		this.ip = ip;
	}

	public void setClientState(ClientState cs, boolean icenabled) {


		// cs is stored before the backend is built, so getState returns it even when construction
		// fails.
		this.cs = cs;
		
		// a failed connection or load is reported through cs.error, which the screens show
		try {
		if (icenabled) {
				be = new ICBackendUtil(cs.dburltb, cs.usertb, cs.passwordtb, cs.schemaName, cs
						.getVersion(), cs.metaSchemaName, this.ip,cs.isLoadcompletehistory());
		}else {
			be = new BackendUtil(cs.dburltb, cs.usertb, cs.passwordtb, cs.schemaName, cs
					.getVersion(), cs.metaSchemaName, this.ip);
		}
		} catch (IllegalSMOException | RuntimeException e) {
			// On failure, be keeps its previous value (null on first call), and the message is
			// left in cs.error for getCurrentSchema to return.
			cs.error = "ERROR:"+e.getMessage();
		}

		
	}

}
