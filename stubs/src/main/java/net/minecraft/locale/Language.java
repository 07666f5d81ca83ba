// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** The English strings of every {@code assets/<ns>/lang/en_us.json} on the class path. */
public class Language {

    private static volatile Language instance;

    private final Map<String, String> strings;

    protected Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                language = instance;
            }
        }
        return language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    /** English reads left to right. */
    public boolean isDefaultRightToLeft() {
        return false;
    }

    private static Map<String, String> load() {
        Map<String, String> strings = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    try (JarFile jar = connection.getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            JarEntry entry = e.nextElement();
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (Reader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                                    read(reader, strings);
                                }
                            }
                        }
                    }
                } else if (root.getProtocol().equals("file")) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                            try (Reader reader = Files.newBufferedReader(lang, StandardCharsets.UTF_8)) {
                                read(reader, strings);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read the language files", e);
        }
        return strings;
    }

    private static void read(Reader reader, Map<String, String> into) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        json.entrySet().forEach(e -> into.put(e.getKey(), e.getValue().getAsString()));
    }
}
