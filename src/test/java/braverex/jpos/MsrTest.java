/*
 * Tests the MSR service through the JavaPOS MSR control, fed by a pseudo-terminal on a serial port
 * or by typed text on the "KB" wedge port. Each test points the "MSR" entry at a port and opens it
 * through open(). It then sends a swipe and checks two things: the DataEvent status, which packs
 * the track lengths into bytes, and the track data and fields parsed from the swipe. DataEvents go
 * to one queue through the listener added in open, and next takes them in order.
 */
package braverex.jpos;

import static braverex.jpos.Devices.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;

import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;
import jpos.events.DataEvent;

import org.junit.jupiter.api.Test;

class MsrTest {
    /**
     * 48 characters long. The name field holds surname, suffix after the space, first name after
     * the slash, middle initial, and title after the dot.
     */
    static final String TRACK1 = "B4111111111111111^DOE JR/JOHN Q.MR^2512101123456";
    /**
     * 27 characters: the account, then after the equals sign the expiry 2512, the service code 101
     * and the discretionary data 987.
     */
    static final String TRACK2 = "4111111111111111=2512101987";
    BlockingQueue<DataEvent> events = queue();

    MSR open(String port) throws JposException {
        entry("MSR").modifyPropertyValue("portName", port);
        MSR m = new MSR();
        m.addDataListener(events::add);
        m.open("MSR");
        m.claim(1000);
        m.setDeviceEnabled(true);
        // ParseDecodeData must be on for the account, name and expiry getters to be filled.
        m.setParseDecodeData(true);
        m.setDataEventEnabled(true);
        return m;
    }

    // a swipe's DataEvent, its status the lengths of tracks 1, 2 and 3
    int swipe(MSR m, String card) throws Exception {
        type(card + "\n");
        DataEvent e = next(events);
        // Delivering a DataEvent turns DataEventEnabled off under JavaPOS, so it is set again
        // here, or the next swipe would not be reported.
        m.setDataEventEnabled(true);
        return e.getStatus();
    }

    @Test
    void serialSwipe() throws Exception {
        try (Devices.Pty pty = new Devices.Pty("/dev/ttyUSB1")) {
            MSR m = open("/dev/ttyUSB1");
            // The percent sign starts track 1, a semicolon starts tracks 2 and 3, a question mark
            // ends each track and the CR ends the swipe.
            pty.send("%" + TRACK1 + "?;" + TRACK2 + "?;0123?\r");
            // 48 | 27 << 8 | 4 << 16 = 48 + 6912 + 262144 = 269104.
            assertEquals(TRACK1.length() | TRACK2.length() << 8 | 4 << 16, next(events).getStatus());
            assertEquals(TRACK1, new String(m.getTrack1Data()));
            assertEquals(TRACK2, new String(m.getTrack2Data()));
            assertEquals("0123", new String(m.getTrack3Data()));
            assertEquals("4111111111111111", m.getAccountNumber());

            // a swipe cut off before its CR does not hold up release
            pty.send("%B41");
            // The pause lets the reader take in the partial bytes before close.
            Thread.sleep(100);
            long start = System.nanoTime();
            m.close();
            // Close must return within one second, 1_000_000_000 ns.
            assertTrue(System.nanoTime() - start < 1_000_000_000L);
        }
    }

    // a device error: the port's stream throws; the reader marks the error and does not spin
    @Test
    void deviceError() throws Exception {
        try (Devices.Pty pty = new Devices.Pty("/dev/ttyUSB1")) {
            MSR m = open("/dev/ttyUSB1");
            PrintStream err = System.err;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Stderr is captured so the test can count how often the reader prints its error.
            System.setErr(new PrintStream(printed, true));
            PortObj.sp[2].close();
            Thread.sleep(500);
            // Stderr is restored before any assertion, so a failure does not leave it captured for
            // later tests.
            System.setErr(err);
            // The error flag is read while the MSR is still open, ahead of close.
            boolean error = PortObj.tMR[2].isError();
            m.close();
            assertTrue(error);
            // split gives one piece more than the number of "run error" matches, so fewer than 99
            // reports may be printed in the 500 ms.
            assertTrue(printed.toString().split("run error").length < 100);
        }
    }

    @Test
    void wedgeSwipe() throws Exception {
        MSR m = open("KB");
        // Only track 2 is present: 27 << 8 = 6912.
        assertEquals(TRACK2.length() << 8, swipe(m, ";" + TRACK2 + "?"));
        assertEquals(TRACK2, new String(m.getTrack2Data()));
        m.close();
    }

    @Test
    void tracksAndFields() throws Exception {
        MSR m = open("KB");
        swipe(m, "%" + TRACK1 + "?;" + TRACK2 + "?");
        assertEquals("4111111111111111", m.getAccountNumber());
        assertEquals("2512", m.getExpirationDate());
        assertEquals("101", m.getServiceCode());
        assertEquals("DOE", m.getSurname());
        assertEquals("JR", m.getSuffix());
        assertEquals("JOHN", m.getFirstName());
        assertEquals("Q", m.getMiddleInitial());
        assertEquals("MR", m.getTitle());
        assertEquals("123456", new String(m.getTrack1DiscretionaryData()));
        assertEquals("987", new String(m.getTrack2DiscretionaryData()));

        // track 2 alone gives the account; tracks not asked for are left out
        m.setTracksToRead(MSRConst.MSR_TR_2);
        // The swipe carries both tracks, but the status holds only track 2's length.
        assertEquals(TRACK2.length() << 8, swipe(m, "%" + TRACK1 + "?;" + TRACK2 + "?"));
        assertEquals(0, m.getTrack1Data().length);
        assertEquals("4111111111111111", m.getAccountNumber());
        // The name comes only from track 1, which was not read.
        assertEquals("", m.getSurname());

        // tracks that do not parse are reported, with no fields
        m.setTracksToRead(MSRConst.MSR_TR_1_2_3);
        // 5 | 3 << 8 = 773, the lengths of "HELLO" and "123".
        assertEquals(5 | 3 << 8, swipe(m, "%HELLO?;123?"));
        assertEquals("HELLO", new String(m.getTrack1Data()));
        assertEquals("", m.getAccountNumber());
        assertEquals("", m.getExpirationDate());

        // without ParseDecodeData no fields are parsed
        m.setParseDecodeData(false);
        swipe(m, "%" + TRACK1 + "?");
        assertEquals("", m.getAccountNumber());
        m.close();
    }
}
