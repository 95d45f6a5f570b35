/*
 * Renders the statistics web pages with Apache Velocity. It builds one summary page from a
 * RiskAnalysis and one page per StatisticGroup. Both page methods follow the same path: build an
 * engine whose file loader reads from the configured template directory, load a template, fill a
 * VelocityContext with page data plus the menu entries from createMenuLink, merge into memory,
 * then write the text to disk. The group list passed to the constructor is shared by every page,
 * so every menu links to every group. A missing or unparsable template ends the process; other
 * exceptions are printed and the method returns.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * generate the HTML for each statistic using a specific template
 */

public class HtmlStatisticPage {

	/**
	 * Groups that createMenuLink turns into one href_ entry each; kept by reference, so later
	 * changes to the list show up in later pages.
	 */
	private ArrayList<StatisticGroup> groups;

	public HtmlStatisticPage(ArrayList<StatisticGroup> groups) {
		this.groups=groups;
	}

	//generate the introduction page on database statistics results
	public void createStatIntroPage(RiskAnalysis riskAnalysis) {

		// Declared outside the inner try so the template loaded there stays in scope for the merge
		// below.
		VelocityEngine ve = null;
		Template t = null;

		try {

			ve = getVelocityEngine();

			try {
				// A missing template or a parse error ends the whole run through System.exit(1),
				// so no later page is generated either.
				t = ve.getTemplate(StatisticsParameters.getTemplateStatHome());
			} catch (ResourceNotFoundException rEx) {
				System.out
						.println("Unable to find the page template.\n"
								+ "Check if you have the template page located "
								+ "in the path configured in the statistics.xml file "
								+ "and repeat the execution");
				System.exit(1);
			} catch (ParseErrorException pEx) {
				System.out
						.println("An error occurred during the parsing of the template file: "
								+ StatisticsParameters.getTemplateStatHome());
				System.exit(1);

			}

			VelocityContext context = new VelocityContext();
			context.put("title", "Welcome to Schema Evolution Toolsuite");
			context.put("titlePage", "Statistics Generator");
			context.put("dbname", ApplicationParameters.getDbbasename());
			context.put("specs", riskAnalysis.getDatabaseSpecs());
			// globalBg is the background offset text from DatabaseSpecs.getBgPosition, e.g.
			// "75.0%;" for an evolution rate of 0.25.
			context.put("globalBg", riskAnalysis.getDatabaseSpecs().getBgPosition());
			context.put("results", riskAnalysis.getResults());
			// Marks the summary entry as the current menu item.
			createMenuLink(context, "summary");

			// Merging into memory first means a merge failure throws before the output file is
			// created or truncated.
			StringWriter writer = new StringWriter();
			t.merge(context, writer);

			// we can now generate the file
			File f = new File(Utils.getIntroPage());
			// FileWriter replaces any existing page at this path.
			FileWriter fr = new FileWriter(f);
			BufferedWriter bwr = new BufferedWriter(fr);
			bwr.write(writer.toString());
			// Closing the buffered writer flushes the page text; without it the file could stay
			// empty.
			bwr.close();
			fr.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/* create the menu links */
	private void createMenuLink(VelocityContext context, String current){
		// Links are the database base name followed by the page name, with no directory part.
		context.put("href_summary",ApplicationParameters.getDbbasename()+StatisticsParameters.getIntroPage());
		// One key per group, e.g. a group named tables gives href_tables; a group with a repeated
		// name overwrites the earlier key.
		for(StatisticGroup group:groups)
			context.put("href_"+ group.getGroupName(), ApplicationParameters.getDbbasename()+group.getGroupPage());
		
		// When current is summary, tables, columns, indexes, constraints or revisions, exactly one
		// of the six current_ flags becomes "currentpage" and the rest become ""; for any other
		// name none of them is set in this context.
		if(current.equals("summary")){
			context.put("current_summary", "currentpage"); 
			context.put("current_tables", ""); 
			context.put("current_columns", "");
			context.put("current_constraints","");
			context.put("current_indexes","");
			context.put("current_revisions","");
		}else{
			if(current.equals("tables")){
				context.put("current_summary", ""); 
				context.put("current_tables", "currentpage"); 
				context.put("current_columns", "");
				context.put("current_constraints","");
				context.put("current_indexes","");
				context.put("current_revisions","");
			}else{
				if(current.equals("columns")){
					context.put("current_summary", ""); 
					context.put("current_tables", ""); 
					context.put("current_columns", "currentpage");
					context.put("current_constraints","");
					context.put("current_indexes","");
					context.put("current_revisions","");
				}else{
					if(current.equals("indexes")){
						context.put("current_summary", ""); 
						context.put("current_tables", ""); 
						context.put("current_columns", "");
						context.put("current_constraints","");
						context.put("current_indexes","currentpage");
						context.put("current_revisions","");
					}else{
						if(current.equals("constraints")){
							context.put("current_summary", ""); 
							context.put("current_tables", ""); 
							context.put("current_columns","");
							context.put("current_constraints","currentpage");
							context.put("current_indexes","");
							context.put("current_revisions","");
						}else{
							if(current.equals("revisions")){
								context.put("current_summary", ""); 
								context.put("current_tables", ""); 
								context.put("current_columns","");
								context.put("current_constraints","");
								context.put("current_indexes","");
								context.put("current_revisions","currentpage");
							}
						}
					}
				}
			}
		}
		// title_group is set for every name, known or not.
		context.put("title_group",current);	
	}
	
	//generate the page related with the group of statistics
	public void createStatHtmlPage(StatisticGroup group) {

		VelocityEngine ve = null;
		Template t = null;
		VelocityContext context =null;
		try {

			ve = getVelocityEngine();

			try {
				// Group pages share one template, unlike the summary page.
				t = ve.getTemplate(StatisticsParameters.getTemplateStatPage());
			} catch (ResourceNotFoundException rEx) {
				System.out
						.println("Unable to find the page template.\n"
								+ "Check if you have the template page located "
								+ "in the path configured in the statistics.xml file "
								+ "and repeat the execution");
				System.exit(1);
			} catch (ParseErrorException pEx) {
				System.out
						.println("An error occurred during the parsing of the template file: "
								+ StatisticsParameters.getTemplateStatPage());
				System.exit(1);

			}
		
			context = new VelocityContext();

			context.put("title", group.getGroupTitle());
			context.put("subtitle", group.getGroupSubTitle());
			// e.g. "Statistics: tables" for a group named tables.
			context.put("titlePage", "Statistics: " + group.getGroupName());
			context.put("statistics", group.getStats());
			// The group's menu entry is highlighted only when its name is one of the six names
			// createMenuLink checks.
			createMenuLink(context, group.getGroupName());
			
			StringWriter writer = new StringWriter();
			t.merge(context, writer);
			
			// we can now generate the file
			File f = new File(StatisticsParameters.getStatPagePath()+
					ApplicationParameters.getDbbasename()+
					group.getGroupPage());
			FileWriter fr = new FileWriter(f);
			BufferedWriter bwr = new BufferedWriter(fr);
			bwr.write(writer.toString());
			bwr.close();
			fr.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/* set the Velocity context for page generation */
	private VelocityEngine getVelocityEngine() {

		VelocityEngine ve = null;

		try {

			ve = new VelocityEngine();

			// define properties for TemplateEngine
			Properties properties = new Properties();
			// Makes getTemplate resolve the names from getTemplateStatHome and getTemplateStatPage
			// relative to this directory.
			properties.setProperty("file.resource.loader.path",
					StatisticsParameters.getTemplateDir());
			ve.init(properties);

		} catch (ResourceNotFoundException rEx) {
			System.out
					.println("Unable to find the template in the directory selected");
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when the engine constructor itself threw and the exception was only printed.
		return ve;

	}

	
}
