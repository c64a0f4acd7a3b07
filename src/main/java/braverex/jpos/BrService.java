/*
 * Serves a serial or keyboard-hooked bar code scanner through the JavaPOS scanner interface. open
 * reads the Model property to pick one of three code-ID rule sets, claim connects the port and
 * release undoes it. Lines read by BrRead enter the ring buffer qBuf through addQue. getQue takes
 * the oldest line, strips trailing CR and LF, and fills ScanData; with DecodeData on, it splits a
 * leading code ID into ScanDataType and ScanDataLabel. isCodeId, getCodeId and getDataLabel all
 * work on the shared kbuf, so they must run in that order.
 */
package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService17;

//
// JavaPOS Bar Code Scanner service
//

public class BrService extends DeviceService implements ScannerService17 {
     int m_ResultCode;                  // variable
     int m_ResultCodeExtended;          // variable
     /**
      * Number of lines waiting in the queue: addQue adds one, getQue removes one, and clearInput
      * and initvar set it to zero.
      */
     int m_DataCount;                   // variable

     int m_ScanDataType;                // variable
     boolean m_DataEvent;               // variable
     boolean m_AutoDisable;             // variable
     boolean m_DecodeData;              // variable
     /**
      * True only when the Model property equals CD3830, ignoring case; it selects the
      * symbol-prefix code-ID rules in isCodeId, getCodeId and getDataLabel.
      */
     boolean m_cd3830;

     byte[] m_ScanData;                 // variable
     byte[] m_ScanDataLabel;            // variable

     // thread
     static final int BLMT = 512; // constant
     int m_pmode;
     boolean[] run_f;

     PortObj po;
     DeFire de;
     /**
      * Length of the current line after trailing CR and LF are stripped, as returned by allTracks.
      */
     int knob;

     /**
      * Points at the queue slot being read, not a copy, so the deletions made by getDataLabel
      * change that slot's contents.
      */
     volatile StringBuffer kbuf;
     /**
      * Index of the next slot addQue fills; qStart is the next slot getQue reads, and equal
      * indices mean the queue is empty.
      */
     volatile int qEnd;
     volatile int qStart;
     /**
      * Slots are reused StringBuffers; both indices wrap to 0 once they pass BLMT-16, so only
      * slots 0 to 496 are ever used.
      */
     volatile StringBuffer[] qBuf = new StringBuffer[BLMT]; //ring buffer

     /**
      * True only when the Model property equals 2DScanner, ignoring case; it turns on the
      * two-letter code-ID rules and the setup command sent in claim.
      */
     boolean m_cd1000;

     // scan data type by code ID letter, indexed from 'A'
     int[] sdt = {ScannerConst.SCAN_SDT_UPCA, ScannerConst.SCAN_SDT_UPCE, ScannerConst.SCAN_SDT_EAN8,
                  ScannerConst.SCAN_SDT_EAN13, ScannerConst.SCAN_SDT_Code39, ScannerConst.SCAN_SDT_Code128,
                  ScannerConst.SCAN_SDT_ITF, ScannerConst.SCAN_SDT_TF, ScannerConst.SCAN_SDT_OTHER,
                  ScannerConst.SCAN_SDT_Codabar, ScannerConst.SCAN_SDT_Code93, ScannerConst.SCAN_SDT_OTHER,
                  ScannerConst.SCAN_SDT_OTHER, ScannerConst.SCAN_SDT_OTHER, ScannerConst.SCAN_SDT_OTHER,
                  ScannerConst.SCAN_SDT_OTHER, ScannerConst.SCAN_SDT_UNKNOWN, ScannerConst.SCAN_SDT_UNKNOWN,
                  ScannerConst.SCAN_SDT_UNKNOWN, ScannerConst.SCAN_SDT_OTHER, ScannerConst.SCAN_SDT_UNKNOWN,
                  ScannerConst.SCAN_SDT_UNKNOWN, ScannerConst.SCAN_SDT_UNKNOWN, ScannerConst.SCAN_SDT_UNKNOWN,
                  ScannerConst.SCAN_SDT_UNKNOWN, ScannerConst.SCAN_SDT_UNKNOWN, ScannerConst.SCAN_SDT_UNKNOWN,
                  ScannerConst.SCAN_SDT_UNKNOWN, ScannerConst.SCAN_SDT_UNKNOWN, ScannerConst.SCAN_SDT_UNKNOWN,
                  ScannerConst.SCAN_SDT_UNKNOWN};

