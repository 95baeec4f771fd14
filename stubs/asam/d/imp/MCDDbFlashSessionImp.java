// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.Profile;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbEcuMem;
import asam.d.MCDDbEcuMems;
import asam.d.MCDDbFlashIdent;
import asam.d.MCDDbFlashIdents;
import asam.d.MCDDbFlashJob;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDbFlashSessions;
import asam.d.MCDDbIdentDescription;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDResult;

/**
 * A flash session of loaded flash data (a flash data file, format at the top of stubs/vehicle.ini):
 * the link that offers it, its flash job, the data blocks that job sends and its expected idents.
 */
public class MCDDbFlashSessionImp extends NamedImp implements MCDDbFlashSession {

	private final VehicleFile.Link link;
	private final String job;
	private final List<String> blocks = new ArrayList<>();
	/** Per expected ident: the reading service, its response parameter, then the expected values. */
	private final Map<String, List<String>> idents = new LinkedHashMap<>();

	private MCDDbFlashSessionImp(String name, String description, VehicleFile.Link link, String job) {
		super(name, name, description);
		this.link = link;
		this.job = job;
	}

	/**
	 * Loads the flash data file: its sessions are offered by their links until the data is removed.
	 * The short name of the loaded data is the file's name without its extension.
	 */
	static String load(VehicleFile vf, String fileName) throws MCDException {
		final File file = new File(fileName);
		final String shortName = file.getName().replaceFirst("\\.[^.]*$", "");
		final List<MCDDbFlashSessionImp> sessions = new ArrayList<>();
		try {
			final Config config = new Config();
			config.setEscape(false);
			final Ini ini = new Ini();
			ini.setConfig(config);
			ini.load(file);
			for (String sectionName : ini.keySet()) {
				final String[] kindAndName = sectionName.trim().split("\\s+", 2);
				if (!"FlashSession".equals(kindAndName[0]) || kindAndName.length < 2) {
					throw new IOException("unknown section [" + sectionName + "]");
				}
				final Profile.Section s = ini.get(sectionName);
				final MCDDbFlashSessionImp session = new MCDDbFlashSessionImp(kindAndName[1], s.get("description", ""),
						vf.link(s.get("link", "")), s.get("job", "FlashJob"));
				for (String key : s.keySet()) {
					final List<String> items = new ArrayList<>();
					for (String item : s.get(key).split(",")) {
						items.add(item.trim());
					}
					if ("blocks".equals(key)) {
						for (String block : items) {
							session.blocks.add(VehicleFile.hex(block));
						}
					} else if (!"link".equals(key) && !"job".equals(key) && !"description".equals(key)) {
						final String[] serviceAndParam = items.remove(0).split("\\s+");
						items.add(0, serviceAndParam[1]);
						items.add(0, serviceAndParam[0]);
						session.idents.put(key, items);
					}
				}
				sessions.add(session);
			}
		} catch (IOException | RuntimeException e) {
			throw MCDExceptionImp.error("cannot load flash data " + fileName + ": " + e.getMessage());
		}
		vf.flashData.put(shortName, sessions);
		for (MCDDbFlashSessionImp session : sessions) {
			session.link.flashSessions.put(session.getShortName(), session);
		}
		return shortName;
	}

	/** Removes the loaded flash data of that short name with its sessions. */
	static void remove(VehicleFile vf, String shortName) throws MCDException {
		final List<MCDDbFlashSessionImp> sessions = vf.flashData.remove(shortName);
		if (sessions == null) {
			throw MCDExceptionImp.error("no flash data '" + shortName + "' loaded");
		}
		for (MCDDbFlashSessionImp session : sessions) {
			session.link.flashSessions.remove(session.getShortName());
		}
	}

	/** The ECU memories of the loaded flash data: one per loaded file, with its sessions. */
	static MCDDbEcuMems ecuMems(VehicleFile vf) {
		final EcuMems mems = new EcuMems();
		for (Map.Entry<String, List<MCDDbFlashSessionImp>> e : vf.flashData.entrySet()) {
			final Map<String, MCDDbFlashSessionImp> sessions = new LinkedHashMap<>();
			for (MCDDbFlashSessionImp session : e.getValue()) {
				sessions.put(session.getShortName(), session);
			}
			mems.add(e.getKey(), () -> CollectionImp.of(new Sessions(), sessions));
		}
		return mems;
	}

	/** The flash sessions that a link offers. */
	static MCDDbFlashSessions of(VehicleFile.Link link) {
		return CollectionImp.of(new Sessions(), link.flashSessions);
	}

