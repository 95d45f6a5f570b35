/*
 * Provides the schema-evolution design tab of a GWT client, where the user enters schema
 * modification operators one at a time or from an uploaded file. Every server exchange goes
 * through the PrimBackendService RPC proxy and is keyed by the "prismstate" cookie. The operator
 * list, the predicted schema and the feedback panels are redrawn from each reply. Typing into the
 * suggest box triggers a syntax check. A passing check then starts the apply,
 * information-preservation, redundancy and optional target-version checks. Adding, editing or
 * deleting an operator replaces the shared fwdSMOList and refetches the schema at index
 * fwdSMOList.smos.size(). popupedit switches the syntax-check index from the end of the list to
 * the operator being edited.
 */
package edu.ucla.cs.db.prism.gui.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormHandler;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.FormSubmitCompleteEvent;
import com.google.gwt.user.client.ui.FormSubmitEvent;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Vector;

/**
 * Tab widget for operator design; as its own ClickListener it handles the Show Resulting Schema
 * and Add SMO buttons in onClick.
 */
public class EvolutionDesign extends Sink implements ClickListener{

	
	
	/**
	 * Session state from the server, replaced on every successful getState call; its
	 * loadcompletehistory flag decides whether the target-version widgets are shown and whether
	 * the target match is rechecked after changes.
	 */
	public ClientState cs=null;
	/**
	 * Last schema received from getSchema or applySMO; it stays null until the first successful
	 * reply, and the Show Types toggle renders it in either form.
	 */
	public ClientSchema clientSchema=null;
	public ScrollPanel scroller=null;
	
	
	/**
	 * Syntax feedback label shared by the main and the popup suggest boxes, so checks made while
	 * editing in the dialog also report here.
	 */
	public HTML syntaxhtml=new HTML("check: syntax");
	
	public HorizontalPanel syntaxhp;
	public HorizontalPanel infpreshp;
	public HorizontalPanel redundhp;
	
	public HorizontalPanel targetschemamatchhp=null;
	
	
	public HTML infpreshtml=new HTML("check information <br> preservation");
	
	public HTML redudnacycheckhtml=new HTML("check redundancy");
	
	public HTML targetschemamatchhtml=new HTML("check match with target schema");
	
	
	/**
	 * Filled by getExistingSchemaHistory with each schema's major version as both label and value;
	 * compareCurrentSchemaWithReferenceTarget parses the selected value back to an int.
	 */
	public ListBox targetschemaversions=new ListBox();
	
	public VerticalPanel titledSMOpanel=new VerticalPanel();
	
	/**
	 * Static, so it is set once through the three-argument init and shared by every instance;
	 * prepareInverseTab needs it to be non-null.
	 */
	public static NewInverses invTab=null;
	
	/**
	 * Placeholder shown in the operator scroller until a server reply supplies the rendered list.
	 */
	public HTML currentSMOspanel=new HTML("No SMOs defined yet.");
	
	
	HTML statushtml=new HTML();
	ScrollPanel status=new ScrollPanel();

	/**
	 * Builds the tab descriptor; the anonymous SinkInfo creates the EvolutionDesign instance only
	 * when createInstance is called, passing along the captured images.
	 */
	static public SinkInfo init(Images images, ClientState cs) {
		return new SinkInfo("Evolution-Design",
				"<h2>Schema Evolution Design</h2><p> You will be assist in the " +
				" process of defining the series of operations required to evolve your " +
				"current DB schema to the desired target one." +
				"The system will provide continuous feedback on right panels.</p>", cs) {
			public Sink createInstance(ClientState cs) {
				return new EvolutionDesign(images,cs);
			}

			public String getColor() {
				return "#bf2a2a";
			}
		};
	}
	
	
	/**
	 * Records the inverse-operators tab in the static field before delegating, so the reference is
	 * in place before any instance is created.
	 */
	static public SinkInfo init(Images images2, ClientState cs2, NewInverses i) {
		invTab=i;
		return init(images2,cs2);
		
	}

	private VerticalPanel panel=new VerticalPanel();
	/**
	 * Static oracle of operator templates, shared by both suggest boxes so that they offer the
	 * same completions.
	 */
	public static MultiWordSuggestOracle oracle=new MultiWordSuggestOracle();
	private static SuggestBox suggestBox = new SuggestBox(oracle);
	/**
	 * A single static box reused by every SmoEditPopUp; opening an editor overwrites its text with
	 * the chosen operator.
	 */
	private static SuggestBox suggestBoxPopup = new SuggestBox(oracle);
	private Button showSchemaButton=new Button("Show Resulting Schema",this);
	private ToggleButton typeCheck=new ToggleButton(" Show Types");
	private HTML targetSchema=new HTML("wait...");
	private Button addsmoButton=new Button("Add SMO",this);
	private Images images=null;
	/**
	 * Client copy of the forward operator sequence, replaced as a whole by server replies; its
	 * size is the index used for fetching the schema after all operators and for syntax checks on
	 * a new operator.
	 */
	protected ClientOperatorSequence fwdSMOList= new ClientOperatorSequence();
	/**
	 * Index of the operator open in the edit dialog, or -1 when no dialog is open; smoSyntaxCheck
	 * sends this index instead of the list size while it is 0 or more.
	 */
	private int popupedit=-1;

