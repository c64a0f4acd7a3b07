/*
 * Drives a point-of-sale device over serial, parallel, native USB or a TCP/UDP network link, and
 * also captures keyboard-wedge scanner input from the AWT event queue. Each instance turns its
 * port name into a slot number with getPnum, then works through static arrays indexed by that
 * slot: ports, streams, reader and writer threads, open counts and run/stop flags. Instances that
 * name the same port therefore share one connection, and only the first open and the last close
 * touch the hardware. The usual order is construct, open, then startAll or one of the startXX
 * readers, then rComm and wComm traffic, then stopAll or stopXX, and finally close. hookKB
 * registers the object as a global key listener that buffers scanned characters and hands them to
 * the service queues.
 */
package braverex.jpos;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import javax.comm.ParallelPort;
import javax.comm.SerialPort;

/**
 * Per-instance fields describe one logical user of a port, while the static arrays hold what every
 * user of the same slot shares. The AWTEventListener role is only active between hookKB and the
 * last unhookKB.
 */
class PortObj implements AWTEventListener {

    /**
     * Initial capacity of kbuf, 3072 chars. The buffer is cleared with delete(0, BLMT - 1), and
     * StringBuffer.delete clamps that end index to the current length, so any shorter buffer is
     * emptied completely.
     */
    final static int BLMT = 3 * 1024;
    /**
     * Size of every per-slot array. Slot numbers from getPnum reach 71, and the LAN probing in
     * open can move a slot higher, but it must stay below 128.
     */
    final static int PORTNUM = 128;
    /**
     * Exclusive range bounds that init uses to classify pNum: 1..29 is serial, 31..49 parallel,
     * 61..69 USB printer and 71..89 LAN. Slot 51 joins the printer class and 52 is plain USB.
     * Slots 0, 30, 50 and 70 fall into no class.
     */
    final static int NONEND = 0;
    final static int COMEND = 30;
    final static int LPTEND = 50;
    final static int USBEND = 70;
    final static int LANEND = 90;

    /**
     * Native entry points in the jposflex library. The callers treat the returned long as either a
     * handle or a status: a negative openLpt result fails the open, and a readUSBpp result of -1
     * marks an error.
     */
    native long openLpt( String port );
    native void closeLpt( long hLPT );
    native long readLpt( long hLPT, byte[] bb );
    native long writeLpt( long hLPT, byte[] bb );
    native long openUSBcr();
    native long closeUSBcr();
    native long openUsbDrawer( long width );
    native long getUsbDrawerState( long ht );
    native long openUSBpd();
    native long closeUSBpd();
    native long sendu( byte[] bb, long mode );
    native long openUSBpp( byte[] bb, long mLength );
    native long closeUSBpp();
    native long writeUSBpp( byte[] bb, long mLength );
    native long readUSBpp();
    native long readUSBppData( long mode );

    static {
        // The library loads once, when the class is initialised. If it cannot be found, class
        // initialisation fails with UnsatisfiedLinkError before any PortObj exists.
        System.loadLibrary("jposflex");
    }

    /**
     * Static and indexed by pNum, so every instance on the same slot sees the same port object,
     * stream and thread.
     */
    static SerialPort[] sPort = new SerialPort[PORTNUM];
    static ParallelPort[] pPort = new ParallelPort[PORTNUM];
    static InputStream[] iStream = new InputStream[PORTNUM];
    static BrRead[] tBR = new BrRead[PORTNUM];
    static MrRead[] tMR = new MrRead[PORTNUM];
    static KbRead[] tKB = new KbRead[PORTNUM];
    static PpRead[] tRD = new PpRead[PORTNUM];
    static PpWrite[] tWT = new PpWrite[PORTNUM];
    /**
     * Number of open users on each slot. openComm and the LAN branch of open increment it and
     * close decrements it. Hardware is only opened when the count goes from 0 to 1, and only
     * released when it returns to 0.
     */
    static int[] pCnt = new int[PORTNUM];
    /**
     * Flags shared with the reader and writer threads. The stop methods set a stop_* flag, then
     * poll the matching run_* flag for up to 20 × 100 ms, about 2 s, before giving up.
     */
    static boolean[] run_r = new boolean[PORTNUM];
    static boolean[] stop_r = new boolean[PORTNUM];
    static boolean[] run_w = new boolean[PORTNUM];
    static boolean[] stop_w = new boolean[PORTNUM];
    /**
     * Handle returned by the native openLpt. It is passed back to readLpt, writeLpt and closeLpt.
     */
    static long[] hLPT = new long[PORTNUM];
    /**
     * Holds the port name for LAN and parallel slots. It marks which address owns a LAN slot
     * during open, and it is also the lock object for the LAN and parallel reads and writes.
     */
    static String[] sync = new String[PORTNUM];
    static SerialConfig[] sc = new SerialConfig[PORTNUM];
    static SerialPortLocal[] sp = new SerialPortLocal[PORTNUM];
    static SerInputStream[] sis = new SerInputStream[PORTNUM];
    static SerOutputStream[] sos = new SerOutputStream[PORTNUM];
    /**
     * Up to 64 card reader service registrations per slot, filled by addcr and cleared by delcr.
     */
    static CrService[][] crsos = new CrService[PORTNUM][64];
    /**
     * Written by hold and polled by it. The field is volatile so that a change made by another
     * thread is seen inside the wait loop.
     */
    static volatile int[] hold_f = new int[PORTNUM];
    /**
     * Slot index used for every static array. The LAN branch of open may advance it past the value
     * getPnum returned.
     */
    int pNum;
    /**
     * Code passed to SerialConfig.setBitRate, derived from m_baud in init.
     */
    int m_baudrate;

    boolean m_linux;
    boolean m_com;
    boolean m_lpt;
    boolean m_error;
    boolean dd_f;
    /**
     * m_busy is true only while a wComm write is in progress; isprinting reports it and rComm
     * returns 0 during it. m_open guards open and close, and m_start guards the start and stop
     * calls.
     */
    boolean m_busy;
    boolean m_open;
    boolean m_start;

    PpService ppso;
    CrService crso;
    String m_baud;
    String m_port;
    String m_mode;
    int m_portid;
    MrService mrso;
    KlService klso;
    BrService brso;
    KbService kbso;

    /**
     * Characters typed while any capture flag is set collect here until Enter, F12 or a timeout
     * ends the capture.
     */
    StringBuffer kbuf = new StringBuffer(BLMT);
    char kchar;
    int kcode;
    /**
     * m_writePause is the sleep in ms after each USB printer write. m_ichto is the allowed gap in
     * ms between key events during a capture. m_spwto is the serial write timeout in ms.
     */
    int m_writePause;
    int m_ichto;
    int rawcode;
    int m_spwto;
    /**
     * Capture flags: mr_f for magnetic card, br_f for barcode after F12, kb_f for keyboard after
     * F11, kl_f for the first key of a two-key sequence.
     */
    boolean mr_f;
    boolean kl_f;
    boolean br_f;
    boolean jp_f;
    boolean kb_f;
    /**
     * tm is the time of the current key event and otm the time of the previous one; their
     * difference is compared with m_ichto.
     */
    long tm;
    long otm;
    boolean m_ppclass;
    boolean m_usb;
    boolean m_lan;
    /**
     * Static, so shared by every instance. getSN raises gsn_f and waits while gsn_g is false; init
     * sets gsn_g to true.
     */
    static boolean gsn_f;
    static boolean gsn_g;
    /**
     * These arrays are per instance rather than static, so the USB run and stop flags are not
     * shared between instances on the same slot.
     */
    CrRead[] uRD = new CrRead[PORTNUM];
    boolean[] run_u = new boolean[PORTNUM];
    boolean[] stop_u = new boolean[PORTNUM];

    /**
     * When this string has at least 10 chars, the chars at positions 0, 2, 4, 6 and 8 are the
     * start characters that isLc recognises.
     */
    String m_lecode;
    /**
     * Set once a scan completes, so that eventDispatched swallows the Enter release that follows
     * it.
     */
    boolean card_finished;
    boolean m_hwhs;
    String m_encoding;
    boolean m_flowControl;
    /**
     * Network state per slot: a TCP socket to port 9100 with its data stream and reader, and a UDP
     * socket with send and receive packets for status polling on port 6000.
     */
    static Socket[] m_tcp = new Socket[PORTNUM];
    static InetSocketAddress[] m_ipa = new InetSocketAddress[PORTNUM];
    static DataOutputStream[] m_outs= new DataOutputStream[PORTNUM];
    static BufferedReader[] m_inr= new BufferedReader[PORTNUM];
    static DatagramSocket[] m_udp= new DatagramSocket[PORTNUM];
    static DatagramPacket[] m_spk= new DatagramPacket[PORTNUM];
    static DatagramPacket[] m_rpk= new DatagramPacket[PORTNUM];
    static byte[][] m_sdt= new byte[PORTNUM][];
    static byte[][] m_rdt= new byte[PORTNUM][];
    static InetAddress[] m_ina= new InetAddress[PORTNUM];
    /**
     * 0 while the link is healthy, 1 after UDP polls get no reply, 2 after a reply shorter than 2
     * bytes. Any nonzero value makes the next good chkudp reopen TCP.
     */
    int m_errlan;
    /**
     * m_klc is the two-key sequence state (0 idle, 1 after a first key, 2 after the second stage
     * ran). m_klpk is the raw code of the first key.
     */
    int m_klc;
    int m_klpk;
    /**
     * Set to 1 while a wComm call runs. rComm asks the USB printer for a new data length only
     * while it is 0.
     */
    int fwComm = 0;

