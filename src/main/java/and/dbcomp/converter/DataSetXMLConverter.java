/*
 * Serializes a ResultSetModel to a UTF-8 XML data packet and loads such packets back into a model.
 * write emits a METADATA section with one FIELD per column and an empty PARAMS element. It then
 * emits a ROWDATA section with one ROW element per record, storing each non-null value as an
 * attribute named after its column. read runs a SAX parser with this object as the handler, and
 * startElement appends one record per ROW, filling columns whose names match attribute names. The
 * ds field is set by write or read and is shared by every helper.
 */
package and.dbcomp.converter;

import and.dbcomp.DataSetReader;
import and.dbcomp.DataSetWriter;
import and.dbcomp.ResultSetModel;
import and.util.xml.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataSetXMLConverter extends DefaultHandler implements DataSetWriter,DataSetReader 
{
  /**
   * Dates are written as compact year-month-day digits, and timestamps add a T, the time and the
   * milliseconds.
   */
  static SimpleDateFormat formatXMLDate = new SimpleDateFormat("yyyyMMdd");
  static SimpleDateFormat formatXMLTimeStamp = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ssSSS");
  
  private ResultSetModel ds;
  
  public void write(ResultSetModel dataSet, File file) throws IOException 
  {
    this.ds = dataSet;
    OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
    try
    {
      out.write("<?xml version=\"1.0\"" + " encoding=\"UTF-8\" standalone=\"yes\" ");
      out.write("?>\n\n");
      out.write("<DATAPACKET Version=\"2.0\">\n");
      out.write(" <METADATA>\n");
      // Any SQLException, including an unknown column type in a field description, aborts the
      // export and surfaces as IOException. The outer finally still closes the writer, leaving a
      // partial file.
      try
      {
        writeXMLFields(out);
        writeXMLParams(out);
        out.write(" </METADATA>\n");
        writeXMLRows(out);
        out.write("</DATAPACKET>");
      }
      catch(SQLException e)
      {
        e.printStackTrace();
        throw new IOException(e.getMessage());
      }
    }
    finally
    {
      out.close();
    }
  }
  
  private void writeXMLFields(Writer out) throws IOException, SQLException
  {
    out.write("  <FIELDS>\n");
    // Every column gets a FIELD entry, unlike the rows, where null values are omitted.
    for(int i=0; i<ds.getColumnCount(); i++)
      out.write(getFieldTypeAsXML(i));
    out.write("  </FIELDS>\n");
  }

  private static void writeXMLParams(Writer out) throws IOException
  {
    out.write("  <PARAMS />\n");  
  }

  private void writeXMLRows(Writer out) throws IOException, SQLException
  {
    out.write(" <ROWDATA>\n");
      
    // An empty data set still produces an empty ROWDATA element.
    if(ds.first())
      do
        writeXMLRow(out);
      while(ds.next());
      
    out.write(" </ROWDATA>\n");
  }
  
  private String getXMLColumnValue(int i) throws SQLException
  {

    ResultSetMetaData md = ds.getMetaData();
    // Model indexes are zero-based and metadata indexes one-based, hence i+1.
    switch (md.getColumnType(i+1)) 
    {
    case Types.BLOB:
    case Types.LONGVARBINARY:
      // Binary columns go through XMLCoder.base64Encode, which read reverses with base64Decode.
      return new String(XMLCoder.base64Encode(ds.getAsByte(i)));
    case Types.CHAR:
    case Types.LONGVARCHAR:
    case Types.VARCHAR:
    case Types.CLOB:
      // CLOB is handled as text here, not as binary. Text passes through XMLCoder.replaceSpecChar
      // before it is placed inside a quoted attribute.
      return XMLCoder.replaceSpecChar(ds.getAsString(i));
    case Types.DATE:
      return formatXMLDate.format(ds.getValueAt(i));
    case Types.TIMESTAMP:
      return formatXMLTimeStamp.format(ds.getValueAt(i));
    default: 
      return ds.getAsString(i);
    }
  }

  private void writeXMLRow(Writer out) throws SQLException, IOException
  {
    String s = "<ROW ";
    for(int i=0; i<ds.getColumnCount(); i++)
    {
      // Null values are left out, so on reading, that column is not set for the record.
      if(ds.getValueAt(i)!=null)
        s += ds.getColumnName(i) + "=\"" + getXMLColumnValue(i) + "\" ";
    }
    s += "/>\n";
      
    out.write(s);    
  }

  private String getFieldTypeAsXML(int i) throws SQLException
  {
    String res = "   <FIELD attrname=\""+ds.getColumnName(i)+"\" fieldtype=\"";
    ResultSetMetaData md = ds.getMetaData();
    switch (md.getColumnType(i+1)) 
    {
    case Types.BLOB:
    case Types.LONGVARBINARY:
      res += "bin.hex\" SUBTYPE=\"binary\" WIDTH=\"8\"";
      break;
    case Types.CLOB:
    case Types.LONGVARCHAR:
      res += "bin.hex\" SUBTYPE=\"text\" WIDTH=\"8\"";
      break;
    case Types.CHAR:
    case Types.VARCHAR:
      res += "string\" WIDTH=\""+md.getPrecision(i+1)+"\"";
      break;
    case Types.DATE:
      res += "date\"";
      break;
    case Types.TIME:
      res += "time\"";
      break;
    case Types.TIMESTAMP:
      res += "dateTime\"";
      break;
    case Types.DECIMAL:
    case Types.NUMERIC:
      // Width is precision minus one. For example, a NUMERIC with precision 10 and scale 2 gives
      // DECIMALS="2" WIDTH="9".
      res += "fixed\" DECIMALS=\""+md.getScale(i+1)+"\" WIDTH=\""+(md.getPrecision(i+1)-1)+"\"";
      break;
    case Types.DOUBLE:
    case Types.FLOAT:
    case Types.REAL:
      // The precision is appended to r, so precision 15 gives fieldtype "r15".
      res += "r"+md.getPrecision(i+1)+"\"";
      break;
    case Types.BIGINT:
      res += "fixed\" DECIMALS=\"0\" WIDTH=\"18\""; 
      break;
    case Types.INTEGER:
      res += "i4\"";
      break;
    case Types.SMALLINT:
    case Types.TINYINT:
      res += "i2\"";
      break;
    default: 
      // Types not listed above, such as BOOLEAN or BINARY, abort the whole write.
      throw new SQLException("Unknow type field - "+ds.getColumnName(i));
    }
    
    if(md.isReadOnly(i+1))
      res += " readonly=\"true\""; 
    
    // required is set only when the driver reports columnNoNulls, so columnNullableUnknown does
    // not count.
    if(md.isNullable(i+1) == ResultSetMetaData.columnNoNulls)
      res += " required=\"true\"";
    
    res += ">\n";
    
    // A non-empty schema name becomes an ORIGIN PARAM inside the FIELD; otherwise the FIELD has no
    // child elements.
    String s = md.getSchemaName(i+1);
    if(s!=null && s.length()!=0)
      res += "    <PARAM Name=\"ORIGIN\" Value=\""+s+"\" Roundtrip=\"true\" />\n";
    
    res += "   </FIELD>\n";  
    
    return  res;
    
  }

  public void read(ResultSetModel dataSet, File file) throws IOException
  {
    ds = dataSet;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    InputStream in = new FileInputStream(file);
    try
    {
      // External general and parameter entities and external DTD loading are turned off before the
      // parser is built. An unsupported feature raises a ParserConfigurationException or
      // SAXException, which ends up as an IOException.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser saxParser = factory.newSAXParser();
      // Parsing calls back into startElement on this object, which relies on ds having been set
      // above.
      saxParser.parse(in, this);
    }
    catch(ParserConfigurationException e)
    {
      e.printStackTrace();
      throw new IOException(e.getMessage());
    }
    catch(SAXException e)
    {
      e.printStackTrace();
      throw new IOException(e.getMessage());
    }
    finally
    {
      in.close();
    }
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    // Elements other than ROW, including METADATA, are ignored, so the model's columns must
    // already exist before reading.
    if (qName.equals("ROW"))
    {
      try
      {
        ds.append();
        String fieldName;
        int fieldIndex;
        for (int i = 0; i < attributes.getLength(); i++)
        {
          fieldName = attributes.getQName(i);
          if (fieldName.length() == 0)
            fieldName = attributes.getLocalName(i);
          fieldIndex = ds.findField(fieldName);
          // findField results of zero or below are skipped, so attributes with no matching column
          // are ignored. The positive index is used as-is for the metadata lookup and minus one
          // for setValueAt.
          if (fieldIndex > 0) 
          {
            // Only BLOB and LONGVARBINARY values, which the writer base64 encodes, are decoded;
            // every other value, dates included, is stored as the raw attribute string.
            if(ds.getMetaData().getColumnType(fieldIndex) == Types.BLOB
                || ds.getMetaData().getColumnType(fieldIndex) == Types.LONGVARBINARY) 
            {
              String s = attributes.getValue(i);
              byte [] bytes;
              try
              {
                bytes = XMLCoder.base64Decode(s.getBytes());
              }
              catch(Exception e)
              {
                throw new SAXException(e);
              }
              ds.setValueAt(bytes, fieldIndex-1);
            }
            else
              ds.setValueAt(attributes.getValue(i), fieldIndex-1);
          }
        }
        
        // If no attribute changed the new record, it is cancelled, so an empty ROW adds nothing.
        if(ds.getRowState() == ResultSetModel.ROW_INSERT_UNMODIFY)
          ds.cancel();
      }
      catch(SQLException e)
      {
        // On an SQL error, the partly filled record is cancelled before the error leaves the
        // parser, and read then reports it as IOException.
        ds.cancel();
        throw new SAXException(e);
      }
    }
  }
}
