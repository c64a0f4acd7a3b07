package braverex.jpos;

import static braverex.jpos.Devices.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PrinterTest {
    static final int RECEIPT = POSPrinterConst.PTR_S_RECEIPT;
    static final String ESC = "\u001b", GS = "\u001d";
    BlockingQueue<StatusUpdateEvent> status = queue();
    BlockingQueue<OutputCompleteEvent> complete = queue();
    POSPrinter printer = new POSPrinter();
    Devices.Pty pty;

    @BeforeEach
    void open() throws Exception {
        pty = new Devices.Pty("/dev/ttyUSB3");
        printer.addStatusUpdateListener(status::add);
        printer.addOutputCompleteListener(complete::add);
        printer.open("POSPrinter");
        printer.claim(1000);
        printer.setDeviceEnabled(true);
    }

    @AfterEach
    void close() throws Exception {
        printer.close();
        pty.close();
    }

    @Test
    void print() throws Exception {
        printer.printNormal(RECEIPT, "Hello\n");
        printer.cutPaper(100);
        assertEquals("Hello\n" + GS + "V\0", pty.read(9));
    }

    @Test
    void asyncPrint() throws Exception {
        printer.setAsyncMode(true);
        printer.printNormal(RECEIPT, "one\n");
        printer.printNormal(RECEIPT, "two\n");
        assertEquals(2, printer.getOutputID());
        assertEquals(1, next(complete).getOutputID());
        assertEquals(2, next(complete).getOutputID());
        assertEquals("one\ntwo\n", pty.read(8));
    }

    @Test
    void statusBytes() throws Exception {
        // cover open, paper empty
        pty.send("\u0020\0\u000c\0");
        assertEquals(JposConst.JPOS_PS_ONLINE, next(status).getStatus());
        assertEquals(POSPrinterConst.PTR_SUE_COVER_OPEN, next(status).getStatus());
        assertEquals(POSPrinterConst.PTR_SUE_REC_EMPTY, next(status).getStatus());
        assertTrue(printer.getCoverOpen());
        assertTrue(printer.getRecEmpty());
        assertEquals(JposConst.JPOS_PS_ONLINE, printer.getPowerState());

        // cover closed, paper near end
        pty.send("\0\0\u0003\0");
        assertEquals(POSPrinterConst.PTR_SUE_COVER_OK, next(status).getStatus());
        assertEquals(POSPrinterConst.PTR_SUE_REC_NEAREMPTY, next(status).getStatus());
        assertFalse(printer.getCoverOpen());

        // paper back
        pty.send("\0\0\0\0");
        assertEquals(POSPrinterConst.PTR_SUE_REC_PAPEROK, next(status).getStatus());
        assertFalse(printer.getRecEmpty());
    }

    @Test
    void escapeSequences() throws Exception {
        String[][] cases = {
            {ESC + "|bCbold" + ESC + "|!bC", ESC + "E\1bold" + ESC + "E\0"},
            {ESC + "|uC" + ESC + "|!uC", ESC + "-\1" + ESC + "-\0"},
            {ESC + "|1C" + ESC + "|2C" + ESC + "|3C" + ESC + "|4C", GS + "!\0" + GS + "!\u0010" + GS + "!\1" + GS + "!\u0011"},
            {ESC + "|cA" + ESC + "|rA", ESC + "a\1" + ESC + "a\2"},
            {ESC + "|N", ESC + "E\0" + ESC + "-\0" + GS + "!\0" + ESC + "a\0"},
            {ESC + "|50P" + ESC + "|fP", GS + "V\1" + GS + "VA\0"},
            {ESC + "|3lF", ESC + "d\3"},
            // sequences of capabilities the printer does not have are not printed
            {ESC + "|iCa" + ESC + "|2rCb" + ESC + "|100sL", "ab"},
        };
        for (String[] c : cases) {
            printer.printImmediate(RECEIPT, c[0]);
            assertEquals(c[1], pty.read(c[1].length()), c[0]);
        }
    }

    @Test
    void printWhileDisabled() throws Exception {
        printer.setDeviceEnabled(false);
        JposException e = assertThrows(JposException.class, () -> printer.printNormal(RECEIPT, "x"));
        assertEquals(JposConst.JPOS_E_DISABLED, e.getErrorCode());
        e = assertThrows(JposException.class, () -> printer.printBarCode(RECEIPT, "1", 101, 10, 10, -2, -11));
        assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        assertEquals("", pty.read(1));
    }
}
