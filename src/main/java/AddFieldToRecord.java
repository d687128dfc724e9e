/*
 * Reads a stream of MARC records, adds one new data field to each record whose control number
 * appears in a pipe-delimited lookup file, and writes every record back out in the format named by
 * -c. main loads the whole lookup file into a map, then streams records one at a time: each is
 * looked up, patched through addDataField when matched, and passed to the writer that
 * makeWriterFromConvertParm built before reading began. The output stream is flushed before the
 * writer is closed.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.marc4j.MarcJsonWriter;
import org.marc4j.MarcReader;
import org.marc4j.MarcReaderConfig;
import org.marc4j.MarcReaderFactory;
import org.marc4j.MarcSplitStreamWriter;
import org.marc4j.MarcStreamWriter;
import org.marc4j.MarcTxtWriter;
import org.marc4j.MarcWriter;
import org.marc4j.MarcXmlWriter;
import org.marc4j.Mrk8StreamWriter;
import org.marc4j.converter.impl.UnicodeToAnsel;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;
import org.marc4j.marc.impl.DataFieldImpl;
import org.marc4j.marc.impl.SubfieldImpl;

public class AddFieldToRecord
{
  public static void main(String[] args)
  {
    int argoffset = 0;
    String convert = "utf8";
    String fieldTag = "988";
    String subfieldTag = "a";
    String outputFileName = null;
    // Options are read until the first argument that does not start with a dash, or is a lone
    // dash. Each flag matches by prefix and takes the next argument as its value, and one pass
    // tests every flag in turn, so "-c xml -o out.mrc" can be consumed in a single pass.
    while (args[argoffset].startsWith("-") && !args[argoffset].equals("-"))
    {
      int optionStart = argoffset;
      if (args[argoffset].startsWith("-c"))
      {
        convert = args[argoffset + 1];
        argoffset += 2;
      }
      if (args[argoffset].startsWith("-o"))
      {
        outputFileName = args[argoffset + 1];
        argoffset += 2;
      }
      if (args[argoffset].startsWith("-f"))
      {
        fieldTag = args[argoffset + 1];
        argoffset += 2;
      }
      if (args[argoffset].startsWith("-s"))
      {
        subfieldTag = args[argoffset + 1];
        argoffset += 2;
      }
      // No flag consumed anything on this pass, so the argument is unrecognised; exiting also
      // keeps the loop from repeating on it.
      if (argoffset == optionStart)
      {
        System.err.println("Unknown option: " + args[argoffset]);
        System.exit(1);
      }
    }

    String childRecFile = args[argoffset];
    String mapFile = args[argoffset+1];

    MarcReaderConfig childConfig = new MarcReaderConfig().setToUtf8(true).setPermissiveReader(true);

    OutputStream out = null;
    if (outputFileName != null) {try {out = new FileOutputStream(outputFileName);} catch (FileNotFoundException e) {e.printStackTrace(); System.exit(1);}}
    else
    {
      out = System.out;
    }
    // The two one-element flag arrays are discarded, and a size limit of 0 always selects an
    // unsplit writer for binary output.
    MarcWriter writer = makeWriterFromConvertParm(convert, false, false, new boolean[1], new boolean[1], 0, out);

    BufferedReader mapReader = null;
    try
    {
      mapReader = new BufferedReader(new InputStreamReader(new FileInputStream(mapFile)));
    }
    catch (FileNotFoundException e2)
    {
      System.err.println("Unable to open file mapping bound-with parents and bound-with children: " + mapFile);
      System.exit(1);
    }
    Map<String, String> valueLookupMap = new LinkedHashMap<String, String>();
    try
    {
      String line;
      while ((line = mapReader.readLine()) != null)
      {
        // Splitting on the first pipe only means "u123|Shelf A|2" gives key "u123" and value
        // "Shelf A|2". Lines without a pipe are skipped, and a repeated key keeps the value from
        // its last line.
        String[] parts = line.split("[|]", 2);
        if (parts.length == 2) valueLookupMap.put(parts[0], parts[1]);
      }
    }
    catch (IOException e1)
    {
      System.err.println("Problem encountered while reading file mapping bound-with parents and bound-with children: " + mapFile);
      System.exit(1);
    }

    MarcReader childReader = null;
    try
    {
      // A lone dash, even with surrounding spaces, reads standard input; the name is replaced so
      // error messages show "stdin".
      if (childRecFile.trim().equals("-"))
      {
        childRecFile = "stdin";
        childReader = MarcReaderFactory.makeReader (childConfig, System.in);
      }
      else
      {
        try
        {
          childReader = MarcReaderFactory.makeReader(childConfig, new FileInputStream(childRecFile));
        }
        catch (FileNotFoundException e)
        {
          System.err.println("Unable to open file of records to patch: " + childRecFile);
          System.exit(1);
        }
      }
    }
    catch (IOException e)
    {
      System.err.println("Unable to open file of records to patch: " + childRecFile);
      System.exit(1);
    }
    Record childRecord = null;
    while (childReader.hasNext())
    {
      childRecord = childReader.next();
      String childId = childRecord.getControlNumber();
      // Only an exact control-number match gains a field, but every record is written, in input
      // order.
      if (valueLookupMap.containsKey(childId))
      {
        String lookupValue = valueLookupMap.get(childId);
        if (lookupValue != null)
        {
          addDataField(childRecord, fieldTag, subfieldTag, lookupValue);
        }
      }
      writer.write(childRecord);
    }
    try {out.flush();} catch (IOException e) {}
    writer.close();
  } 

  /**
   * Appends a field with the given tag, blank indicators and one subfield holding the value. Only
   * the first character of subfieldTag is used, so "ab" gives code 'a', and an empty tag throws
   * StringIndexOutOfBoundsException.
   */
  private static void addDataField (Record childRecord, String fieldTag, String subfieldTag, String fieldValue)
  {
    DataField result   = new DataFieldImpl(fieldTag, ' ', ' ');
    result.addSubfield(new SubfieldImpl(subfieldTag.charAt(0), fieldValue));
    childRecord.addVariableField(result);
  }

  /**
   * Picks a writer on out from the format name, compared case-insensitively. mustBeUtf8[0] is set
   * for the XML, JSON, UTF-8 and MRK8 writers and marc8Flag[0] for MARC-8; pretty and normalize
   * affect only XML and JSON. An unknown name throws IllegalArgumentException, which main does not
   * catch.
   */
  protected static MarcWriter makeWriterFromConvertParm(String convert, boolean pretty, boolean normalize,
                                                        boolean[] mustBeUtf8, boolean[] marc8Flag, int truncateAt, OutputStream out)
  {
      MarcWriter writer;

      if (convert.equalsIgnoreCase("text") || convert.equalsIgnoreCase("ASCII"))
        writer = new MarcTxtWriter(out);
      else if (convert.equalsIgnoreCase("errors"))
        writer = new MarcTxtWriter(out, "001;err");
      else if (convert.matches("([0-9][0-9][0-9]|err)(:([0-9][0-9][0-9]|err))*"))
        writer = new MarcTxtWriter(out, convert);
      else if (convert.equalsIgnoreCase("XML") || convert.equalsIgnoreCase("MARCXML"))
      {
        mustBeUtf8[0] = true;
        MarcXmlWriter xmlwriter = new MarcXmlWriter(out, "UTF8");
        if (pretty)
          xmlwriter.setIndent(true);
        if (normalize)
          xmlwriter.setUnicodeNormalization(true);
        writer = xmlwriter;
      }
      else if (convert.equalsIgnoreCase("MARC_IN_JSON") || convert.equalsIgnoreCase("json"))
      {
         mustBeUtf8[0] = true;
         MarcJsonWriter jsonwriter = new MarcJsonWriter(out, MarcJsonWriter.MARC_IN_JSON);
         if (pretty)
           jsonwriter.setIndent(true);
         if (normalize)
           jsonwriter.setUnicodeNormalization(true);
         writer = jsonwriter;
      }
      else if (convert.equalsIgnoreCase("MARC_JSON") || convert.equalsIgnoreCase("json2"))
      {
         mustBeUtf8[0] = true;
         MarcJsonWriter jsonwriter = new MarcJsonWriter(out, MarcJsonWriter.MARC_JSON);
         if (pretty)
           jsonwriter.setIndent(true);
         if (normalize)
           jsonwriter.setUnicodeNormalization(true);
         writer = jsonwriter;
      }
      else if (convert.equalsIgnoreCase("UTF8") || convert.equalsIgnoreCase("UTF-8"))
      {
        mustBeUtf8[0] = true;
        // With a limit of 0, records too large for a normal directory entry are still written
        // whole; any other value selects the split writer.
        if (truncateAt == 0)
        {
          writer = new MarcStreamWriter(out, "UTF8", true);
          ((MarcStreamWriter) writer).setAllowOversizeEntry(true);
        }
        else
        {
          writer = new MarcSplitStreamWriter(out, truncateAt, "UTF8");
        }
      }
      else if (convert.equalsIgnoreCase("MARC8") || convert.equalsIgnoreCase("MARC8NCR") || convert.equalsIgnoreCase("NCR"))
      {
        if (truncateAt == 0)
        {
          writer = new MarcStreamWriter(out, "ISO8859_1", true);
          ((MarcStreamWriter) writer).setAllowOversizeEntry(true);
        }
        else
        {
          writer = new MarcSplitStreamWriter(out, truncateAt, "ISO8859_1");
        }
        ((MarcStreamWriter) writer).setConverter(new UnicodeToAnsel(convert.toUpperCase().contains("NCR")));
        marc8Flag[0] = true;
      }
      else if (convert.equalsIgnoreCase("MRK8"))
      {
        mustBeUtf8[0] = true;
        writer = new Mrk8StreamWriter(out);
      }
      else
      {
        throw new IllegalArgumentException ("Error : Unknown output format: "+ convert);
      }
      return writer;
  }
}