    /**
     * Runs no init, so pNum is 0 and no port class flag is set. dd_f still holds its default false
     * here.
     */
    PortObj() {
        if (dd_f) {
            System.err.println(" po --- empty constructor ");
        }
    }
    /**
     * m_portid has to be set before init, because getPnum reads it for any name that is not a
     * serial name.
     */
    public PortObj( PpService a_ppso, CrService a_crso, String a_port, int a_portid, String
            a_baud, String a_mode ) {
        m_portid = a_portid;
        init( a_ppso, a_crso, a_port, a_baud, a_mode );
    }
    /**
     * Without a port id, m_portid stays 0, so any name that is not a serial name maps to the LAN
     * slot 71.
     */
    public PortObj( PpService a_ppso, CrService a_crso, String a_port, String a_baud, String
            a_mode ) {
        init( a_ppso, a_crso, a_port, a_baud, a_mode );
    }
    /**
     * Sets debug logging, services, slot classification and default timeouts. It opens nothing;
     * open does that later.
     */
    void init( PpService a_ppso, CrService a_crso, String a_port, String a_baud, String
            a_mode ) {
        File file;

        // debug output is enabled when a jpos.log file exists
        file = new File("jpos.log");
        // Debug output depends only on the file being present; a failed file check leaves logging
        // off.
        try {
            if (file.exists() && file.isFile()) {
                dd_f = true;
            }
        } catch (Exception ex) {
        }

        // Services are only taken when none are set yet. They must be in place before getPnum,
        // because the "USB" name picks its slot from which services exist.
        if (ppso == null) {
            ppso = a_ppso;
        }
        if (crso == null) {
            crso = a_crso;
        }
        // Examples: "/dev/ttyUSB1" gives 2, which is serial. With port id 3, "/dev/usb/lp0" gives
        // 61, a USB printer. "USB" with only crso gives 51, the printer class, and with neither
        // service it gives 52, plain USB.
        pNum = getPnum( a_port );
        m_com = ( pNum > NONEND && pNum < COMEND );
        m_lpt = ( pNum > COMEND && pNum < LPTEND );
        m_usb = ( pNum == 52 );
        m_ppclass = ( pNum >= 61 && pNum < USBEND ) || pNum == 51;
        m_lan = ( pNum > USBEND && pNum < LANEND );
        m_port = a_port;
        m_baud = a_baud;
        m_mode = a_mode;
        m_writePause = 10;
        m_ichto = 150;
        m_spwto = 6 * 1000;
        m_linux = ( false );

        // Both flags are static, so constructing any PortObj resets the getSN handshake for every
        // instance.
        gsn_g = true;
        gsn_f = false;
        m_hwhs = true;
        m_errlan = 0;
        m_flowControl = true;

        // Mapping used: "9600" gives 7, "4800" gives 6, "38400" gives 9, and any unlisted rate
        // falls through to 8. a_baud must not be null, because equals is called on it.
        if( m_baud.equals( "9600" ) ) m_baudrate = 7;
        else if( m_baud.equals( "4800" ) ) m_baudrate = 6;
        else if( m_baud.equals( "38400" ) ) m_baudrate = 9;
        else if( m_baud.equals( "" ) ) m_baudrate = 11;
        else m_baudrate = 8;

        // A parallel port with no mode sets m_linux. That flag skips the busy wait after
        // wComm(byte[]) and is handed to PpRead in startAll.
        if( m_lpt && ( m_mode == null ) ) {
            m_linux = true;
        }

        if( dd_f ) System.err.println( "" + pNum );
        if( dd_f ) System.err.println( "" + m_port );
        if( dd_f ) System.err.println( "" + m_com );
        if( dd_f ) System.err.println( "" + m_usb );

        if( dd_f ) System.err.println( " po --- crso = " + crso );
        if( dd_f ) System.err.println( " po --- mode = " + m_mode );
        if( dd_f ) System.err.println( "" + m_lecode );
    }

    /**
     * Stores the flag in the shared slot. If the flag is 1, it waits up to 30 × 100 ms, 3 s, for
     * another thread to change it; any other value returns after the first check. An interrupt
     * ends the wait without error.
     */
    void hold(int a_h_f) {
        int i;
        hold_f[pNum] = a_h_f;
        try {
        for( i = 0; i < 30; ++i ) {
            if( hold_f[pNum] != 1 ) break;
            Thread.sleep( 100 );
        }
        } catch( Exception e ) {}
        return;
    }

