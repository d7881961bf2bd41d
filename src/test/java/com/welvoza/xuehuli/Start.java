/*
 * Lines are sent in order to a single UniHost, so modules, answers and started activities carry
 * over from one line to the next; blank lines and lines beginning with # are skipped.
 */
package com.welvoza.xuehuli;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the calls file named by -Dcalls through UniHost, printing each call and what it gave.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        UniHost host = new UniHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                host.run(line);
            }
        }
    }
}
