/*
 * Runs a background thread that polls up to four service objects and fires their pending data or
 * status events through each one's ecb. The constructor stores each non-null service, sets its
 * flag and starts the thread. run loops while any flag is set, and clrsvo clears flags so the loop
 * can end. For KlService, the key position is also exchanged through a file in the user's home
 * directory, tagged with a random id so that only a changed id triggers an event.
 */
package braverex.jpos;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Random;

import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;

class DeFire implements Runnable {
	
	Thread deThread; 
	/**
	 * The loop keeps running while any of these flags is true; they are volatile so that changes
	 * made from other threads are seen by the running loop.
	 */
	volatile boolean mr_f, br_f, kl_f, kb_f;
	volatile MrService mrso;
	volatile BrService brso;
	volatile KlService klso;
	volatile KbService kbso;
	/**
	 * Set only when a file named jpos.log exists in the working directory; it turns on the stderr
	 * trace lines.
	 */
	boolean d_f; 
	String ss;
	/**
	 * Id last written to or read from the keypos file; 0 means none has been seen yet.
	 */
	volatile long kl_keypos_mID;
	
	public DeFire() {
		super();
		kl_keypos_mID = 0;
		File dff = new File("jpos.log");
		if (dff.exists() && dff.isFile()) d_f = true;
		if (d_f) System.err.println(" DF --- DeFire cnstr (don't use this one) ");
	}

	public DeFire( MrService mrs, BrService brs, KlService klx, KbService kbx ) {
		super();
		kl_keypos_mID = 0;
		File dff = new File("jpos.log");
		if (dff.exists() && dff.isFile()) d_f = true;
		if (d_f) System.err.println(" DF --- in defire, mrs="+mrs+", brs="+brs);
		// With all four arguments null no thread is started, the flags stay false and isInUse
		// returns false.
		if (mrs == null && brs == null && klx == null && kbx == null) return;
		mr_f = false;
		br_f = false;
		kl_f = false;
		kb_f = false;
		if (mrs != null && !mr_f) { mrso = mrs; mr_f = true; }
		if (brs != null && !br_f) { brso = brs; br_f = true; }
		if (klx != null && !kl_f) { klso = klx; kl_f = true; }
		if (kbx != null && !kb_f) { kbso = kbx; kb_f = true; }
		ThreadGroup tgx = Thread.currentThread().getThreadGroup();
		if (d_f) System.err.println(" DF --- tGroup: "+tgx.getName());
		if (d_f) System.err.println(" DF --- starting... "+mr_f+", "+br_f+", "+kl_f+", "+kb_f);
		// This is the only place the thread is started; once run exits, setsvo alone does not
		// restart it.
		deThread = new Thread(this); 
		deThread.start();
	}
	
	boolean isInUse() {
		if (br_f || mr_f || kl_f || kb_f) return true;
		return false;
	}
	
	/**
	 * Clears only the flags passed as true and keeps the service references, then calls
	 * DeviceService.waitx(200) before returning.
	 */
	void clrsvo( boolean mrf, boolean brf, boolean klf, boolean kbf ) {
		if (mrf) mr_f = false;
		if (brf) br_f = false;
		if (klf) kl_f = false;
		if (kbf) kb_f = false;
		DeviceService.waitx(200);
	}
	
	/**
	 * A null argument leaves that slot's reference and flag unchanged.
	 */
	void setsvo( MrService mrs, BrService brs, KlService klx, KbService kbx ) {
		if (mrs != null) { mrso = mrs; mr_f = true; }
		if (brs != null) { brso = brs; br_f = true; }
		if (klx != null) { klso = klx; kl_f = true; }
		if (kbx != null) { kbso = kbx; kb_f = true; }
	}

