/*
 * Builds KWP2000 diagnostic job objects that all talk through one shared logical link. Each create
 * method constructs a fresh job on that link. Many return a fixed class. The rest read the link's
 * variant string and pick a variant-specific class, falling back to a general one when the variant
 * is null or matches nothing. createFlashEcu also checks the link's protocol code, and its one
 * branch is the only place the stored link handler is passed on. The producer holds no state
 * beyond the two references given to its constructor, so calls may come in any order.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IBasicSettingBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IClearDiagnosticInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IClearLifeCycleInformationS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashEcu;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashInit;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashProg2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IIoctl;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ILogin;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ILongAdaptionBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadBuildInSlaveSystems2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadBuildInSlaveSystemsS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadChallenge;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValue2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValueLong;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValueS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCEnvironmentalConditions;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2Diag;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadErrorPathsBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadExhaustRegulationOrTypeApprovalNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadFlashStatus;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadGatewayCodingValueS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadGatewayComponentList;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentDataMasterS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentDataSlave2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentDataSlaveS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentMasterS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentifiedClass12Systems2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentifiedClass12SystemsS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadLifeCycleInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadLifeCycleInformationS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMemory;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadSoftwareVersionNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadSystemNameOrEngineType;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVWLINIdentificationTable;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleIdentificationNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleManufacturerECUHardwareNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReinitECU;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IRequestSeed;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISelectiveActuatorDiagnosisBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISendKey;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISequentialActuatorDiagnosisBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IService22Generic;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IService2EGeneric;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISpecialAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISpecialLogin2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISpecialWriteCodingValue2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IStartDiagnosticSession;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ITrainGVA;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ITrainICA;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IUnlockImmobiliser;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IUnlockImmobiliser2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValue;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValue2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValue2S2E;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueLong;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueS2E;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteDataRecord;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteFSC;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteGatewayCodingValueS2E;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteMemory;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteMemoryBlock;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteRepairShopCodeOrTesterSerialNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVWDataSetNumberOrECUDataContainerNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVWDataSetVersionNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVWEOLConfiguration;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVehicleEquipmentCodeAndPRNumberCombination;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVehicleIdentificationNumber;

/**
 * Stateless factory apart from its two references: nothing is cached or reused, and two calls to
 * the same method return two separate job objects bound to the same link.
 */
public class EcuComJobProducerKWP2000 {
  /**
   * Handed to every job constructor and queried for variant and protocol, so all jobs from one
   * producer share it. It is final, so the producer can never be moved to another link.
   */
  private final EcuComDiagLogicalLinkKWP2000 logicalLink;
  /**
   * Only read by createFlashEcu, and only on the branch that builds FlashEcuIsoMOT1V01MOT2V02.
   * Every other job gets just the link. The field is protected and not final, so a subclass could
   * replace it; only jobs created after that would see the new handler.
   */
  protected IEcuComLLHandler llHandler;

  /**
   * Neither argument is checked. A null link is only noticed when a method calls getVariant or
   * getLogicalLinkProtocol, or when a job constructor uses it. A null handler is only noticed if
   * the one flash branch that uses it is reached.
   */
  public EcuComJobProducerKWP2000(
      EcuComDiagLogicalLinkKWP2000 parentLogicalLink, IEcuComLLHandler llHandler) {
    this.logicalLink = parentLogicalLink;
    this.llHandler = llHandler;
  }

  /**
   * None of the plain factories looks at the variant. The throws clause can only be triggered from
   * inside the job constructor, since construction is the whole body.
   */
  public IReadMemory createReadMemory() throws EcuComException {
    return new ReadMemory(logicalLink);
  }

  /**
   * This and createReadDTCSAE both return IReadDTCBase, so a caller can hold either one through
   * the same type. The caller chooses between them; the variant is not consulted.
   */
  public IReadDTCBase createReadDTC() throws EcuComException {
    return new ReadDTC(logicalLink);
  }

  public IReadDTCBase createReadDTCSAE() throws EcuComException {
    return new ReadDTCSAE(logicalLink);
  }

  /**
   * Plain factory with no variant check; any EcuComException comes from the
   * ReadDTCEnvironmentalConditions constructor.
   */
  public IReadDTCEnvironmentalConditions createReadDTCEnvironmentalConditions()
      throws EcuComException {
    return new ReadDTCEnvironmentalConditions(logicalLink);
  }