	@Override
	public MCDDbFlashJob getDbFlashJob() {
		return new DbFlashJob(job, link, this);
	}

	@Override
	public MCDDbFlashIdents getDbExpectedIdents() {
		final Idents result = new Idents();
		for (Map.Entry<String, List<String>> e : idents.entrySet()) {
			result.add(e.getKey(), new Ident(e.getKey(), e.getValue()));
		}
		return result;
	}

	/** An expected ident: read by a service of the link, its value one of the expected values. */
	private final class Ident extends NamedImp implements MCDDbFlashIdent {
		private final List<String> serviceParamAndValues;

		Ident(String name, List<String> serviceParamAndValues) {
			super(name, name, "");
			this.serviceParamAndValues = serviceParamAndValues;
		}

		@Override
		public CollectionImp.Values getIdentValues() {
			final CollectionImp.Values values = new CollectionImp.Values();
			for (String value : serviceParamAndValues.subList(2, serviceParamAndValues.size())) {
				values.add(value, MCDValueImp.ascii(value));
			}
			return values;
		}

		@Override
		public MCDDbIdentDescription getReadDbIdentDescription() {
			final String service = serviceParamAndValues.get(0);
			return new MCDDbIdentDescription() {
				@Override
				public MCDDbDataPrimitive getDbDataPrimitive() {
					return new MCDDbDiagComPrimitiveImp.DiagService(service, link);
				}

				@Override
				public MCDDbResponseParameter getDbResponseParameter() throws MCDException {
					final List<VehicleFile.Param> params = link.responseParams.getOrDefault(service, new ArrayList<>());
					for (VehicleFile.Param p : params) {
						if (p.name.equals(serviceParamAndValues.get(1))) {
							return new MCDDbParameterImp(p, params);
						}
					}
					throw MCDExceptionImp.error("service " + service + " has no response parameter "
							+ serviceParamAndValues.get(1));
				}
			};
		}
	}

	/** The flash job of a session in the database. */
	static final class DbFlashJob extends MCDDbDiagComPrimitiveImp implements MCDDbFlashJob {
		final MCDDbFlashSessionImp session;

		DbFlashJob(String shortName, VehicleFile.Link link, MCDDbFlashSessionImp session) {
			super(shortName, link);
			this.session = session;
		}
	}

	/**
	 * A flash job at runtime: it sends the data blocks of its session one after the other, each
	 * as a request to the ECU, and stops at the first one that gets no positive answer (the result
	 * then has an error). Its progress is the share of blocks answered.
	 */
	static final class FlashJob extends MCDDiagComPrimitiveImp.DataPrimitive implements MCDFlashJob {
		private MCDDbFlashSessionImp session;
		private int answered;

		FlashJob(MCDLogicalLinkImp link, DbFlashJob dbObject) throws MCDException {
			super(link, dbObject, "");
			this.session = dbObject.session;
		}

		@Override
		public void setSession(MCDDbFlashSession newSession) {
			session = (MCDDbFlashSessionImp) newSession;
		}

		@Override
		public MCDResult executeSync() throws MCDException {
			final List<MCDResponseImp> responses = new ArrayList<>();
			answered = 0;
			for (String block : session.blocks) {
				final MCDResult result = new MCDDiagComPrimitiveImp.DataPrimitive(link,
						new MCDDbDiagComPrimitiveImp(getDbObject().getShortName()), block).executeSync();
				for (int i = 0; i < result.getResponses().getCount(); i++) {
					responses.add((MCDResponseImp) result.getResponses().getItemByIndex(i));
				}
				if (result.hasError() || responses.get(responses.size() - 1).getState() != 26625) {
					return new MCDResultImp(responses, MCDExceptionImp.error("flash session " + session.getShortName()
							+ ": no positive answer to data block " + (answered + 1)).getError());
				}
				answered++;
			}
			return new MCDResultImp(responses, null);
		}

		@Override
		public String getJobInfo() {
			return "";
		}

		@Override
		public short getProgress() {
			return (short) (session.blocks.isEmpty() ? 100 : answered * 100 / session.blocks.size());
		}
	}

	/** The flash sessions of a location or an ECU memory. */
	static final class Sessions extends CollectionImp<MCDDbFlashSession> implements MCDDbFlashSessions {
	}

	/** The expected idents of a flash session. */
	static final class Idents extends CollectionImp<MCDDbFlashIdent> implements MCDDbFlashIdents {
	}

	/** The ECU memories of the loaded flash data. */
	static final class EcuMems extends CollectionImp<MCDDbEcuMem> implements MCDDbEcuMems {
	}
}
