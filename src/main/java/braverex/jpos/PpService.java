/*
 * Drives an ESC/POS receipt printer through a PortObj made in claim. printNormal, printImmediate
 * and cutPaper check the station and the enabled state, then pass the text through escape, which
 * turns UnifiedPOS escape sequences into ESC/POS bytes. print then writes those bytes at once or,
 * with AsyncMode, queues them under a new OutputID in m_Jobs. Status fields are written by another
 * thread and read by the getters, so they are volatile. release drops the queued jobs before it
 * stops the threads and closes the port; the journal and slip members answer fixed values or
 * reject the call.
 */
package braverex.jpos;

import java.util.concurrent.ConcurrentLinkedQueue;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.services.POSPrinterService17;

//
// JavaPOS POS Printer service, receipt station only, for ESC/POS printers on serial, LAN
// (portName a host), parallel and USB ports (deviceBus Parallel or USB)
//

public class PpService extends DeviceService implements POSPrinterService17 {
     // printer status, kept up by PpRead
     volatile boolean m_CoverOpen;
     volatile boolean m_RecEmpty;
     volatile boolean m_PPPowerOn;
     /**
      * claim sets this before the threads start. While it is set and m_PPPowerOn is false,
      * getPowerState reports JPOS_PS_UNKNOWN instead of OFFLINE.
      */
     volatile boolean m_PPPowerFirst;   // the first status read reports power on
     boolean m_vcom;                    // a virtual COM port: reconnect instead of reopen
     boolean m_rpp300;                  // a printer that is asked for its status

     /**
      * Chooses the print path for printNormal and cutPaper only; printImmediate ignores it.
      */
     boolean m_AsyncMode;               // variable
     /**
      * Raised before each queued job, so the first async job gets 1; synchronous prints leave it
      * unchanged.
      */
     int m_OutputID;                    // variable
     int m_PowerNotify;                 // variable
     int m_MapMode = POSPrinterConst.PTR_MM_DOTS;
     /**
      * setRecLineChars keeps this between 1 and 42.
      */
     int m_RecLineChars = 42;
     boolean m_FlagWhenIdle;

     // print requests for PpWrite: {OutputID, bytes}
     final ConcurrentLinkedQueue<Object[]> m_Jobs = new ConcurrentLinkedQueue<Object[]>();

     /**
      * Made in claim and replaced on each new claim; the print paths reach it only after
      * checkEnabled has seen a claim.
      */
     PortObj po;

     // send a string to the printer
     int wComm(String s) {
       // Uses the same mode argument, 1, as print's byte write, and returns the port's result
       // unchanged.
       return po.wComm(s, 1);
     }

     /**
      * Builds a new JPOS_E_ILLEGAL on each call, for every call this printer rejects.
      */
     static JposException illegal() { return new JposException(JposConst.JPOS_E_ILLEGAL); }

     void checkReceipt(int station) throws JposException {
       // The enabled check runs first, so a closed, unclaimed or disabled service reports that
       // before a wrong station is noticed.
       checkEnabled();
       if (station != POSPrinterConst.PTR_S_RECEIPT) throw illegal();
     }

     // prints now, or with AsyncMode queues for PpWrite
     void print(ByteArray ba, boolean async) throws JposException {
       // The job holds bytes that escape has already translated. The call returns without waiting
       // for output, and the concurrent queue lets another thread take jobs while this one adds
       // them.
       if (async) {
         m_Jobs.add(new Object[] {++m_OutputID, ba.getBytes()});
         return;
       }
       // Any nonzero result from the port becomes JPOS_E_FAILURE; nothing is retried.
       if (po.wComm(ba.getBytes(), 0, 1) != 0) throw new JposException(JposConst.JPOS_E_FAILURE);
     }

