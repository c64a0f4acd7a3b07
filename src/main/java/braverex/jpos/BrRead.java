package braverex.jpos;

import java.io.File;

//
// Bar code reader read thread, works as a helper of BrService
//

class BrRead implements Runnable {

   // flag to indicate it needs to run or stop (from other objects)
   volatile boolean br_f;

   PortObj po;
   int pNum;

   // declaration for thread
   Thread rThread;

   // declaration for Bar Code Scanner
   volatile BrService brso;

   // working indicator for class member functions
   boolean d_f=false; // debug flag

   // status code
   boolean m_error;

   // constructor
   public BrRead() {
      File log = new File("jpos.log");
      // Debug output is on only when a regular file named jpos.log exists in the working
      // directory.
      if (log.exists() && log.isFile()) d_f = true;
      if (d_f) System.err.println(" r --- BrRead cntr (don't use this one) ");
   }

   // constructor with paramater
   public BrRead(PortObj p, BrService rs) {
      File log = new File("jpos.log");
      if (log.exists() && log.isFile()) d_f = true;

      po = p;
      // A null service leaves br_f false, so the thread started below leaves its loop at once.
      if ((brso = rs) == null) br_f = false;
      else br_f = true;
      pNum = po.pNum;

      // test getting current threadGroup
      ThreadGroup tg;
      tg = Thread.currentThread().getThreadGroup();
      if (d_f) System.err.println(" r --- group: " + tg.getName());

      if (d_f) System.err.println(" r --- BrRead starting... " + pNum +", "+br_f);
      // The thread starts last, so po, brso, br_f and pNum are all set before run() reads them.
      rThread = new Thread(this);
      rThread.start();
   }

   // status check functions
   boolean isInUse() {
      // Returns the inverse of br_f: true once the read loop has been told to stop.
      if (br_f == true) return false;
      else return true;
   }

   boolean isError() {
      return m_error;
   }

   // signal operation functions
   void setsvo() {   // set servo
      br_f = true;
   }

   void clrsvo() {   // clear servo
      br_f = false;
      // The pause after clearing the flag lets the run loop, which sleeps 10 ms per cycle, see it
      // before the caller goes on.
      DeviceService.waitx(200);
   }

   // thread run method
   public void run() {
      int nob;
      byte[] buf = new byte[64];
      byte[] byte1 = new byte[2];

      // Paired with po.stop(1) after the loop; both run on this thread.
      po.start(1);

      if (d_f) System.err.println(" r --- BrRead running... "+pNum+", "+PortObj.stop_r[pNum]);
     
      // poll reader until stopped
      for (nob=0; nob < 64; nob++)  buf[nob] = 0; 
      // The loop ends when br_f is cleared or stop_r is set for this port.
      while (br_f && !PortObj.stop_r[pNum]) {
         try {
            nob = 0;

            // poll only when 'servo-on'
            if( br_f && brso!=null && pNum<PortObj.COMEND ){ 
              // pNum below 30 is checked first, so sis is indexed only for those ports.
              if (PortObj.sis[pNum].available() > 0) {
                 // read one line, up to CR or 30 bytes
                 for (nob=0, byte1[0]=0; byte1[0]!=(byte)0x0d && nob<30 && br_f && !PortObj.stop_r[pNum];) {
                    // Once any byte is available, reading goes on byte by byte until a CR (kept in
                    // buf), 30 bytes or a stop, so buf (64) never overflows.
                    if (PortObj.sis[pNum].read(byte1, 0, 1) > 0) buf[nob++]=byte1[0];
                 }
                 if (d_f && nob > 0) System.err.println(" r --- nob,buf[]: "+nob+", "+buf[0]+" "+buf[1]+" "+(nob > 1 ? buf[nob-2] : 0)+" "+buf[nob-1]);
              }
            }

            // if Bar Code Scanner is enabled; a line cut off by a stop is dropped
            if (nob > 0 && brso.m_Enabled && br_f && !PortObj.stop_r[pNum]) {
               StringBuffer iBuf = new StringBuffer(new String(buf));
               // new String(buf) spans all 64 bytes; trimming to nob drops the zero padding, e.g.
               // nob=13 keeps 13 chars including the CR.
               iBuf.setLength(nob);
               brso.addQue(iBuf);
               // If the service is disabled, the data is dropped and buf is overwritten from index
               // 0 on the next read.
               for (int n=0; n<64; n++) buf[n]=0; 
            }

            // pause 10 ms before going next cycle
            Thread.sleep(10);

         } catch (Exception ex) {
            // The exception is logged and marked; the loop keeps polling after the usual pause.
            m_error = true;
            StackTraceElement ste[] = ex.getStackTrace();
            System.err.println(" BrRead run error! pnum="+pNum+", ex="+ex+"\n ste="+(ste.length > 1 ? ste[0]+", "+ste[1] : ""));
            DeviceService.waitx(10);
         }
      }

      if (d_f) System.err.println(" r --- BrRead closing... "+pNum);
      po.stop(1);
      if (d_f) System.err.println(" r --- BrRead closed! "+pNum);
   }
}