     // constructor
     public BrService() {
       run_f = new boolean[32];
       if (d_f) System.err.println(" br --- BrService cntr : " + this + ", " + qBuf[0]);

       // Each slot is made once with room for BLMT chars, so addQue only clears it and appends
       // into it.
       for (int n=0; n < BLMT; n++) qBuf[n] = new StringBuffer(BLMT);
       if (d_f) System.err.println(" br --- BrService cntr : " + this + ", " + qBuf[0].length());

       if (d_f) System.err.println(" br --- BrService (20190725)");
     }

     // get data label
     byte[] getDataLabel() {
       if (d_f) System.err.println(" br --- BrService : getDataLabel in");

       char ch = '@';
       char ch2 = '@';
       // A line shorter than two chars makes charAt throw; the line then just loses its first
       // char.
       try {
         ch   = kbuf.charAt(0);
         ch2  = kbuf.charAt(1);
       } catch (Exception ex) {
         return kbuf.deleteCharAt(0).toString().getBytes();
       }

       // With neither model flag set, the code ID is always one char, so "A0123" gives the label
       // "0123".
       if( m_cd3830==false && m_cd1000==false ) return kbuf.deleteCharAt(0).toString().getBytes();
       kbuf.deleteCharAt(0);

       // model CD1000 (2D scanner), clear the remaining code ID characters
       if( m_cd1000 ) {
          if (d_f) System.err.println(" br --- BrService : Clear CODE ID");
          // m_ScanDataType must be set before this call: UPCA, UPCE and EAN13 strip two chars in
          // total, EAN8 and QRCODE three, others one.
          switch( m_ScanDataType ) {
            case ScannerConst.SCAN_SDT_UPCA: // "AA":
            case ScannerConst.SCAN_SDT_UPCE: // "EA":
            case ScannerConst.SCAN_SDT_EAN13: // "FA":
                  if (d_f) System.err.println(" br --- BrService : Clear CODE ID (UPCA/UPCE/EAN13)");
                  kbuf.deleteCharAt(0); break;
            case ScannerConst.SCAN_SDT_EAN8: // "FFA":
            case ScannerConst.SCAN_SDT_QRCODE:
                  if (d_f) System.err.println(" br --- BrService : Clear CODE ID (EAN8/QRCODE)");
                  kbuf.deleteCharAt(0);
                  kbuf.deleteCharAt(0); break; 
            default:
         }
       }

       else {
         // CD3830 rule: after the first char is gone, a line that began with "FF" or 'R' loses one
         // more, so "FF12345670" gives "12345670".
         if( ch == 'F' && ch2 == 'F' ) kbuf.deleteCharAt(0);
         else if ( ch == 'R' )         kbuf.deleteCharAt(0);
       }

       if (d_f) System.err.println(" br --- BrService : getDataLabel out");
       return kbuf.toString().getBytes();
     }