	@Override
	public void run() {
		if (d_f) System.err.println(" DF --- running... "+", mrso="+mrso+", brso="+brso+", klso="+klso
				+", kbso="+kbso+", mr_f="+mr_f+", br_f="+br_f+", kl_f="+kl_f+", kb_f="+kb_f);
		// The flags are reread on each pass, so clearing all of them ends the thread after the
		// current pass.
		while (mr_f || br_f || kl_f || kb_f) {
			try {
				// dispatch mr events
				if (mrso != null && mrso.m_DataEvent && mrso.isDataOk(2) 
												&& mrso.m_Enabled && !mrso.m_Freezed && mrso.qStart != mrso.qEnd) { 
					mrso.getQue();
					int usize = mrso.allTracks(mrso.kbuf);	
					// Cleared before the event fires, so no further event is sent until
					// m_DataEvent becomes true again.
					mrso.m_DataEvent = false;  
					if (mrso.m_AutoDisable) mrso.m_Enabled = false;
					mrso.isDataOk(0);
					mrso.ecb.fireDataEvent(new DataEvent(mrso.ecb.getEventSource(), usize));
				}
				// dispatch br events
				if (brso != null && brso.m_DataEvent 
									&& brso.m_Enabled && !brso.m_Freezed && brso.qStart != brso.qEnd) { 
					brso.getQue();
					int usize = brso.allTracks();
					brso.m_DataEvent = false;  
					if (brso.m_AutoDisable) brso.m_Enabled = false;
					brso.ecb.fireDataEvent(new DataEvent(brso.ecb.getEventSource(), usize));
				}
				// dispatch kl event
				if (klso != null && klso.m_Enabled && !klso.m_Freezed && klso.qStart != klso.qEnd) { 
					klso.getQue();
					try {		// set kl_keypos.ini
						File posf;
						String osnm = System.getProperties().getProperty("os.name");
						// A case-insensitive "Windo" prefix on os.name selects a backslash
						// separator; any other OS name uses a forward slash.
						if (osnm.regionMatches(true, 0, "Windo", 0, 5)) { 
							posf = new File(System.getProperties().getProperty("user.home")+"\\jpos_kl_keypos.ini");
						} else {			// non-Windows
							posf = new File(System.getProperties().getProperty("user.home")+"/jpos_kl_keypos.ini");
						}
						// nextInt(9000000) returns 0 to 8999999, so the id ranges from 10000000 to
						// 18999999, for example 0 gives 10000000.
						long mID = new Random().nextInt(9000000) + 10000000;	// 8 digits
						kl_keypos_mID = mID;
						// For id 12345678 and keypos 3 this writes "12345678=3", which is 10
						// characters long.
						String posData = String.valueOf(mID)+"="+String.valueOf(klso.m_keypos);		// id=keypos
						FileOutputStream fos = new FileOutputStream(posf);
						OutputStreamWriter osw = new OutputStreamWriter(fos);
						Writer posWriter = new BufferedWriter(osw);
						posWriter.write(posData);
						posWriter.close();
						Thread.sleep(40);
					} catch (Exception ex) { 
						}
					// This fires even when writing the file failed, because that exception is
					// swallowed above.
					klso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(klso.ecb.getEventSource(), klso.m_keypos));
				} else if (klso != null && klso.m_Enabled && !klso.m_Freezed) {	// check kl_keypos.ini
					try {
						File posf;
						String osnm = System.getProperties().getProperty("os.name");
						if (osnm.regionMatches(true, 0, "Windo", 0, 5)) { 
							posf = new File(System.getProperties().getProperty("user.home")+"\\jpos_kl_keypos.ini");
						} else {			// non-Windows
							posf = new File(System.getProperties().getProperty("user.home")+"/jpos_kl_keypos.ini");
						}
						String posData = "";
						FileInputStream fis = new FileInputStream(posf);
						BufferedReader buf = new BufferedReader(new InputStreamReader(fis, "utf-8") );
						String line;
						while ((line = buf.readLine()) != null) {
							posData += line;
						}
						fis.close();
						// only a single-digit key position written with an 8-digit id is taken
						if (posData.length() == 10) {
							String[] posArr = posData.split("=");
							// The largest id, 18999999, fits in an int; text that is not numeric
							// throws and the file is silently skipped.
							long mID = Integer.parseInt(posArr[0]);
							// The first id read is adopted without firing. After that, only a
							// different id updates m_keypos and fires, so reading back this
							// thread's own write fires nothing.
							if (kl_keypos_mID == 0) kl_keypos_mID = mID;
							if (mID != kl_keypos_mID) { 
								kl_keypos_mID = mID;
								klso.m_keypos = Integer.parseInt(posArr[1]);
								klso.getQue();
								klso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(klso.ecb.getEventSource(), klso.m_keypos));
							}
						}
						Thread.sleep(40);
					} catch (Exception ex) { }
				}
				// dispatch kb events
				if (kbso != null && kbso.m_DataEvent && kbso.isDataOk(2)
									&& kbso.m_Enabled && !kbso.m_Freezed && kbso.qStart != kbso.qEnd) { 
					kbso.getQue();
					int usize = kbso.allTracks(kbso.kbuf);	
					kbso.m_DataEvent = false;  
					if (kbso.m_AutoDisable) kbso.m_Enabled = false;
					kbso.isDataOk(0);
					kbso.ecb.fireDataEvent(new DataEvent(kbso.ecb.getEventSource(), usize));
				}
				// Every pass pauses 20 ms, which bounds how fast the queues are polled.
				Thread.sleep(20);			
			} catch (Exception e) {
				// An exception ends only the current pass, and the loop continues.
				System.err.println(" DeFire running error! "+e);
			}
		}
		if (d_f) System.err.println(" DF --- closed! ");
	}

}
