/*
 * Builds the inverse-design screen of a GWT client: a three-column grid of forward operators,
 * their inverse operators, and the query rewriting success per step. Showing the screen reads the
 * "prismstate" cookie and sends two async backend requests. When the inverse response arrives, it
 * triggers the query rewriting request, which is sent only when no inverse operator is flagged
 * incomplete. Each inverse row has buttons that open a schema popup or an editor dialog; the
 * dialog rechecks syntax as the user types and, on OK, sends the edit and reloads everything.
 * Responses are kept in instance fields, which button handlers read later.
 */
package edu.ucla.cs.db.prism.gui.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;

/**
 * The widget tree is built once in the constructor; onShow and the async callbacks only refill the
 * result grid and the query box. onChange is empty.
 */
public class NewInverses extends Sink implements ChangeListener {

	public ClientState cs = null;
	/**
	 * Last rewrite results, one entry per evolution step; entry i is drawn in row i of the grid.
	 */
	ClientQueryRewriteResult[] queryRes = null;
	

	/**
	 * Returns a SinkInfo whose createInstance builds a fresh screen with the captured images.
	 */
	public static SinkInfo init(final Images images,
			final ClientState cs) {
		return new SinkInfo("Inverse-Design",
				"<h2>Inverse Definition</h2><p>In this step the system will assist you " +
				"to make the evolution step defined in the previous step invertible." +
				" The system will compute most of the inverses and require your attention " +
				"on the ambiguous one.</p>",cs) {
			@Override
			public Sink createInstance(ClientState cs) {
				return new NewInverses(images, cs);
			}
		};
	}
	static Validation validationTab=null;
	static Deployment deploymentTab=null;
	/**
	 * Stores the tabs in static fields before delegating, so the last call sets them for every
	 * instance.
	 */
	public static SinkInfo init(final Images images, final ClientState cs, Validation v, Deployment d) {
		validationTab=v;
		deploymentTab=d;
		return init(images,cs);
	}
	/**
	 * Holds a title panel and a scrollable content area; the content is replaced when a step's
	 * button is clicked.
	 */
	private VerticalPanel queryresbox = new VerticalPanel();
	private VerticalPanel queryresboxtitle = new VerticalPanel();
	private ScrollPanel queryresboxcontent = new ScrollPanel();
	Images images;
	/**
	 * One HTML widget shared by every schema popup; the schema loaders overwrite its content
	 * asynchronously, so an open popup updates in place.
	 */
	public HTML schemaInPoPup = new HTML("loading..");
	
