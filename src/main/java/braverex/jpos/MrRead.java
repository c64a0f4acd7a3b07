package braverex.jpos;

import java.io.File;

///
/// \brief Magnetic reader: MrService (JPOS) receives data from MrRead.
/// It reads data from serial port, then
/// passes it in JAVA to class "MrService", which has function to receive data.
class MrRead implements Runnable {
	volatile MrService mrso;
	volatile boolean mr_f;
	Thread rThread;
	PortObj po;
	int pNum;
	boolean m_error;
	boolean d_f = false;
	public MrRead() {
		File f = new File("jpos.log");
		if(f.exists() && f.isFile()) d_f = true;
		if(d_f) System.err.println(" r --- MrRead cntr (don't use this one) ");
	}
	public MrRead(PortObj po, MrService rso) {
		File f = new File("jpos.log");
		if(f.exists() && f.isFile()) d_f = true;
		this.po = po;
		mrso = rso;
		mr_f = (mrso != null) ? true : false;
		pNum = po.pNum;
		ThreadGroup tg;
		tg = Thread.currentThread().getThreadGroup();
		if(d_f) System.err.println(" r --- group: "+tg.getName());
		if(d_f) System.err.println(" r --- MrRead starting... "+pNum+", "+mr_f);
		rThread = new Thread(this);
		rThread.start();
	}
	boolean isInUse() {
		if(mr_f) return false;
		return true;
	}
	boolean isError() {
		return m_error;
	}
	void setsvo() {
		mr_f = true;
	}
	void clrsvo() {
		mr_f = false;
		// The 200 ms wait is longer than the 10 ms sleep of each run pass.
		DeviceService.waitx(200);
	}
	public void run() {
		int j, k, nob = 0, n;
		byte[] bytebuffer = new byte[513];
		byte[] ba = new byte[2];
		po.start(1);
		if(d_f) System.err.println(" r --- MrRead running... "+pNum+", "+PortObj.stop_r[pNum]);
		for(k=0; k<512; k++) bytebuffer[k] = 0;
		// Clearing mr_f through clrsvo, or setting stop_r, ends the loop, after which po.stop(1)
		// runs.
		while(mr_f && !PortObj.stop_r[pNum]) {
			try {
				nob = 0;
				if(mr_f && mrso != null && pNum < PortObj.COMEND) {
					if(PortObj.sis[pNum].available() > 0) {
						// read one byte at a time until CR or the buffer is full
						n = 0;
						ba[0] = 0;
						// Loop ends on CR (13), 512 bytes or a stop; the CR is stored and counted in
						// nob, and a pass that reads no byte just repeats.
						while(ba[0] != 13 && n < 512 && mr_f && !PortObj.stop_r[pNum]) {
							if(PortObj.sis[pNum].read(ba, 0, 1) > 0) {
								bytebuffer[n] = ba[0];
								n++;
							}
						}
						nob = n;
						if(d_f) {
							System.err.print(" r --- nob="+nob+", buf[]=");
							for(j=0; j<nob; j++) System.err.print(" "+bytebuffer[j]);
							System.err.println("");
						}
					}
				}
				// A record read while m_Enabled is false, or cut off by a stop, is dropped; the next
				// record overwrites it from index 0.
				if(nob > 0 && mrso.m_Enabled && mr_f && !PortObj.stop_r[pNum]) {
					StringBuffer sb = new StringBuffer(new String(bytebuffer));
					sb.setLength(nob);
					mrso.addQue(sb);
					for(k=0; k<513; k++) bytebuffer[k] = 0;
					mrso.isDataOk(1);
				}
				Thread.sleep(10);
			}
			catch(Exception ex) {
				m_error = true;
				StackTraceElement[] ste = ex.getStackTrace();
				System.err.println(" MrRead run error! pnum="+pNum+", ex="+ex+"\n ste="+
						(ste.length > 1 ? ste[0]+", "+ste[1] : ""));
				DeviceService.waitx(10);
			}
		}
		if(d_f) System.err.println(" r --- MrRead closing... "+pNum);
		po.stop(1);
		if(d_f) System.err.println(" r --- MrRead closed! "+pNum);
	}
}
