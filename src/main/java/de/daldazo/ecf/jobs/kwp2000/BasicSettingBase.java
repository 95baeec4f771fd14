/*
 * Runs one KWP2000 basic-setting routine on an ECU across repeated executeSync calls, one call per
 * mode: start (2), read (3), switch (4) and stop (5). Two fields shared between calls,
 * routineStarted and inGroupNumber, decide which modes are allowed: read and switch are refused
 * until a start has succeeded, and switch must keep the started channel. Start, switch, stop and
 * check each create a service from the logical link, run it and collect one result per ECU
 * variant, keyed by variant name; check also decodes measurement values and maps the routine
 * state. On protocols 3 and 4 the tester-present parameters are saved at construction, replaced
 * while a routine runs and restored on stop.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataBasicSetting;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.logicallinks.ComParams;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.BasicSettingsCheck;
import de.daldazo.ecf.services.kwp2000.BasicSettingsNext;
import de.daldazo.ecf.services.kwp2000.BasicSettingsStart;
import de.daldazo.ecf.services.kwp2000.BasicSettingsStop;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modularer Job zur Abwicklung von KWP2000-Grundeinstellungen.
 */
public class BasicSettingBase extends EcuComJobKWP2000Generic<DataBasicSetting> {

	  /**
	   * Values for executeSync's basicSettingType; USE_BASIC_SETTING_3 makes the check parse the
	   * value buffer block by block, and any other value parses it in one piece.
	   */
	  public final class BasicSettingType {
	    public static final int USE_BASIC_SETTING_2 = 1;
	    public static final int USE_BASIC_SETTING_3 = 2;
	    private BasicSettingType() {};
	  }

	  private static final Log LOG = LogFactory.getLog(BasicSettingBase.class);

	  /**
	   * True from a successful start until a Stop request has been sent; it guards read, switch
	   * and stop, and it makes a new start stop the running routine first.
	   */
	  private boolean routineStarted = false;
	  /**
	   * Channel of the running routine, -1 until the first successful start; read may change it,
	   * switch requires the caller's channel to equal it, and the tester-present message carries
	   * it as its last byte.
	   */
	  private int inGroupNumber;
	  /**
	   * Tester-present time and message are captured at construction so stop can put them back;
	   * both stay 0 and null on protocols other than 3 and 4, where they are never written back.
	   */
	  private final long defaultTPTime;
		private final byte[] defaultTPMsg;

	  /**
	   * Set only by a successful start and consumed at the end of executeSync, which then installs
	   * the routine-specific tester-present message; every call resets it first.
	   */
	  private boolean setTesterPresent;

	  protected BasicSettingBase(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
	    super(parentLogicalLink);
	    routineStarted = false;
	    inGroupNumber = -1;

	    // Only protocols 3 and 4 take the tester-present ComParams here; reading them before any
	    // mode changes them keeps the link's original values for restoration in stop.
	    switch ( getLogicalLink().getLogicalLinkProtocol() ) {
	      case 3 :
	      case 4 :
	      {
	      	ComParams comParams   = getLogicalLink().getComParams();
	        defaultTPTime         = comParams.getUint32ComParamX("CP_TesterPresentTime");
	        defaultTPMsg          = comParams.getBytefieldComParamX("CP_TesterPresentMessage");
	        LOG.info("Default TesterPresent-ComParams sichern");
	        LOG.info( "CP_TesterPresentTime = <" + defaultTPTime + ">" );
	        LOG.info( "CP_TesterPresentMessage = <" + FrameworkUtils.getBytesAsHexdump(defaultTPMsg) + ">" );
	      }
	      break;
	      default:
	      {
	        defaultTPTime         = 0;
			    defaultTPMsg          = null;
	      }
	      break;
	    }
	  }

	  /**
	   * Liefert fuer einen gegebenen Modus den zugehoerigen String.
	   * @param mode Modus der Grundeinstellung
	   * @return String fuer den Modus
	   */
	  protected String getModeName(int mode) {
	    // Mode numbers match those executeSync accepts; any other value, including 0 or negatives,
	    // yields UNKNOWN.
	    switch ( mode ) {
	      case 2 :
	      {
	        return "START";
	      }

	      case 3 :
	      {
	        return "READ";
	      }

	      case 4 :
	      {
	        return "SWITCH";
	      }

	      case 5 :
	      {
	        return "STOP";
	      }

	      default:
	      {
	        return "UNKNOWN";
	      }
	    }
	  }

