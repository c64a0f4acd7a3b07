/*
 * Turns each raw swipe record into up to three tracks and the UnifiedPOS card fields that the
 * getters return after a DataEvent. allTracks splits the record at its sentinels, blanks the
 * tracks that TracksToRead leaves out, packs their lengths into the status word, and hands tracks
 * 1 and 2 to parseTracks. parseTracks fills the name and account fields only while ParseDecodeData
 * is set. The two decode setters keep DecodeData true whenever ParseDecodeData is true.
 */
package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.services.MSRService17;

//
// JavaPOS Magnetic Stripe Reader service
//

public class MrService extends QueService implements MSRService17 {
     boolean m_DecodeData;              // variable
     boolean m_ParseDecodeData;         // variable
     /**
      * In allTracks, bit i of this value keeps track i+1; the default keeps all three.
      */
     int m_TracksToRead = MSRConst.MSR_TR_1_2_3; // variable
     int m_ErrorReportingType;          // variable

     byte[][] m_Track = new byte[3][];  // tracks 1 to 3 of the last swipe
     byte[] m_Track1Disc, m_Track2Disc;
     String m_AccountNumber, m_ExpirationDate, m_ServiceCode;
     String m_Title, m_FirstName, m_MiddleInitial, m_Surname, m_Suffix;

     int kbType() { return 1; }
     void startRead() { po.startMR(this); }
     void stopRead() { po.stopMR(); }
     DeFire newDeFire() { return new DeFire(this, null, null, null); }

     // constructor: no swipe yet
     public MrService() {
       // Running the parse on an empty record means every track getter returns an empty array and
       // every field getter an empty string, not null, before the first swipe.
       allTracks(new StringBuffer());
     }

     // split a swipe into its tracks and parse them; answers the DataEvent status, the lengths of
     // tracks 1, 2 and 3 in its low three bytes
     int allTracks(StringBuffer buf) {
       String[] t = {"", "", ""};
       StringBuffer cur = null;
       // k is the index of the open track, or -1 while none is open; characters outside a track,
       // such as stray ones before a start sentinel, are skipped.
       int k = -1;
       for (char c : buf.toString().toCharArray()) {
         if (k < 0) {           // between tracks a start sentinel opens one
           // A second ';' in one record goes to track 3 once track 2 holds data, so
           // ";123=25?;456?" gives track 2 "123=25" and track 3 "456".
           if (c == '%') k = 0;
           else if (c == ';') k = t[1].isEmpty() ? 1 : 2;
           else if (c == '+') k = 2;
           cur = new StringBuffer();
         } else if (c == '?') { // the end sentinel closes it
           // Sentinels are not stored: "%B1^A^2512101?" leaves track 1 as "B1^A^2512101".
           t[k] = cur.toString();
           k = -1;
         } else if (c != '\r' && c != '\n') cur.append(c);
       }
       // A record that ends without '?' still keeps the track it was reading.
       if (k >= 0) t[k] = cur.toString();

       int status = 0;
       for (int i = 0; i < 3; i++) {
         // A track left out by TracksToRead is emptied before its length is counted, so it adds 0
         // to the status and parseTracks does not see it.
         if ((m_TracksToRead & (1 << i)) == 0) t[i] = "";
         m_Track[i] = t[i].getBytes();
         // Example: tracks of 16, 11 and 0 characters give 16 | 11 << 8 = 2832.
         status |= m_Track[i].length << (8 * i);
       }
       parseTracks(t[0], t[1]);
       return status;
     }

