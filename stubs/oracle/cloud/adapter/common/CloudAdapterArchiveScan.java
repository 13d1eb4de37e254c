// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks the code of an adapter archive against the rules of a scan configuration
 * (META-INF/configuration.xml):
 * <pre>
 * &lt;scan-configuration default="FAILURE"&gt;
 *   &lt;rule package="java" result="PASS"/&gt;
 *   &lt;rule class="java.lang.Runtime" result="FAILURE"/&gt;
 * &lt;/scan-configuration&gt;
 * </pre>
 * Every class that a class file of the archive, or of a jar in it, refers to is checked. Classes
 * defined in the archive or its jars pass. For any other class the rule naming that class decides,
 * else the rule of its longest enclosing package, else the default. A result is PASS, HINT,
 * WARNING or FAILURE; a file with a FAILURE fails the scan.
 *
 * The report is written to java.io.tmpdir as AdapterScan_&lt;archive file name&gt;.txt.
 */
public class CloudAdapterArchiveScan {

  public static final String OVERALL_STATUS = "OVERALL STATUS";
  public static final String PASSED = "PASSED";
  public static final String FAILED = "FAILED";

  private static final Logger logger = Logger.getLogger(CloudAdapterArchiveScan.class.getName());

  /**
   * Scans the archive. The map holds a CloudAdapterScanResult per scanned file (the archive under
   * its file name, each jar under its entry name) and, under "OVERALL STATUS", "PASSED" or
   * "FAILED".
   */
  public static HashMap scanFiles(File archive, InputStream configuration) throws IOException {
    if (configuration == null) {
      throw new IOException("No scan configuration");
    }
    Rules rules = new Rules(configuration);

    // class files by scanned file: the archive's own, then each jar's
    Map<String, List<byte[]>> classFiles = new LinkedHashMap<String, List<byte[]>>();
    classFiles.put(archive.getName(), new ArrayList<byte[]>());
    try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
      readClassFiles(zis, archive.getName(), classFiles, true);
    }

    // the classes the archive defines, and what each class file refers to
    Set<String> defined = new HashSet<String>();
    Map<String, List<ClassRefs>> refs = new LinkedHashMap<String, List<ClassRefs>>();
    for (Map.Entry<String, List<byte[]>> file : classFiles.entrySet()) {
      List<ClassRefs> list = new ArrayList<ClassRefs>();
      for (byte[] bytes : file.getValue()) {
        ClassRefs classRefs = ClassRefs.read(bytes);
        if (classRefs != null) {
          defined.add(classRefs.name);
          list.add(classRefs);
        }
      }
      refs.put(file.getKey(), list);
    }

    File report = new File(System.getProperty("java.io.tmpdir"), "AdapterScan_" + archive.getName() + ".txt");
    HashMap results = new HashMap();
    boolean passed = true;
    try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(report.toPath(), StandardCharsets.UTF_8))) {
      pw.println("Adapter archive scan of " + archive.getName() + ", " + new Date());
      for (Map.Entry<String, List<ClassRefs>> file : refs.entrySet()) {
        int failures = 0;
        int warnings = 0;
        int hints = 0;
        pw.println();
        pw.println("File: " + file.getKey());
        for (ClassRefs classRefs : file.getValue()) {
          for (String used : classRefs.used) {
            if (defined.contains(used)) {
              continue;
            }
            String result = rules.resultFor(used);
            if ("FAILURE".equals(result)) {
              failures++;
            } else if ("WARNING".equals(result)) {
              warnings++;
            } else if ("HINT".equals(result)) {
              hints++;
            } else {
              continue;
            }
            pw.println("  " + result + ": " + classRefs.name + " uses " + used);
          }
        }
        CloudAdapterScanResult result =
          new CloudAdapterScanResult(file.getKey(), failures, warnings, hints, report.getAbsolutePath());
        pw.println("  Failures: " + failures + ", warnings: " + warnings + ", hints: " + hints +
                   ", status: " + result.getStatus());
        passed &= failures == 0;
        results.put(file.getKey(), result);
      }
      pw.println();
      pw.println(OVERALL_STATUS + ": " + (passed ? PASSED : FAILED));
    }
    results.put(OVERALL_STATUS, passed ? PASSED : FAILED);
    logger.fine("Scan of " + archive.getName() + ": " + (passed ? PASSED : FAILED) + ", report " + report);
    return results;
  }

  /**
   * Collects the class files of a zip stream under the given file name; with nested, the jars in
   * it are collected too, each under its entry name.
   */
  private static void readClassFiles(ZipInputStream zis, String fileName, Map<String, List<byte[]>> classFiles,
                                     boolean nested) throws IOException {
    ZipEntry entry;
    while ((entry = zis.getNextEntry()) != null) {
      if (entry.isDirectory()) {
        continue;
      }
      String name = entry.getName();
      if (name.endsWith(".class")) {
        classFiles.get(fileName).add(zis.readAllBytes());
      } else if (nested && name.endsWith(".jar")) {
        classFiles.put(name, new ArrayList<byte[]>());
        readClassFiles(new ZipInputStream(new ByteArrayInputStream(zis.readAllBytes())), name, classFiles, false);
      }
    }
  }

  /**
   * A class file's own class name and the names of the other classes it refers to, as ASM's
   * remapper meets them (super types, descriptors, signatures, annotations and code).
   */
  private static class ClassRefs {

    String name;
    Set<String> used = new TreeSet<String>();

    /**
     * Null for a module descriptor.
     */
    static ClassRefs read(byte[] bytes) throws IOException {
      ClassRefs refs = new ClassRefs();
      try {
        ClassReader reader = new ClassReader(bytes);
        refs.name = reader.getClassName().replace('/', '.');
        if (refs.name.equals("module-info")) {
          return null;
        }
        reader.accept(new ClassRemapper(new ClassWriter(0), new Remapper() {
          @Override
          public String map(String internalName) {
            refs.used.add(internalName.replace('/', '.'));
            return internalName;
          }
        }), 0);
      } catch (RuntimeException e) {
        throw new IOException("Unreadable class file: " + e, e);
      }
      refs.used.remove(refs.name);
      return refs;
    }
  }

  /**
   * The rules of a scan configuration.
   */
  private static class Rules {

    String defaultResult;
    Map<String, String> classes = new HashMap<String, String>();
    Map<String, String> packages = new HashMap<String, String>();

    Rules(InputStream configuration) throws IOException {
      Document doc;
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        doc = factory.newDocumentBuilder().parse(configuration);
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException("Invalid scan configuration: " + e.getMessage(), e);
      }
      Element root = doc.getDocumentElement();
      defaultResult = root.hasAttribute("default") ? root.getAttribute("default") : "FAILURE";
      NodeList rules = root.getElementsByTagName("rule");
      for (int i = 0; i < rules.getLength(); i++) {
        Element rule = (Element) rules.item(i);
        String result = rule.getAttribute("result");
        if (rule.hasAttribute("class")) {
          classes.put(rule.getAttribute("class"), result);
        }
        if (rule.hasAttribute("package")) {
          packages.put(rule.getAttribute("package"), result);
        }
      }
    }

    String resultFor(String className) {
      String result = classes.get(className);
      if (result != null) {
        return result;
      }
      for (String pkg = className; pkg.lastIndexOf('.') > 0; ) {
        pkg = pkg.substring(0, pkg.lastIndexOf('.'));
        result = packages.get(pkg);
        if (result != null) {
          return result;
        }
      }
      return defaultResult;
    }
  }
}