    /**
     * Takes the first empty slot of the 64. When all are used, the service is silently dropped,
     * and the same service can be added twice.
     */
    void addcr(CrService a_crso) {
        int i;
        for( i = 0; i < 64; ++i ) {
            if( crsos[pNum][i] == null ) {
                crsos[pNum][i] = a_crso;
                return;
            }
        }
    }
    /**
     * Clears only the first entry that is the same object, compared by identity.
     */
    void delcr(CrService a_crso) {
        int i;
        for( i = 0; i < 64; ++i ) {
            if( crsos[pNum][i] == a_crso ) {
                crsos[pNum][i] = null;
                return;
            }
        }
    }
    void setEncoding(String a_encoding) {
        m_encoding = a_encoding;
    }
    /**
     * When no serial port exists for the slot, the exception is caught and the logged value is 1.
     * The timeout is applied at once to the live port object.
     */
    void setrto( int a_to ) {
        int j;
        if( dd_f ) System.err.println( " po --- in setrto: " + a_to );
        try {
            sp[pNum].setTimeoutRx( a_to );
            sp[pNum].setTimeoutRx( a_to );
        j = sp[pNum].getTimeoutRx();
        } catch( Exception e ) { j = 1; }
        if( dd_f ) System.err.println( " po --- sprto=" + j );
    }
    /**
     * Affects the handshake chosen at the next openComm or reConn, and at once decides whether
     * isBusy looks at DSR.
     */
    void seths( boolean flag ) {
        if( dd_f ) System.err.println( " po --- in seths: " + flag );
        m_hwhs = flag;
    }
    /**
     * Only read when a serial port and its output stream are created, so it takes effect at the
     * next open.
     */
    void setwto( int a_to ) {
        m_spwto = a_to;
    }
    void setlx( boolean a_linux ) {
        if( dd_f ) System.err.println( "" + a_linux );
        m_linux = a_linux;
    }
    void setjp( boolean a_jp_f ) {
        if( dd_f ) System.err.println( "" + a_jp_f );
        jp_f = a_jp_f;
    }
    void setle( String a_lecode ) {
        if( dd_f ) System.err.println( " po --- in setle: " + a_lecode );
        m_lecode = a_lecode;
    }
    /**
     * Passes the magnetic card buffer to mrso and ends the capture; mrso must be set. The same
     * StringBuffer is emptied right after addQue returns.
     */
    void chkmrkey( java.awt.AWTEvent a_ev ) {
        if( dd_f ) System.err.println( "" + kbuf );
        mrso.addQue( kbuf );
        kbuf.delete( 0, BLMT - 1 );
        mr_f = false;
    }
    /**
     * Scans a comma-separated list of key=value pairs for rawCode. For example,
     * "a=1,rawCode=30,b=2" gives 30. A missing entry, a value that does not parse or a rawCode
     * with no value all give 0.
     */
    int getRawCode( String a_ep ) {
        String[] s1;
        int i;
        int j;
        s1 = a_ep.split( "," );
        j = 0;
        for( i = 0; i < s1.length; ++i ) {
            String[]s2 = s1[i].split( "=" );
            if( s2[0].equals( "rawCode" ) ) {
                try {
                j = Integer.parseInt( s2[1] );
                // Setting i to the length ends the loop after the first rawCode that parses.
                i = s1.length;
                } catch ( Exception e ) { j = 0; }
            }
        }
        return j;
    }
    /**
     * Follows a two-key sequence. While kl_f is false and the state is idle, a raw code that
     * matches any of the six first keys moves the state to 1 and is remembered. With kl_f true and
     * state 1, a second key that matches m_key2[i], while the remembered key matched m_key1[i],
     * queues m_keyN[i]. For example, m_key1[3] then m_key2[3] queues m_keyN[3].
     */
    boolean isKl( int a_rc ) {
        int i;
        if( dd_f ) System.err.println( "" + m_klc + ", " + m_klpk + ", " + a_rc );
        if( !kl_f ) {
        if( m_klc == 0 ) {
            for( i = 0; i < 6; ++i ) {
                if( a_rc == klso.m_key1[i] ) {
                    m_klc = 1;
                    m_klpk = a_rc;
                    return true;
                }
            }
        }
        } else {
        // m_klc becomes 2 as soon as this loop runs, whether or not a pair matches. A failed match
        // also clears the remembered first key.
        if( m_klc == 1 ) {
            for( i = 0; i < 6; ++i ) {
                m_klc = 2;
                if( a_rc == klso.m_key2[i] && m_klpk == klso.m_key1[i] ) {
                    m_klpk = 0;
                    klso.addQue( klso.m_keyN[i] );
                    return true;
                }
            }
        }
        m_klpk = 0;
        }
        return false;
    }
    /**
     * With m_lecode "A1B2C3D4E5", the start characters are A, B, C, D and E. With no m_lecode, or
     * one shorter than 10 chars, the characters ';', '?' and '%' start a magnetic card capture.
     */
    boolean isLc( char a_c ) {
        if( m_lecode != null && m_lecode.length() > 9 ) {
            for( int i = 0; i < 10; i += 2 ) {
                if( a_c == m_lecode.charAt( i ) ) {
                    return true;
                }
            }
        } else {
            if( a_c == ';' || a_c == '?' || a_c == '%' ) {
                return true;
            }
        }
        return false;
    }
    /**
     * Runs on the AWT event thread for every key event in the application. KEY_PRESSED handles the
     * two-key sequence and the F11 and F12 capture keys, KEY_RELEASED applies the inter-character
     * timeout, and KEY_TYPED collects characters and ends captures on Enter.
     */
    public void eventDispatched( java.awt.AWTEvent a_event ) {

        if( a_event.getID() == java.awt.event.KeyEvent.KEY_PRESSED ) {
            kcode = ((java.awt.event.KeyEvent)a_event).getKeyCode();
            if( dd_f ) System.err.println( "" + kcode + ", " + m_klc );
            // The first press of a possible two-key sequence records the time and clears
            // card_finished. The next press, with kl_f set, either completes the sequence and
            // signals klso, or drops kl_f.
            if( (klso != null) && (!kl_f) ) {
                rawcode = getRawCode( (((java.awt.event.KeyEvent)a_event).paramString()) );
                kl_f = isKl( rawcode );
                tm = System.currentTimeMillis();
                otm = tm;
                card_finished = false;
            } else
            if( (klso != null) && kl_f ) {
                rawcode = getRawCode( (((java.awt.event.KeyEvent)a_event).paramString()) );
                if( isKl( rawcode ) ) {
                    klso.isDataOk( 1 );
                    card_finished = true;
                }
                kl_f = false;
            }
            // F12 starts a barcode capture only when none is running. These checks run in order,
            // so one F12 press can both start a barcode capture and end a keyboard capture.
            if( (brso != null) && (!br_f) && kcode == java.awt.event.KeyEvent.VK_F12 ) {
                tm = System.currentTimeMillis();
                otm = tm;
                br_f = true;
                card_finished = false;
            }
            if( (kbso != null) && (!kb_f) && kcode == java.awt.event.KeyEvent.VK_F11 ) {
                tm = System.currentTimeMillis();
                otm = tm;
                kb_f = true;
                card_finished = false;
            }
            // While a keyboard capture is running, F12 ends it: the buffer goes to kbso, it is
            // cleared and kbso is signalled.
            if( kcode == java.awt.event.KeyEvent.VK_F12 && (kb_f) ) {
                if( dd_f ) System.err.println( "" + kb_f + "" + kbuf );
                if( kb_f ) kbso.addQue( kbuf );
                kbuf.delete( 0, BLMT - 1 );
                kb_f = false;
                if( kbso != null ) kbso.isDataOk( 1 );
                card_finished = true;
            }
            // Consuming the event keeps captured keys from reaching the focused component.
            if( mr_f || br_f || kb_f || kl_f ) {
                ((java.awt.event.InputEvent)a_event).consume();
            }
        } else
        if( a_event.getID() == java.awt.event.KeyEvent.KEY_RELEASED ) {
            // Releases during a two-key sequence are swallowed. A state above 1 goes back to 0, so
            // the next press can start a new sequence.
            kcode = ((java.awt.event.KeyEvent)a_event).getKeyCode();
            if( dd_f ) System.err.println( "" + kcode + ", " + m_klc );
            if( (klso != null) && m_klc > 0 ) {
                if( m_klc > 1 ) m_klc = 0;
                ((java.awt.event.InputEvent)a_event).consume();
            }
            // When no capture is running, only the first Enter release after a finished scan is
            // swallowed, and card_finished is cleared.
            if( !(mr_f || br_f || kb_f)) {
                if( card_finished && kcode == java.awt.event.KeyEvent.VK_ENTER ) {
                    card_finished = false;
                    ((java.awt.event.InputEvent)a_event).consume();
                }
            } else {
            // During a capture, a gap longer than m_ichto between events drops the capture and its
            // buffer. For example, releases at 1000 and 1200 ms give 200 > 150, so the buffer is
            // cleared. With debug logging on, only otm moves forward.
            tm = System.currentTimeMillis();
            if( ( tm - otm ) > m_ichto ) {
                if( dd_f ) System.err.println( "" + tm + "" + otm + "" +
                        m_ichto );
                if( dd_f ) otm = tm;
                else {
                    kbuf.delete( 0, BLMT - 1 );
                    mr_f = false;
                    br_f = false;
                    kb_f = false;
                }
            } else {
                otm = tm;
            }
                ((java.awt.event.InputEvent)a_event).consume();
            }
        } else
        if( a_event.getID() == java.awt.event.KeyEvent.KEY_TYPED ) {
            // A start character from isLc opens a magnetic card capture, but only when mrso is
            // set. After that, every typed char is appended while any capture flag is set.
            kchar = ((java.awt.event.KeyEvent)a_event).getKeyChar();
            if( dd_f ) System.err.println( "" + kchar );
            if( (mrso != null) && (!mr_f) && isLc( kchar ) ) {
                tm = System.currentTimeMillis();
                otm = tm;
                mr_f = true;
                card_finished = false;
            }
            if( mr_f || br_f || kb_f ) {
                kbuf.append(kchar);
                ((java.awt.event.InputEvent)a_event).consume();
            }
            // kcode still holds the key code of the last KEY_PRESSED. Enter sends the buffer to
            // whichever of the magnetic card and barcode services is capturing, then clears both
            // flags.
            if( kcode == java.awt.event.KeyEvent.VK_ENTER && (mr_f || br_f) ) {
                if( dd_f ) System.err.println( "" + mr_f + "" + br_f + "" + kbuf );
                if( mr_f ) mrso.addQue( kbuf );
                if( br_f ) brso.addQue( kbuf );
                kbuf.delete( 0, BLMT - 1 );
                mr_f = false;
                br_f = false;
                if( mrso != null ) mrso.isDataOk( 1 );
                card_finished = true;
            }
        }
    }
    /**
     * The slot is computed with this instance's port id and services, so the same name can give a
     * different slot on another instance.
     */
    boolean inUse( String a_port ) {
        int i;
        i = getPnum( a_port );
        if( pCnt[i] > 0 ) return true;
        return false;
    }
    /**
     * True while at least one open user is counted on slot a_i.
     */
    static boolean inUse( int a_i ) {
        if( pCnt[a_i] > 0 ) return true;
        return false;
    }
    // 1..17 serial, 31..33 parallel, 51/52/61..64 USB, 71 LAN
    int getPnum( String a_port ) {
        int i;
            i = 0;
            // Names are compared without regard to case, and the first match wins. Serial names
            // give slots 1 to 17 whatever the port id.
            if( a_port.equalsIgnoreCase( "" ) ||
                    a_port.equalsIgnoreCase( "/dev/rfcomm0" ) ||
                    a_port.equalsIgnoreCase( "/dev/ttyUSB0" ) ||
                    a_port.equalsIgnoreCase( "" ) ||
                    a_port.equalsIgnoreCase( "" ) ) i = 1;
            else if( a_port.equalsIgnoreCase( "" ) ||
                    a_port.equalsIgnoreCase( "/dev/rfcomm1" ) ||
                    a_port.equalsIgnoreCase( "/dev/ttyUSB1" ) ||
                    a_port.equalsIgnoreCase( "" ) ||
                    a_port.equalsIgnoreCase( "" ) ) i = 2;
            else if( a_port.equalsIgnoreCase( "" ) ||
                    a_port.equalsIgnoreCase( "/dev/rfcomm2" ) ||
                    a_port.equalsIgnoreCase( "/dev/ttyUSB2" ) ||
                    a_port.equalsIgnoreCase( "" ) ||
                    a_port.equalsIgnoreCase( "" ) ) i = 3;
            else if( a_port.equalsIgnoreCase( "" ) ||
                    a_port.equalsIgnoreCase( "/dev/rfcomm3" ) ||
                    a_port.equalsIgnoreCase( "/dev/ttyUSB3" ) ||
                    a_port.equalsIgnoreCase( "" ) ||
                    a_port.equalsIgnoreCase( "" ) ) i = 4;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 5;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 6;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 7;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 8;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 9;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 10;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 11;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 12;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 13;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 14;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 15;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 16;
            else if( a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ||
                            a_port.equalsIgnoreCase( "" ) ) i = 17;
            else if( m_portid == 2 ) {
                // With port id 2, the parallel names give 31 to 33. Any other name leaves i at 0,
                // which init classifies as no port and openComm rejects with 9.
                if( a_port.equalsIgnoreCase( "" ) ||
                        a_port.equalsIgnoreCase( "/dev/lp0" ) ) i = 31;
                else if( a_port.equalsIgnoreCase( "" ) ||
                        a_port.equalsIgnoreCase( "/dev/lp1" ) ) i = 32;
                else if( a_port.equalsIgnoreCase( "" ) ||
                        a_port.equalsIgnoreCase( "/dev/lp2" ) ) i = 33;
            } else if( m_portid == 3 ) {
                // With port id 3, the same "/dev/lp0" that port id 2 maps to 31 gives 61, so the
                // port id decides the transport.
                if( a_port.equalsIgnoreCase( "USB" ) ) {
                    if( ppso != null ) i = 61;
                    else if( crso != null ) i = 51;
                    else i = 52;
                } else
                if( a_port.equalsIgnoreCase( "/dev/usb/lp0" ) ||
                        a_port.equalsIgnoreCase( "/dev/lp0" ) ||
                        a_port.equalsIgnoreCase( "" ) ) i = 61;
                else
                if( a_port.equalsIgnoreCase( "/dev/usb/lp1" ) ||
                        a_port.equalsIgnoreCase( "/dev/lp1" ) ||
                        a_port.equalsIgnoreCase( "" ) ) i = 62;
                else
                if( a_port.equalsIgnoreCase( "/dev/usb/lp2" ) ||
                        a_port.equalsIgnoreCase( "/dev/lp2" ) ||
                        a_port.equalsIgnoreCase( "" ) ) i = 63;
                else
                if( a_port.equalsIgnoreCase( "/dev/usb/lp3" ) ||
                        a_port.equalsIgnoreCase( "/dev/lp3" ) ||
                        a_port.equalsIgnoreCase( "" ) ) i = 64;
            }else {
                // With any port id other than 2 or 3, every unmatched name is taken as a network
                // host name.
                i = 71;
            }
        return i;
    }
    /**
     * Checks a fixed list of names without computing a slot, so it does not depend on any
     * instance's port id or services.
     */
    static boolean isCom( String a_port ) {
        if( a_port.equalsIgnoreCase( "" ) ||
                a_port.equalsIgnoreCase( "" ) ||
                a_port.equalsIgnoreCase( "" ) ||
                a_port.equalsIgnoreCase( "" ) ||
                a_port.equalsIgnoreCase( "" ) ||
                a_port.equalsIgnoreCase( "" ) ||
                a_port.equalsIgnoreCase( "" ) ||
                a_port.equalsIgnoreCase( "" ) ) return true;
        return false;
    }

    boolean isLan() {
        return m_lan;
    }

    boolean isCom() {
        return m_com;
    }

    boolean error() {
        return m_error;
    }

    /**
     * True only during the write part of a wComm call.
     */
    boolean isprinting() {
        return m_busy;
    }

