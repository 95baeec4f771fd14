package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISequentialActuatorDiagnosisBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.SequentialActuatorDiagnosisModes2000;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Die Sequential-Diagnose ermöglicht die Steuerung der Diagnose-Mode innerhalb einer Diagnose-Session mit Hilfe eines Diagnose-Job-Aufrufs.
 * Execute-Job Aufruf für SequentialActuatorDiagnosis2
 *
 */
public class SequentialActuatorDiagnosis2 extends SequentialActuatorDiagnosisBase implements ISequentialActuatorDiagnosisBase {

  private static final Log LOG = LogFactory.getLog(SequentialActuatorDiagnosis2.class);

  /**
   * Only the link is passed on; the same object handles every call through executeSync.
   */
  protected SequentialActuatorDiagnosis2(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  /**
  * Der Job ist zustandsabhängig.
  * @return true
  */
  @Override
  public boolean isStateDependend() {
    return true;
  }


  /**
  * Index des Kontrollparameters
  * @return 0
  */
  @Override
  public int getControlParameterIndex () {
    return 0;
  }


  /*
  * Ordnet den Modes 1 bis 5 die speziellen Diagnosezustände zu:
  * 1 startet, 2 bis 4 sind Zwischenzustände, 5 beendet.
  */
  @Override
  public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
    // A new map is built on every call, so changes by a caller never reach the next caller. Modes
    // outside 1 to 5 have no entry, and get returns null for them.
    Map<Integer, SpecialDiagnosticState> stateMap = new HashMap<Integer, SpecialDiagnosticState>();
    stateMap.put(1, SpecialDiagnosticState.START);
    stateMap.put(2, SpecialDiagnosticState.INTERMEDIATE);
    stateMap.put(3, SpecialDiagnosticState.INTERMEDIATE);
    stateMap.put(4, SpecialDiagnosticState.INTERMEDIATE);
    stateMap.put(5, SpecialDiagnosticState.STOP);
    return stateMap;
  }


  /**
  * Bei einem Aufruf der Funktion wird der übergebene Diagnose-Mode gesetzt.
  * @param diagnosemode Diagnosemode
  */
  public void executeSync (int diagnosemode){
    if (JobLogger.isActive()) {
      LOG.info("JOB: SequentialActuatorDiagnosis2");
      LOG.info("   Argument 'mode' = " + SequentialActuatorDiagnosisModes2000.modeToString(diagnosemode));
    }

    // The mode is passed on unchanged with a first argument of USE_SEQ_SAD_2.
    // SequentialActuatorDiagnosis3 differs from this class only in passing USE_SEQ_SAD_3 there.
    executeSync(SADType.USE_SEQ_SAD_2, diagnosemode);
  }

}
