package de.daldazo.ecf.server.vwmcd.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps, per IVPN, the set of FlashContainer IDs already loaded, stored in one text file. Every
 * public call reads the file first, so the file, not the in-memory map, is the state shared
 * between calls and between instances using the same directory.
 */
public class PersistentLoadedFlashData {

	private static final Log LOG = LogFactory.getLog(PersistentLoadedFlashData.class);

	/** Name of the temporary file for storing loaded FlashContainer IDs */
	private static final String FLASH_DATA_LOADED_FILE = "loadedFlashContainer.tmp";
	/** Flash container data syntax */
	private static final char FLASH_CONTAINER_SEPARATOR = ',';
	/** Flash container data syntax */
	private static final char FLASH_CONTAINER_LIST_OPEN = '[';
	/** Flash container data syntax */
	private static final char FLASH_CONTAINER_LIST_CLOSE = ']';

	/** Object for temporary file for persistent storing of loaded FlashContainer IDs. */
	private final File file;
	/** IVPNs with their loaded FlashContainer IDs. */
	private Map<String, Set<String>> content;
	/** True if the last read of an existing file failed. */
	private boolean readFailed;

	/**
	 * Object to keep the identifiers of loaded flash container persistent in a
	 * temporary file.
	 * 
	 * @param directory directory of the temporary file
	 */
	public PersistentLoadedFlashData(String directory) {
		// The file name is fixed, so all instances given the same directory use one file.
		file = new File(directory, FLASH_DATA_LOADED_FILE);
		content = new HashMap<String, Set<String>>();
	}

	/**
	 * Get the system dependent path to the temporary file.
	 * 
	 * @return path to temporary file
	 */
	public String getFileName() {
		return file.getAbsolutePath();
	}

	/**
	 * Add the FlashContainerId with IVPN to file.
	 * 
	 * @param project IVPN for FlashContainerId
	 * @param flashContainer FlashContainerId
	 */
	public void add(String project, String flashContainer) {		
		if ((project != null) && (flashContainer != null)) {
			String pName = project.trim();
			String container = flashContainer.trim();
			
			if (!pName.isEmpty() && !container.isEmpty()) {
				try {
					// Reloads before changing, so entries written by other instances are kept. If
					// an existing file cannot be read, the file is not written.
					readFile();
					
					Set<String> value = content.get(pName);
					if (value == null) {
						// New IVPN with new FlashContainer list
						value = new HashSet<String>(1);
						// Add last loaded FlashContainer
						value.add(flashContainer);
						content.put(pName, value);
					} else {
						// Add only next loaded FlashContainer to previous loaded
						value.add(flashContainer);
					}
					
					writeFile();
				} catch (IOException e) {
					LOG.error("FlashContainer identifer could not be stored persistent.");
				}
			} else {
				LOG.error("Project or FlashContainer is empty!");
			}
		} else {
			LOG.error("Project or FlashContainer is null!");
		}
	}

	/**
	 * Add the FlashContainerId list with IVPN to file.
	 * 
	 * @param project IVPN for FlashContainerId
	 * @param flashContainer List of FlashContainerId
	 */
	public void add(String project, List<String> flashContainer) {
		if ((project != null) && (flashContainer != null)) {
			String pName = project.trim();
			
			// Entries are trimmed, and null or blank ones are dropped. If none remain, the file is
			// still rewritten from what was just read.
			if (!pName.isEmpty() && !flashContainer.isEmpty()) {
				Set<String> container = new HashSet<String>();
				
				// Clear flash container list from invalid data
				for (String fc : flashContainer) {
					if (fc != null) {
						String s = fc.trim();
						
						if (!s.isEmpty()) {
							container.add(s);
						}
					}
				}
				
				try {				
					readFile();
					
					Set<String> value = content.get(pName);
					if (!container.isEmpty()) {
						// The cleaned set itself becomes the stored value for a new IVPN.
						if (value == null) {
							// New IVPN with new FlashContainer list
							content.put(pName, container);
						} else {
							// Add new FlashContainer list to previous loaded
							value.addAll(container);
						}
					} else {
						LOG.error("FlashContainer in list are all empty!");
					}
					
					writeFile();
				} catch (IOException e) {
					LOG.error("FlashContainer identifier list could not be stored persistent.");
				}
			} else {
				LOG.error("Project or FlashContainer list is empty!");
			}
		} else {
			LOG.error("Project or FlashContainer list is null!");
		}
	}

	/**
	 * Remove the list of FlashContainer identifier for IVPN. If no
	 * FlashContainer ID is left for IVPN, remove IVPN.
	 * 
	 * @param project IVPN for action
	 * @param flashContainerSet set of FlashContainer identifier to remove
	 */
	public void remove(String project, Set<String> flashContainerSet) {
		if (project != null) {
			String pName = project.trim();
			
			if (!pName.isEmpty() && (flashContainerSet != null) && !flashContainerSet.isEmpty()) {	
				try {			
					readFile();
					Set<String> value = content.get(pName);
					
					if (value != null) {
						// Remove container
						for (String flashContainer : flashContainerSet) {
							// IDs are trimmed before removal to match the trimmed IDs that
							// readFile produces.
							value.remove(flashContainer.trim());
						}
						
						// If no container is left, then remove IVPN
						if (value.size() == 0) {
							// Dropping an emptied IVPN keeps empty sets out of the map. The file
							// is written only when the IVPN was already known.
							content.remove(pName);
						}

						writeFile();
					}			
				} catch (IOException e) {
					LOG.error("FlashContainer identifier could not be removed persistent.");
				}
			} else {
				LOG.error("Project is empty or FlashContainerSet is null or empty!");
			}
		} else {
			LOG.error("Project is null!");
		}
	}