    /**
     * Type 1 is the magnetic card service, 2 the two-key service, 3 barcode and 4 keyboard. A
     * service of the wrong class fails the cast with ClassCastException. The listener is
     * registered on every call.
     */
    void hookKB( DeviceService a_dvso, int a_t ) {
        Toolkit toolkit;
        if( dd_f ) System.err.println( "" + a_t );
        if( a_t == 1 ) mrso = (MrService)a_dvso;
        if( a_t == 2 ) klso = (KlService)a_dvso;
        if( a_t == 3 ) brso = (BrService)a_dvso;
        if( a_t == 4 ) kbso = (KbService)a_dvso;
            toolkit = Toolkit.getDefaultToolkit();
            toolkit.addAWTEventListener(this, java.awt.AWTEvent.KEY_EVENT_MASK);
    }
    /**
     * The listener stays registered until all four services have been cleared.
     */
    void unhookKB( int a_t ) {
        Toolkit toolkit;
        if( dd_f ) System.err.println( " po --- in unhookKB: " + a_t );
        if( a_t == 1 ) mrso = null;
        if( a_t == 2 ) klso = null;
        if( a_t == 3 ) brso = null;
        if( a_t == 4 ) kbso = null;
            toolkit = Toolkit.getDefaultToolkit();
            if( mrso == null && klso == null && brso == null && kbso == null )
            toolkit.removeAWTEventListener( this );
    }
    /**
     * USB only sets this instance's own run flag. Other ports need a counted open on the slot. USB
     * printer opens never raise pCnt, so this call does nothing for them. a_rw 1 means read,
     * anything else write.
     */
    void start( int a_rw ) {
        if( m_usb ) {
            run_u[pNum] = true;
            return;
        }
        if( pCnt[pNum] < 1 ) return;
        if( a_rw == 1 ) run_r[pNum] = true;
        else run_w[pNum] = true;
    }
    void stop( int a_rw ) {
        if( m_usb ) {
            run_u[pNum] = false;
            return;
        }
        if( a_rw == 1 ) run_r[pNum] = false;
        else run_w[pNum] = false;
    }
    /**
     * For USB, a_rw 2 opens the card reader and 3 the other native device. The printer class
     * accepts 1 or 2. LAN and serial/parallel ports go through their own open paths. m_open is set
     * before the attempt, so even a failed open blocks a second open on this instance until close
     * runs.
     */
    void open( int a_rw ) {
        int i;

        if( dd_f ) System.err.println( "" + pNum + ", usb=" + m_usb + ", mode=" + a_rw +
                ", " + this.sync[pNum] + ", " + new Date() );
        if( m_open ) return;
        m_open = true;
        m_error = false;
        i = 0;
        if( m_usb ) {
            if( a_rw == 2 ) i = (int)openUSBcr();
            else if ( a_rw == 3 ) i = (int)openUSBpd();
            else m_error = true;
        } else {
        if( m_ppclass ) {
            if( a_rw == 1 ) i = (int)openUSBpp( m_port.getBytes(),
                    m_port.getBytes().length );

            else if( a_rw == 2 ) i = (int)openUSBpp( m_port.getBytes(),
                    m_port.getBytes().length );
            else m_error = true;
            // The native write with mode 3, followed by readUSBpp, acts as a probe: a result of -1
            // marks the open as failed.
            writeUSBpp( new byte[] {}, 3L );
            if( (int)readUSBpp() == -1 ) m_error = true;
        } else if( m_lan ) {
            // LAN ports share a slot per address
            while( sync[pNum] != null && sync[pNum].compareTo( m_port ) != 0 ) ++pNum;
            if( sync[pNum] == null ) { sync[pNum] = m_port; }
            pCnt[pNum]++;
            if( pCnt[pNum] > 1 ) i = 0;
            else i = openLan();
            // Resetting the count lets the next open retry the connection.
            if( i != 0 ) {
                pCnt[pNum] = 0;
            }
        } else {
            i = openComm();
        }
        }
        // Any nonzero code from the native or Java open paths marks the instance as failed.
        if( i != 0 ) m_error = true;
        // check, as defined below, returns true, so this step never sets m_error.
        if( (a_rw == 1) && !m_error ) {
            if( !check( 1 ) ) m_error = true;
        }
    }
    /**
     * Needs an open port and no reader already started. m_start is shared with the keyboard,
     * magnetic card and startAll readers, so one instance runs only one reader at a time.
     */
    void startBR( BrService a_brso ) {
        if( dd_f ) System.err.println( "" + pNum + ", " + pCnt[pNum] );
        if( !m_open || m_start ) {
            m_error = true;
            return;
        }
        m_start = true;
        stop_r[pNum] = false;
        tBR[pNum] = new BrRead( this, a_brso );
    }
    /**
     * Detaches the service from the reader first, then raises the stop flag and waits up to about
     * 2 s for the reader to clear its run flag.
     */
    void stopBR() {
        if( dd_f ) System.err.println( "" + pNum + ", " + pCnt[pNum] );
        if( !m_start ) return;
        m_start = false;
        tBR[pNum].clrsvo();
        stop_r[pNum] = true;
        for( int i = 0;i < 20; ++i ) {
            if( !run_r[pNum] ) break;
            DeviceService.waitx(100);
        }
    }
    void startMR( MrService a_mrso ) {
        if( dd_f ) System.err.println( "" + pNum + ", " + pCnt[pNum] );
        if( !m_open || m_start ) {
            m_error = true;
            return;
        }
        m_start = true;
        stop_r[pNum] = false;
        tMR[pNum] = new MrRead( this, a_mrso );
    }
    void stopMR() {
        if( dd_f ) System.err.println( "" + pNum + ", " + pCnt[pNum] );
        if( !m_start ) return;
        m_start = false;
        tMR[pNum].clrsvo();
        stop_r[pNum] = true;
        for( int i = 0; i < 20; ++i ) {
            if( !run_r[pNum] ) break;
            DeviceService.waitx(100);
        }
    }
    /**
     * Same sequence as startBR, but with a keyboard reader; stopKB below undoes it.
     */
    void startKB( KbService a_kbso ) {
        if( dd_f ) System.err.println( "" + pNum + ", " + pCnt[pNum] );
        if( !m_open || m_start ) {
            m_error = true;
            return;
        }
        m_start = true;
        stop_r[pNum] = false;
        tKB[pNum] = new KbRead( this, a_kbso );
    }
    void stopKB() {
        if( dd_f ) System.err.println( "" + pNum + ", " + pCnt[pNum] );
        if( !m_start ) return;
        m_start = false;
        tKB[pNum].clrsvo();
        stop_r[pNum] = true;
        for( int i = 0; i < 20; ++i ) {
            if( !run_r[pNum] ) break;
            DeviceService.waitx(100);
        }
    }
    /**
     * Does nothing unless the port is open, not yet started and error free.
     */
    void startAll() {
        if( dd_f ) System.err.println( "" + pNum + "" + pCnt[pNum] );
        if( dd_f ) System.err.println( " po --- open=" + m_open + ", start=" +
                m_start + ", err=" + m_error );
        if( dd_f ) System.err.println( "" + tRD[pNum] + "" + tWT[pNum] +
                ", ppso=" + ppso + ", crso=" + crso );
        if( !m_open || m_start ) return;
        if( m_error ) return;

        m_start = true;

        if( m_usb ) {
            stop_u[pNum] = false;
            uRD[pNum] = new CrRead( this, crso );
            return;
        }
        // When the slot is shared, the threads of the first user only receive this instance's
        // services, and no new threads are made. A reference that is still null is skipped.
        if( pCnt[pNum] > 1 ) {
            if( tRD[pNum] != null ) tRD[pNum].setsvo( ppso, crso );
            if( tWT[pNum] != null ) tWT[pNum].setsvo( ppso, crso );
            return;
        }
            // The first user clears the stop flags before creating the threads, so they do not see
            // a stale stop request.
            stop_r[pNum] = false;
            stop_w[pNum] = false;

            tRD[pNum] = new PpRead( this, ppso, crso );
            tWT[pNum] = new PpWrite( this, ppso );
            tRD[pNum].setlx( m_linux );
    }
    /**
     * a_t 1 and 2 pass different flag pairs to clrsvo on both threads, removing this instance's
     * service from them.
     */
    void stopAll( int a_t ) {
        if( dd_f ) System.err.println( " po --- in stopAll: " + pNum + ", " + pCnt[pNum] +
            ", " + a_t );
        if( !m_start ) return;
        m_start = false;

        if( m_usb ) {
            stop_u[pNum] = true;
            for( int t = 0; t < 20; ++t ) {
                if( !run_u[pNum] ) break;
                if( dd_f ) System.err.println( " po --- waiting run_u, " + pNum );
                DeviceService.waitx(100);
            }
            return;
        }

        if( a_t == 1 ) {
            tWT[pNum].clrsvo( true, false );
            tRD[pNum].clrsvo( true, false );
        }
        if( a_t == 2 ) {
            tWT[pNum].clrsvo( false, true );
            tRD[pNum].clrsvo( false, true );
        }

            // If another user still holds either thread, the function returns and leaves both
            // threads running.
            if( tWT[pNum].isInUse() ) return;
            if( tRD[pNum].isInUse() ) return;
            stop_r[pNum] = true;
            // Stops the reader first and then the writer, each with up to 20 × 100 ms of waiting,
            // before both references are dropped.
            for( int t = 0; t < 20; ++t ) {
                if( !run_r[pNum] ) break;
                if( dd_f ) System.err.println( " po --- waiting run_r, " + pNum );
                DeviceService.waitx(100);
            }
            stop_w[pNum] = true;
            for( int t = 0; t < 20; ++t ) {
                if( !run_w[pNum] ) break;
                if( dd_f ) System.err.println( " po --- waiting run_w, " + pNum );
                DeviceService.waitx(100);
            }
            tRD[pNum] = null;
            tWT[pNum] = null;

        if( dd_f ) System.err.println( " po --- out stopAll: " + pNum + ", " + pCnt[pNum] );
    }

