// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/** The resources of every {@code assets/} folder on the class path (the game's packs). */
public class ReloadableResourceManager implements ResourceManager {

    private final ClassLoader loader = ReloadableResourceManager.class.getClassLoader();

    @Override
    public Optional<Resource> getResource(Identifier id) {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        return loader.getResource(name) == null ? Optional.empty() : Optional.of(() -> loader.getResource(name).openStream());
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        try {
            // Resources come from the class path, not from loaded packs, so there is no reload
            // step and no pack order. When several roots hold the same path, the class loader's
            // first match wins, whereas the game takes the copy from the highest pack.
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    try (JarFile jar = connection.getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String name = e.nextElement().getName();
                            if (!name.endsWith("/")) add(found, name.substring("assets/".length()), folder, filter);
                        }
                    }
                } else if (root.getProtocol().equals("file")) {
                    Path assets = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(assets)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            add(found, assets.relativize(file).toString().replace('\\', '/'), folder, filter);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** {@code relative} is {@code <ns>/<path>} under assets/. */
    private void add(Map<Identifier, Resource> found, String relative, String folder, Predicate<Identifier> filter) {
        int slash = relative.indexOf('/');
        if (slash < 0) return;
        String path = relative.substring(slash + 1);
        if (!path.startsWith(folder + "/")) return;
        Identifier id = Identifier.tryParse(relative.substring(0, slash) + ":" + path);
        if (id != null && filter.test(id)) getResource(id).ifPresent(resource -> found.put(id, resource));
    }
}