     // text with the UnifiedPOS escape sequences ESC | [!] [number] [lower case] upper case turned
     // into the printer's ESC/POS commands; sequences of other capabilities are dropped
     ByteArray escape(String data) {
       // Plain text is gathered in text and flushed into ba before each sequence, so text and
       // commands keep their order.
       ByteArray ba = new ByteArray();
       StringBuffer text = new StringBuffer();
       int len = data.length();
       for (int i = 0; i < len; i++) {
         // An ESC not followed by '|', or an ESC at the very end, stays in the text unchanged.
         if (data.charAt(i) != 0x1b || i + 1 >= len || data.charAt(i + 1) != '|') {
           text.append(data.charAt(i));
           continue;
         }
         ba.append(text.toString());
         text.setLength(0);
         int j = i + 2;
         // A '!' right after '|' is consumed here; only bC and uC look at it.
         boolean not = j < len && data.charAt(j) == '!';
         if (not) j++;
         int n = -1;
         // Digits build n. It stays -1 when there are none, and Math.max makes the first digit
         // start from 0, so "75" gives 75.
         for (; j < len && Character.isDigit(data.charAt(j)); j++) n = Math.max(n, 0) * 10 + data.charAt(j) - '0';
         int k = j;
         while (j < len && Character.isLowerCase(data.charAt(j))) j++;
         String code = data.substring(k, Math.min(j + 1, len));
         i = j;
         if (code.equals("bC")) ba.append(new int[] {0x1b, 'E', not ? 0 : 1});
         else if (code.equals("uC")) ba.append(new int[] {0x1b, '-', not ? 0 : 1});
         else if (code.equals("C") && n >= 1 && n <= 4) ba.append(new int[] {0x1d, '!', new int[] {0, 0, 0x10, 0x01, 0x11}[n]});
         else if (code.equals("cA")) ba.append(new int[] {0x1b, 'a', 1});
         else if (code.equals("rA")) ba.append(new int[] {0x1b, 'a', 2});
         else if (code.equals("N")) ba.append(new int[] {0x1b, 'E', 0, 0x1b, '-', 0, 0x1d, '!', 0, 0x1b, 'a', 0});
         else if (code.equals("P")) ba.append(new int[] {0x1d, 'V', n < 0 || n >= 100 ? 0 : 1});
         else if (code.equals("fP")) ba.append(new int[] {0x1d, 'V', n < 0 || n >= 100 ? 65 : 66, 0});
         else if (code.equals("lF")) ba.append(new int[] {0x1b, 'd', Math.max(n, 1)});
       }
       // Flushes the text after the last sequence; empty data gives an empty array.
       ba.append(text.toString());
       return ba;
     }

     //------------------- jpos part -----------------------

     // services
     public String getDeviceServiceDescription() throws JposException { return "Braverex JavaPOS POS Printer Service"; }
     public int getDeviceServiceVersion() throws JposException { return 1007024; }

     public String getPhysicalDeviceDescription() throws JposException { return "Braverex Receipt Printer"; }
     public String getPhysicalDeviceName() throws JposException { return "Braverex Receipt Printer"; }

     public void claim(int timeout) throws JposException {
       if (m_Opened == false) throw new JposException(JposConst.JPOS_E_CLOSED);
       // A second claim returns without making a new port.
       if (m_Claimed) return;
       // portid maps the entry's deviceBus to the port type.
       po = new PortObj(this, null, m_port, portid(), m_baud, m_mode);
       po.setflowControl(m_flowControl);
       po.open(1);
       // A port that fails to open leaves the service unclaimed and reports JPOS_E_TIMEOUT.
       if (po.error()) throw new JposException(JposConst.JPOS_E_TIMEOUT);
       m_PPPowerFirst = true;
       po.startAll();
       // Set last, so a failed open leaves m_Claimed false and release refuses to run.
       m_Claimed = true;
     }

     public void release() throws JposException {
       if (m_Claimed == false) throw new JposException(JposConst.JPOS_E_ILLEGAL);
       // Queued jobs are dropped first and are not kept for a later claim.
       m_Jobs.clear();
       // The threads stop before the port they use is closed.
       po.stopAll(1);
       po.close(1);
       m_Claimed = false;
       // Releasing also disables the device, so a later claim needs setDeviceEnabled again.
       m_Enabled = false;
     }

     // printing
     public void printNormal(int station, String data) throws JposException { checkReceipt(station); print(escape(data), m_AsyncMode); }
     /**
      * printNormal follows AsyncMode and, with it on, returns before anything is printed.
      * printImmediate writes at once even in AsyncMode and does not go through m_Jobs.
      */
     public void printImmediate(int station, String data) throws JposException { checkReceipt(station); print(escape(data), false); }
     public void cutPaper(int percentage) throws JposException {
       checkReceipt(POSPrinterConst.PTR_S_RECEIPT);
       // The percentage becomes an ESC|nP sequence that goes through escape, so cutPaper(100)
       // gives a full cut and cutPaper(50) a partial one.
       print(escape("\u001b|" + percentage + "P"), m_AsyncMode);
     }
     /**
      * Only empties the queue; it checks no state and does not reset OutputID.
      */
     public void clearOutput() throws JposException { m_Jobs.clear(); }

