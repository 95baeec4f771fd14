/*
 * Runs a test job that picks a mode by index, checks the argument and stores a value that
 * getResult returns. The status starts at 0; mode 1 accepts only a null argument and yields a
 * fixed greeting string, mode 2 needs an Integer and yields it plus one, and any other index sets
 * status 5. A wrong argument sets status 6. resultObject is not cleared at the start, so after a
 * failed run getResult still returns the previous result, or null.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IIoctl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Ioctl extends EcuComJobKWP2000 implements IIoctl {

    /**
     * Kept between calls; only a successful mode 1 or 2 replaces it.
     */
    private Object resultObject;

    private static final Log LOG = LogFactory.getLog(Ioctl.class);

    /**
     * Job factory method.
     *
     * @param parentLogicalLink the logical link that hosts this job
     * @throws EcuComException
     */
    protected Ioctl(final EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(final int index, final Object obj) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: Ioctl");
            LOG.info("   Argument 'index' = " + index);
            LOG.info("   Argument 'obj' = " + obj);
        }
        setJobStatusCodeAndStatus(0);

        switch (index) {
            // Hello World-Mode
            case 1:
                LOG.info("Ioctl: Hello-Mode");
                if (obj != null) {
                    LOG.error("Ioctl: Illegal Object");
                    setJobStatusCodeAndStatus(6);
                    break;
                } else {
                    final String resultString = "Hello, world!";
                    resultObject = resultString; // Object could be any kind of data class, or a simple element
                }
                break;
            // Integer-Increment-Mode
            case 2:
                LOG.info("Ioctl: Integer-Increment-Mode");
                // A null argument also fails the instanceof check, so the null test only makes the
                // intent explicit.
                if (obj == null || !(obj instanceof Integer)) {
                    LOG.error("Ioctl: Illegal Object");
                    setJobStatusCodeAndStatus(6);
                    break;
                } else {
                    Integer myInteger = (Integer) obj;
                    // Unboxes, adds and boxes again; 41 becomes 42, and Integer.MAX_VALUE wraps to
                    // Integer.MIN_VALUE.
                    myInteger = myInteger + 1;
                    resultObject = myInteger; // Object could be any kind of data class, or a simple element
                }
                break;
            default:
                LOG.error("Ioctl: Unknown Mode");
                setJobStatusCodeAndStatus(5);
                break;
        }
    }

    public Object getResult() {
        return resultObject;
    }

}
