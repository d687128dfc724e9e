import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.marc4j.MarcReader;
import org.marc4j.MarcStreamReader;
import org.marc4j.marc.Record;
import org.marc4j.marc.VariableField;

/**
 * Shared by the tool tests: records written as MRK8 text, the binary output read back, and a tool
 * started in a child JVM for the paths that end in System.exit or may not end.
 */
class ToolTestSupport
{
  static final String BIB = "00000nam a2200000 a 4500";
  static final String HOLDINGS = "00000ny  a2200000 a 4500";

  /** One MRK8 record with the given leader and 001; each field is written as "245  00$aTitle". */
  static String mrk(String leader, String id, String... fields)
  {
    StringBuilder text = new StringBuilder("=LDR  " + leader + "\n=001  " + id + "\n");
    for (String field : fields) text.append('=').append(field).append('\n');
    return text.append('\n').toString();
  }

  static File write(File file, String text) throws IOException
  {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static List<Record> read(File binaryMarc) throws IOException
  {
    List<Record> records = new ArrayList<Record>();
    try (FileInputStream in = new FileInputStream(binaryMarc))
    {
      MarcReader reader = new MarcStreamReader(in);
      while (reader.hasNext()) records.add(reader.next());
    }
    return records;
  }

  /** The fields of a record as text lines, such as "001 u1" and "590   $xa|b", leader left out. */
  static List<String> fields(Record record)
  {
    List<String> lines = new ArrayList<String>();
    for (VariableField field : record.getVariableFields()) lines.add(field.toString());
    return lines;
  }

  /**
   * Runs a tool's main() in a child JVM on the test class path, for the paths that call System.exit
   * or may not end; returns its exit status and stderr.
   */
  static String runInChildJvm(String mainClass, String... args) throws Exception
  {
    List<String> command = new ArrayList<String>(List.of(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
    command.addAll(List.of(args));
    File stderr = File.createTempFile("stderr", ".txt");
    stderr.deleteOnExit();
    Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(stderr).start();
    if (!process.waitFor(20, TimeUnit.SECONDS))
    {
      process.destroyForcibly();
      throw new AssertionError(mainClass + " did not end");
    }
    return "exit " + process.exitValue() + ": " + Files.readString(stderr.toPath());
  }
}