     // is code ID ?
     boolean isCodeId() {
       char ch = '@';
       char ch2 = '@';
       char ch3 = '@';
       // Any line shorter than three chars counts as having no code ID, so getQue then keeps the
       // whole line as the label.
       try { 
         ch   = kbuf.charAt(0);
         ch2  = kbuf.charAt(1);
         ch3  = kbuf.charAt(2);
         if (d_f) System.err.println(" ch1="+ch+", ch2="+ch2+", ch3="+ch3);
       } catch (Exception ex) { 
         return false; 
       }

       // With neither model flag set, any leading letter marks a code ID.
       if( m_cd3830==false && m_cd1000==false ) return Character.isLetter(ch);
       else if ( m_cd1000 ) { // model CD1000
          // Every listed prefix begins with a letter and the final branch tests
          // Character.isLetter(ch), so for CD1000 the answer is the same as a plain letter test.
          if ( ch == 'A' && ch2 == 'A' ) return true;
          else if ( ch == 'E' && ch2 == 'A' ) return true;
          else if ( ch == 'F' && ch2 == 'F' && ch3 == 'A' ) return true;
          else if ( ch == 'F' && ch2 == 'A' ) return true;
          else if ( ch == 'B' ) return true;
          else if ( ch == 'C' ) return true;
          else if ( ch == 'D' ) return true;
          else if ( ch == 'E' ) return true;
          else if ( ch == 'F' ) return true;
          else if ( ch == 'G' ) return true;
          else if ( ch == 'J' ) return true;
          else if ( ch == 'K' ) return true;
          else if ( ch == 'R' ) return true;
          else if ( ch == 'P' && ch2 == '0' && ch3 == '2' ) return true;
          else return Character.isLetter(ch);
       }
       else {
         // CD3830 accepts the symbols '*', '%', '#', '&' and '@' as well as any letter; getCodeId
         // maps the first four to Code39, Codabar, Code128 and Code93, and '@' to UNKNOWN.
         if ( ch == '*' ) return true;
         else if ( ch == '%' ) return true;
         else if ( ch == '#' ) return true;
         else if ( ch == '&' ) return true;
         else if ( ch == '@' ) return true;
         else return Character.isLetter(ch);
       }
     }

     // get code ID
     int getCodeId() {
       char ch = '@';
       char ch2 = '@';
       char ch3 = '@';
       int k;
       // Lines shorter than three chars give type 0.
       try { 
         ch   = kbuf.charAt(0);
         ch2  = kbuf.charAt(1);
         ch3  = kbuf.charAt(2);
       } catch (Exception ex) { return 0; }

       // Chars outside 'A'..'U', lowercase included, clamp to index 20, whose sdt entry is UNKNOWN;
       // e.g. 'C' gives sdt[2], EAN8.
       if( ch-'A' > 20 || ch-'A' < 0 ) k = 20;
       else k = ch-'A';
       if (d_f) System.err.println(" ch1="+ch+", ch2="+ch2);
       // The empty statement lets CD3830 and CD1000 fall through to the tests below; any other
       // model is decided by the sdt table, so 'A' gives UPCA and 'H' gives TF.
       if( m_cd3830 || m_cd1000 );
       else return sdt[k];

       // CD1000 uses the multi-letter prefixes in this block; CD3830 goes to the chain after it,
       // where "FF" is EAN8, a lone 'F' is EAN13, and 'i' or 'I' is ITF.
       if ( m_cd1000 ) { // model CD1000
          // Order matters: "FFA" is tested before "FA", and both before a lone 'F', so "FFA..."
          // gives EAN8, "FA..." EAN13 and "F1..." ITF; likewise "EA" is UPCE while any other 'E'
          // is Code93.
          if ( ch == 'A' && ch2 == 'A' ) return ScannerConst.SCAN_SDT_UPCA;
          else if ( ch == 'E' && ch2 == 'A' ) return ScannerConst.SCAN_SDT_UPCE;
          else if ( ch == 'F' && ch2 == 'F' && ch3 == 'A' ) return ScannerConst.SCAN_SDT_EAN8;
          else if ( ch == 'F' && ch2 == 'A' ) return ScannerConst.SCAN_SDT_EAN13;
          else if ( ch == 'B' ) return ScannerConst.SCAN_SDT_Code39;
          else if ( ch == 'C' ) return ScannerConst.SCAN_SDT_Codabar;
          else if ( ch == 'D' ) return ScannerConst.SCAN_SDT_Code128;
          else if ( ch == 'E' ) return ScannerConst.SCAN_SDT_Code93;
          else if ( ch == 'F' ) return ScannerConst.SCAN_SDT_ITF;
          else if ( ch == 'G' ) return ScannerConst.SCAN_SDT_TF;
          else if ( ch == 'J' ) return ScannerConst.SCAN_SDT_MSI;
          else if ( ch == 'K' ) return ScannerConst.SCAN_SDT_EAN128;
          else if ( ch == 'R' ) return ScannerConst.SCAN_SDT_RSS14;
          else if ( ch == 'P' && ch2 == '0' && ch3 == '2' ) return ScannerConst.SCAN_SDT_QRCODE;
          else return ScannerConst.SCAN_SDT_UNKNOWN;
       }
       else if ( ch == 'A' ) return ScannerConst.SCAN_SDT_UPCA;
       else if ( ch == 'E' ) return ScannerConst.SCAN_SDT_UPCE;
       else if ( ch == 'F' && ch2 == 'F' ) return ScannerConst.SCAN_SDT_EAN8;
       else if ( ch == 'F' ) return ScannerConst.SCAN_SDT_EAN13;
       else if ( ch == '*' ) return ScannerConst.SCAN_SDT_Code39;
       else if ( ch == '%' ) return ScannerConst.SCAN_SDT_Codabar;
       else if ( ch == '#' ) return ScannerConst.SCAN_SDT_Code128;
       else if ( ch == '&' ) return ScannerConst.SCAN_SDT_Code93;
       else if ( ch == 'i' ) return ScannerConst.SCAN_SDT_ITF;
       else if ( ch == 'I' ) return ScannerConst.SCAN_SDT_ITF;
       else return ScannerConst.SCAN_SDT_UNKNOWN;
     }

