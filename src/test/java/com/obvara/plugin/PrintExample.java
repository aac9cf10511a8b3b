/*
 * Runs one print through Host as the app would, taking the bill file from a system property, and
 * saves what reached the printer for inspection; it waits only for the first callback result, up
 * to five seconds.
 */
package com.obvara.plugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: prints the PNG named by -Dbill on the printer at -Dmac, the plugin loaded in a Cordova
 * host under Robolectric, and writes the bytes that the printer received to target/printed.bin.
 * mvn -B test -Dtest=PrintExample -Dbill=bill.png
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.ready();
        host.printer();
        String printUrl = host.serve(Files.readAllBytes(Paths.get(System.getProperty("bill"))));
        host.execute("print", System.getProperty("mac", Host.MAC), printUrl);
        host.await(() -> !host.results.isEmpty());
        // The path is relative to the working directory, which under mvn is the project folder.
        Path file = Paths.get("target", "printed.bin");
        Files.write(file, host.printed.toByteArray());
        System.out.println(file + ": " + Files.size(file) + " bytes; callback results: " + host.results);
    }
}
