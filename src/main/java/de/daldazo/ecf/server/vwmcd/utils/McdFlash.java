/*
 * Loads flash data packages into the active MCD project, unloads them again, and tracks which
 * flash sessions each loaded file contributed. loadNewEcuMemsByFilename loads a package and
 * records its short name both in memory and in PersistentLoadedFlashData. It also maps the file's
 * absolute path to the sessions that were new at that moment. removeEcuMems unloads every recorded
 * short name and drops those mappings. resetFlashDataLoadedPersitent reads the short names
 * persisted for the current project and unloads them, deselecting and reselecting the project
 * around clearing that record. Loading and removal synchronize on one static lock, so all
 * instances share it.
 */
package de.daldazo.ecf.server.vwmcd.utils;

import asam.d.MCDDbEcuBaseVariant;
import asam.d.MCDDbEcuBaseVariants;
import asam.d.MCDDbEcuMem;
import asam.d.MCDDbEcuMems;
import asam.d.MCDDbEcuVariants;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDbFlashSessions;
import asam.d.MCDDbProject;
import asam.d.MCDException;
import asam.d.MCDProject;
import asam.d.MCDSystem;

import de.daldazo.ecf.server.vwmcd.McdServer;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdFlash;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class McdFlash implements IEcuComMcdFlash {

	private static final Log LOG = LogFactory.getLog(McdFlash.class);

	private final McdServer mcdServer;
	private final MCDSystem mcdSystem;
	/**
	 * Short names that removeEcuMems tried to unload, added even when the unload failed;
	 * removeFlashDataLoadedPersitent passes this set to the persistent store.
	 */
	private final HashSet<String> flashDataRemoved;

	/**
	 * Short names loaded and not yet unloaded; removeEcuMems empties it, and
	 * resetFlashDataLoadedPersitent refills it from the persistent store.
	 */
	private final List<String> flashDataLoaded;
	/**
	 * Keys are absolute paths from normKey; values are the session short names that first appeared
	 * when that file was loaded.
	 */
	private final Map<String, List<String>> flashSessionsAndContainer = new HashMap<String, List<String>>();
	/**
	 * Maps a loaded short name to the filename as it was passed in; removeContainerAndSession uses
	 * it to find the container key again.
	 */
	private final Map<String, String> ShortNamesAndFilenames = new HashMap<String, String>();

	/**
	 * Static, so the lock is shared by every McdFlash instance, not only this one.
	 */
	private static final Object syncFlashData = new Object();

	public McdFlash(final McdServer mcdServer) {
		this.mcdServer = mcdServer;
		this.mcdSystem = mcdServer.getMcdSystem();
		this.flashDataLoaded = new ArrayList<String>();
		this.flashDataRemoved = new HashSet<String>();
	}

	/*
	 * (non-Javadoc)
	 * @see de.daldazo.framework.server.IEcuComMcdFlash#
	 * getAdditionalFlashDataFiles(java.lang.String, java.lang.String)
	 */
	@Override
	public List<String> getAdditionalFlashDataFiles(final String path,
			final String ecuVariant) {
		List<String> result = new ArrayList<String>();
		result.clear();

		// A null path yields an empty list, not null.
		if (path == null) {
			LOG.error("Verzeichnispfad ist ungueltig = <null>");
			return result;
		}

		File pathFile = new File(path);
		if (pathFile.exists()) {
			try {
				boolean isVariantExists = false;

				MCDProject mcdProject = this.mcdSystem.getActiveProject();
				MCDDbProject mcdDbProject = mcdProject.getDbProject();

				MCDDbEcuBaseVariants mcdDbEcuBaseVariants = mcdDbProject
						.getDbEcuBaseVariants();
				String[] baseVariantNames = mcdDbEcuBaseVariants.getNames();
				List<String> baseVariantNameList = Arrays
						.asList(baseVariantNames);

				// Base variant names are checked first; a match there skips the search through ECU
				// variants.
				if (baseVariantNameList.contains(ecuVariant)) {
					isVariantExists = true;
					String[] filePathes = listAddonFiles(path);
					// Arrays.asList gives a fixed-size list, so callers cannot add to or remove
					// from the result.
					result = Arrays.asList(filePathes);

					LOG.info("<" + result.size()
							+ "> Flashdateien fuer Basis-Variante <"
							+ ecuVariant + "> gefunden");
				} else {
					/* if baseVariant is not searched for, search for ecuVariant */
					for (long i = 0; i < mcdDbEcuBaseVariants.getCount(); i++) {
						MCDDbEcuBaseVariant mcdDbBaseVariant = mcdDbEcuBaseVariants
								.getItemByIndex(i);
						MCDDbEcuVariants mcdDbEcuVariants = mcdDbBaseVariant
								.getDbEcuVariants();
						String[] ecuVariantNames = mcdDbEcuVariants.getNames();
						List<String> ecuVariantNameList = Arrays
								.asList(ecuVariantNames);

						if (ecuVariantNameList.contains(ecuVariant)) {
							isVariantExists = true;
							String[] filePathes = listAddonFiles(path);
							result = Arrays.asList(filePathes);

							LOG.info("<" + result.size()
									+ "> Flashdateien fuer ECU-Variante <"
									+ ecuVariant + "> gefunden");
						}
					}
					if (isVariantExists == false) {
						LOG.error("Variante <" + ecuVariant
								+ "> ist im MCD-Projekt nicht vorhanden");
					}

				}
			} catch (MCDException ex) {
				LOG.error("Fehler bei der Ermittlung ladbarer Flashdaten: "
						+ CommonMcd.mkString(ex));
			}
		} else {
			LOG.error("Verzeichnispfad konnte nicht gefunden werden = <" + path
					+ ">");
		}

		return result;
	}

	/**
	 * Returns paths of regular files directly in the directory whose lowercased name ends in .odx
	 * or .frf, so "A.ODX" matches. Subdirectories are not searched, and a null from listFiles (not
	 * a directory, or an I/O error) gives an empty array.
	 */
	private static String[] listAddonFiles(final String directory) {
		LOG.debug("MOCK '" + directory + "'");
		File pathFile = new File(directory);
		File[] list = pathFile.listFiles();
		if (list == null)
			return new String[] {};
		final List<String> result = new ArrayList<String>(list.length);
		for (File file : list) {
			if (file.isFile()) {
				String filename = file.getName().toLowerCase();
				if (filename.endsWith(".odx") || filename.endsWith(".frf")) {
					LOG.debug(file.getPath());
					result.add(file.getPath());
				}
			}
		}

		return result
				.toArray(new String[result.size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see de.daldazo.framework.server.IEcuComMcdFlash#
	 * loadNewEcuMemsByFilename(java.lang.String, boolean)
	 */
	@Override
	public MCDDbEcuMems loadNewEcuMemsByFilename(final String filename, boolean persitent) throws EcuComException {
		MCDDbEcuMems mcdDbEcuMems = null;
		synchronized (syncFlashData) {
			try {
				MCDProject mcdProject = this.mcdSystem.getActiveProject();
	
				LOG.info("Flashdaten laden für: " + filename);
				String shortName = mcdProject.loadNewFlashPackage_NSF(filename);
	
				LOG.info("MCDDatatypeShortName = " + shortName
						+ " fuer filename: " + filename);
				// The short name is recorded and persisted before the session map is built. If a
				// later step throws, removeEcuMems can still unload the package.
				this.flashDataLoaded.add(shortName);
				storeFlashDataLoadedPersitent(shortName);

				// build map between session name and "data-container" (=
				// filename)
				mcdDbEcuMems = mcdProject.getDbProject()
						.getDbEcuMems();
				// getDbEcuMems returns all memories of the project, not just those of this file;
				// storeContainerAndSession separates the new sessions.
				storeContainerAndSession(mcdDbEcuMems, filename);
				ShortNamesAndFilenames.put(shortName, filename);
				
			} catch (MCDException ex) {
				LOG.error("Flashdaten konnten nicht geladen werden: "
						+ CommonMcd.mkString(ex));
				// Failures are wrapped with code 3026 after logging.
				throw EcuComMcdExceptionFactory.createEcuComMcdException(ex,
						3026);
			}
		}
		return mcdDbEcuMems;
	}

	/*
	 * (non-Javadoc)
	 * @see de.daldazo.framework.server.IEcuComMcdFlash#
	 * removeEcuMems()
	 */
	@Override
	public void removeEcuMems() throws EcuComException {
		synchronized (syncFlashData) {
			try {
				LOG.info("Flashdaten werden entladen");
				MCDProject mcdProject = this.mcdSystem.getActiveProject();
	
				for (int ii = 0; ii < this.flashDataLoaded.size(); ii++) {
					// Null or empty short names are skipped.
					if (this.flashDataLoaded.get(ii) != null
							&& this.flashDataLoaded.get(ii).length() > 0) {
						String shortName = this.flashDataLoaded.get(ii);
						LOG.info("Flashdaten entladen für: " + shortName);
						// A failed unload is logged and the loop goes on; the entry is still
						// marked removed and its session mapping dropped.
						try {
							mcdProject.removeFlashData_NSF(shortName);
						} catch (MCDException ex) {
							LOG.error("Flashdaten für " + shortName
									+ " konnten nicht entladen werden: "
									+ CommonMcd.mkString(ex));
						}
						this.flashDataRemoved.add(shortName);
						removeContainerAndSession(shortName);
					}
				}
				
				// Cleared even when individual unloads failed.
				this.flashDataLoaded.clear();
			} catch (MCDException ex) {
				LOG.error("Flashdaten konnten nicht entladen werden: "
						+ CommonMcd.mkString(ex));
				// Reached only when getActiveProject fails; wrapped with code 3027.
				throw EcuComMcdExceptionFactory.createEcuComMcdException(ex,
						3027);
			}
		}
	}

	/**
	 * build map between session name and "data-container" (= filename)
	 * 
	 * @param project
	 * @param container
	 * @throws MCDException
	 */
	private void storeContainerAndSession(final MCDDbEcuMems project,
			final String container) throws MCDException {
		// A second load of the same absolute path keeps the first session list unchanged.
		// Otherwise the container gets the sessions not yet listed under any container. Example: A
		// loaded with S1,S2; B loaded later while the project holds S1,S2,S3, so B maps to [S3].
		if (!this.flashSessionsAndContainer.containsKey(normKey(container))) {
			Collection<List<String>> sessions = this.flashSessionsAndContainer
					.values();
			List<String> allPreviousSessions = new Vector<String>();
			for (List<String> s : sessions) {
				allPreviousSessions.addAll(s);
			}
			List<String> newSessions = new Vector<String>();
			for (int i = 0; i < project.getCount(); i++) {
				MCDDbEcuMem mem = project.getItemByIndex(i);
				MCDDbFlashSessions flashSessions = mem.getFlashSessions();
				for (int j = 0; j < flashSessions.getCount(); j++) {
					MCDDbFlashSession session = flashSessions
							.getItemByIndex(j);
					if (!allPreviousSessions.contains(session.getShortName())) {
						newSessions.add(session.getShortName());
					}
				}

			}
			// An empty list is stored when nothing is new, so getFlashSessionsForFlashData returns
			// an empty list for that file rather than null.
			this.flashSessionsAndContainer.put(normKey(container), newSessions);
			if (newSessions.size() == 0) {
				LOG.info("Es wurden keine Sessions zum Container: " + container
						+ " hinzugefügt!");
			} else {
				LOG.info("Container: " + container);
				for (String shortname : newSessions) {
					LOG.info("Shortname: " + shortname);
				}
			}

		}
	}

	private void removeContainerAndSession(final String shortname) {
		// Short names restored by resetFlashDataLoadedPersitent were never loaded through this
		// instance, so they have no filename here and no map entry is removed.
		if (this.ShortNamesAndFilenames.containsKey(shortname)) {
			String filename = this.ShortNamesAndFilenames.get(shortname);
			final List<String> list = flashSessionsAndContainer
					.remove(normKey(filename));
			LOG.info("Eintrag " + filename
					+ " wurde aus flashSessionsAndContainer entfernt");
			if (list != null) {
				for (String entry : list) {
					LOG.info("Shortname: " + entry);
				}
			}
		}
	}

	/**
	 * Makes relative and absolute spellings of a file share one key, resolving against the working
	 * directory; getAbsolutePath does not collapse "..".
	 */
	private static String normKey(final String container) {
		File file = new File(container);
		return file.getAbsolutePath();
	}

	@Override
	public List<String> getFlashSessionsForFlashData(String flashDataFilename) {
		// Null for a file never loaded or already removed.
		return flashSessionsAndContainer.get(normKey(flashDataFilename));
	}

	public void clearAllStoredFlashData(final String projectName)
			throws MCDException {
		// Drops the session map without unloading anything from the MCD project.
		flashSessionsAndContainer.clear();
		removeFlashDataLoadedPersitent(projectName);	
	}

	private void storeFlashDataLoadedPersitent(final String shortName) throws MCDException {
		PersistentLoadedFlashData data = new PersistentLoadedFlashData(this.mcdServer.getProjectPath());
		// Entries are stored under the short name of the current MCD project.
		data.add(this.mcdServer.getMcdProject().getShortName(), shortName);
	}

	private void removeFlashDataLoadedPersitent(final String projectName) throws MCDException {
		synchronized (syncFlashData) {
			PersistentLoadedFlashData data = new PersistentLoadedFlashData(this.mcdServer.getProjectPath());
			data.remove(projectName, this.flashDataRemoved);
		}
	}

	@Override
	public void resetFlashDataLoadedPersitent() throws MCDException {
		PersistentLoadedFlashData data = new PersistentLoadedFlashData(this.mcdServer.getProjectPath());
		// Null means nothing was persisted for this project, so there is nothing to clean up.
		Set<String> flashDataLeftAfterCrash = data.getFlashContainer(this.mcdServer.getMcdProject().getShortName());
		if (flashDataLeftAfterCrash == null)
			return;
		// Data left after causing an MCD crash - restore from persistent information!
		for (String flashContainer : flashDataLeftAfterCrash) {
			// Appends to whatever short names this instance has already recorded.
			this.flashDataLoaded.add(flashContainer);
		}
		if (!this.flashDataLoaded.isEmpty()) {
			LOG.info("Removing persitent loaded flash data after crash or wrong usage...");
			removeEcuMems();
			// The project name is read before deselecting, so the same project can be reselected
			// after the persistent record is cleared.
			String projectName = this.mcdServer.getMcdProject().getShortName();
			this.mcdSystem.deselectProject();
			removeFlashDataLoadedPersitent(projectName);
			this.mcdSystem.selectProjectByName(projectName);
		}
	}


}