     // initialize jpos scanner variables
     void initvar() {
       // Returns the device state to opened-but-unclaimed values; the queue indices are left
       // unchanged, and only clearInput resets them.
       m_Claimed    = false;
       m_Enabled    = false;
       m_Freezed    = false;
       m_Health     = "Good!";
       m_ResultCode = JposConst.JPOS_E_NOTCLAIMED;
       m_ResultCodeExtended = 0;
       m_State      = JposConst.JPOS_S_IDLE;
       m_DataCount  = 0;

       m_ScanData      = new byte[0];
       m_ScanDataLabel = new byte[0];
       m_ScanDataType  = 0;
       knob = 0;
     }

     // get all tracks data (text)
     int allTracks() { return knob; }

     // add data to queue
     void addQue(StringBuffer buf) {
       if (d_f) System.err.println(" br --- addQue in: " + buf + ", " + qEnd);
       // The slot is cleared and then refilled with the chars of buf, so the caller's buffer is
       // not kept.
       qBuf[qEnd].setLength(0);
       qBuf[qEnd].append(buf);
       qEnd++;
       m_DataCount++;

       // The wrap check runs after the increment: writing slot 496 moves qEnd to 497, which passes
       // BLMT-16 and resets it to 0.
       if (qEnd > BLMT-16) qEnd = 0;
       if (d_f) System.err.println(" br --- addQue out: " + qStart +", " + qEnd);
     }

