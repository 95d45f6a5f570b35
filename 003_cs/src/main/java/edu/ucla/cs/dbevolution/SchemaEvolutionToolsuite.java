package edu.ucla.cs.dbevolution;

import edu.ucla.cs.Exceptions.UndefinedApplicationParameterException;
import edu.ucla.cs.dbevolution.DbBackend.DbOperations;
import edu.ucla.cs.statistics.StatisticsGenerator;

import org.apache.log4j.Logger;

/**
 * 
 * Entry point for the toolsuite, this class coordinate the various 
 * functionality of the framework.
 * 
 */
public class SchemaEvolutionToolsuite {
	
	//TODO better configuration of logging (level (debug, info, warning, errors),formatting and dest(std.out, files))
    private static Logger logger = Logger.getLogger(SchemaEvolutionToolsuite.class);

	public static void main(String[] args)
	{
	  try
	  {
		  // Parameters must be loaded before anything else, because every step reads its settings
		  // from ApplicationParameters.
		  ApplicationParameters.loadApplicationParameters(args);
	  } catch (UndefinedApplicationParameterException e) 
	  {
          logger.error(e);
          //TODO: Exit with a defined code
          System.exit(-1);
	  }

      // create a schema toolsuite controller
      SchemaEvolutionToolsuite toolsuite = new SchemaEvolutionToolsuite();

      toolsuite.executeToolsuiteFunction();
	}

    /**
     *  This method will look for user parameters in order to decide which functionality
     *  to trigger.
     *
     *  DbOperation class will hanlde the access to the database system and all what is related to that. records
     */
    public void executeToolsuiteFunction() {
            // create a operation entry point
            DbOperations dboperation = new DbOperations();

        // Any exception from any step is logged and ends the JVM with code 1, so later steps never
        // run after a failure.
        try
        {
            // check for global operation
            if (ApplicationParameters.getParameterValue("global")) {

                logger.info("ALL THE OPERATION WILL BE PERFORMED");

                logger.info("Start dropping the databases");
                // Dropping first lets the later install start from empty databases; the final drop
                // removes them once the data has been collected.
                dboperation.DropDbs();

                logger.info("Start downloading revisions");
                dboperation.DownloadRevisions();

                logger.info("Start installing the schemas");
                dboperation.InstallDbs();

                logger.info("Start collecting data");
                dboperation.collectEvolutionData();

                logger.info("Start dropping databases");
                dboperation.DropDbs();
            } else {
                // executing just the specific options
                
                if (ApplicationParameters.getParameterValue("drop")) {
                    logger.info("DROP");
                    dboperation.DropDbs();
                }

                if (ApplicationParameters.getParameterValue("download")) {

                    logger.info("Start downloading the schema");
                    dboperation.DownloadRevisions();
                }

                if (ApplicationParameters.getParameterValue("install")) {

                    logger.info("Start installing the schema");
                    dboperation.InstallDbs();
                }

                if (ApplicationParameters.getParameterValue("collect")) {

                    logger.info("Start collecting data");
                    dboperation.collectEvolutionData();
                }

                if (ApplicationParameters.getParameterValue("statistics")) {

                    logger.info("Start executing the required statistics");

                    StatisticsGenerator stat = new StatisticsGenerator();
                    stat.executeStatistics();
                }
            }

        }catch (Exception ee) {
            logger.error(ee);
            System.exit(1);
        }
    }
}