	private Image syntaximage=new Image();
	private Image infpresimage=new Image();
	private Image redundimage=new Image();
	private Image targetimage=new Image();
	private VerticalPanel checkers;
	public PopupPanel popupexportsmo=new PopupPanel(true);
	public HorizontalPanel targhp;
	public HorizontalPanel targhp2;
	public CheckBox targetchecktype=new CheckBox();
	/**
	 * Builds the two-column layout: schema preview, operator input and operator list on the left;
	 * feedback checkers and file upload on the right.
	 */
	public EvolutionDesign(Images images, ClientState cs2) {
		
		this.images=images;
			// Starts with an empty vector so that size() gives 0 before the first server reply
			// arrives.
			fwdSMOList.smos=new Vector<ClientOperator>();
		
			this.cs=cs2;
		
		
		HorizontalPanel hp;
		panel.add(hp=new HorizontalPanel());
		
		panel.setHorizontalAlignment(VerticalPanel.ALIGN_LEFT);
		hp.setStyleName("overallsmopanel");
	
		 
		VerticalPanel leftsideanel;
			hp.add(leftsideanel=new VerticalPanel());		
		VerticalPanel rightsidepanel;	
			hp.add(rightsidepanel=new VerticalPanel());
			rightsidepanel.setStyleName("rightsidepangel_evodesign");
			VerticalPanel tt=new VerticalPanel();
			tt.add(new HTML("Evolution Feedback"));
			tt.setStyleName("evotitle");
			rightsidepanel.add(tt);
			HorizontalPanel schhp=new HorizontalPanel();
			leftsideanel.add(schhp);
	
			
			ScrollPanel schvp=new ScrollPanel();
			schvp.add(targetSchema);
			schvp.setStyleName("schemasmodesign");
			
			leftsideanel.add(schvp);
			
		schhp.setStyleName("smotitle");
		schhp.add(new HTML("Predicted Schema"));
		
		schhp.add(typeCheck);
		// Re-renders the cached schema with or without column types each time the toggle is
		// clicked, without a server call.
		typeCheck.addClickListener(new ClickListener(){
			public void onClick(Widget sender){
				if(typeCheck.isDown()) targetSchema.setHTML(clientSchema.toPopupString());			
				else targetSchema.setHTML(clientSchema.toPopupStringNoTypes());
			}
		});
		
		showSchemaButton.addStyleName("showschemabutton");
		
		
		
		HorizontalPanel smoin=new HorizontalPanel();
		leftsideanel.add(smoin);
		smoin.setStyleName("smoinbox");
		smoin.add(new HTML("<b>Operator:</b>"));
		smoin.add(suggestBox);
		suggestBox.setStyleName("smoinput_green");
		suggestBoxPopup.setStyleName("smoinput_green");
		smoin.add(addsmoButton);
		addsmoButton.setStyleName("addsmobutton");

		HorizontalPanel titlesmopanel=new HorizontalPanel();
		HTML tit=new HTML("Working Operator set:");
		tit.setStyleName("workingsettitle");
		titlesmopanel.add(tit);
		titlesmopanel.addStyleName("smopaneltitle");
		leftsideanel.add(titlesmopanel);
		
		rightsidepanel.add(checkers=new VerticalPanel());
		
		
		//file loader
		final FormPanel uploadForm=new FormPanel();
		// The servlet's response body comes back in onSubmitComplete, where it is split into
		// operator lines.
		uploadForm.setAction(GWT.getModuleBaseURL() + "UploadFileServlet");
		
		final FormPanel exportForm=new FormPanel();
		exportForm.setAction(GWT.getModuleBaseURL() + "ExportFileServlet");
		
		
		// Multipart encoding with POST is what FileUpload needs for the file contents to be sent
		// in the form.
		uploadForm.setEncoding(FormPanel.ENCODING_MULTIPART);
		uploadForm.setMethod(FormPanel.METHOD_POST);
		
		
		
		VerticalPanel uploadvpanel=new VerticalPanel();
		uploadForm.setWidget(uploadvpanel);
		
		FileUpload upload = new FileUpload();
		// The name of the form field under which the servlet receives the file.
		upload.setName("uploadFormElement");
		uploadvpanel.add(upload);
		Button uploadSubmitButton=new Button("Submit");
		uploadSubmitButton.setStyleName("submitbutton");
		uploadvpanel.add(uploadSubmitButton);
		uploadvpanel.setCellHorizontalAlignment(uploadSubmitButton,HasHorizontalAlignment.ALIGN_RIGHT);
		uploadSubmitButton.addClickListener(new ClickListener(){
			public void onClick(Widget sender) {
				uploadForm.submit();			
			}
			
		});
		
		final Button exportButton=new Button("Show MO export");
		exportButton.setStyleName("smallsubmitbutton");
		titlesmopanel.add(exportButton);
		
		
		// Shows the whole sequence in its toString form in an auto-hiding popup centred on the
		// page.
		exportButton.addClickListener(new ClickListener(){
			public void onClick(Widget sender) {				
				popupexportsmo.setStyleName("popupsmoexport");
				if (fwdSMOList!=null){
					popupexportsmo.setWidget(new HTML(fwdSMOList.toString()));
				}
				else popupexportsmo.setWidget(new HTML("No Operator defined."));
				
				popupexportsmo.center();
				popupexportsmo.show();
				
			}
			
		});
		
		uploadForm.addFormHandler(new FormHandler() {
			
			@Override
			public void onSubmitComplete(FormSubmitCompleteEvent event) {
				// Wrapping the reply in an HTML widget and reading getText strips any markup the
				// servlet wraps around the file. Splitting on newlines then gives one operator per
				// line; for example, two lines "DROP TABLE a" and "DROP TABLE b" become two
				// entries that are sent together.
				String filecontent=new HTML(event.getResults()).getText();
				
				
				String[] smotext=filecontent.split("\n");
				addMultiSMO(smotext,scroller);
				return;
			}
			
			@Override
			public void onSubmit(FormSubmitEvent event) {		
				
			}
		});
		
		
		VerticalPanel uploadbox=new VerticalPanel();
		VerticalPanel uploadtitle=new VerticalPanel();
		uploadbox.add(uploadtitle);
		uploadbox.add(uploadForm);
		
		
		uploadForm.setStyleName("uploadform");
		uploadtitle.setStyleName("uploadtitle");		
		uploadtitle.add(new HTML("Upload SMO File"));
		
		rightsidepanel.add(uploadbox);
		
		
		
		
		
		
		checkers.setStyleName("checkersbox");
		
		// Each checker row pairs a status image with a label, and all rows start green with the ok
		// sign until a check reports otherwise.
		syntaxhp=new HorizontalPanel();
		images.oksign().applyTo(syntaximage);
		syntaxhp.add(syntaximage);
		
		syntaxhp.add(syntaxhtml);
		checkers.add(syntaxhp);
		syntaxhtml.setStyleName("smosyntaxbox_green");
		
		
		
		infpreshp=new HorizontalPanel();
		images.oksign().applyTo(infpresimage);
		infpreshp.add(infpresimage);
		
		infpreshp.add(infpreshtml);
		checkers.add(infpreshp);
		infpreshtml.setStyleName("infpreshtml_green");
		
		
		redundhp=new HorizontalPanel();
		images.oksign().applyTo(redundimage);
		redundhp.add(redundimage);
		
		redundhp.add(redudnacycheckhtml);
		checkers.add(redundhp);
		redudnacycheckhtml.setStyleName("redudnacycheckhtml_green");
		
		
		
		
		
		
		HTML targhtml=new HTML("Version to check:");
		targhtml.setStyleName("versioncheck");
		targhp=new HorizontalPanel();
		targhp.add(targhtml);
		// Choosing another version immediately re-runs the comparison against that version.
		targetschemaversions.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender){
				String tempc=Cookies.getCookie("prismstate");
				compareCurrentSchemaWithReferenceTarget(tempc);
								
			}
		});
		targhp.add(targetschemaversions);
		
		targhp2=new HorizontalPanel();
		HTML targhtml2=new HTML("check types:");
		targhtml2.setStyleName("versioncheck");
		targhp2.add(targhtml2);
		targhp2.add(targetchecktype);
				
		checkers.add(targhp);
		checkers.add(targhp2);
		
		
		targetschemamatchhp=new HorizontalPanel();
		targetchecktype.setEnabled(true);
		images.oksign().applyTo(targetimage);
		targetschemamatchhp.add(targetimage);
		
		targetschemamatchhp.add(targetschemamatchhtml);
		checkers.add(targetschemamatchhp);
		targetschemamatchhtml.setStyleName("targethtml_green");
		
		
		suggestBox.addKeyboardListener(new KeyboardListener(){
			public void onKeyDown(Widget sender, char keyCode, int modifiers){
			}
			public void onKeyPress(Widget sender, char keyCode, int modifiers){
				// Enter sends both a syntax check and an addSMO request; the two replies are
				// asynchronous and may arrive in either order.
				if(keyCode=='\r'){//only process carriage return
					smoSyntaxCheck(suggestBox.getText(),syntaxhtml,suggestBox);
					addSMO(suggestBox.getText(),scroller);
					suggestBox.setStyleName("smosyntaxbox_green");
				}
			}
			public void onKeyUp(Widget sender, char keyCode, int modifiers){
				
				// Enter was already processed in onKeyPress, so skipping it here avoids a second
				// check and a second add.
				if(keyCode=='\r')
					return;//already handled on key press
				// Every other key on non-empty text triggers a server syntax check, which on
				// success also applies and checks the operator; clearing the box resets the input,
				// label and image to green.
				if(!suggestBox.getText().equals("")){
					smoSyntaxCheck(suggestBox.getText(),syntaxhtml,suggestBox);
				}
				else{
					suggestBox.setStyleName("smoinput_green");
					syntaxhtml.setStyleName("smosyntaxbox_green");
					images.oksign().applyTo(syntaximage);
				}
			}			
		});
		//---- sugg box for pop-up
		suggestBoxPopup.addKeyboardListener(new KeyboardListener(){
			public void onKeyDown(Widget sender, char keyCode, int modifiers){
			}
			public void onKeyPress(Widget sender, char keyCode, int modifiers){
				if(keyCode=='\r'){//only process carriage return
					smoSyntaxCheck(suggestBoxPopup.getText(),syntaxhtml,suggestBoxPopup);					
				}
			}
			public void onKeyUp(Widget sender, char keyCode, int modifiers){
				smoSyntaxCheck(suggestBoxPopup.getText(),syntaxhtml,suggestBoxPopup);
			}			
		});
		
		
		//---- end sugg box for popup
		oracle.add("ADD COLUMN <col> <type> AS <const/funct> INTO <tab>");
		oracle.add("DROP COLUMN <col> FROM <tab>");
		oracle.add("CREATE TABLE <tab> (<col1> <type1>,<col2> <type2>)");
		oracle.add("DROP TABLE <tab>");
		oracle.add("RENAME TABLE <tab1> INTO <tab2>");
		oracle.add("RENAME COLUMN <col1> IN <tab1> TO <col2>");
		oracle.add("COPY TABLE <tab1> INTO <tab2>");
		oracle.add("JOIN TABLE <tab1>, <ta2> INTO <tab3> WHERE <cond>");
		oracle.add("DECOMPOSE TABLE <tab1> INTO <tab2(col1,col2)>, <tab3(col1,col3)>");
		oracle.add("PARTITION TABLE <tab1> INTO <tab2> WITH <cond1>, <tab3> WITH <cond2>");
		oracle.add("MERGE TABLE <tab1>, <tab2> INTO <tab3>");
		oracle.add("NOP");
		//constraint operators
		oracle.add("ALTER TABLE <tab> ADD PRIMARY KEY <id> (col1,col2) CHECK");
		oracle.add("ALTER TABLE <tab> ADD PRIMARY KEY <id> (col1,col2) ENFORCE");
		oracle.add("ALTER TABLE <tab> ADD PRIMARY KEY <id> (col1,col2) DECLARE");
		
		oracle.add("ALTER TABLE <tab> ADD FOREGN KEY <id> (col1,col2) REFERENCES <tab2>(col3,col4) CHECK");
		oracle.add("ALTER TABLE <tab> ADD FOREGN KEY <id> (col1,col2) REFERENCES <tab2>(col3,col4) ENFORCE");
		oracle.add("ALTER TABLE <tab> ADD FOREGN KEY <id> (col1,col2) REFERENCES <tab2>(col3,col4) DECLARE");
		
		oracle.add("ALTER TABLE <tab> ADD VALUE CONSTRAINT <id> <cond> CHECK");
		oracle.add("ALTER TABLE <tab> ADD VALUE CONSTRAINT <id> <cond> ENFORCE");
		oracle.add("ALTER TABLE <tab> ADD VALUE CONSTRAINT <id> <cond> DECLARE");
			
		//drop constraints
		oracle.add("ALTER TABLE <tab> DROP PRIMARY KEY <id>");
		oracle.add("ALTER TABLE <tab> DROP FOREIGN KEY <id>");
		oracle.add("ALTER TABLE <tab> DROP VALUE CONSTRAINT <id>");
		
		
		//end constraint operators
		
		
		//scrollable smo operator list
		panel.add(hp=new HorizontalPanel());
		
		
		// Holds the rendered operator list; add, edit, remove and reload replies replace its
		// widget with generateSMOList output.
		scroller=new ScrollPanel();
		
		scroller.setStyleName("smopanelscroller");
		
		leftsideanel.add(scroller);
		scroller.setWidget(currentSMOspanel);
		
		
		
		panel.add(hp=new HorizontalPanel());
		
		
		initWidget(panel);
	}
	
	
	/**
	 * Refreshes everything when the tab is shown: status and cs, the operator list, history
	 * visibility, and the schema at the current list size. These calls are asynchronous, so the cs
	 * test here still sees the value from before getState replies.
	 */
	public void onShow(){
		getState(status);
		getCurrentSMOs(Cookies.getCookie("prismstate"),scroller);
		
		// Target-version widgets appear only when the full history is loaded, and only then is the
		// version list fetched.
		if (cs.loadcompletehistory){
			//enable loading button
			targetschemamatchhp.setVisible(true);
			targhp.setVisible(true);
			targhp2.setVisible(true);
			
			getExistingSchemaHistory(Cookies.getCookie("prismstate"));
		}
		else{
			targetschemamatchhp.setVisible(false);
			//disable load panel
			targhp.setVisible(false);
			targhp2.setVisible(false);
		}
		
		// Puts the placeholder back in; getCurrentSMOs replaces it again once the server answers.
		scroller.setWidget(currentSMOspanel);
		// Asks for the schema after all the operators known on the client, or at index 0 if there
		// is no list.
		if(fwdSMOList!=null)getSchema(fwdSMOList.smos.size());
		else getSchema(0);
	}
		   
	
	
	
	
	/**
	 * Loads the stored schema versions and lists their major version numbers, then selects the
	 * last item added.
	 */
	private void getExistingSchemaHistory(String cookie) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome!=null){
	    		  targetschemaversions.clear();
	    		  // The reply is cast to a vector of ClientSchema; each entry adds one list item
	    		  // whose label and value are both its major version.
	    		  for(ClientSchema c: (Vector<ClientSchema>)outcome){
	    			  targetschemaversions.addItem(Integer.toString(c.majorVersion),Integer.toString(c.majorVersion));
	    		  }
	    		  targetschemaversions.setItemSelected(targetschemaversions.getItemCount()-1, true);	        		  
	    	  }
	    	  else{
	    		  System.err.println("FAILURE, outcome is null!");
	    	  }
	      }

	      public void onFailure(Throwable caught) {
				    	  
	    	  System.err.println("FAILURE: "+caught);
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		if (tempc!=null)
			service.getExistingSchemaHistory(tempc, callback);
		else{
			System.err.println(" NO COOKIE STATE ERROR");
		}
	    
		
	}

	/**
	 * Asks the server whether the current schema matches the selected stored version, optionally
	 * including column types, and colours the match label by the reply.
	 */
	private void compareCurrentSchemaWithReferenceTarget(String cookie) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    // Shown until the reply arrives; a null success reply leaves this text in place.
	    targetschemamatchhtml.setHTML("checking...");
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome!=null){
	        		
	        		// Only replies that begin with "schema match" count as a match; any other text
	        		// is shown in red.
	        		if(((String) outcome).startsWith("schema match"))
	        		{
	        			targetschemamatchhtml.setStyleName("targethtml_green");
	        			targetschemamatchhtml.setHTML((String)outcome);
	        			
	        		}
	        		else{
	        			targetschemamatchhtml.setStyleName("targethtml_red");
	        			targetschemamatchhtml.setHTML((String)outcome);
	        		}
	        		
	        	}
	      }

	      public void onFailure(Throwable caught) {
	    	  targetschemamatchhtml.setHTML("impossible to check with reference schema");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		if (tempc!=null)
			service.compareExistingSchema(tempc,Integer.parseInt(targetschemaversions.getValue(targetschemaversions.getSelectedIndex())), 
					targetchecktype.isChecked(),callback);
		else{
			System.err.println("NO COOKIE STATE ERROR");
		}
	    
		
	}

	/**
	 * Sends operator text to the server. A non-null reply is the resulting schema and becomes the
	 * predicted schema; a null reply falls back to fetching the schema after the committed
	 * operators.
	 */
	private void applySMO(String smotext) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null){
	    		  if(fwdSMOList!=null)getSchema(fwdSMOList.smos.size());
	    		  else getSchema(0);
	    	  }
	    	  else{
	    		  clientSchema=(ClientSchema) outcome;
	    		  if(typeCheck.isDown()) targetSchema.setHTML(clientSchema.toPopupString());			
					else targetSchema.setHTML(clientSchema.toPopupStringNoTypes());
	    	  }
	    	  
	    	  //always check against the target schema
	    	  if (cs.loadcompletehistory){
	  			String tempc=Cookies.getCookie("prismstate");
		  		compareCurrentSchemaWithReferenceTarget(tempc);
		  			
		  		
	  		}
	    	  
	      }

	      public void onFailure(Throwable caught) {
	    	  targetSchema.setHTML("connection error!");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		if (tempc!=null)
			service.applySMO(tempc,smotext,callback);
		else{
			System.err.println("SMODesign.applySMO: NO COOKIE STATE ERROR");
		}
	    
	}
	/**
	 * Fetches the schema at the given operator index and renders it using the current state of the
	 * type toggle; a null reply means no schema is configured.
	 */
	private void getSchema(int index) {
		// gets the schema from the server		
		
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null){
	    		  targetSchema.setHTML("No schema loaded, check your configuration in the previous tab.");
	    	  }
	    	  else{
	    		  clientSchema=((ClientSchema) outcome);
	    		  if(typeCheck.isDown()) targetSchema.setHTML(clientSchema.toPopupString());
	    		  
					else targetSchema.setHTML(clientSchema.toPopupStringNoTypes());
					       		  
	    	  }
	      }

	      public void onFailure(Throwable caught) {
	    	  targetSchema.setHTML("connection error!");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		if (tempc!=null)
			service.getCurrentSchema(tempc,index,callback);
		else{
			System.err.println("SMODesign.applySMO: NO COOKIE STATE ERROR");
		}
	}

	/**
	 * Checks whether the operator preserves information, evaluated at the end of the current list;
	 * a reply starting with "ATTENTION:" turns the row red with the danger sign.
	 */
	private void informationPreservationCheck(String smotext) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    System.out.println("checking inf pres.");
	    infpreshtml.setHTML("checking...");
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null){
	        		infpreshtml.setHTML("ERROR: check your SMO syntax!");
	        		infpreshtml.setStyleName("infpreshtml_red");
	        		
	        	}	    	  	    	  
	    	  else{
	        		String temp=outcome.toString();
	        		infpreshtml.setHTML(temp);
	        		
	        		if(temp.startsWith("ATTENTION:"))
	        		{
	        			infpreshtml.setStyleName("infpreshtml_red");
	        			images.dangersign().applyTo(infpresimage);
	        		}
	        		else{
	        			infpreshtml.setStyleName("infpreshtml_green");
	        			images.oksign().applyTo(infpresimage);
	        		}
	        		
	        	}
	      }

	      public void onFailure(Throwable caught) {
	    	  infpreshtml.setHTML("connection error!");
	    	  images.stopsign().applyTo(infpresimage);
	      }
	    };
	    
	    // The request is sent only when the list and its vector exist, because the list size is
	    // passed as the position.
	    if(fwdSMOList!= null && fwdSMOList.smos!=null)
	    	service.informationPreservation(Cookies.getCookie("prismstate"),smotext,fwdSMOList.smos.size(),callback);
		
	}
	
	/**
	 * Same flow as the information-preservation check, but for redundancy; a null reply is
	 * reported as a syntax error.
	 */
	private void redundancyCheck(String smotext) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    System.out.println("checking inf pres.");
	    redudnacycheckhtml.setHTML("checking...");
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null){
	        		redudnacycheckhtml.setHTML("ERROR: check your SMO syntax!");
	        		redudnacycheckhtml.setStyleName("redudnacycheckhtml_red");
	        		
	        	}	    	  	    	  
	    	  else{
	        		String temp=outcome.toString();
	        		redudnacycheckhtml.setHTML(temp);
	        		
	        		if(temp.startsWith("ATTENTION:"))
	        		{
	        			redudnacycheckhtml.setStyleName("redudnacycheckhtml_red");
	        			images.dangersign().applyTo(redundimage);
	        		}
	        		else{
	        			redudnacycheckhtml.setStyleName("redudnacycheckhtml_green");
	        			images.oksign().applyTo(redundimage);
	        		}
	        		
	        	}
	      }

	      public void onFailure(Throwable caught) {
	    	  redudnacycheckhtml.setHTML("connection error!");
	    	  images.dangersign().applyTo(redundimage);
	      }
	    };
	    
	    
	    service.checkRedundancy(Cookies.getCookie("prismstate"),smotext,callback);
		
	}
	
	/**
	 * Sends text for a server syntax check and updates the given box and label. Only a reply
	 * starting with "syntax ok" starts the apply, information-preservation, redundancy and target
	 * checks. Any other reply resets those checkers to waiting and refetches the schema, which
	 * replaces an earlier prediction.
	 */
	private void smoSyntaxCheck(String smotext,final HTML syntaxcheck, final SuggestBox sb) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    syntaxcheck.setHTML("veryfying syntax...");
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  syntaxcheck.setHTML((String) outcome);
	        	if(((String) outcome).startsWith("syntax ok"))
	        	{
	        		sb.setStyleName("smoinput_green");
	        		syntaxcheck.setStyleName("smosyntaxbox_green");	        		
	        		
	        		
	        		images.oksign().applyTo(syntaximage);
	        		//only if the syntax is correct apply and check information preservation
	        		applySMO(sb.getText());
	        		
	        		informationPreservationCheck(sb.getText());
	        		redundancyCheck(sb.getText());
	        		
	        		//check with possible target schema
	        		
	        		if (cs.loadcompletehistory){
	        			String tempc=Cookies.getCookie("prismstate");
			    		compareCurrentSchemaWithReferenceTarget(tempc);
			    			
	        		}
	        		
	        	}
	        	else
	        	{
	        		sb.setStyleName("smoinput_red");
	        		syntaxcheck.setStyleName("smosyntaxbox_red");
	        		
	        		sb.setStyleName("smoinput_red");
	        		
	        		images.dangersign().applyTo(syntaximage);
	        		
	        		// Resets the dependent checkers to a neutral waiting state, because their last
	        		// results no longer match the text being typed.
	        		infpreshtml.setStyleName("infpreshtml_green");
	        		infpreshtml.setHTML("waiting for valid smo...");
	        		images.oksign().applyTo(infpresimage);
	        		
	        		redudnacycheckhtml.setStyleName("redudnacycheckhtml_green");
	        		redudnacycheckhtml.setHTML("waiting for valid smo...");
	        		images.oksign().applyTo(redundimage);
	        		
	        		
	        		
	        		if(fwdSMOList!=null)getSchema(fwdSMOList.smos.size());
	        		else getSchema(0);
	        	}        	
	      }
	      
	      
	      
	      public void onFailure(Throwable caught) {
	    	  // Matched on the exception's string form; for an HTTP status failure the label says
	    	  // the server is unreachable, and other failures keep the label's previous text but
	    	  // still turn it red.
	    	  if(caught.toString().startsWith("com.google.gwt.user.client.rpc.StatusCodeException")){
	    		  System.out.println("ERROR: Connection or Server side error");
	    		  syntaxcheck.setHTML("The server is not reachable or there has been a server-side error.");
	    		  
	    	  }
	    	  sb.setStyleName("smoinput_red");
	    	  syntaxcheck.setStyleName("smosyntaxbox_red");
	    	  images.stopsign().applyTo(syntaximage);
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
	    // Position of the operator to check: by default the end of the list, for example 5 with
	    // five operators; while editing operator 2 in the popup, popupedit makes it 2.
	    int ind=0;
	    if(fwdSMOList!= null)  ind=fwdSMOList.smos.size();
	    if(popupedit>=0) ind=popupedit;
	    
	    if (tempc!=null)
			service.smoSyntaxCheck(tempc,smotext,ind,false,callback);
	    else{
			System.err.println("SMODesign.smoSyntaxCheck: NO COOKIE STATE ERROR");
		}
	}
	
	
	/**
	 * Shows a configuration hint first, then replaces it with the server status and stores the
	 * returned ClientState in cs.
	 */
	private void getState(final ScrollPanel status) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    
	    status.setWidget(new HTML("Configure connection <br> in Configuration Tab."));
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	        	if(outcome!=null){
	        		cs=((ClientState) outcome);
	        		status.setWidget(cs.toStatusHTML());
	        		
	        	}
	        	else
	        		status.setWidget(new HTML("Error fetching status from server"));
	      }

	      public void onFailure(Throwable caught) {
	    	  status.setWidget(new HTML("Error fetching status from server"));
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		if (tempc!=null)
			service.getState(tempc,callback);
		else{
			System.err.println("SMODesign.getState: NO COOKIE STATE ERROR");
		}
	}
	
	/**
	 * Auto-hiding popup that shows the given widget with the schema-popup style.
	 */
	public static class MyPopup extends PopupPanel{
    	public MyPopup(Widget targetSchema){
    		super(true);
    		setWidget(targetSchema);
    		setStyleName("showschemapopup");
    	}
    }

	@Override
	public void onClick(Widget sender) {
		if (sender == showSchemaButton) {
			
			MyPopup p=new MyPopup(targetSchema);
			// Places the popup 10 pixels right of and below the button's top-left corner.
			int left = sender.getAbsoluteLeft() + 10;
		    int top = sender.getAbsoluteTop() + 10;
		    p.setPopupPosition(left, top);
			p.show();
		}
		else if(sender==addsmoButton){
			addSMO(suggestBox.getText(),scroller);
			syntaxhtml.setHTML("<b>Syntax Check:</b> waiting for new smo...");		
			syntaxhtml.setStyleName("smosyntaxbox_green");
		}
		
	}
	/**
	 * Sends all uploaded lines in one request; the reply is the full new sequence, which replaces
	 * the list, the rendered operators and the predicted schema.
	 */
	private void addMultiSMO(String[] smotext, final ScrollPanel widget) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  fwdSMOList=(ClientOperatorSequence)outcome;
	    	  widget.setWidget(generateSMOList((ClientOperatorSequence)outcome));
	    	  
	    	  getSchema(fwdSMOList.smos.size());
	    	  if (cs.loadcompletehistory){
		  			String tempc=Cookies.getCookie("prismstate");
			    		compareCurrentSchemaWithReferenceTarget(tempc);
			    			
			    		
		  		}
	    	  
	    	  
	    	  
	      }

	      public void onFailure(Throwable caught) {
	    	  System.out.println("SMODesgin.addSMO:  ERROR");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		if (tempc!=null)
			service.addMultipleSMO(tempc,smotext,callback);
		else{
			System.err.println("SMODesign.addSMO: NO COOKIE STATE ERROR");
		}
	    
	    
	}	
	/**
	 * Appends one operator on the server; the returned sequence replaces the client list, the
	 * input is cleared and the schema after the last operator is fetched.
	 */
	private void addSMO(String smotext,final ScrollPanel widget) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  // An identity comparison that only logs; the reply is adopted in either case.
	    	  if (fwdSMOList == ((ClientOperatorSequence)outcome)){
	    		  System.out.println("Operator LIST IS NOT CHANGED");
	    		  
	    	  }
	    	  
	    	  fwdSMOList=(ClientOperatorSequence)outcome;
	    	  
	    	  widget.setWidget(generateSMOList((ClientOperatorSequence)outcome));
	    	  suggestBox.setText("");
	    	  if(fwdSMOList!=null)getSchema(fwdSMOList.smos.size());
    		  else getSchema(0);
	    	  
	      }

	      public void onFailure(Throwable caught) {
	    	  System.out.println("EvolutionDesign.addSMO:  ERROR");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		if (tempc!=null)
			service.addSMO(tempc,smotext,callback);
		else{
			System.err.println("EvolutionDesign.addSMO: NO COOKIE STATE ERROR");
		}
	    
	    
	}	
	
	
	/**
	 * Refreshes the inverse tab; it relies on invTab having been set through the three-argument
	 * init.
	 */
	private void prepareInverseTab(){
		invTab.onShow();
	}

	/**
	 * Loads the stored operator sequence for the session; a null reply shows "No SMO defined" and
	 * leaves fwdSMOList unchanged.
	 */
	protected void getCurrentSMOs(String cookiekey,final ScrollPanel widget) {
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null){
	    		  widget.setWidget(new HTML("No SMO defined"));
	    		  
	    	  }
	    	  else{
	    		  fwdSMOList=(ClientOperatorSequence)outcome;
	    		  widget.setWidget(generateSMOList((ClientOperatorSequence)outcome));
	    	  }
	      }

	      public void onFailure(Throwable caught) {
	    	  System.out.println("SMODesgin.getCurrentSMO:  ERROR");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		// The presence check is made on the cookie read here, while the request sends the
		// cookiekey argument.
		if (tempc!=null)
			service.getCurrentSMOs(cookiekey,callback);
		else{
			System.err.println("SMODesign.getCurrentSMOs: NO COOKIE STATE ERROR");
		}
		
		
	}
	
	/**
	 * Removes the operator at the given index on the server, then redraws the list and the schema
	 * from the reply.
	 */
	private void removeSMO(int smoindex){
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  // A null reply shows only the heading and sets fwdSMOList to null, so the schema is
	    	  // then fetched at index 0.
	    	  if(outcome==null){
	    		  scroller.setWidget(new HTML("<b> Current SMO set: </b> <br /> <br />"));
	    		  fwdSMOList=(ClientOperatorSequence) outcome;
	    	  }
	    	  else{	    		  
	    		 fwdSMOList=(ClientOperatorSequence) outcome;
	    		 scroller.setWidget(generateSMOList((ClientOperatorSequence)outcome));
	    	  }
	    	  
	    	  if(fwdSMOList!=null)getSchema(fwdSMOList.smos.size());
    		  else getSchema(0);
	    	  
	    	  if (cs.loadcompletehistory){
		  			String tempc=Cookies.getCookie("prismstate");
			    		compareCurrentSchemaWithReferenceTarget(tempc);
			    			
		  		}
	    	  
	      }

	      public void onFailure(Throwable caught) {
	    	  System.out.println("SMODesgin.removeSMO:  ERROR");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		if (tempc!=null)
			service.removeSMO(tempc, smoindex,callback);
		else{
			System.err.println("SMODesign.removeSMO: NO COOKIE STATE ERROR");
		}
		
		
		
	}	
  
	/**
	 * Renders each operator as a row with delete and edit buttons and its metadata text; a null
	 * sequence or vector yields an empty panel.
	 */
	public Widget generateSMOList(ClientOperatorSequence smos){
		VerticalPanel vp=new VerticalPanel();
		vp.setStyleName("smopanel");
		if (smos==null || smos.smos==null){
			return vp;
		}
		
		for (int i=0;i<smos.smos.size();++i){
			HorizontalPanel hp=new HorizontalPanel();
			vp.add(hp);
			hp.setStyleName("onesmo");
			PushButton deletebutton=new PushButton(images.deletesign().createImage());
			// the index is read back from the title, after "delete smo "
			deletebutton.setTitle("delete smo "+i);
			deletebutton.addClickListener(new ClickListener(){
				public void onClick(Widget sender) {
					// "delete smo " is 11 characters long, so the title "delete smo 3" gives
					// substring(11) = "3" and removes operator 3.
					int smoindex=Integer.parseInt(sender.getTitle().substring(11));
					removeSMO(smoindex);
					System.out.println(sender.getTitle());					
				}	
			});
			PushButton editbutton=new PushButton(images.editsign().createImage());
			// the index is read back from the title, after "edit smo "
			editbutton.setTitle("edit smo "+i);
			editbutton.addClickListener(new ClickListener(){
				public void onClick(Widget sender) {
					// "edit smo " is 9 characters long, so the title "edit smo 12" gives
					// substring(9) = "12".
					openSMOPopupEditor(Integer.parseInt(sender.getTitle().substring(9)));
					System.out.println(sender.getTitle());					
				}	
			});
			
			
			hp.add(deletebutton);
			hp.add(editbutton);			
			hp.setSpacing(4);
			hp.add(new HTML(smos.smos.get(i).toMetadataString()));
		}
		return vp;
		
	}

	



	/**
	 * Sets popupedit before the dialog appears, so that syntax checks typed in the popup are made
	 * at this operator's position rather than at the end of the list.
	 */
	protected void openSMOPopupEditor(int index) {
		ClientOperator c=fwdSMOList.smos.get(index);
		this.popupedit=index;
		DialogBox dlg = new SmoEditPopUp(index,c,this);
		dlg.center();
		
	}
	
	/**
	 * Modal editor for one operator; OK sends the edited text through the parent's editSMO, and
	 * both buttons clear popupedit and close the dialog.
	 */
	private static class SmoEditPopUp extends DialogBox implements ClickListener{
		Button cancelButton = new Button("Cancel", this);
	    Button okButton = new Button("OK", this);
	    int  index=0;
	    EvolutionDesign parent=null;
		public SmoEditPopUp(int index, ClientOperator smo, EvolutionDesign p){
			 this.index=index;
			 setStyleName("smodialogedit");
			 parent=p;
			 setText("SMO Editor");
			 // Header shows the operator's source and target versions in the form
			 // major.minor-major.minor.
			 HTML msg=new HTML("<center>You are editing Operator:"+smo.majorSourceVersion+"."+smo.minorSourceVersion+"-"+smo.majorTargetVersion+"."+smo.minorTargetVersion+".</center>",true);
			 DockPanel dock = new DockPanel();
			 dock.setSpacing(4);
		     dock.add(okButton, DockPanel.SOUTH);
		     dock.add(cancelButton, DockPanel.SOUTH);
		     dock.add(msg, DockPanel.NORTH);
		     // Loads the operator's current text into the shared static popup box.
		     suggestBoxPopup.setText(smo.text);
		     dock.add(suggestBoxPopup, DockPanel.CENTER);
		     dock.setCellHorizontalAlignment(cancelButton, DockPanel.ALIGN_RIGHT);
		     dock.setCellHorizontalAlignment(okButton, DockPanel.ALIGN_RIGHT);
		     setWidget(dock);
			
		}

		@Override
		public void onClick(Widget sender) {
			if (sender==okButton){
				parent.editSMO(index,suggestBoxPopup.getText());
			}
			// Runs for both OK and Cancel, so later syntax checks go back to using the end of the
			// list.
			parent.popupedit=-1;
			removeFromParent();
		}
		
	}

	/**
	 * Replaces the operator at the given index with new text on the server, then redraws the list,
	 * refetches the schema at the list size and rechecks the target when history is loaded.
	 */
	protected void editSMO(int index, String smoText) {
		
		// Initialize the service proxy.
	    PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
	    
	    ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    AsyncCallback callback = new AsyncCallback() {
	      public void onSuccess(Object outcome) {
	    	  if(outcome==null){
	    		  scroller.setWidget(new HTML("No SMO defined"));
	    	  }
	    	  else{
	    		  fwdSMOList=(ClientOperatorSequence)outcome;
	    		  scroller.setWidget(generateSMOList((ClientOperatorSequence)outcome));
	    	  }
	    	  
	    	  getSchema(fwdSMOList.smos.size());
	    	  if (cs.loadcompletehistory){
		  			String tempc=Cookies.getCookie("prismstate");
			    		compareCurrentSchemaWithReferenceTarget(tempc);
			    			
		  		}
	    	  
	      }

	      public void onFailure(Throwable caught) {
	    	  System.out.println("SMODesgin.removeSMO:  ERROR");
	      }
	    };
	    String tempc=Cookies.getCookie("prismstate");
		if (tempc!=null)
			service.editSMO(tempc, index,smoText,callback);
		else{
			System.err.println("SMODesign.editSMO: NO COOKIE STATE ERROR");
		}
		
		
	}
	
}
