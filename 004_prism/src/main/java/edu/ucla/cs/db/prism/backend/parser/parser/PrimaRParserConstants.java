/*
 * Gives each token kind of the script language a fixed integer, and keeps in tokenImage a
 * printable form of each kind at the index equal to that integer, so the lexer, the parser and
 * error messages share one numbering. The named constants and the array must stay aligned:
 * inserting a token means shifting both together, or every later image would describe the wrong
 * kind.
 */
package edu.ucla.cs.db.prism.backend.parser.parser;

public interface PrimaRParserConstants {

  /**
   * Kind 0 marks end of input. Kinds 1 to 6 have images in the table below but no named constant
   * here; 1 to 4 are the space, tab, carriage return and newline characters.
   */
  int EOF = 0;
  int V = 7;
  int SCHEMA = 8;
  int VERSIONSTARTTIME = 9;
  int SMO = 10;
  int QUERY = 11;
  int COMPUTE = 12;
  int PRINT = 13;
  int TRANSLATE = 14;
  int SELECT = 15;
  int FROM = 16;
  int WHERE = 17;
  int TO = 18;
  int TODO = 19;
  int TABLE = 20;
  int COLUMN = 21;
  int CREATE = 22;
  int DROP = 23;
  int RENAME = 24;
  int IN = 25;
  int COPY = 26;
  int PARTITION = 27;
  int MERGE = 28;
  int ADD = 29;
  int JOIN = 30;
  int DECOMPOSE = 31;
  int INTO = 32;
  int WITH = 33;
  int AND = 34;
  int OR = 35;
  int UNION = 36;
  int SOME = 37;
  int ALL = 38;
  int MAX = 39;
  int MIN = 40;
  int SUM = 41;
  int PROD = 42;
  int CONCAT = 43;
  int NULL = 44;
  int AS = 45;
  int PRIMARY = 46;
  int FOREIGN = 47;
  int VALUE = 48;
  int CONSTRAINT = 49;
  int KEY = 50;
  int ALTER = 51;
  int CHECK = 52;
  int ENFORCE = 53;
  int DECLARE = 54;
  int REFERENCES = 55;
  int XQUERY = 56;
  int FOR = 57;
  int RETURN = 58;
  int DOCUMENT = 59;
  /**
   * The word operators EQ to GE are different kinds from the symbol operators EQUAL to NOLESS
   * below, so a check for equality by kind has to cover both EQ (60) and EQUAL (67).
   */
  int EQ = 60;
  int NE = 61;
  int LT = 62;
  int GT = 63;
  int LE = 64;
  int GE = 65;
  int NOP = 66;
  int EQUAL = 67;
  int NOTEQ = 68;
  int LESS = 69;
  int GREAT = 70;
  int NOMORE = 71;
  int NOLESS = 72;
  int PLUS = 73;
  int MINUS = 74;
  int STAR = 75;
  int DIV = 76;
  int MOD = 77;
  int COMMA = 78;
  int LPAREN = 79;
  int RPAREN = 80;
  int DOT = 81;
  int LBRACE = 82;
  int RBRACE = 83;
  /**
   * From this kind on, the images are written in angle brackets, which marks kinds whose text
   * varies from token to token rather than being one fixed literal.
   */
  int FLOAT_VALUE = 84;
  int INTEGER_VALUE = 85;
  int STRING_VALUE = 86;
  int LCASE = 87;
  int UCASE = 88;
  int DIGIT = 89;
  int ID = 90;
  int CHAR_VALUE = 91;
  int MID = 92;

  /**
   * The number of a lexer state, not a token kind. It shares the value 0 with EOF, but the two are
   * unrelated and should not be compared with each other.
   */
  int DEFAULT = 0;

  /**
   * Indexed by kind: tokenImage[SELECT] is tokenImage[15], which holds the text "SELECT" with its
   * quotes kept so it can go straight into a message. The last four entries, kinds 93 to 96 for ;,
   * :=, [ and ], have no named constant, so code can reach them only by number.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\n\"",
    "<token of kind 5>",
    "<token of kind 6>",
    "\"V\"",
    "\"SCHEMA\"",
    "\"VERSIONSTARTTIME\"",
    "\"SMO\"",
    "\"QUERY\"",
    "\"COMPUTE\"",
    "\"PRINT\"",
    "\"TRANSLATE\"",
    "\"SELECT\"",
    "\"FROM\"",
    "\"WHERE\"",
    "\"TO\"",
    "\"TODO\"",
    "\"TABLE\"",
    "\"COLUMN\"",
    "\"CREATE\"",
    "\"DROP\"",
    "\"RENAME\"",
    "\"IN\"",
    "\"COPY\"",
    "\"PARTITION\"",
    "\"MERGE\"",
    "\"ADD\"",
    "\"JOIN\"",
    "\"DECOMPOSE\"",
    "\"INTO\"",
    "\"WITH\"",
    "\"AND\"",
    "\"OR\"",
    "\"UNION\"",
    "\"SOME\"",
    "\"ALL\"",
    "\"MAX\"",
    "\"MIN\"",
    "\"SUM\"",
    "\"PROD\"",
    "\"CONCAT\"",
    "\"NULL\"",
    "\"AS\"",
    "\"PRIMARY\"",
    "\"FOREIGN\"",
    "\"VALUE\"",
    "\"CONSTRAINT\"",
    "\"KEY\"",
    "\"ALTER\"",
    "\"CHECK\"",
    "\"ENFORCE\"",
    "\"DECLARE\"",
    "\"REFERENCES\"",
    "\"XQUERY\"",
    "\"FOR\"",
    "\"RETURN\"",
    "\"DOCUMENT\"",
    "\"EQ\"",
    "\"NE\"",
    "\"LT\"",
    "\"GT\"",
    "\"LE\"",
    "\"GE\"",
    "\"NOP\"",
    "\"=\"",
    "\"!=\"",
    "\"<\"",
    "\">\"",
    "\"<=\"",
    "\">=\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"%\"",
    "\",\"",
    "\"(\"",
    "\")\"",
    "\".\"",
    "\"{\"",
    "\"}\"",
    "<FLOAT_VALUE>",
    "<INTEGER_VALUE>",
    "<STRING_VALUE>",
    "<LCASE>",
    "<UCASE>",
    "<DIGIT>",
    "<ID>",
    "<CHAR_VALUE>",
    "<MID>",
    "\";\"",
    "\":=\"",
    "\"[\"",
    "\"]\"",
  };

}
