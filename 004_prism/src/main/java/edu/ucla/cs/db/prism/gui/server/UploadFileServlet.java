package edu.ucla.cs.db.prism.gui.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Receives the file of operators that the Evolution-Design screen's upload
 * form posts (field "uploadFormElement") and returns its text, which the
 * screen splits into one operator per line.
 */
public class UploadFileServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// getPart needs a multipart configuration for this servlet; without one it throws
		// IllegalStateException. A missing field gives an empty response body.
		Part part = request.getPart("uploadFormElement");
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (part != null) {
			InputStream in = part.getInputStream();
			byte[] buf = new byte[4096];
			// read blocks until at least one byte is available, so the loop ends only at -1, end
			// of stream.
			for (int n; (n = in.read(buf)) > 0;)
				text.write(buf, 0, n);
			in.close();
		}
		// Set before getWriter so the writer encodes in UTF-8, the same charset the bytes are
		// decoded with.
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().write(text.toString("UTF-8"));
	}
}