     // get data from queue
     void getQue() {
       if (d_f) System.err.println(" br --- getQue in: " + qStart +", " + qEnd);
       // When nothing is queued, all scan data fields keep their previous values.
       if (qStart == qEnd) return;

       kbuf = qBuf[qStart];
       char ch = kbuf.charAt(0);
       knob = kbuf.length();
       // The loop stops at index 1, so the first char is never removed; for example, "A0123\r\n"
       // starts with knob 7 and ends as "A0123" with knob 5.
       for (int n=knob-1; n>0; n--) {   // strip trailing CR/LF
          if (kbuf.charAt(n)=='\r' || kbuf.charAt(n)=='\n') {
             kbuf.deleteCharAt(n);
             knob--;
          } else {
             break;
          }
       }
       if (d_f) System.err.println(" kbuf="+kbuf+", knob="+knob);

       // ScanData keeps the code ID, since it is taken before any prefix is removed.
       m_ScanData = kbuf.toString().getBytes();
       if (d_f) System.err.println(" m_ScanData="+new String(m_ScanData));

       if (d_f) System.err.println(" ch=" + ch +", sdtidx=" +(ch-'A'));
       if (d_f) System.err.println(" ch isLetter= " + Character.isLetter(ch));
       // isCodeId and getCodeId run before getDataLabel, since getDataLabel deletes chars from
       // kbuf and reads m_ScanDataType.
       // Data with no code ID is its own label.
       if( m_DecodeData ) {
          if( isCodeId() ) { m_ScanDataType = getCodeId(); m_ScanDataLabel = getDataLabel(); }
          else             { m_ScanDataType = 0;           m_ScanDataLabel = m_ScanData.clone(); }
       } else {
          // With DecodeData off, the label is empty and the type is 0; only ScanData carries the
          // line.
          m_ScanDataLabel = new byte[0];
          m_ScanDataType  = 0;
       }
       if (d_f) System.err.println(" m_ScanDataLabel="+new String(m_ScanDataLabel));

       // The read index advances and wraps by the same rule as addQue, so both indices move
       // through the same 497 slots.
       qStart++;
       m_DataCount--;
       if (qStart > BLMT-16) qStart = 0;
       if (d_f) System.err.println(" br --- getQue out, " + qStart +", " + m_DataCount);
     }

     //------------------- jpos part -----------------------

     // services
     public String getDeviceServiceDescription() throws JposException { return "Braverex JavaPOS Bar Code Scanner Service"; }
     public int getDeviceServiceVersion() throws JposException { return 1007024; }

     public String getPhysicalDeviceDescription() throws JposException { return "Braverex Serial Bar Code Scanner"; }
     public String getPhysicalDeviceName() throws JposException { return "Braverex CD2x/CD3x"; }

     // claim & open & release & close
     public void claim(int timeout) throws JposException {
       if (d_f) System.err.println(" br --- in claim : " + this +", "+ m_port);
       // An unopened service throws CLOSED; a second claim returns without reopening the port.
       if (m_Opened == false) throw new JposException(JposConst.JPOS_E_CLOSED);
       if (m_Claimed) return;

       // connect to device 
       po = new PortObj(null, null, m_port, m_baud, m_mode);
       po.setflowControl(m_flowControl);
       de = new DeFire(null, this, null, null);

       // Port name "KB" takes input through a keyboard hook instead of opening a serial port, so
       // no setup command is sent.
       if (m_port.compareTo("KB") == 0) { 
         po.hookKB(this, 3);
       }
       else {
         // open comport
         po.open(4);
         // Each failed step throws before m_Claimed is set, leaving the service unclaimed: TIMEOUT
         // if opening fails, FAILURE if starting the reader fails.
         if (po.error()) throw new JposException(JposConst.JPOS_E_TIMEOUT);
         po.startBR(this);
         if (po.error()) throw new JposException(JposConst.JPOS_E_FAILURE);

         // send setup command to the 2D scanner
         if( m_cd1000 ) {
           byte[] buf = {0x1b, 0x4e, 0x31, 0x30, 0x41, 0x30, 0x41, 0x4e, 0x32, 0x30, 0x45, 0x30, 0x41, 0x4e, 0x34, 0x30, 0x46, 0x30, 0x46, 0x30, 0x41, 0x4e, 0x33, 0x30, 0x46, 0x30, 0x41, 0x4d, 0x34, 0x30, 0x42, 0x4d, 0x35, 0x30, 0x43, 0x4d, 0x39, 0x30, 0x44, 0x4d, 0x38, 0x30, 0x45, 0x4d, 0x37, 0x30, 0x46, 0x4d, 0x36, 0x30, 0x47, 0x49, 0x38, 0x30, 0x47, 0x4e, 0x30, 0x30, 0x4a, 0x5b, 0x58, 0x4d, 0x58, 0x30, 0x4b, 0x4f, 0x45, 0x30, 0x52, 0x4d, 0x4b, 0x30, 0x50, 0x51, 0x30, 0x51, 0x32, 0x0d};
           // The CD1000 setup command is written only on the serial path, after the reader has
           // started.
           po.wComm(buf, 100, buf.length);
         }
       }

       m_Claimed = true;
     }

