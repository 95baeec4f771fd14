package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

import java.util.Date;

/**
 * KWP2000 job: flash programming of the ECU from an SGO file.
 */
public interface IFlashEcu extends IEcuComJob {

    /**
     * Flashes the file; the listener receives the progress events.
     */
    void executeSync(String filename, String fingerprintString, IEcuComJobEventListener listener, int baudrateEDIC, short baudrateECU);

    /**
     * Requests the cancellation of the running flash process.
     */
    void cancel();

    /**
     * Returns the software version (short form) of the flash file, or an empty string on error.
     */
    String getSoftwareVersionFromSgoFile(String filename);

    /**
     * Returns the baud rate ID of the ECU.
     */
    short getEcuBaudrateID();

    /**
     * Returns the new baud rate of the tester.
     */
    int getNewBaudrateTester();

    /**
     * Returns the start of the recent flash process.
     */
    Date getStartDateOfRecentFlashProcess();

    /**
     * Returns the end of the recent flash process.
     */
    Date getEndDateOfRecentFlashProcess();

    /**
     * Returns the ECU baud rate of the recent flash process.
     */
    short getBaudrateEcuOfRecentFlashProcess();

    /**
     * Returns the interface baud rate of the recent flash process.
     */
    int getBaudrateEdicOfRecentFlashProcess();

    /**
     * Returns the file name of the recent flash process.
     */
    String getFilenameOfRecentFlashProcess();

    /**
     * Returns the logical link name of the recent flash process.
     */
    String getLLNameOfRecentFlashProcess();

    /**
     * Returns whether the recent flash process succeeded.
     */
    boolean getSuccessOfRecentFlashProcess();

    /**
     * Returns the response text of the recent flash process.
     */
    String getResponseTextOfRecentFlashProcess();

    /**
     * Returns the variant of the recent flash process.
     */
    String getVariantOfRecentFlashProcess();

    /**
     * Returns the ECU variant of the recent flash process.
     */
    String getEcuVariantOfRecentFlashProcess();

    /**
     * Returns the workshop identification of the recent flash process.
     */
    String getWorkshopIdentificationOfRecentFlashProcess();

    /**
     * Returns the duration of the recent flash process ("hh:mm:ss").
     */
    String getDurationOfRecentFlashProcess();

    /**
     * Returns the number of messages received.
     */
    long getMessageCount();

    /**
     * Returns the error from loading the flash file.
     */
    String getDatabaseError();
}
