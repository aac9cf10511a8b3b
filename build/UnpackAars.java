/*
 * For each file in target/aar under the directory given as the first argument, the .class entries
 * of the AAR's inner classes.jar go to target/classes, and R.txt becomes R.java under target/aar-r
 * in the package read from AndroidManifest.xml. Those R sources are compiled together by one javac
 * run after the loop, into target/classes too, and the process exits with javac's status, 0 on
 * success.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Puts the classes of each AAR in target/aar into target/classes, beside a non-final R class per
 * AAR written from its R.txt; Maven itself puts no AAR on a class path.
 */
public class UnpackAars {

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path classes = target.resolve("classes");
        List<String> javacArgs = new ArrayList<>(List.of("-d", classes.toString()));
        for (Path aar : Files.newDirectoryStream(target.resolve("aar"))) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipInputStream jar = new ZipInputStream(zip.getInputStream(zip.getEntry("classes.jar")));
                for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                    if (entry.getName().endsWith(".class")) {
                        Path file = classes.resolve(entry.getName());
                        Files.createDirectories(file.getParent());
                        // Files.copy reads the ZipInputStream only to the end of the current
                        // entry, so each call writes one class; REPLACE_EXISTING lets a class in a
                        // later AAR overwrite one of the same name.
                        Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                String pkg = read(zip, "AndroidManifest.xml").replaceAll("(?s).*package=\"([^\"]+)\".*", "$1");
                // Lines such as "int anim abc_fade_in 0x0" or "int[] styleable ActionBar { 0x0, 0x1 }"
                Map<String, String> types = new TreeMap<>();
                for (String line : read(zip, "R.txt").split("\n")) {
                    // A limit of 4 keeps the rest of the line whole, so "int[] styleable ActionBar
                    // { 0x0, 0x1 }" yields "{ 0x0, 0x1 }", valid as an array initializer; blank or
                    // shorter lines are skipped.
                    String[] field = line.split(" ", 4);
                    if (field.length == 4) {
                        // Example: "int anim abc_fade_in 0x0" appends "public static int
                        // abc_fade_in = 0x0;" to type anim; concat keeps R.txt order within a
                        // type, and the TreeMap sorts the nested classes by type name.
                        types.merge(field[1], "public static " + field[0] + " " + field[2] + " = " + field[3] + ";\n", String::concat);
                    }
                }
                StringBuilder source = new StringBuilder("package " + pkg + ";\npublic class R {\n");
                types.forEach((type, fields) -> source.append("public static class " + type + " {\n" + fields + "}\n"));
                Path file = target.resolve("aar-r/" + pkg.replace('.', '/') + "/R.java");
                Files.createDirectories(file.getParent());
                Files.writeString(file, source + "}\n");
                javacArgs.add(file.toString());
            }
        }
        System.exit(ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(new String[0])));
    }

    private static String read(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        // A missing entry reads as an empty string, so an AAR without R.txt still gets an R with
        // no nested classes.
        return entry == null ? "" : new String(zip.getInputStream(entry).readAllBytes());
    }
}