    /**
     * Returns at once when the socket is already closed. Closing the socket also closes the
     * DataOutputStream built on it.
     */
    void closeTcp() {
        if( dd_f ) System.err.println( " po --- in closeTcp, " + new Date() );
    if( m_tcp[pNum].isClosed() ) return;
    try {
        m_inr[pNum].close();
        m_tcp[pNum].close();
    } catch ( Exception e) {
        System.err.println( "po --- error tcp close: " + e );
    }
    }
    /**
     * The slot name is only released when no users remain. All three closes share one try, so the
     * first one that throws skips the others.
     */
    void closeLan() {
        if( dd_f ) System.err.println( "" + new Date() );
        if( pCnt[pNum] < 1 ) sync[pNum] = null;
    try {
        m_udp[pNum].close();
    m_inr[pNum].close();
        m_tcp[pNum].close();
    } catch ( Exception e) {
        System.err.println( "po --- error lan close: "+ e );
    }
    }
    /**
     * a_t picks which native USB device to close. The printer class closes and returns without
     * touching pCnt, because open never counted it.
     */
    void close( int a_t ) {
        int i;

        if( dd_f ) System.err.println( "" + pNum + "" + pCnt[pNum] + ", sync=" +
                sync[pNum] + ", tcp=" + m_tcp[pNum] + ", " + new Date() );

        if( !m_open ) return;

        if( m_usb ) {
            if( a_t == 2 ) closeUSBcr();
            else if( a_t == 3 ) closeUSBpd();
            m_open = false;
            return;
        }
        if( m_ppclass ) {
            if( a_t == 1 ) closeUSBpp();
            else if( a_t == 2 ) closeUSBpp();
            m_open = false;
            return;
        }
        // Returns here without clearing m_open when the slot is invalid or uncounted.
        if( pNum < 1 ) return;
        if( pCnt[pNum] < 1 ) return;

        --pCnt[pNum];
        i = pCnt[pNum];
        // Other users remain, so the hardware stays open and this instance keeps m_open true.
        if( i > 0 ) return;

        m_open = false;

        if( m_lan ) {
            if( pCnt[pNum] < 1 ) sync[pNum] = null;
        try {
        m_udp[pNum].close();
            m_inr[pNum].close();
        m_tcp[pNum].close();
        } catch ( Exception e) {
            System.err.println( "po --- error lan close: " + e );
        }
        } else {
        // Serial slots close the port object; every other remaining slot is parallel and goes
        // through the native close, which releases its slot name.
        if( m_com ) {
                try {
            sp[pNum].close();
                } catch ( Exception e) {
                        System.err.println( "po --- error com close: " + e );
                }

        } else {
            closeLpt( hLPT[pNum] );
            sync[pNum] = null;
        }
        }
        if( dd_f ) System.err.println( " po --- out close: " + pNum + ", " + pCnt[pNum] );
    }
    /**
     * Rebuilds only a serial connection, with the same settings as openComm but without the DSR
     * retry loop, and leaves pCnt unchanged. It returns 0 on success, 1 when the port cannot be
     * opened, 2 when the streams fail, 3 when the signals cannot be read, and 4 when flow control
     * is on and CTS is low. Other ports return 0 at once.
     */
    int reConn() {
        int k;

        if( dd_f ) System.err.println( "" + pNum + ", pCnt=" + pCnt[pNum] + ""
                + m_com );

        if( !m_com ) return 0;

        try {
            // A failed close is only logged, so a port that is already dead does not stop the
            // reconnect.
            sp[pNum].close();
        } catch( Exception e ) {
System.err.println( "" + e );
        }
        try {
if( dd_f ) System.err.println( "" + m_port );

                     // The name is registered with the serial library before a config is built for
                     // it.
                     SerialPortLocal.addPortName( m_port );
                    sc[pNum] = new SerialConfig( m_port );
                      sc[pNum].setBitRate( m_baudrate );
                      sc[pNum].setDataBits( 3 );    // 8 data bits
                      sc[pNum].setStopBits( 0 );    // 1 stop bit
                      sc[pNum].setParity( 0 );      // no parity
                      if( m_hwhs) {

    try{
            sc[pNum].setHandshake( 2 );     // hardware handshake
    } catch(Exception e ) {
            if( dd_f ) System.err.println( " po ---  set hs error: " + e );
    }

              } else {

    try{
                              sc[pNum].setHandshake( 0 );     // no handshake
    } catch(Exception e ) {
            if( dd_f ) System.err.println( " po --- set HS_NONE error! " + e );
    }
              }

               // Creating the port object opens the port with the settings above.
               sp[pNum] = new SerialPortLocal( sc[pNum] );

        // DTR and RTS are raised. Failures are ignored, because not every port supports them.
        try {
            sp[pNum].setDTR( true );
        }
        catch( Exception e){
        }
        try {
             sp[pNum].setRTS( true);
        }
        catch( Exception e){
        }

        // The 50 ms receive timeout keeps reads short, so rComm polling does not block long.
        sp[pNum].setTimeoutTx( m_spwto );
            sp[pNum].setTimeoutRx( 50 );
            k = sp[pNum].getTimeoutRx();
            if( dd_f ) System.err.println( " po --- sprto=" + k );
            k = sp[pNum].getTimeoutTx();
            if( dd_f ) System.err.println( "" + k );
            if( dd_f ) System.err.println( "" );

            if( dd_f ) System.err.println( "" );

            if( dd_f ) System.err.println( "" + sp[pNum].getHandshake() );

                    try {
            if( dd_f ) System.err.println( "" + sp[pNum].sigDSR() );
            if( dd_f ) System.err.println( "" + sp[pNum].sigCTS() );
                        // With flow control on, a low CTS right after reopening counts as a failed
                        // reconnect.
                        if(m_flowControl)
                        {
                                if( !sp[pNum].sigCTS() )
                                {
                                        m_error = true;
                                        return 4;
                                }
                        }
        } catch ( Exception e ) {
            if( dd_f ) System.err.println( "" + e );
            m_error = true;
            return 3;
        }
        } catch ( Exception e ) {
            System.err.println( " po --- port open Failed! \n " + e );
            return 1;
        }

        try {
if( dd_f ) System.err.println( "" + m_port );
            // New streams replace the ones built on the closed port, so later reads and writes use
            // the fresh connection.
            sis[pNum] = new SerInputStream( sp[pNum] );
            sos[pNum] = new SerOutputStream( sp[pNum] );

            sos[pNum].setWriteTimeout( m_spwto );
            k = sos[pNum].getWriteTimeout();
            if( dd_f ) System.err.println( "" + k );

            sis[pNum].setRcvTimeout( 50 );
            k = sis[pNum].getRcvTimeout();
            if( dd_f ) System.err.println( " po --- grto=" + k );

            if( dd_f ) System.err.println( "" );
        } catch ( Exception e ) {
            System.err.println( " po --- getIOS Failed! \n " + e );
            return 2;
        }
        return 0;
    }

    /**
     * Connects to TCP port 9100 with a 2000 ms timeout and sends an initial string. Any failure
     * closes the socket and returns 1. chkudp uses this to reconnect without rebuilding the UDP
     * channel.
     */
    int openTcp() {
        if( dd_f ) System.err.println( "" + pNum + ", pCnt=" + pCnt[pNum] +
                ", tcp=" + m_tcp[pNum] );
    try {
        m_tcp[pNum] = new Socket();
        m_ipa[pNum] = new InetSocketAddress( m_port, 9100 );
        m_tcp[pNum].connect( m_ipa[pNum], 2000 );
        m_outs[pNum] = new DataOutputStream( m_tcp[pNum].getOutputStream() );
    m_inr[pNum] = new BufferedReader(new InputStreamReader(m_tcp[pNum].getInputStream()));
        m_outs[pNum].writeBytes( "" );
    } catch ( Exception e ) {
        closeTcp();
        System.err.println( " po --- TCP open Failed! \n " + e );
        return 1;
    }
        return 0;
    }

    /**
     * Opens the same TCP connection as openTcp, plus a UDP socket whose receive times out after
     * 300 ms. The send packet goes to port 6000 on the same host. Failure closes everything and
     * returns 1.
     */
    int openLan() {
        if( dd_f ) System.err.println( "" + pNum + ", pCnt=" + pCnt[pNum] +
                "" + m_hwhs + ", tcp=" + m_tcp[pNum] );
    try {
        m_errlan = 0;
        m_tcp[pNum] = new Socket();
        m_ipa[pNum] = new InetSocketAddress( m_port, 9100 );
        m_tcp[pNum].connect( m_ipa[pNum], 2000 );
        m_outs[pNum] = new DataOutputStream( m_tcp[pNum].getOutputStream() );
    m_inr[pNum] = new BufferedReader(new InputStreamReader(m_tcp[pNum].getInputStream()));

        // UDP channel used to poll the printer status
        m_ina[pNum] = InetAddress.getByName( m_port );
        m_udp[pNum] = new DatagramSocket();
        m_udp[pNum].setSoTimeout( 300 );
        m_sdt[pNum] = "".getBytes();
        m_spk[pNum] = new DatagramPacket( m_sdt[pNum], m_sdt[pNum].length,
                m_ina[pNum], 6000 );
        // The receive buffer holds 64 bytes, but the packet is limited to 32, so at most 32 bytes
        // of a reply are kept.
        m_rdt[pNum] = new byte[64];
        m_rpk[pNum] = new DatagramPacket( m_rdt[pNum], 32 );
    } catch ( Exception e ) {
        closeLan();
        System.err.println( " po --- socket open Failed! \n " + e );
        return 1;
    }
        return 0;
    }