	  /**
	   * Modus Start in SG-Grundeinstellung durchführen.
	   *
	   * @param groupNumber
	   *            Nummer der Gruppe, die gepr&uuml;ft werden soll.
	   */
	  private void readBasicSettingModeStart( final int groupNumber ) {
	    // Skips the start when an earlier step already failed; the second isAllJobStatusOkay check
	    // below then also leaves the routine unstarted.
	    if ( isAllJobStatusOkay() ) {
	      BasicSettingsStart basicSettingStart;
	      try {
	        basicSettingStart = (BasicSettingsStart) getLogicalLink()
	            .createEcuComService("BasicSettingsStart");

	      } catch ( EcuComException e ) {
	        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
	        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
	        // Service creation failed: status 3 is set and the method returns without results, so
	        // the routine is not marked as started.
	        setJobStatusCode(3);
	        setJobStatus();
	        return;
	      }

	      basicSettingStart.executeSync(groupNumber);

	      HashMap<String, EcuComJobResult<DataBasicSetting>> ecuComJobResults = new HashMap<String, EcuComJobResult<DataBasicSetting>>();
	      // Variant names are registered before the loop, which iterates up to
	      // getEcuComJobResultCount().
	      setEcuComJobResultVariantNames(basicSettingStart
	          .getEcuComServiceResultVariantNames());

	      for ( int i = 0; i < getEcuComJobResultCount(); i++ ) {
	        EcuComJobResult<DataBasicSetting> ecuComJobResult = new EcuComJobResult<DataBasicSetting>();
	        DataBasicSetting dataSet = new DataBasicSetting();

	        basicSettingStart.selectEcuComServiceResultByIndex(i);
	        String selectedVariant = basicSettingStart
	            .getSelectedVariantName();
	        ecuComJobResult.setVariantName(selectedVariant);
	        ecuComJobResult.setJobStatusCode(basicSettingStart
	            .getServiceStatusCode());

	        // A variant with a non-zero service status sets job status 2 with the service code
	        // attached, and its own entry is overwritten with that job status so the entry and the
	        // job agree.
	        if ( ecuComJobResult.getJobStatusCode() != 0 ) {
	          setJobStatusCodeAndStatus(
	              2,
	              basicSettingStart.getServiceStatusCode());
	          ecuComJobResult.setJobStatusCode(this.getJobStatusCode());
	        }

	        ecuComJobResult.setJobResult(dataSet);
	        // Results are keyed by variant name, so two results with the same name leave only the
	        // last one in the map.
	        ecuComJobResults.put(selectedVariant, ecuComJobResult);
	      }

	      setEcuComJobResults(ecuComJobResults);
	    }

	    // The routine counts as started only if every variant answered without error;
	    // inGroupNumber then records the channel, and setTesterPresent asks executeSync to install
	    // the channel-specific tester-present message.
	    if ( isAllJobStatusOkay() ) {
	      this.routineStarted = true;
	      this.inGroupNumber = groupNumber;
	      this.setTesterPresent = true;
	    }
	  }

	  /**
	   * Modus Read in SG-Grundeinstellung durchführen. Das Testerpresenthandling
	   * wird f&uuml;r die gew&auml;hlte Gruppennummer angepasst.
	   *
	   * @param groupNumber
	   */
	  private void readBasicSettingModeRead( final int groupNumber ) {
	    // Acts only when the caller names a different channel than the running one; reading the
	    // same channel again changes nothing before the check runs.
	    if ( this.getJobStatusCode() == 0 &&
	         this.inGroupNumber != groupNumber ) {
	      this.inGroupNumber = groupNumber;

				switch ( getLogicalLink().getLogicalLinkProtocol() ) {
					case 3 :
					case 4 :
					{
						LOG.info("TesterPresent-ComParams aendern");
						// The message takes the new channel as its fourth byte; for example,
						// channel 17 gives 31 BA 00 11 in hex. The cast keeps only the low byte,
						// and the time is set to 180000.
						byte[] pdu = new byte[] { (byte)0x31,
																			(byte)0xBA,
																			(byte)0x00,
																			(byte)this.inGroupNumber };
						ComParams comParams = getLogicalLink().getComParams();
						comParams.setBytefieldComParamX("CP_TesterPresentMessage", pdu);
						comParams.setUint32ComParamX("CP_TesterPresentTime", 180000L);
					}
					break;
					default:
					break;
				}
	    }
	  }

