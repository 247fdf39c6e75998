/*
 * Builds aapt's public.xml and ids.xml from R.java and the resource folders. A first pass reads
 * R.java, taking each inner class as the resource type and each decimal int field in it as that
 * type's id. A second pass walks every folder given after R.java and records which resources the
 * folders really define, keyed by the name R.java would use. The output joins the two: an R.java
 * entry gets a public line only when some folder defines it. Both files are written after all
 * folders are scanned, into the values folder of the first folder given.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Build step (build/aapt.sh): writes values/public.xml and values/ids.xml into the copied res folder,
 * so that aapt gives each resource that exists the id that the first commit's R.java gives it.
 * Usage: java build/PublicIds.java R.java RES_DIR [MORE_RES_DIRS...]
 */
public class PublicIds {
    /** RoundedImageView 1.3.0 reads these by index after R.java's corner_radius, border_width, border_color. */
    static final Map<String, String> EXTRA_ATTRS = Map.of("mutate_background", "0x7f010030", "oval", "0x7f010031");

    static final Pattern CLASS = Pattern.compile("static final class (\\w+)");
    static final Pattern INT = Pattern.compile("public static final int (\\w+) = (\\d+);");
    static final Pattern VALUE = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|bool|integer|style|attr|array|plurals|drawable|item)\\b([^>]*)>");
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Map<String, Map<String, Long>> ids = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher m = INT.matcher(line);
            // Styleable fields are attribute arrays and indexes into them, not resource ids, so
            // they get no public line.
            if (type != null && !type.equals("styleable") && m.find())
                ids.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(m.group(1), Long.parseLong(m.group(2)));
        }
        // type -> java name -> resource name, for each resource present
        Map<String, Map<String, String>> present = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Paths.get(args[i]))) {
                for (Path dir : dirs) {
                    // The type is the folder name up to its first qualifier: drawable-hdpi gives
                    // drawable and values-v21 gives values.
                    String dirType = dir.getFileName().toString().split("-")[0];
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                        for (Path f : files) {
                            String file = f.getFileName().toString();
                            if (!dirType.equals("values")) {
                                // Everything from the first dot is cut, so ic_lock.9.png names the
                                // resource ic_lock.
                                String name = file.replaceAll("\\..*$", "");
                                present.computeIfAbsent(dirType, k -> new HashMap<>()).put(name, name);
                                continue;
                            }
                            Matcher v = VALUE.matcher(Files.readString(f));
                            while (v.find()) {
                                Matcher n = NAME.matcher(v.group(2));
                                // A name with a colon refers to another package's attribute, which
                                // these folders do not define.
                                if (!n.find() || n.group(1).contains(":")) continue;
                                String t = v.group(1);
                                // An item tag takes its type from its type attribute, as an item
                                // of type id does; an item without one, such as a style's item, is
                                // skipped.
                                if (t.equals("item")) {
                                    Matcher it = TYPE.matcher(v.group(2));
                                    if (!it.find()) continue;
                                    t = it.group(1);
                                }
                                // string-array and integer-array fold into array, the single class
                                // R.java has for all of them.
                                if (t.endsWith("array")) t = "array";
                                // R.java turns dots into underscores, so a style Theme.Main is
                                // looked up as Theme_Main while public.xml keeps the real name.
                                present.computeIfAbsent(t, k -> new HashMap<>()).put(n.group(1).replace('.', '_'), n.group(1));
                            }
                        }
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each R.java id is declared here and marked present, so it keeps its number even when no
        // layout defines it any more.
        for (String name : ids.getOrDefault("id", Map.of()).keySet()) {
            idsXml.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            present.computeIfAbsent("id", k -> new HashMap<>()).put(name, name);
        }
        for (Map.Entry<String, Map<String, Long>> t : ids.entrySet()) {
            Map<String, String> here = present.getOrDefault(t.getKey(), Map.of());
            for (Map.Entry<String, Long> e : t.getValue().entrySet()) {
                String name = here.get(e.getKey());
                if (name != null)
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(), name, e.getValue()));
            }
        }
        Map<String, String> attrs = present.getOrDefault("attr", Map.of());
        EXTRA_ATTRS.forEach((name, id) -> {
            if (attrs.containsKey(name))
                pub.append(String.format("  <public type=\"attr\" name=\"%s\" id=\"%s\"/>%n", name, id));
        });
        Path values = Paths.get(args[1], "values");
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), pub.append("</resources>\n").toString());
        Files.writeString(values.resolve("ids.xml"), idsXml.append("</resources>\n").toString());
    }
}
