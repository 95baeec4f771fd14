/*
 * Runs one diagnostic service over a KWP2000 logical link and turns its per-variant output into
 * hardware-number data sets that callers read back by index. executeSync resets the job, creates
 * the service, runs it and hands over to processEcuResponses, which copies each service result set
 * into a job result keyed by variant name. The job result at index 0 is then selected, and the
 * getters read only from whichever job result is selected when they are called. The service field
 * is shared by executeSync and processEcuResponses, so processing is only meaningful after a
 * successful creation in the same run.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataECUHardwareNumber;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleManufacturerECUHardwareNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadVehicleManufacturerECUHardwareNumber extends EcuComJobKWP2000Generic<DataECUHardwareNumber> implements IReadVehicleManufacturerECUHardwareNumber {
  private static final Log LOG = LogFactory.getLog( ReadVehicleManufacturerECUHardwareNumber.class );
  /**
   * Same object as the link passed to the superclass, held in its KWP2000 type so
   * createEcuComService can be called on it directly.
   */
  private EcuComDiagLogicalLinkKWP2000 logicalLink;
  /**
   * Replaced on each executeSync; processEcuResponses reads it, so it must hold the service
   * created in the current run.
   */
  private de.daldazo.ecf.services.kwp2000.ReadVehicleManufacturerECUHardwareNumber readECUHardwareNumber;

  protected ReadVehicleManufacturerECUHardwareNumber( final EcuComDiagLogicalLinkKWP2000 parentLogicalLink ) throws EcuComException {
    super( parentLogicalLink );
    logicalLink = parentLogicalLink;
  }

  @Override
  public void executeSync() {
    if( JobLogger.isActive() ) {
      LOG.info( "JOB: ReadVehicleManufacturerECUHardwareNumber" );
      LOG.info( "   No Arguments" );
    }

    // The job status starts at 0 and cleanUpJob runs before anything else, so each run begins from
    // a reset job even if service creation fails.
    setJobStatusCode( 0 );
    cleanUpJob();

    // Create services used by this job
    try {
      readECUHardwareNumber =
          (de.daldazo.ecf.services.kwp2000.ReadVehicleManufacturerECUHardwareNumber) logicalLink.createEcuComService( "ReadVehicleManufacturerECUHardwareNumber" );
    } catch( EcuComException ex ) {
      LOG.error( "ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage() );
      LOG.error( "Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">" );
      LOG.error( "createEcuComService ReadVehicleManufacturerECUHardwareNumber" );
      // Status 3 marks a failed service creation; setJobStatus is called before the early return,
      // and no service runs and no job results are built.
      setJobStatusCode( 3 );
      setJobStatus();
      return;
    }

    // Execute services and process data
    readECUHardwareNumber.executeSync( false );

    // Job results are built before any selection, so the selection below sees the results of this
    // run.
    processEcuResponses();

    // select first service result set as default
    if( !selectEcuComJobResultByIndex( 0 ) ) {
      // Only when no job result can be selected at index 0 does the job status fall back to the
      // service's own status code.
      setJobStatusCode( readECUHardwareNumber.getServiceStatusCode() );
      setJobStatus();
    }
  }

  /**
   * Builds one job result per service result set and stores them by variant name. For example, if
   * the service holds result sets for variants A and B, the loop selects service result 0 and then
   * 1, and the map ends with entries A and B. Two result sets with the same variant name end up as
   * one entry, because HashMap.put keeps only the later one.
   */
  private void processEcuResponses() {
    // read all service result sets of service result
    HashMap<String, EcuComJobResult<DataECUHardwareNumber>> ecuComJobResults = new HashMap<>();

    // set all processed variant names of service as processed variant names
    setEcuComJobResultVariantNames( readECUHardwareNumber.getEcuComServiceResultVariantNames() );

    // iterate over all service result sets
    for( int i = 0; i < getEcuComJobResultCount(); i++ ) {
      // create new job result
      EcuComJobResult<DataECUHardwareNumber> ecuComJobResult = new EcuComJobResult<DataECUHardwareNumber>();

      // select service result set
      readECUHardwareNumber.selectEcuComServiceResultByIndex( i );

      // set variant name of service to job result
      String selectedVariant = readECUHardwareNumber.getSelectedVariantName();
      ecuComJobResult.setVariantName( selectedVariant );

      // set status code of service to job result
      ecuComJobResult.setJobStatusCode( readECUHardwareNumber.getServiceStatusCode() );

      // get data sets from service and write them to job result
      List<DataECUHardwareNumber> dataVehicleManufacturerECUHardwareNumber = new ArrayList<DataECUHardwareNumber>();

      // A non-zero service status leaves the list empty, so getResultSets reports 0 for that
      // variant.
      if( ecuComJobResult.getJobStatusCode() == 0 ) {
        // Read once per selected service result set; indices 0 to resultSets - 1 address data sets
        // within that set only.
        final int resultSets = readECUHardwareNumber.getResultSets();
        for( int dataSetIndex = 0; dataSetIndex < resultSets; dataSetIndex++ ) {
          DataECUHardwareNumber dataSet = new DataECUHardwareNumber();
          dataSet.setPartNumber( readECUHardwareNumber.getPartNumber( dataSetIndex ) );
          dataSet.setComponentCodeHW( readECUHardwareNumber.getComponentCodeHW( dataSetIndex ) );
          dataSet.setVarietyKeyHW( readECUHardwareNumber.getVarietyKeyHW( dataSetIndex ) );
          dataSet.setResponseFormat( readECUHardwareNumber.getResponseFormat( dataSetIndex ) );
          dataVehicleManufacturerECUHardwareNumber.add( dataSet );
        }
      }
      ecuComJobResult.setJobResults( dataVehicleManufacturerECUHardwareNumber );
      ecuComJobResults.put( selectedVariant, ecuComJobResult );
    }

    // set job results to job
    setEcuComJobResults( ecuComJobResults );
  }

  /**
   * With no job result selected this reports 0 instead of throwing, unlike the getters below.
   */
  @Override
  public int getResultSets() {
    EcuComJobResult<DataECUHardwareNumber> jobResult = getSelectedJobResult();

    if( jobResult != null ) {
      List<DataECUHardwareNumber> dataSets = jobResult.getJobResults();
      return dataSets.size();
    } else {
      return 0;
    }
  }

  @Override
  @JobResult
  public String getPartNumber( int index ) {
    // Without a selected job result this throws IndexOutOfBoundsException whatever the index; with
    // one, an index outside 0 to getResultSets() - 1 throws from List.get.
    EcuComJobResult<DataECUHardwareNumber> jobResult = getSelectedJobResult();

    if( jobResult != null ) {
      List<DataECUHardwareNumber> dataSets = jobResult.getJobResults();
      return dataSets.get( index ).getPartNumber();
    } else {
      throw new IndexOutOfBoundsException( "Datensatz <" + index + "> nicht vorhanden." );
    }
  }

  @Override
  @JobResult
  public String getComponentCodeHW( int index ) {
    // Same lookup and failure rules as getPartNumber.
    EcuComJobResult<DataECUHardwareNumber> jobResult = getSelectedJobResult();

    if( jobResult != null ) {
      List<DataECUHardwareNumber> dataSets = jobResult.getJobResults();
      return dataSets.get( index ).getComponentCodeHW();
    } else {
      throw new IndexOutOfBoundsException( "Datensatz <" + index + "> nicht vorhanden." );
    }
  }

  @Override
  @JobResult
  public String getVarietyKeyHW( int index ) {
    // Same lookup and failure rules as getPartNumber.
    EcuComJobResult<DataECUHardwareNumber> jobResult = getSelectedJobResult();

    if( jobResult != null ) {
      List<DataECUHardwareNumber> dataSets = jobResult.getJobResults();
      return dataSets.get( index ).getVarietyKeyHW();
    } else {
      throw new IndexOutOfBoundsException( "Datensatz <" + index + "> nicht vorhanden." );
    }
  }

  @JobResult
  public int getResponseFormat( int index ) {
    // Same lookup and failure rules as getPartNumber.
    EcuComJobResult<DataECUHardwareNumber> jobResult = getSelectedJobResult();

    if( jobResult != null ) {
      List<DataECUHardwareNumber> dataSets = jobResult.getJobResults();
      return dataSets.get( index ).getResponseFormat();
    } else {
      throw new IndexOutOfBoundsException( "Datensatz <" + index + "> nicht vorhanden." );
    }
  }
}
