/*
 * Checks that a licence check turned on through JAD properties ends the MIDlet, both when the
 * server cannot be reached and when a local HTTP server answers with a refusal. Each case waits
 * for the help message, presses fire to dismiss it, and then watches DisplayHelper's static
 * running flag until it turns false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LicenceTest {
    /** True once the MIDlet has ended: DisplayHelper.shutdown() stopped the loop and called notifyDestroyed. */
    static boolean destroyed(Class<?> display) throws Exception {
        // running is static, hence getBoolean(null); false means the loop has stopped.
        java.lang.reflect.Field running = display.getDeclaredField("running");
        running.setAccessible(true);
        return !running.getBoolean(null);
    }

    /** Waits up to 3 s for the MIDlet to end; true when it has. */
    static boolean waitDestroyed(Class<?> display) throws Exception {
        // Sixty polls of 50 ms make the 3 s limit, and the flag is read once more after the loop,
        // so a late stop is still seen.
        for (int i = 0; i < 60 && !destroyed(display); i++) {
            Thread.sleep(50);
        }
        return destroyed(display);
    }

    @Test
    public void aLicenceServerThatCannotBeReachedEndsTheGame() throws Exception {
        Phone.start("EnableMRC: ON", "MRC-URL: http://127.0.0.1:9/check?id=1");
        waitMessage("License: connection failed");
        assertEquals("http://127.0.0.1:9/check?id=1", Phone.get("BaseGame", "mrcUrl"));
        Class<?> display = Phone.type("DisplayHelper");
        assertFalse(destroyed(display));
        Phone.press(Phone.FIRE);
        assertTrue("the game refuses to run", waitDestroyed(display));
        // BaseGame is loaded through the same loader as DisplayHelper, so the MIDlet's own class
        // is read; state 1 shows the boot never reached state 2.
        java.lang.reflect.Field state = display.getClassLoader().loadClass("BaseGame").getDeclaredField("state");
        state.setAccessible(true);
        assertEquals("it never reached the menus", 1, state.getInt(null));
    }

    @Test
    public void aLicenceServerThatRefusesEndsTheGame() throws Exception {
        final String[] asked = new String[1];
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // asked[0] records the request path and query for the check below.
            asked[0] = exchange.getRequestURI().toString();
            byte[] body = "expired".getBytes("US-ASCII");
            // The answer is a 200 status with a body, and the message expected below is built from
            // the body text.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Phone.start("EnableMRC: ON", "MRC-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/mrc?id=1", "CarrierDeviceId: 555");
            waitMessage("License: expired");
            // The game appends subNo, taking its value from CarrierDeviceId, to the configured
            // query.
            assertEquals("/mrc?id=1&subNo=555", asked[0]);
            Class<?> display = Phone.type("DisplayHelper");
            Phone.press(Phone.FIRE);
            assertTrue("a licence that is not valid ends the game", waitDestroyed(display));
        } finally {
            // The server is stopped with no delay inside finally, so it is shut down even when an
            // assertion fails.
            server.stop(0);
        }
    }

    static void waitMessage(String text) throws Exception {
        // Up to 200 polls make about 10 s, and the help lines are joined with spaces, so a message
        // split over lines is compared as one string.
        for (int i = 0; i < 200 && Phone.get("BaseGame", "helpShowing") != Boolean.TRUE; i++) {
            Thread.sleep(50);
        }
        assertEquals(text, String.join(" ", (String[]) Phone.get("BaseGame", "helpLines")));
    }
}