	  /**
	   * Modus Switch in SG-Grundeinstellung durchführen.
	   *
	   * @param groupNumber
	   */
	  private void readBasicSettingModeSwitch( final int groupNumber ) {
	    // es darf nicht zwischen den Kanälen gewechselt werden!
	    if ( this.inGroupNumber != groupNumber ) {
	      // A switch to another channel than the started one fails with status 5 and sends
	      // nothing; executeSync then skips the check, and its error path stops the routine.
	      this.setJobStatusCodeAndStatus(5);
	      return;
	    }

	    // Unlike start, only the job status code is tested here, not every variant status; a
	    // variant error sets job status 1 with the service code.
	    if ( this.getJobStatusCode() == 0 ) {
	      BasicSettingsNext basicSettingNext;
	      try {
	        basicSettingNext = (BasicSettingsNext) getLogicalLink()
	            .createEcuComService("BasicSettingsNext");

	      } catch ( EcuComException e ) {
	        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
	        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
	        setJobStatusCode(3);
	        setJobStatus();
	        return;
	      }

	      basicSettingNext.executeSync(groupNumber);

	      HashMap<String, EcuComJobResult<DataBasicSetting>> ecuComJobResults = new HashMap<String, EcuComJobResult<DataBasicSetting>>();
	      setEcuComJobResultVariantNames(basicSettingNext
	          .getEcuComServiceResultVariantNames());

	      for ( int i = 0; i < getEcuComJobResultCount(); i++ ) {
	        EcuComJobResult<DataBasicSetting> ecuComJobResult = new EcuComJobResult<DataBasicSetting>();
	        DataBasicSetting dataSet = new DataBasicSetting();

	        basicSettingNext.selectEcuComServiceResultByIndex(i);
	        String selectedVariant = basicSettingNext
	            .getSelectedVariantName();
	        ecuComJobResult.setVariantName(selectedVariant);
	        ecuComJobResult.setJobStatusCode(basicSettingNext
	            .getServiceStatusCode());

	        if ( ecuComJobResult.getJobStatusCode() != 0 ) {
	          setJobStatusCodeAndStatus(
	              1,
	              basicSettingNext.getServiceStatusCode());
	          ecuComJobResult.setJobStatusCode(this.getJobStatusCode());
	        }

	        ecuComJobResult.setJobResult(dataSet);
	        ecuComJobResults.put(selectedVariant, ecuComJobResult);
	      }

	      setEcuComJobResults(ecuComJobResults);
	    }
	  }