    /**
     * Returns 9 for an invalid slot, 3 for USB and 4 for LAN, since those are not handled here. It
     * returns 0 on success or when the slot is already open, 1 when the port open fails, 2 when
     * the streams fail, 3 when the signals cannot be read and 8 when the native parallel open
     * fails.
     */
    int openComm() {
        int i;
        int j;
        int k;
        int retry;
        boolean dsrOk;

        if( dd_f ) System.err.println( "" + pNum + ", pCnt=" + pCnt[pNum] +
                "" + m_hwhs );

        if( pNum < 1 ) return 9;
        if( m_usb ) return 3;
        if( m_lan ) return 4;

        // The count goes up before the open. Later users get 0 and share the hardware opened by
        // the first.
        ++pCnt[pNum];
        if( pCnt[pNum] > 1 ) return 0;

        try {
        if( dd_f ) System.err.println( "" + m_port );
        if( m_com ) {
                     SerialPortLocal.addPortName( m_port );
                    sc[pNum] = new SerialConfig( m_port );
                      sc[pNum].setBitRate( m_baudrate );
                      sc[pNum].setDataBits( 3 );    // 8 data bits
                      sc[pNum].setStopBits( 0 );    // 1 stop bit
                      sc[pNum].setParity( 0 );      // no parity
                      if( m_hwhs) {

    try{
            sc[pNum].setHandshake( 2 );     // hardware handshake
    } catch(Exception e ) {
            if( dd_f ) System.err.println( " po --- openComm seths: " + e );
    }

              } else {

    try{
                              sc[pNum].setHandshake( 0 );     // no handshake
    } catch(Exception e ) {
            if( dd_f ) System.err.println( " po --- set HS_NONE error! " + e );
    }
              }

        // reopen the port until DSR is seen at least 3 times, up to 10 attempts
        retry = 0;
        // Example: DSR samples of high, low, high, high reach 3 on the fourth sample, so the
        // attempt succeeds. Each attempt starts with a 100 ms sleep.
        dsrOk = false;
        while( !dsrOk && retry < 10 ) {
            ++retry;
	    try {

            Thread.sleep( 100 );

        sp[pNum] = new SerialPortLocal( sc[pNum] );
        k = sp[pNum].getHandshake();

        j = 0;
        // At most 5 samples are taken per attempt, and sampling stops as soon as 3 are high.
        for( i = 0; i < 5 && j < 3; ++i ) {

        if( sp[pNum].sigDSR() ) {
            ++j;

            if(dd_f) System.err.println( ""+i+ " times DSR_count = "+j );
        }
        if( retry == 1 && i > 3 && j < 3 ) break;
            }

            if( dd_f ) System.err.println( "" + j );
            // With fewer than 3 high samples, the first attempt also writes a string through a
            // temporary output stream before the port is closed and the loop tries again.
            if( j < 3 )
            {
	            if(retry <= 1)
	            {
			// on the first attempt, reset the printer
	           	if(dd_f) System.err.println( " po --- Reboot printer" );
                        sos[pNum] = new SerOutputStream( sp[pNum] );
                	sos[pNum].setWriteTimeout( m_spwto );
            		sos[pNum].write( "".getBytes() );
            		sos[pNum].close();
            	    }
	            sp[pNum].close();
            } else {
			    dsrOk = true;
	    }
	   }catch( Exception e ){
		    // An exception only ends the current attempt; the loop goes on until DSR is seen or 10
		    // attempts have run.
		    if( dd_f ) System.err.println( " po --- create SerialPortLocal part, " + e );
	   }
       }

	    if(dd_f) System.err.println( " po --- new SerialPortLocal() -- retry count = "+String.valueOf(retry) );

	    // DTR and RTS are raised on the last port object created, and failures are ignored.
	    try {
                    sp[pNum].setDTR( true );
            } catch( Exception e ){}
	    try {
                     sp[pNum].setRTS( true);
    	    } catch( Exception e ){}

            sp[pNum].setTimeoutTx( m_spwto );
                    sp[pNum].setTimeoutRx( 50 );
                    k = sp[pNum].getTimeoutRx();
                    if( dd_f ) System.err.println( " po --- sprto=" + k );
                    k = sp[pNum].getTimeoutTx();
                    if( dd_f ) System.err.println( "" + k );
                    if( dd_f ) System.err.println( "" );

                    if( dd_f ) System.err.println( "" );

                    if( dd_f ) System.err.println( "" + sp[pNum].getHandshake() );

        // Unlike reConn, this path only reads DSR and CTS for logging. It fails with 3 only when
        // reading the signals throws.
        try {
            if( dd_f ) System.err.println( "" + sp[pNum].sigDSR() );
            if( dd_f ) System.err.println( "" + sp[pNum].sigCTS() );
	    } catch ( Exception e ) {
		    if( dd_f ) System.err.println( "" + e );
		    m_error = true;
		    return 3;
	    }
        } else {
        // The slot name is stored before the native open, because rComm and wComm lock on it. A
        // negative handle frees the slot and resets its count.
        sync[pNum] = m_port;
        hLPT[pNum] = openLpt( m_port );
        if( hLPT[pNum] < 0 ) {
            pCnt[pNum] = 0;
            sync[pNum] = null;
            return 8;
        }
        }
        if( dd_f ) System.err.println( " po --- openID done " );
    } catch ( Exception e ) {
        System.err.println( " po --- port open Failed! \n " + e );
        pCnt[pNum] = 0;
        return 1;
    }

        // Streams are only made for serial ports; parallel I/O goes through the native handle.
        try {
        if( dd_f ) System.err.println( "" + m_port );
        if( m_com ) {
            sis[pNum] = new SerInputStream( sp[pNum] );
            sos[pNum] = new SerOutputStream( sp[pNum] );

            sos[pNum].setWriteTimeout( m_spwto );
            k = sos[pNum].getWriteTimeout();
            if( dd_f ) System.err.println( "" + k );

            sis[pNum].setRcvTimeout( 50 );
            k = sis[pNum].getRcvTimeout();
            if( dd_f ) System.err.println( " po --- grto=" + k );

        } else {
            if( dd_f ) System.err.println( "" );
        }
            if( dd_f ) System.err.println( "" );
        } catch ( Exception e ) {
            System.err.println( " po --- getIOS Failed! \n " + e );
            return 2;
        }
        return 0;
    }
    /**
     * Returns the serial ring signal, or false when there is no serial port or reading it throws.
     */
    boolean getRI() {
        boolean bool = false;
        if( pNum < 1 ) return bool;
        if( !m_com || sp[pNum] == null ) return bool;
    try {
        bool = sp[pNum].sigRing();
    } catch (Exception e ) {
    }
        return bool;
    }
    /**
     * For every non-serial port the result is false. A serial port counts as busy only while
     * hardware handshaking is on and DSR is low; a failed read of DSR also counts as busy.
     */
    boolean isBusy() {
        if( pNum < 1 ) return false;
        if( m_com && sp[pNum] == null ) return false;
        if( !m_com && pPort[pNum] == null ) return false;
        if( !m_hwhs ) return false;
        if( m_com ) {
        try {
            if( sp[pNum].sigDSR() ) return false;
            return true;
        } catch( Exception e ) {
            System.err.println( "isBusy: " + pNum + " - " + e );
            return true;
        }
        }
        return false;
    }

    /**
     * Returns true for any argument.
     */
    boolean check( int a_t ) {
        return true;
    }
    /**
     * Waits while gsn_g is false, sends a request string, waits 200 ms and reads the reply into a
     * zeroed 32-byte buffer. It returns null when nothing came back. Otherwise the array keeps its
     * length of 32, and any bytes past the count that was read stay 0.
     */
    byte[] getSN() {
        int i;
        byte[] bb = new byte[32];
        if( dd_f ) System.err.println( "" );
        if( !check( 2 ) ) return null;
            gsn_f = true;
            while( !gsn_g ) {
                DeviceService.waitx( 100 );
            }
            wComm( "", 0 );
            if( dd_f ) System.err.println( " po --- out wComm at " +
                    new Date() );
            for( i = 0; i < 32; ++i ) bb[i] = 0;

            DeviceService.waitx( 200 );
            i = rComm( bb );
            gsn_f = false;

            if( dd_f ) {
                char c1;
                System.err.print( "" + i + ": " );
                for( int j = 0; j < i; ++j ) {
                    System.err.print( "  " + bb[j] );
                    c1 = (char)bb[j];
                    System.err.print( "," + c1 );
                }
                System.err.println();
            }
            if( i < 1 ) bb = null;
        return bb;
    }

    /**
     * ppso must be set. When m_rpp300 is set, no poll is made and it only sleeps 100 ms. Otherwise
     * it sends a UDP status request, waits 100 ms and receives the reply. It returns 0 when the
     * link is good, 1 after four failed exchanges, 2 for a reply under 2 bytes, and 3 when the TCP
     * reconnect fails.
     */
    int chkudp() {
        int i;

        if( ppso.m_rpp300 ) {
            try {
                Thread.sleep( 100 );
            } catch ( Exception e ) { }
            return 0;
        }
        i = 0;
        while( true ) {
            try {
            m_udp[pNum].send( m_spk[pNum] );
            Thread.sleep( 100 );
            m_udp[pNum].receive( m_rpk[pNum] );
            } catch ( Exception e ) {
                if( dd_f ) System.err.println( " po --- rUdp error, " + e );
                // i counts retries from 0 to 3, so four exchanges are tried in all before TCP is
                // closed.
                if( i < 3 ) { ++i; continue; }
                closeTcp();
                m_errlan = 1;
                return 1;
            }
            break;
        }
        if( dd_f ) System.err.println( "" + m_rpk[pNum].getLength() +
                ", " + new Date() );
        if( m_rpk[pNum].getLength() < 2 ) {
            closeTcp();
            m_errlan = 2;
            return 2;
        }
        // reconnect TCP after an earlier status failure
        if( m_errlan > 0 ) {

            // Any earlier failure left TCP closed. The first good status reply reopens it, and the
            // error code is only cleared when that works.
            if( openTcp() == 0 ) {
                m_errlan = 0;
                return 0;
            }
            return 3;
        }
        return 0;
    }

