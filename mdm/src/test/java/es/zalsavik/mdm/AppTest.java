/*
 * Checks that App.main prints Hello World! by pointing System.out at a buffer; the finally block
 * restores the real stream even if main throws.
 */
package es.zalsavik.mdm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void printsHelloWorld() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Hello World!", buffer.toString().trim());
    }
}
