/*
 * Tests the JavaPOS Scanner over a pseudo-terminal serial port and over the "KB" keyboard wedge.
 * It also tests how the entry's Model property picks the rule that splits scan data into label and
 * type. open() points the "Scanner" entry at a port and model, then claims and enables with
 * DecodeData on, so ScanDataLabel and ScanDataType are filled. Every DataEvent goes to one queue
 * through the listener added in open.
 */
package braverex.jpos;

import static braverex.jpos.Devices.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.events.DataEvent;

import org.junit.jupiter.api.Test;

class ScannerTest {
    BlockingQueue<DataEvent> events = queue();

    Scanner open(String port, String model) throws JposException {
        entry("Scanner").modifyPropertyValue("portName", port);
        entry("Scanner").modifyPropertyValue("Model", model);
        Scanner s = new Scanner();
        s.addDataListener(events::add);
        s.open("Scanner");
        s.claim(1000);
        s.setDeviceEnabled(true);
        s.setDecodeData(true);
        s.setDataEventEnabled(true);
        return s;
    }

    @Test
    void serialScan() throws Exception {
        try (Devices.Pty pty = new Devices.Pty("/dev/ttyUSB0")) {
            Scanner s = open("/dev/ttyUSB0", "2DScanner");
            // the 2D scanner gets its setup command on claim
            String setup = pty.read(78);
            assertEquals(78, setup.length());
            assertTrue(setup.startsWith("\u001bN10A0A") && setup.endsWith("\r"));

            pty.send("AA012345678905\r");
            assertNotNull(next(events));
            assertEquals("AA012345678905", new String(s.getScanData()));
            assertEquals("012345678905", new String(s.getScanDataLabel()));
            // 101 is UPC-A among the JavaPOS symbology types. The two-character prefix "AA" is
            // stripped, leaving the 12-digit label.
            assertEquals(101, s.getScanDataType());

            // a scan waits in the queue until DataEventEnabled is set again, clearInput drops it
            pty.send("AA012345678905\r");
            // The first event turned DataEventEnabled off, so this scan is only queued, which
            // gives a DataCount of 1.
            Thread.sleep(300);
            assertEquals(1, s.getDataCount());
            s.clearInput();
            assertEquals(0, s.getDataCount());

            s.checkHealth(JposConst.JPOS_CH_INTERNAL);
            assertEquals("External Health Check: Complete", s.getCheckHealthText());
            s.release();
            assertFalse(s.getClaimed());
            s.close();
            assertEquals(JposConst.JPOS_S_CLOSED, s.getState());
        }
    }

    // the wedge: F12, the code, Enter
    String[] scan(Scanner s, String code) throws Exception {
        // F12 has no character, so CHAR_UNDEFINED goes with the key code.
        key(KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED);
        type(code + "\n");
        assertNotNull(next(events));
        // Data events are re-enabled, since each delivered event turns them off.
        s.setDataEventEnabled(true);
        return new String[] {new String(s.getScanData()), new String(s.getScanDataLabel()), "" + s.getScanDataType()};
    }

    @Test
    void wedgeScan() throws Exception {
        Scanner s = open("KB", "");
        assertArrayEquals(new String[] {"A012345678905", "012345678905", "101"}, scan(s, "A012345678905"));
        s.close();
    }

    @Test
    void decodeRulesOfTheModels() throws Exception {
        Scanner s = open("KB", "");
        // With no model, the one-letter code ID is cut off: "E12345670" gives label "12345670"
        // with type 108.
        assertArrayEquals(new String[] {"E12345670", "12345670", "108"}, scan(s, "E12345670"));
        // data with no code ID is its own label; lower case stays as scanned
        assertArrayEquals(new String[] {"12345", "12345", "0"}, scan(s, "12345"));
        assertArrayEquals(new String[] {"Dabc-12", "abc-12", "104"}, scan(s, "Dabc-12"));
        s.close();

        // Under CD3830, "FF" maps to 103, "F" to 104 and "%" to 107, each prefix removed from the
        // label.
        s = open("KB", "CD3830");
        assertArrayEquals(new String[] {"FF12345670", "12345670", "103"}, scan(s, "FF12345670"));
        assertArrayEquals(new String[] {"F0123456", "0123456", "104"}, scan(s, "F0123456"));
        assertArrayEquals(new String[] {"%CODE39", "CODE39", "107"}, scan(s, "%CODE39"));
        s.close();

        // Under 2DScanner the IDs differ: "FFA" gives 103, "P02" gives 204 and "J" gives 143.
        s = open("KB", "2DScanner");
        assertArrayEquals(new String[] {"FFA12345670", "12345670", "103"}, scan(s, "FFA12345670"));
        assertArrayEquals(new String[] {"P02HELLO", "HELLO", "204"}, scan(s, "P02HELLO"));
        assertArrayEquals(new String[] {"J12345", "12345", "143"}, scan(s, "J12345"));
        s.close();
    }

    @Test
    void claimWithoutDeviceFails() throws Exception {
        // No pseudo-terminal is opened on /dev/ttyUSB1 here, so no device answers the claim.
        entry("Scanner").modifyPropertyValue("portName", "/dev/ttyUSB1");
        Scanner s = new Scanner();
        s.open("Scanner");
        JposException e = assertThrows(JposException.class, () -> s.claim(1000));
        // The claim gives up after its 1000 ms with JPOS_E_TIMEOUT and leaves the scanner
        // unclaimed.
        assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
        assertFalse(s.getClaimed());
        s.close();
    }
}
