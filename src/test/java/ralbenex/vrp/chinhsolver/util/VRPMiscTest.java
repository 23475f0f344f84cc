/*
 * Checks that VRPMisc.createAlgoConfig reads the algorithm XML at a given path, and that for a
 * path with no file it yields the configuration packed in the program's jar. The jar is built here
 * from target/classes and opened in a new class loader whose parent is the platform loader, so
 * VRPMisc and its resources come from the jar.
 */
package ralbenex.vrp.chinhsolver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VRPMiscTest {

    @Test
    void createAlgoConfigReadsThePathOrTheBundledConfigFromTheJar(@TempDir Path dir) throws Exception {
        Path xml = dir.resolve("algo.xml");
        Files.writeString(xml, "<algorithm><iterations>7</iterations></algorithm>");
        assertEquals(7, VRPMisc.createAlgoConfig(xml.toString()).getXMLConfiguration().getInt("iterations"));

        // The main classes and resources packed in a jar, as the built program runs them.
        Path classes = Path.of("target", "classes");
        Path jar = dir.resolve("chinh-solver.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names use '/' whatever the platform separator is, as jar paths require.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, (OutputStream) out);
            }
        }
        List<URL> urls = new ArrayList<>(List.of(jar.toUri().toURL()));
        // Entries under target are left out so the jar is the only source of VRPMisc, while
        // library jars stay so its dependencies still resolve.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!Path.of(entry).toAbsolutePath().startsWith(Path.of("target").toAbsolutePath())) urls.add(Path.of(entry).toUri().toURL());
        }
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // Reflection is needed because this loader's VRPMisc is a different class from the
            // test's own. Since none.xml is never written, the 500 iterations must come from the
            // configuration inside the jar.
            Object algo = loader.loadClass(VRPMisc.class.getName()).getMethod("createAlgoConfig", String.class)
                    .invoke(null, dir.resolve("none.xml").toString());
            Object config = algo.getClass().getMethod("getXMLConfiguration").invoke(algo);
            assertEquals(500, config.getClass().getMethod("getInt", String.class).invoke(config, "iterations"));
        }
    }
}
