/*
 * Implements a diagnostic job that reads a caller-chosen set of UDS data identifiers from one ECU
 * and merges them into a single job response. The static didSpec table maps each supported
 * identifier to a service name, the response parameters to publish and the paths inside the
 * returned data record they come from, plus optional job-status and error-value settings. A caller
 * first stores the wanted identifiers with setRequestedDIDs and then calls executeJobSync.
 * executeJobSync passes that set, the parent logical link and the table to DataIdentifierServices,
 * allows 60 seconds before collecting results, and builds one response with the combined result
 * structure, a status text and a status code. The same run keeps the raw per-identifier parameters
 * in a map that getResponse hands out as a copy, while the status getters required by the job
 * interface return fixed values.
 */
package de.daldazo.ecf.jobs.uds;

import static de.daldazo.ecf.jobs.uds.did.DataIdentifier.ServiceName.*;
import static de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentificationUDS.SupportedDID.*;

import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.jobs.uds.did.DataIdentifier;
import de.daldazo.ecf.jobs.uds.did.DataIdentifierServices;
import de.daldazo.ecf.jobs.uds.did.ErrorParamProvider;
import de.daldazo.ecf.jobs.uds.did.OPA_JobStatu;
import de.daldazo.ecf.jobs.uds.did.ServiceResults;
import de.daldazo.ecf.jobs.uds.did.ValueParamProvider;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponse;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterComplex;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple;
import de.daldazo.ecf.runtime.values.Bytefield;
import de.daldazo.ecf.runtime.values.DiagValue;
import de.daldazo.ecf.utils.Duration;
import de.daldazo.ecf.utils.Iterables;
import de.daldazo.ecf.utils.TimePoint;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.framework.utils.IDuration;
import de.daldazo.framework.utils.ITimePoint;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentificationUDS;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A job object is bound to one UDS logical link when it is built and keeps state between calls:
 * the requested identifier set and the per-identifier result map of the latest run.
 * setRequestedDIDs replaces the set, and executeJobSync clears and refills the map. The list
 * executeJobSync returns is the inherited ecuComDiagResponses field, so each run overwrites what
 * the previous run left there.
 */
public final class ReadECUIdentificationUDS extends EcuComMcdJob implements IReadECUIdentificationUDS {

    private static final Log LOG = LogFactory.getLog( ReadECUIdentificationUDS.class );

    /**
     * Name used on two levels: every didSpec entry groups its published parameters under it, and
     * executeJobSync uses it again for the top-level structure of the final response, whose
     * children are the finished per-identifier parameters.
     */
    private static final String OPA_JOB_RESUL = "OPA_JobResul";


