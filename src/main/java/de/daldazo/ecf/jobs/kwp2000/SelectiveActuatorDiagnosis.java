/*
 * Configures the shared selective actuator diagnosis for one service kind and forwards calls to
 * it. The overridden methods mark the job as state dependent, give control parameter index 0 and
 * map integer keys to special diagnostic states. executeSync only logs its arguments and passes
 * them to the inherited three-argument executeSync with USE_SAD.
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

public class SelectiveActuatorDiagnosis extends SelectiveActuatorDiagnosisBase implements ISelectiveActuatorDiagnosisBase {

  private static final Log LOG = LogFactory.getLog( SelectiveActuatorDiagnosis.class );

  protected SelectiveActuatorDiagnosis( final EcuComDiagLogicalLinkKWP2000 parentLogicalLink ) throws EcuComException {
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
    // A new map on each call: key 2 gives START, key 4 gives STOP, keys 3, 5 and 6 give
    // INTERMEDIATE, and any other key has no entry.
    Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
    map.put( 2, SpecialDiagnosticState.START );
    map.put( 3, SpecialDiagnosticState.INTERMEDIATE);
    map.put( 5, SpecialDiagnosticState.INTERMEDIATE);
    map.put( 6, SpecialDiagnosticState.INTERMEDIATE);
    map.put( 4, SpecialDiagnosticState.STOP );
    return map;
  }

  // <job:Arguments>
  // @parameter name="mode" type="integer"
  // @parameter name="actuatorCode" type="integer"

  public void executeSync(final int mode, final int myActuatorCode) {
    // When JobLogger is inactive, nothing is logged and modeToString is not called.
    if( JobLogger.isActive() ){
      LOG.info( "JOB: SelectiveActuatorDiagnosis" );
      LOG.info( "   Argument 'mode' = " + SelectiveActuatorDiagnosisModes2000.modeToString( mode ) );
      // The actuator code is logged in hex, e.g. 255 as 0xff; a negative value prints as eight hex
      // digits, e.g. -1 as 0xffffffff.
      LOG.info( "   Argument 'actuatorCode' = 0x" + Integer.toHexString( myActuatorCode ) );
    }
    // This leading argument, USE_SAD, is the only difference from SelectiveActuatorDiagnosis2,
    // which passes USE_SAD_2.
    executeSync( SADType.USE_SAD, mode, myActuatorCode );
  }
}
