/*
 * AarTool: the AAR part of this project's plain-Maven Android build (no Gradle, no Android SDK). JDK 17
 * single-file program, started by exec-maven-plugin as
 * `${java.home}/bin/java ${project.basedir}/../build-tools/AarTool.java MODE ...`. The AAR list FILE is what
 * `dependency:build-classpath -Dmdep.includeTypes=aar -Dmdep.outputFile=FILE` writes.
 *
 *   classes --aar-list FILE --out DIR
 *       (android-deps) extract every AAR's classes.jar + libs/*.jar into DIR (the module's target/classes).
 *   aapt --aar-list FILE --work DIR --manifest M --res R [--res R2 ...] --gen GENDIR --apk OUT.ap_ [--package-extra a:b:c]
 *       (app, generate-sources) unpack the AARs into DIR/aars/<name>, copy each res/ to res-aapt1/ with the rewrites
 *       aapt v1 + API-29 framework-res need, run one aapt (R.java for the manifest package and the extra packages,
 *       GENDIR/R.txt, the resource APK), then write each library's R.java from its R.txt with the final ids.
 *
 * Unpacked AARs, the compat copy and DIR's classes are cached by stamp files outside the res dirs; the stamps include
 * a hash of this file, so editing it redoes everything.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns the AAR list into either a merged class tree (static `classes`/`extractJar`) or, through
 * an instance built from the parsed options, into resources and R classes. In aapt mode the steps
 * run in a fixed order: unpack each AAR, load the framework attr names, run the two-pass compat
 * rewrite, run a single aapt process, then generate the library R classes from its R.txt. The
 * compat pass fills shared instance state: macros, local android_X attrs, counters and notes. The
 * rewrite methods read and extend that state. Every cache decision compares a freshly built stamp
 * string with a stored one for exact equality.
 */
public class AarTool {
    /**
     * Hash of the running source text. Any edit changes every stamp string built from it, so no
     * stored stamp matches afterwards.
     */
    static final String VERSION = selfHash();   // caches are keyed on this file's content
    /**
     * Resource dirs whose trailing -vNN is above this are not copied, and framework attrs are
     * checked against this API's framework-res.
     */
    static final int MAX_API = 29;
    /**
     * Fixed path. stamp(FRAMEWORK) in aapt mode fails with an IOException if the file is absent,
     * which main reports with exit code 1.
     */
    static final Path FRAMEWORK = Path.of("/usr/share/android-framework-res/framework-res.apk");
    /**
     * Format used when a generated attr has no known format, so the attr accepts any of these
     * value kinds.
     */
    static final String ANY_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction";

    /**
     * Usage errors exit with code 2 and other failures with code 1. --aar-list is read before the
     * mode is checked, so it is required in both modes.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 0) throw new IllegalArgumentException("no mode");
            Map<String, List<String>> o = options(args);
            List<Path> aars = readAarList(Path.of(one(o, "--aar-list")));
            if (args[0].equals("classes")) classes(aars, Path.of(one(o, "--out")));
            else if (args[0].equals("aapt")) new AarTool(o).aapt(aars);
            else throw new IllegalArgumentException("unknown mode " + args[0]);
        } catch (IllegalArgumentException e) {
            // Reached for a missing mode, a malformed option, a missing or repeated required
            // option, or an unknown mode.
            System.err.println("[AarTool] " + e.getMessage() + "\nusage: java AarTool.java classes --aar-list FILE --out DIR\n"
                + "       java AarTool.java aapt --aar-list FILE --work DIR --manifest M --res R [--res R2 ...]"
                + " --gen GENDIR --apk OUT.ap_ [--package-extra a:b:c]");
            System.exit(2);
        } catch (Exception e) {
            System.err.println("[AarTool] error: " + e);
            System.exit(1);
        }
    }

    /**
     * The source launcher sets jdk.launcher.sourcefile. If it is unset or unreadable, any
     * exception yields the constant "compiled", and the caches then no longer track edits.
     */
    static String selfHash() {
        try { return Integer.toHexString(Files.readString(Path.of(System.getProperty("jdk.launcher.sourcefile"))).hashCode()); }
        catch (Exception e) { return "compiled"; }
    }

