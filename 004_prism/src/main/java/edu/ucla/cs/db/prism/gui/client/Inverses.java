/*
 * Client tab for the inverse step of a schema evolution, where users review and complete the
 * inverses of the forward schema modification operators (SMOs). On show, it reads the "prismstate"
 * cookie and makes two backend calls, one for the forward SMO list and one for the inverse SMO
 * list. The inverse reply then triggers the query-rewrite check. Results are cached in fwdSMOList,
 * inverseSMOList and queryRes, which the click handlers later read. Editing an inverse goes
 * through a dialog that checks syntax on every key release. A successful save reruns onShow, so
 * the lists and the success rate are all refetched.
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
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Widget tab that lays out two SMO columns and the query success-rate panel, then fills them
 * asynchronously; onChange is implemented as an empty handler.
 */
public class Inverses extends Sink implements ChangeListener{

    public ClientState cs=null;
    /**
     * Per-step rewrite results from the last successful getQueryResult call; null until then.
     */
    ClientQueryRewriteResult queryRes[]=null;
    /**
     * Set only through the four-argument init and shared by every instance, because the fields are
     * static.
     */
    static Validation validationTab=null;
    static Deployment deploymentTab=null;
    
    /**
     * Builds the tab descriptor, whose factory makes a new Inverses with the given images and
     * client state each time an instance is requested.
     */
    public static Sink.SinkInfo init( final Sink.Images images,ClientState cs) {
        return new Sink.SinkInfo("Inverse-Design", 
        		"<h2>Inverse Definition</h2>" +
        		"<p>In this step the system will assist you to make the evolution step defined in the previous step invertible. The system will " +
        		"compute most of the inverses and require your attention on the ambiguous one.</p>", cs) {
            @Override
            public Sink createInstance(ClientState cs) {
                return new Inverses(images,cs);
            }
        };
    }
    /**
     * Stores the two neighbouring tabs in the static fields before building the descriptor, so
     * they are set before any instance exists.
     */
    public static Sink.SinkInfo init(final Sink.Images images, ClientState cs,Validation validation,Deployment deployment) {
    	Inverses.validationTab=validation;
    	Inverses.deploymentTab=deployment;
        return init(images,cs);
    }

	
    private ScrollPanel fwdSMOScroller=null;
    private ScrollPanel inverseSMOScroller=null;
	Sink.Images images;
    private ScrollPanel queryhorz;
    private ScrollPanel querysuccessrate;
    /**
     * One HTML shared by every schema popup; the schema fetch methods overwrite its content when
     * their replies arrive.
     */
    public HTML schemaInPoPup=new HTML("loading..");
    /**
     * Cached by getInverseSMOs and read by the edit buttons, the export popup and the completeness
     * check.
     */
    public ClientOperatorSequence inverseSMOList=null;
    public ClientOperatorSequence fwdSMOList=null;
    /**
     * A single static suggest box reused by every editor dialog, so each dialog must remove its
     * own keyboard listener when it closes.
     */
    public static SuggestBox suggestBoxPopup=new SuggestBox(EvolutionDesign.oracle);
    /**
     * Auto-hiding popups: a click outside hides them, which is how the Show/Hide buttons' popups
     * go away.
     */
    public PopupPanel pexpfwd=new PopupPanel(true);
    public PopupPanel pexpbwd=new PopupPanel(true);
	/**
	 * Builds only the static layout, with "No SMOs defined" placeholders; nothing is fetched until
	 * onShow runs.
	 */
	public Inverses(final Sink.Images images, ClientState cs) {
	    this.cs=cs;
        this.images=images;
	    VerticalPanel panel = new VerticalPanel();
	    panel.setHorizontalAlignment(VerticalPanel.ALIGN_LEFT);
	    HorizontalPanel horz;
	    panel.add(horz=new HorizontalPanel());
	    panel.add(horz);
	    // Receives guidance text and the failing-query list for a clicked step; its style switches
	    // between the green and red classes.
	    panel.add(queryhorz=new ScrollPanel());

	    queryhorz.setStyleName("inverse_queryfailure_panel_green");
	    initWidget(panel);
	    //fwd smo col
	    VerticalPanel fwdsmopanel=new VerticalPanel();
	    VerticalPanel fwdsmotitle=new VerticalPanel();
	    fwdsmotitle.add(new HTML("Forward SMOs"));
	    fwdsmotitle.setStyleName("fwdsmotitle");
	    //bottone
	    Button pexpfwdbutton=new Button("Show/Hide Inverse MO export");
	    pexpfwdbutton.setStyleName("submitbutton");
	    fwdsmotitle.add(pexpfwdbutton);
	    pexpfwdbutton.addClickListener(new ClickListener(){
			public void onClick(Widget sender) {
				pexpfwd.setStyleName("popupsmoexport");
				// Renders fwdSMOList as it stands at click time, so it depends on getCurrentSMOs
				// having already returned a list.
				pexpfwd.setWidget(new HTML(fwdSMOList.toString()));
				pexpfwd.center();
				pexpfwd.show();
			}});
	    //FINE bottone
	    VerticalPanel leftpanel=new VerticalPanel();
	    leftpanel.add(fwdsmotitle);
	    leftpanel.add(fwdsmopanel);
	    
	    VerticalPanel rightpanel=new VerticalPanel();
	    VerticalPanel inversesmotitle=new VerticalPanel();
	    inversesmotitle.add(new HTML("Inverse SMOs"));
	    inversesmotitle.setStyleName("inversesmotitle");
	    //bottone export mo 
	    Button pexpbwdbutton=new Button("Show/Hide MO export");
	    pexpbwdbutton.setStyleName("submitbutton");
	    inversesmotitle.add(pexpbwdbutton);
	    // Same pattern as the forward export, but reading the cached inverseSMOList.
	    pexpbwdbutton.addClickListener(new ClickListener(){
			public void onClick(Widget sender) {
				pexpbwd.setStyleName("popupsmoexport");
				pexpbwd.setWidget(new HTML(inverseSMOList.toString()));
				pexpbwd.center();
				pexpbwd.show();
			}});
	    //bottone FINE
	    
	    VerticalPanel right=new VerticalPanel();
	    rightpanel.add(inversesmotitle);
	    rightpanel.add(right);

	    VerticalPanel querypanel=new VerticalPanel();
	    
	    VerticalPanel querytitle=new VerticalPanel();
	    querytitle.setStyleName("querytitle");
	    querytitle.add(new HTML("Query Rewriting Success Rate"));
	    leftpanel.add(querytitle);
	    leftpanel.add(querypanel);
	    querysuccessrate = new ScrollPanel();
	    querypanel.setStyleName("querysuccessrate_panel");
	    
	    querypanel.add(querysuccessrate);
        
	    fwdSMOScroller = new ScrollPanel();
	    fwdSMOScroller.setWidget(new HTML("No SMOs defined"));
	    
	    fwdsmopanel.setStyleName("inverse_fwd_smo_scroller");
        fwdsmopanel.add(fwdSMOScroller);

        inverseSMOScroller = new ScrollPanel();
	    inverseSMOScroller.setWidget(new HTML("No SMOs defined"));
	    
        right.setStyleName("inverse_inverse_smo_scroller");
        right.add(inverseSMOScroller);
        // Left column holds the forward SMOs and the success rate; right column holds the inverse
        // SMOs.
        horz.add(leftpanel);
        horz.add(rightpanel);
	}

