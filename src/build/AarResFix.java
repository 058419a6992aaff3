import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Rewrites copies of AAR res/ folders so that aapt v1 (Debian, API-29 framework-res.apk) accepts them.
 * Usage: java AarResFix.java <framework-attrs.txt> <resDir>...   (each resDir is modified in place)
 *  - <id name="x"/>                       -> <item type="id" name="x"/>   (aapt2-only short form)
 *  - <macro name="n">v</macro>            -> removed; every @macro/n is replaced by v   (aapt2-only)
 *  - <attr format=".." name="android:x"/> -> <attr name="android:x"/>  (aapt v1: "already defined")
 *  - android:x unknown to the API-29 framework (e.g. lStar, API 31): in styleables <attr name="android:x"/>
 *    becomes <attr name="android_x"/> (declared in -DcompatDir=DIR/values/fw_compat_attrs.xml) so the
 *    R.styleable.Foo_android_x field that library bytecode reads still exists; android:x="..." XML
 *    attributes and <item name="android:x"> style items are dropped
 *  - <dimen name="x">30%</dimen>           -> <item name="x" type="dimen" format="fraction">30%</item>
 *  - res/<type>-vNN/ folders with NN > 29 deleted (they reference framework resources aapt cannot see;
 *    Robolectric then falls back to the lower-version resources)
 *  - "@id/x" in non-values XML -> "@+id/x"  (aapt v1 rejects forward references to ids)
 */
public class AarResFix {
  /**
   * Folders named -vNN with NN above this value are deleted. The system property maxApi overrides
   * the default of 29.
   */
  static final int MAX_API = Integer.getInteger("maxApi", 29); // API level of Debian's framework-res.apk
  static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  /**
   * DOTALL lets a macro value span lines. The lazy .*? stops at the first </macro>, so
   * neighbouring macros stay separate matches.
   */
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  /**
   * Only percentage values match, e.g. 30% or 50%p. Plain dimensions such as 16dp are left alone.
   */
  static final Pattern DIMEN_PCT = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  /**
   * The format attribute may come before or after name. The whole element is replaced, so the
   * format is dropped either way.
   */
  static final Pattern ATTR_FMT = Pattern.compile("<attr\\s+((?:format=\"[^\"]*\"\\s+)?)name=\"android:([A-Za-z0-9_]+)\"((?:\\s+format=\"[^\"]*\")?)\\s*/>");
  /**
   * The leading whitespace is part of the match, so dropping an attribute leaves no extra space
   * behind.
   */
  static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
  /**
   * Only items with plain text content match. The leading whitespace and newline go with a removed
   * item.
   */
  static final Pattern STYLE_ITEM = Pattern.compile("\\s*<item\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*>[^<]*</item>");

  public static void main(String[] args) throws IOException {
    // One framework attribute name per line, compared exactly as read.
    Set<String> fw = new HashSet<>(Files.readAllLines(Paths.get(args[0])));
    List<Path> dirs = Arrays.stream(args).skip(1).map(Paths::get).collect(Collectors.toList());
    // Macros of all libraries are collected before any rewrite, because the rewrite pass deletes
    // the definitions and one library may use another's macro.
    Map<String, String> macros = new HashMap<>();           // pass 1: macros of every library
    for (Path d : dirs) for (Path f : valuesFiles(d)) {
      Matcher m = MACRO.matcher(read(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    // Each round resolves one link of a value that is exactly @macro/x. Chains longer than five,
    // references embedded in longer values, and unknown names stay as they are.
    for (int i = 0; i < 5; i++)                              // macros pointing at macros
      macros.replaceAll((k, v) -> v.startsWith("@macro/") ? macros.getOrDefault(v.substring(7), v) : v);
    Set<String> compat = new TreeSet<>();
    int changed = 0, dropped = 0;
    // Matches direct children of a res dir, e.g. layout-v31 or values-night-v30.
    Pattern tooNew = Pattern.compile(".*-v(\\d+)$");
    for (Path d : dirs) {
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(d)) {
        for (Path sub : ds) {
          Matcher vm = tooNew.matcher(sub.getFileName().toString());
          if (vm.matches() && Integer.parseInt(vm.group(1)) > MAX_API) { deleteTree(sub); dropped++; }
        }
      }
    }
    // Runs after the deletions, so files in dropped folders are never rewritten.
    for (Path d : dirs) {
      List<Path> all;
      try (Stream<Path> s = Files.walk(d)) {
        all = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
      }
      for (Path f : all) {
        String in = read(f), out = in;
        // Decided by the parent folder name, so values-de and values-v21 count as values folders.
        boolean values = f.getParent().getFileName().toString().startsWith("values");
        if (values) {
          out = ID.matcher(out).replaceAll("<item type=\"id\" name=\"$1\"/>");
          // Definitions are removed only here, after pass 1 has read them.
          out = MACRO.matcher(out).replaceAll("");
          out = DIMEN_PCT.matcher(out).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
          out = replace(ATTR_FMT, out, m -> {
            if (fw.contains(m.group(2))) return "<attr name=\"android:" + m.group(2) + "\"/>";
            compat.add(m.group(2));            // newer framework attr: keep the R field name via android_x
            return "<attr name=\"android_" + m.group(2) + "\"/>";
          });
          out = replace(STYLE_ITEM, out, m -> fw.contains(m.group(1)) ? m.group() : "");
        }
        // Only double-quoted values that start with @id/ are changed.
        if (!values) out = out.replace("\"@id/", "\"@+id/");
        // Runs on every file. A reference to an unknown macro is kept as written.
        out = replace(MACRO_REF, out, m -> macros.getOrDefault(m.group(1), m.group()));
        // Runs on values files too. Attributes the framework list doesn't contain are removed.
        out = replace(ANDROID_XML_ATTR, out, m -> fw.contains(m.group(1)) ? m.group() : "");
        // Unchanged files are not written, so changed counts only real rewrites.
        if (!out.equals(in)) { Files.write(f, out.getBytes(StandardCharsets.UTF_8)); changed++; }
      }
    }
    // Without -DcompatDir no declaration file is written, yet styleables are still renamed to
    // android_x.
    String compatDir = System.getProperty("compatDir");
    if (compatDir != null) {
      Path v = Paths.get(compatDir, "values");
      Files.createDirectories(v);
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      // The TreeSet gives sorted output with one declaration per name, however many styleables use
      // it.
      for (String a : compat)
        sb.append("    <attr name=\"android_").append(a)
          .append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
      Files.write(v.resolve("fw_compat_attrs.xml"), sb.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
    System.out.println("AarResFix: compat attrs " + compat);
    System.out.println("AarResFix: " + dirs.size() + " res dirs, " + macros.size() + " macros, " + changed
        + " files rewritten, " + dropped + " -vNN>" + MAX_API + " folders dropped");
  }

  interface Fn { String apply(Matcher m); }
  /**
   * quoteReplacement makes $ and \ in the returned text literal; a macro value containing $ would
   * otherwise break appendReplacement.
   */
  static String replace(Pattern p, String s, Fn fn) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(m)));
    m.appendTail(sb);
    return sb.toString();
  }
  /**
   * XML files at any depth whose parent folder name starts with values.
   */
  static List<Path> valuesFiles(Path d) throws IOException {
    try (Stream<Path> s = Files.walk(d)) {
      return s.filter(p -> p.toString().endsWith(".xml")
          && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList());
    }
  }
  static void deleteTree(Path p) throws IOException {
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order deletes children before their folder, since Files.delete fails on a
      // non-empty directory.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
  static String read(Path f) throws IOException { return new String(Files.readAllBytes(f), StandardCharsets.UTF_8); }
}
