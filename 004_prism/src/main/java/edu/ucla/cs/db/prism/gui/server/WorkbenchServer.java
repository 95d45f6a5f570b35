package edu.ucla.cs.db.prism.gui.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import java.net.InetSocketAddress;

/**
 * Serves the workbench with Jetty on 127.0.0.1: the host page, stylesheet and
 * web.xml from 004_prism/src/main/webapp, the compiled GWT module from
 * target/gwt-war (both relative to the working directory).
 * Arguments: [port (8080)] [compiled module directory].
 */
public class WorkbenchServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String compiled = args.length > 1 ? args[1] : "target/gwt-war";
		// Bound to the loopback address, so only the same machine can connect.
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		// Paths are looked up in the directories in order; on a clash the first directory wins.
		context.setBaseResource(new ResourceCollection(new String[] { "004_prism/src/main/webapp", compiled }));
		context.setDescriptor("004_prism/src/main/webapp/WEB-INF/web.xml");
		// Classes come from the server's own class path before the web app's.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		System.out.println("workbench: http://127.0.0.1:" + port + "/");
		// Blocks main until the server stops.
		server.join();
	}
}