  /**
   * The two measurement-value-block factories return different interfaces, so their results cannot
   * be swapped without changing the caller's declared type.
   */
  public IReadMeasurementValueBlock createReadMeasurementValueBlock() throws EcuComException {
    return new ReadMeasurementValueBlock(logicalLink);
  }

  public IReadMeasurementValueBlock2 createReadMeasurementValueBlock2() throws EcuComException {
    return new ReadMeasurementValueBlock2(logicalLink);
  }

  /**
   * Plain factory: every call builds a new Login on the shared link, whatever the variant.
   */
  public ILogin createLogin() throws EcuComException {
    return new Login(logicalLink);
  }

  /**
   * Picks the supported-functions job by exact, case-sensitive match on the variant string. The
   * groups are tested in order and the first hit returns, but no name appears in two groups, so
   * the order does not change the result. Examples: "MOT6V02" gives SupportedFunctionsMOT2000,
   * "ZST6V02" gives SupportedFunctionsZST6V01, and "mot2000" (lower case), an unknown name or null
   * reaches the general SupportedFunctions.
   */
  public ISupportedFunctions createSupportedFunctions() throws EcuComException {
    // The variant is read once into a local, so every comparison below sees the same value even if
    // the link's variant changes between calls.
    String variant = this.logicalLink.getVariant();
    if (variant != null) {
      // Eight variant names share the MOT2000 class, including the 6000-series names MOT6000,
      // MOT6V01 and MOT6V02.
      if ("MOT2000".equals(variant)
          || "MOT2V01".equals(variant)
          || "MOT2V02".equals(variant)
          || "MOT2V03".equals(variant)
          || "MOT2V04".equals(variant)
          || "MOT6000".equals(variant)
          || "MOT6V01".equals(variant)
          || "MOT6V02".equals(variant)) {
        return new SupportedFunctionsMOT2000(this.logicalLink);
      }

      // Six names share the WEG2000 class. ZUS2000 is here, but ZUS6000 is not, so ZUS6000 gets
      // the general class from this method.
      if ("WEG2000".equals(variant)
          || "WEG6000".equals(variant)
          || "M2B2000".equals(variant)
          || "M2B6000".equals(variant)
          || "SCH2000".equals(variant)
          || "ZUS2000".equals(variant)) {
        return new SupportedFunctionsWEG2000(this.logicalLink);
      } else if ("ZST6V01".equals(variant) || "ZST6V02".equals(variant)) {
        return new SupportedFunctionsZST6V01(this.logicalLink);
      } else if ("MOV2000".equals(variant)) {
        return new SupportedFunctionsMOV2000(this.logicalLink);
      } else if ("MOV2EDC".equals(variant)) {
        return new SupportedFunctionsMOV2EDC(this.logicalLink);
      } else if ("MOV2BUG".equals(variant)) {
        return new SupportedFunctionsMOV2BUG(this.logicalLink);
      }
    }

    // Reached when the variant is null or matched no list.
    return new SupportedFunctions(this.logicalLink);
  }

  /**
   * Unlike its numbered sibling below, this factory ignores the variant.
   */
  public IReadECUIdentification createReadECUIdentification() throws EcuComException {
    return new ReadECUIdentification(this.logicalLink);
  }

