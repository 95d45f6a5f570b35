/*
 * Loads Velocity templates from ./input/smoSyntax/ and merges contexts into strings for the
 * template classes in this package. Each getVelocityTemplate call builds and initializes a new
 * engine, then fetches the named file for mergeContextIntoString to render. Nothing is cached
 * between calls.
 */
package edu.ucla.cs.velocity.template;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class VelocityTemplateDispatcher {
	private static VelocityEngine getVelocityEngine(){
		VelocityEngine ve = null;
		
		try {
			ve = new VelocityEngine();
			Properties properties = new Properties();
			
	        // A relative path, so it is resolved against the process working directory.
	        properties.setProperty( "file.resource.loader.path", "./input/smoSyntax/");
	        ve.init(properties);
		} catch (ResourceNotFoundException rEx) {
			System.out.println("Unable to find the template in the directory selected");
			System.exit(1);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ve;
	}
	
	public static String mergeContextIntoString(VelocityContext context, Template t){
		StringWriter writer = new StringWriter();
		
		try {
			// On a merge exception the trace is printed and whatever output was written so far is
			// returned.
			t.merge( context, writer );
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		} catch (ParseErrorException e) {
			e.printStackTrace();
		} catch (MethodInvocationException e) {
			e.printStackTrace();
		}

		return writer.toString();
	}
	
	/**
	 * Loads the given template from the local disk
	 * 
	 * @param template The name of the template to load
	 */
	protected static Template getVelocityTemplate(String template) {
		VelocityEngine ve = null;
		Template t = null;
		
		try {
			ve = getVelocityEngine();
			
			try {
				// A missing or unparsable template ends the JVM with exit code 1 instead of
				// returning.
				t = ve.getTemplate(template);
			} catch (ResourceNotFoundException rEx) {
				System.out.println("Unable to find the page template.\nCheck if you have the template page located in the path configured in the statistics.xml file and repeat the execution");
				System.exit(1);
			} catch (ParseErrorException pEx) {
				System.out.println("An error occurred during the parsing of the template file: verify che template syntax");
				System.exit(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return t;
	}
}
