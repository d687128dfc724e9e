/*
 * Copies item data from bound-with parent records into their child records: a child whose control
 * number is in a pipe-delimited map receives a copy of every 999 item field on the mapped parent
 * that carries the mapped barcode, each marked with subfield 9 BOUNDWITH. main first loads every
 * parent record and the whole map into memory, then streams the child records with one record of
 * look-ahead, patches the chosen ones through addParentField and cloneDataField, and writes every
 * child record. The writer comes from makeWriterFromConvertParm using the -c and -s options.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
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
import org.marc4j.marc.Subfield;
import org.marc4j.marc.VariableField;
import org.marc4j.marc.impl.DataFieldImpl;
import org.marc4j.marc.impl.SubfieldImpl;

public class AddItemToBoundWithChild
{
  public static void main(String[] args)
  {
    int argoffset = 0;
    String convert = "utf8";
    String outputFileName = null;
    int splitAt = 0;
    // Parsing stops at the first argument without a leading dash, or at a lone dash; each flag
    // matches by prefix, takes the following argument as its value, and several can be consumed in
    // one pass.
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
      if (args[argoffset].startsWith("-s"))
      {
          // Size limit handed to the split writer; 0 means no splitting
        try
        {
          splitAt = Integer.parseInt(args[argoffset + 1]);
        }
        catch (NumberFormatException nfe)
        {
          // A non-numeric size quietly turns splitting off instead of aborting the run.
          splitAt = 0;
        }
        argoffset += 2;
      }
      // Nothing was consumed on this pass, so the flag is unknown; exiting also prevents an
      // endless loop on it.
      if (argoffset == optionStart)
      {
        System.err.println("Unknown option: " + args[argoffset]);
        System.exit(1);
      }
    }

    // Three positional arguments follow: child records ("-" for standard input), parent records,
    // then the map file.
    String childRecFile = args[argoffset];
    String parentRecFile = args[argoffset+1];
    String mapFile = args[argoffset+2];

    // The parent reader combines 999 fields across consecutive records, so the barcode search can
    // see all of a parent's item fields.
    MarcReaderConfig parentConfig = new MarcReaderConfig().setToUtf8(true).setPermissiveReader(true).setCombineConsecutiveRecordsFields("999");
    MarcReaderConfig childConfig  = new MarcReaderConfig().setToUtf8(true).setPermissiveReader(true);

    OutputStream out = null;
    if (outputFileName != null) {try {out = new FileOutputStream(outputFileName);} catch (FileNotFoundException e) {e.printStackTrace(); System.exit(1);}}
    else
    {
      out = System.out;
    }
    MarcWriter writer = makeWriterFromConvertParm(convert, false, false, new boolean[1], new boolean[1], splitAt, out);

    MarcReader parentReader = null;
    try
    {
      parentReader = MarcReaderFactory.makeReader (parentConfig, new FileInputStream(parentRecFile));
    }
    catch (FileNotFoundException e3)
    {
      System.err.println("Unable to open file of bound-with parents: " + parentRecFile);
      System.exit(1);
    }
    catch (IOException e)
    {
      System.err.println("Unable to read file of bound-with parents: " + parentRecFile);
      System.exit(1);
    }
    // Parents are keyed by control number; a later record with the same number replaces the
    // earlier one.
    Map<String, Record> parentRecordMap = new LinkedHashMap<String, Record>();
    while (parentReader.hasNext())
    {
      Record parentRecord = parentReader.next();
      parentRecordMap.put(parentRecord.getControlNumber(), parentRecord);
    }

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
    Map<String, String> parentChildMap = new LinkedHashMap<String, String>();
    try
    {
      String line;
      while ((line = mapReader.readLine()) != null)
      {
        // Each line is parent|barcode|child. Both ids gain a "u" prefix and only the parent id is
        // trimmed, so "123 |39015|456" maps key "u456" to "u123:39015". Lines with fewer than
        // three fields are skipped, and a repeated child id keeps its last line.
        String[] parts = line.split("[|]", 3);
        if (parts.length == 3) parentChildMap.put("u"+parts[2], "u"+parts[0].trim()+":"+parts[1]);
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
    // nextRecord holds the record after the current one, so each record can be judged against its
    // successor; at the end of input nextId becomes "XXX".
    Record childRecord = null;
    Record nextRecord = null;
    while (nextRecord != null || childReader.hasNext())
    {
      childRecord = (nextRecord == null ? childReader.next() : nextRecord);  // nextRecord except for first iteration
      nextRecord = (childReader.hasNext() ? childReader.next() : null);
      String childId = childRecord.getControlNumber();
      String nextId = nextRecord != null ? nextRecord.getControlNumber() : "XXX";
      // Leader type codes u, v, x and y mark holdings records.
      boolean childIsHoldings = "uvxy".indexOf(childRecord.getLeader().getTypeOfRecord()) != -1;
      boolean nextIsHoldings = nextRecord != null ? "uvxy".indexOf(nextRecord.getLeader().getTypeOfRecord()) != -1 : false;
      // A mapped, non-holdings child is patched only when it ends its run of same-id records or is
      // followed by holdings. For bib A, bib B and holdings C, all with id u456: A is skipped
      // because B follows with the same id, B is patched because C is holdings, and C is skipped
      // as holdings.
      if (parentChildMap.containsKey(childId) && !childIsHoldings && (!childId.equals(nextId) || nextIsHoldings))
      {
        String parentInfo = parentChildMap.get(childId);
        // parts[0] is the prefixed parent id and parts[1] the barcode; a parent missing from the
        // loaded file leaves the child unchanged.
        String[] parts = parentInfo.split(":");
        String parentId = parts[0];
        if (parentRecordMap.containsKey(parentId))
        {
          addParentField(childRecord, parentRecordMap.get(parentId), parts[1]);
        }
      }
      // Every child record is written, patched or not, in input order.
      writer.write(childRecord);
    }
    // Errors from the final flush are ignored; closing the writer afterwards ends the output.
    try {out.flush();} catch (IOException e) {}
    writer.close();
  } 

  /**
   * Scans the parent's 999 fields for any whose subfield i, trimmed, equals the barcode, and adds
   * a marked copy of each to the child. All matches are added, with a warning printed from the
   * second match on; when nothing matches, a warning and the parent's text are printed instead.
   */
  private static void addParentField(Record childRecord, Record parentRecord, String barcode)
  {
    List<VariableField> itemfields = parentRecord.getVariableFields("999");
    boolean found = false;
    for (VariableField vf : itemfields)
    {
      DataField  df = (DataField) vf;
      if (df.getSubfield('i') != null && df.getSubfield('i').getData().trim().equals(barcode))
      {
        if (found)
        {
          System.err.print("Warning multiple matches on Barcode " + barcode);
          System.err.print(parentRecord.toString());
        }
        // Add a copy so the parent's own 999 field is left unchanged
        DataField  dfClone = cloneDataField(df);
        dfClone.addSubfield(new SubfieldImpl('9', "BOUNDWITH"));
        childRecord.addVariableField(dfClone);
        found = true;
      }
    }
    if (!found)
    {
      System.err.print("Warning No matches on Barcode " + barcode);
      System.err.print(parentRecord.toString());
    }
  }

  /**
   * Builds a new field with df's tag and indicators, then adds df's Subfield instances to it in
   * their original order.
   */
  private static DataField cloneDataField(DataField df)
  {
    DataField result   = new DataFieldImpl(df.getTag(), df.getIndicator1(), df.getIndicator2());
    for (Subfield sf : df.getSubfields())
    {
      result.addSubfield(sf);
    }
    return result;
  }

  /**
   * Returns a writer on out for the format name, matched case-insensitively. The one-element
   * arrays report whether UTF-8 or MARC-8 output was chosen; pretty and normalize affect only XML
   * and JSON. Unknown names throw IllegalArgumentException, which main does not catch.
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
        // With truncateAt 0 each record is written whole and oversize entries are allowed; a
        // positive value from -s selects MarcSplitStreamWriter with that limit and tag 999.
        if (truncateAt == 0)
        {
          writer = new MarcStreamWriter(out, "UTF8", true);
          ((MarcStreamWriter) writer).setAllowOversizeEntry(true);
        }
        else
        {
          writer = new MarcSplitStreamWriter(out, "UTF8", truncateAt, "999");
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
          writer = new MarcSplitStreamWriter(out, "ISO8859_1", truncateAt, "999");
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