    /**
     * Built once at class load and read by serviceName and DataIdentifierServices.start. Every
     * entry except VwCodingValue uses DiagnServi_ReadDataByIdentECUIdent; VwCodingValue uses
     * DiagnServi_ReadDataByIdentVariaCodin and a three-level path ending in Param_RawData. Some
     * entries set missingStatus or errorStatus; for example, EngineCodeLetters maps a missing
     * value to NO_ERROR. Byte-field entries add errorBytefield error values, with argument 8 or 3.
     * Entries with several source paths get a concat provider: EcuProgrammingInformation joins
     * Param_Progr and Param_ProgrConsi with concat(" "), and the FAZIT string joins four paths
     * with concat().
     */
    static final EnumMap<SupportedDID, DataIdentifier> didSpec = DataIdentifier.didSpec(
                                                DataIdentifier.did( VwCodingRepairShopCodeOrSerialNumber, DiagnServi_ReadDataByIdentECUIdent )
                                                              .missingStatus( OPA_JobStatu.READ_REPAIR_SHOP_CODE_FAILED )
                                                              .errorStatus( OPA_JobStatu.READ_REPAIR_SHOP_CODE_FAILED )

                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWCodinRepaiShopCodeOrTesteSeriaNumbe", // Name
                                                                                                    DataIdentifier.responseParam( "Param_VWDevicNumbe", Long.class )
                                                                                                                  .longName( "VW Device Number" )
                                                                                                                  .textId( "MAS01143" )
                                                                                                                  .source( DataIdentifier.path( "Param_DataRecor", "Param_VWDevicNumbe" ) ),
                                                                                                    DataIdentifier.responseParam(
                                                                                                            "Param_ImporNumbe",
                                                                                                            Long.class )
                                                                                                                  .longName( "Importer Number" )
                                                                                                                  .textId( "MAS01144" )
                                                                                                                  .source( DataIdentifier.path(
                                                                                                                          "Param_DataRecor",
                                                                                                                          "Param_ImporNumbe" ) ),
                                                                                                    DataIdentifier.responseParam( "Param_WorksNumbe",
                                                                                                                                  Long.class )
                                                                                                                  .longName( "Workshop Number" )
                                                                                                                  .textId( "MAS01145" )
                                                                                                                  .source( DataIdentifier.path(
                                                                                                                          "Param_DataRecor",
                                                                                                                          "Param_WorksNumbe" ) ) )
                                                                                    .longName( "VW Coding Repair Shop Code Or Tester Serial Number" )
                                                                                    .textId( VwCodingRepairShopCodeOrSerialNumber ) ),

                                                DataIdentifier.did( VwWorkshopSystemName, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWWorksSysteName", String.class )
                                                                                    .longName( VwWorkshopSystemName )
                                                                                    .textId( VwWorkshopSystemName )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_VWWorksSysteName" ) ) ),

                                                DataIdentifier.did( EcuDataProgrammingInformation, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_DataProgr", String.class )
                                                                                    .longName( "Data Programmability" )
                                                                                    .textId( "MAS02114" )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_DataProgr" ) ),
                                                                      DataIdentifier.responseParam( "Param_DataConsi", String.class )
                                                                                    .longName( "Data Consistency" )
                                                                                    .textId( "MAS02111" )
                                                                                    .source( DataIdentifier.path(
                                                                                            "Param_DataRecor",
                                                                                            "Param_DataConsi" ) ),
                                                                      DataIdentifier.responseParam(
                                                                              "Param_FailuDurinLastDataSetDownl",
                                                                              String.class )
                                                                                    .longName(
                                                                                            "failure_during_last_data_set_download" )
                                                                                    .textId( "MAS04299" )
                                                                                    .source( DataIdentifier.path(
                                                                                            "Param_DataRecor",
                                                                                            "Param_FailuDurinLastDataSetDownl" ) ),
                                                                      DataIdentifier.responseParam(
                                                                              "Param_DataModifState",
                                                                              String.class )
                                                                                    .longName( "data_modification_state" )
                                                                                    .textId( "MAS04434" )
                                                                                    .source( DataIdentifier.path(
                                                                                            "Param_DataRecor",
                                                                                            "Param_DataModifState" ) ) ),

                                                DataIdentifier.did( VehicleEquipmentCodeAndPrNumberCombination, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VehicEquipCodeAndPRNumbeCombi", Bytefield.class )
                                                                                    .longName( VehicleEquipmentCodeAndPrNumberCombination )
                                                                                    .textId( VehicleEquipmentCodeAndPrNumberCombination )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor",
                                                                                                                  "Param_VehicEquipCodeAndPRNumbeCombi" ) )
                                                                                    .errorValue( ErrorParamProvider.errorBytefield( 8 ) ) ),

                                                DataIdentifier.did( VwEcuHardwareNumber, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWECUHardwNumbe", String.class )
                                                                                    .longName( VwEcuHardwareNumber )
                                                                                    .textId( VwEcuHardwareNumber )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_VWECUHardwNumbe" ) ) ),

                                                DataIdentifier.did( VwEcuHardwareVersionNumber, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWECUHardwVersiNumbe", String.class )
                                                                                    .longName( VwEcuHardwareVersionNumber )
                                                                                    .textId( VwEcuHardwareVersionNumber )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_VWECUHardwVersiNumbe" ) ) ),

                                                DataIdentifier.did( VwSystemNameOrEngineType, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWSysteNameOrEnginType", String.class )
                                                                                    .longName( VwSystemNameOrEngineType )
                                                                                    .textId( VwSystemNameOrEngineType )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_VWSysteNameOrEnginType" ) ) ),

                                                DataIdentifier.did( VwSparePartNumber, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWSparePartNumbe", String.class )
                                                                                    .longName( VwSparePartNumber )
                                                                                    .textId( VwSparePartNumber )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_VWSparePartNumbe" ) ) ),

                                                DataIdentifier.did( VwApplicationSoftwareVersionNumber, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWAppliSoftwVersiNumbe", String.class )
                                                                                    .longName( VwApplicationSoftwareVersionNumber )
                                                                                    .textId( VwApplicationSoftwareVersionNumber )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_VWAppliSoftwVersiNumbe" ) ) ),

                                                DataIdentifier.did( AsamOdxFileIdentifier, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_ASAMODXFileIdent", String.class )
                                                                                    .longName( AsamOdxFileIdentifier )
                                                                                    .textId( AsamOdxFileIdentifier )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_ASAMODXFileIdent" ) ) ),

                                                DataIdentifier.did( AsamOdxFileVersion, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_ASAMODXFileVersi", String.class )
                                                                                    .longName( AsamOdxFileVersion )
                                                                                    .textId( AsamOdxFileVersion )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_ASAMODXFileVersi" ) ) ),

                                                DataIdentifier.did( EcuProgrammingInformation, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_ECUProgrInfor", String.class )
                                                                                    .longName( EcuProgrammingInformation )
                                                                                    .textId( EcuProgrammingInformation )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_Progr" ),
                                                                                             DataIdentifier.path( "Param_DataRecor",
                                                                                                                  "Param_ProgrConsi" ) )
                                                                                    .valueParamProvider( ValueParamProvider.concat( " " ) ),
                                                                      DataIdentifier.responseParam( "Param_Progr", String.class )
                                                                                    .longName( "Programmability" )
                                                                                    .textId( "MAS02112" )
                                                                                    .source( DataIdentifier.path(
                                                                                            "Param_DataRecor",
                                                                                            "Param_Progr" ) ),
                                                                      DataIdentifier.responseParam( "Param_ProgrConsi", String.class )
                                                                                    .longName( "Program Consistency" )
                                                                                    .textId( "MAS02113" )
                                                                                    .source( DataIdentifier.path(
                                                                                            "Param_DataRecor",
                                                                                            "Param_ProgrConsi" ) ) ),

                                                DataIdentifier.did( VwDataSetVersionNumber, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWDataSetVersiNumbe", String.class )
                                                                                    .longName( VwDataSetVersionNumber )
                                                                                    .textId( VwDataSetVersionNumber )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_VWDataSetVersiNumbe" ) ) ),

                                                DataIdentifier.did( VwDataSetNumberOrEcuDataContainerNumber, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWDataSetNumbeOrECUDataContaNumbe",
                                                                                                    String.class )
                                                                                    .longName( VwDataSetNumberOrEcuDataContainerNumber )
                                                                                    .textId( VwDataSetNumberOrEcuDataContainerNumber )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor",
                                                                                                                  "Param_VWDataSetNumbeOrECUDataContaNumbe" ) ) ),

                                                DataIdentifier.did( VwCodingValue, DiagnServi_ReadDataByIdentVariaCodin )
                                                              .errorStatus( OPA_JobStatu.READ_CODING_VALUE_FAILED )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWCodinValue", Bytefield.class )
                                                                                    .longName( VwCodingValue )
                                                                                    .textId( VwCodingValue )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_VWCodinValueRAW",
                                                                                                                  "Param_RawData" ) )
                                                                                    .errorValue( ErrorParamProvider.errorBytefield( 3 ) ) ),

                                                DataIdentifier.did( VehicleIdentificationNumber, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VehicIdentNumbe", String.class )
                                                                                    .longName( VehicleIdentificationNumber )
                                                                                    .textId( VehicleIdentificationNumber )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_VehicIdentNumbe" ) ) ),

                                                DataIdentifier.did( EngineCodeLetters, DiagnServi_ReadDataByIdentECUIdent )
                                                              .missingStatus( OPA_JobStatu.NO_ERROR )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_EnginCodeLette", String.class )
                                                                                    .longName( EngineCodeLetters )
                                                                                    .textId( EngineCodeLetters )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_EnginCodeLette" ) ) ),

                                                DataIdentifier.did( VwFazitIdentificationString, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_VWFAZITIdentStrin", String.class )
                                                                                    .longName( VwFazitIdentificationString )
                                                                                    .textId( VwFazitIdentificationString )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor",
                                                                                                                  "Param_ECUProduPlantNumbe" ),
                                                                                             DataIdentifier.path( "Param_DataRecor", "Param_ECUManufDate" ),
                                                                                             DataIdentifier.path( "Param_DataRecor",
                                                                                                                  "Param_ECUProduTestSysteNumbe" ),
                                                                                             DataIdentifier.path( "Param_DataRecor",
                                                                                                                  "Param_ConseSupplNumbe" ) )
                                                                                    .valueParamProvider( ValueParamProvider.concat() ) ),

                                                DataIdentifier.did( EcuSerialNumber, DiagnServi_ReadDataByIdentECUIdent )
                                                              .responseParam(
                                                                      OPA_JOB_RESUL,  // Name
                                                                      DataIdentifier.responseParam( "Param_ECUSeriaNumbe", String.class )
                                                                                    .longName( EcuSerialNumber )
                                                                                    .textId( EcuSerialNumber )
                                                                                    .source( DataIdentifier.path( "Param_DataRecor", "Param_ECUSeriaNumbe" ) ) ) );


    /**
     * Raw response parameters of the latest run, keyed by requested identifier. executeJobSync
     * clears the map first and then replaces it as a whole with the one from collectMcdResponses,
     * so it stays empty after a run that fails before that assignment.
     */
    private EnumMap<SupportedDID, List<IEcuComDiagResponseParameter>> serviceResponseMap = new EnumMap<>( SupportedDID.class );



    /**
     * The link is handed to the superclass and is later read back through getParentLogicalLink
     * when executeJobSync starts the identifier services.
     */
    public ReadECUIdentificationUDS( EcuComDiagLogicalLinkUDS parentLogicalLink ) throws EcuComException {
        super( parentLogicalLink );
    }


    /**
     * Servicename laden
     *
     * @param did Data-Identifier
     * @return der Servicename
     */
    static final String serviceName(SupportedDID did) {
        // Looks the identifier up in the static table. An identifier without an entry gives the
        // empty string instead of null or an exception, and so does a null argument, because
        // EnumMap.get returns null for a null key.
        DataIdentifier dataIdentifier = didSpec.get( did );
        return (dataIdentifier != null ? dataIdentifier.serviceName() : "");
    }


    /**
     * Display texts are fixed constants, and none of them depends on which identifiers are
     * requested.
     */
    @Override
    public String getDescription() {
        return "Read ECU Identification UDS";
    }


    /**
     * The long name and the short name return the same string.
     */
    @Override
    public String getLongName() {
        return "ReadECUIdentUDS";
    }


    @Override
    public String getShortName() {
        return "ReadECUIdentUDS";
    }


    /**
     * The job as a whole has no text ID, and getTextID below returns an empty string to match.
     * Per-parameter text IDs are set in didSpec.
     */
    @Override
    public boolean isTextIdAvailable() {
        return false;
    }


    @Override
    public String getTextID() {
        return "";
    }


    /**
     * This job builds no single request object, because DataIdentifierServices issues the reads
     * one identifier at a time. A caller asking for a request gets a logged error and null, so it
     * must handle a null return.
     */
    @Override
    public IEcuComDiagRequest getRequest() throws EcuComException {
        LOG.error( "Method not supported for this job!" );
        return null;
    }


    /**
     * The status getters return constants: 0 here, and null and false in getLastError and
     * isErrorOccurred below. A run's actual outcome is reported inside the response, through
     * OPA_JobStatuInfor, OPA_JobStatuCode and the diag error of the OPA_JobResul structure.
     */
    @Override
    public int getJobStatusCode() {
        return 0;
    }


    @Override
    public IEcuComDiagError getLastError() {
        return null;
    }


    @Override
    public boolean isErrorOccurred() {
        return false;
    }


    //
    // Job
    //


    /**
     * Die angefragten {@link SupportedDID}s.
     */
    private volatile EnumSet<SupportedDID> query = EnumSet.noneOf( SupportedDID.class );


    /**
     * Stores the caller's set by reference, without copying, so later changes the caller makes to
     * that EnumSet affect the next executeJobSync run. An empty set is accepted and leads to a
     * response whose result structure has no children.
     */
    public final void setRequestedDIDs( EnumSet<SupportedDID> dids ) {
        // A null set is rejected here with a NullPointerException that carries the given message.
        // Because requireNonNull throws before the assignment, the previously stored set is kept.
        query = Objects.requireNonNull( dids, "Parameter 'dids' darf nicht <null> sein" );
        // Logged at info level so that each run's requested identifiers can be traced. The
        // mkString call gets line separators as its first two string arguments and an empty string
        // as the third.
        LOG.info( "Abzufragende DataIdentifier:" +
                  FrameworkUtils.mkString( dids,
                                           System.lineSeparator(),
                                           System.lineSeparator(),
                                           "" ) );
    }


    /**
     * Returns the stored set itself, not a copy, so changes made through it alter the query of the
     * next run.
     */
    public EnumSet<SupportedDID> getRequestedDIDs() {
        return query;
    }


    /**
     * Runs the whole job on the calling thread. It resets its state, starts the reads for the
     * requested identifiers (or skips them when none are requested), allows 60 seconds, collects
     * results and builds one acknowledged response. Any Throwable is caught and logged, so the
     * method does not throw. On failure the caller gets the response list as it stood, which after
     * the reset at the start is normally empty.
     */
    @Override
    public List<IEcuComDiagResponse> executeJobSync() {
        // Both result holders are cleared first, so nothing from an earlier run survives, whether
        // this run succeeds or fails.
        this.ecuComDiagResponses.clear();
        this.serviceResponseMap.clear();
        // Start time of the whole run. It is used for the async-start debug timing and for the
        // total runtime logged after the try block.
        ITimePoint start = TimePoint.now();

        // results and startEval are declared before the branches so that both the empty-query path
        // and the service path can assign them. Java's definite-assignment rule then allows their
        // use after the if.
        ServiceResults results;
        try {
            ITimePoint startEval;

            // Start
            if( query.isEmpty() ) {
                // When no identifiers are requested, no service is started at all.
                LOG.info( "Keine DataIdentifier angefragt - Response ist leer" );
                // Nur ein dummy
                startEval = TimePoint.now();
                // An empty ServiceResults lets the code after the if run unchanged. An empty
                // request therefore still yields a response, with an OPA_JobResul structure that
                // has no children and a status taken from selectOPAJobStatu.
                results = ServiceResults.of( Collections.emptyList() );
            }
            else {

                // getRequestedDIDs returns the same set as query. Passing the parent logical link
                // makes the reads run on the link this job was built with, and didSpec tells the
                // services which service and parameters belong to each identifier.
                DataIdentifierServices services = DataIdentifierServices.start( getRequestedDIDs(),
                                                                                getParentLogicalLink(),
                                                                                didSpec );


                // This elapsed time is measured from the run's start and covers only the call to
                // start, before any evaluation.
                LOG.debug( "RUNTIME ASYNC START= "+start.elapsedTime() );
                // Evaluation timing restarts here, so the final RUNTIME ASYNC EVAL log covers
                // evaluation, collecting results and building the response.
                startEval = TimePoint.now();

                // Upper limit passed to evalTerminated.
                IDuration maxExecTime = Duration.of( 60L ).seconds();
                // The code treats the return value as the number of services still executing after
                // the limit. For example, with 2 left, the error log reads "2 laufen noch -
                // Ergebnisse werden fehlen" and the job goes on anyway. Unfinished identifiers do
                // not abort the run.
                int servicesExecuting = services.evalTerminated( maxExecTime );
                if( servicesExecuting != 0 ) {
                    LOG.error( Integer.toString( servicesExecuting ) + " laufen noch - Ergebnisse werden fehlen" );
                }
                else {
                    LOG.debug( "Alle Services beendet" );
                }
                // Results are collected on both branches of the check above, including when
                // services are still reported as running.
                results = services.results();
            }

            // The map is keyed by the query set and replaces the field instead of filling it.
            // getResponse later returns copies of this map.
            serviceResponseMap = results.collectMcdResponses( query );

            // Flat list of the finished parameters. Below, it becomes the children of the
            // OPA_JobResul structure, and each child's error is mapped through
            // DiagValue.getParamError into findRelevantError to pick the structure's diag error.
            // The job status text and code then come from selectOPAJobStatu and are added as the
            // second and third top-level parameters.
            List<IEcuComDiagResponseParameter> responsesFinished = results.collectResponseParams();




            /*
             * Jetzt Infos aus dem Ergebnis, 1. Job-Statu
             */
            OPA_JobStatu jobStatu = results.selectOPAJobStatu();

            /*
             * Nun das Ergebnis erzeugen.
             */
            EcuComDiagResponse readUDSIdentResponse = createEmptyJobResponse();

            // OPA_JobResul
            readUDSIdentResponse.addParameter( EcuComDiagResponseParameterComplex
                                                       .createStructure( OPA_JOB_RESUL )
                                                       .longName( "Job Result" )
                                                       .addParameters( responsesFinished )
                                                       .diagError( DiagValue
                                                                           .findRelevantError( Iterables
                                                                                                       .map( responsesFinished,
                                                                                                             DiagValue.getParamError ) ) ) );


            // 2 Job-Status
            readUDSIdentResponse.addParameter(
                    EcuComDiagResponseParameterSimple.ResponseParamString
                            .create( "OPA_JobStatuInfor", jobStatu.opaJobStatuInfor() )
                            .longName( "Job Status Information" ) );

            // 3 Job-Status
            readUDSIdentResponse.addParameter(
                    EcuComDiagResponseParameterSimple.ResponseParamLong
                            .create( "OPA_JobStatuCode", Long.valueOf( jobStatu.opa_JobStatuCode() ) )
                            .longName( "Job Status Code" ) );


            // and ready
            this.ecuComDiagResponses.clear();
            // Because of the clear just above, the returned list holds exactly this one response
            // after a successful run: the structure, the status text and the status code.
            this.ecuComDiagResponses.add( readUDSIdentResponse );
            // Completion is logged only after the response has been stored.
            LOG.info( "Job completed" );
            LOG.debug( "RUNTIME ASYNC EVAL: "+startEval.elapsedTime() );

        }
        catch( Throwable e ) {

            // Catching Throwable means a failure anywhere above, including an Error, ends here.
            // Both lines are logged at error level, the exception is not rethrown, and the method
            // falls through to return whatever ecuComDiagResponses holds at that point.
            LOG.error( "Job completed" );
            LOG.error( "Angefragte DataIdentifier konnten nicht ausgelesen werden", e );
        }

        // The total runtime is logged on both the success path and the failure path.
        LOG.debug( "RUNTIME JOB:      "+start.elapsedTime() );

        // Callers get a read-only view of the inherited list, not a copy, and attempts to modify
        // it throw UnsupportedOperationException.
        return Collections.unmodifiableList( this.ecuComDiagResponses );
    }


    /** Erzeugt eine leere, positiv quittierte Job-Response. */
    private EcuComDiagResponse createEmptyJobResponse() {
        // The response is created under the fixed name "#RtGen_posJobResponse", with empty strings
        // as the second and third constructor arguments.
        EcuComDiagResponse readUDSIdentResponse = new EcuComDiagResponse( "#RtGen_posJobResponse", "", "" );
        // The acknowledged flag is set here, before any job status is known. Failure details of a
        // run therefore travel only in the status parameters and the structure's diag error, not
        // in this flag.
        readUDSIdentResponse.setAcknowledged( true );
        return readUDSIdentResponse;
    }


    /**
     * Returns the per-identifier parameters of the latest run. After a run that failed early, or
     * before any run, the map is empty.
     */
    public EnumMap<SupportedDID, List<IEcuComDiagResponseParameter>> getResponse() {
        // A fresh EnumMap lets callers add or remove keys without touching the job's own map. The
        // lists inside are shared, because the EnumMap copy is shallow. The argument's static type
        // is EnumMap, so the EnumMap copy constructor is chosen, and it also works when the map is
        // empty.
        return new EnumMap<>( serviceResponseMap );
    }

}
