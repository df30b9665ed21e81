package org.torneren.panini;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * A copy of the repository's data folder in which Panini.main runs as a separate process, since
 * the program reads and writes its files relative to the working folder.
 */
class RunFolder {
    final Path dir;

    RunFolder(Path dir) throws IOException {
        this.dir = dir;
        for (String name : new String[] {"files", "graphSlp", "simulation", "deskcheck.head"}) {
            Path from = Paths.get(name);
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    Path to = dir.resolve(p.toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to);
                }
            }
        }
    }

    /** Runs Panini.main and returns what it printed. */
    String run() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "org.torneren.panini.Panini").directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    void write(String name, String text) throws IOException {
        Files.writeString(dir.resolve(name), text);
    }

    boolean exists(String name) {
        return new File(dir.toFile(), name).exists();
    }
}
