package edu.ucla.cs.dbevolution;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a SQL dump file into single statements. INSERT statements are skipped, and column
 * definitions are cut down according to the cleaning type.
 */
public class SqlScript {
	
	public static final char QUERY_ENDS=';';
	public static final String QUERY_COMMENT="--";
	public static final String QUERY_COMMENT_2="#";
	public static final String INSERT_STMT="INSERT INTO";
	
	private BufferedReader rdr;
	private Vector<Query> queries;
	private boolean commaToDelete=false;
	/**
	 * If the file is missing, only the message is printed and rdr stays null, so loadScript then
	 * throws a NullPointerException.
	 */
	public SqlScript(String fileName){
		queries=new Vector<Query>();		
		try {
			rdr=new BufferedReader(new FileReader(fileName));
		} catch (FileNotFoundException f) {
			System.out.println(f.getMessage());
		}
		
	}

	/**
	 * Builds statements by joining lines with no separator until a line ends with ';'. Any text
	 * left after the last ';' is never returned.
	 */
	public Vector<Query> loadScript() throws IOException {
		StringBuffer query=new StringBuffer();
		String line;
		boolean queryEnds=false;
		boolean bracketToClose=false;
		while((line=rdr.readLine())!=null){
			//remove comments
			if (indexOfComment(line)>=0) {
				// A "--" or "#" inside a quoted string also cuts the line off.
				line=line.substring(0,indexOfComment(line));
			}
			line=cleanExtraComment(line);
			line=line.trim();
			if (!line.equals("") && !line.equals(";")) {
				// Any line containing INSERT anywhere, in any case, is skipped up to a line ending
				// in ';'. If the file ends first, readLine returns null and checkStatementEnds
				// throws.
				if(IsInsertStatement(line)){
					//has to delete an insert
					while (!checkStatementEnds(line)){
						line=rdr.readLine();
					}
					continue;
				}
				else if (isCreateStatement(line)){
					// A CREATE TABLE line is appended as is. It is never checked for a trailing
					// ';', so it only ends when a later line ends the statement.
					query.append(line);
				}
				else{
					//quote put a backquote (`) to reserved words like release
					line=quoteReservedWords(line);
					//2 types of cleaning: light, full (this is for the benchmark)
					if (ApplicationParameters.getCleaningType().equals("light")){
						line=cleaningLight(line);				
					}else if (ApplicationParameters.getCleaningType().equals("full")){
						// index is the end of the last type keyword found, or the full length if
						// the line has "charset".
						int index=cleaningFull(line);
						Pattern pLength = Pattern.compile("\\)",Pattern.CASE_INSENSITIVE);
						pLength.matcher(line);
						Pattern pOpenSquare = Pattern.compile("\\(",Pattern.CASE_INSENSITIVE);
						Matcher mOpenSquare = pOpenSquare.matcher(line);
						Pattern pClosedSquare = Pattern.compile("\\)",Pattern.CASE_INSENSITIVE);
						Matcher mClosedSquare = pClosedSquare.matcher(line);	
						if (index != 0){
							
							// If the line has a '(', the cut moves to the first ')'. With no ')',
							// the line is kept whole and the next line closes the bracket.
							if (mOpenSquare.find(0))
							{
								if(mClosedSquare.find(0)){
									index=mClosedSquare.end();
								}
								else{
									bracketToClose=true;
									query.append(line);
									continue;
								}
							}
							if (line.endsWith(","))
							{
								// Drops whatever follows the type, such as NOT NULL or DEFAULT,
								// and keeps the trailing comma that separates columns.
								line=line.substring(0, index);
								line+=",";
							}
							else
							{
								line=line.substring(0, index);
							}
							
						}
						else {
							// This handles a continuation line whose type length, such as "(10)",
							// stands on its own line.
							if (bracketToClose){
								//Case when
								/*test VARCHAR 
								(10) 
								NOT NULL,
								 */
								//search the close bracket
								if(mClosedSquare.find(0))
									{
										index=mClosedSquare.end();
										if (line.endsWith(","))
										{
											line=line.substring(0, index);
											line+=",";
										}
										else
										{
											line=line.substring(0, index);
										}
										
									}
								bracketToClose=false;
							}
						}
						//if there isn't any text continue
						if (line.trim().equals("")) continue;
		
					}
					// A statement ends only when its first ';' is also the last character of the
					// line.
					queryEnds=checkStatementEnds(line);
					query.append(line);
					if (queryEnds) {
						//If it was fixed a statement such as
						//INSERT INTO `cl_from` VALUES 
						//(1,'rdf-url','),('1,'rdf-schema#labelnks','),('1,'Computer_architecture','),('1,'Embedded_system','),('1,'Range_(computer_networking)','),('1,'Platform_virtualization','),('1,'Embedded_systems','),('1,'Virtual_appliance','),('2,'Floppy_image','),('2,'Allegro_CL','),('2,'InstallAnywhere','),('2,'Hypervisors','),('2,'Virtual_filesystem','),('2,'ClamAV','),('2,'Xen_management_user_interfaces','),('2,'Virtual_Disk_Format','),('2,'Open_Virtualization_Format','),('2,'Platform_virtualisation','),('2,'Virtual_hosting','),('2,'cdboot','),('2,'Library_operating_system','),('2,'Operating_system-level_virtualization','),('2,'Cygwin/X','),('2,'Ubuntu_(operating_system)','),('2,'Comparison_of_platform_virtualization_software','),('2,'Virtual_appliances','),('2,'Virtual_disk_image','),('2,'Platform_virtualization_software','),('2,'ISO_image','),('2,'GNU_Parted','),('2,'Virtualization','),('2,'Operating-system-level_virtualization','),('2,'Cloud_computing','),('2,'Virtual_PC','),('2,'Virtual_server','),('2,'IBM_System_z10','),('3,'Embedded_systems','),('3,'Computer_architecture','),('3,'Embedded_system','),(2,'1','per 10 byte')
						//the comma should be deleted from previous line
						
						if (commaToDelete){
							// commaToDelete is never set to true in this class, so this branch
							// never runs.
							int index2=query.toString().lastIndexOf(",");
							//remove , from the query
							queries.add(new Query(removeCharAt(query.toString(),index2),""));
						}
						else{
							queries.add(new Query(query.toString(),""));
						}
						query.setLength(0);
						commaToDelete=false;
					}
				}
			}
		}
		return queries;
	}

