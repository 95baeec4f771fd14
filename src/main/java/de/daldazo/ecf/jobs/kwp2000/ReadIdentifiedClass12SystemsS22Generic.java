package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.RecordDataIdentifiers;
import de.daldazo.ecf.internal.SlaveIdentification;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job zum Lesen der Identifikation aller verbauten Teilsysteme (Klasse 1/2) über Service 22.
 * <p>
 * Job-Typen:
 * <ul>
 * <li>ReadIdentifiedClass12SystemsS22 (kurze Liste, Subsystem-Index 0..47)</li>
 * <li>ReadIdentifiedClass12Systems2S22 (lange Liste, Subsystem-Index 0..95)</li>
 * </ul>
 * <p>
 * The built-in subsystems are taken from the bitmask of the identified slave systems. For each of
 * them the slave record data identifiers (software and hardware number and version, coding value
 * and system name) are read with the subsystem index added, indices 48..95 in the 0x3000 block.
 * A value the subsystem does not deliver is left empty.
 */
public class ReadIdentifiedClass12SystemsS22Generic extends EcuComJobKWP2000 {

    /**
     * Typ des Jobs mit kurzer Liste (Klasse 1)
     */
    public static final int READ_IDENTIFIED_CLASS12_SYSTEMS_S22 = 1;

    /**
     * Typ des Jobs mit langer Liste (Klasse 1 und 2)
     */
    public static final int READ_IDENTIFIED_CLASS12_SYSTEMS_2_S22 = 2;

    private static final Log LOG = LogFactory.getLog(ReadIdentifiedClass12SystemsS22Generic.class);

    /**
     * Cleared at the start of every run.
     */
    private final List<SlaveIdentification> slaveIds = new ArrayList<SlaveIdentification>();

    /**
     * Validity of the link's slave system list after the last run: 1 for the short list, 2 for the
     * long list.
     */
    private int list = 0;

    private final RecordDataIdentifiers rdis = new RecordDataIdentifiers();

    /**
     * @param parentLogicalLink zugehöriges LogicalLink
     * @throws EcuComException
     */
    public ReadIdentifiedClass12SystemsS22Generic(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Führt den Job synchron aus.
     *
     * @param readIdentifiedClass12SystemsS22GenericType 1 for the short list, 2 for the long list
     */
    public void executeSync(int readIdentifiedClass12SystemsS22GenericType) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadIdentifiedClass12SystemsS22Generic");
            LOG.info("   Argument 'readIdentifiedClass12SystemsS22GenericType' = " + readIdentifiedClass12SystemsS22GenericType);
        }

        slaveIds.clear();
        setJobStatusCode(0);

        // Any type other than 1 or 2 ends the job with status 8.
        if (readIdentifiedClass12SystemsS22GenericType != READ_IDENTIFIED_CLASS12_SYSTEMS_S22
                && readIdentifiedClass12SystemsS22GenericType != READ_IDENTIFIED_CLASS12_SYSTEMS_2_S22) {
            setJobStatusCode(8);
            setJobStatus();
            return;
        }