	public void onChange(Widget sender) {
	}
	
	/**
	 * Without the session cookie nothing is fetched and the placeholders stay. The two requests
	 * are independent, so their replies may arrive in either order.
	 */
	public void onShow() {
	  	String cookie=Cookies.getCookie("prismstate");
	  	if(cookie!=null){
		  	getCurrentSMOs(cookie,fwdSMOScroller);
		  	getInverseSMOs(cookie,inverseSMOScroller);
		}
  	}
	/**
	 * Each backend call in this class creates an RPC proxy and points it at the module base URL
	 * plus "service" before sending.
	 */
	protected void getCurrentSMOs(String cookiekey,final ScrollPanel widget) {
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    // Let's set-up the service end point
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);

	    // A null reply shows an empty-set message and leaves fwdSMOList unchanged; otherwise the
	    // list is cached and rendered read-only.
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null){
		    	  widget.setWidget(new HTML("<b> No SMO in the set. </b>" + " <br />" + " <br />"));
	    	  }else{
	    		  fwdSMOList=(ClientOperatorSequence)outcome;
		    	  widget.setWidget(generateSMOList((ClientOperatorSequence)outcome,false));
	    	  }
	      }

	      public void onFailure(Throwable caught) {
	        System.out.println("SMODesgin.getCurrentSMOs:  ERROR");
	      }
	    };
	    // The cookie is read again here, so a call made after the cookie is gone only logs an
	    // error and never reaches the server.
	    String tempc=Cookies.getCookie("prismstate");
	    if(tempc!=null)service.getCurrentSMOs(cookiekey,callback);
	    else System.err.println("SMODesign.getCurrentSMOs: NO COOKIE STATE ERROR");    
	    
	}
	
	/**
	 * Fetches the inverse list; its callback is the only place in onShow's chain that starts the
	 * query-rewrite check.
	 */
	protected void getInverseSMOs(String cookiekey,final ScrollPanel widget) {
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    // Let's set-up the service end point
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);

	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null){
		    	  widget.setWidget(new HTML("No SMOs in the set."));

	    	  }else{
	    		  inverseSMOList=(ClientOperatorSequence)outcome;
		    	  widget.setWidget(generateSMOList((ClientOperatorSequence)outcome,true));
	    	  }
	    	  // Runs on both branches, so the success rate is recomputed after every inverse
	    	  // fetch, even an empty one.
	    	  String cookie=Cookies.getCookie("prismstate");
	    	  getQueryResult(cookie, querysuccessrate);
	      }

	      public void onFailure(Throwable caught) {
	        System.out.println("SMODesgin.addSMO:  ERROR");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
	    if(tempc!=null)service.getInverseSMOs(cookiekey,callback);
	    else System.err.println("Inverse.getInverseSMOs: NO COOKIE STATE ERROR");    
	    
	}
	
	/**
	 * Shows placeholders, asks the server for per-step rewrite results, and renders one bar per
	 * step into the given panel.
	 */
	protected void getQueryResult(String cookiekey,final ScrollPanel querysuccessrate) {
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    // Let's set-up the service end point
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    // Skips the server call while any inverse is marked incomplete, since rewriting needs
	    // every inverse to be defined.
	    if(inverseAreIncomplete()){
	    	queryhorz.setWidget(new HTML("Waiting for user input..."));
	    	querysuccessrate.setWidget(new HTML("Inverse SMOs need editing before computing queries"));
	    	return;
	    }else{
	    	queryhorz.setWidget(new HTML("verifying query support..."));
	    	querysuccessrate.setWidget(new HTML("computing..."));
	    }
	    	
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null){
	    		  queryhorz.setWidget(new HTML("<b> ERROR translating queries </b>" + " <br />" + " <br />"));
	    		  queryhorz.setStyleName("inverse_queryfailure_panel_red");
	    	  }else{
	    		  // The reply is one result per evolution step, indexed from zero in the same
	    		  // order as the buttons built from it.
	    		  queryRes=(ClientQueryRewriteResult[])outcome;
	    		  queryhorz.setStyleName("inverse_queryfailure_panel_red");
	    		  queryhorz.setWidget(new HTML("Click on each query step to see which queries can't be rewritten."));
		    	  querysuccessrate.setWidget(generateQuerySuccessRate(queryRes));
	    	  }

	      }

	      public void onFailure(Throwable caught) {
	    	  querysuccessrate.setWidget(new HTML("An error occured while computing queries: "+escapeHtml(caught.getMessage())));
	        System.out.println("Inverses.getQueryResult:  ERROR\n"+caught.getMessage());
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
	    if(tempc!=null)service.getRewriteResult(cookiekey,callback);
	    else System.err.println("SMODesign.getQueryResult: NO COOKIE STATE ERROR");    
	    
	}
	/**
	 * Returns true as soon as any inverse has isComplete equal to 0; a null list counts as
	 * complete.
	 */
	private boolean inverseAreIncomplete() {
		if(this.inverseSMOList==null)return false;
		for(ClientOperator temp:inverseSMOList.smos){
			if(temp.isComplete==0)return true;
		}
		return false;
	}
	/**
	 * Escapes & first so the entities added afterwards are not escaped twice. For example, "a<b"
	 * becomes "a&lt;b", and a null message prints as "null".
	 */
	private static String escapeHtml(String s) {
		if(s==null)return "null";
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
	}
	
	/**
	 * Builds one row per step, each with a schema-icon button and a percentage bar. The step
	 * number is carried in the button title because the listener is built inside the loop.
	 */
	protected Widget generateQuerySuccessRate(final ClientQueryRewriteResult[] outcome) {
		  VerticalPanel vp=new VerticalPanel();
		  vp.setStyleName("querylistpanel");
		  for(int i=0;i<outcome.length;i++){
			  HorizontalPanel hp=new HorizontalPanel();
			  hp.setSpacing(4);
			  vp.add(hp);
			  hp.setStyleName("onequeryresult");
			  PushButton showschema=new PushButton(this.images.schemasign().createImage());
			  showschema.setTitle("show failing queries at step "+i);
	          showschema.addClickListener(new ClickListener(){
	        	  
				// The title prefix "show failing queries at step " is 29 characters long. So for
				// the title "...step 3", substring(29) gives "3" and the list for step 3 is shown.
				public void onClick(Widget sender) {
					// the step index follows the fixed title prefix
					queryhorz.setWidget(generateQueryList(outcome,Integer.parseInt(sender.getTitle().substring(29))));
				}
	    	  });
	          hp.add(showschema);
			  hp.setSpacing(4);
			  // The success rate is cast to int, which truncates: 66.7 shows as 66%.
			  hp.add(generatePercentageDiv((int)outcome[i].percentageSuccessRate()));
		  }
		 
		  return vp;
	}
	/**
	 * Draws a 200px red bar with a green bar of 2x pixels inside it. For example, x=45 gives a
	 * 90px green bar labelled 45%, and x=100 fills all 200px.
	 */
	protected HTML generatePercentageDiv(int x){
		String html="<div style=\"background-color:#FF3333; height:22px; width:200px; font-size:11pt;\"> ";
		html+="<div style=\"background-color:#33FF33; float:left; height:22px; font-size:11pt; width:"+(x*2)+"px;\" ><b>"+x+"%</b></div></div>";
		return new HTML(html+"<br>");
	}
	/**
	 * Lists only the queries that stop being rewritable at this step. A result of 0 means not
	 * rewritten and 1 means rewritten, with index i naming the same input query at every step.
	 */
	protected Widget generateQueryList(final ClientQueryRewriteResult outcome[],int step) {
		boolean onefail=false;
		String html="";
		for(int i=0;i<outcome[step].rewrittenqueries.length;i++){
			// For example, a query marked 1 at step 1 and 0 at step 2 is listed for step 2. If it
			// is also 0 at step 3, it is not listed again there.
			if((outcome[step].results[i]==0)){
				// At step 0 there is no earlier step, so every query that fails there is listed.
				if(step>0){
					if((outcome[step-1].results[i]==1)){
						onefail=true;
						html+=escapeHtml(outcome[step].inputqueries[i])+"</tt><br>";
					}
				}else{
						onefail=true;
						html+=escapeHtml(outcome[step].inputqueries[i])+"</tt><br>";
					
				}
			}
		}
		// The panel style is set here as a side effect, so the click that shows the list also
		// colours the panel.
		if(onefail){
			queryhorz.setStyleName("inverse_queryfailure_panel_red");
			return new HTML("<b>The following queries are invalidated at step "+step+" and cannot be rewritten :</b><br>"+html);
		}else{
			queryhorz.setStyleName("inverse_queryfailure_panel_green");
			return new HTML("<b>All the query surviving so far are rewritten through step: "+step+"</b>");
		}
	}

	/**
	 * Renders an SMO list. Forward entries are plain text; inverse entries get a schema button, an
	 * edit button and a warning style when incomplete, followed by a final-schema button.
	 */
	public Widget generateSMOList(final ClientOperatorSequence smos,boolean isInverse) {
		  VerticalPanel vp=new VerticalPanel();
		  vp.setStyleName("smopanel");
		  int i = 0;
		  for(i=0;i<smos.smos.size();i++){
			  if(isInverse){
			  PushButton showschemaButton=new PushButton("show supported schema at: "+smos.smos.get(i).majorTargetVersion+":"+smos.smos.get(i).minorTargetVersion);
			  // The title carries the target version after a 19-character prefix, which the click
			  // handler parses.
			  showschemaButton.setTitle("show schema of smo "+smos.smos.get(i).majorTargetVersion+":"+smos.smos.get(i).minorTargetVersion);
			  showschemaButton.addClickListener(new ClickListener(){
				public void onClick(Widget sender) {
					EvolutionDesign.MyPopup p=new EvolutionDesign.MyPopup(schemaInPoPup);
					// the title ends with "major:minor"
					String[]version=sender.getTitle().substring(19).split(":");
					// The title "show schema of smo 2:5" yields substring "2:5", which splits into
					// major 2 and minor 5. The popup opens at once and shows "retrieving..." until
					// the reply fills the shared HTML.
					Inverses.this.getInverseSchemaByVersion(Integer.parseInt(version[0]), Integer.parseInt(version[1]));
					int left =sender.getAbsoluteLeft()-200;
					int top =sender.getAbsoluteTop()+10;

				      p.setPopupPosition(left, top);
				      p.show();
				}});
			  vp.add(showschemaButton);}
			  vp.setSpacing(4);		  	
			  if(isInverse){
				  final ClientOperator tmpSmo=smos.smos.get(i);
				  HorizontalPanel hp=new HorizontalPanel();
				  PushButton p=new PushButton(images.editsign().createImage());
				  // The list index follows the 5-character "edit " prefix. For example, "edit 4"
				  // opens the editor on inverseSMOList.smos.get(4).
				  p.setTitle("edit "+i);
				  p.addClickListener(new ClickListener(){
					public void onClick(Widget sender) {
						Inverses.this.openSMOPopupEditor(Integer.parseInt(sender.getTitle().substring(5)));	
					}});
					// Only incomplete inverses are flagged; complete ones show the same row
					// without the style or tooltip.
					if(tmpSmo.isComplete==0){
						hp.addStyleName("neededitinverse");
						hp.setTitle("This SMO needs editing!");
					}
					hp.add(p);
					hp.add(new HTML(tmpSmo.toMetadataString()));
					vp.add(hp);
			  }else{
				  HTML temp= new HTML(smos.smos.get(i).toMetadataString());
				  temp.setStyleName("onesmo");
				  vp.add(temp);
			  }
			  
		  }
		  // The final-schema button is added only to the inverse column, after all the rows.
		  if(isInverse){

			  PushButton showschemaButton=new PushButton("show final resulting schema");
			  showschemaButton.setTitle("show final resulting schema");
		        showschemaButton.addClickListener(new ClickListener(){
					public void onClick(Widget sender) {
						EvolutionDesign.MyPopup p=new EvolutionDesign.MyPopup(schemaInPoPup);
						Inverses.this.getCurrentSchema();
						int left =sender.getAbsoluteLeft()-200;
						int top =sender.getAbsoluteTop()+10;

					      p.setPopupPosition(left, top);
					      p.show();
					}});
				vp.add(showschemaButton);}
		  return vp;
	}

	/**
	 * The index must be valid for the cached inverseSMOList, which holds as long as the list has
	 * not been refetched since the buttons were built.
	 */
	protected void openSMOPopupEditor(int index) {
		ClientOperator operator = inverseSMOList.smos.get(index);
		
		// Create a dialog box and set the caption text
		DialogBox dlg = new InverseSMOPopUpEdit(index,operator, this);
		dlg.center();
	}
	
	/**
	 * Modal-style editor for one inverse SMO. It writes into the shared static suggest box, and OK
	 * sends the text to the parent for saving.
	 */
	static class InverseSMOPopUpEdit extends DialogBox implements ClickListener {
		/**
		 * Both buttons report to this dialog's onClick, which tells them apart by reference.
		 */
		Button cancelButton = new Button("Cancel", this);
		Button okButton = new Button("OK", this);
		int index = -1;
		Inverses parent = null;
		HTML syntaxhtml=new HTML("syntax ok");
		ClientOperator smo=null;
		KeyboardListener keyListener=null;
		public InverseSMOPopUpEdit(int index,ClientOperator smo, Inverses p) {
			super();
			setText("SMO Editor");
			this.parent = p;
			this.smo = smo;
			HTML msg=new HTML("<center>You are editing SMO:"+smo.majorSourceVersion+"."+smo.minorSourceVersion+"-"+smo.majorTargetVersion+"."+smo.minorTargetVersion+".</center>", true);
			
			DockPanel dock = new DockPanel();
			dock.setSpacing(4);
			// Checks syntax on every key release and again on Enter, each time as a separate
			// server call, so replies may come back out of order.
			keyListener=new KeyboardListener(){
				  public void onKeyDown(Widget sender, char keyCode, int modifiers) {}
				  public void onKeyPress(Widget sender, char keyCode, int modifiers) {
					  if(keyCode=='\r'){
						  smoSyntaxCheck(suggestBoxPopup.getText(),syntaxhtml,suggestBoxPopup, smo.majorSourceVersion,smo.minorSourceVersion);
					  }
				  }
				  public void onKeyUp(Widget sender, char keyCode, int modifiers) {
						  smoSyntaxCheck(suggestBoxPopup.getText(),syntaxhtml,suggestBoxPopup, smo.majorSourceVersion,smo.minorSourceVersion);
				  }
			};
			suggestBoxPopup.addKeyboardListener(keyListener);
			suggestBoxPopup.setHeight("2em");
			HorizontalPanel hp=new HorizontalPanel();
			hp.add(syntaxhtml);
			syntaxhtml.setStyleName("inv_syntax_green");
			hp.add(cancelButton);
			hp.add(okButton);
			hp.setSpacing(4);
			// Style and text are reset here because the suggest box is shared and may still carry
			// red styling or text from an earlier dialog.
			suggestBoxPopup.setStyleName("inverseedit_green");
			dock.add(msg, DockPanel.NORTH);
			suggestBoxPopup.setText(smo.text);
			dock.add(suggestBoxPopup, DockPanel.CENTER);
			dock.add(hp, DockPanel.SOUTH);

			dock.setWidth("100%");
			setWidget(dock);
		}
	
		/**
		 * Any button closes the dialog; only OK saves. Removing the listener first keeps later
		 * dialogs from triggering checks tied to this SMO's versions.
		 */
		public void onClick(Widget sender) {
			if(sender==okButton)
				parent.editInverseSMO(smo.majorSourceVersion,smo.minorSourceVersion,suggestBoxPopup.getText());
			suggestBoxPopup.removeKeyboardListener(keyListener);
			removeFromParent();
		}
	}
	
	/**
	 * Fetches an inverse schema by position into the shared popup HTML, without types in the
	 * rendered output.
	 */
	private void getInverseSchema(final int index) {
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    schemaInPoPup.setHTML("retrieving current schema...");
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null)Inverses.this.schemaInPoPup.setHTML("no valid schema, check your SMO syntax");
	    	  else {
	    		  ClientSchema temp=(ClientSchema)outcome;
	    		  Inverses.this.schemaInPoPup.setHTML(temp.toPopupStringNoTypes());
	    	  }
	      }

	      public void onFailure(Throwable caught) {
		    	  Inverses.this.schemaInPoPup.setHTML("connection error!");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
	    if(tempc!=null)service.getInverseSchema(tempc,index,callback);
	    else System.err.println("SMODesign.applySMO: NO COOKIE STATE ERROR");    
	}
	/**
	 * Sends the edited text for the inverse identified by its source version. The inverse column
	 * shows a progress message until the reply arrives.
	 */
	public void editInverseSMO(int major, int minor, String text){
		System.out.println("EDIT OF SMO "+major+":"+minor+" "+text);
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    inverseSMOScroller.setWidget(new HTML("veryfying syntax..."));
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  // On success the whole tab is reloaded through onShow, which refetches both lists
	    	  // and then recomputes the success rate.
	    	  Inverses.this.onShow();
		}

	      public void onFailure(Throwable caught) {
	    	  System.out.println("SYNTAX ERROR");
	    	  // On failure the server's error text replaces the inverse list, and it stays there
	    	  // until the next onShow.
	    	  inverseSMOScroller.setWidget(new HTML(escapeHtml(caught.toString())));
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
	    if(tempc!=null)service.editInverseSMO(tempc,text,major,minor,callback);
	    else System.err.println("SMODesign.editInverseSMO: NO COOKIE STATE ERROR");
	}
	/**
	 * Static so the dialog can call it without its parent. It marks the given label and suggest
	 * box green or red according to the server's verdict for the SMO at the given source version.
	 */
	static void smoSyntaxCheck(String smotext,final HTML syntaxcheck,final SuggestBox sb,int major, int minor){
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    syntaxcheck.setHTML("veryfying syntax...");
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	  		System.out.println(outcome.toString());

	    	  syntaxcheck.setHTML((String)outcome);
	    	  // The server reply is shown as-is, and a reply beginning with "syntax ok" counts as
	    	  // valid.
	    	  if(( (String)outcome).startsWith("syntax ok")){
	    		  sb.setStyleName("inverseedit_green");
	    		  syntaxcheck.setStyleName("inv_syntax_green");
	    	  }else{
	    		  sb.setStyleName("inverseedit_red");
	    		  syntaxcheck.setStyleName("inv_syntax_red");
	    	  }
	      }

	      public void onFailure(Throwable caught) {
	    	  System.out.println("SYNTAX ERROR");
	    	  syntaxcheck.setHTML(escapeHtml(caught.toString()));
	    	  syntaxcheck.setStyleName("inv_syntax_red");
	    	  sb.setStyleName("smoinput_red");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
	    if(tempc!=null)service.smoSyntaxCheckByVersion(tempc,smotext,major, minor, true,callback);
	    else System.err.println("SMODesign.smoSyntaxCheck: NO COOKIE STATE ERROR");
	}
	/**
	 * Same as getInverseSchema, but selects the schema by target major and minor version taken
	 * from the button title.
	 */
	private void getInverseSchemaByVersion(int major,int minor) {
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    schemaInPoPup.setHTML("retrieving current schema...");
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null)Inverses.this.schemaInPoPup.setHTML("no valid schema, check your SMO syntax");
	    	  else {
	    		  ClientSchema temp=(ClientSchema)outcome;
	    		  Inverses.this.schemaInPoPup.setHTML(temp.toPopupStringNoTypes());
	    	  }
	      }

	      public void onFailure(Throwable caught) {
		    	  Inverses.this.schemaInPoPup.setHTML("connection error!");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
	    if(tempc!=null)service.getInverseSchemaByVersion(tempc,major, minor, callback);
	    else System.err.println("SMODesign.applySMO: NO COOKIE STATE ERROR");
	}
	/**
	 * Shows the final schema with types, using toPopupString rather than the no-types variant.
	 */
	private void getCurrentSchema() {
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    schemaInPoPup.setHTML("retrieving current schema...");
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null)Inverses.this.schemaInPoPup.setHTML("no valid schema, check your SMO syntax");
	    	  else {
	    		  ClientSchema temp=(ClientSchema)outcome;
	    		  Inverses.this.schemaInPoPup.setHTML(temp.toPopupString());
	    	  }
	      }

	      public void onFailure(Throwable caught) {
		    	  Inverses.this.schemaInPoPup.setHTML("connection error!");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
	    // Passes the number of forward SMOs, so fwdSMOList must already have been set by
	    // getCurrentSMOs before this button is clicked.
	    if(tempc!=null)service.getCurrentSchema(tempc,this.fwdSMOList.smos.size(),callback);
	    else System.err.println("SMODesign.applySMO: NO COOKIE STATE ERROR");    

	}

}