	public  ClientOperatorSequence  inverseSMOList = null; 
	public  ClientOperatorSequence  fwdSMOList = null; 
	/**
	 * Static, so every editor dialog shares this box and its suggestion oracle; each dialog adds
	 * its keyboard listener on creation and removes it on close.
	 */
	public static  SuggestBox suggestBoxPopup = new SuggestBox(EvolutionDesign.oracle);
	public Grid resulttable = null;
	/**
	 * Created with autoHide true, so each export popup closes when the user clicks outside it.
	 */
	public PopupPanel pexpfwd = new PopupPanel(true);
	public PopupPanel pexpbwd = new PopupPanel(true);
	public NewInverses(final Images aImages, final ClientState cs) {
		this.cs=cs;	
		this.images=aImages;
		
		VerticalPanel mainpanel = new VerticalPanel();
		mainpanel.setStyleName("newinverse_mainpanel");
		
		HorizontalPanel titles = new HorizontalPanel();
		titles.setStyleName("titlesbar");
		
		HorizontalPanel fwdsmotitle = new HorizontalPanel();
		fwdsmotitle.add(new HTML("Forward SMOs"));
		fwdsmotitle.setStyleName("newinverse_fwdsmotitle");
		titles.add(fwdsmotitle);
		Button pexpfwdbutton = new Button("Show MO Export");
		pexpfwdbutton.setStyleName("smallsubmitbutton");
		fwdsmotitle.add(pexpfwdbutton);
		
		pexpfwdbutton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
					// The popup content is rebuilt on each click, so it always reflects the most
					// recently loaded forward sequence.
					pexpfwd.setStyleName("popupsmoexport");
					if (fwdSMOList!=null)
						pexpfwd.setWidget(new HTML(fwdSMOList.toString()));
					else
						pexpfwd.setWidget(new HTML("No Operator defined.")); 
				pexpfwd.center();
				pexpfwd.show();
			}});
		
		HorizontalPanel inversesmotitle = new HorizontalPanel();
		inversesmotitle.add(new HTML("Inverse SMOs"));
		inversesmotitle.setStyleName("newinverse_inversesmotitle");
		titles.add(inversesmotitle);
		Button pexpbwdbutton = new Button("Show Inverse MO export");
		pexpbwdbutton.setStyleName("smallsubmitbutton");
		inversesmotitle.add(pexpbwdbutton);
		
		pexpbwdbutton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
					// Same pattern as the forward export, reading inverseSMOList instead.
					pexpbwd.setStyleName("popupsmoexport");
					if (inverseSMOList!=null) 
						pexpbwd.setWidget(new HTML(inverseSMOList.toString()));
					else
						pexpbwd.setWidget(new HTML("No Operator defined."));
				pexpbwd.center();
				pexpbwd.show();
			}});
		
		VerticalPanel querytitle = new VerticalPanel();
		querytitle.add(new HTML("Query Success"));
		querytitle.setStyleName("newinverse_querytitle");
		titles.add(querytitle);
		
		mainpanel.add(titles);
		
		VerticalPanel resultscontaininer = new VerticalPanel();
		resultscontaininer.setStyleName("newinverse_resultscontaininer");
		mainpanel.add(resultscontaininer);
		
		// result table: forward SMOs, inverse SMOs, query success
		resulttable = new Grid(1,3);
		// Column style names let CSS size the forward, inverse and query columns separately.
		resulttable.resizeColumns(3);
		resulttable.getColumnFormatter().addStyleName(0,"fwdsmocolumn");
		resulttable.getColumnFormatter().addStyleName(1,"bkwdsmocolumn");
		resulttable.getColumnFormatter().addStyleName(2,"querycolumn");
		resulttable.setStyleName("newinverse_resulttable");
		
		mainpanel.add(resulttable);
		
		queryresbox.setStyleName("newinverse_qrbox");
		
		// generateQueryList later removes this panel's first child and appends a new title, so it
		// must keep at least one child.
		queryresboxtitle = new VerticalPanel();
		queryresboxtitle.add(new HTML("Query Rewriting Results "));
		queryresboxtitle.setStyleName("newinverse_qrbox_title");
		
		queryresbox.add(queryresboxtitle);
		queryresbox.add(queryresboxcontent);
		// Placeholder shown until a step button in the query column is clicked.
		HTML tempht = new HTML("Click on the query success to show the results of the deatils of the rewriting at each step");
		tempht.setStyleName("queryboxmessage");
		queryresboxcontent.setWidget(tempht);
		mainpanel.add(queryresbox);
		
		initWidget(mainpanel);
	}
	public void onChange(Widget sender) {
	}
	/**
	 * Uses setText, so query text containing angle brackets is shown literally rather than parsed
	 * as markup.
	 */
	private static HTML textWidget(String text) {
		HTML h = new HTML();
		h.setText(text);
		return h;
	}
	@Override
	public void onShow() {
		// Without the cookie nothing is loaded and the grid keeps its previous content.
		String cookie =Cookies.getCookie("prismstate");
		if (cookie!=null) {
			// Both requests are sent without waiting, and responses can arrive in either order.
			// Each response resizes the grid to its own list length, so the final row count comes
			// from whichever arrives last.
			this.getCurrentSMOs(cookie, resulttable);
			this.getInverseSMOs(cookie , resulttable);
		}
	}
	/**
	 * Fetches the forward operator sequence and writes it into column 0 of the grid.
	 */
	protected void getCurrentSMOs(final String cookiekey, final Grid widget) {
		final PrimBackendServiceAsync service = GWT.create(PrimBackendService.class);
		final ServiceDefTarget endpoint = (ServiceDefTarget) service;
		// Every service call in this class points the proxy at the module base URL plus "service".
		String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
		endpoint.setServiceEntryPoint(moduleRelativeURL);
		final AsyncCallback callback = new AsyncCallback() {
			public void onSuccess(Object outcome) {
				fwdSMOList = (ClientOperatorSequence) outcome;
				if (fwdSMOList!=null) {
					int size = fwdSMOList.smos.size();
							// Rows are resized before formatting and filling, because
							// rowformatting only styles rows that exist and setWidget needs the
							// row present.
							resulttable.resizeRows(size);
							rowformatting(resulttable);
							generateSMOList((ClientOperatorSequence)outcome, false, widget);
				}
			}
			public void onFailure(Throwable caught) {
				System.out.println("SMODesgin.getCurrentSMOs:  ERROR");
			}
		};
		// The cookie is read again only as a presence check; the request sends the cookiekey
		// argument.
		String tempc =Cookies.getCookie("prismstate");
		if (tempc!=null) {
			service.getCurrentSMOs(cookiekey, callback);
		}
		else
			System.err.println("SMODesign.getCurrentSMOs: NO COOKIE STATE ERROR");
	}
	/**
	 * Alternates row styles: even rows, including row 0, light blue and odd rows white. Rows added
	 * later stay unstyled until this runs again.
	 */
	private void rowformatting(Grid g) {
		for (int row=0; row < g.getRowCount(); row++){
			if(row ==0 || row%2==0) {
				g.getRowFormatter().setStyleName(row, "lightbluerow");
			}
			else {
				g.getRowFormatter().setStyleName(row, "whiterow");
				
			}
		}
		
	}
	/**
	 * Fetches the inverse sequence into column 1, then chains the query request, so query results
	 * always follow a fresh inverse list.
	 */
	protected void getInverseSMOs(final String cookiekey, final Grid widget) {
		final PrimBackendServiceAsync service = GWT.create(PrimBackendService.class);
		final ServiceDefTarget endpoint = (ServiceDefTarget) service;
		String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
		endpoint.setServiceEntryPoint(moduleRelativeURL);

		final AsyncCallback callback = new AsyncCallback() {
			public void onSuccess(Object outcome) {
				inverseSMOList = (ClientOperatorSequence) outcome;
				if (inverseSMOList!=null) {
					resulttable.resizeRows(inverseSMOList.smos.size());
					rowformatting(resulttable);
					generateSMOList((ClientOperatorSequence) outcome, true, resulttable);
					// The query request is sent only after the inverse list is stored, because
					// getQueryResult decides from inverseSMOList whether to run.
					String cookie =Cookies.getCookie("prismstate");
					getQueryResult(cookie, resulttable);
				}
			}

			public void onFailure(Throwable caught) {
				System.out.println("SMODesgin.addSMO:  ERROR");
			}
		};
		String tempc =Cookies.getCookie("prismstate");
		if (tempc!=null) {
			service.getInverseSMOs(cookiekey, callback);
		}
		else
			System.err.println("Inverse.getInverseSMOs: NO COOKIE STATE ERROR");
	}
	/**
	 * Requests per-step rewrite results and fills column 2. While any inverse is incomplete, no
	 * request is sent and a notice stays in row 0.
	 */
	protected void getQueryResult(final String cookiekey, final Grid rtab) {
		final PrimBackendServiceAsync service = GWT.create(PrimBackendService.class);
		final ServiceDefTarget endpoint = (ServiceDefTarget) service;
		String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
		endpoint.setServiceEntryPoint(moduleRelativeURL);
		// Returning here leaves the query column showing only the notice in row 0.
		if (this.inverseAreIncomplete()) {
			this.queryresboxcontent.setWidget(new HTML("Waiting for user input..."));
			rtab.setWidget(0,2, new HTML("Inverse SMOs need editing before computing queries"));
			return;
		}
		else
			for (int i=0; i< rtab.getRowCount(); i++)
				rtab.setWidget(i, 2, new Image("spin.gif"));
		final AsyncCallback callback = new AsyncCallback() {
			public void onSuccess(Object outcome) {
				// A null result counts as a rewrite error and turns the query box red rather than
				// touching the grid.
				if (outcome==null) {
					queryresboxcontent.setWidget(new HTML("<b> ERROR translating queries </b> <br /> <br />"));
					queryresboxcontent.setStyleName("inverse_queryfailure_panel_red");
				}
				else {
				queryRes = (ClientQueryRewriteResult[]) outcome;
				generateQuerySuccessRate(queryRes, rtab);
				}
			}

			public void onFailure(Throwable caught) {
				rtab.setWidget(0,2, textWidget("An error occured while computing queries: "+ caught.getMessage()));
				System.out.println("Inverses.getQueryResult:  ERROR\n"+caught.getMessage());
			}
		};
		String tempc =Cookies.getCookie("prismstate");
		if (tempc!=null) {
			service.getRewriteResult(cookiekey, callback);
		}
		else
			System.err.println("SMODesign.getQueryResult: NO COOKIE STATE ERROR");
	}
	/**
	 * True as soon as any inverse operator has isComplete equal to 0. A null list counts as
	 * complete, so a missing list does not block the query request.
	 */
	private boolean inverseAreIncomplete() {
		if (this.inverseSMOList==null)
			return false;
		Iterator<ClientOperator> it = this.inverseSMOList.smos.iterator();
		while (it.hasNext()) {
			ClientOperator temp =  it.next();
			if (temp.isComplete==0)
				return true;
		}
		return false;
	}
	/**
	 * Puts one button and a percentage bar into column 2 for each step. The step index is carried
	 * in the button title: "show failing queries at step 3" is cut after the prefix length, giving
	 * 3, and that step's query list is shown.
	 */
	protected Widget generateQuerySuccessRate(final ClientQueryRewriteResult[] outcome,Grid rtab){
		for (int i=0; i< outcome.length; i++){
			HorizontalPanel hp = new HorizontalPanel();
			rtab.setWidget(i, 2, hp);
			hp.setStyleName("onequeryresult");
			Image img = images.querymarksign().createImage();
			img.setHeight("15px");
			img.setWidth("15px");
			PushButton showschema = new PushButton(img);
			showschema.setTitle("show failing queries at step "+i);
			showschema.addClickListener(new ClickListener() {
				public void onClick(Widget sender) {
					// the step number is read back from the button title
					queryresboxcontent.setWidget(generateQueryList( outcome, 
							Integer.parseInt(sender.getTitle().substring(
							"show failing queries at step ".length()))));
						}});
			hp.add(showschema);
			// The cast truncates, so a rate of 66.7 shows as 66.
			hp.add(generatePercentageDiv((int) outcome[i].percentageSuccessRate()));
		}
		return rtab;
	}
	protected HTML generatePercentageDiv(int x) {
		// The red outer bar is 100px wide and the green inner bar is x px, so one pixel equals one
		// percent; for x=75, 75px are green and 25px stay red.
		String html = "<div style=\"background-color:#FF3333; height:22px; width:100px; font-size:11pt;\"> " ;
		html+= "<div style=\"background-color:#33FF33; float:left; height:22px; font-size:11pt; width:"+x+"px;\" ><b>"+x+"%</b></div>";
		html+="</div>";
		return new HTML(html+"<br>");
	}
	/**
	 * Builds a two-column table for one step: the input query, then either the rewritten query
	 * with an ok sign or "No Rewriting". It assumes inputqueries and results are at least as long
	 * as rewrittenqueries.
	 */
	protected Widget generateQueryList(final ClientQueryRewriteResult[] c, int step){
		boolean onefail = false;
		Grid resultset = new Grid(c[step].rewrittenqueries.length,2);
		// Formatting works before filling because the grid is created at its final size.
		rowformatting(resultset);
		for (int i=0; i<c[step].rewrittenqueries.length; i++ ) {
			HTML inq = textWidget(c[step].inputqueries[i]);
			inq.setStyleName("queryres");
			resultset.setWidget(i, 0,inq );
			// A result of 1 marks a successful rewrite; any other value is shown as a failure.
			if(c[step].results[i]==1) {
				HorizontalPanel ok = new HorizontalPanel();
				ok.add(images.oksign().createImage());
				ok.add(textWidget(c[step].rewrittenqueries[i]));
				ok.setStyleName("queryres");
				resultset.setWidget(i, 1, ok);
			}
			else {
				HorizontalPanel dan = new HorizontalPanel();
				dan.add(images.stopsign().createImage());
				dan.add(new HTML("<b>No Rewriting</b>"));
				dan.setStyleName("queryres");
				resultset.setWidget(i, 1, dan);
				onefail=true;
			}
		}
		// Replaces the box title; the step is shown 1-based, so index 0 reads "step: 1".
		this.queryresboxtitle.remove(0);
		this.queryresboxtitle.add(new HTML("Query Rewriting at step: "+(step+1)));
		return resultset;
	}
	//**********************************************GENERATION OF SMO LIST ******************************************
	public Widget generateSMOList(final ClientOperatorSequence smos ,final boolean isInverse, final Grid rtab) {
		// Fills column 1 (inverse) or column 0 (forward) with one row per operator. A null
		// sequence leaves the grid unchanged.
		if (smos==null) return rtab;
		for (int i=0; i<smos.smos.size() ; i++) {
			HorizontalPanel hh = new HorizontalPanel();

			// Create the popup messagewidget
			if (isInverse) {
				PushButton showschemaButton = new PushButton(images.schemasign().createImage());
				// The title encodes the operator's target version, which the click handler parses
				// back.
				showschemaButton.setTitle("show schema of smo "+smos.smos.get(i).majorTargetVersion+":"+smos.smos.get(i).minorTargetVersion);
				showschemaButton.addClickListener(new ClickListener() {
					public void onClick(Widget sender) {
						EvolutionDesign.MyPopup p = new EvolutionDesign.MyPopup(schemaInPoPup);
						// the target version "major:minor" follows the title prefix
						String[] version =  (sender.getTitle().substring(19)).split(":");
						// The prefix "show schema of smo " is 19 characters, so a title ending
						// "2:1" yields major 2 and minor 1 for the schema request.
						getInverseSchemaByVersion(Integer.parseInt(version[0]), Integer.parseInt(version[1]));
							// The popup opens 200px left of and 10px below the clicked button.
							int left = sender.getAbsoluteLeft()-200;
							int top = sender.getAbsoluteTop()+10;
						p.setPopupPosition(left, top);
						p.show();
					}
				});
				hh.add(showschemaButton);
			}

			if(isInverse){
			ClientOperator tmpSmo =smos.smos.get(i);
			HorizontalPanel hp = new HorizontalPanel();
			PushButton p = new PushButton(images.editsign().createImage());
			// The title "edit " is 5 characters, so substring(5) recovers the row index, e.g.
			// "edit 4" gives 4.
			p.setTitle("edit " +i);
			p.addClickListener(new ClickListener() {
				public void onClick(Widget sender) {
					openSMOPopupEditor(Integer.parseInt(sender.getTitle().substring(5)));
				}
			});
			// Operators with isComplete equal to 0 get a highlight style and a tooltip; these same
			// operators block the query request.
			if (tmpSmo.isComplete==0){ 
				hp.addStyleName("neededitinverse");
				hp.setTitle("This SMO needs editing!");
			}
			hp.add(p);
			HTML temp = new HTML(tmpSmo.toString());
			temp.setStyleName("newinverse_bwdonesmo");
			hp.add(temp);
			hh.add(hp);
			}
			else {
				// Forward rows use toMetadataString, while inverse rows use toString.
				HTML temp = new HTML(smos.smos.get(i).toMetadataString());
				temp.setStyleName("newinverse_fwdonesmo");
				hh.add(temp);
				
			}
			if(isInverse)
				rtab.setWidget(i, 1, hh);
			else
				rtab.setWidget(i, 0, hh);
		}
		return rtab;
	}
	/**
	 * The index is a grid row, which matches the position in inverseSMOList because the inverse
	 * rows were built in list order.
	 */
	protected void openSMOPopupEditor(int index) {
		ClientOperator c = this.inverseSMOList.smos.get(index);		
		DialogBox dlg = new InverseSMOPopUpEdit(index,c,this);
		dlg.center();
	}
	/**
	 * Modal-style editor for one inverse operator, using the shared static suggestion box as its
	 * text field.
	 */
	static class InverseSMOPopUpEdit extends DialogBox implements ClickListener {

		/**
		 * Both buttons register this dialog as their click listener; onClick tells them apart by
		 * sender.
		 */
		Button			cancelButton		= new Button("Cancel", this);
		Button			okButton			= new Button("OK", this);
		
		int index = -1;
		NewInverses parent = null;
		HTML syntaxhtml = new HTML("syntax ok");
		ClientOperator smo=null;
		KeyboardListener keyListener = null;

		public InverseSMOPopUpEdit( int i, final ClientOperator smo, NewInverses parent) {

			setText("SMO Editor");
			this.parent=parent;
			this.smo=smo;
			HTML msg = new HTML("<center>You are editing SMO:"+ smo.majorSourceVersion + "."+smo.minorSourceVersion+"-"+smo.majorTargetVersion+"."+smo.minorTargetVersion+".</center>", true);
			// Create a panel to layout the content
			DockPanel dock = new DockPanel();
			dock.setSpacing(4);

			// Enter on key press and every key release send a backend syntax check; responses may
			// arrive out of order, and the last one to land sets the colours.
			keyListener = new KeyboardListener() {
				public void onKeyDown(Widget sender, char keyCode, int modifiers) {}
				public void onKeyPress(Widget sender, char keyCode, int modifiers) {
					if (keyCode==KeyboardListener.KEY_ENTER)
						smoSyntaxCheck(suggestBoxPopup.getText(), syntaxhtml, suggestBoxPopup, smo.majorSourceVersion, smo.minorSourceVersion);
				}
				public void onKeyUp(Widget sender, char keyCode, int modifiers) {
					smoSyntaxCheck(suggestBoxPopup.getText(), syntaxhtml, suggestBoxPopup, smo.majorSourceVersion, smo.minorSourceVersion);
				}
			};
			// The listener goes on the shared static box, so it must be removed when the dialog
			// closes or later dialogs would also run this one's checks.
			suggestBoxPopup.addKeyboardListener(keyListener);
			
			suggestBoxPopup.setHeight("2em");
			HorizontalPanel hp = new HorizontalPanel();
			hp.add(syntaxhtml);
			syntaxhtml.setStyleName("inv_syntax_green");
			hp.add(cancelButton);
			hp.add(okButton);
			hp.setSpacing(4);
			suggestBoxPopup.setStyleName("inverseedit_green");
			
			dock.add(msg, DockPanel.NORTH);
			// Prefills the box with the operator's current text, replacing whatever the previous
			// dialog left.
			suggestBoxPopup.setText(smo.text);
			dock.add(suggestBoxPopup, DockPanel.CENTER);
			dock.add(hp, DockPanel.SOUTH);

			dock.setWidth("100%");
			setWidget(dock);
		}

		/**
		 * An event listener that listens for clicks on either the Cancel or OK button
		 * 
		 * @see com.google.gwt.user.client.ui.ClickListener#onClick(com.google.gwt.
		 * user.client.ui.Widget)
		 */
		public void onClick( Widget sender) {
			if (sender == okButton) {
				// The edit is keyed by the operator's source version, not by its row index.
				parent.editInverseSMO(smo.majorSourceVersion, smo.minorSourceVersion, suggestBoxPopup.getText());
			}
			// Runs for both OK and Cancel, detaching this dialog's listener before the dialog is
			// removed.
			suggestBoxPopup.removeKeyboardListener(keyListener);
			this.removeFromParent();
		}
	}
	/**
	 * Loads the inverse schema for a sequence index into the shared popup widget, showing a
	 * placeholder first.
	 */
	private void getInverseSchema(final int index) {
		final PrimBackendServiceAsync service = GWT.create(PrimBackendService.class);
		final ServiceDefTarget endpoint = (ServiceDefTarget) service;
		String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
		endpoint.setServiceEntryPoint(moduleRelativeURL);
		this.schemaInPoPup.setHTML("retrieving current schema...");
		final AsyncCallback callback = new AsyncCallback() {
			public void onSuccess(Object outcome) {
				if (outcome==null){
					schemaInPoPup.setHTML("no valid schema, check your SMO syntax");
				}
				else {
					ClientSchema temp = (ClientSchema) outcome;
					schemaInPoPup.setHTML(temp.toPopupStringNoTypes());
				}
			}
			public void onFailure(Throwable caught) {
				schemaInPoPup.setHTML("connection error!");
			}
		};
		String tempc =Cookies.getCookie("prismstate");
		if (tempc!=null) {
			service.getInverseSchema(tempc, index, callback);
		}
		else
			System.err.println("SMODesign.applySMO: NO COOKIE STATE ERROR");
	}
	/**
	 * Sends the edited text for the operator at the given source version. On success, onShow
	 * reloads all three columns; on failure, the error text replaces cell (0,1).
	 */
	public void editInverseSMO(final int major, final int minor, final String text) {
		System.out.println("EDIT OF SMO "+major+":"+minor+" "+text);
		final PrimBackendServiceAsync service = GWT.create(PrimBackendService.class);
		final ServiceDefTarget endpoint = (ServiceDefTarget) service;
		String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
		endpoint.setServiceEntryPoint(moduleRelativeURL);
		final AsyncCallback callback = new AsyncCallback() {
			public void onSuccess(Object outcome) {
				onShow();
			}
			public void onFailure(Throwable caught) {
				System.out.println("SYNTAX ERROR");
				resulttable.setWidget(0,1,textWidget(caught.toString()));
			}
		};
		String tempc =Cookies.getCookie("prismstate");
		if (tempc!=null) {
			service.editInverseSMO(tempc, text, major, minor, callback);
		}
		else
			System.err.println("SMODesign.editInverseSMO: NO COOKIE STATE ERROR");
	}
		/**
		 * Static, so the editor dialog can call it without a screen instance. A reply starting
		 * with "syntax ok" turns the box and label green; any other reply turns them red.
		 */
		static void smoSyntaxCheck(final String smotext, final HTML syntaxcheck, final SuggestBox sb, int major, int minor) {
			final PrimBackendServiceAsync service = GWT.create(PrimBackendService.class);
			final ServiceDefTarget endpoint = (ServiceDefTarget) service;
			String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
			endpoint.setServiceEntryPoint(moduleRelativeURL);
			syntaxcheck.setHTML("veryfying syntax...");
			final AsyncCallback callback = new AsyncCallback() {
				public void onSuccess(Object outcome) {
					System.out.println(outcome.toString());
					syntaxcheck.setHTML((String)outcome);
					if (((String)outcome).startsWith("syntax ok")) {
						sb.setStyleName("inverseedit_green");
						syntaxcheck.setStyleName("inv_syntax_green");
					}
					else {
						sb.setStyleName("inverseedit_red");
						syntaxcheck.setStyleName("inv_syntax_red");
					}
				}
				public void onFailure(Throwable caught) {
					System.out.println("SYNTAX ERROR");
					syntaxcheck.setText(caught.toString());
					syntaxcheck.setStyleName("inv_syntax_red");
					// A transport failure uses the "smoinput_red" style on the box, unlike the
					// "inverseedit_red" used for a syntax error.
					sb.setStyleName("smoinput_red");
				}
			};
			String tempc =Cookies.getCookie("prismstate");
			if (tempc!=null) {
				service.smoSyntaxCheckByVersion(tempc, smotext, major, minor, true, callback);
			}
			else
				System.err.println("SMODesign.smoSyntaxCheck: NO COOKIE STATE ERROR");
		}
	/**
	 * Loads the inverse schema for a major:minor target version into the shared popup widget, used
	 * by the schema buttons.
	 */
	private void getInverseSchemaByVersion(final int major, final int minor) {
		final PrimBackendServiceAsync service = GWT.create(PrimBackendService.class);
		final ServiceDefTarget endpoint = (ServiceDefTarget) service;
		String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
		endpoint.setServiceEntryPoint(moduleRelativeURL);
		this.schemaInPoPup.setHTML("retrieving current schema...");
		final AsyncCallback callback = new AsyncCallback() {
			public void onSuccess(Object outcome) {
				if (outcome==null){
					schemaInPoPup.setHTML("no valid schema, check your SMO syntax");
				}
				else {
					ClientSchema temp = (ClientSchema) outcome;
					schemaInPoPup.setHTML(temp.toPopupStringNoTypes());
				}
			}
			public void onFailure(Throwable caught) {
				schemaInPoPup.setHTML("connection error!");
			}
		};
		String tempc =Cookies.getCookie("prismstate");
		if (tempc!=null) {
			service.getInverseSchemaByVersion(tempc, major, minor, callback);
		}
		else
			System.err.println("SMODesign.applySMO: NO COOKIE STATE ERROR");
	}
	/**
	 * Shows the current schema with types (toPopupString) instead of the no-types form. It reads
	 * fwdSMOList's size, so the forward list must already be loaded.
	 */
	private void getCurrentSchema() {
		final PrimBackendServiceAsync service = GWT.create(PrimBackendService.class);
		final ServiceDefTarget endpoint = (ServiceDefTarget) service;
		String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
		endpoint.setServiceEntryPoint(moduleRelativeURL);
		this.schemaInPoPup.setHTML("retrieving current schema...");
		final AsyncCallback callback = new AsyncCallback() {
			public void onSuccess(Object outcome) {
				if (outcome==null){
					schemaInPoPup.setHTML("no valid schema, check your SMO syntax");
				}
				else {
					ClientSchema temp = (ClientSchema) outcome;
					schemaInPoPup.setHTML(temp.toPopupString());
				}
			}
			public void onFailure(Throwable caught) {
				schemaInPoPup.setHTML("connection error!");
			}
		};
		String tempc =Cookies.getCookie("prismstate");
		if (tempc!=null) {
			service.getCurrentSchema(tempc, this.fwdSMOList.smos.size(), callback);
		}
		else
			System.err.println("SMODesign.applySMO: NO COOKIE STATE ERROR");
	}
}
