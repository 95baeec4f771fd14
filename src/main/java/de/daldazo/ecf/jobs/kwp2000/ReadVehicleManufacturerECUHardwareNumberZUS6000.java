/*
 * A variant of the hardware-number job that keeps its data sets in one list instead of in
 * per-variant job results. executeSync creates its own service, runs it, copies the data sets into
 * the list when the service status is 0, and sets the job status from the service. The overriding
 * getters read that list directly, so the parent's selected job result, its service field and its
 * processEcuResponses play no part on this path.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataECUHardwareNumber;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleManufacturerECUHardwareNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadVehicleManufacturerECUHardwareNumberZUS6000 extends ReadVehicleManufacturerECUHardwareNumber implements IReadVehicleManufacturerECUHardwareNumber {
  private static final Log LOG = LogFactory.getLog( ReadVehicleManufacturerECUHardwareNumberZUS6000.class );

  /**
   * Filled by executeSync and read by all four getters; holds one entry per data set of the last
   * run.
   */
  private List<DataECUHardwareNumber> dataVehicleManufacturerECUHardwareNumber = new ArrayList<DataECUHardwareNumber>();

  protected ReadVehicleManufacturerECUHardwareNumberZUS6000( final EcuComDiagLogicalLinkKWP2000 parentLogicalLink ) throws EcuComException {
    super( parentLogicalLink );
  }

  @Override
  public void executeSync() {
    if( JobLogger.isActive() ) {
      LOG.info( "JOB: ReadVehicleManufacturerECUHardwareNumberZUS6000" );
      LOG.info( "   No Arguments" );
    }

    setJobStatusCode( 0 );

    cleanUpJob();
    // Cleared on every run so data sets of an earlier run are not appended to; a run that fails at
    // service creation leaves it empty.
    dataVehicleManufacturerECUHardwareNumber.clear();
    de.daldazo.ecf.services.kwp2000.ReadVehicleManufacturerECUHardwareNumberZUS6000 readECUHardwareNumber;

    // Create services used by this job
    try {
      // Goes through getLogicalLink() because the parent's link field is private.
      readECUHardwareNumber =
          (de.daldazo.ecf.services.kwp2000.ReadVehicleManufacturerECUHardwareNumberZUS6000) getLogicalLink().createEcuComService( "ReadVehicleManufacturerECUHardwareNumberZUS6000" );
    } catch( EcuComException e ) {
      LOG.error( "ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage() );
      LOG.error( "Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">" );
      // Status 3 as in the parent; the list stays empty.
      setJobStatusCode( 3 );
      setJobStatus();
      return;
    }

    // Execute services and process data
    readECUHardwareNumber.executeSync( false );

    // Unlike the parent, the job status here is always the service status, not only when selection
    // fails.
    setJobStatusCode( readECUHardwareNumber.getServiceStatusCode() );

    // Data sets are appended only when the service reports 0. Otherwise the list stays
    // empty.
    if( readECUHardwareNumber.getServiceStatusCode() == 0 ) {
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
    setJobStatus();
  }

  @Override
  public int getResultSets() {
    // 0 after a failed service creation or a non-zero service status.
    return dataVehicleManufacturerECUHardwareNumber.size();
  }

  @Override
  @JobResult
  public String getPartNumber( int index ) {
    // An index outside 0 to getResultSets() - 1 throws IndexOutOfBoundsException from List.get;
    // there is no separate no-selection case.
    return dataVehicleManufacturerECUHardwareNumber.get( index ).getPartNumber();
  }

  @Override
  @JobResult
  public String getComponentCodeHW( int index ) {
    return dataVehicleManufacturerECUHardwareNumber.get( index ).getComponentCodeHW();
  }

  @Override
  @JobResult
  public String getVarietyKeyHW( int index ) {
    return dataVehicleManufacturerECUHardwareNumber.get( index ).getVarietyKeyHW();
  }

  @Override
  @JobResult
  public int getResponseFormat( int index ) {
    return dataVehicleManufacturerECUHardwareNumber.get( index ).getResponseFormat();
  }
}
