package de.daldazo.ecf.server.vwmcd.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 * Static helper that edits a D-PDU API's d-pduapi.ini so the bus trace is configured. Checked
 * failures are logged and end the method early, so nothing checked reaches the caller and the file
 * is left unchanged.
 */
public final class PduApiTrace {

	private static final Log LOG = LogFactory
			.getLog(PduApiTrace.class);

	/**
	 * Writes the trace configuration and the configured ModuleNameLong into
	 * the d-pduapi.ini file of the given D-PDU API. Missing sections and keys
	 * are added with default values, an existing MonitorModule entry is
	 * replaced by the given ModuleNameLong.
	 * 
	 * @param pduApiName
	 *            name of the D-PDU API
	 * @param moduleLongName
	 *            configured ModuleNameLong
	 */
	public static void updatePduConfig(String pduApiName, String moduleLongName) {
		// Trimmed because the name is matched as a substring against lines of the root description
		// file, and on Windows 7 it is also cut into a folder name.
		pduApiName = pduApiName.trim();

		// Get the operating system we are working on.
		String osVersion = System.getProperty("os.name").trim();

		// Set the path to the d-pduapi.ini file.
		String pduApiIni = "";
		// Only an os.name of exactly "Windows 7" uses the fixed ProgramData path. Every other
		// value, later Windows releases included, finds the path through the registry and the root
		// description file.
		if (!osVersion.equals("Windows 7")) {
			// Get the root description file.
			LOG.debug("Getting d-pduapi.ini file from registry and root description file.");

			String rootFile = "";
			BufferedReader br = null;
			try {
				// -2147483646 = HKEY_LOCAL_MACHINE
				rootFile = WinRegistry.readString(
						-2147483646, "SOFTWARE\\D-PDU API",
						"Root File");
				LOG.info("Root desciption file is " + rootFile);

				// Get line with API version.
				String line = "";
				br = new BufferedReader(new FileReader(rootFile));
				// Only the first line containing the API name is used. If the file ends before a
				// LIBRARY_FILE line follows it, the labelled break leaves both loops and pduApiIni
				// stays empty.
				readLoop: while ((line = br.readLine()) != null) {
					if (line.contains(pduApiName)) {
						// Read down to the library file line.
						do {
							line = br.readLine();
							if (line == null) {
								break readLoop;
							}
						} while (!line.contains("LIBRARY_FILE"));
						// The cuts below expect "file:/", a closing quote and a PDUAPI_SoftingAG
						// folder on the line. Example:
						// LIBRARY_FILE="file:/C:/D/PDUAPI_SoftingAG_1/api.dll" gives
						// "C:/D/PDUAPI_SoftingAG_1/api.dl" (the character before the quote goes
						// too), then "C:/D", then "C:/D/d-pduapi.ini".
						LOG.info("Path to D-PDU-API found: " + line);

						// Cut the header out.
						String extract = line.substring(
								line.indexOf("file:/") + 6, line.length());
						// Cut the trailer out.
						extract = extract.substring(0,
								extract.indexOf("\"") - 1);
						// Cut the file name and the containing D-PDU API folder
						// out.
						extract = extract.substring(0,
								extract.lastIndexOf("PDUAPI_SoftingAG") - 1);
						// Add the name of the config file.
						pduApiIni = extract + "/d-pduapi.ini";

						break;
					}
				}
			} catch (IllegalArgumentException e) {
				// Each catch returns before the ini file is opened, so a failed lookup changes
				// nothing.
				LOG.error("IllegalArgumentException while reading registry key for D-PDU-API.");
				LOG.error("D-PDU-API Config-File NOT updated.");
				return;
			} catch (IllegalAccessException e) {
				LOG.error("IllegalAccessException while reading registry key for D-PDU-API.");
				LOG.error("D-PDU-API Config-File NOT updated.");
				return;
			} catch (InvocationTargetException e) {
				LOG.error("InvocationTargetException while reading registry key for D-PDU-API.");
				LOG.error("D-PDU-API Config-File NOT updated.");
				return;
			} catch (FileNotFoundException e) {
				LOG.error("FileNotFoundException while reading root description file ("
						+ rootFile + ").");
				LOG.error("D-PDU-API Config-File NOT updated.");
				return;
			} catch (IOException e) {
				LOG.error("IOException while reading root description file ("
						+ rootFile + ").");
				LOG.error("D-PDU-API Config-File NOT updated.");
				return;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						LOG.error("IOException while closing root description file ("
								+ rootFile + ").");
					}
				}
			}
		} else {
			// For Windows 7 the path is fixed.
			LOG.debug("Getting d-pduapi.ini file from ProgramData location (C:/ProgramData/Softing/D-PDU API/).");

			// Replace "_" by "." and truncate all before the first "1"
			pduApiName = pduApiName.replace("_", ".");
			// Example: "X_1_2" becomes "X.1.2" and then "1.2", the folder name under ProgramData.
			// The name must contain a "1". Without one, indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException, which is not caught here.
			pduApiName = pduApiName.substring(
					pduApiName.indexOf("1"), pduApiName.length());

			pduApiIni = "C:/ProgramData/Softing/D-PDU API/" + pduApiName
					+ "/d-pduapi.ini";
		}

		// On Windows 7 this logs the converted name, not the one passed in.
		LOG.info("D-PDU-API Config-File (" + pduApiName + ", " + osVersion
				+ "): " + pduApiIni);

		// Initialize section name, key names and values to configure the trace.
		String monitoringSectionName = "Monitoring";
		String pduTracePathKey = "TraceFilePath";
		// Both trace values can be overridden with JVM system properties. The defaults apply only
		// when the property is unset.
		String pduTracePath = System.getProperty("D_PDU_API_TraceFilePath",
				"C:\\log");
		String pduTraceSizeKey = "MaxTraceFileSize";
		String pduTraceSize = System.getProperty("D_PDU_API_MaxTraceFileSize",
				"100000");

		String mParamsSectionName = "01MonitorParameters";
		String filenameKey = "Filename";
		String filename = "bustrace.trc";
		String monitorModuleKey = "MonitorModule";
		String monitorModule = moduleLongName;
		String monitorBusKey = "MonitorBus";
		String monitorBus = "ISO_11898_2_DWCAN";
		String monitorPin1Key = "MonitorPin1";
		String monitorPin1 = "6";
		String monitorPin2Key = "MonitorPin2";
		String monitorPin2 = "14";
		String activateKey = "Activate";
		String activate = "1";

		// Set the new parameters in the .ini file.
		try {
			// The constructor reads the existing file. If that fails, the IOException catch below
			// returns and nothing is stored.
			Wini ini = new Wini(new File(pduApiIni));

			// Search for the specified sections.
			Profile.Section monitoringSection = ini.get(monitoringSectionName);
			Profile.Section mParamsSection = ini.get(mParamsSectionName);

			// Try to create a section for monitoring parameters.
			if (monitoringSection == null) {
				Profile.Section newMonitoringSection = ini
						.add(monitoringSectionName);

				// Add trace path and trace size.
				newMonitoringSection.add(pduTracePathKey, pduTracePath);
				newMonitoringSection.add(pduTraceSizeKey, pduTraceSize);
			}
			// Else get it and try to get all available configured keys.
			else {
				String path;
				String size;
				// Existing trace settings are kept. Only keys that are missing get the defaults.
				path = monitoringSection.get(pduTracePathKey);
				size = monitoringSection.get(pduTraceSizeKey);

				// If no trace parameters were configured yet, set them.
				if (path == null) {
					monitoringSection.add(pduTracePathKey, pduTracePath);
				}
				if (size == null) {
					monitoringSection.add(pduTraceSizeKey, pduTraceSize);
				}
			}

			// Try to create a section for monitor parameters.
			if (mParamsSection == null) {
				Profile.Section newMParamsSection = ini
						.add(mParamsSectionName);

				// Add monitoring parameters.
				newMParamsSection.add(filenameKey, filename);
				newMParamsSection.add(monitorModuleKey, monitorModule);
				newMParamsSection.add(monitorBusKey, monitorBus);
				newMParamsSection.add(monitorPin1Key, monitorPin1);
				newMParamsSection.add(monitorPin2Key, monitorPin2);
				newMParamsSection.add(activateKey, activate);
			}
			// Else get it and try to get all available configured keys.
			else {
				String fname;
				String bus;
				String pin1;
				String pin2;
				String activ;
				// Only MonitorModule is overwritten: put replaces its values. The other keys are
				// added only when absent, so a filename, bus, pins or Activate value already in
				// the file is kept.
				fname = mParamsSection.get(filenameKey);
				bus = mParamsSection.get(monitorBusKey);
				pin1 = mParamsSection.get(monitorPin1Key);
				pin2 = mParamsSection.get(monitorPin2Key);
				activ = mParamsSection.get(activateKey);

				// Section exists already so add the ModuleNameLong to the
				// monitoring parameters.
				mParamsSection.put(monitorModuleKey, monitorModule);

				// If the other keys were not configured yet, initialize them
				// all.
				if (fname == null) {
					mParamsSection.add(filenameKey, filename);
				}
				if (bus == null) {
					mParamsSection.add(monitorBusKey, monitorBus);
				}
				if (pin1 == null) {
					mParamsSection.add(monitorPin1Key, monitorPin1);
				}
				if (pin2 == null) {
					mParamsSection.add(monitorPin2Key, monitorPin2);
				}
				if (activ == null) {
					mParamsSection.add(activateKey, activate);
				}
			}

			// Store the updated settings to the .ini file.
			ini.store(new File(pduApiIni));

			// Add the monitor module to the success message.
			LOG.info("Softing d-pduapi.ini updated (" + monitorModule + ").");
		} catch (InvalidFileFormatException e) {
			LOG.error("InvalidFileFormatException while accessing d-pduapi.ini file ("
					+ pduApiIni + ").");
			LOG.error("D-PDU-API Config-File NOT updated.");
			return;
		} catch (IOException e) {
			LOG.error("IOException while accessing d-pduapi.ini file ("
					+ pduApiIni + ").");
			LOG.error("D-PDU-API Config-File NOT updated.");
			return;
		}
	}
}
