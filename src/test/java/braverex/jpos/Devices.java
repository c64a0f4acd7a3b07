package braverex.jpos;

import java.awt.event.AWTEventListener;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

// The devices of the tests: a serial device on a pseudo-terminal pair, and the keyboard wedge's
// key events handed to the AWT listeners that PortObj.hookKB registers.
class Devices {
    static final Component SOURCE = new Component() { };

    // the jpos.xml entry, for a test to set its properties
    static JposEntry entry(String logicalName) {
        return JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
    }

    static <T> T next(BlockingQueue<T> events) throws InterruptedException {
        return events.poll(3, TimeUnit.SECONDS);
    }

    // a serial device: socat links the service's end at port, the test reads and writes the other
    static class Pty implements AutoCloseable {
        final Process socat;
        final FileInputStream in;
        final FileOutputStream out;

        Pty(String port) throws Exception {
            String dev = "/tmp/jpos-test-" + new File(port).getName();
            socat = new ProcessBuilder("socat", "pty,link=" + port + ",raw,echo=0", "pty,link=" + dev + ",raw,echo=0")
                    .inheritIO().start();
            for (int i = 0; i < 100 && !(new File(port).exists() && new File(dev).exists()); i++) Thread.sleep(20);
            in = new FileInputStream(dev);
            out = new FileOutputStream(dev);
        }

        void send(String s) throws IOException {
            out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        // what the service wrote, once n bytes came or 3 s passed
        String read(int n) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 150 && sb.length() < n; i++) {
                while (in.available() > 0) sb.append((char)in.read());
                if (sb.length() < n) Thread.sleep(20);
            }
            return sb.toString();
        }

        public void close() throws Exception {
            socat.destroy();
            socat.waitFor();
        }
    }

    static void dispatch(KeyEvent e) {
        for (AWTEventListener l : Toolkit.getDefaultToolkit().getAWTEventListeners()) l.eventDispatched(e);
    }

    // one key stroke: pressed, typed when it has a character, released
    static void key(int code, char c) {
        long t = System.currentTimeMillis();
        dispatch(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, t, 0, code, c));
        if (c != KeyEvent.CHAR_UNDEFINED) dispatch(new KeyEvent(SOURCE, KeyEvent.KEY_TYPED, t, 0, KeyEvent.VK_UNDEFINED, c));
        dispatch(new KeyEvent(SOURCE, KeyEvent.KEY_RELEASED, t, 0, code, c));
    }

    static void type(String s) {
        for (char c : s.toCharArray()) key(c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c), c);
    }

    // a key event that carries the keyboard's raw key code, as a keylock's do
    static void raw(int id, int rawCode) {
        dispatch(new KeyEvent(SOURCE, id, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED) {
            public String paramString() { return super.paramString().replaceFirst("rawCode=0", "rawCode=" + rawCode); }
        });
    }

    static <T> BlockingQueue<T> queue() {
        return new LinkedBlockingQueue<T>();
    }
}
