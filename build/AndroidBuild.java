/*
 * Prepares Android resources and library classes for a plain Maven build. main reads the two AAR
 * lists and unpacks each AAR, skipping the work when a .done stamp still matches the lists. It
 * then runs aapt once over the app's res, every library's res and a generated ids file. writeIds
 * must run before aapt, because its output directory joins the -S list. writeLibraryR must run
 * after aapt, because it reads the R.txt that --output-text-symbols writes into target; the last
 * step writes the properties file for tests.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by antrun at generate-sources: unpacks the AARs that Maven resolved, puts their
 * classes on the class paths, compiles the app's and the libraries' resources with Debian's aapt,
 * writes each library's R class, and tells Robolectric where the manifest and resources are.
 * Arguments: project dir, target dir, aapt command, framework-res.apk.
 */
public class AndroidBuild {

    /**
     * The package aapt writes the app's R class into. It is also passed to the test config, and a
     * library whose manifest declares this same package gets no separate R.
     */
    static final String R_PACKAGE = "com.idw.transformers.reader";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> testAars = readList(target.resolve("aars-test.txt"));
        // A test AAR that main also uses is unpacked only once, into classes; removeAll drops it
        // from the test list by path equality.
        testAars.removeAll(mainAars);

        Path aarDir = target.resolve("aars");
        // Unpacked once for the AAR lists that Maven resolved; a changed list unpacks them again.
        String lists = mainAars + "\n" + testAars;
        // The stamp holds the exact text of both lists, so a reordered list also counts as a
        // change. When unpacked is true, unpack only computes directory names, and the classes
        // extracted by an earlier run stay as they are.
        boolean unpacked = Files.exists(aarDir.resolve(".done")) && Files.readString(aarDir.resolve(".done")).equals(lists);
        List<Path> libraries = new ArrayList<>();
        for (Path aar : mainAars) {
            // Only main AARs are collected as libraries. Their res directories and R.txt feed aapt
            // and writeLibraryR, while test AARs only add classes to test-classes.
            libraries.add(unpack(aar, aarDir, target.resolve("classes"), unpacked));
        }
        for (Path aar : testAars) {
            unpack(aar, aarDir, target.resolve("test-classes"), unpacked);
        }
        Files.createDirectories(aarDir);
        // The stamp is written only after every unpack returned without an exception, so a run
        // that failed part way unpacks everything again next time.
        Files.writeString(aarDir.resolve(".done"), lists);