	  /**
	   * Modus Stop in SG-Grundeinstellung durchführen.
	   *
	   * @param groupNumber
	   */
	  private void readBasicSettingModeStop( final int groupNumber, final boolean storeResults ) {
	    // Does nothing when no routine is running, so repeated stops, or the error path after a
	    // failed start, send no Stop request.
	    if ( this.routineStarted ) {
				switch ( getLogicalLink().getLogicalLinkProtocol() ) {
					case 3 :
					case 4 :
					{
						ComParams comParams = getLogicalLink().getComParams();
						// Puts back the values saved in the constructor before the Stop request,
						// so later calls run with the original tester-present settings.
						comParams.setBytefieldComParamX("CP_TesterPresentMessage", defaultTPMsg);
						comParams.setUint32ComParamX("CP_TesterPresentTime", defaultTPTime);
						LOG.info("Default TesterPresent-ComParams wiederherstellen");
						LOG.info( "CP_TesterPresentTime = <" + defaultTPTime + ">" );
						LOG.info( "CP_TesterPresentMessage = <" + FrameworkUtils.getBytesAsHexdump(defaultTPMsg) + ">" );
					}
					break;
					default:
					break;
				}

	      BasicSettingsStop basicSettingStop;
	      try {
	        basicSettingStop = (BasicSettingsStop) getLogicalLink()
	            .createEcuComService("BasicSettingsStop");

	      } catch ( EcuComException e ) {
	        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
	        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
					// Returning here happens before routineStarted is cleared, so the routine
					// still counts as started.
					setJobStatusCodeAndStatus(3);
	        return;
	      }

	      basicSettingStop.executeSync(groupNumber);

	      // storeResults is false when stop runs as cleanup, for a new start or on the error path,
	      // so the results of that step are not replaced by those of the Stop.
	      if ( storeResults ) {
	          HashMap<String, EcuComJobResult<DataBasicSetting>> ecuComJobResults = new HashMap<String, EcuComJobResult<DataBasicSetting>>();
	          setEcuComJobResultVariantNames( basicSettingStop
	              .getEcuComServiceResultVariantNames() );

	          for ( int i = 0; i < getEcuComJobResultCount(); i++ ) {
	            EcuComJobResult<DataBasicSetting> ecuComJobResult = new EcuComJobResult<DataBasicSetting>();
	            DataBasicSetting dataSet = new DataBasicSetting();

	            basicSettingStop.selectEcuComServiceResultByIndex(i);
	            String selectedVariant = basicSettingStop
	                .getSelectedVariantName();
	            ecuComJobResult.setVariantName(selectedVariant);
	            ecuComJobResult.setJobStatusCode(basicSettingStop
	                .getServiceStatusCode());

	            // A successful stop sets state 5 and routine state -1 for that variant; an error
	            // sets job status 5 with the service code.
	            if ( ecuComJobResult.getJobStatusCode() == 0 ) {
	              dataSet.setState(5);
	              dataSet
	                  .setRoutineState(-1);
	            } else {
	              setJobStatusCodeAndStatus(
	                  5,
	                  basicSettingStop.getServiceStatusCode());
	              ecuComJobResult.setJobStatusCode(this.getJobStatusCode());
	            }

	            ecuComJobResult.setJobResult(dataSet);
	            ecuComJobResults.put(selectedVariant, ecuComJobResult);
	          }

	          setEcuComJobResults(ecuComJobResults);
	      }

	      // Cleared once the Stop request has been sent, whether or not it succeeded.
	      this.routineStarted = false;
	    }
	  }

