/*
 * Configures the shared selective actuator diagnosis for a second service kind and forwards calls
 * to it. The overrides return the same values as SelectiveActuatorDiagnosis: state dependent,
 * control parameter index 0 and the same key-to-state map. executeSync logs its arguments and
 * passes them to the inherited three-argument executeSync with USE_SAD_2.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISelectiveActuatorDiagnosisBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.SelectiveActuatorDiagnosisModes2000;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectiveActuatorDiagnosis2 extends SelectiveActuatorDiagnosisBase implements ISelectiveActuatorDiagnosisBase {

  private static final Log LOG = LogFactory.getLog( SelectiveActuatorDiagnosis2.class );
  
  protected SelectiveActuatorDiagnosis2( final EcuComDiagLogicalLinkKWP2000 parentLogicalLink ) throws EcuComException {
    super( parentLogicalLink );
  }

  @Override
  public boolean isStateDependend() {
    // Always true for this job, whatever the arguments.
    return true;
  }

  @Override
  public int getControlParameterIndex() {
    return 0;
  }

  @Override
  public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
    // Rebuilt on each call with START for key 2, STOP for key 4 and INTERMEDIATE for keys 3, 5 and
    // 6; any other key has no entry.
    Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
    map.put( 2, SpecialDiagnosticState.START );
    map.put( 3, SpecialDiagnosticState.INTERMEDIATE);
    map.put( 5, SpecialDiagnosticState.INTERMEDIATE);
    map.put( 6, SpecialDiagnosticState.INTERMEDIATE);
    map.put( 4, SpecialDiagnosticState.STOP );
    return map;
  }

  public void executeSync( final int mode, final int myActuatorCode ) {
    // When JobLogger is inactive, nothing is logged and modeToString is not called.
    if( JobLogger.isActive() ){
      LOG.info( "JOB: SelectiveActuatorDiagnosis2" );
      LOG.info( "   Argument 'mode' = " + SelectiveActuatorDiagnosisModes2000.modeToString( mode ) );
      // Hex logging, e.g. 16 appears as 0x10, and a negative code as eight hex digits.
      LOG.info( "   Argument 'actuatorCode' = 0x" + Integer.toHexString( myActuatorCode ) );
    }

    // This leading argument, USE_SAD_2, is the only difference from SelectiveActuatorDiagnosis,
    // which passes USE_SAD.
    executeSync( SADType.USE_SAD_2, mode, myActuatorCode );
  }
}
