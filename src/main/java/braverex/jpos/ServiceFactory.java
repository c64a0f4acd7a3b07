/*
 * Loads the class named by the entry's service class property through reflection, builds it with
 * its no-argument constructor, and stores the entry in its jposEntry field before returning it.
 * Any failure, such as a missing class, a class that is not a DeviceService or a null property,
 * becomes a JposException with JPOS_E_NOSERVICE that wraps the cause.
 */
package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

//
// Creates the service class that a jpos.xml entry names and hands it the entry
//

public class ServiceFactory implements JposServiceInstanceFactory {
     public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
       try {
         String name = (String)entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
         DeviceService ds = (DeviceService)Class.forName(name).getDeclaredConstructor().newInstance();
         ds.jposEntry = entry;
         return ds;
       } catch (Exception e) {
         throw new JposException(JposConst.JPOS_E_NOSERVICE, "cannot create the service of " + logicalName, e);
       }
     }
}