	  /**
	   * Resultat eines gestarteten Jobs pr&uuml;fen.
	   *
	   * @param groupNumber
	   */
	  private void readBasicSettingModeCheck( final int basicSettingType, final int groupNumber ) {
	    // The check runs only when the job code and all variant statuses are clean, so a failed
	    // start, switch or read keeps its own results.
	    if ( getJobStatusCode() == 0 && isAllJobStatusOkay() ) {
	      BasicSettingsCheck basicSettingCheck;
	      try {
	        basicSettingCheck = (BasicSettingsCheck) getLogicalLink().createEcuComService("BasicSettingsCheck");

	      } catch ( EcuComException e ) {
	        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
	        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
	        setJobStatusCode(3);
	        setJobStatus();
	        return;
	      }

	      basicSettingCheck.executeSync(groupNumber);

	      HashMap<String, EcuComJobResult<DataBasicSetting>> ecuComJobResults = new HashMap<String, EcuComJobResult<DataBasicSetting>>();
	      setEcuComJobResultVariantNames(basicSettingCheck.getEcuComServiceResultVariantNames());

	      for ( int i = 0; i < this.getEcuComJobResultCount(); i++ ) {
	        EcuComJobResult<DataBasicSetting> ecuComJobResult = new EcuComJobResult<DataBasicSetting>();
	        DataBasicSetting dataSet = new DataBasicSetting();

	        basicSettingCheck.selectEcuComServiceResultByIndex(i);
	        String selectedVariant = basicSettingCheck.getSelectedVariantName();
	        ecuComJobResult.setVariantName(selectedVariant);
	        ecuComJobResult.setJobStatusCode(basicSettingCheck.getServiceStatusCode());

	        if ( ecuComJobResult.getJobStatusCode() == 0 ) {
	          if ( basicSettingCheck.isExistsMeasurementValue() ) {
	        		List<IMeasurementValue> dataMeasurementValues = new ArrayList<>();
	            // Each block of a type 3 buffer starts with a length byte that counts itself, and
	            // each block is decoded as one value. Example: bytes 04 a b c 03 d e FF. At pos 0
	            // the length is 4 and 4<8, so a b c is decoded. At pos 4 the length is 3 and 7<8,
	            // so d e is decoded. At pos 7 the byte is FF and the loop ends.
	            if ( basicSettingType == BasicSettingType.USE_BASIC_SETTING_3 ) {
	            	byte[] myMeasurementValueBuffer = basicSettingCheck.getValueBuffer();
	            	List<IMeasurementValue> myMeasurementValueList = null;
	            	// Puffer aus Bloecken: Laengenbyte, gefolgt von den Messwertdaten
	            	int pos = 0;
	            	int scalingOffset = FrameworkUtils.unsignedByteToInt( myMeasurementValueBuffer[pos] );
	            	// The walk ends on a length byte of 0xFF or 0x00, the zero case also
	            	// preventing an endless loop, or when the block would reach the buffer end;
	            	// that bound keeps the next read at pos inside the buffer.
	            	while ( scalingOffset != 0xFF && scalingOffset != 0x00 && (scalingOffset+pos) < myMeasurementValueBuffer.length ) {
	            		byte[] valueBuffer = FrameworkUtils.datacopy(myMeasurementValueBuffer, pos+1, scalingOffset-1);
		            	int valueCount = 1;
		            	MeasurementValues measurementValues = new MeasurementValues();
		            	myMeasurementValueList = measurementValues.computeMeasurementValues(3, valueCount, valueBuffer);
	            		for ( int n=0; n<myMeasurementValueList.size(); n++ ) {
	            			dataMeasurementValues.add( myMeasurementValueList.get(n) );
	            		}
		    	        pos += scalingOffset;
		    	        scalingOffset = FrameworkUtils.unsignedByteToInt( myMeasurementValueBuffer[pos] );
	            	}
	            } else {
		        	// Other types pass the whole buffer and the ECU-reported value count to a
		        	// single decode.
		        	MeasurementValues measurementValues = new MeasurementValues();
		            dataMeasurementValues = measurementValues.computeMeasurementValues(3, basicSettingCheck.getValueCount(), basicSettingCheck.getValueBuffer());
	            }
	            dataSet.setMeasurementValueList(dataMeasurementValues);
	          }

	          // The routine state is stored raw and then mapped: 4 logs ECU_ABORT and marks only
	          // this variant with 71, leaving the job status alone; 6, 7 and 16 set states 4, 2
	          // and 3; any other value sets job status 70.
	          int routineState = basicSettingCheck.getRoutineState();
	          dataSet.setRoutineState(routineState);
	          switch ( routineState ) {
	            case 4 :
	            {
	              LOG.error("ECU_ABORT erkannt");
	              ecuComJobResult.setJobStatusCode(71);
	            }
	            break;

	            case 6 :
	            {
	              dataSet.setState(4);
	            }
	            break;

	            case 7 :
	            {
	              dataSet.setState(2);
	            }
	            break;

	            case 16 :
	            {
	              dataSet.setState(3);
	            }
	            break;

	            default:
	            {
	              this.setJobStatusCodeAndStatus(70);
	              ecuComJobResult.setJobStatusCode(this.getJobStatusCode());
	            }
	          }
	        } else {
	          // A non-zero service status sets job status 4 with the service code and copies it
	          // into the entry; no measurement values or routine state are recorded.
	          this.setJobStatusCodeAndStatus(4,
																				 basicSettingCheck.getServiceStatusCode());
	          ecuComJobResult.setJobStatusCode(this.getJobStatusCode());
	        }

	        ecuComJobResult.setJobResult(dataSet);
	        ecuComJobResults.put(selectedVariant, ecuComJobResult);
	      }

	      setEcuComJobResults(ecuComJobResults);
	    }
	  }

