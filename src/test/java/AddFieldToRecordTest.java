/*
 * Tests a tool that reads MRK8 records and writes binary MARC, adding one field to each record
 * whose 001 is a key in a pipe-separated map file. Each test writes its input into a temporary
 * folder, runs the tool, and reads the output back with the shared helpers. Runs that succeed call
 * main in this JVM. Runs that should end with status 1 go to a child JVM. One test calls the
 * writer factory directly to check how a format name picks the writer and sets its flag arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.marc4j.MarcWriter;
import org.marc4j.Mrk8StreamReader;
import org.marc4j.marc.Record;

public class AddFieldToRecordTest extends ToolTestSupport
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Three bib records, u1 to u3. The map below names only u1 and u2, so u3 checks that unmapped
   * records pass through unchanged.
   */
  private static final String RECORDS = mrk(BIB, "u1", "245  00$aOne") + mrk(BIB, "u2", "245  00$aTwo")
      + mrk(BIB, "u3", "245  00$aThree");

  private File map() throws Exception
  {
    // The map text splits on the first pipe only, as "$xa|b" in the first test shows. The line
    // with no pipe still lets the run produce the output the tests assert.
    return write(tmp.newFile("map.txt"), "u1|a|b\nno pipe here\nu2|second\n");
  }

  @Test
  public void addsTheMappedFieldToMappedRecordsOnly() throws Exception
  {
    File out = tmp.newFile("out.mrc");
    // -f and -s pick the tag and subfield. The new field comes out with blank indicators.
    AddFieldToRecord.main(new String[] {"-o", out.getPath(), "-f", "590", "-s", "x",
        write(tmp.newFile("in.mrk"), RECORDS).getPath(), map().getPath()});

    List<Record> records = read(out);
    assertEquals(3, records.size());
    assertEquals(List.of("001 u1", "245 00$aOne", "590   $xa|b"), fields(records.get(0)));
    assertEquals(List.of("001 u2", "245 00$aTwo", "590   $xsecond"), fields(records.get(1)));
    assertEquals(List.of("001 u3", "245 00$aThree"), fields(records.get(2)));
  }

  @Test
  public void readsStandardInputAndWritesTheOutputFile() throws Exception
  {
    File out = tmp.newFile("out.mrc");
    InputStream stdin = System.in;
    // The input path "-" makes main read standard input. The finally block puts back the real
    // stream even if main throws, so later tests are unaffected.
    System.setIn(new ByteArrayInputStream(RECORDS.getBytes(StandardCharsets.UTF_8)));
    try
    {
      AddFieldToRecord.main(new String[] {"-o", out.getPath(), "-", map().getPath()});
    }
    finally
    {
      System.setIn(stdin);
    }
    List<Record> records = read(out);
    assertEquals(3, records.size());
    // With no -f or -s given, the added field is 988 with subfield a.
    assertEquals(List.of("001 u2", "245 00$aTwo", "988   $asecond"), fields(records.get(1)));
  }

  @Test
  public void choosesTheWriterFromTheFormatName() throws Exception
  {
    // Each "\\\\" in the Java source is two backslashes, which MRK reads as blank indicators. The
    // 988 stands in for a field the tool has already added.
    String mapped = mrk(BIB, "u1", "245  00$aOne", "988  \\\\$aa|b");
    Record record = new Mrk8StreamReader(new ByteArrayInputStream(mapped.getBytes(StandardCharsets.UTF_8))).next();

    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // A colon-separated tag list gives a text writer that prints only those tags, so 001 is left
    // out. The two boolean arrays are output flags the factory may set.
    MarcWriter tags = AddFieldToRecord.makeWriterFromConvertParm("245:988", false, false, new boolean[1], new boolean[1], 0, text);
    tags.write(record);
    tags.close();
    String lines = text.toString(StandardCharsets.UTF_8);
    assertTrue(lines, lines.contains("245 00$aOne") && lines.contains("988   $aa|b"));
    assertFalse(lines, lines.contains("001"));

    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    boolean[] mustBeUtf8 = new boolean[1];
    MarcWriter xmlWriter = AddFieldToRecord.makeWriterFromConvertParm("xml", false, false, mustBeUtf8, new boolean[1], 0, xml);
    xmlWriter.write(record);
    xmlWriter.close();
    assertTrue(xml.toString(StandardCharsets.UTF_8).contains("<marc:datafield tag=\"988\""));
    // Choosing xml sets the first flag array.
    assertTrue(mustBeUtf8[0]);

    boolean[] marc8Flag = new boolean[1];
    // Choosing MARC8 sets the second flag array instead.
    AddFieldToRecord.makeWriterFromConvertParm("MARC8", false, false, new boolean[1], marc8Flag, 0, new ByteArrayOutputStream());
    assertTrue(marc8Flag[0]);

    try
    {
      AddFieldToRecord.makeWriterFromConvertParm("nosuch", false, false, new boolean[1], new boolean[1], 0, new ByteArrayOutputStream());
      throw new AssertionError("an unknown format name was accepted");
    }
    catch (IllegalArgumentException expected)
    {
      // The error message must name the rejected format.
      assertTrue(expected.getMessage().contains("nosuch"));
    }
  }

  @Test
  public void missingMapFileEndsWithStatusOne() throws Exception
  {
    // This path is in the temporary folder but is never created.
    String missing = new File(tmp.getRoot(), "nosuch.txt").getPath();
    String result = runInChildJvm("AddFieldToRecord", write(tmp.newFile("in.mrk"), RECORDS).getPath(), missing);
    assertTrue(result, result.startsWith("exit 1: Unable to open file mapping bound-with parents and bound-with children: " + missing));
  }

  @Test
  public void unknownOptionEndsWithStatusOne() throws Exception
  {
    String result = runInChildJvm("AddFieldToRecord", "-x", "1", write(tmp.newFile("in.mrk"), RECORDS).getPath(), map().getPath());
    assertTrue(result, result.startsWith("exit 1: Unknown option: -x"));
  }
}
