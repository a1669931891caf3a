/*
 * Exports a ResultSetModel as a text file of SQL insert statements, one per record. write builds
 * the column list once, then walks the records from first to last and pairs that list with a
 * values clause. Both clauses use the same column filter, so they hold the same columns in the
 * same order. Each statement ends with the terminator character and line delimiter, whose getters
 * supply defaults when unset.
 */
package and.dbcomp.converter;

import and.dbcomp.DataSetWriter;
import and.dbcomp.ResultSetModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;

public class DataSetSQLConverter implements DataSetWriter 
{
  static SimpleDateFormat formatSQLDate = new SimpleDateFormat("MM/dd/yyyy");
  static SimpleDateFormat formatSQLTimeStamp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
  
  private ResultSetModel ds;
  private String charName;
  private String tblName;
  private char term;

  private String lineDelimiter;
  
  public DataSetSQLConverter(String aCharName, String aTblName, char aTerm, String aLineDelimiter)
  {
    this.charName = aCharName;
    this.tblName = aTblName;
    this.term = aTerm;
    this.lineDelimiter = aLineDelimiter;
  }
  
  /**
   * Example output line: for table T with writable INTEGER ID=1 and VARCHAR NAME=it's, this writes
   * "insert into T(ID,NAME) values(1,'it''s') ^" followed by the delimiter. The space before the
   * terminator comes from the ") " appended by the values builder.
   */
  public void write(ResultSetModel dataSet, File file) throws IOException 
  {
    this.ds = dataSet;
    OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), Charset.forName(getCharName()));
    try
    {
      String insCol = getSQLColumnInsert(getTblName());
      String endLine = getTerm()+getLineDelimiter();
      // An empty data set leaves the file created but empty. SQL errors are printed and rethrown
      // as IOException, and the finally block closes the writer either way.
      if(ds.first())
        do
        {
          String insColValue = getSQLColumnValues();
          out.write(insCol);
          out.write(insColValue);
          out.write(endLine);
        }
        while(ds.next());
    }
    catch(SQLException e)
    {
      e.printStackTrace();
      throw new IOException(e.getMessage());
    }
    finally
    {
      out.close();
    }
  }
  
  /**
   * Takes a zero-based model index, while the metadata call is one-based, hence i+1. A column is
   * kept only if the model marks it writable and it is not BLOB, CLOB or LONGVARBINARY.
   */
  private boolean canWriteColToSQL(int i) throws SQLException
  {
    int columnType = ds.getMetaData().getColumnType(i+1);
    return  
      ds.isWritableColumn(i) && 
      columnType!=Types.BLOB && 
      columnType!=Types.CLOB &&
      columnType!=Types.LONGVARBINARY;
  }
  
  private String getSQLColumnInsert(String tableName) throws SQLException
  {
    StringBuffer s = new StringBuffer("insert into ");
    s.append(tableName);
    s.append('(');
    for(int i=0; i<ds.getColumnCount(); i++)
    {
      if(canWriteColToSQL(i))
      {
        s.append(ds.getColumnName(i));
        s.append(',');
      }
    }
    // Drops the trailing comma left after the last kept column.
    s.deleteCharAt(s.length()-1);
    s.append(") ");
    return s.toString();
  }
  
  private String getSQLColumnValue(int i) throws SQLException
  {
    // Null values are emitted as the bare NULL keyword, without quotes.
    if(ds.getValueAt(i)==null)
      return "NULL";
    
    ResultSetMetaData md = ds.getMetaData();
    switch (md.getColumnType(i+1)) 
    {
    case Types.BLOB:
    case Types.CLOB:
    case Types.LONGVARBINARY:
      return "'" + convertQuotas(ds.getAsString(i)) + "'";
    case Types.CHAR:
    case Types.LONGVARCHAR:
    case Types.VARCHAR:
      return "'" + convertQuotas(ds.getAsString(i)) + "'";
    case Types.DATE:
      // Dates and timestamps are written as quoted text using the month/day/year patterns of the
      // static formatters.
      return "'" + formatSQLDate.format(ds.getValueAt(i)) + "'";
    case Types.TIMESTAMP:
      return "'" + formatSQLTimeStamp.format(ds.getValueAt(i)) + "'";
    default: 
      // Numbers and other unlisted types use the model's string form, unquoted.
      return ds.getAsString(i);
    }
  }
  
  // Doubles every single quote so the value can be used inside an SQL string literal.
  private static String convertQuotas(String value)
  {
    int i = value.indexOf('\'');
    if(i>=0)
    {
      StringBuffer buf = new StringBuffer(value);
      while(i>=0)
      {
        buf.insert(i, '\'');
        // Searching from i+2 skips both the original quote and the inserted one. For example,
        // "it's" has a quote at 2 and becomes "it''s", and the next search starts at 4 and finds
        // none.
        i = buf.indexOf("'", i+2);
      }
      return buf.toString();
    }
    return value;
  }
  
  private String getSQLColumnValues() throws SQLException
  {
    StringBuffer s = new StringBuffer("values(");
    for(int i=0; i<ds.getColumnCount(); i++)
    {
      if(canWriteColToSQL(i))
      {
        s.append(getSQLColumnValue(i));
        s.append(',');
      }
    }
    s.deleteCharAt(s.length()-1);
    s.append(") ");
    return s.toString();
  }

  public void setCharName(String charName)
  {
    this.charName = charName;
  }

  public String getCharName()
  {
    return charName;
  }
  
  public void setTblName(String tblName)
  {
    this.tblName = tblName;
  }
  
  public String getTblName()
  {
    return tblName;
  }
  
  public void setTerm(char term)
  {
    this.term = term;
  }
  
  public char getTerm()
  {
    // A zero char counts as unset, so the terminator defaults to '^'.
    if(term==0)
      return '^';
    else
      return term;
  }

  public void setLineDelimiter(String lineDelimiter)
  {
    this.lineDelimiter = lineDelimiter;
  }

  public String getLineDelimiter()
  {
    // An unset delimiter defaults to a single newline.
    if(lineDelimiter==null)
      return "\n";
    else
      return lineDelimiter;
  }
}