    /**
     * Polls the UDP status first and only reads from TCP when the link is healthy. It reads at
     * most 4 chars that are ready, and each char is narrowed to a byte. Characters come from the
     * reader in the platform default charset. Any exception gives 0.
     */
    int rLan( byte[] aa ) {
        int i = 0;
        if( !m_open ) return 0;
        try {
        synchronized( sync[pNum] ) {
        if( chkudp() == 0 ) {
            while( m_inr[pNum].ready() && ( i < 4 ) ) aa[i++] = (byte)m_inr[pNum].read();
        }
        }
        } catch ( Exception e ) {
            if( dd_f ) System.err.println( "" + i + ", " + e );
            return 0;
        }
        return i;
    }
    /**
     * Returns the number of bytes placed in aa, -1 for a native USB printer error, or 0 when the
     * port is plain USB, not open, in error or busy writing.
     */
    int rComm( byte[] aa ) {
        int i = 0;
        int j;
        if( m_usb ) return 0;
        if( !m_open ) return 0;
        if( m_error ) return 0;
        if( m_busy ) return 0;
        j = 0;

        // The LAN read skips the UDP status poll that rLan does and takes at most 4 ready chars.
        if( m_lan ) {
            try {
            synchronized( sync[pNum] ) {
            while( m_inr[pNum].ready() && ( i < 4 ) ) aa[i++] = (byte)m_inr[pNum].read();
            j = i;
            }
            } catch ( Exception e ) {
                if( dd_f ) System.err.println( "" + i + ", " + e );
            }
        } else {
        if( m_ppclass ) {
                     // The first read on this instance sends a fixed 4-byte command and waits 400
                     // ms. Later reads send an empty mode 4 write first, but not on Windows.
                     if ( first_ppclass ) {
                            byte initm[] = new byte[4] ;
                            initm[0] = (byte)0x1D ;
                            initm[1] = (byte)0x61 ;
                            initm[2] = (byte)0x0F ;
                            initm[3] = (byte)0x00 ;
                            writeUSBpp(initm, 4) ;

                            try {
	                       		Thread.sleep(400) ;
                            }
				catch (Exception e ){}

                            first_ppclass = false ;
                     }
                     else {
                            if (!(System.getProperties().getProperty("os.name").regionMatches(true, 0, "Windo", 0, 5)))
                            {
                            		writeUSBpp(new byte[] {}, 4L);
                                        try {
                                        	Thread.sleep(400);
                                        }
                                        catch (Exception e ){}
                            }
                     }
                     int mLength = 0 ;
                     // While a wComm is in progress, no length is fetched and mLength stays 0.
                     if ( fwComm == 0  ) mLength = (int)readUSBpp();
                     if( dd_f ) System.err.println( " po --- mLength = " + mLength );
                      // The platform test is a case-insensitive match of os.name against the
                      // prefix "Windo".
                      if (System.getProperties().getProperty("os.name").regionMatches(true, 0, "Windo", 0, 5))
			{
				// On Windows, four bytes are taken by index without any filter, so i always ends
				// at 4.
				for( i = 0 ; i<4 ; i++ )
 	 		       aa[i] = (byte)readUSBppData(i) ;
			}
			else
			{
				// keep the first 4 bytes that do not have bits 0x12 set
				i = 0 ;
				// A byte is skipped only when both bits 0x02 and 0x10 are set: 0x12 and 0x16 are
				// skipped, 0x10 is kept. Nothing is read when fewer than 4 bytes are reported.
				if ( mLength >= 4 ) {
                        		for(int k = 0 ; k < mLength ; k++ ) {
                            		byte tmpData = (byte)readUSBppData(k) ;
                            		if( (tmpData & 0x12) != 0x12 ) {
                                    aa[i++] = tmpData ;
                                    if ( i == 4 ) k = mLength ;
                                }
                        	}
                         }
			}

                    // Four collected bytes give 4. A native length of -1 gives -1 and writes 0x20
                    // into aa[0]. Anything else gives 0.
                    if (mLength >= 0 && i == 4 )
                                j = 4 ;
                            else
				if ( mLength == -1 ){
                                    aa[0] = (byte)0x20 ;
                                    j = -1 ;
			}
		}
                else if( m_com ) {
                    // Reads only when bytes are available, so the call does not wait. A single
                    // read may fill all of aa. Errors are logged and the result stays 0.
                    try {
                        synchronized( sis[pNum] ) {
                            if( sis[pNum].available() > 0 ) {
                                j = sis[pNum].read( aa );
                            }
                        }
                    } catch ( Exception e ) {
                        System.err.println( " po --- rcomm error! \n" + e );
                    }
                } else {
                    // The parallel read locks on the slot name, the same lock that wComm uses for
                    // parallel writes.
                    synchronized( sync[pNum] ) {
                        j = (int)readLpt( hLPT[pNum], aa );
                    }
                }
        }
        if( dd_f && j > 0 ) {
            System.err.print( "" + j + ", " );
            for( i = 0; i < j; ++i ) {
                System.err.print( " " + aa[i] );
            }
            System.err.println();
        }
        return j;
    }
    /**
     * Returns 0 on success. It returns 1 for an empty array, an error or a closed port, 2 when the
     * device stays busy, 4 when a write throws, 9 for an invalid slot, and the sendu result for
     * plain USB.
     */
    int wComm( byte[] aa, int a_pause, int a_t ) {

        byte bb[];

        int i;
        int j;
        // fwComm is raised for the whole call and lowered on every exit path, so that rComm stops
        // fetching USB printer data meanwhile.
        m_busy = false;
        fwComm = 1;

        // Mode 4 writes straight to the serial output stream, with a_pause ms before and after. It
        // skips every check below and returns 0 or -1.
        if( a_t == 4 ) {
            try {
                m_busy = true;
                Thread.sleep( a_pause );
                sos[pNum].write( aa );
                Thread.sleep( a_pause );
                m_busy = false;
                fwComm = 0;
                return 0;
            } catch( Exception e ) {}
            m_busy = false;
            fwComm = 0;
            return -1;
        }

        // The rewrite changes the caller's own array, and a match needs two more bytes after the
        // ESC.
        for( i = 0; i < aa.length; ++i ) {
        if( aa[i] == 0x1b &&
            (i+2<aa.length) &&
            aa[i+1] == 0x74 && aa[i+2] == 0x3f ) {  // ESC t 63 is sent as ESC t 255
            aa[i+2] = (byte)0xFF;
        }
        }
        if( dd_f ) {
            byte b;

            System.err.println( "" + pNum + ", sleep=" + a_pause + ", mode=" +
                    a_t + ", pause=" + m_writePause + ", err=" + m_error + "" + new
                    Date() );

            for( i = 0; i < aa.length; ++i ) {
                b = aa[i];

                if( i > 0 && i % 16 == 0 ) {
                    System.err.println();
                }
                System.err.print( " " + Integer.toHexString(b & 0x00FF) );
            }
            System.err.println();
        }

        // Waits up to 50 × 100 ms, 5 s, for another thread to finish opening the port.
        try {
            for( i = 0; i < 50; ++i ) {
                if( m_open ) break;
                Thread.sleep( 100 );
            }
        } catch( InterruptedException e ) {}

        if( dd_f ) System.err.println( " po --- ss.length=" + aa.length +
                ", m_open=" + m_open + ",  m_error=" + m_error );

        if( aa == null || aa.length < 1 || m_error || !m_open ) {
            fwComm = 0;
            return 1;
        }

        // Plain USB with no card reader service sends the whole array in one native call, with its
        // length as the second argument.
        if( m_usb && crso == null ) {
                    if( dd_f ) System.err.println( " po --- wComm(byte), sendu()" );
            m_busy = true;

                        j = (int)sendu( aa, aa.length );
                m_busy = false;


            fwComm = 0;
                        return j;
        }

                if( pNum < 1 ) {
                    if( dd_f ) System.err.println( " po --- error pNum! " );
                fwComm = 0;
                    return 9;
            }

        // data is written in chunks of at most 128 bytes
        if( aa.length < 128 ) {
            // Example: 300 bytes go out as chunks of 128, 128 and 44. The last chunk gets a fresh
            // 44-byte array, so no stale bytes are sent.
            j = aa.length;
            bb = new byte[j];
        } else {
            j = 128;
            bb = new byte[j];
        }


        try {

                // Waits up to 20 × 100 ms for isBusy to clear. If the device is still busy, it
                // returns 2 without sending anything.
                for( i = 0; i < 20; ++i ) {
                        if( !isBusy() ) break;
                        Thread.sleep( 100 );
            }
            if( isBusy() ) {
                if( dd_f ) System.err.println( " po --- write byte not ready error1. " );
            fwComm = 0;
                return 2;
            }

            // m_busy is raised before any bytes go out, so rComm returns 0 during the write.
            m_busy = true;
            m_error = false;
            if( dd_f ) System.err.println( " po --- ss.length " + aa.length +
                    ", " + new Date() );
        if( m_lan ) {
                if( dd_f ) System.err.println( " po --- wComm(byte[]), m_lan part" );

            synchronized( sync[pNum] ) {
            i = 0;

            // One of three prefix strings is sent before the data: a_t 2 is checked first, then
            // jp_f, then the default.
            if( a_t == 2 ) m_outs[pNum].writeBytes( "" );
            else if( jp_f ) m_outs[pNum].writeBytes( "" );
            else m_outs[pNum].writeBytes( "" );


            for( int k = 0; k < aa.length; ) {
                if( ( aa.length - k ) < j ) {
                    j = ( aa.length - k );
                    bb = new byte[j];
                }
                for( i = 0; i < j; ++i, ++k ) {
                    bb[i] = aa[k];
                }
                m_outs[pNum].write( bb, 0, bb.length );
            }
            }
        } else
        if( m_ppclass ) {
                if( dd_f ) System.err.println( " po --- wComm(byte[]), m_ppclass part" );
                // The printer class writes only when a_t is 1, as one native call with no prefix,
                // then sleeps m_writePause ms. For any other a_t nothing is sent, yet the call
                // still returns 0.
                if( a_t == 1 ) {
                    writeUSBpp( aa, aa.length );
                    Thread.sleep(m_writePause);
                }
        } else
        if( m_com ) {
                if( dd_f ) System.err.println( " po --- wComm(byte[]), m_com part" );

            // Serial writes lock on the output stream, so two instances sharing the slot cannot
            // interleave chunks.
            synchronized( sos[pNum] ) {
            i = 0;

            if( a_t == 2 ) sos[pNum].write( "".getBytes() );
            else if( jp_f ) sos[pNum].write( "".getBytes() );
            else sos[pNum].write( "".getBytes() );


        for( int k = 0; k < aa.length; ) {
                if( ( aa.length - k ) < j ) {
                    j = ( aa.length - k );
                    bb = new byte[j];
                }
                for( i = 0; i < j; ++i, ++k ) {
                    bb[i] = aa[k];
                }
                sos[pNum].write( bb );
        }
            }
        } else {
            // The parallel port has no stream, so each chunk goes through the native writeLpt
            // under the slot name lock.
            synchronized( sync[pNum] ) {
            i = 0;

            if( a_t == 2 ) writeLpt( hLPT[pNum], "".getBytes() );
            else if( jp_f ) writeLpt( hLPT[pNum], "".getBytes() );
            else writeLpt( hLPT[pNum], "".getBytes() );


        for( int k = 0; k < aa.length; ) {
                if( ( aa.length - k ) < j ) {
                    j = ( aa.length - k );
                    bb = new byte[j];
                }
                for( i = 0; i < j; ++i, ++k ) {
                    bb[i] = aa[k];
                }
                writeLpt( hLPT[pNum], bb );
        }
            }
        }

        if( dd_f ) System.err.println( " po --- write byte end at " + new Date() );

        // With m_linux set, the busy wait after writing is skipped. Otherwise, a device still busy
        // after 2 s is only logged.
        if( !m_linux ) {


            for( i = 0; i < 20; ++i ) {
                        if( !isBusy() ) break;
                        Thread.sleep( 100 );
            }
            if( isBusy() ) {
                if( dd_f ) System.err.println( " po --- write byte not ready error2. " );
            }
        }
            } catch ( Exception e ) {
            // Any exception during the write clears m_busy and fwComm and reports 4.
            m_busy = false;
            if( dd_f ) System.err.println( " po --- wComm byte failed! pnum=" + pNum + " \n " + e );
            fwComm = 0;
            return 4;
        }
            // The transmit buffer count is read only for the debug log; the result is 0 either
            // way.
            m_busy = false;
            j = 0;
                if( m_com ) {
                try {
                j = sp[pNum].txBufCount();
                } catch ( Exception e ) { j = -2; }
            }
        if( dd_f ) System.err.println( " po --- out wcomm byte, txBufCount=" +
                j + "" + pNum + ", " + new Date() );


            fwComm = 0;
        return 0;
    }

