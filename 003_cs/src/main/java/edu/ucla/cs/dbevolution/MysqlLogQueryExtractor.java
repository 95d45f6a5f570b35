package edu.ucla.cs.dbevolution;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class MysqlLogQueryExtractor {
    
	
	/**
	 * Expects three paths: args[0] the log, args[1] the INSERT script, args[2] the plain list of
	 * statements. If args[0] cannot be opened, q stays null and the loop below throws.
	 */
	public static void main(String[] args) {
		
		Vector<Query> q=null;
		try {
			q=MysqlLogQueryExtractor.extractQueryFromLog(new FileReader(args[0]));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		//now dump to file in format (module, query) and in a simple list format form further exploration
		try{
			FileWriter fo=new FileWriter(args[1]);
			FileWriter fo2=new FileWriter(args[2]);
			for (int i=0;i<q.size();i++){
				// Every row gets the same target_version value 25563. Texts go inside double
				// quotes, a double quote in them escaped, and nothing is written between rows, so
				// all INSERTs end up on one line.
				String str= "INSERT INTO wikimediaevolution.queries (query_text,comment,target_version) VALUES ("+"\""+MysqlLogQueryExtractor.removeBlanks(q.elementAt(i).getQuerytext()).replace("\"", "\\\"")+"\",\""+MysqlLogQueryExtractor.removeBlanks(q.elementAt(i).getComment()).replace("\"", "\\\"")+"\""+","+"\""+"25563"+"\");";
				String str2=MysqlLogQueryExtractor.removeBlanks(q.elementAt(i).getQuerytext());
				
				fo.write(str);
				fo2.write(str2);
			}
			
			fo.close();
			fo2.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
    
    
    
    
    
    /**
     * Spaces are collapsed before tabs. Each pass leaves one trailing space, so "a  b" becomes "a
     * b " and then "a b  ".
     */
    public static String removeBlanks(String s){
    	return removeTabs(removeSpaces(s));
    }
    
    
    /**
     * Runs of spaces become one space, and a space is always added after the last token. An
     * all-space or empty input gives "".
     */
    public static String removeSpaces(String s){
    	StringTokenizer st = new StringTokenizer(s," ",false);
        String t="";
        
        while (st.hasMoreElements()){
        	t += st.nextElement()+" ";
        }
    	return t;
    }
    
   public static String removeTabs(String s){
    	StringTokenizer st = new StringTokenizer(s,"\t",false);
        String t="";
        
        while (st.hasMoreElements()){
        	t += st.nextElement()+" ";
        }
    	return t;
    }
    
    /**
     * Works like removeSpaces, but splits on the NUL character.
     */
    public static String removeNull(String s){
    	StringTokenizer st = new StringTokenizer(s,"\0",false);
        String t="";
        
        while (st.hasMoreElements()){
        	t += st.nextElement()+" ";
        }
    	return t;
    }
    
    public static String removeLineend(String s){
    	StringTokenizer st = new StringTokenizer(s,"\n",false);
        String t="";
        
        while (st.hasMoreElements()){
        	t += st.nextElement()+" ";
        }
    	return t;
    }
    
    /**
     * Returns false only when the log file cannot be opened. A write failure is printed, and the
     * method still returns true.
     */
    public static boolean cleanAndDump(String log_file, String cleanOutput_file){
    	Vector<String> out;
		try {
			out = MysqlLogQueryExtractor.clean(new FileReader(log_file));
		}
		catch (FileNotFoundException e1) {
			return false;
		}
    	String str="";
    	for (int i=0;i<out.size();i++){
    		str+=out.elementAt(i);
    	}
    	try{
			FileWriter fo=new FileWriter(cleanOutput_file);
			fo.write(str);
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
    }
    
    /**
     * Runs clean and then process. An IOException in clean ends the read early, and the statements
     * gathered so far are returned.
     */
    public static Vector<Query> extractQueryFromLog(FileReader f){
    	Vector<String> out = MysqlLogQueryExtractor.clean(f);    
    	Vector<Query> q = MysqlLogQueryExtractor.process(out);
    	return q;
    }
    
    /**
     * Reads one statement per line from an already cleaned file and applies the same comment split
     * as process.
     */
    public static Vector<Query> extractQueryFromFile(FileReader f) {
    	Vector<Query> vout = new Vector<Query>();
    	BufferedReader b = new BufferedReader(f);
    	String temp = "";
    	try {  
	    	while ((temp=b.readLine())!=null){
	    		vout.add(new Query(MysqlLogQueryExtractor.removeComment(temp),MysqlLogQueryExtractor.extractComment(temp) ));
	    	}
    	} catch (IOException e1) {
			e1.printStackTrace();
		}
    	return vout;
    }
    private static Vector<Query> process(Vector<String> in){
    	Vector<Query> vq = new Vector<Query>();
    	for (int i=0;i<in.size();i++){
    		vq.add(new Query(MysqlLogQueryExtractor.removeComment(in.elementAt(i)),MysqlLogQueryExtractor.extractComment(in.elementAt(i)) ));
    	}
    	return vq;
    }
    /**
     * A statement begins on a line containing "Query" and takes in later lines until the next
     * "Query" line, a skipped line or the end of the file.
     */
    private static Vector<String> clean(FileReader f){
    	
    	Vector<String> vout = new Vector<String>();
    	BufferedReader b = new BufferedReader(f);
    	String temp = null;
    	String out="";
    	//just to skip the first lines
    	try {  
	    	// The first three lines of the log are taken to be its header and are thrown away
	    	// unread.
	    	b.readLine();
	    	b.readLine();
	    	b.readLine();
    	} catch (IOException e1) {
			e1.printStackTrace();
		}    	
    	//read lines and clean 
    	try {
			while (true){
					String line= b.readLine();
					if (line == null) {
						if (temp!=null){
							vout.add(new String(MysqlLogQueryExtractor.removeBlanks(temp)+"\n"));
						}
						return vout;
					}
					//the line end that readLine removed becomes a space
					line=line+" ";
					// A line holding these commands, or a Query that is a SET, BEGIN or COMMIT
					// statement, is dropped and closes the open statement.
					if (!line.matches("(?s).*Query\\s+(SET|BEGIN|COMMIT)\\b.*") && (line.indexOf("Init DB")<0) && (line.indexOf("Quit")<0) && (line.indexOf("Connect")<0)  ){
						if (line.indexOf("Query")>=0){
							if (temp!=null){
								//clean any blank space 
								temp=MysqlLogQueryExtractor.removeBlanks(temp);
								vout.add(new String(temp+"\n"));	
								temp=null;
							}
							// Keeps only what follows the word "Query". Text before it on the
							// line, such as the timestamp and thread id, is dropped.
							temp=line.substring(line.indexOf("Query")+5);
						} else if (temp!=null){
							// A continuation line with no open statement belongs to a dropped one.
							temp+=line;
						}
					} else {
						if (temp!=null){
							//clean any blank space 
							temp=MysqlLogQueryExtractor.removeBlanks(temp);
							vout.add(new String(temp+"\n"));	
							temp=null;
						}
					}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return vout;
    }
    private static String removeComment(String temp){
    	String mytemp=new String(temp);
    	while (mytemp.indexOf("/*")>=0){
    		int init=mytemp.indexOf("/*");
    		int end=mytemp.indexOf("*/", init+2);
    		if (end<0) break;
    		mytemp=mytemp.substring(0,init)+mytemp.substring(end+2, mytemp.length());
    	}
    	System.out.print(mytemp);
    	
    	return mytemp;
    }
    private static String extractComment(String temp){
    	String mytemp=temp;
    	String com="";
    	// Uses > 0, not >= 0, so a comment at position 0 is never extracted, though removeComment
    	// still strips it.
    	while (mytemp.indexOf("/*")>0){
    		int init=mytemp.indexOf("/*");
    		int end=mytemp.indexOf("*/", init+2);
    		if (end<0) break;
    		com+=mytemp.substring(init+2,end);
    		mytemp=mytemp.substring(0,init)+mytemp.substring(end+2, mytemp.length());
    	}
    	return com;
    }
}