	  /**
	   * Methode um den Job mit den 4 Auspr&auml;gungen Start, Read, Switch und
	   * Stop auszuf&uuml;hren.
	   *
	   * @param basicSettingType
	   *            Must be {@link BasicSettingType#USE_BASIC_SETTING_2} or
	   *            {@link BasicSettingType#USE_BASIC_SETTING_3}.
	   *
	   * @param channelNumber
	   * Identifikation der Grundeinstellung, muss zwischen 1 und 254 liegen.
	   *
	   *  @param modus
	   *            Grundeinstellungsmodus, muss eines von folgenden mitgelieferten
	   *            Moden sein:
	   *            <ul>
	   *            <li>2 (START)</li>
	   *            <li>3 (READ)</li>
	   *            <li>4 (SWITCH)</li>
	   *            <li>5 (STOP)</li>
	   *            </ul>
	   */
	  public void executeSync(final int basicSettingType, final int channelNumber, final int modus) {
			// Each call starts from a zero status and cleared results; setTesterPresent is reset
			// so that a flag from an earlier start is not acted on again.
			this.setTesterPresent = false;
			setJobStatusCode(0);
			cleanUpJob();

			// A channel outside 1..254 fails with status 5 before any state change or request; the
			// range also makes the channel fit the single byte of the tester-present message.
			if ( channelNumber < 1 || channelNumber > 254 ) {
			  LOG.error("Illegales Argument f\u00fcr Channel: " + channelNumber);
			  setJobStatusCodeAndStatus(5);
			  return;
			}

			// Read and switch need a running routine, otherwise status 6 is set and nothing is
			// sent; this early return and the others skip selecting result 0.
			if ( !routineStarted && ( modus == 3 || modus == 4 ) ) {
			  LOG.error("Illegaler Modus! Job muss erst gestartet  werden (=Modus 2), bevor er in Modus " + modus + " ausgef\u00fchrt werden kann.");
	      setJobStatusCodeAndStatus(6);
	      return;
			}

			switch ( modus ) {
	    	case 2:
	      {
	    		// A start while a routine runs first stops it without storing results; that Stop
	    		// is sent with the new channel number.
	    		if ( this.routineStarted ) {
	    			this.readBasicSettingModeStop(channelNumber,false);
	    		}
	    		// Tester-present handling is turned off for the start on protocols 3 and 4 and
	    		// turned back on near the end of this call, also when the start failed.
	    		switch ( getLogicalLink().getLogicalLinkProtocol() ) {
	    			case 3 :
	    			case 4 :
	    			{
	    				LOG.info("Disable TesterPresent-Handling");
	    				getLogicalLink().getComParams().setStringComParamX("CP_TesterPresentHandling", "Disabled");
	    			}
						break;
						default:
						break;
					}
					// The start is followed at once by a check, so the first results already carry
					// the routine state and measurement values.
					readBasicSettingModeStart(channelNumber);
					readBasicSettingModeCheck(basicSettingType, channelNumber);
	    	}
	      break;

	    	case 3 :
	      {
	    		readBasicSettingModeRead(channelNumber);
	    		readBasicSettingModeCheck(basicSettingType, channelNumber);
	      }
	      break;

	    	case 4 :
	      {
	    		readBasicSettingModeSwitch(channelNumber);
	    		readBasicSettingModeCheck(basicSettingType, channelNumber);
	      }
	      break;

	    	case 5 :
	      {
	    		// Stop stores its results; with no routine running, mode 5 sends nothing and
	    		// leaves status 0.
	    		if ( this.routineStarted ) {
	    			this.readBasicSettingModeStop(channelNumber,true);
	    		}
	      }
	      break;

	      default:
	      {
	        LOG.error("Illegales Argument f\u00fcr Mode: " + modus);
	        this.setJobStatusCodeAndStatus(6);
	        return;
	      }
	    }// END ... switch ( modus )

	    // Any error in this call sends a Stop without storing, so the error results stay visible;
	    // with no running routine the stop does nothing.
	    if ( getJobStatusCode() != 0 || !isAllJobStatusOkay() ) {
	    	LOG.error("Fehler erkannt --> STOP wird ausgel\u00f6st!");
	      this.readBasicSettingModeStop(channelNumber,false);
	    } else if ( setTesterPresent ) {
	      // Reached only when a start succeeded in both its start and its check; installs the same
	      // message and time that read installs when the channel changes.
	      this.setTesterPresent = false;
	  		switch ( getLogicalLink().getLogicalLinkProtocol() ) {
	  			case 3 :
	  			case 4 :
	  			{
	  				LOG.info("TesterPresent-ComParams aendern");
	  				byte[] pdu = new byte[] { (byte)0x31,
	  																	(byte)0xBA,
	  																	(byte)0x00,
	  																	(byte)this.inGroupNumber };
	  				ComParams comParams = getLogicalLink().getComParams();
	  				comParams.setBytefieldComParamX("CP_TesterPresentMessage", pdu);
	  				comParams.setUint32ComParamX("CP_TesterPresentTime", 180000L);
	  			}
					break;
					default:
					break;
				}
	    }

	    // Re-enables tester-present handling after any start, failed or not, to pair with the
	    // disable above.
	    if ( modus == 2 ) {
	  		switch ( getLogicalLink().getLogicalLinkProtocol() ) {
	  			case 3 :
	  			case 4 :
	  			{
	  				LOG.info("Enable TesterPresent-Handling");
	  				getLogicalLink().getComParams().setStringComParamX("CP_TesterPresentHandling", "Enabled");
	  			}
					break;
					default:
					break;
				}
	    }

	    // Makes the first variant the current result for the getters below.
	    selectEcuComJobResultByIndex(0);
	  }

