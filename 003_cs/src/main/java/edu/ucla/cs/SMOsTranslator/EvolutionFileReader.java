/*
 * Reads an evolution file line by line and parses each non-empty line as one SQL statement with
 * JSqlParser, returning the statements in file order. A missing path, a path that is not a regular
 * file, a parse error or an I/O error prints a message and ends the process with status -1.
 */
package edu.ucla.cs.SMOsTranslator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.statement.Statement;

public class EvolutionFileReader {
	
	public static ArrayList<Statement> parseStatements(String filePath){
		
		String line=null;
		BufferedReader rdr=null;
		File evolutionFile=null;
		StringReader strReader=null;
		net.sf.jsqlparser.statement.Statement stmt=null;
			
			ArrayList<Statement> statements=null;
			try {
				evolutionFile=new File(filePath);
				// Existence and file-ness are checked separately so each failure gets its own
				// message; both exit, so reading only starts on a regular file.
				if(!evolutionFile.exists()){
					System.out.println("\nThe file doesn't exist");
					System.exit(-1);
				}
				
				if(!evolutionFile.isFile()){
					System.out.println("\nThe path is not a file, please check the path configured");
					System.exit(-1);
				}
				rdr=new BufferedReader(new FileReader(evolutionFile));
			} catch (NullPointerException nEx){
				System.err.println("\nError in the configuration file, please set the patch correctly");
				System.exit(-1);
			} catch (FileNotFoundException f) {
				System.out.println(f.getMessage());
			}
			
			try {
				statements= new ArrayList<>();
				while((line=rdr.readLine())!=null)
				{
					// Blank lines are skipped and every other line is parsed as a whole statement,
					// so each statement must fit on a single line.
					if (!line.isEmpty())
					{
						strReader=new StringReader(line);
						// A new parser is built per line, so no parse state carries over from one
						// line to the next.
						CCJSqlParser simple = new CCJSqlParser(strReader);
						try {
							stmt=simple.statement();
							statements.add(stmt);
						} catch (ParseException pex) {
							System.err.println("================================================================================================");
							System.err.println("An error occured during parsing the following statement, please check the syntax is correct");
							System.err.println(line);
							System.err.println("================================================================================================");
							System.err.println("The following is the error reported by the parser");
							System.err.println(pex.getMessage());
							System.err.println("================================================================================================");
							// The first unparsable line aborts the whole run, so a partial list is
							// never returned after a syntax error.
							System.exit(-1);
						} catch (NullPointerException nex){
							System.out.println(nex.getMessage());
						}
					}
				}
				rdr.close();
				// strReader holds only the last line's reader, and it is still null when the file
				// had no non-empty line.
				if(strReader!=null)
					strReader.close();
				return statements;
			} catch (IOException IoEx){
				System.err.println("I/O error during reading the file.");
				System.exit(-1);
			}
			
			return statements;	
	}
}