     // the fields that UnifiedPOS parses from track 1 (format B) or else track 2
     void parseTracks(String t1, String t2) {
       m_AccountNumber = m_ExpirationDate = m_ServiceCode = "";
       m_Title = m_FirstName = m_MiddleInitial = m_Surname = m_Suffix = "";
       m_Track1Disc = m_Track2Disc = new byte[0];
       // With ParseDecodeData off, the fields stay empty but the raw tracks are still kept.
       if (!m_ParseDecodeData) return;

       // B account ^ surname suffix / first name middle initial . title ^ YYMM service code data
       String[] f = t1.split("\\^", -1);
       // Example: "B1234^DOE JR/JOHN Q.MR^2512101XYZ" gives account 1234, expiration 2512, service
       // code 101, discretionary XYZ, surname DOE, suffix JR, first name JOHN, middle initial Q
       // and title MR. The split keeps trailing empty fields, so the record needs exactly two '^'.
       if (f.length == 3 && f[0].startsWith("B") && f[2].length() >= 7) {
         m_AccountNumber = f[0].substring(1);
         m_ExpirationDate = f[2].substring(0, 4);
         m_ServiceCode = f[2].substring(4, 7);
         m_Track1Disc = f[2].substring(7).getBytes();
         String[] name = f[1].split("/", 2);
         String[] sur = name[0].trim().split(" +", 2);
         m_Surname = sur[0];
         if (sur.length > 1) m_Suffix = sur[1];
         if (name.length > 1) {
           String[] first = name[1].split("\\.", 2);
           if (first.length > 1) m_Title = first[1].trim();
           String[] given = first[0].trim().split(" +", 2);
           m_FirstName = given[0];
           if (given.length > 1) m_MiddleInitial = given[1];
         }
       }

       // account = YYMM service code data
       int e = t2.indexOf('=');
       // Needs a non-empty account and at least seven characters after '='. "1234=2512101XY" gives
       // account 1234, expiration 2512, service code 101 and discretionary XY.
       if (e > 0 && t2.length() >= e + 8) {
         // Track 1's fields win; track 2 fills them only when track 1 gave no account, but its
         // discretionary data is taken either way.
         if (m_AccountNumber.isEmpty()) {
           m_AccountNumber = t2.substring(0, e);
           m_ExpirationDate = t2.substring(e + 1, e + 5);
           m_ServiceCode = t2.substring(e + 5, e + 8);
         }
         m_Track2Disc = t2.substring(e + 8).getBytes();
       }
     }

     //------------------- jpos part -----------------------

     // services
     public String getDeviceServiceDescription() throws JposException { return "Braverex JavaPOS MSR Service"; }
     public int getDeviceServiceVersion() throws JposException { return 1007024; }

     public String getPhysicalDeviceDescription() throws JposException { return "Braverex Magnetic Stripe Reader"; }
     public String getPhysicalDeviceName() throws JposException { return "Braverex MSR"; }

     // capabilities
     public boolean getCapISO() throws JposException { return true; }
     public boolean getCapJISOne() throws JposException { return false; }
     public boolean getCapJISTwo() throws JposException { return false; }
     public boolean getCapTransmitSentinels() throws JposException { return false; }

     // properties
     public boolean getDecodeData() throws JposException { return m_DecodeData; }
     /**
      * Turning DecodeData off also turns ParseDecodeData off, and turning ParseDecodeData on turns
      * DecodeData on, so these setters cannot leave parsing on without decoding.
      */
     public void setDecodeData(boolean decodeData) throws JposException {
       m_DecodeData = decodeData;
       if (!decodeData) m_ParseDecodeData = false;
     }
     public boolean getParseDecodeData() throws JposException { return m_ParseDecodeData; }
     public void setParseDecodeData(boolean parse) throws JposException {
       m_ParseDecodeData = parse;
       if (parse) m_DecodeData = true;
     }
     public int getErrorReportingType() throws JposException { return m_ErrorReportingType; }
     public void setErrorReportingType(int type) throws JposException { m_ErrorReportingType = type; }
     public int getTracksToRead() throws JposException { return m_TracksToRead; }
     public void setTracksToRead(int tracks) throws JposException {
       // Any combination of track bits from MSR_TR_1 up to MSR_TR_1_2_3 is accepted; 0 and larger
       // values are rejected.
       if (tracks < MSRConst.MSR_TR_1 || tracks > MSRConst.MSR_TR_1_2_3) throw new JposException(JposConst.JPOS_E_ILLEGAL);
       m_TracksToRead = tracks;
     }
     public boolean getTransmitSentinels() throws JposException { return false; }
     public void setTransmitSentinels(boolean ts) throws JposException {
       // Only false is accepted, which matches allTracks dropping the sentinels.
       if (ts) throw new JposException(JposConst.JPOS_E_ILLEGAL);
     }

     // data of the last swipe
     public byte[] getTrack1Data() throws JposException { return m_Track[0]; }
     public byte[] getTrack2Data() throws JposException { return m_Track[1]; }
     public byte[] getTrack3Data() throws JposException { return m_Track[2]; }
     /**
      * No fourth track is read, so a new empty array is returned each time.
      */
     public byte[] getTrack4Data() throws JposException { return new byte[0]; }
     public byte[] getTrack1DiscretionaryData() throws JposException { return m_Track1Disc; }
     public byte[] getTrack2DiscretionaryData() throws JposException { return m_Track2Disc; }
     public String getAccountNumber() throws JposException { return m_AccountNumber; }
     public String getExpirationDate() throws JposException { return m_ExpirationDate; }
     public String getServiceCode() throws JposException { return m_ServiceCode; }
     public String getTitle() throws JposException { return m_Title; }
     public String getFirstName() throws JposException { return m_FirstName; }
     public String getMiddleInitial() throws JposException { return m_MiddleInitial; }
     public String getSurname() throws JposException { return m_Surname; }
     public String getSuffix() throws JposException { return m_Suffix; }
}
