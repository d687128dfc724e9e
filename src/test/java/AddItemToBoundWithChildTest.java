/*
 * Tests a tool that copies items (999 fields) of bound-with parents into mapped child records,
 * marking each copy with $9BOUNDWITH. A map line such as "12|B1|34" links parent u12's item with
 * barcode B1 to child u34. Each test writes children, parents and map into fresh temporary files.
 * It then runs main, either in this JVM or in a child JVM, and reads back out.mrc. The tests cover
 * repeated and unmapped children, bibs sharing an id, parents spread over records, splitting by
 * size, and error exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.marc4j.marc.Record;

public class AddItemToBoundWithChildTest extends ToolTestSupport
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The first item has no barcode (subfield i), and matches no map line. */
  private static final String PARENT = mrk(BIB, "u12", "245  00$aParent", "999  \\\\$aOn order",
      "999  \\\\$aQA76 .B1$iB1", "999  \\\\$aQA76 .B2$iB2");

  /** The tool's arguments: the options given, -o, then the children, parents and map files. */
  private String[] args(String children, String parents, String map, String... options) throws Exception
  {
    // Options go before -o and the file paths.
    List<String> args = new ArrayList<String>(List.of(options));
    // Each call creates new uniquely named input files, so one test can build arguments more than
    // once. The output path is fixed, though, so each run overwrites the last one's out.mrc.
    args.addAll(List.of("-o", new File(tmp.getRoot(), "out.mrc").getPath(),
        write(tmp.newFile(), children).getPath(), write(tmp.newFile(), parents).getPath(), write(tmp.newFile(), map).getPath()));
    return args.toArray(new String[0]);
  }

  private List<Record> run(String children, String parents, String map) throws Exception
  {
    AddItemToBoundWithChild.main(args(children, parents, map));
    return read(new File(tmp.getRoot(), "out.mrc"));
  }

  @Test
  public void mappedChildrenGainACopyOfTheirItem() throws Exception
  {
    // u34 and u36 both map to B1, u35 maps to B2, and u37 has no map line. The first 999 has no
    // $i, so no line can reach it.
    List<Record> records = run(mrk(BIB, "u34", "245  00$aA") + mrk(BIB, "u35", "245  00$aB")
        + mrk(BIB, "u36", "245  00$aC") + mrk(BIB, "u37", "245  00$aD"), PARENT, "12|B1|34\n12|B2|35\n12|B1|36\n");

    assertEquals(4, records.size());
    assertEquals(List.of("001 u34", "245 00$aA", "999   $aQA76 .B1$iB1$9BOUNDWITH"), fields(records.get(0)));
    assertEquals(List.of("001 u35", "245 00$aB", "999   $aQA76 .B2$iB2$9BOUNDWITH"), fields(records.get(1)));
    // A second child of the same item still gets a single $9: the parent's own field is unchanged.
    assertEquals(List.of("001 u36", "245 00$aC", "999   $aQA76 .B1$iB1$9BOUNDWITH"), fields(records.get(2)));
    // An unmapped child is written as it came in.
    assertEquals(List.of("001 u37", "245 00$aD"), fields(records.get(3)));
  }

  @Test
  public void onlyTheLastBibBeforeItsHoldingsGetsTheItem() throws Exception
  {
    // Two bibs share id u5, and a holdings record (leader type y) follows them. Only the bib just
    // before the holdings gets the item, and the holdings record stays as it was.
    List<Record> records = run(mrk(BIB, "u5", "245  00$aFirst") + mrk(BIB, "u5", "245  00$aSecond")
        + mrk(HOLDINGS, "u5", "852  \\\\$bMain"), PARENT, "12|B1|5\n");

    assertEquals(List.of("001 u5", "245 00$aFirst"), fields(records.get(0)));
    assertEquals(List.of("001 u5", "245 00$aSecond", "999   $aQA76 .B1$iB1$9BOUNDWITH"), fields(records.get(1)));
    assertEquals(List.of("001 u5", "852   $bMain"), fields(records.get(2)));
  }

  @Test
  public void aParentSpreadOverConsecutiveRecordsIsCombined() throws Exception
  {
    // Parent u12 is split over two consecutive records. Its B2 item sits in the second record but
    // is still found.
    List<Record> records = run(mrk(BIB, "u34", "245  00$aA"),
        mrk(BIB, "u12", "999  \\\\$aQA76 .B1$iB1") + mrk(BIB, "u12", "999  \\\\$aQA76 .B2$iB2"), "12|B2|34\n");

    assertEquals(List.of("001 u34", "245 00$aA", "999   $aQA76 .B2$iB2$9BOUNDWITH"), fields(records.get(0)));
  }

  @Test
  public void splitSizeSpreadsTheItemsOverRecordsWithTheSameId() throws Exception
  {
    String child = mrk(BIB, "u34", "245  00$aCafé");
    String parent = mrk(BIB, "u12", "999  \\\\$av.1$iB1", "999  \\\\$av.2$iB1");
    // The child's own fields take 14 bytes (001 "u34" and 245 "Café" with their separators), so a
    // limit of 20 leaves room for one item in each record.
    String result = runInChildJvm("AddItemToBoundWithChild", args(child, parent, "12|B1|34\n", "-s", "20"));
    assertTrue(result, result.startsWith("exit 0"));
    List<Record> split = read(new File(tmp.getRoot(), "out.mrc"));
    // Both v.1 and v.2 carry barcode B1, so both are copied. Each output record repeats the
    // child's own fields plus one item.
    assertEquals(2, split.size());
    assertEquals(List.of("001 u34", "245 00$aCafé", "999   $av.1$iB1$9BOUNDWITH"), fields(split.get(0)));
    assertEquals(List.of("001 u34", "245 00$aCafé", "999   $av.2$iB1$9BOUNDWITH"), fields(split.get(1)));

    // Without -s, the same input comes out as one record holding both items.
    assertEquals(1, run(child, parent, "12|B1|34\n").size());
  }

  @Test
  public void missingParentsFileEndsWithStatusOne() throws Exception
  {
    String missing = new File(tmp.getRoot(), "nosuch.mrc").getPath();
    // No -o is given here. The arguments are children, then the missing parents file, then the
    // map.
    String result = runInChildJvm("AddItemToBoundWithChild", write(tmp.newFile(), mrk(BIB, "u34")).getPath(), missing,
        write(tmp.newFile(), "12|B1|34\n").getPath());
    assertTrue(result, result.startsWith("exit 1: Unable to open file of bound-with parents: " + missing));
  }

  @Test
  public void unknownOptionEndsWithStatusOne() throws Exception
  {
    // args puts "-x 1" first, ahead of -o and the three files.
    String result = runInChildJvm("AddItemToBoundWithChild", args(mrk(BIB, "u34"), PARENT, "12|B1|34\n", "-x", "1"));
    assertTrue(result, result.startsWith("exit 1: Unknown option: -x"));
  }
}
