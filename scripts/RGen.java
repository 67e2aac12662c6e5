// Writes one R class per library package from that library's own R.txt, with the ids that aapt
// gave the merged resources (the app's R.txt). Called by scripts/android-resources.sh:
//   java scripts/RGen.java <app R.txt> <out dir> <app package> pkg=<lib R.txt> ...
// A symbol that the merged resources lack gets 0 (an empty array for a styleable).
import java.io.IOException;
import java.nio.file.*;
import java.util.*;

public class RGen {
    public static void main(String[] args) throws IOException {
        Map<String, String> app = read(Path.of(args[0]));
        Path out = Path.of(args[1]);
        String appPkg = args[2];
        Map<String, TreeMap<String, TreeMap<String, String>>> perPkg = new TreeMap<>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String pkg = args[i].substring(0, eq);
            if (pkg.equals(appPkg)) continue;
            TreeMap<String, TreeMap<String, String>> types = perPkg.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(Path.of(args[i].substring(eq + 1)))) {
                String[] p = line.trim().split("\\s+", 4);
                if (p.length < 3) continue;
                String key = p[0] + " " + p[1] + " " + p[2];
                String value = app.get(key);
                if (value == null) value = p[0].equals("int[]") ? "{ }" : "0";
                types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[0] + " " + p[2], value);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeMap<String, String>>> e : perPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> type : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (Map.Entry<String, String> s : type.getValue().entrySet()) {
                    String[] kn = s.getKey().split(" ");
                    sb.append("    public static final ").append(kn[0]).append(' ').append(kn[1]).append(" = ")
                      .append(kn[0].equals("int[]") ? "new int[] " : "").append(s.getValue()).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path dir = out.resolve(e.getKey().replace('.', '/'));
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("R.java"), sb);
        }
    }

    /** "type class name" -> value, from an R.txt. */
    static Map<String, String> read(Path rtxt) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.trim().split("\\s+", 4);
            if (p.length == 4) m.put(p[0] + " " + p[1] + " " + p[2], p[3]);
        }
        return m;
    }
}
