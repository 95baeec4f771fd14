/*
 * Creates KWP1281 diagnostic job objects bound to one logical link, with a fresh instance for each
 * create call. Most jobs receive only the link, but the flash jobs also receive the logical-link
 * handler, which they use to open a second link. Test adaption, flash and ABS bleed choose their
 * implementation class from the link's variant or name at call time. The choice therefore follows
 * the state the link has when the method is called, not when the producer was built.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IAbsBleed;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IBasicSetting;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IClearDiagnosticInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IFlashXXX1;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IIoctl;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ILogin;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadDTC;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadECUIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadECUIdentification2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadEEPROM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadEEPROMSerial;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadMeasurementValue;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadMeasurementValueBlock;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadRAM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadROM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISaveAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISequentialActuatorDiagnosis;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialLogin;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialReadAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialSaveAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialTestAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ITestAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IWriteCodingValue;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IWriteEEPROM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IWriteEEPROMSerial;

public class EcuComJobProducerKWP1281 {

    /**
     * Link that every created job is bound to. It is read again on each call, so variant-dependent
     * choices reflect its current variant.
     */
    private final EcuComDiagLogicalLinkKWP1281 parentLogicalLink;

    /**
     * Handler passed only to the flash jobs, which need it to create, and later remove, a KWP2000
     * link alongside this one. The other jobs never receive it.
     */
    private final IEcuComLLHandler llHandler;

    /**
     * Both references are stored as given, without null checks. A null link only fails later, for
     * example with a NullPointerException when createTestAdaption reads the variant.
     */
    public EcuComJobProducerKWP1281(EcuComDiagLogicalLinkKWP1281 parentLogicalLink,
        IEcuComLLHandler llHandler) {
        super();
        this.parentLogicalLink = parentLogicalLink;
        this.llHandler = llHandler;
    }

    public IReadDTC createReadDTC() throws EcuComException {
        return new ReadDTC(parentLogicalLink);
    }

    public IClearDiagnosticInformation createClearDiagnosticInformation() throws EcuComException {
        return new ClearDiagnosticInformation(parentLogicalLink);
    }

    public IReadMeasurementValueBlock createReadMeasurementValueBlock() throws EcuComException {
        return new ReadMeasurementValueBlock(parentLogicalLink);
    }

    public IReadMeasurementValue createReadMeasurementValue() throws EcuComException {
        return new ReadMeasurementValue(parentLogicalLink);
    }

    public IWriteCodingValue createWriteCodingValue() throws EcuComException {
        return new WriteCodingValue(parentLogicalLink);
    }

    public IReadAdaption createReadAdaption() throws EcuComException {
        return new ReadAdaption(parentLogicalLink);
    }

    public ITestAdaption createTestAdaption() throws EcuComException {
        // Only the exact string "EZE1A4AU" selects the special class. A null variant or any other
        // variant gets the generic TestAdaption.
        String variant = parentLogicalLink.getVariant();
        if (variant != null) {
            if ("EZE1A4AU".equals(variant)) {
                return new TestAdaptionEZE1A4AU(parentLogicalLink);
            }
        }
        return new TestAdaption(parentLogicalLink);
    }

    public ISaveAdaption createSaveAdaption() throws EcuComException {
        return new SaveAdaption(parentLogicalLink);
    }

    public ISpecialReadAdaption createSpecialReadAdaption() throws EcuComException {
        // The same ReadAdaption class serves both the plain and the special read-adaption
        // interface, so a change to that class affects both create methods.
        return new ReadAdaption(parentLogicalLink);
    }

    public ISpecialTestAdaption createSpecialTestAdaption() throws EcuComException {
        return new SpecialTestAdaption(parentLogicalLink);
    }

    public ISpecialSaveAdaption createSpecialSaveAdaption() throws EcuComException {
        // SaveAdaption likewise backs both the plain and the special save-adaption interface.
        return new SaveAdaption(parentLogicalLink);
    }

    public ILogin createLogin() throws EcuComException {
        return new Login(parentLogicalLink);
    }

    public ISpecialLogin createSpecialLogin() throws EcuComException {
        return new SpecialLogin(parentLogicalLink);
    }

    public IReadECUIdentification createReadECUIdentification() throws EcuComException {
        return new ReadECUIdentification(parentLogicalLink);
    }

    public IReadECUIdentification2 createReadECUIdentification2() throws EcuComException {
        return new ReadECUIdentification2(parentLogicalLink);
    }

    public ISequentialActuatorDiagnosis createSequentialActuatorDiagnosis() throws EcuComException {
        return new SequentialActuatorDiagnosis(parentLogicalLink);
    }

    public IBasicSetting createBasicSetting() throws EcuComException {
        return new BasicSetting(parentLogicalLink);
    }

    public IReadRAM createReadRAM() throws EcuComException {
        return new ReadRAM(parentLogicalLink);
    }

    public IReadROM createReadROM() throws EcuComException {
        return new ReadROM(parentLogicalLink);
    }

    public IReadEEPROM createReadEEPROM() throws EcuComException {
        return new ReadEEPROM(parentLogicalLink);
    }

    public IReadEEPROMSerial createReadEEPROMSerial() throws EcuComException {
        return new ReadEEPROMSerial(parentLogicalLink);
    }

    public IWriteEEPROM createWriteEEPROM() throws EcuComException {
        return new WriteEEPROM(parentLogicalLink);
    }

    public IWriteEEPROMSerial createWriteEEPROMSerial() throws EcuComException {
        return new WriteEEPROMSerial(parentLogicalLink);
    }

    public IFlashXXX1 createFlashXXX1() throws EcuComException {
        // Variants map to flash classes as follows: MOT1SKO, MOT2SKO and MOT2V01 go to one class,
        // MOT1V01 and MOT2V02 to a second, and MOT1V02 and MOT2V03 to a third. The three sets do
        // not overlap, so the order of the checks does not matter. A null variant or any other
        // variant falls back to the base FlashXXX1. All four classes receive llHandler.
        String variant = parentLogicalLink.getVariant();
        if (variant != null) {
            if ("MOT1SKO".equals(variant) || "MOT2SKO".equals(variant) || "MOT2V01".equals(variant)) {
                return new FlashXXX1MOT1SKOMOT2SKOMOT2V01(parentLogicalLink, llHandler);
            }
            if ("MOT1V01".equals(variant) || "MOT2V02".equals(variant)) {
                return new FlashXXX1MOT1V01MOT2V02(parentLogicalLink, llHandler);
            }
            if ("MOT1V02".equals(variant) || "MOT2V03".equals(variant)) {
                return new FlashXXX1MOT1V02MOT2V03(parentLogicalLink, llHandler);
            }
        }
        return new FlashXXX1(parentLogicalLink, llHandler);
    }

    public IIoctl createIoctl() throws EcuComException {
        return new Ioctl(parentLogicalLink);
    }

    public IAbsBleed createAbsBleed() throws EcuComException {
        // The class is chosen by link-name prefix, not by variant. Any name starting with
        // "LL_Brake1", which also covers a name such as "LL_Brake10...", gets AbsBleedBRE. A null
        // link name throws a NullPointerException here.
        if (parentLogicalLink.getLogicalLinkName().startsWith("LL_Brake1")) {
            return new AbsBleedBRE(parentLogicalLink);
        }
        return new AbsBleed(parentLogicalLink);
    }

    /**
     * Unlike the other methods, this returns the concrete SendRaw type rather than an interface.
     */
    public SendRaw createSendRaw() throws EcuComException {
        return new SendRaw(parentLogicalLink);
    }

}
