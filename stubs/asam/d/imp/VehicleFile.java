// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * The vehicle file: one INI file that describes the system the stand-in serves. Its format is
 * documented at the top of stubs/vehicle.ini.
 */
public final class VehicleFile {

	/** The system property that names the vehicle file. */
	public static final String PROPERTY = "mcd.vehicle.file";

	final Map<String, String> properties = new LinkedHashMap<>();
	final Map<String, Project> projects = new LinkedHashMap<>();
	final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
	final Map<String, Link> links = new LinkedHashMap<>();
	final Map<String, Interface> interfaces = new LinkedHashMap<>();

	/** A project: version, description and the names of its vehicle informations. */
	static final class Project {
		String name;
		String description;
		String version;
		List<String> vehicles;
	}

	/** A vehicle information: description and the names of its logical links. */
	static final class Vehicle {
		String name;
		String description;
		List<String> links;
	}

	/** A logical link with its variants, services, jobs, comparams and ECU answers. */
	static final class Link {
		String name;
		boolean functional;
		String baseVariant;
		String variant;
		String startCommunication = "";
		String stopCommunication = "";
		List<String> jobs;
		final Map<String, String> services = new LinkedHashMap<>();
		final Map<String, String> comParams = new LinkedHashMap<>();
		final Map<String, List<String>> answers = new LinkedHashMap<>();
	}

	/** An interface (VCI). */
	static final class Interface {
		String name;
		String longName;
		String moduleType;
		String pduApi;
		String pduApiVersion;
		double batteryVoltage;
		int ignition;
	}

	/**
	 * Reads the file that the system property {@value #PROPERTY} names.
	 */
	static VehicleFile read() throws IOException {
		final String path = System.getProperty(PROPERTY);
		if (path == null) {
			throw new IOException("system property " + PROPERTY + " is not set");
		}
		return read(new File(path));
	}

	static VehicleFile read(File file) throws IOException {
		final Config config = new Config();
		config.setEscape(false);
		final Ini ini = new Ini();
		ini.setConfig(config);
		ini.load(file);

		final VehicleFile vf = new VehicleFile();
		for (String sectionName : ini.keySet()) {
			final Profile.Section s = ini.get(sectionName);
			final String[] kindAndName = sectionName.trim().split("\\s+", 2);
			final String kind = kindAndName[0];
			final String name = kindAndName.length > 1 ? kindAndName[1] : "";
			switch (kind) {
			case "Properties":
				for (String key : s.keySet()) {
					vf.properties.put(key, s.get(key));
				}
				break;
			case "Project": {
				final Project p = new Project();
				p.name = name;
				p.description = s.get("description", "");
				p.version = s.get("version", "0.0.0");
				p.vehicles = list(s.get("vehicles"));
				vf.projects.put(name, p);
				break;
			}
			case "Vehicle": {
				final Vehicle v = new Vehicle();
				v.name = name;
				v.description = s.get("description", "");
				v.links = list(s.get("links"));
				vf.vehicles.put(name, v);
				break;
			}
			case "Link": {
				final Link l = vf.link(name);
				l.functional = "yes".equalsIgnoreCase(s.get("functional", "no"));
				l.baseVariant = s.get("baseVariant", name);
				l.variant = s.get("variant");
				l.startCommunication = hex(s.get("startCommunication", ""));
				l.stopCommunication = hex(s.get("stopCommunication", ""));
				l.jobs = list(s.get("jobs"));
				break;
			}
			case "Services":
				for (String key : s.keySet()) {
					vf.link(name).services.put(key, hex(s.get(key)));
				}
				break;
			case "ComParams":
				for (String key : s.keySet()) {
					vf.link(name).comParams.put(key, s.get(key));
				}
				break;
			case "Answers":
				for (String key : s.keySet()) {
					final List<String> responses = new ArrayList<>();
					for (String response : list(s.get(key))) {
						responses.add(hex(response));
					}
					vf.link(name).answers.put(hex(key), responses);
				}
				break;
			case "Interface": {
				final Interface i = new Interface();
				i.name = name;
				i.longName = s.get("longName", name);
				i.moduleType = s.get("moduleType", "");
				i.pduApi = s.get("pduApi", "");
				i.pduApiVersion = s.get("pduApiVersion", "0.0.0");
				i.batteryVoltage = Double.parseDouble(s.get("batteryVoltage", "0"));
				i.ignition = Integer.parseInt(s.get("ignition", "0"));
				vf.interfaces.put(name, i);
				break;
			}
			default:
				throw new IOException("unknown section [" + sectionName + "] in " + file);
			}
		}
		for (Project p : vf.projects.values()) {
			for (String vehicle : p.vehicles) {
				if (!vf.vehicles.containsKey(vehicle)) {
					throw new IOException("project " + p.name + " names unknown vehicle " + vehicle + " in " + file);
				}
			}
		}
		for (Vehicle v : vf.vehicles.values()) {
			for (String link : v.links) {
				vf.link(link);
			}
		}
		return vf;
	}

	Link link(String name) {
		return links.computeIfAbsent(name, n -> {
			final Link l = new Link();
			l.name = n;
			l.baseVariant = n;
			l.jobs = new ArrayList<>();
			return l;
		});
	}

	/** Splits a comma separated list; null or blank gives an empty list. */
	private static List<String> list(String value) {
		final List<String> result = new ArrayList<>();
		if (value != null) {
			for (String item : value.split(",")) {
				if (!item.trim().isEmpty()) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}

	/** Writes hex bytes the one way: upper case, one space between bytes ("18 02 FF 00"). */
	static String hex(String bytes) {
		return bytes.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
	}

	static String hex(byte[] bytes) {
		final StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	static byte[] bytes(String hex) {
		final String plain = hex.replaceAll("\\s+", "");
		final byte[] result = new byte[plain.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(plain.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
