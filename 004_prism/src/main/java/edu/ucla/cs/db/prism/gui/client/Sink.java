package edu.ucla.cs.db.prism.gui.client;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ImageBundle;

/**
 * A screen of the workbench. Each screen registers itself through a
 * {@link SinkInfo} that creates it on first use.
 */
public abstract class Sink extends Composite {

	/**
	 * Name, description and factory of a screen.
	 */
	public static abstract class SinkInfo {
		private Sink instance;
		private String name, description;
		protected ClientState cs;

		public SinkInfo(String name, String description, ClientState cs) {
			this.name = name;
			this.description = description;
			this.cs = cs;
		}

		public abstract Sink createInstance(ClientState cs);

		public String getColor() {
			// One colour for every screen unless a subclass overrides it. Prism uses it as the
			// description's border colour.
			return "#2a8ebf";
		}

		public String getDescription() {
			return description;
		}

		public String getName() {
			return name;
		}

		/**
		 * Creates the screen once, on first call, passing the ClientState given to the
		 * constructor. Being final, subclasses cannot bypass this caching.
		 */
		public final Sink getInstance() {
			if (instance == null)
				instance = createInstance(cs);
			return instance;
		}
	}

	/**
	 * The icons the screens show.
	 */
	public interface Images extends ImageBundle {
		AbstractImagePrototype infosign();
		AbstractImagePrototype oksign();
		AbstractImagePrototype dangersign();
		AbstractImagePrototype stopsign();
		AbstractImagePrototype deletesign();
		AbstractImagePrototype editsign();
		AbstractImagePrototype schemasign();
		AbstractImagePrototype querymarksign();
	}

	/**
	 * Called each time the screen is selected.
	 */
	public void onShow() {
	}
}