     public boolean getAsyncMode() throws JposException { return m_AsyncMode; }
     /**
      * Only stored; later printNormal and cutPaper calls read it.
      */
     public void setAsyncMode(boolean async) throws JposException { m_AsyncMode = async; }
     public int getOutputID() throws JposException { return m_OutputID; }
     public boolean getFlagWhenIdle() throws JposException { return m_FlagWhenIdle; }
     public void setFlagWhenIdle(boolean flag) throws JposException { m_FlagWhenIdle = flag; }

     // status
     public boolean getCoverOpen() throws JposException { return m_CoverOpen; }
     /**
      * Written by the status thread and read without a lock; volatile makes the newest value
      * visible here.
      */
     public boolean getRecEmpty() throws JposException { return m_RecEmpty; }
     public boolean getRecNearEnd() throws JposException { return false; }
     /**
      * Replaces the base class's JPOS_PR_NONE with standard power reporting, answered from
      * m_PPPowerOn.
      */
     public int getCapPowerReporting() throws JposException { return JposConst.JPOS_PR_STANDARD; }
     public int getPowerNotify() throws JposException { return m_PowerNotify; }
     /**
      * Stored as given, with no range check.
      */
     public void setPowerNotify(int pn) throws JposException { m_PowerNotify = pn; }
     public int getPowerState() throws JposException {
       // Example: power seen on gives ONLINE, off before the first status gives UNKNOWN, and off
       // after it gives OFFLINE.
       if (m_PPPowerOn) return JposConst.JPOS_PS_ONLINE;
       return m_PPPowerFirst ? JposConst.JPOS_PS_UNKNOWN : JposConst.JPOS_PS_OFFLINE;
     }
     /**
      * No error state is kept, so these answer fixed no-error values.
      */
     public int getErrorLevel() throws JposException { return POSPrinterConst.PTR_EL_NONE; }
     public int getErrorStation() throws JposException { return 0; }
     public String getErrorString() throws JposException { return ""; }

     // receipt station
     public boolean getCapRecPresent() throws JposException { return true; }
     /**
      * These capabilities match what escape can send: bC, uC, sizes 2C to 4C, and the P cut.
      */
     public boolean getCapRecBold() throws JposException { return true; }
     public boolean getCapRecUnderline() throws JposException { return true; }
     public boolean getCapRecDwide() throws JposException { return true; }
     public boolean getCapRecDhigh() throws JposException { return true; }
     public boolean getCapRecDwideDhigh() throws JposException { return true; }
     public boolean getCapRecPapercut() throws JposException { return true; }
     public boolean getCapRecEmptySensor() throws JposException { return true; }
     public boolean getCapRecNearEndSensor() throws JposException { return true; }
     public boolean getCapCoverSensor() throws JposException { return true; }
     /**
      * Only code page 437 is offered, and setCharacterSet rejects any other.
      */
     public int getCapCharacterSet() throws JposException { return POSPrinterConst.PTR_CCS_ASCII; }
     public int getCharacterSet() throws JposException { return 437; }
     public void setCharacterSet(int cs) throws JposException { if (cs != 437) throw illegal(); }
     public String getCharacterSetList() throws JposException { return "437"; }
     public String getFontTypefaceList() throws JposException { return ""; }
     public int getMapMode() throws JposException { return m_MapMode; }
     /**
      * Stored as given, with no check.
      */
     public void setMapMode(int mode) throws JposException { m_MapMode = mode; }
     public boolean getRecLetterQuality() throws JposException { return false; }
     /**
      * Ignored: letter quality stays false.
      */
     public void setRecLetterQuality(boolean q) throws JposException { }
     public int getRecLineChars() throws JposException { return m_RecLineChars; }
     /**
      * A value outside 1 to 42 throws JPOS_E_ILLEGAL and keeps the old value.
      */
     public void setRecLineChars(int n) throws JposException { if (n < 1 || n > 42) throw illegal(); m_RecLineChars = n; }
     public String getRecLineCharsList() throws JposException { return "42"; }
     /**
      * Fixed line geometry: the setters here accept any value and change nothing.
      */
     public int getRecLineHeight() throws JposException { return 24; }
     public void setRecLineHeight(int h) throws JposException { }
     public int getRecLineSpacing() throws JposException { return 30; }
     public void setRecLineSpacing(int s) throws JposException { }
     public int getRecLineWidth() throws JposException { return 512; }
     public int getRecLinesToPaperCut() throws JposException { return 4; }