	/**
	 * Returns the loaded FlashContainer identifiers for IVPN.
	 * 
	 * @param project IVPN to get loaded FlashContainer IDs
	 * @return Set of loaded FlashContainer IDs
	 */
	public final Set<String> getFlashContainer(String project) {
		// Re-reads on every call. Never returns null: an unknown or null IVPN gives an empty set,
		// and the returned set cannot be changed by the caller.
		readFile();
		Set<String> emptySet = Collections.emptySet();
		Set<String> flashContainer = content.get(project);
		return (flashContainer == null) ? emptySet : Collections
				.unmodifiableSet(flashContainer);
	}

	/**
	 * Read stored data from temporary file for FlashContainer identifiers.
	 */
	private void readFile() {
		try {
			// A missing file, as on first use, also ends here as an IOException. The previous
			// content stays, and no error reaches the caller.
			List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
			
			content = createFlashDataLoaded(lines);
			readFailed = false;
		} catch (IOException e) {
			readFailed = file.exists();
			// Other error reading files.
			LOG.error("Temporary flash container file \""
					+ getFileName() + "\" could not be read.");
		}
	}

	/**
	 * Write local saved FlashContainer identifiers into temporary file.
	 * 
	 * @throws IOException if the temporary file could not be written
	 */
	private void writeFile() throws IOException {
		if (readFailed) {
			throw new IOException("Temporary flash container file \""
					+ getFileName() + "\" could not be read.");
		}
		try {
			// Files.write replaces the whole file, creating it if needed. It uses the platform
			// default charset, which must match the one readFile uses.
			Files.write(file.toPath(), createTextContent(content), Charset.defaultCharset());
		} catch (IOException e) {
			// Error writing files
			LOG.error("Temporary flash container file \""
					+ getFileName() + "\" could not be written.");
			// Rethrown so that add and remove log their own message as well.
			throw e;
		}
	}

	/**
	 * Create text content from stored FlashContainer identifiers.
	 * Schema: IVPN[FlashContainer1,FlashContainer2,FlashContainer3,...]
	 * E.g.  MEAA032[00000001,00000002]
	 * 
	 * @param content loaded FlashContainer identifiers
	 * @return list of text lines to write into temporary file.
	 */
	private static List<String> createTextContent(Map<String, Set<String>> content) {
		// Initialize list.
		// File data itself, one line = IVPN with FlashContainer-IDs
		List<String> lines = new ArrayList<String>();
		
		if (content == null) {
			return lines;
		}

		for (Map.Entry<String, Set<String>> data : content.entrySet()) {
			Set<String> value = data.getValue();
			// IVPNs with no IDs produce no line. Because the IDs are held in a HashSet, their
			// order within a line is not fixed.
			if (value != null && value.size() != 0) {				
				// Create list entry for IVPN.
				String line = data.getKey().trim() + FLASH_CONTAINER_LIST_OPEN;
				boolean firstElement = true;
				
				for (String flashContainer : value) {
					// Separate FlashContainer IDs values with comma.
					if (firstElement) {
						// Suppress first separator.
						firstElement = false;					
					} else {
						line += FLASH_CONTAINER_SEPARATOR;
					}
					// Add next FlashContainer.
					line += flashContainer.trim();
				}
				
				line += FLASH_CONTAINER_LIST_CLOSE;
								
				lines.add(line);
			}
		}

		return lines;
	}

	/**
	 * Parse the list of IVPN and its loaded FlashContainer IDs into data object.
	 * 
	 * @param  lines text lines read from the temporary file
	 * @return flashDataLoaded previous loaded FlashContainer identifiers extracted from lines
	 */
	private static Map<String, Set<String>> createFlashDataLoaded(List<String> lines) {
		// Initialize flash data loaded object list
		HashMap<String, Set<String>> flashDataLoaded = new HashMap<String, Set<String>>();
		int indexOpen;
		int indexClose;
	
		if (lines == null) {
			return flashDataLoaded;
		}
	
		// Read block of flashDataLoaded identifiers from list
		for (String line : lines) {
			indexOpen = line.indexOf(FLASH_CONTAINER_LIST_OPEN);
			indexClose = line.indexOf(FLASH_CONTAINER_LIST_CLOSE);		
	
			// A line needs a '[' after at least one character and a ']' at or after it; other
			// lines are skipped. Text after the first ']' is ignored. Example: "MEAA032[00000001,
			// 00000002]x" gives MEAA032 -> {00000001, 00000002}.
			if ((indexOpen >= 1) && (indexClose >= indexOpen)) {
				// read IVPN from line (to get FlashContainer ID list for).
				String project = line.substring(0, indexOpen).trim();
				
				// read flashDataLoaded identifiers
				// prepare for flashDataLoaded identifiers parsing out of
				// flashDataLoaded line
				String flashContainerString = line.substring(indexOpen + 1, indexClose);
				
				// parse flashDataLoaded line, sections separated by ','.
				List<String> flashContainerList = Arrays.asList(flashContainerString.split(String.valueOf(FLASH_CONTAINER_SEPARATOR)));
				
				// New set of FlashContainer IDs for current IVPN
				Set<String> data = new HashSet<String>();
				
				// Create flashDatas set with all flashDataLoaded entries
				for (String flashContainer : flashContainerList) {
					data.add(flashContainer.trim());
				}
								
				// Store FlashContainer IDs for IVPN
				if (data.size() > 0) {				
					// A later line for the same IVPN replaces an earlier one.
					flashDataLoaded.put(project, data);
				}
			}
		}
	
		return flashDataLoaded;
	}

}
