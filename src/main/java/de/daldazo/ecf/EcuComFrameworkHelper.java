package de.daldazo.ecf;

import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.INITIALIZED;
import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.PROJECT_OPENED;
import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.VEHICLE_OPENED;
import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.LOGICALLY_CONNECTED;

import de.daldazo.ecf.server.EcuComMcdServerType;
import de.daldazo.ecf.utils.LogicalLinkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides helper functions for EcuComFramework. All functions are static.
 */
public final class EcuComFrameworkHelper {

	/**
	 * <p>
	 * Logger
	 * </p>
	 */
	private static final Log LOG = LogFactory.getLog(EcuComFrameworkHelper.class);
	
	/**
	 * System property for defining the kind of server (i.e. PRODIS, VWMCD).
	 */
	public final static String ECF_D_SERVER = "ECF_D_SERVER";
	
	/**
	 * <p>
	 * Only static functions are used in this class.
	 * </p>
	 * @throws InstantiationException
	 */
	private EcuComFrameworkHelper() throws InstantiationException {
		// Also stops creation by reflection, since the constructor always throws.
		throw new InstantiationException("Class cannot be instantiated.");
	}

	/**
	 * <p>Compares the TAIL of each entry in the list with the given protocol</p>
	 * @param logicalLinkNames LinkList
	 * @param protocol Protocol-String
	 * @return true: Protocol found
	 */
	protected static boolean protocolInLinkList(final List<String> logicalLinkNames, final String protocol) {

		for (int t=0; t<logicalLinkNames.size(); t++) {
			// Suffix match: a link named linkName_protocol matches its protocol, and so does any
			// name that merely ends with the same text.
			if (logicalLinkNames.get(t).endsWith(protocol)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>Compares the TAIL of each entry in the list with the given protocol</p>
	 * @param protocolOrder possible protocolsList 
	 * @param protocol Protocol-String
	 * @return true: Protocol found 
	 */
	protected static boolean protocolInProtocolOrderList(final String[] protocolOrder, final String protocol) {

		for (int t=0; t < protocolOrder.length; t++) {
			if (protocolOrder[t].endsWith(protocol)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>Searches KWP1281KLINE and KWP2000KLINE inside the protocol-list; if both are found
	 * they are replaced by a single KWPCOMBIKLINE</p>
	 * @param protOrder
	 * @return protOrder
	 */
	protected static String[] replaceKLINEInProtList(final String[] protOrder) {

		int indexKWP1281 = -1;
		int indexKWP2000 = -1;

		/*
		 * Search for both proctols and get its position
		 */
		for (int t=0; t<protOrder.length; t++) {
			if (protOrder[t].equals("KWP1281KLINE")) {
				indexKWP1281 = t;
			}
			else if (protOrder[t].equals("KWP2000KLINE")) {
				indexKWP2000 = t;
			}
		}

		/*
		 * Check if both protocols are in the list
		 */
		if ((indexKWP1281 != -1) && (indexKWP2000 != -1)) {
			/*
			 *  The positions can be overwritten, one shorter array must be created
			 */
			final String[] newProtOrder = new String[protOrder.length-1];
			/*
			 * Index for new array
			 */
			int i = 0;
			boolean combiDone = false;
			// Both KLINE entries are dropped and one KWPCOMBIKLINE takes the slot of whichever
			// comes first, so the other entries keep their order. Example: {UDS, KWP2000KLINE, X,
			// KWP1281KLINE} becomes {UDS, KWPCOMBIKLINE, X}. If a name occurs twice, only its last
			// index is replaced and the earlier copy is kept, so the new array of length-1 is
			// still filled exactly.
			for (int t=0; t<protOrder.length; t++) {
				if ((t == indexKWP1281) || (t == indexKWP2000)) {
					if (combiDone == false) {
						LOG.info("KLINE-COMBI-Replacement!");
						/*
						 * Do replacement ONLY ONCE!
						 */
						newProtOrder[i] = "KWPCOMBIKLINE";
						i++;
						combiDone = true;
					}
					continue;
				}
				else { 
					newProtOrder[i] = protOrder[t];
					i++;
				}
			}
			return newProtOrder;
		}
		else {
			LOG.info("No COMBI-Replacement");
			// The same array instance is returned, not a copy, when fewer than two KLINE protocols
			// are present.
			return protOrder;
		}
	}

	/**
	 * <p>Searches for the protocol inside the RuleList and returns the RuleSettings
	 * for the protocol.</p>
	 * @param ruleList The protocol-specific ruleSet.
	 * @param protocol Protocol-String.
	 * @return Protocol specific rules. <ul>
	 * <li>NULL-Pointer: No rule found for the protocol</li>
	 * <li>RuleSettings: rules found for the protocol</li>
	 * </ul>
	 */
	protected static IRuleSettings getProtocolspecificRule(final List<IProtocolRule> ruleList, final String protocol) {
		LOG.info("Searching Rule for protocol <" + protocol + ">");
		for (IProtocolRule pr: ruleList) {
			// The first rule in list order whose protocol matches exactly wins; later rules for
			// the same protocol are ignored.
			if (pr.getProtocol().equals(protocol)) {
				return pr.getRuleSettings();
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Get logicalLinkName (linkName+"_"+protocol) and ProtocolRuleList for the link.
	 * Search the the ProtocolRuleList for the protocol (LL,PDX) and waits (before open)
	 * if requested for this protocol.
	 * </p>
	 * @param logicalLinkName
	 * @param protocolRuleList
	 */
	protected static void waitBeforeOpen(final String logicalLinkName,
			final List<IProtocolRule> protocolRuleList) {
		if (protocolRuleList != null) {
			LOG.info("   Ecu <" + logicalLinkName + "> has Protocol-Rules");
			IRuleSettings rs = getProtocolspecificRule(protocolRuleList, LogicalLinkUtils.getProtocolFromLL(logicalLinkName));
			if (rs == null) {
				/*
				 * No rule for protocol found
				 */
				return;
			}
			if (rs.getSetupIdletime() != 0) {
				try {
					// The idle time is passed to Thread.sleep as milliseconds. An interrupt ends
					// the wait early and is only logged, so the caller goes on as if the wait had
					// finished.
					Thread.sleep(rs.getSetupIdletime());
				} catch (InterruptedException e) {
					LOG.error(e);
				}
			}
		}
	}

	/**
	 * <p>
	 * Get logicalLinkName (linkName+"_"+protocol) and ProtocolRuleList for the link.
	 * Searches in the list for the protocol of the ECU and waits after error if requested 
	 * for this protocol. 
	 * </p>
	 * @param logicalLinkName
	 * @param protocolRuleList
	 */
	protected static void waitAfterError(final String logicalLinkName,
			final List<IProtocolRule> protocolRuleList) {
		if (protocolRuleList != null) {
			LOG.info("   Ecu <" + logicalLinkName + "> has Protocol-Rules");
			IRuleSettings rs = getProtocolspecificRule(protocolRuleList, LogicalLinkUtils.getProtocolFromLL(logicalLinkName));
			if (rs == null) {
				/*
				 * No rule for protocol found
				 */
				return;
			}
			if (rs.getShutdownIdletimeOnError() != 0) {
				try {
					LOG.info("      Waiting for " + rs.getShutdownIdletimeOnError() + " ms after error");
					// Same handling as the wait before open: an interrupt is logged and the caller
					// continues.
					Thread.sleep(rs.getShutdownIdletimeOnError());
				} catch (InterruptedException e) {
					LOG.error(e);
				}
			}
		}
	}

	/**
	 * <p>
	 * Get logicalLinkName (linkName+"_"+protocol) and ProtocolRuleList for the link.
	 * Searches in the list for the protocol of the ECU and get the number of reopens.
	 * </p>
	 * @param logicalLinkName
	 * @param protocolRuleList
	 */
	protected static int getRetryCount(final String logicalLinkName,
			final List<IProtocolRule> protocolRuleList) {
		
		LOG.info("Getting Retry-Counter");
		
		if (protocolRuleList != null) {
			LOG.info("   Ecu <" + logicalLinkName + "> has Protocol-Rules");
			IRuleSettings rs = getProtocolspecificRule(protocolRuleList, LogicalLinkUtils.getProtocolFromLL(logicalLinkName));
			if (rs != null) {
				LOG.info("      Retrycounter = " + rs.getConnectionRetries());
				// The configured value is returned unchanged.
				return rs.getConnectionRetries();
			}
		}
		else {
			LOG.info("   Ecu <" + logicalLinkName + "> has NO Protocol-Rules");
		}
		// Reached both when there are no rules and when no rule matches the protocol; only the
		// first case is logged.
		return 0;
	}
	
	/**
	 * <p>Decodes the current internal state of the EcuComFramework to a reasonable String.</p>
	 * @param ecuComFrameworkState The current state of the EcuComFramework.<br/>
	 * See class <i>{@link EcuComFrameworkStates}</i> for more information.
	 * @return The result of the decoding.<br/>
	 * See class <i>{@link EcuComFrameworkStates}</i> for more information.
	 */
	protected static final String decodeEcuComFrameworkStates(final int ecuComFrameworkState) {
		
		String returnString = null;
		// The cases 1 to 4 must stay in step with decodeEcuComFrameworkStatesMatchingError. An
		// unknown value, e.g. 10, yields "*** UNKNOWN <class name> ***: 0xA".
		switch (ecuComFrameworkState) {
		case INITIALIZED:
			returnString = "INITIALIZED";
			break;
		case PROJECT_OPENED:
			returnString =  "PROJECT_OPENED";
			break;
		case VEHICLE_OPENED:
			returnString = "VEHICLE_OPENED";
			break;
		case LOGICALLY_CONNECTED:
			returnString = "LOGICALLY_CONNECTED";
			break;
		default:
			returnString = "*** UNKNOWN " + EcuComFrameworkStates.class.getName() + " ***: 0x" + Integer.toHexString(ecuComFrameworkState).toUpperCase();
			break;
		}
		return returnString;
	}
	
	/**
	 * <p>
	 * Translates the internal state of the EcuComFramework into an ErrorCode.
	 * The result is used as error code of the thrown program violation exception.
	 * </p> 
	 * @param ecuComFrameworkState The current state of the EcuComFramework.<br/>
	 * See class <i>{@link EcuComFrameworkStates}</i> for more information.
	 * @return The matching error code.
	 */
	private static final int decodeEcuComFrameworkStatesMatchingError(final int ecuComFrameworkState) {
		int returnError;
		switch (ecuComFrameworkState) {
		case INITIALIZED:
			returnError = 1002;
			break;
		case PROJECT_OPENED:
			returnError = 1003;
			break;
		case VEHICLE_OPENED:
			returnError = 1004;
			break;
		case LOGICALLY_CONNECTED:
			returnError = 1005;
			break;
		default:
			returnError = 1017;
			break;
		}
		return returnError;
	}

	
	/**
	 * <p>Checks, whether the EcuComFramework is in an allowed state.<br/>
	 * EcuComFramework is a State Machine which means that some functions and operations are only
	 * allowed if the EcuComFramework is in a certain or predefined state. If the current state is
	 * not allowed, the calling location is logged and an exception is thrown.</p>
	 * @param currentState The current state of the EcuComFramework as given in this class.
	 * @param allowedStates All allowed or legal states of the EcuComFramework for the function or operation.
	 */
	protected static void checkEcuComFrameworkInAllowedState(final Integer currentState, final Integer[] allowedStates) {
		//Converts Array to a list
		final List<Integer> allowed = Arrays.asList(allowedStates); 
		// contains compares by equals, so boxed states match by value and not by identity.
		if (allowed.contains(currentState)) {
			//check passed, nothing to do here
		} else {
			String location = "UnknownClass.UnknownMethod";
            // Index 0 is getStackTrace itself and index 1 is this check method, so index 2 is the
            // method that asked for the check.
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            if (trace.length > 2) {
                location = trace[2].getClassName() + "." + trace[2].getMethodName();
            }
			
			// currentState is unboxed when the message is built, so it must not be null once the
			// check fails.
			LOG.error("Ausfuehrung von <" + location + "> im Systemzustand <" + 
					decodeEcuComFrameworkStates(currentState) + "> nicht moeglich.");
	
			throw new EcuComProgramViolationException("Ausfuehrung im Systemzustand " + 
					decodeEcuComFrameworkStates(currentState) + " nicht moeglich.", 
					decodeEcuComFrameworkStatesMatchingError(currentState));
		}
	}
	
	/**
	 * <p>Checks, whether the EcuComFramework is in a not-allowed state.</p>
	 * @param currentState The current state of the EcuComFramework as given in this class.<br/> 
	 * See class <i>{@link EcuComFrameworkStates}</i> for more information.
	 * 
	 * @param notAllowedStates All <b><u>not-allowed</u></b> states of the EcuComFramework for the 
	 * function or operation.<br/>
	 * See class <i>{@link EcuComFrameworkStates}</i> for more information.
	 */
	protected static void checkEcuComFrameworkNotInNotAllowedState(
			final Integer currentState, final Integer[] notAllowedStates) {

		final List<Integer> notAllowed = Arrays.asList(notAllowedStates); //Converts Array to a list
		
		if (notAllowed.contains(currentState)) {
			//log the calling location and throw a program violation exception
            String location = "UnknownClass.UnknownMethod";
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            if (trace.length > 2) {
                location = trace[2].getClassName() + "." + trace[2].getMethodName();
            }
			LOG.error("Ausfuehrung von <" + location + "> im Systemzustand <" + 
					decodeEcuComFrameworkStates(currentState) + "> nicht moeglich.");
			throw new EcuComProgramViolationException("Ausfuehrung im Systemzustand " + 
					decodeEcuComFrameworkStates(currentState) + " nicht moeglich.", 
					decodeEcuComFrameworkStatesMatchingError(currentState));
		}
	}
    
    /**
     * <p>
     * Logs a little bit information about supported Java-Runtime-Versions
     * </p>
     * @param clazz
     */
    protected static void logJavaVersions(final Class<?> clazz) {
        
    	String javaVersion = System.getProperty("java.version");

		LOG.info("JRE-Version = " + javaVersion);

		InputStream in = clazz.getClassLoader().getResourceAsStream(clazz.getName().replace('.', '/') + ".class");

		try (DataInputStream data = new DataInputStream(in)) {
			int magic = data.readInt();
			if (magic != 0xCAFEBABE) {
				LOG.error("Invalid Java class!");
			} else {
				// A class file starts with the magic number, then minor and then major version as
				// unsigned 16-bit values; readShort is signed, so the mask keeps values above
				// 0x7FFF positive.
				int minor = 0xFFFF & data.readShort();
				int major = 0xFFFF & data.readShort();
				LOG.info("ByteCode-Version = " + major + "." + minor);
				// Major 52 is Java 8; each lower major is one release older, down to 48 for 1.4.
				switch (major) {
				case 48:
					LOG.info("Minimum JRE = 1.4");
					break;
				case 49:
					LOG.info("Minimum JRE = 1.5");
					break;
				case 50:
					LOG.info("Minimum JRE = 1.6");
					break;
				case 51:
					LOG.info("Minimum JRE = 1.7");
					break;
				case 52:
					LOG.info("Minimum JRE = 1.8");
					break;
				default:
					LOG.info("Minimum JRE = ?.?");
				}
			}
		} catch (IOException e) {
			LOG.error("Error detecting ByteCode-Version!");
		}
    }
    
    /**
     * <p>Detects the actual version of the EcuComFramework and gives it back as a
     * string.</p>
     * 
     * @return EcuComFramework version as a string.
     */
    protected static final String getEcuComFrameworkVersion() {
        String result;
        
        try {
            // The NullPointerException covers getPackage returning null; a missing manifest
            // version gives null without an exception.
            result = Package.getPackage("de.daldazo.ecf").getImplementationVersion();
        } catch (final NullPointerException e) {
            result = null;
        }
        
        // Both a real null and the text "null" count as no version and are reported as "0.0.0".
        if (result == null || "null".equals(result)) {
            result = "0.0.0";
        }
        
        return result;
    }
    
    /**
     * <p>
     * Determines which kind of MCD-Server should be used. The MCD-Server kind will be
     * read from the system properties or the environment, via the {@value #ECF_D_SERVER} value.
     * Supported server: 
     * - PRODIS
     * - VWMCD
     * - default is VWMCD
     * <p>
     * @return McdServer type
     */
    protected static final EcuComMcdServerType selectMcdServerType() {
    	
    	EcuComMcdServerType server = EcuComMcdServerType.VWMCD;
    	
    	boolean propFound = false;
    	
    	// The system property is checked before the environment; the environment is read only if
    	// the property is missing or holds neither PRODIS nor VWMCD.
    	String serverProp = System.getProperty(ECF_D_SERVER);
    	if (serverProp != null) {
    		LOG.info("Server-Property = '"+serverProp+"'");
    		if ("PRODIS".equals(serverProp) || 
					"VWMCD".equals(serverProp)) {
				// PRODIS and VWMCD both select the same server type here.
				server = EcuComMcdServerType.VWMCD;
				propFound = true;
			}
		}
    	
    	if (propFound == false) {
    		serverProp = System.getenv(ECF_D_SERVER);
    		if (serverProp != null) {
        		LOG.info("Server-Environment = '"+serverProp+"'");
    			if ("PRODIS".equals(serverProp) || 
    					"VWMCD".equals(serverProp)) {
    				server = EcuComMcdServerType.VWMCD;
    				propFound = true;
    			}
    		}
    	}
    	
    	if (propFound == false) {
    		// Any other value, or none at all, leaves the default VWMCD in place.
    		LOG.warn("No MCD_D_SERVER specified -- using default 'VWMCD'");
    	}
    	
    	return server;
    	
    }

}
