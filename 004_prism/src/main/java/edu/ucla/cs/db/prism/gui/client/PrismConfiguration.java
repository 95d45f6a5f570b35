/*
 * Builds the configuration screen where a user enters database credentials, picks the meta schema,
 * schema and version, and sets the integrity-constraint, backchase and history switches, or fills
 * them all from a demo preset. Pressing Load Schema checks the required fields, copies every value
 * into the shared ClientState and sends it to the backend service. Once the server has stored it,
 * a second call fetches the current schema and shows it. The inputschema panel is the one output
 * area: the hint, the validation messages, the spinner and the server replies all replace each
 * other there, so the last write is what the user sees. The static init method supplies the
 * SinkInfo that creates instances of this screen.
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
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class PrismConfiguration extends Sink {
	
	/**
	 * Starts as a fresh ClientState, but the constructor replaces it with the caller's instance,
	 * which the Load Schema handler then fills in.
	 */
	public ClientState cs = new ClientState();
	public String cookie = null;
	/**
	 * Right-hand display area whose single child is swapped by onShow, the demo preset list, the
	 * load validation and both RPC callbacks.
	 */
	final ScrollPanel inputschema = new ScrollPanel();
	
	/**
	 * Decides in onShow between fetching the schema from the server and showing the opening hint.
	 */
	boolean connected = false;
	
	
    public PrismConfiguration(Images images, ClientState cs) {
    	
    	HTML contents = new
        HTML("This is a <code>ScrollPanel</code> contained at " +
             "the center of a <code>DockPanel</code>.  By " +
             "putting some fairly large contents in the middle " +
             "and setting its size explicitly, it becomes a " +
             "scrollable area within the page, but without " +
             "requiring the use of an IFRAME." +
             "Here's quite a bit more meaningless text that " +
             "will serve primarily to make this thing scroll off " +
             "the bottom of its visible area.  Otherwise, " +
             "you might have to make it really, really small in " +
             "order to see the nifty scroll bars!");
        // From here on the field and the parameter are the same object, so values written by the
        // load handler reach the caller's ClientState.
        this.cs = cs;
        
    	ScrollPanel scroller = new ScrollPanel(contents);
    	
    	
    	scroller.setStyleName("ks-layouts-Scroller");
        
    	this.globalimages = images;
        FlowPanel flow = new FlowPanel();

        for (int i = 0; i < 8; ++i) {
          flow.add(new CheckBox( "Flow " + i));
        }
        
        
        // Declared final so the preset listener and the load handler, both anonymous classes, can
        // read and write these inputs after the constructor returns.
        final TextBox dburltb = new TextBox();
        final TextBox usertb = new TextBox();
        final PasswordTextBox passwordtb = new PasswordTextBox();
        final TextBox metaSchemaName = new TextBox();
        final TextBox schemaName = new TextBox();
        final TextBox schemaVersion = new TextBox();
        final CheckBox icswitch = new CheckBox();
        icswitch.setChecked(false);
        final CheckBox bcswitch = new CheckBox();
        bcswitch.setChecked(false);
        final CheckBox loadhistoryswitch = new CheckBox();
        loadhistoryswitch.setChecked(false);

        // main holds two columns side by side: configuration on the left for the title and tabs,
        // and showschema on the right for the schema title and output area.
        final HorizontalPanel main = new HorizontalPanel();
        
        final VerticalPanel configuration = new VerticalPanel();
        main.add(configuration);
        final VerticalPanel showschema = new VerticalPanel();
        
        main.add(showschema);
        //configuration
        
        
        final HorizontalPanel configurationtitle = new HorizontalPanel();
        configurationtitle.setStyleName("configurationtitle");
        configurationtitle.add(images.infosign().createImage());
        configurationtitle.add( new HTML("Configuration"));
        configuration.add(configurationtitle);
        
        //schema
        
        
        final VerticalPanel showschematitle = new VerticalPanel();
        showschematitle.setStyleName("showschematitle");
        showschematitle.add(new HTML("Starting Schema"));
        showschema.add(showschematitle);

        // Widgets put into this panel later replace each other, because a ScrollPanel shows one
        // child at a time.
        inputschema.setStyleName("inputschema");

        showschema.add(inputschema);
        
        
        final VerticalPanel vp = new VerticalPanel();
        /* setup advancedvp content */
        final VerticalPanel advancedvp = new VerticalPanel();

        // The advanced tab holds one labelled row per switch; all three start unchecked and are
        // read only when Load Schema is pressed.
        advancedvp.add(makeLabel("Integrity Constraints"));
        HorizontalPanel horz2 = new HorizontalPanel();
        horz2.addStyleName("padded");
        horz2.add(new Label("Turn on IC support:"));
        horz2.add(icswitch);
        advancedvp.add(horz2);

        advancedvp.add(makeLabel("Rewriting Optimization"));

        horz2 = new HorizontalPanel();
        horz2.add(new Label("Turn on backchase:"));
        horz2.addStyleName("padded");
        horz2.add(bcswitch);
        advancedvp.add(horz2);

        advancedvp.add(makeLabel("Evolution Mimicking"));

        horz2 = new HorizontalPanel();
        horz2.add(new Label("Turn on match-next-schema feedback:"));
        horz2.addStyleName("padded");
        horz2.add(loadhistoryswitch);
        advancedvp.add(horz2);

        showschema.add(vp);
        /* setup vp content */
        vp.add(makeLabel("DBMS Credentials"));
        //first horizontal layout is for the db url
        final HorizontalPanel horz = new HorizontalPanel();
        horz.add(new Label("DB url:"));
        horz.add(dburltb);
        // Right alignment inside a row set to 100% width pushes the input box to the right edge
        // while its label stays at the left; every credential and schema row below repeats this
        // pattern.
        horz.setCellHorizontalAlignment(dburltb,
                HasHorizontalAlignment.ALIGN_RIGHT);

        
        dburltb.setTextAlignment(TextBoxBase.ALIGN_LEFT);
        horz.setStyleName("smallinput");
        dburltb.setText("jdbc:mysql://db.example/");
        
        
        dburltb.addStyleName("smallinputbox");
        vp.add(horz);
        horz.setWidth("100%");

        //second horizontal layout is for credentials        
        final HorizontalPanel horz3 = new HorizontalPanel();
        horz3.setStyleName("smallinput");
        horz3.add(new Label("user:"));
        usertb.setText("demo_user");
        usertb.addStyleName("smallinputbox");

        horz3.add(usertb);
        horz3.setCellHorizontalAlignment(usertb,
                HasHorizontalAlignment.ALIGN_RIGHT);
        vp.add(horz3);
        horz3.setWidth("100%");
        
        //third horizontal layout is for credentials        
        final HorizontalPanel horz4 = new HorizontalPanel();
        horz4.setStyleName("smallinput");
        horz4.add(new Label("password:"));
        passwordtb.setText("YOUR_PASSWORD");
        passwordtb.addStyleName("smallinputbox");
        horz4.add(passwordtb);
        horz4.setCellHorizontalAlignment(passwordtb,
                HasHorizontalAlignment.ALIGN_RIGHT);

        vp.add(horz4);
        horz4.setWidth("100%");

        

        //metaschema name
        
        vp.add(makeLabel("MetaSchema selection"));
        final HorizontalPanel horz5 = new HorizontalPanel();
        horz5.setStyleName("smallinput");
        horz5.add(new Label("Meta Schema:"));
        metaSchemaName.setText("evolution_db");
        metaSchemaName.addStyleName("smallinputbox");
        horz5.add(metaSchemaName);
        horz5.setCellHorizontalAlignment(metaSchemaName,
                HasHorizontalAlignment.ALIGN_RIGHT);

        vp.add(horz5);
        horz5.setWidth("100%");
        
        //schema name
        
        
        vp.add(makeLabel("Schema selection"));
        
        final HorizontalPanel horz6 = new HorizontalPanel();
        horz6.setStyleName("smallinput");
        horz6.add(new Label("schema:"));
        schemaName.setText("wikipedia");
        schemaName.addStyleName("smallinputbox");
        horz6.add(schemaName);
        horz6.setCellHorizontalAlignment(schemaName,
                HasHorizontalAlignment.ALIGN_RIGHT);

        vp.add(horz6);
        horz6.setWidth("100%");
        
        //schema version
        
        vp.add(makeLabel("Version selection"));
        
        final HorizontalPanel horz7 = new HorizontalPanel();
        horz7.setStyleName("smallinput");
        horz7.add(new Label("version:"));
        
        // The version is kept as text and sent without checking; the tooltip allows 'first',
        // 'last' or a number.
        schemaVersion.setText("48");
        schemaVersion.setTitle("Insert the version you want to use. You can specify 'first', 'last' or a valid numeric value.");
        schemaVersion.addStyleName("smallinputbox");
        horz7.add(schemaVersion);
        horz7.setCellHorizontalAlignment(schemaVersion,
        		HasHorizontalAlignment.ALIGN_RIGHT);

        vp.add(horz7);
        horz7.setWidth("100%");
        

        // choices
        vp.add(makeLabel("Demo Mode"));
        final HorizontalPanel horz8 = new HorizontalPanel();
        horz8.setStyleName("smallinput");
        horz8.add(new Label("select a demo use case:"));
        // The blank first entry is the initial selection and matches none of the presets below, so
        // choosing it leaves the fields as they are.
        demomode.addItem("");
        demomode.addItem("ensembl NO IC");
        demomode.addItem("ensembl IC");
        demomode.addItem("ensembl IC + HISTORY");
        demomode.addItem("wikipedia NO IC");

        demomode.setSelectedIndex(0);
        
        demomode.addChangeListener(new ChangeListener() {
            public void onChange(Widget sender) {
            	
            	// The preset is chosen by the visible item text, so renaming an item in the
            	// addItem calls above without changing the matching string here turns that preset
            	// off without any error.
            	String selection = ((ListBox)sender).getItemText(((ListBox)sender).getSelectedIndex());
            	// Each branch overwrites all six text fields and all three switches, so no value
            	// from an earlier preset is left behind; for example "ensembl IC" sets schema
            	// ensembl, version 53, IC and backchase on and history off.
            	if(selection.equals("ensembl NO IC")){
            		dburltb.setText("jdbc:mysql://db.example/");
                    usertb.setText("demo_user");
                    passwordtb.setText("YOUR_PASSWORD");
                    metaSchemaName.setText("evolution_db");
                    schemaName.setText("ensembl");
                    schemaVersion.setText("53");
                    
                    icswitch.setChecked(false);
                    bcswitch.setChecked(false);
                    loadhistoryswitch.setChecked(false);
            	}
            	if(selection.equals("ensembl IC")){
            		dburltb.setText("jdbc:mysql://db.example/");
                    usertb.setText("demo_user");
                    passwordtb.setText("YOUR_PASSWORD");
                    metaSchemaName.setText("evolution_db");
                    schemaName.setText("ensembl");
                    schemaVersion.setText("53");
                    
                    icswitch.setChecked(true);
                    bcswitch.setChecked(true);
                    loadhistoryswitch.setChecked(false);
            	}
            	if(selection.equals("ensembl IC + HISTORY")){
            		
            		// Only the history preset writes to the output area, warning about load time
            		// before anything is sent; the warning stays until something replaces it, such
            		// as the spinner when Load Schema is pressed.
            		inputschema.setWidget(new HTML("The loading of the full ensembl history might take a long time."));

            		dburltb.setText("jdbc:mysql://db.example/");
                    usertb.setText("demo_user");
                    passwordtb.setText("YOUR_PASSWORD");
                    metaSchemaName.setText("evolution_db");
                    schemaName.setText("ensembl");
                    schemaVersion.setText("25");
                    
                    icswitch.setChecked(true);
                    bcswitch.setChecked(true);
                    loadhistoryswitch.setChecked(true);
            	}
            	
            	if(selection.equals("wikipedia NO IC")){
            		dburltb.setText("jdbc:mysql://db.example/");
                    usertb.setText("demo_user");
                    passwordtb.setText("YOUR_PASSWORD");
                    metaSchemaName.setText("evolution_db");
                    schemaName.setText("wikipedia");
                    schemaVersion.setText("48");
                    
                    icswitch.setChecked(false);
                    bcswitch.setChecked(false);
                    loadhistoryswitch.setChecked(false);
            	}
            
            }
  
        });
        
        
        horz8.add(demomode);
        horz8.setCellHorizontalAlignment(demomode,
        		HasHorizontalAlignment.ALIGN_RIGHT);
        
        vp.add(horz8);
        horz8.setWidth("100%");
        
        final Button loadSchema = new Button("Load Schema");
        loadSchema.setStyleName("loadschemabutton");
        vp.add(loadSchema);

        loadSchema.addClickListener(new ClickListener() {
            public void onClick(Widget sender) {
            	// Required fields are checked in a fixed order (DB url, user, password, schema
            	// name, meta schema name), and only the first empty one is reported; nothing goes
            	// to the server until all five are non-empty. The version is not checked, and text
            	// made only of spaces passes.
            	if (dburltb.getText().equalsIgnoreCase("") ) { 
                  
                   
                   inputschema.setWidget((new HTML("<h3> You must set the DB url! </h3>")));
            	   
                   
            	}
            	else if(usertb.getText().equalsIgnoreCase("") )
            		inputschema.setWidget((new HTML("<h3> You must set the user! </h3>")));
            	else if(passwordtb.getText().equalsIgnoreCase("") )
            		inputschema.setWidget((new HTML("<h3> You must set the password! </h3>")));
            	else if(schemaName.getText().equalsIgnoreCase("") )
            		inputschema.setWidget((new HTML("<h3> You must set the schema Name! </h3>")));
            	else if(metaSchemaName.getText().equalsIgnoreCase("") )
            		inputschema.setWidget((new HTML("<h3> You must set the meta schema Name! </h3>")));
            	else{
            		// All nine values are copied into cs before the call because
            		// setStateAndLoadSchema sends the whole object to the server.
            		cs.setDburltb(dburltb.getText());
            		cs.setPasswordtb(passwordtb.getText());
            		cs.setSchemaName(schemaName.getText());
            		cs.setMetaSchemaName(metaSchemaName.getText());
            		cs.setUsertb(usertb.getText());
                 	cs.setICSupport(icswitch.isChecked());
                 	cs.setBackchase(bcswitch.isChecked());
                 	cs.setLoadcompletehistory(loadhistoryswitch.isChecked());
                 	cs.setVersion(schemaVersion.getText());
                 	
                 	setStateAndLoadSchema(cs,inputschema);
                        
               }
            }
            
        });
        

        
        
        // Use a tabpanel
        TabPanel tabs = new TabPanel();
        tabs.setStyleName("configurationpanel");
        // Adding vp as a tab moves it out of showschema, where it was added earlier, because a GWT
        // widget has only one parent; in the finished layout vp and advancedvp are the two tabs.
        tabs.add(vp, "Basic Configuration");
        tabs.add(advancedvp, "Advanced Configuration");
        tabs.setWidth("100%");
        // Make the first tab active
        tabs.selectTab(0);
        configuration.add(tabs);
        
        // main becomes this widget's root only after every child and listener has been set up.
        initWidget(main);
        
    }
    
    /**
     * Returns a descriptor with a title, an HTML description and the given ClientState; its
     * createInstance builds a new screen for the ClientState passed to it, while the images are
     * captured from this call.
     */
    public static SinkInfo init(final Images images, final ClientState cs){
    	
    	return new SinkInfo( "Configuration",
                "<h2>Starting Configuration</h2>"
                + "<p>Please provide credentials to access your database, " +
                		"and configure system behavior in the Advanced Configuration pane. " +
                		"Leave default for demo mode." + "</p>",
                cs) {
    	
                 @Override
                 public Sink createInstance(ClientState cs) {
                    return new PrismConfiguration(images, cs);
                }

                @Override
                public String getColor() {
                    // Fixed color string for this sink's entry.
                    return "#fe9915"; 
                }
            };
    }

    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * constructor adds items and a listener to it.
     */
    public ListBox demomode = new ListBox();
    public Images globalimages = null;
    
    
    
    @Override
    /*
     * Shows the current schema if connected, otherwise an opening hint.
     */
    public void onShow() {
    	
    	// When connected, temphtml is placed in the output area at once but stays empty until the
    	// asynchronous reply fills it.
    	final HTML temphtml = new HTML();
    	if(connected){
    		getCurrentSchema(temphtml);
    	}else{
    		temphtml.setHTML("Input your custom configuration parameters or load a preset Demo case.");
    		temphtml.setStyleName("openingtext");
    	    	}
    	inputschema.setWidget(temphtml);
    	
    	
    }
   
    

    
    private HTML makeLabel(String caption) {
        HTML html = new HTML(caption);
        html.setStyleName("ks-layouts-Label");
        html.setWidth("100%");
        return html;
    }
    
    /**
     * Stores cs on the server and then shows the resulting schema. The spinner appears first, then
     * setState is sent with the prismstate cookie. Only its success triggers getCurrentSchema, so
     * the schema shown is read after the state has been saved.
     */
    public void setStateAndLoadSchema(final ClientState cs, final ScrollPanel inputschema){

    	 // Create the client proxy. Note that although you are creating the
        // service interface proper, you cast the result to the asynchronous
        // version of
        // the interface. The cast is always safe because the generated proxy
        // implements the asynchronous interface automatically.
        final PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT
                .create(PrimBackendService.class);

        // Specify the URL at which our service implementation is running.
        // Note that the target URL must reside on the same domain and port from
        // which the host page was served.
        //
        final ServiceDefTarget endpoint = (ServiceDefTarget) service;
        
        // getCurrentSchema builds the same URL, so both calls reach one service.
        final String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
        endpoint.setServiceEntryPoint(moduleRelativeURL);
        
        final HorizontalPanel h = new HorizontalPanel();
		h.add(new Image("spin.gif"));
		h.addStyleName("spinningbal");
       	// The spinner fills the output area until one of the callbacks below replaces it.
       	inputschema.setWidget(h);
       	
        // Create an asynchronous callback to handle the result.
        final AsyncCallback callback = new AsyncCallback() {
            public void onSuccess(Object outcome) {

            	// The new HTML is shown immediately and filled in later by the second asynchronous
            	// call, so the area can be blank for a moment after the spinner goes away.
            	HTML temphtml = new HTML();
            	
            	getCurrentSchema(temphtml);
            	
            	inputschema.setWidget(temphtml);
            	
            }

            // On failure, the spinner is replaced by an error message and the error is also
            // printed to the console.
            public void onFailure(Throwable caught) {
            	System.err.println("ERROR SAVING STATE ON THE SERVER");
            	inputschema.setWidget(new HTML("<h2> Error communicating with the server </h2>"));
            }
        };
        
        // The cookie is read at call time, so each call uses whatever value prismstate holds at
        // that moment.
        service.setState(Cookies.getCookie("prismstate"), cs, callback);

    	
    }
    
   /**
    * Asks the server for the current schema under the prismstate cookie and writes the reply into
    * the given widget, creating its own proxy on each call. A null reply gives "No schema loaded";
    * a failure writes an error heading instead.
    */
   public void getCurrentSchema(final HTML html){
	   
	   PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT
       .create(PrimBackendService.class);

	    final ServiceDefTarget endpoint = (ServiceDefTarget) service;
	    String moduleRelativeURL = GWT.getModuleBaseURL() + "service";
	    	    endpoint.setServiceEntryPoint(moduleRelativeURL);
	    
	    // Create an asynchronous callback to handle the result.
	    final AsyncCallback callback = new AsyncCallback() {
			
			public void onSuccess(Object schema) {
			
				if(schema == null){
					html.setHTML("No schema loaded");
					return;
				}
				// The schema's toString output is inserted as HTML markup, not as plain text.
				html.setHTML(
				((ClientSchema) schema).toString());
    			
				return;
			 
			}
			public void onFailure(Throwable caught) {
				html.setHTML("<h2> Error communicating with the server </h2>");
			}
		};

	    service.getCurrentSchema(Cookies.getCookie("prismstate"), 0, callback);   
   }
}