	  /**
	   * Channel of the running or last started routine, -1 before the first start.
	   */
	  public int getBasicSettingsGroupNumber() {
	    return this.inGroupNumber;
	  }

	  /**
	   * False when no result is selected; otherwise it tells whether the selected variant's value
	   * list has entries.
	   */
	  public boolean isMeasurementValuesAvailable() {
	    final EcuComJobResult<DataBasicSetting> jobResult = getSelectedJobResult();
	    if ( jobResult == null ) {
	      return false;
	    }
	    DataBasicSetting dataSet = jobResult.getJobResult();
	    return dataSet.getMeasurementValueList().size() > 0;
	  }

	  /**
	   * Falls back to -1 without a selected result, the same value a successful stop stores.
	   */
	  public int getRoutineState() {
	    final EcuComJobResult<DataBasicSetting> jobResult = getSelectedJobResult();
	    if ( jobResult != null ) {
	      final DataBasicSetting dataSet = jobResult.getJobResult();
	      return dataSet.getRoutineState();
	    }

	    return -1;
	  }

	  /**
	   * Falls back to 1 without a selected result.
	   */
	  public int getState() {
	    final EcuComJobResult<DataBasicSetting> jobResult = getSelectedJobResult();
	    if ( jobResult != null ) {
	      final DataBasicSetting dataSet = jobResult.getJobResult();
	      return dataSet.getState();
	    }

	    return 1;
	  }

	  /**
	   * Number of measurement values of the selected variant, 0 without a selection.
	   */
	  public int getResultSets() {
	    final EcuComJobResult<DataBasicSetting> jobResult = getSelectedJobResult();
	    if ( jobResult != null ) {
	      final DataBasicSetting dataSet = jobResult.getJobResult();
	      return dataSet.getMeasurementValueList().size();
	    }

	    return 0;
	  }

	  /**
	   * The index goes straight to the list, so an index out of range throws from the list;
	   * without a selected result this method throws IndexOutOfBoundsException itself.
	   */
	  public IMeasurementValue getMeasurementValue(int index) {
	    final EcuComJobResult<DataBasicSetting> jobResult = getSelectedJobResult();
	    if ( jobResult != null ) {
	      final DataBasicSetting dataSet = jobResult.getJobResult();
	      return dataSet.getMeasurementValueList().get(index);
	    }

	    throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	  }

	  /**
	   * Without a selected result, returns a new empty list, so callers never get null from this
	   * branch.
	   */
	  public List<IMeasurementValue> getMeasurementValueList() {
	    final EcuComJobResult<DataBasicSetting> jobResult = getSelectedJobResult();
	    if ( jobResult != null ) {
	      final DataBasicSetting dataSet = jobResult.getJobResult();
	      return dataSet.getMeasurementValueList();
	    }

	    return new ArrayList<>(); // Liste mit Groesse 0
	  }
	}