    /**
     * Options start after the mode and come in key/value pairs. A repeated key collects its
     * values, so "aapt --res a --res b" gives {--res=[a, b]}. A trailing key without a value
     * throws.
     */
    static Map<String, List<String>> options(String[] args) {
        Map<String, List<String>> o = new HashMap<>();
        for (int i = 1; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) throw new IllegalArgumentException("bad option " + args[i]);
            o.computeIfAbsent(args[i], k -> new ArrayList<>()).add(args[i + 1]);
        }
        return o;
    }

    /**
     * Rejects both an absent key and a key given more than once.
     */
    static String one(Map<String, List<String>> o, String key) {
        List<String> v = o.get(key);
        if (v == null || v.size() != 1) throw new IllegalArgumentException("need exactly one " + key);
        return v.get(0);
    }

    /**
     * Splits on the platform path separator and drops blank parts. On Linux "x.aar:y.aar\n" gives
     * [x.aar, y.aar], and an empty file gives an empty list.
     */
    static List<Path> readAarList(Path file) throws IOException {
        return Arrays.stream(Files.readString(file).trim().split(Pattern.quote(File.pathSeparator)))
            .map(String::trim).filter(s -> !s.isEmpty()).map(Path::of).collect(Collectors.toList());
    }

    /**
     * Absolute path, size and modification time in milliseconds joined by "|". A changed copy with
     * the same size and time would still match.
     */
    static String stamp(Path f) throws IOException {
        return f.toAbsolutePath() + "|" + Files.size(f) + "|" + Files.getLastModifiedTime(f).toMillis();
    }

    /**
     * A missing stamp file counts as out of date, so the work is redone.
     */
    static boolean upToDate(Path stampFile, String content) throws IOException {
        return Files.isRegularFile(stampFile) && Files.readString(stampFile).equals(content);
    }

    /**
     * Deepest paths come first in reverse order, so each directory is empty by the time it is
     * deleted.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    // ---------------------------------------------------------------- mode classes

    static void classes(List<Path> aars, Path out) throws IOException {
        // Stamp text is the version line plus one stamp line per AAR in list order, so reordering
        // the list also forces re-extraction.
        StringBuilder sb = new StringBuilder(VERSION + "\n");
        for (Path a : aars) sb.append(stamp(a)).append('\n');
        // Stamp lives beside the output dir, for example target/classes.aar-classes.stamp, not
        // inside it.
        Path stampFile = out.toAbsolutePath().resolveSibling(out.getFileName() + ".aar-classes.stamp");
        // The directory must exist as well as the stamp match, so deleting the output alone forces
        // a rerun.
        if (Files.isDirectory(out) && upToDate(stampFile, sb.toString())) {
            System.out.println("[AarTool] classes: up to date (" + aars.size() + " AARs)");
            return;
        }
        Files.createDirectories(out);
        // Shared across all AARs and jars. A later entry with an already extracted name is skipped
        // even if its bytes differ.
        Set<String> seen = new HashSet<>();   // first AAR in list order wins, like a class path
        int files = 0;
        for (Path a : aars) {
            // A plain .jar in the list is extracted directly instead of being searched for nested
            // jars.
            if (a.toString().endsWith(".jar")) { try (InputStream in = Files.newInputStream(a)) { files += extractJar(in, out, seen); } continue; }
            try (ZipFile z = new ZipFile(a.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    // Only classes.jar and jars directly or deeper under libs/ are taken.
                    // Resources and other AAR content are ignored here.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
                        try (InputStream in = z.getInputStream(e)) { files += extractJar(in, out, seen); }
                }
            }
        }
        // Written only after every AAR was extracted. An exception earlier leaves the old stamp
        // content, so a changed list still reruns.
        Files.writeString(stampFile, sb.toString());
        System.out.println("[AarTool] classes: " + files + " files from " + aars.size() + " AARs -> " + out);
    }

    /**
     * Returns the number of files written. Entries are copied straight from the stream, one after
     * another.
     */
    static int extractJar(InputStream in, Path out, Set<String> seen) throws IOException {
        int n = 0;
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String name = e.getName(), up = name.toUpperCase(Locale.ROOT);
            // Drops directories, the jar manifest, signature files and module-info. seen.add runs
            // last, so a skipped name is never recorded as taken.
            if (e.isDirectory() || up.equals("META-INF/MANIFEST.MF") || up.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                || name.endsWith("module-info.class") || !seen.add(name)) continue;
            // The entry name is resolved and normalized. Names whose path leaves `out` (for
            // example through "..") fail the next check and are skipped.
            Path t = out.resolve(name).normalize();
            if (!t.startsWith(out.normalize())) continue;
            Files.createDirectories(t.getParent());
            Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
            n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- mode aapt

    final Path work, aarsDir, compatRes, manifest, gen, apk;
    final List<Path> appRes = new ArrayList<>();
    final List<String> extraPackages;
    /**
     * Filled only in the compat branch of aapt(). rewriteValues and rewriteXml read it and are
     * only reached from there.
     */
    Set<String> frameworkAttrs;                                   // public android:attr names in API 29
    /**
     * Macro name to body. The first definition seen across all AARs wins (putIfAbsent).
     */
    final Map<String, String> macros = new HashMap<>();
    /**
     * Sorted map, so the generated values file lists attrs in name order. merge keeps the first
     * format seen.
     */
    final Map<String, String> localAttrs = new TreeMap<>();     // android_X -> format
    /**
     * Insertion order fixes the order of the summary lines.
     */
    final Map<String, Integer> counts = new LinkedHashMap<>();
    /**
     * For each kind, the sorted set of AAR names it happened in, used by the summary's "where"
     * list.
     */
    final Map<String, Set<String>> countAars = new HashMap<>();
    /**
     * Lines for _compat-notes.txt. compat() adds a header and the summary to the front.
     */
    final List<String> notes = new ArrayList<>();

    /**
     * --res is optional and may repeat. --package-extra may appear at most once, and empty parts
     * are dropped, so "a::b" gives [a, b].
     */
    AarTool(Map<String, List<String>> o) {
        work = Path.of(one(o, "--work"));
        aarsDir = work.resolve("aars");
        compatRes = aarsDir.resolve("_aapt-compat-res");
        manifest = Path.of(one(o, "--manifest"));
        gen = Path.of(one(o, "--gen"));
        apk = Path.of(one(o, "--apk"));
        for (String r : o.getOrDefault("--res", List.of())) appRes.add(Path.of(r));
        String extra = o.containsKey("--package-extra") ? one(o, "--package-extra") : "";
        extraPackages = Arrays.stream(extra.split(":")).filter(s -> !s.isBlank()).collect(Collectors.toList());
    }

    /**
     * Caches the per-AAR unpack and the compat output separately. The aapt process and the library
     * R generation run every time.
     */
    void aapt(List<Path> aars) throws Exception {
        Files.createDirectories(aarsDir);
        Files.createDirectories(gen);
        Files.createDirectories(apk.toAbsolutePath().getParent());
        // 1. unpack res/, R.txt, AndroidManifest.xml of each AAR (cached per AAR by a stamp next to its dir)
        Map<String, Path> unpacked = new LinkedHashMap<>();
        // Accumulates the compat cache key: version, framework stamp, and each AAR's dir name with
        // its stamp. Any unpack change or framework change invalidates the compat copy.
        StringBuilder all = new StringBuilder(VERSION + "\n" + stamp(FRAMEWORK) + "\n");
        for (Path a : aars) {
            // Two AARs with the same file name get "foo" and "foo_". The names depend on list
            // order.
            String name = a.getFileName().toString().replaceFirst("\\.aar$", "");
            while (unpacked.containsKey(name)) name += "_";
            Path dir = aarsDir.resolve(name), stampFile = aarsDir.resolve(name + ".stamp");
            String st = VERSION + "\n" + stamp(a);
            // The stamp is written only after a full unpack, so an interrupted unpack is redone on
            // the next run.
            if (!upToDate(stampFile, st)) { unpack(a, dir); Files.writeString(stampFile, st); }
            unpacked.put(name, dir);
            all.append(name).append(' ').append(st).append('\n');
        }
        // 2. compat copy res/ -> res-aapt1/ (cached as a whole: macros and stand-ins span all AARs)
        Path compatStamp = aarsDir.resolve("_compat.stamp"), summary = aarsDir.resolve("_compat-summary.txt");
        Path notesCache = aarsDir.resolve("_compat-notes.txt");
        // The cached summary is reprinted so the output looks the same on a cache hit.
        if (upToDate(compatStamp, all.toString()) && Files.exists(summary)) {
            System.out.print(Files.readString(summary));
        } else {
            // Removed first, so a failure partway through the rewrite leaves no stamp claiming the
            // copy is current.
            Files.deleteIfExists(compatStamp);
            // Loaded only when the compat pass runs, because only the rewrite methods use it.
            frameworkAttrs = frameworkAttrs();
            String text = compat(unpacked);
            System.out.print(text);
            Files.writeString(summary, text);
            // Both cache branches rely on this file existing for the copy below.
            Files.write(notesCache, notes);
            Files.writeString(compatStamp, all.toString());
        }
        // Copied every run, so the notes stay beside the generated sources even on a cache hit.
        Files.copy(notesCache, gen.resolve("aapt-compat-notes.txt"), StandardCopyOption.REPLACE_EXISTING);
        // 3. one aapt call: app res first (precedence), then the AARs in list order, then the generated stand-ins
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "--max-res-version", "" + MAX_API, "-M", manifest.toString(), "-I", FRAMEWORK.toString(), "-J", gen.toString(),
            "-F", apk.toString(), "--output-text-symbols", gen.toString()));
        // App dirs come first and therefore win when aapt resolves duplicates. Missing dirs are
        // left out rather than passed to aapt.
        for (Path r : appRes) if (Files.isDirectory(r)) { cmd.add("-S"); cmd.add(r.toString()); }
        // AARs without a res/ have no res-aapt1 and are skipped.
        for (Path d : unpacked.values()) if (Files.isDirectory(d.resolve("res-aapt1"))) { cmd.add("-S"); cmd.add(d.resolve("res-aapt1").toString()); }
        // Always added last. compat() always creates this dir with its values file.
        cmd.add("-S"); cmd.add(compatRes.toString());
        // Joined again with ":" for aapt's --extra-packages, matching the input form.
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        // The exact command is saved so a failed run can be repeated by hand.
        Files.writeString(gen.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // Every R.java anywhere under gen is removed, including ones from a previous libraryR run.
        // Only this run's aapt output and libraryR output remain.
        try (Stream<Path> old = Files.walk(gen)) {   // stale R classes (e.g. of an AAR no longer listed)
            for (Path f : old.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList())) Files.delete(f);
        }
        // Merged output is read fully before waitFor, so a full pipe cannot block the child
        // process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.print(out);
            throw new IOException("aapt failed (command in " + gen.resolve("aapt-command.txt") + ")");
        }
        // The count of "-S" entries is the number of resource dirs passed.
        System.out.println("[AarTool] aapt: " + apk + " (" + (cmd.stream().filter("-S"::equals).count()) + " res dirs)");
        // 4. library R classes
        libraryR(unpacked);
    }

    /**
     * Deletes any previous unpack first, so files removed from a newer AAR do not linger.
     */
    static void unpack(Path aar, Path dir) throws IOException {
        deleteTree(dir);
        Files.createDirectories(dir);
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                // Keeps only res/ files, R.txt and the manifest. classes.jar is not needed for
                // this mode.
                if (e.isDirectory() || !(n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) continue;
                Path t = dir.resolve(n).normalize();
                // Entries whose normalized path leaves the target dir are skipped.
                if (!t.startsWith(dir)) continue;
                Files.createDirectories(t.getParent());
                try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    /** Public attr names of the API-29 framework-res.apk, from `aapt dump resources` (cached in the work dir). */
    Set<String> frameworkAttrs() throws Exception {
        // Cache format: the first line is the framework stamp, the remaining lines are attr names.
        // A stamp mismatch re-runs aapt dump.
        Path cache = work.resolve("framework-attrs.txt");
        String head = stamp(FRAMEWORK);
        if (Files.exists(cache)) {
            List<String> lines = Files.readAllLines(cache);
            if (!lines.isEmpty() && lines.get(0).equals(head)) return new HashSet<>(lines.subList(1, lines.size()));
        }
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK.toString()).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+): flags=0x(\\w+)");
        Set<String> attrs = new TreeSet<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                // Keeps the names whose spec flags have bit 0x40000000 set. Flags are parsed as
                // hex, for example "40000000" gives a kept name.
                if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) attrs.add(m.group(1));
            }
        }
        // Fewer than 1000 names is treated as a failed read, just like a non-zero exit.
        if (p.waitFor() != 0 || attrs.size() < 1000) throw new IOException("could not read attrs from " + FRAMEWORK);
        List<String> lines = new ArrayList<>(List.of(head));
        lines.addAll(attrs);
        Files.write(cache, lines);
        return attrs;
    }

    // ---------------------------------------------------------------- compat pass (recipe section 4)

    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
    /**
     * Includes leading whitespace, so removing a definition does not leave a blank line. Group 2
     * is the body across lines.
     */
    static final Pattern MACRO_DEF = Pattern.compile("(?s)\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>");
    /**
     * Macro names may contain word characters and dots.
     */
    static final Pattern MACRO_REF = Pattern.compile("@macro/([\\w.]+)");
    /**
     * Matches both <id name="x"/> and <id name="x"></id>. Group 1 is the attribute text with its
     * leading space.
     */
    static final Pattern ID_SHORT = Pattern.compile("<id(\\s[^>]*?)\\s*(?:/>|>\\s*</id>)");
    /**
     * The value must end in % with an optional p. <dimen name="w">50%p</dimen> gives attrs `
     * name="w"` and value `50%p`. Plain numbers like 12dp do not match.
     */
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen(\\s[^>]*)>(\\s*-?[\\d.]+%p?\\s*)</dimen>");
    /**
     * Each whole styleable block, non-greedy, so adjacent blocks are matched separately.
     */
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable\\b[^>]*>.*?</declare-styleable>");
    /**
     * Group 1 is the leading whitespace, kept on rewrite. Group 2 is the opening tag's attributes.
     * Both self-closing and bodied attrs match.
     */
    static final Pattern ATTR = Pattern.compile("(?s)(\\s*)<attr\\b([^>]*?)(?:/>|>.*?</attr>)");
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"([^\"]*)\"");
    /**
     * A style item naming an android: attr, with its leading whitespace, so dropping it leaves no
     * gap.
     */
    static final Pattern ANDROID_ITEM = Pattern.compile("(?s)\\s*<item\\b[^>]*?\\sname=\"android:(\\w+)\"[^>]*?(?:/>|>.*?</item>)");
    /**
     * An android:X="..." or single-quoted XML attribute with its leading whitespace.
     */
    static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");

    /**
     * Only a trailing -vNN counts. "values-v31" gives true, "drawable-v21" gives false, and
     * "values" gives false.
     */
    static boolean droppedDir(String dir) {
        Matcher m = VERSION_QUALIFIER.matcher(dir);
        return m.find() && Integer.parseInt(m.group(1)) > MAX_API;
    }

    /**
     * Every call increments the kind and records the AAR. A null note still counts but adds no
     * note line.
     */
    void count(String kind, String aar, String note) {
        counts.merge(kind, 1, Integer::sum);
        countAars.computeIfAbsent(kind, k -> new TreeSet<>()).add(aar);
        if (note != null) notes.add(kind + ": " + note);
    }

    /**
     * Rebuilt from scratch each time. Pass 1 must finish before pass 2, because macros from any
     * AAR may be used by any other.
     */
    String compat(Map<String, Path> unpacked) throws Exception {
        deleteTree(compatRes);
        // pass 1: macros of all AARs; resources defined in kept vs dropped (-vNN>29) dirs, for stand-ins
        Set<String> kept = new HashSet<>(), droppedOnly = new TreeSet<>();
        for (Path dir : unpacked.values()) {
            for (Path f : resFiles(dir.resolve("res"))) {
                String d = f.getParent().getFileName().toString();
                // Resources defined in dropped dirs go to droppedOnly, all others to kept.
                Set<String> into = droppedDir(d) ? droppedOnly : kept;
                if (d.startsWith("values")) {
                    String s = Files.readString(f);
                    // Macros from dropped dirs are ignored, because those files are never copied.
                    if (!droppedDir(d)) for (Matcher m = MACRO_DEF.matcher(s); m.find(); ) macros.putIfAbsent(m.group(1), m.group(2).trim());
                    into.addAll(valuesResources(f));
                } else {
                    // Non-values files become type/name from the dir and file base name.
                    // drawable-v31/foo.xml gives "drawable/foo".
                    into.add(d.replaceFirst("-.*", "") + "/" + f.getFileName().toString().replaceFirst("\\..*", ""));
                }
            }
        }
        // Leaves only resources with no definition in any copied dir. These get entries in the
        // generated values file.
        droppedOnly.removeAll(kept);
        // pass 2: rewrite copies
        for (Map.Entry<String, Path> e : unpacked.entrySet()) {
            Path res = e.getValue().resolve("res"), dst = e.getValue().resolve("res-aapt1");
            deleteTree(dst);
            // AARs without res/ get no res-aapt1, which aapt() checks for.
            if (!Files.isDirectory(res)) continue;
            Set<String> skipped = new TreeSet<>();
            for (Path f : resFiles(res)) {
                // `rel` is the AAR name plus the path inside res/, used in notes.
                String d = f.getParent().getFileName().toString(), rel = e.getKey() + "/" + res.relativize(f);
                if (droppedDir(d)) { skipped.add(d); continue; }
                Path t = dst.resolve(res.relativize(f));
                Files.createDirectories(t.getParent());
                // Non-XML files such as images are copied unchanged. dst was just deleted, so the
                // copy cannot collide.
                if (!f.toString().endsWith(".xml")) { Files.copy(f, t); continue; }
                String s = Files.readString(f);
                // Values files get the values-specific rewrites. Every other XML file, such as
                // layouts, gets the attribute and id rewrites.
                String r = d.startsWith("values") ? rewriteValues(s, e.getKey(), rel) : rewriteXml(s, e.getKey(), rel);
                Files.writeString(t, r);
            }
            // Counted once per skipped directory, not per file.
            for (String d : skipped) count("dir -vNN>" + MAX_API + " skipped", e.getKey(), e.getKey() + "/res/" + d);
        }
        // generated res dir: local android_X attrs + stand-ins for resources defined only in dropped dirs
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated by AarTool -->\n<resources>\n");
        // Declares every android_X attr that the styleable rewrites introduced, with the format
        // recorded first.
        localAttrs.forEach((n, f) -> x.append("    <attr name=\"").append(n).append("\" format=\"").append(f).append("\"/>\n"));
        for (String tn : droppedOnly) {
            // Splits "type/name" at the first slash.
            String s = standIn(tn.substring(0, tn.indexOf('/')), tn.substring(tn.indexOf('/') + 1));
            // A type with no known entry form is only noted and stays undefined.
            if (s == null) { notes.add("no stand-in for " + tn); continue; }
            x.append("    ").append(s).append('\n');
            count("stand-in for resource only in -v30+ dirs", "_aapt-compat-res", tn);
        }
        Files.createDirectories(compatRes.resolve("values"));
        // Always written, even with no entries, so the dir passed to aapt exists.
        Files.writeString(compatRes.resolve("values/aapt-compat.xml"), x.append("</resources>\n").toString());
        StringBuilder out = new StringBuilder();
        counts.forEach((k, n) -> {
            Set<String> in = countAars.get(k);
            // Up to four AAR names are shown. Six AARs give "a, b, c, d, +2 more".
            String where = in.stream().limit(4).collect(Collectors.joining(", ")) + (in.size() > 4 ? ", +" + (in.size() - 4) + " more" : "");
            out.append("[AarTool] compat: ").append(k).append(": ").append(n).append(" (").append(where).append(")\n");
        });
        if (counts.isEmpty()) out.append("[AarTool] compat: nothing rewritten\n");
        notes.add(0, "# aapt v1 / API " + MAX_API + " compat rewrites of AAR resources (AarTool)");
        // The summary lines go right after the header, ahead of the per-rewrite notes.
        notes.addAll(1, Arrays.asList(out.toString().split("\n")));
        return out.toString();
    }

    static List<Path> resFiles(Path res) throws IOException {
        if (!Files.isDirectory(res)) return List.of();
        try (Stream<Path> s = Files.walk(res, 2)) {
            return s.filter(Files::isRegularFile).filter(f -> !f.getParent().equals(res)).sorted().collect(Collectors.toList());
        }
    }

    /** "type/name" of each top-level element of a values file. */
    static Set<String> valuesResources(Path f) throws Exception {
        Set<String> out = new HashSet<>();
        // depth is 0 at the root <resources>. The post-increment test sees 1 only for its direct
        // children.
        SAXParserFactory.newInstance().newSAXParser().parse(f.toFile(), new DefaultHandler() {
            int depth;
            @Override public void startElement(String u, String l, String q, Attributes a) {
                if (depth++ == 1 && a.getValue("name") != null) {
                    // <item> takes its type from the type attribute. An item without type is
                    // skipped.
                    String type = q.equals("item") ? a.getValue("type") : q;
                    // string-array, integer-array and array all become "array", and
                    // declare-styleable becomes "styleable". <item type="dimen" name="x"> gives
                    // "dimen/x".
                    if (type != null) out.add(type.replaceFirst(".*-array$", "array").replace("declare-styleable", "styleable")
                        + "/" + a.getValue("name"));
                }
            }
            // Keeps depth balanced, so nested <attr> inside a styleable (depth 2) is not recorded.
            @Override public void endElement(String u, String l, String q) { depth--; }
        });
        return out;
    }

    /**
     * Returns one values-file element defining the resource with a neutral value, or null for a
     * type not listed.
     */
    static String standIn(String type, String name) {
        String n = "name=\"" + name + "\"";
        switch (type) {
            case "color": case "drawable": return "<item type=\"" + type + "\" " + n + ">#ff808080</item>";
            case "dimen": return "<dimen " + n + ">0dp</dimen>";
            case "string": return "<string " + n + "></string>";
            case "bool": return "<bool " + n + ">false</bool>";
            case "integer": return "<integer " + n + ">0</integer>";
            case "fraction": return "<item type=\"fraction\" " + n + ">0%</item>";
            case "id": return "<item type=\"id\" " + n + "/>";
            case "style": return "<style " + n + " parent=\"\"/>";
            case "attr": return "<attr " + n + " format=\"" + ANY_FORMAT + "\"/>";
            case "styleable": return "<declare-styleable " + n + "/>";
            case "array": return "<array " + n + "/>";
            case "plurals": return "<plurals " + n + "><item quantity=\"other\"></item></plurals>";
            case "layout": case "anim": case "animator": case "interpolator": case "xml": case "menu": case "raw":
            // File-based types are defined as @null items of their type, so references to them
            // still resolve.
            case "font": case "transition": case "mipmap": case "navigation": return "<item type=\"" + type + "\" " + n + ">@null</item>";
            default: return null;
        }
    }

    /** Regex replace where fn returns the replacement text (not a $-pattern). */
    static String replace(String s, Pattern p, Function<Matcher, String> fn) {
        // quoteReplacement makes $ and \ in the returned text literal rather than group
        // references.
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fn.apply(m)));
        return m.appendTail(sb).toString();
    }

    String expandMacros(String s, String aar, String rel) {
        for (int round = 0; round < 10 && s.contains("@macro/"); round++)
            s = replace(s, MACRO_REF, m -> {
                String v = macros.get(m.group(1));
                if (v == null) return m.group();
                count("@macro reference expanded", aar, rel + ": " + m.group() + " -> " + v);
                return v;
            });
        return s;
    }

    String rewriteValues(String s, String aar, String rel) {
        // Definitions are removed before expansion, so refs inside their bodies are neither
        // expanded nor counted for this file.
        s = replace(s, MACRO_DEF, m -> { count("<macro> definition removed", aar, null); return ""; });
        s = expandMacros(s, aar, rel);
        s = replace(s, ID_SHORT, m -> { count("<id/> -> <item type=\"id\"/>", aar, null); return "<item type=\"id\"" + m.group(1) + "/>"; });
        s = replace(s, FRACTION_DIMEN, m -> {
            count("fraction <dimen> -> <item type=\"dimen\" format=\"fraction\">", aar, rel + ": " + m.group(1).trim() + " = " + m.group(2).trim());
            return "<item type=\"dimen\" format=\"fraction\"" + m.group(1) + ">" + m.group(2) + "</item>";
        });
        // Each styleable gets its own `seen`, so the same attr in two styleables is kept in both.
        s = replace(s, STYLEABLE, st -> {
            Set<String> seen = new HashSet<>();
            return replace(st.group(), ATTR, m -> {
                Matcher nm = NAME.matcher(m.group(2));
                if (!nm.find()) return m.group();
                // `el` is the matched element without its leading whitespace, which is re-added on
                // return.
                String name = nm.group(1), el = m.group().substring(m.group(1).length());
                if (name.startsWith("android:")) {
                    String x = name.substring(8);
                    // An android: attr unknown to API 29 is renamed to a local android_X attr. Its
                    // format comes from the original or ANY_FORMAT, and the element becomes a bare
                    // reference.
                    if (!frameworkAttrs.contains(x)) {
                        Matcher fm = FORMAT.matcher(m.group(2));
                        localAttrs.merge("android_" + x, fm.find() ? fm.group(1) : ANY_FORMAT, (a, b) -> a);
                        count("styleable android:X newer than API " + MAX_API + " -> local attr android_X", aar, rel + ": " + name);
                        name = "android_" + x;
                        el = "<attr name=\"" + name + "\"/>";
                    } else if (FORMAT.matcher(m.group(2)).find()) {
                        count("format dropped on android: attr in styleable", aar, rel + ": " + name);
                        el = "<attr name=\"" + name + "\"/>";
                    }
                }
                // Checked after renaming, so android:foo and android_foo in one styleable collapse
                // to one entry.
                if (!seen.add(name)) { count("duplicate attr in styleable removed", aar, rel + ": " + name); return ""; }
                return m.group(1) + el;
            });
        });
        // Style items naming an android: attr absent from API 29 are removed entirely.
        return replace(s, ANDROID_ITEM, m -> {
            if (frameworkAttrs.contains(m.group(1))) return m.group();
            count("style item android:X newer than API " + MAX_API + " dropped", aar, rel + ": android:" + m.group(1));
            return "";
        });
    }

    String rewriteXml(String s, String aar, String rel) {
        s = expandMacros(s, aar, rel);
        // Only "@id/ right after a quote is turned into "@+id/, so each referenced id is also
        // declared.
        s = replace(s, Pattern.compile("\"@id/"), m -> { count("\"@id/ -> \"@+id/ in XML files", aar, rel); return "\"@+id/"; });
        // XML attributes naming android: attrs absent from API 29 are removed from every element.
        return replace(s, ANDROID_XML_ATTR, m -> {
            if (frameworkAttrs.contains(m.group(1))) return m.group();
            count("XML attribute android:X newer than API " + MAX_API + " dropped", aar, rel + ": android:" + m.group(1));
            return "";
        });
    }

    // ---------------------------------------------------------------- library R classes (recipe section 6)

    static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");

    /**
     * Runs after aapt. It takes the symbol list from each library's own R.txt and the values from
     * the merged R.txt aapt wrote into gen.
     */
    void libraryR(Map<String, Path> unpacked) throws IOException {
        Map<String, String> values = new HashMap<>();           // "type name" -> value text, from the final R.txt
        Map<String, String> javaTypes = new HashMap<>();
        for (String l : Files.readAllLines(gen.resolve("R.txt"))) {
            // Limit 4 keeps array values whole. "int[] styleable Foo { 0x7f010000, 0x7f010001 }"
            // gives Java type int[], type styleable, name Foo and the braced value.
            String[] p = l.split(" ", 4);
            if (p.length < 4) continue;
            values.put(p[1] + " " + p[2], p[3]);
            javaTypes.put(p[1] + " " + p[2], p[0]);
        }
        // The app's package is taken from the first package="..." in its manifest.
        String appPackage = matchOrNull(PACKAGE, Files.readString(manifest));
        Map<String, Set<String>> symbols = new TreeMap<>();   // package -> "type name", AARs sharing a package merged
        for (Path dir : unpacked.values()) {
            Path rtxt = dir.resolve("R.txt"), man = dir.resolve("AndroidManifest.xml");
            // Libraries with no, or an empty, R.txt or no manifest get no R class.
            if (!Files.isRegularFile(rtxt) || Files.size(rtxt) == 0 || !Files.isRegularFile(man)) continue;
            String pkg = matchOrNull(PACKAGE, Files.readString(man));
            // The app package and extra packages are skipped, because aapt already wrote their
            // R.java.
            if (pkg == null || pkg.equals(appPackage) || extraPackages.contains(pkg)) continue;
            // AARs sharing a package are merged into one set in first-seen order, so they yield
            // one R class.
            Set<String> set = symbols.computeIfAbsent(pkg, k -> new LinkedHashSet<>());
            for (String l : Files.readAllLines(rtxt)) {
                String[] p = l.split(" ", 4);
                if (p.length == 4) set.add(p[1] + " " + p[2]);
            }
        }
        int missing = 0;
        for (Map.Entry<String, Set<String>> e : symbols.entrySet()) {
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (String key : e.getValue()) {
                String v = values.get(key);
                // A library symbol not present in the final table is counted and left out of the
                // class.
                if (v == null) { missing++; continue; }
                String type = key.substring(0, key.indexOf(' ')), name = key.substring(key.indexOf(' ') + 1);
                byType.computeIfAbsent(type, k -> new StringBuilder()).append("        public static ").append(javaTypes.get(key))
                    .append(' ').append(name).append(" = ").append(v).append(";\n");
            }
            StringBuilder src = new StringBuilder("/* Generated by AarTool from the library's R.txt with the final ids. */\n")
                .append("package ").append(e.getKey()).append(";\n\npublic final class R {\n    private R() {}\n");
            byType.forEach((t, body) -> src.append("\n    public static final class ").append(t).append(" {\n        private ")
                .append(t).append("() {}\n").append(body).append("    }\n"));
            // Package com.a.b gives gen/com/a/b/R.java.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n").toString());
        }
        System.out.println("[AarTool] library R: " + symbols.size() + " packages (" + missing
            + " symbols absent from the final table left out)");
    }

    /**
     * Returns group 1 of the first match only, or null when nothing matches.
     */
    static String matchOrNull(Pattern p, String s) {
        Matcher m = p.matcher(s);
        return m.find() ? m.group(1) : null;
    }
}