        // The services fill the link's S22 slave list; it is only read from the ECU while invalid.
        de.daldazo.ecf.services.kwp2000.EcuComServiceKWP2000 readSlaves;
        try {
            if (readIdentifiedClass12SystemsS22GenericType == READ_IDENTIFIED_CLASS12_SYSTEMS_2_S22) {
                de.daldazo.ecf.services.kwp2000.ReadIdentifiedSlaveSystems2S22 readSlaves2 =
                        (de.daldazo.ecf.services.kwp2000.ReadIdentifiedSlaveSystems2S22) getLogicalLink()
                                .createEcuComService("ReadIdentifiedSlaveSystems2S22");
                readSlaves2.executeSync();
                readSlaves = readSlaves2;
            } else {
                de.daldazo.ecf.services.kwp2000.ReadIdentifiedSlaveSystemsS22 readSlaves1 =
                        (de.daldazo.ecf.services.kwp2000.ReadIdentifiedSlaveSystemsS22) getLogicalLink()
                                .createEcuComService("ReadIdentifiedSlaveSystemsS22");
                readSlaves1.executeSync();
                readSlaves = readSlaves1;
            }
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        setJobStatusCode(readSlaves.getServiceStatusCode());
        if (getJobStatusCode() != 0) {
            setJobStatus();
            return;
        }

        list = getLogicalLink().getS22().getS22SubSysInfoValid();
        // Twelve mask bytes (96 subsystems) only for the long list, else six (48 subsystems).
        int maskBytes = (readIdentifiedClass12SystemsS22GenericType == READ_IDENTIFIED_CLASS12_SYSTEMS_2_S22 && list == 2) ? 12 : 6;

        ReadDataById readDataById;
        try {
            readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        for (int i = 0; i < maskBytes; i++) {
            int testByteAsInt = FrameworkUtils.unsignedByteToInt(getLogicalLink().getS22().getS22SubSysInfoByte(i));
            // Bit 0x80 of byte i is subsystem index i * 8.
            for (int j = 0; j < 8; j++) {
                if ((testByteAsInt & (0x80 >> j)) != 0) {
                    int subSysIndex = i * 8 + j;
                    SlaveIdentification slaveIdentification = new SlaveIdentification();
                    slaveIdentification.setSubSysIndex(subSysIndex);
                    slaveIdentification.setPartNumberSW(readString(readDataById, "VWSlaveSoftwareNumber", subSysIndex));
                    slaveIdentification.setVersionSW(readString(readDataById, "VWSlaveSoftwareVersionNumber", subSysIndex));
                    slaveIdentification.setPartNumberHW(readString(readDataById, "VWSlaveHardwareNumber", subSysIndex));
                    slaveIdentification.setVersionHW(readString(readDataById, "VWSlaveHardwareVersionNumber", subSysIndex));
                    byte[] coding = readData(readDataById, "VWSlaveCodingValues", subSysIndex);
                    slaveIdentification.setCodingValue(coding == null ? "" : FrameworkUtils.hex2ascii(coding, 0, coding.length));
                    slaveIdentification.setSystemIdentification(readString(readDataById, "VWSlaveSystemName", subSysIndex));
                    slaveIds.add(slaveIdentification);
                }
            }
        }
        setJobStatus();
    }

    /**
     * Reads one slave record data identifier. Returns the data after the 3-byte response header, or
     * null when the ECU does not deliver it.
     */
    private byte[] readData(ReadDataById readDataById, String rdiName, int subSysIndex) {
        int rdi = rdis.getRdi(rdiName);
        // Indices 0..47 are added directly, indices 48..95 are moved into the 0x3000 block.
        int identifier = (subSysIndex < 48) ? rdi + subSysIndex : rdi + 0x3000 + subSysIndex - 48;
        readDataById.executeSync(new byte[] { (byte) (identifier >> 8), (byte) identifier });
        byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();
        if (readDataById.getServiceStatusCode() != 0 || respMsgBytes == null) {
            return null;
        }
        return FrameworkUtils.dataerase(respMsgBytes, 0, 3);
    }

    private String readString(ReadDataById readDataById, String rdiName, int subSysIndex) {
        byte[] data = readData(readDataById, rdiName, subSysIndex);
        if (data == null) {
            return "";
        }
        return new String(FrameworkUtils.replaceNonAsciiChars(data, '?', 0, data.length));
    }

    public int getResultSets() {
        return slaveIds.size();
    }

    public int getSubSysIndex(int index) {
        return slaveIds.get(index).getSubSysIndex();
    }

    public String getPartNumberSW(int index) {
        return slaveIds.get(index).getPartNumberSW();
    }

    public String getPartNumberHW(int index) {
        return slaveIds.get(index).getPartNumberHW();
    }

    public String getVersionSW(int index) {
        return slaveIds.get(index).getVersionSW();
    }

    public String getVersionHW(int index) {
        return slaveIds.get(index).getVersionHW();
    }

    public String getCodingValue(int index) {
        return slaveIds.get(index).getCodingValue();
    }

    public String getSystemIdentification(int index) {
        return slaveIds.get(index).getSystemIdentification();
    }

    public int getList() {
        return list;
    }
}