     // capabilities the printer does not have
     public boolean getCapConcurrentJrnRec() throws JposException { return false; }
     public boolean getCapConcurrentJrnSlp() throws JposException { return false; }
     public boolean getCapConcurrentRecSlp() throws JposException { return false; }
     public boolean getCapTransaction() throws JposException { return false; }
     public boolean getCapMapCharacterSet() throws JposException { return false; }
     public boolean getCapRec2Color() throws JposException { return false; }
     public boolean getCapRecBarCode() throws JposException { return false; }
     public boolean getCapRecBitmap() throws JposException { return false; }
     public boolean getCapRecItalic() throws JposException { return false; }
     public boolean getCapRecLeft90() throws JposException { return false; }
     public boolean getCapRecRight90() throws JposException { return false; }
     public boolean getCapRecRotate180() throws JposException { return false; }
     public boolean getCapRecStamp() throws JposException { return false; }
     public int getCapRecCartridgeSensor() throws JposException { return 0; }
     /**
      * Primary colour is reported, while two-colour printing is not offered.
      */
     public int getCapRecColor() throws JposException { return POSPrinterConst.PTR_COLOR_PRIMARY; }
     public int getCapRecMarkFeed() throws JposException { return 0; }
     public boolean getCapJrnPresent() throws JposException { return false; }
     public boolean getCapJrn2Color() throws JposException { return false; }
     public boolean getCapJrnBold() throws JposException { return false; }
     public boolean getCapJrnDhigh() throws JposException { return false; }
     public boolean getCapJrnDwide() throws JposException { return false; }
     public boolean getCapJrnDwideDhigh() throws JposException { return false; }
     public boolean getCapJrnEmptySensor() throws JposException { return false; }
     public boolean getCapJrnItalic() throws JposException { return false; }
     public boolean getCapJrnNearEndSensor() throws JposException { return false; }
     public boolean getCapJrnUnderline() throws JposException { return false; }
     public int getCapJrnCartridgeSensor() throws JposException { return 0; }
     public int getCapJrnColor() throws JposException { return 0; }
     public boolean getCapSlpPresent() throws JposException { return false; }
     public boolean getCapSlp2Color() throws JposException { return false; }
     public boolean getCapSlpBarCode() throws JposException { return false; }
     public boolean getCapSlpBitmap() throws JposException { return false; }
     public boolean getCapSlpBold() throws JposException { return false; }
     public boolean getCapSlpDhigh() throws JposException { return false; }
     public boolean getCapSlpDwide() throws JposException { return false; }
     public boolean getCapSlpDwideDhigh() throws JposException { return false; }
     public boolean getCapSlpEmptySensor() throws JposException { return false; }
     public boolean getCapSlpFullslip() throws JposException { return false; }
     public boolean getCapSlpItalic() throws JposException { return false; }
     public boolean getCapSlpLeft90() throws JposException { return false; }
     public boolean getCapSlpNearEndSensor() throws JposException { return false; }
     public boolean getCapSlpRight90() throws JposException { return false; }
     public boolean getCapSlpRotate180() throws JposException { return false; }
     public boolean getCapSlpUnderline() throws JposException { return false; }
     public boolean getCapSlpBothSidesPrint() throws JposException { return false; }
     public int getCapSlpCartridgeSensor() throws JposException { return 0; }
     public int getCapSlpColor() throws JposException { return 0; }