     public void directIO(int command, int[] data, Object obj) throws JposException {
       if (d_f) System.err.println(" br --- in directIO: " + this);
     }

     public void open(String logicalName, EventCallbacks cb) throws JposException {
       String s="";
       if (d_f) System.err.println(" br --- in open: " + this);
       // A second open returns at once, keeping the existing model flags and settings.
       if (m_Opened) return;
       super.open(logicalName, cb);

       // check device model
       m_cd3830 = false;
       try {
         // If the lookup throws, s keeps its initial value, which matches neither model name, so
         // the generic code-ID rules apply.
         s = (String)jposEntry.getPropertyValue("Model"); 
       } catch(Exception e) {
         System.err.println(" br --- get(Model) error! "+e);
       }
       if (d_f) System.err.println(" br --- Model: "+ s);
       // A null Model property also leaves both model flags false.
       if( s!=null ) 
       if( s.equalsIgnoreCase("CD3830") ) m_cd3830 = true;
       if (d_f) System.err.println(" br --- m_cd3830= "+ m_cd3830);

       // check 2D scanner 
       m_cd1000 = false;
       if( s!=null )
       if( s.equalsIgnoreCase("2DScanner") ) m_cd1000 = true;
       if (d_f) System.err.println(" br --- 2DScanner= "+ m_cd1000);

       // initialize variables
       initvar();
       // The callbacks are stored after initvar, and m_Opened is set last, so a failed super.open
       // leaves the service unopened.
       ecb = cb;
       m_Opened = true;
     }

     public void release() throws JposException {
        // Release requires a prior claim and otherwise throws ILLEGAL.
        if (m_Claimed == false) throw new JposException(JposConst.JPOS_E_ILLEGAL);
        if (d_f) System.err.println(" br --- in release : " + this);
        if (m_port.compareTo("KB") == 0)
          po.unhookKB(3);
        else {
          // Serial teardown undoes claim: the reader is stopped, DeFire is cleared, and then the
          // port is closed.
          po.stopBR();
          de.clrsvo(false, true, false, false);
          po.close(4);
        }
        // The Claimed and Enabled flags are dropped and initvar resets the rest, so the data
        // fields read empty until a new line is taken.
        m_Claimed=false;
        m_Enabled=false;
        initvar();

       if (d_f) System.err.println(" br --- released! ");
     }

     // methods
     public boolean getAutoDisable() throws JposException { return m_AutoDisable; }
     public void setAutoDisable(boolean autoDisable) throws JposException { m_AutoDisable = autoDisable; }

     public int getDataCount() throws JposException { return m_DataCount; }

     public boolean getDataEventEnabled() throws JposException { return m_DataEvent; }
     public void setDataEventEnabled(boolean enabled) throws JposException {
       if (d_f) System.err.println(" br --- set dataEventEnabled, " + enabled);
       m_DataEvent = enabled;
     }

     public boolean getDecodeData() throws JposException { return m_DecodeData; }
     /**
      * getQue reads DecodeData for each line, so a change affects only lines taken afterwards.
      */
     public void setDecodeData(boolean decodeData) throws JposException { m_DecodeData = decodeData; }

     /**
      * These getters return the current arrays themselves, as last set by getQue or initvar.
      */
     public byte[] getScanData() throws JposException { return m_ScanData; }
     public byte[] getScanDataLabel() throws JposException { return m_ScanDataLabel; }
     public int getScanDataType() throws JposException { return m_ScanDataType; }

     public void clearInput() throws JposException {
       if (d_f) System.err.println(" br --- in clearInput : " + this);
       // Resetting both indices empties the ring; old slot contents stay but are overwritten by
       // later addQue calls.
       qStart = qEnd = 0;
       m_DataCount = 0;
     }
}
