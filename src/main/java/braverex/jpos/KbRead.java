package braverex.jpos;

import java.io.File;

///
/// \brief POS keyboard: KbService (JPOS) receives the keys from KbRead.
/// It reads one key code a line, ended by CR, from the serial port, then
/// passes it to class "KbService", which queues it for DeFire.
class KbRead implements Runnable {
	volatile KbService kbso;
	volatile boolean kb_f;
	Thread rThread;
	PortObj po;
	int pNum;
	boolean d_f = false;
	public KbRead(PortObj po, KbService rso) {
		File f = new File("jpos.log");
		if(f.exists() && f.isFile()) d_f = true;
		this.po = po;
		kbso = rso;
		kb_f = (kbso != null);
		pNum = po.pNum;
		if(d_f) System.err.println(" r --- KbRead starting... "+pNum+", "+kb_f);
		rThread = new Thread(this);
		rThread.start();
	}
	void clrsvo() {
		kb_f = false;
		DeviceService.waitx(200);
	}
	public void run() {
		byte[] bytebuffer = new byte[64];
		byte[] ba = new byte[1];
		po.start(1);
		while(kb_f && !PortObj.stop_r[pNum]) {
			try {
				int n = 0;
				if(PortObj.sis[pNum].available() > 0) {
					// read one key code, up to CR or the buffer's end
					for(ba[0] = 0; ba[0] != 13 && n < 64 && kb_f && !PortObj.stop_r[pNum];) {
						if(PortObj.sis[pNum].read(ba, 0, 1) > 0) bytebuffer[n++] = ba[0];
					}
				}
				// A key read while m_Enabled is false, or cut off by a stop, is dropped.
				if(n > 0 && kbso.m_Enabled && kb_f && !PortObj.stop_r[pNum]) {
					kbso.addQue(new StringBuffer(new String(bytebuffer, 0, n)));
					kbso.isDataOk(1);
				}
				Thread.sleep(10);
			}
			catch(Exception ex) {
				System.err.println(" KbRead run error! pnum="+pNum+", ex="+ex);
				DeviceService.waitx(10);
			}
		}
		if(d_f) System.err.println(" r --- KbRead closing... "+pNum);
		po.stop(1);
	}
}