     // properties of what the printer does not have
     public boolean getMapCharacterSet() throws JposException { return false; }
     /**
      * false is accepted and true rejected, so MapCharacterSet stays off.
      */
     public void setMapCharacterSet(boolean map) throws JposException { if (map) throw illegal(); }
     public int getRotateSpecial() throws JposException { return POSPrinterConst.PTR_RP_NORMAL; }
     /**
      * Every value is rejected, PTR_RP_NORMAL included.
      */
     public void setRotateSpecial(int r) throws JposException { throw illegal(); }
     public String getRecBarCodeRotationList() throws JposException { return ""; }
     public String getRecBitmapRotationList() throws JposException { return ""; }
     public int getRecSidewaysMaxChars() throws JposException { return 0; }
     public int getRecSidewaysMaxLines() throws JposException { return 0; }
     public int getCartridgeNotify() throws JposException { return POSPrinterConst.PTR_CN_DISABLED; }
     public void setCartridgeNotify(int n) throws JposException { throw illegal(); }
     public int getRecCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
     public int getRecCurrentCartridge() throws JposException { return POSPrinterConst.PTR_COLOR_PRIMARY; }
     public void setRecCurrentCartridge(int c) throws JposException { throw illegal(); }
     public boolean getJrnEmpty() throws JposException { return false; }
     public boolean getJrnNearEnd() throws JposException { return false; }
     public boolean getJrnLetterQuality() throws JposException { return false; }
     /**
      * The journal setters reject every value, because there is no journal station.
      */
     public void setJrnLetterQuality(boolean q) throws JposException { throw illegal(); }
     public int getJrnLineChars() throws JposException { return 0; }
     public void setJrnLineChars(int n) throws JposException { throw illegal(); }
     public String getJrnLineCharsList() throws JposException { return ""; }
     public int getJrnLineHeight() throws JposException { return 0; }
     public void setJrnLineHeight(int h) throws JposException { throw illegal(); }
     public int getJrnLineSpacing() throws JposException { return 0; }
     public void setJrnLineSpacing(int s) throws JposException { throw illegal(); }
     public int getJrnLineWidth() throws JposException { return 0; }
     public int getJrnCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
     public int getJrnCurrentCartridge() throws JposException { return 0; }
     public void setJrnCurrentCartridge(int c) throws JposException { throw illegal(); }
     public boolean getSlpEmpty() throws JposException { return false; }
     public boolean getSlpNearEnd() throws JposException { return false; }
     public boolean getSlpLetterQuality() throws JposException { return false; }
     /**
      * The slip setters reject every value, because there is no slip station.
      */
     public void setSlpLetterQuality(boolean q) throws JposException { throw illegal(); }
     public int getSlpLineChars() throws JposException { return 0; }
     public void setSlpLineChars(int n) throws JposException { throw illegal(); }
     public String getSlpLineCharsList() throws JposException { return ""; }
     public int getSlpLineHeight() throws JposException { return 0; }
     public void setSlpLineHeight(int h) throws JposException { throw illegal(); }
     public int getSlpLineSpacing() throws JposException { return 0; }
     public void setSlpLineSpacing(int s) throws JposException { throw illegal(); }
     public int getSlpLineWidth() throws JposException { return 0; }
     public int getSlpLinesNearEndToEnd() throws JposException { return 0; }
     public int getSlpMaxLines() throws JposException { return 0; }
     public int getSlpSidewaysMaxChars() throws JposException { return 0; }
     public int getSlpSidewaysMaxLines() throws JposException { return 0; }
     public String getSlpBarCodeRotationList() throws JposException { return ""; }
     public String getSlpBitmapRotationList() throws JposException { return ""; }
     public int getSlpCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
     public int getSlpCurrentCartridge() throws JposException { return 0; }
     public void setSlpCurrentCartridge(int c) throws JposException { throw illegal(); }
     public int getSlpPrintSide() throws JposException { return POSPrinterConst.PTR_PS_UNKNOWN; }

     // methods of what the printer does not have
     public void beginInsertion(int timeout) throws JposException { throw illegal(); }
     /**
      * Each of these throws before any state check, so even a closed service answers
      * JPOS_E_ILLEGAL.
      */
     public void beginRemoval(int timeout) throws JposException { throw illegal(); }
     public void endInsertion() throws JposException { throw illegal(); }
     public void endRemoval() throws JposException { throw illegal(); }
     /**
      * Bar codes and bitmaps are refused, which matches getCapRecBarCode and getCapRecBitmap
      * answering false.
      */
     public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPosition) throws JposException { throw illegal(); }
     public void printBitmap(int station, String fileName, int width, int alignment) throws JposException { throw illegal(); }
     public void printTwoNormal(int stations, String data1, String data2) throws JposException { throw illegal(); }
     public void rotatePrint(int station, int rotation) throws JposException { throw illegal(); }
     public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment) throws JposException { throw illegal(); }
     public void setLogo(int location, String data) throws JposException { throw illegal(); }
     public void transactionPrint(int station, int control) throws JposException { throw illegal(); }
     public void validateData(int station, String data) throws JposException { throw illegal(); }
     public void changePrintSide(int side) throws JposException { throw illegal(); }
     /**
      * markFeed is refused, which matches getCapRecMarkFeed answering 0.
      */
     public void markFeed(int type) throws JposException { throw illegal(); }
}