	private String quoteReservedWords(String line) {
		// Backquotes "release" only at the start of a line and only when whitespace follows. Only
		// the first match is replaced.
		Pattern pRelease = Pattern.compile("^release\\s",Pattern.CASE_INSENSITIVE);
		Matcher mRelease = pRelease.matcher(line);		
		Pattern pRelease2 = Pattern.compile("(release\\s){1}",Pattern.CASE_INSENSITIVE);
		pRelease2.matcher(line);
		if (mRelease.find(0)){
			line=mRelease.replaceFirst("`release`");
		}
		return line;
	}
	private String removeCharAt(String s, int pos) {
		return s.substring(0, pos) + s.substring(pos + 1);
	}
	private String cleaningLight(String line) {
		line=clenBlobField(line);		
		return line;
	}
	/**
	 * Returns the largest end offset over all type keywords that follow whitespace. Because these
	 * are substring matches, " int" also matches inside " integer", and " date" inside "
	 * datetime". With no match it returns 0, and the caller then leaves the line alone.
	 */
	private int cleaningFull(String line) {
		//split the string at the end of the datatype (return the index of the end of string)
		int lastIndex=0;
		//Check integer types		
		Vector<Matcher> matchers=new Vector<Matcher>();
		Vector<Pattern> patterns=new Vector<Pattern>();
		//check if there is a bit field
		Pattern pBit = Pattern.compile("(\\sbit){1}",Pattern.CASE_INSENSITIVE);
		Matcher mBit = pBit.matcher(line);
		matchers.add(mBit);
		//check if there is a tinyint field
		Pattern pTinyInt = Pattern.compile("(\\stinyint){1}",Pattern.CASE_INSENSITIVE);
		Matcher mTinyInt = pTinyInt.matcher(line);
		matchers.add(mTinyInt);
		//check if there is a smallint field
		Pattern pSmallInt = Pattern.compile("(\\ssmallint){1}",Pattern.CASE_INSENSITIVE);
		Matcher mSmallInt = pSmallInt.matcher(line);
		matchers.add(mSmallInt);
		//check if there is a mediumint field
		Pattern pMediumInt = Pattern.compile("(\\smediumint){1}",Pattern.CASE_INSENSITIVE);
		Matcher mMediumInt = pMediumInt.matcher(line);
		matchers.add(mMediumInt);
		//check if there is a int field
		Pattern pInt = Pattern.compile("(\\sint){1}",Pattern.CASE_INSENSITIVE);
		Matcher mInt = pInt.matcher(line);
		matchers.add(mInt);
		//check if there is a integer field
		Pattern pInteger = Pattern.compile("(\\sinteger){1}",Pattern.CASE_INSENSITIVE);
		Matcher mInteger = pInteger.matcher(line);
		matchers.add(mInteger);
		//check if there is a bigint field
		Pattern pBigInt = Pattern.compile("(\\sbigint){1}",Pattern.CASE_INSENSITIVE);
		Matcher mBigInt = pBigInt.matcher(line);
		matchers.add(mBigInt);
		//Check floating types
		//check if there is a real field
		Pattern pReal = Pattern.compile("(\\sreal){1}",Pattern.CASE_INSENSITIVE);
		Matcher mReal = pReal.matcher(line);
		matchers.add(mReal);
		//check if there is a double field
		Pattern pDouble = Pattern.compile("(\\sdouble){1}",Pattern.CASE_INSENSITIVE);
		Matcher mDouble = pDouble.matcher(line);
		matchers.add(mDouble);
		//check if there is a float field
		Pattern pFloat = Pattern.compile("(\\sfloat){1}",Pattern.CASE_INSENSITIVE);
		Matcher mFloat = pFloat.matcher(line);
		matchers.add(mFloat);
		//Check fixedpoint types
		//check if there is a decimal field
		Pattern pDecimal = Pattern.compile("(\\sdecimal){1}",Pattern.CASE_INSENSITIVE);
		Matcher mDecimal = pDecimal.matcher(line);
		matchers.add(mDecimal);
		//check if there is a numeric field
		Pattern pNumeric = Pattern.compile("(\\snumeric){1}",Pattern.CASE_INSENSITIVE);
		Matcher mNumeric = pNumeric.matcher(line);
		matchers.add(mNumeric);
		//date time types
		//check if there is a date field
		Pattern pDate = Pattern.compile("(\\sdate){1}",Pattern.CASE_INSENSITIVE);
		Matcher mDate = pDate.matcher(line);
		matchers.add(mDate);
		//check if there is a time field
		Pattern pTime = Pattern.compile("(\\stime){1}",Pattern.CASE_INSENSITIVE);
		Matcher mTime = pTime.matcher(line);
		matchers.add(mTime);
		//check if there is a timestamp field
		Pattern pTimestamp = Pattern.compile("(\\stimestamp){1}",Pattern.CASE_INSENSITIVE);
		Matcher mTimestamp = pTimestamp.matcher(line);
		matchers.add(mTimestamp);
		//check if there is a datetime field
		Pattern pDatetime = Pattern.compile("(\\sdatetime){1}",Pattern.CASE_INSENSITIVE);
		Matcher mDatetime = pDatetime.matcher(line);
		matchers.add(mDatetime);
		//check if there is a year field
		Pattern pYear = Pattern.compile("(\\syear){1}",Pattern.CASE_INSENSITIVE);
		Matcher mYear = pYear.matcher(line);
		matchers.add(mYear);
		//string types
		//check if there is a char field
		Pattern pChar = Pattern.compile("(\\schar){1}",Pattern.CASE_INSENSITIVE);
		Matcher mChar = pChar.matcher(line);
		matchers.add(mChar);
		//check if there is a varchar field
		Pattern pVarchar = Pattern.compile("(\\svarchar){1}",Pattern.CASE_INSENSITIVE);
		Matcher mVarchar = pVarchar.matcher(line);
		matchers.add(mVarchar);
		//binary types
		//check if there is a binary field
		Pattern pBinary = Pattern.compile("(\\sbinary){1}",Pattern.CASE_INSENSITIVE);
		Matcher mBinary = pBinary.matcher(line);
		matchers.add(mBinary);
		//check if there is a varbinary field
		Pattern pVarBinary = Pattern.compile("(\\svarbinary){1}",Pattern.CASE_INSENSITIVE);
		Matcher mVarBinary = pVarBinary.matcher(line);
		matchers.add(mVarBinary);
		//check if there is a tinyblob field
		Pattern pTinyBlob = Pattern.compile("(\\stinyblob){1}",Pattern.CASE_INSENSITIVE);
		Matcher mTinyBlob = pTinyBlob.matcher(line);
		matchers.add(mTinyBlob);
		//check if there is a blob field
		Pattern pBlob = Pattern.compile("(\\sblob){1}",Pattern.CASE_INSENSITIVE);
		Matcher mBlob = pBlob.matcher(line);
		matchers.add(mBlob);
		//check if there is a mediumblob field
		Pattern pMediumBlob = Pattern.compile("(\\smediumblob){1}",Pattern.CASE_INSENSITIVE);
		Matcher mMediumBlob = pMediumBlob.matcher(line);
		matchers.add(mMediumBlob);
		//check if there is a longblob field
		Pattern pLongBlob = Pattern.compile("(\\slongblob){1}",Pattern.CASE_INSENSITIVE);
		Matcher mLongBlob = pLongBlob.matcher(line);
		matchers.add(mLongBlob);
		//check if there is a tinytext field
		Pattern pTinyText = Pattern.compile("(\\stinytext){1}",Pattern.CASE_INSENSITIVE);
		Matcher mTinyText = pTinyText.matcher(line);
		matchers.add(mTinyText);
		//check if there is a text field
		Pattern pText = Pattern.compile("(\\stext){1}",Pattern.CASE_INSENSITIVE);
		Matcher mText = pText.matcher(line);
		matchers.add(mText);
		//check if there is a mediumtext field
		Pattern pMediumText = Pattern.compile("(\\smediumtext){1}",Pattern.CASE_INSENSITIVE);
		Matcher mMediumText = pMediumText.matcher(line);
		matchers.add(mMediumText);
		//check if there is a longtext field
		Pattern pLongText = Pattern.compile("(\\slongtext){1}",Pattern.CASE_INSENSITIVE);
		Matcher mLongText = pLongText.matcher(line);
		matchers.add(mLongText);
		//check if there is an enum field
		Pattern pEnum = Pattern.compile("(\\senum){1}",Pattern.CASE_INSENSITIVE);
		Matcher mEnum = pEnum.matcher(line);
		matchers.add(mEnum);		
		//check if there is a set field
		Pattern pSet = Pattern.compile("(\\sset){1}",Pattern.CASE_INSENSITIVE);
		Matcher mSet = pSet.matcher(line);
		matchers.add(mSet);		
		//if there is a set charset then doesn't clean
		Pattern pCharset = Pattern.compile("(\\scharset){1}",Pattern.CASE_INSENSITIVE);
		pSet.matcher(line);
		patterns.add(pBit);
		patterns.add(pTinyInt);
		patterns.add(pSmallInt);
		patterns.add(pMediumInt);
		patterns.add(pInt);
		patterns.add(pInteger);
		patterns.add(pBigInt);
		patterns.add(pReal);
		patterns.add(pDouble);
		patterns.add(pFloat);
		patterns.add(pDecimal);
		patterns.add(pNumeric);
		patterns.add(pDate);
		patterns.add(pTime);
		patterns.add(pTimestamp);
		patterns.add(pDatetime);
		patterns.add(pYear);
		patterns.add(pChar);
		patterns.add(pVarchar);
		patterns.add(pBinary);
		patterns.add(pVarBinary);
		patterns.add(pTinyBlob);
		patterns.add(pBlob);
		patterns.add(pMediumBlob);
		patterns.add(pLongBlob);
		patterns.add(pTinyText);
		patterns.add(pText);
		patterns.add(pMediumText);
		patterns.add(pLongText);
		patterns.add(pEnum);
		patterns.add(pSet);
		// Any "charset" on the line makes the whole line count as kept, before the type scan runs.
		Matcher m=pCharset.matcher(line);
		if (m.find()){
			return line.length();
		}	
		for (Pattern pattern:patterns){
			m=pattern.matcher(line);
			if (m.find()){
				if (m.end()>lastIndex){
					lastIndex=m.end();
				}
			}
		}
		
		return lastIndex;
	}
	/**
	 * Returns the earliest position of "--" or "#", or -1 if neither appears or the line is empty.
	 */
	private int indexOfComment(String line){
		
		int indexComment=-1;
		if (line != null && line.length() >0) { 
			if (line.indexOf(QUERY_COMMENT)>=0){	
				indexComment=line.indexOf(QUERY_COMMENT);
			}
			if (line.indexOf(QUERY_COMMENT_2)>=0){	
				if( line.indexOf(QUERY_COMMENT_2) < indexComment && indexComment!=-1){
					indexComment=line.indexOf(QUERY_COMMENT_2);				
				}
				else if (indexComment==-1)
				{
					indexComment=line.indexOf(QUERY_COMMENT_2);		
				}
							
			}
		}
		return indexComment;
		
	}
	private boolean IsInsertStatement(String line){
		//check if is an insert statement
		Pattern patternInsert = Pattern.compile("(INSERT){1}",Pattern.CASE_INSENSITIVE);
		Matcher matcherInsert = patternInsert.matcher(line);
		if (matcherInsert.find()){
			//is an insert statement	
			return true;
		}
		return false;
		
	}	
	private boolean isCreateStatement(String line){
		Pattern patternCreate = Pattern.compile("(CREATE TABLE){1}",Pattern.CASE_INSENSITIVE);
		Matcher matcherCreate = patternCreate.matcher(line);
		if (matcherCreate.find()){
			//is a create table statement	
			return true;
		}
		return false;
	}
	/**
	 * Removes each "default ''" while "text" or "blob" appears, matched case-insensitively
	 * anywhere in the line. Offsets come from the unchanged matcher, so once one removal shortens
	 * the line, later cuts can land in the wrong place.
	 */
	private String clenBlobField(String line){
		Pattern patternText = Pattern.compile("(text){1}",Pattern.CASE_INSENSITIVE);
		Pattern patternBlob = Pattern.compile("(blob){1}",Pattern.CASE_INSENSITIVE);
		Pattern patternDefault = Pattern.compile("(default ''){1}",Pattern.CASE_INSENSITIVE);
		Matcher matcherText=patternText.matcher(line);
		Matcher matcherBlob=patternBlob.matcher(line);
		Matcher matcherDefault=patternDefault.matcher(line);
		while(matcherText.find() || matcherBlob.find()){
			if(matcherDefault.find()){
				line=line.substring(0,matcherDefault.start())+line.substring(matcherDefault.end(),line.length());		
			}
		}
		return line;
	}
	
	private String cleanExtraComment(String line){
		//clean comment before /* */
		if ((line.indexOf("/*") != -1) && (line.indexOf("*/") != -1)){
			String del=line.substring(line.indexOf("/*"),line.indexOf("*/")+2);
			line=line.replace(del,"");
		}
		return line;
	}
	private boolean checkStatementEnds(String s){
		//check if statement end or not 
		if ( (s.indexOf(';')!=-1) && (s.indexOf(';')==s.length()-1 ) ){
			return true;
		}else{
			return false;
		}
	}
}