    /**
     * Same flow as the byte version, except there is no mode 4, no ESC rewrite, no wait for open
     * and no chunking. Bytes come from s2ba when no encoding is set, and from String.getBytes with
     * m_encoding otherwise.
     */
    int wComm( String a_s, int a_t ) {
        int i;
        byte bb[];
        String s1;

        fwComm = 1;

        m_busy = false;
        if( dd_f ) System.err.println( "" + pNum + ", mode=" + a_t +
                ", err=" + m_error + "" + new Date() );

        if( dd_f ) {
            char ch;
            System.err.println( "" + a_s + "|" );
            for( i = 0; i < a_s.length(); ++i ) {
                ch = a_s.charAt( i );
                System.err.print( " " + Integer.toHexString( ch ) );
                if( i > 0 && i % 16 == 0 ) System.err.println();
            }
            System.err.println();
        }

        if( a_s == null || a_s.length() < 1 || m_error || !m_open ) {
            fwComm = 0;
            return 1;
        }

        // Plain USB with no card reader service sends the encoded bytes through sendu with 0 as
        // the second argument, and returns the native result.
        if( m_usb && crso == null ) {
                    if( m_encoding == null ) bb = s2ba( a_s );
                    else {
            try {
                        bb = a_s.getBytes( m_encoding );
            } catch ( Exception e ) { bb = null; }
                }
                        m_busy = true;
                        i = (int)sendu( bb, 0L );
                        m_busy = false;

            fwComm = 0;
                        return i;

                }
                if( pNum < 1 ) {
                    if( dd_f ) System.err.println( " po --- error pNum! " );
                fwComm = 0;
                    return 9;
            }

        // The busy wait and error codes match the byte version: 2 if still busy, 4 if a write
        // throws.
        try {

                for( i = 0; i < 20; ++i ) {
                        if( !isBusy() ) break;
                        Thread.sleep( 100 );
            }
            if( isBusy() ) {
                if( dd_f ) System.err.println( " po --- write string not ready error1. " );
            fwComm = 0;
                return 2;
            }

            m_busy = true;
            m_error = false;
            if( dd_f ) System.err.println( " po --- ss.length(): " + a_s.length()
                    + ", " + new Date() );
        if( m_lan ) {
                if( dd_f ) System.err.println( " po --- wComm(string), m_lan part" );
            synchronized( sync[pNum] ) {


            // The prefix is joined to the text before encoding, so both are encoded together with
            // the same charset.
            if( a_t == 2 ) s1 = "" + a_s;
            else if( jp_f ) s1 = "" + a_s;
            else s1 = "" + a_s;


                if( m_encoding == null ) {
                    m_outs[pNum].writeBytes( s1 );
                } else {
                    m_outs[pNum].write( s1.getBytes( m_encoding ) );
                }
            }
        } else
        if( m_ppclass ) {
                    if( dd_f ) System.err.println( " po --- wComm(string), m_ppclass part" );
                // As in the byte version, the printer class sends only for a_t 1, with no prefix,
                // and sleeps m_writePause ms after the native write.
                if( a_t == 1 ) {
                        if( m_encoding == null ) {
                                if( dd_f ) System.err.println( " po --- m_encoding = null" );
                            bb = s2ba( a_s );
                        } else {
if( dd_f ) System.err.println( " po --- m_encoding = " + m_encoding );
                        try {
                                bb = a_s.getBytes( m_encoding );
                        } catch (Exception e ) { bb = null; }
                        }
                        if( dd_f ) System.err.println( "" );
                        if( dd_f ) for( i = 0; i < bb.length; ++i ) {
                            System.err.print( " " + Integer.toHexString( bb[i] ) );
                            if( i > 0 && i%16 == 0 ) System.err.println();
                        }
                        if( dd_f ) System.err.println();
                        writeUSBpp( bb, bb.length );
                        Thread.sleep(m_writePause);
                }
        } else
        if( m_com ) {
                if( dd_f ) System.err.println( " po --- wComm(string), m_com part" );
            synchronized( sos[pNum] ) {


            if( a_t == 2 ) s1 = "" + a_s;
            else if( jp_f ) s1 = "" + a_s;
            else s1 = "" + a_s;


                if( m_encoding == null ) sos[pNum].write( s2ba( s1 ) );
                else sos[pNum].write( s1.getBytes( m_encoding ) );
            }
        } else {
            synchronized( sync[pNum] ) {
            if( a_t == 2 ) s1 = "" + a_s;
            else if( jp_f ) s1 = "" + a_s;
            else s1 = "" + a_s;

            if( m_encoding == null ) writeLpt( hLPT[pNum], s2ba( s1 ) );
            else writeLpt( hLPT[pNum], s1.getBytes( m_encoding ) );
            }
        }
        if( dd_f ) System.err.println( " po --- write string end at " + new Date() );

         // Unlike the byte version, this busy wait also runs when m_linux is set.
         for( i = 0; i < 20; ++i ) {
                        if( !isBusy() ) break;
                        Thread.sleep( 100 );
            }
            if( isBusy() ) {
                if( dd_f ) System.err.println( " po --- write string not ready error2. " );
            }
            } catch ( Exception e ) {
            m_busy = false;
            if( dd_f ) System.err.println( " po --- wComm String failed! pnum=" +
                 pNum + " \n " + e );
            fwComm = 0;
            return 4;
        }
            m_busy = false;
            i = 0;
                if( m_com ) {
                try {
                i = sp[pNum].txBufCount();
                } catch ( Exception e ) { i = -1; }
            }
            if( dd_f ) System.err.println( " po --- txBufCount=" + i + "" +
                    pNum + ", " + new Date() );


            fwComm = 0;
        return 0;
    }

    // chars above 0xFF become two bytes, high byte first
    static byte[] s2ba( String a_s ) {
        int i;
        char ch;
        byte[] bb;
        String s1;

        StringBuffer sb;
        sb = new StringBuffer( 256 );
        // Examples: "A" gives 0x41, U+00E9 gives the single byte 0xE9, and U+3042 gives 0x30 then
        // 0x42. Each char up to 255 stays one byte.
        for( i = 0; i < a_s.length(); ++i ) {
            ch = a_s.charAt( i );
            if( ch > 255 ) {
                sb.append( (char)((ch >>> 8 ) & 0xff ) );
                ch = (char)(ch & 0xff);
            }
            sb.append( ch );
        }
        s1 = sb.toString();
        // Casting each char to byte keeps only its low 8 bits, which the split above has already
        // put in range.
        bb = new byte[s1.length()];
        for( i = 0; i < s1.length(); ++i ) bb[i] = (byte)s1.charAt( i );

        return bb;
    }

    static byte[] utf8( String a_s ) {
        int i;
        char ch;
        char c1;
        byte b1;
        byte b2;
        byte[] bb;
        String s1;

        StringBuffer sb;
        sb = new StringBuffer( 256 );
        for( i = 0; i < a_s.length(); ++i ) {
            ch = a_s.charAt( i );

            b1 = (byte)((ch >>> 8) & 0xff);
            b2 = (byte)(ch & 0xff);

            if( ch > 127 ) {
                c1 = (char)b1;
                if( c1 < 0x80 ) {
                    sb.append( c1 );
                } else
                if( c1 > 0xc1 && c1 < 0xe0 ) {
                    c1 = (char)(ch & 0xff);
                    sb.append( c1 );
                }
                sb.append( c1 );
                sb.append( (char)b2 );
            } else {
                sb.append( ch );
            }
        }
        s1 = sb.toString();
        bb = new byte[s1.length()];
        for( i = 0; i < s1.length(); ++i ) bb[i] = (byte)s1.charAt( i );

        return bb;
    }

    /**
     * Sleep in ms after each USB printer write, applied in both wComm overloads.
     */
    void setWritePause( int a_to ) {
        m_writePause = a_to;
    }

    /**
     * Sets both flags together. m_hwhs changes isBusy at once, while the handshake mode and the
     * CTS check in reConn only change at the next open.
     */
    void setflowControl( boolean flag ) {
        if( dd_f ) System.err.println( " po --- in setflowControl: " + flag );
        m_hwhs = flag;
        m_flowControl = flag;
    }

    /**
     * Declared last, but Java still runs this initialiser with the other field initialisers before
     * any constructor body. It stays true until the first USB printer read on this instance.
     */
    boolean first_ppclass = true ;
}
