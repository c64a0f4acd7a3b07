/*
 * Tests the POS keyboard service through a serial pseudo-terminal and through the keyboard wedge
 * ("KB"), whose key events are handed straight to the AWT listeners. open sets the entry's port,
 * then opens, claims and enables the keyboard with data events on, and each DataEvent goes to a
 * queue read with a 3-second limit.
 */
package braverex.jpos;

import static braverex.jpos.Devices.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.util.concurrent.BlockingQueue;

import jpos.JposException;
import jpos.POSKeyboard;
import jpos.POSKeyboardConst;
import jpos.events.DataEvent;

import org.junit.jupiter.api.Test;

class KeyboardTest {
    BlockingQueue<DataEvent> events = queue();

    POSKeyboard open(String port) throws JposException {
        entry("POSKeyboard").modifyPropertyValue("portName", port);
        POSKeyboard k = new POSKeyboard();
        k.addDataListener(events::add);
        k.open("POSKeyboard");
        k.claim(1000);
        k.setDeviceEnabled(true);
        k.setDataEventEnabled(true);
        return k;
    }

    // the wedge: F11, the key's code, F12
    void press(String code) {
        key(KeyEvent.VK_F11, KeyEvent.CHAR_UNDEFINED);
        type(code);
        key(KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED);
    }

    @Test
    void serialKey() throws Exception {
        try (Devices.Pty pty = new Devices.Pty("/dev/ttyUSB2")) {
            POSKeyboard k = open("/dev/ttyUSB2");
            // A record of digits ended by a carriage return: "12\r" gives key data 12 and a
            // key-down event.
            pty.send("12\r");
            assertNotNull(next(events));
            assertEquals(12, k.getPOSKeyData());
            assertEquals(POSKeyboardConst.KBD_KET_KEYDOWN, k.getPOSKeyEventType());
            k.close();
        }
    }

    @Test
    void wedgeKey() throws Exception {
        POSKeyboard k = open("KB");
        press("7");
        assertNotNull(next(events));
        assertEquals(7, k.getPOSKeyData());
        k.close();
    }

    @Test
    void autoDisableAndClearInput() throws Exception {
        POSKeyboard k = open("KB");
        // With AutoDisable on, the first delivered event must also leave the device disabled.
        k.setAutoDisable(true);
        press("1");
        assertNotNull(next(events));
        assertFalse(k.getDeviceEnabled());

        // keys wait while disabled; clearInput drops them
        press("2");
        press("3");
        Thread.sleep(200);
        // Keys 2 and 3 stay queued, so the count is 2 until clearInput empties the queue.
        assertEquals(2, k.getDataCount());
        k.clearInput();
        assertEquals(0, k.getDataCount());
        // Both switches are turned back on; with the queue cleared, no event may come within 200
        // ms.
        k.setDataEventEnabled(true);
        k.setDeviceEnabled(true);
        Thread.sleep(200);
        assertTrue(events.isEmpty());

        // with keys waiting, enabling fires the first
        press("4");
        press("5");
        // Only key 4 fires; key 5 stays queued, which leaves a data count of 1.
        assertNotNull(next(events));
        assertEquals(4, k.getPOSKeyData());
        assertEquals(1, k.getDataCount());
        k.close();
    }
}
