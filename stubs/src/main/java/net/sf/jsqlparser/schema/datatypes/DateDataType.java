/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.schema.datatypes;

/** A date or time type (date, datetime, timestamp, time, year). */
public class DateDataType extends DataType {
}