        // -f overwrites earlier output, -m creates package directories under the -J directory, and
        // --auto-add-overlay lets later -S directories add resources the earlier ones lack. -I
        // puts the framework-res.apk from args[3] on the include path so android: resources
        // resolve.
        List<String> command = new ArrayList<>(List.of(args[2], "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[3], "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString(), "--custom-package", R_PACKAGE,
                "--output-text-symbols", target.toString()));
        // Order matters to aapt, where the first -S directory that defines a resource takes
        // precedence. The app's res is listed first, then each library in main-list order, with
        // the generated ids last.
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res"));
        for (Path library : libraries) {
            if (Files.isDirectory(library.resolve("res"))) {
                resDirs.add(library.resolve("res"));
            }
        }
        // writeIds scans every directory collected so far, the app's included. The directory it
        // returns is added as one more -S entry.
        resDirs.add(writeIds(resDirs, target.resolve("generated-ids")));
        for (Path res : resDirs) {
            command.add("-S");
            command.add(res.toString());
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            command.add("-A");
            command.add(base.resolve("src/main/assets").toString());
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO sends aapt's messages to the build log. A non-zero exit stops the build before
        // any library R class or test config is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        writeLibraryR(libraries, target.resolve("R.txt"), target.resolve("generated-sources/r"));

        // Robolectric reads this properties file from the test resources to find the manifest, the
        // compiled resource package and the package of R.
        Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + R_PACKAGE + "\n");
    }

    /**
     * Splits the file on the platform path separator (':' on Unix, ';' on Windows). A blank file
     * gives an empty list rather than one empty path.
     */
    static List<Path> readList(Path file) throws IOException {
        String text = Files.readString(file).trim();
        List<Path> paths = new ArrayList<>();
        if (!text.isEmpty()) {
            for (String entry : text.split(java.io.File.pathSeparator)) {
                paths.add(Paths.get(entry));
            }
        }
        return paths;
    }

    /** Unpacks one AAR (jetified when it was built against the support library) and extracts its classes. */
    static Path unpack(Path aar, Path aarDir, Path classes, boolean done) throws Exception {
        // The directory name comes from the last three folders of the AAR's repository path. For
        // example, com/example/bar/1.0/bar-1.0.aar gives 'example-bar-1.0'.
        Path version = aar.getParent();
        String name = version.getParent().getParent().getFileName() + "-" + version.getParent().getFileName()
                + "-" + version.getFileName();
        Path dir = aarDir.resolve(name);
        // With done set, nothing is read or written, and the directory from an earlier run is
        // returned as it stands.
        if (done) {
            return dir;
        }
        // Only AARs whose name starts with this prefix go through Jetifier. Jetifier writes a
        // transformed copy next to the unpack directory, named after it with '.aar', and that copy
        // is unpacked instead of the original.
        if (name.startsWith("astuetz-pagerslidingtabstrip")) {
            Path jetified = aarDir.resolve(name + ".aar");
            Files.createDirectories(aarDir);
            Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true,
                    false, false, null).transform2(java.util.Set.of(new FileMapping(aar.toFile(), jetified.toFile())),
                    true, false);
            aar = jetified;
        }
        // extract replaces existing files of the same name.
        extract(aar, dir);
        // classes.jar plus any jars under libs/ are merged into the one shared classes directory.
        // A jar that does not exist (for example an AAR without classes.jar) is passed over by the
        // exists check.
        List<Path> jars = new ArrayList<>();
        jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                jars.addAll(libs.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()));
            }
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) {
                extract(jar, classes);
            }
        }
        if (Files.isDirectory(dir.resolve("res"))) {
            fixResources(dir.resolve("res"));
        }
        return dir;
    }

    static void extract(Path zip, Path into) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path out = into.resolve(entry.getName()).normalize();
                // Directory entries are skipped because parents are created on demand for files.
                // An entry such as '../x' normalizes outside into and is dropped, and META-INF
                // entries never reach the output.
                if (entry.isDirectory() || !out.startsWith(into) || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites the two constructs of newer AARs that aapt v1 cannot read. */
    static void fixResources(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path xml : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(xml);
                // A standalone <id name="x"/> becomes <item type="id" name="x"/>. An android: attr
                // loses its format whether format comes before or after the name. For example,
                // <attr format="color" name="android:textColor"/> becomes <attr
                // name="android:textColor"/>.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                // Files are written only when one of the patterns matched, so unchanged files keep
                // their timestamps.
                if (!fixed.equals(text)) {
                    Files.writeString(xml, fixed);
                }
            }
        }
    }

    /** Declares every id that any layout names, so that an @id used before its @+id resolves. */
    static Path writeIds(List<Path> resDirs, Path out) throws IOException {
        // Both '@+id/title' and '@id/title' yield 'title', in any .xml under res, not only
        // layouts. The TreeSet removes duplicates and sorts, so the same inputs give the same file
        // every run.
        Pattern id = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
        TreeSet<String> names = new TreeSet<>();
        // The generated-ids directory is not in resDirs yet at this call, so an ids.xml from a
        // previous run is never scanned.
        for (Path res : resDirs) {
            if (!Files.isDirectory(res)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(res)) {
                for (Path xml : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = id.matcher(Files.readString(xml));
                    while (m.find()) {
                        names.add(m.group(1));
                    }
                }
            }
        }
        StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String name : names) {
            // Names are written without XML escaping; the pattern admits only letters, digits, '_'
            // and '.', so none is needed.
            values.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
        }
        // aapt reads value resources from a values/ subfolder. out, the res root, is what is
        // returned for the -S list.
        Path file = out.resolve("values/ids.xml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, values.append("</resources>\n"));
        return out;
    }

    /** Writes each library's R class with the ids that aapt gave the merged resources. */
    static void writeLibraryR(List<Path> libraries, Path appSymbols, Path sources) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        // Each line of aapt's R.txt reads '<java type> <resource type> <name> <value>'. For
        // example, 'int string app_name 0x7f0b0001' becomes key 'string app_name' with value 'int
        // 0x7f0b0001'. Splitting into at most four parts keeps a styleable array's '{ ... }' value
        // whole.
        for (String line : Files.readAllLines(appSymbols)) {
            String[] parts = line.split(" ", 4);
            values.put(parts[1] + " " + parts[2], parts[0] + " " + parts[3]);
        }
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        Pattern packageAttr = Pattern.compile("package=\"([^\"]+)\"");
        for (Path library : libraries) {
            Path symbols = library.resolve("R.txt");
            // A library with no R.txt, or an empty one, gets no R class.
            if (!Files.exists(symbols) || Files.size(symbols) == 0) {
                continue;
            }
            Matcher m = packageAttr.matcher(Files.readString(library.resolve("AndroidManifest.xml")));
            // The R class goes into the package its manifest declares. A library without a package
            // attribute, or with the app's own package that aapt already wrote, is skipped.
            if (!m.find() || m.group(1).equals(R_PACKAGE)) {
                continue;
            }
            // Libraries that declare the same package merge into one R class.
            TreeMap<String, TreeSet<String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(symbols)) {
                String[] parts = line.split(" ", 4);
                // Only symbols the app's merged R.txt also has are kept, so every field takes the
                // app's final id rather than the library's own numbering.
                if (parts.length == 4 && values.containsKey(parts[1] + " " + parts[2])) {
                    types.computeIfAbsent(parts[1], k -> new TreeSet<>()).add(parts[2]);
                }
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> pkg : byPackage.entrySet()) {
            // TreeMaps and TreeSets order packages, types and names, so the generated source is
            // stable from run to run.
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> type : pkg.getValue().entrySet()) {
                java.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String name : type.getValue()) {
                    // For type string, name app_name and stored value 'int 0x7f0b0001', this
                    // appends 'public static final int app_name = 0x7f0b0001;'.
                    String[] value = values.get(type.getKey() + " " + name).split(" ", 2);
                    java.append("    public static final ").append(value[0]).append(' ').append(name).append(" = ")
                            .append(value[1]).append(";\n");
                }
                java.append("  }\n");
            }
            Path file = sources.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.write(file, java.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
