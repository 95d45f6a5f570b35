/*
 * Starts the client. It adds an info panel and an empty tab panel to the page right away and asks
 * the server for a session; only when the key comes back does it store the key in a cookie and
 * fill the tabs with the three screens, which all share one ClientState. On failure the tabs stay
 * empty and the info panel shows an error.
 */
package edu.ucla.cs.db.prism.gui.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TabPanel;

/**
 * Entry point of the workbench: opens a session on the server, keeps its key
 * in the cookie "prismstate" and shows the Configuration, Evolution-Design and
 * Inverse-Design screens as tabs.
 */
public class Prism implements EntryPoint {

	public void onModuleLoad() {
		final Sink.Images images = (Sink.Images) GWT.create(Sink.Images.class);
		final ClientState cs = new ClientState();
		final HTML description = new HTML();
		description.setStyleName("ks-Info");
		final TabPanel tabs = new TabPanel();
		tabs.setStyleName("ks-Sink");

		PrimBackendServiceAsync service = (PrimBackendServiceAsync) GWT.create(PrimBackendService.class);
		((ServiceDefTarget) service).setServiceEntryPoint(GWT.getModuleBaseURL() + "service");
		service.startSession(new AsyncCallback<String>() {
			public void onSuccess(String key) {
				Cookies.setCookie("prismstate", key);
				// The inverse screen's info is made first because EvolutionDesign.init receives
				// that screen's instance. Sink.getInstance creates each screen only once, so the
				// tab added below shows the same object.
				Sink.SinkInfo inverses = NewInverses.init(images, cs, null, null);
				final Sink.SinkInfo[] infos = { PrismConfiguration.init(images, cs),
						EvolutionDesign.init(images, cs, (NewInverses) inverses.getInstance()), inverses };
				for (int i = 0; i < infos.length; i++)
					tabs.add(infos[i].getInstance(), infos[i].getName());
				// Tab index i corresponds to infos[i], so the array order must match the order in
				// which the tabs were added above.
				tabs.addSelectionHandler(new SelectionHandler<Integer>() {
					public void onSelection(SelectionEvent<Integer> event) {
						Sink.SinkInfo info = infos[event.getSelectedItem()];
						description.setHTML(info.getDescription());
						description.getElement().getStyle().setBorderColor(info.getColor());
						info.getInstance().onShow();
					}
				});
				// The handler is registered first so that selecting tab 0 also sets the
				// description and calls onShow.
				tabs.selectTab(0);
			}

			public void onFailure(Throwable caught) {
				description.setHTML("<h2>Error communicating with the server</h2>");
			}
		});
		RootPanel.get().add(description);
		RootPanel.get().add(tabs);
	}
}