  /**
   * MOT2V03 and MOT2V04 both get the MOT2V03 class. Every other value, null included, gets
   * ReadECUIdentification2.
   */
  public IReadECUIdentification2 createReadECUIdentification2() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null && ("MOT2V03".equals(variant) || "MOT2V04".equals(variant))) {
      return new ReadECUIdentification2MOT2V03(this.logicalLink);
    } else {
      return new ReadECUIdentification2(this.logicalLink);
    }
  }

  /**
   * Same variant split as createReadECUIdentification2, so the two methods must be kept in step.
   * Here the special class is named ReadECUIdentification2MOT2V3Diag, spelled as it stands.
   */
  public IReadECUIdentification2Diag createReadECUIdentification2Diag() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null && ("MOT2V03".equals(variant) || "MOT2V04".equals(variant))) {
      return new ReadECUIdentification2MOT2V3Diag(this.logicalLink);
    } else {
      return new ReadECUIdentification2Diag(this.logicalLink);
    }
  }

  /**
   * Both sequential actuator factories return ISequentialActuatorDiagnosisBase, so callers choose
   * the numbered variant explicitly.
   */
  public ISequentialActuatorDiagnosisBase createSequentialActuatorDiagnosis2()
      throws EcuComException {
    return new SequentialActuatorDiagnosis2(this.logicalLink);
  }

  public ISequentialActuatorDiagnosisBase createSequentialActuatorDiagnosis3()
      throws EcuComException {
    return new SequentialActuatorDiagnosis3(this.logicalLink);
  }

  /**
   * The two selective actuator factories share ISelectiveActuatorDiagnosisBase in the same way. No
   * variant lookup is made.
   */
  public ISelectiveActuatorDiagnosisBase createSelectiveActuatorDiagnosis() throws EcuComException {
    return new SelectiveActuatorDiagnosis(this.logicalLink);
  }

  public ISelectiveActuatorDiagnosisBase createSelectiveActuatorDiagnosis2()
      throws EcuComException {
    return new SelectiveActuatorDiagnosis2(this.logicalLink);
  }

  /**
   * The coding-value writers in this block each have their own interface and ignore the variant.
   */
  public IWriteCodingValue createWriteCodingValue() throws EcuComException {
    return new WriteCodingValue(this.logicalLink);
  }

  public IWriteCodingValue2 createWriteCodingValue2() throws EcuComException {
    return new WriteCodingValue2(this.logicalLink);
  }

  public ISpecialWriteCodingValue2 createSpecialWriteCodingValue2() throws EcuComException {
    return new SpecialWriteCodingValue2(this.logicalLink);
  }

  /**
   * Only the exact variant DID6000 gets the special long coding writer. The same DID6000 split
   * appears in createReadCodingValueLong, createReadGatewayComponentList and the gateway coding
   * S22/S2E factories, so a change to one may need to be repeated in the others.
   */
  public IWriteCodingValueLong createWriteCodingValueLong() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null && "DID6000".equals(variant)) {
      return new WriteCodingValueLongDID6000(this.logicalLink);
    } else {
      return new WriteCodingValueLong(this.logicalLink);
    }
  }

  /**
   * Only ZUS6000 selects the special hardware-number reader. ZUS2000 and null take the general
   * class.
   */
  public IReadVehicleManufacturerECUHardwareNumber
      createReadVehicleManufacturerECUHardwareNumber() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null && "ZUS6000".equals(variant)) {
      return new ReadVehicleManufacturerECUHardwareNumberZUS6000(this.logicalLink);
    } else {
      return new ReadVehicleManufacturerECUHardwareNumber(this.logicalLink);
    }
  }

  /**
   * Three variants (AIR2V01, NOT2NOK, TEL2NOK) share AdaptionAirNotTel. Example: "AIR2V02" matches
   * none and gets the plain Adaption.
   */
  public IAdaption createAdaption() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null
        && ("AIR2V01".equals(variant) || "NOT2NOK".equals(variant) || "TEL2NOK".equals(variant))) {
      return new AdaptionAirNotTel(this.logicalLink);
    } else {
      return new Adaption(this.logicalLink);
    }
  }

  /**
   * Session, seed and key jobs come from three separate calls, and each job gets the same link.
   * Any ordering between them is up to the caller and is not enforced here.
   */
  public IStartDiagnosticSession createStartDiagnosticSession() throws EcuComException {
    return new StartDiagnosticSession(this.logicalLink);
  }

  public IRequestSeed createRequestSeed() throws EcuComException {
    return new RequestSeed(this.logicalLink);
  }

  public ISendKey createSendKey() throws EcuComException {
    return new SendKey(this.logicalLink);
  }

  /**
   * Both long-adaption factories return ILongAdaptionBase, so the numbered one can be swapped in
   * without changing the caller's declared type.
   */
  public ILongAdaptionBase createLongAdaption() throws EcuComException {
    return new LongAdaption(this.logicalLink);
  }

  public ILongAdaptionBase createLongAdaption2() throws EcuComException {
    return new LongAdaption2(this.logicalLink);
  }

  /**
   * The error-path readers share IReadErrorPathsBase, like the DTC readers above.
   */
  public IReadErrorPathsBase createReadErrorPaths() throws EcuComException {
    return new ReadErrorPaths(this.logicalLink);
  }

  public IReadErrorPathsBase createReadErrorPathsSAE() throws EcuComException {
    return new ReadErrorPathsSAE(this.logicalLink);
  }

  /**
   * The basic-setting factories share IBasicSettingBase. Note that there is no createBasicSetting
   * without a number.
   */
  public IBasicSettingBase createBasicSetting2() throws EcuComException {
    return new BasicSetting2(this.logicalLink);
  }

  public IBasicSettingBase createBasicSetting3() throws EcuComException {
    return new BasicSetting3(this.logicalLink);
  }

  /**
   * The challenge, immobiliser and FSC factories below take only the link and never the handler.
   */
  public IReadChallenge createReadChallenge() throws EcuComException {
    return new ReadChallenge(this.logicalLink);
  }

  public IUnlockImmobiliser createUnlockImmobiliser() throws EcuComException {
    return new UnlockImmobiliser(this.logicalLink);
  }

  public IUnlockImmobiliser2 createUnlockImmobiliser2() throws EcuComException {
    return new UnlockImmobiliser2(this.logicalLink);
  }

  public IWriteFSC createWriteFSC() throws EcuComException {
    return new WriteFSC(this.logicalLink);
  }

  public ITrainGVA createTrainGVA() throws EcuComException {
    return new TrainGVA(this.logicalLink);
  }

  public ITrainICA createTrainICA() throws EcuComException {
    return new TrainICA(this.logicalLink);
  }

  /**
   * The identification and version readers from here to createReadLifeCycleInformation are plain
   * factories that ignore the variant.
   */
  public IReadFlashStatus createReadFlashStatus() throws EcuComException {
    return new ReadFlashStatus(this.logicalLink);
  }

  public IReadSoftwareVersionNumber createReadSoftwareVersionNumber() throws EcuComException {
    return new ReadSoftwareVersionNumber(this.logicalLink);
  }

  public IReadECUExtendedIdentification createReadECUExtendedIdentification()
      throws EcuComException {
    return new ReadECUExtendedIdentification(this.logicalLink);
  }

  public IReadVehicleIdentificationNumber createReadVehicleIdentificationNumber()
      throws EcuComException {
    return new ReadVehicleIdentificationNumber(this.logicalLink);
  }

  /**
   * A write counterpart to createReadVehicleIdentificationNumber. Each returns its own interface
   * type.
   */
  public IWriteVehicleIdentificationNumber createWriteVehicleIdentificationNumber()
      throws EcuComException {
    return new WriteVehicleIdentificationNumber(this.logicalLink);
  }

  public IReadSystemNameOrEngineType createReadSystemNameOrEngineType() throws EcuComException {
    return new ReadSystemNameOrEngineType(this.logicalLink);
  }

  public IReadExhaustRegulationOrTypeApprovalNumber createReadExhaustRegulationOrTypeApprovalNumber()
      throws EcuComException {
    return new ReadExhaustRegulationOrTypeApprovalNumber(this.logicalLink);
  }

  public IReadLifeCycleInformation createReadLifeCycleInformation() throws EcuComException {
    return new ReadLifeCycleInformation(this.logicalLink);
  }

  /**
   * The protocol check comes first: only protocol codes 1 or 3 allow a specialised flasher, and
   * any other code gets FlashEcuBase whatever the variant. Example: protocol 3 with "MOT2V03"
   * gives FlashEcuIsoMOT1V02MOT2V03; protocol 2 with "MOT1V01" gives FlashEcuBase. A null variant
   * just fails each constant.equals test and falls through to the base class.
   */
  public IFlashEcu createFlashEcu() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    // getLogicalLinkProtocol is called up to twice and not stored, so both reads must return the
    // same value for the check to mean "1 or 3".
    if (this.logicalLink.getLogicalLinkProtocol() == 1
        || this.logicalLink.getLogicalLinkProtocol() == 3) {
      // MOT1V01 and MOT2V02 are grouped together here, not by series. MOT2V02 and MOT2V03 end up
      // in different flash classes.
      if (("MOT1V01".equals(variant)) || "MOT2V02".equals(variant)) {
        // The only job in this producer that receives the link handler as well as the link.
        return new FlashEcuIsoMOT1V01MOT2V02(this.logicalLink, this.llHandler);
      } else {
        // Variants that match neither pair under protocol 1 or 3 leave the nested ifs and reach
        // the base class below.
        if ("MOT1V02".equals(variant) || "MOT2V03".equals(variant)) {
          return new FlashEcuIsoMOT1V02MOT2V03(this.logicalLink);
        }
      }
    }

    return new FlashEcuBase(this.logicalLink);
  }

  /**
   * Plain factory: FlashProg2 gets only the link, with no protocol or variant check, unlike
   * createFlashEcu.
   */
  public IFlashProg2 createFlashProg2() throws EcuComException {
    return new FlashProg2(this.logicalLink);
  }

  /**
   * DID6000 gets its own component-list reader, and every other value, null included, gets the
   * general one.
   */
  public IReadGatewayComponentList createReadGatewayComponentList() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null && "DID6000".equals(variant)) {
      return new ReadGatewayComponentListDID6000(this.logicalLink);
    } else {
      return new ReadGatewayComponentList(this.logicalLink);
    }
  }

  /**
   * Read counterpart of createWriteCodingValueLong, with the same DID6000 test, so reading and
   * writing long coding values stay paired for that variant.
   */
  public IReadCodingValueLong createReadCodingValueLong() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null && "DID6000".equals(variant)) {
      return new ReadCodingValueLongDID6000(this.logicalLink);
    } else {
      return new ReadCodingValueLong(this.logicalLink);
    }
  }

  /**
   * Plain factories through createWriteRepairShopCodeOrTesterSerialNumber: each builds its job on
   * the shared link with no variant check.
   */
  public IClearDiagnosticInformation createClearDiagnosticInformation() throws EcuComException {
    return new ClearDiagnosticInformation(this.logicalLink);
  }

  public IWriteMemory createWriteMemory() throws EcuComException {
    return new WriteMemory(this.logicalLink);
  }

  public IWriteMemoryBlock createWriteMemoryBlock() throws EcuComException {
    return new WriteMemoryBlock(this.logicalLink);
  }

  public IWriteRepairShopCodeOrTesterSerialNumber createWriteRepairShopCodeOrTesterSerialNumber()
      throws EcuComException {
    return new WriteRepairShopCodeOrTesterSerialNumber(this.logicalLink);
  }

  /**
   * Two single-name cases, RAD6000 and AIR6V02. Anything else, null included, reaches the general
   * WriteDataRecord.
   */
  public IWriteDataRecord createWriteDataRecord() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null) {
      if ("RAD6000".equals(variant)) {
        return new WriteDataRecordRAD6000(this.logicalLink);
      } else if ("AIR6V02".equals(variant)) {
        return new WriteDataRecordAIR6V02(this.logicalLink);
      }
    }

    return new WriteDataRecord(this.logicalLink);
  }

  /**
   * The VW data-set and configuration writers in this block are plain factories that ignore the
   * variant.
   */
  public IWriteVWDataSetNumberOrECUDataContainerNumber
      createWriteVWDataSetNumberOrECUDataContainerNumber() throws EcuComException {
    return new WriteVWDataSetNumberOrECUDataContainerNumber(this.logicalLink);
  }

  public IWriteVWDataSetVersionNumber createWriteVWDataSetVersionNumber() throws EcuComException {
    return new WriteVWDataSetVersionNumber(this.logicalLink);
  }

  public IWriteVehicleEquipmentCodeAndPRNumberCombination
      createWriteVehicleEquipmentCodeAndPRNumberCombination() throws EcuComException {
    return new WriteVehicleEquipmentCodeAndPRNumberCombination(this.logicalLink);
  }

  public IWriteVWEOLConfiguration createWriteVWEOLConfiguration() throws EcuComException {
    return new WriteVWEOLConfiguration(this.logicalLink);
  }

  /**
   * Plain factory: ReinitECU gets only the link, with no variant or protocol check.
   */
  public IReinitECU createReinitECU() throws EcuComException {
    return new ReinitECU(this.logicalLink);
  }

  /**
   * Gateway coding read, split on DID6000 in the same way as the write factory below, so a DID6000
   * link reads and writes through matching classes.
   */
  public IReadGatewayCodingValueS22 createReadGatewayCodingValueS22() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null && "DID6000".equals(variant)) {
      return new ReadGatewayCodingValueS22DID6000(this.logicalLink);
    } else {
      return new ReadGatewayCodingValueS22(this.logicalLink);
    }
  }

  /**
   * Write counterpart of createReadGatewayCodingValueS22. Both must test the same variant name.
   */
  public IWriteGatewayCodingValueS2E createWriteGatewayCodingValueS2E() throws EcuComException {
    String variant = this.logicalLink.getVariant();
    if (variant != null && "DID6000".equals(variant)) {
      return new WriteGatewayCodingValueS2EDID6000(this.logicalLink);
    } else {
      return new WriteGatewayCodingValueS2E(this.logicalLink);
    }
  }

  /**
   * The non-gateway S22 and S2E coding factories from here on use no variant split, unlike their
   * gateway counterparts above.
   */
  public IReadCodingValueS22 createReadCodingValueS22() throws EcuComException {
    return new ReadCodingValueS22(this.logicalLink);
  }

  public IReadCodingValue2S22 createReadCodingValue2S22() throws EcuComException {
    return new ReadCodingValue2S22(this.logicalLink);
  }

  public IWriteCodingValueS2E createWriteCodingValueS2E() throws EcuComException {
    return new WriteCodingValueS2E(this.logicalLink);
  }

  public IWriteCodingValue2S2E createWriteCodingValue2S2E() throws EcuComException {
    return new WriteCodingValue2S2E(this.logicalLink);
  }

  public IClearLifeCycleInformationS22 createClearLifeCycleInformationS22() throws EcuComException {
    return new ClearLifeCycleInformationS22(this.logicalLink);
  }

  public IReadLifeCycleInformationS22 createReadLifeCycleInformationS22() throws EcuComException {
    return new ReadLifeCycleInformationS22(this.logicalLink);
  }

  /**
   * The generic 2E and 22 factories return a job that is not tied to a fixed record, under
   * IService2EGeneric and IService22Generic.
   */
  public IService2EGeneric createService2EGeneric() throws EcuComException {
    return new Service2EGeneric(this.logicalLink);
  }

  public IService22Generic createService22Generic() throws EcuComException {
    return new Service22Generic(this.logicalLink);
  }

  /**
   * The ident master/slave and class12 readers below come in plain and numbered pairs. Each call
   * builds a new instance with no variant check.
   */
  public IReadIdentDataMasterS22 createReadIdentDataMasterS22() throws EcuComException {
    return new ReadIdentDataMasterS22(this.logicalLink);
  }

  public IReadIdentDataSlaveS22 createReadIdentDataSlaveS22() throws EcuComException {
    return new ReadIdentDataSlaveS22(this.logicalLink);
  }

  public IReadIdentDataSlave2S22 createReadIdentDataSlave2S22() throws EcuComException {
    return new ReadIdentDataSlave2S22(this.logicalLink);
  }

  public IReadIdentifiedClass12SystemsS22 createReadIdentifiedClass12SystemsS22()
      throws EcuComException {
    return new ReadIdentifiedClass12SystemsS22(this.logicalLink);
  }

  public IReadIdentifiedClass12Systems2S22 createReadIdentifiedClass12Systems2S22()
      throws EcuComException {
    return new ReadIdentifiedClass12Systems2S22(this.logicalLink);
  }

  public IReadBuildInSlaveSystemsS22 createReadBuildInSlaveSystemsS22() throws EcuComException {
    return new ReadBuildInSlaveSystemsS22(this.logicalLink);
  }

  public IReadBuildInSlaveSystems2S22 createReadBuildInSlaveSystems2S22() throws EcuComException {
    return new ReadBuildInSlaveSystems2S22(this.logicalLink);
  }

  /**
   * Plain factory: builds ReadVWLINIdentificationTable on the shared link.
   */
  public IReadVWLINIdentificationTable createReadVWLINIdentificationTable()
      throws EcuComException {
    return new ReadVWLINIdentificationTable(this.logicalLink);
  }

  public IReadIdentMasterS22 createReadIdentMasterS22() throws EcuComException {
    return new ReadIdentMasterS22(this.logicalLink);
  }

  /**
   * FlashInit, like FlashProg2, ignores both protocol and variant.
   */
  public IFlashInit createFlashInit() throws EcuComException {
    return new FlashInit(this.logicalLink);
  }

  /**
   * Plain factories: the special login, special adaption and ioctl jobs each get only the link.
   */
  public ISpecialLogin2 createSpecialLogin2() throws EcuComException {
    return new SpecialLogin2(this.logicalLink);
  }

  public ISpecialAdaption createSpecialAdaption() throws EcuComException {
    return new SpecialAdaption(this.logicalLink);
  }

  public IIoctl createIoctl() throws EcuComException {
    return new Ioctl(this.logicalLink);
  }

  /**
   * The only factory whose declared return type is the concrete SendRaw class rather than an
   * interface, so callers depend on that class directly.
   */
  public SendRaw createSendRaw() throws EcuComException {
    return new SendRaw(this.logicalLink);
  }
}
