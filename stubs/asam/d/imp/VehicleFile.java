// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import asam.d.MCDException;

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

	/** The database primitive of a link whose request parameters are the link's comparams. */
	static final String PROTOCOL_PARAMETER_SET = "ProtocolParameterSet";

	final Map<String, String> properties = new LinkedHashMap<>();
	final Map<String, Project> projects = new LinkedHashMap<>();
	final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
	final Map<String, Link> links = new LinkedHashMap<>();
	final Map<String, Interface> interfaces = new LinkedHashMap<>();
	final Map<String, PhysicalLink> physicalLinks = new LinkedHashMap<>();
	/** The loaded flash data: per short name its flash sessions. */
	final Map<String, List<MCDDbFlashSessionImp>> flashData = new LinkedHashMap<>();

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
		/** Per request the answers to its first, second, ... asking; the last one repeats. */
		final Map<String, List<List<String>>> answers = new LinkedHashMap<>();
		/** Per listed request how often the ECU has been asked it on the link while the system lives. */
		final Map<String, Integer> askings = new HashMap<>();
		/** Per DTC name (DTC_ and its decimal number) its special data groups. */
		final Map<String, List<SpecialData>> dtcs = new LinkedHashMap<>();
		final Map<String, String> jobRequests = new LinkedHashMap<>();
		final Map<String, List<Param>> requestParams = new LinkedHashMap<>();
		final Map<String, List<Param>> responseParams = new LinkedHashMap<>();
		/** The flash sessions of loaded flash data that the link offers. */
		final Map<String, MCDDbFlashSessionImp> flashSessions = new LinkedHashMap<>();
	}

	/**
	 * A request or response parameter of a service or job: its MCD type, byte position (within
	 * its parent) and byte length (0: variable), default value (for a table row: the key text it
	 * stands for; for a table: the name of its key parameter), text-table entries (long name to
	 * coded bytes), the bytes a response must start with for it to be present, and its children.
	 */
	static final class Param {
		String name;
		int type;
		int position;
		int length;
		String defaultValue;
		String prefix = "";
		final Map<String, String> texts = new LinkedHashMap<>();
		final List<Param> children = new ArrayList<>();
	}

	/**
	 * A special data group (its caption, null if none, and its children in order) or a special
	 * data element (its semantic information and content).
	 */
	static final class SpecialData {
		String name;
		boolean group;
		String caption;
		String semanticInformation;
		String content;
		final List<SpecialData> children = new ArrayList<>();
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
		String firmwareName, firmwareVersion, hardwareName, hardwareVersion, vendorName, mvciPart1Version, mvciPart2Version;
		long hardwareSerialNumber;
		/** The names of the DoIP entities (interfaces of the file) that a vehicle identification through it finds. */
		List<String> doipEntities;
		/** Per I/O control its output values. */
		final Map<String, List<MCDValueImp>> ioControls = new LinkedHashMap<>();
		/** Its resources: one per physical link (bus) of the file. */
		Map<String, PhysicalLink> physicalLinks;
	}

	/**
	 * A physical vehicle link (a bus): its type, the protocol type of the interface resource for
	 * it, the vehicle connector pins (short name to pin number) and the logical links on it.
	 */
	static final class PhysicalLink {
		String name;
		String type;
		String protocolType;
		final Map<String, Integer> pins = new LinkedHashMap<>();
		List<String> links;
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
		final Map<String, Map<String, List<MCDValueImp>>> ioControls = new LinkedHashMap<>();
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
					vf.link(name).requestParams.computeIfAbsent(PROTOCOL_PARAMETER_SET, n -> new ArrayList<>())
							.add(comParam(key, s.get(key)));
				}
				break;
			case "Answers":
				for (String key : s.keySet()) {
					final List<List<String>> sequence = new ArrayList<>();
					for (String value : s.getAll(key)) {
						final List<String> responses = new ArrayList<>();
						for (String response : list(value)) {
							responses.add(hex(response));
						}
						sequence.add(responses);
					}
					vf.link(name).answers.put(hex(key), sequence);
				}
				break;
			case "Jobs":
				for (String key : s.keySet()) {
					vf.link(name).jobRequests.put(key, hex(s.get(key)));
				}
				break;
			case "Request":
			case "Response": {
				final String[] linkAndPrimitive = name.split("\\s+", 2);
				final Map<String, List<Param>> params = "Request".equals(kind)
						? vf.link(linkAndPrimitive[0]).requestParams : vf.link(linkAndPrimitive[0]).responseParams;
				final List<Param> top = params.computeIfAbsent(linkAndPrimitive[1], n -> new ArrayList<>());
				for (String key : s.keySet()) {
					param(top, key, s.get(key));
				}
				break;
			}
			case "DTC": {
				final String[] linkAndDtc = name.split("\\s+", 2);
				final List<SpecialData> top = new ArrayList<>();
				vf.link(linkAndDtc[0]).dtcs.put(linkAndDtc[1], top);
				for (String key : s.keySet()) {
					specialData(top, key, s.get(key));
				}
				break;
			}
			case "PhysicalLink": {
				final PhysicalLink p = new PhysicalLink();
				p.name = name;
				p.type = s.get("type", "");
				p.protocolType = s.get("protocolType", "");
				for (String pin : list(s.get("pins"))) {
					final String[] nameAndNumber = pin.split("\\s+");
					p.pins.put(nameAndNumber[0], Integer.parseInt(nameAndNumber[1]));
				}
				p.links = list(s.get("links"));
				vf.physicalLinks.put(name, p);
				break;
			}
			case "Interface": {
				final Interface i = new Interface();
				i.name = name;
				i.physicalLinks = vf.physicalLinks;
				i.longName = s.get("longName", name);
				i.moduleType = s.get("moduleType", "");
				i.pduApi = s.get("pduApi", "");
				i.pduApiVersion = s.get("pduApiVersion", "0.0.0");
				i.batteryVoltage = Double.parseDouble(s.get("batteryVoltage", "0"));
				i.ignition = Integer.parseInt(s.get("ignition", "0"));
				i.firmwareName = s.get("firmwareName", "");
				i.firmwareVersion = s.get("firmwareVersion", "0.0.0");
				i.hardwareName = s.get("hardwareName", "");
				i.hardwareVersion = s.get("hardwareVersion", "0.0.0");
				i.hardwareSerialNumber = Long.parseLong(s.get("hardwareSerialNumber", "0"));
				i.vendorName = s.get("vendorName", "");
				i.mvciPart1Version = s.get("mvciPart1Version", "0.0.0");
				i.mvciPart2Version = s.get("mvciPart2Version", "0.0.0");
				i.doipEntities = list(s.get("doipEntities"));
				vf.interfaces.put(name, i);
				break;
			}
			case "IOControls": {
				final Map<String, List<MCDValueImp>> controls = ioControls.computeIfAbsent(name, n -> new LinkedHashMap<>());
				for (String key : s.keySet()) {
					final List<MCDValueImp> values = new ArrayList<>();
					for (String value : list(s.get(key))) {
						values.add(ioControlValue(value, key));
					}
					controls.put(key, values);
				}
				break;
			}
			default:
				throw new IOException("unknown section [" + sectionName + "] in " + file);
			}
		}
		for (Map.Entry<String, Map<String, List<MCDValueImp>>> e : ioControls.entrySet()) {
			if (!vf.interfaces.containsKey(e.getKey())) {
				throw new IOException("I/O controls of unknown interface " + e.getKey() + " in " + file);
			}
			vf.interfaces.get(e.getKey()).ioControls.putAll(e.getValue());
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
		for (Link l : vf.links.values()) {
			for (String job : l.jobRequests.keySet()) {
				if (!l.jobs.contains(job)) {
					l.jobs.add(job);
				}
			}
		}
		return vf;
	}

	/**
	 * Reads one parameter line: path = type position length [default], then comma separated
	 * text-table entries (long name = coded bytes) and "for" the bytes a response starts with.
	 * The parent of a path A/B is the parameter A read before it.
	 */
	private static void param(List<Param> top, String path, String value) throws IOException {
		final String[] names = path.trim().split("/");
		List<Param> siblings = top;
		for (int i = 0; i < names.length - 1; i++) {
			siblings = find(siblings, names[i], path).children;
		}
		final Param p = new Param();
		p.name = names[names.length - 1];
		final String[] items = value.split(",");
		final String[] spec = items[0].trim().split("\\s+", 4);
		if (spec.length < 3) {
			throw new IOException("parameter " + path + ": type, position and length expected");
		}
		p.position = Integer.parseInt(spec[1]);
		p.length = Integer.parseInt(spec[2]);
		p.type = type(spec[0], p.length, path);
		p.defaultValue = spec.length > 3 ? spec[3] : null;
		for (int i = 1; i < items.length; i++) {
			final String item = items[i].trim();
			if (item.contains("=")) {
				p.texts.put(item.substring(0, item.indexOf('=')).trim(), hex(item.substring(item.indexOf('=') + 1)));
			} else if (item.startsWith("for ")) {
				p.prefix = hex(item.substring(4));
			} else {
				throw new IOException("parameter " + path + ": unknown item '" + item + "'");
			}
		}
		siblings.add(p);
	}

	/**
	 * Reads one special data line: path = sdg [caption] or path = sd semantic information, content.
	 * The parent of a path A/B is the group A read before it.
	 */
	private static void specialData(List<SpecialData> top, String path, String value) throws IOException {
		final String[] names = path.trim().split("/");
		List<SpecialData> siblings = top;
		for (int i = 0; i < names.length - 1; i++) {
			siblings = findSpecialData(siblings, names[i], path).children;
		}
		final SpecialData d = new SpecialData();
		d.name = names[names.length - 1];
		final String[] kindAndRest = value.trim().split("\\s+", 2);
		final String rest = kindAndRest.length > 1 ? kindAndRest[1] : "";
		d.group = "sdg".equals(kindAndRest[0]);
		if (d.group) {
			d.caption = rest.isEmpty() ? null : rest;
		} else if ("sd".equals(kindAndRest[0]) && rest.contains(",")) {
			d.semanticInformation = rest.substring(0, rest.indexOf(',')).trim();
			d.content = rest.substring(rest.indexOf(',') + 1).trim();
		} else {
			throw new IOException("special data " + path + ": sdg [caption] or sd semantic information, content expected");
		}
		siblings.add(d);
	}

	private static SpecialData findSpecialData(List<SpecialData> list, String name, String path) throws IOException {
		for (SpecialData d : list) {
			if (d.group && d.name.equals(name)) {
				return d;
			}
		}
		throw new IOException("special data " + path + ": no group " + name);
	}

	/** A comparam with its default: digits give a uint32, "bytes:" and hex bytes a byte field, else a text. */
	private static Param comParam(String name, String text) {
		final Param p = new Param();
		p.name = name;
		p.type = text.matches("\\d+") ? 11 : text.startsWith("bytes:") ? 3 : 1;
		p.defaultValue = p.type == 3 ? text.substring("bytes:".length()) : text;
		return p;
	}

	/** An output value of an I/O control: "uint32 NUMBER", "bytes HEX BYTES" or "ascii TEXT". */
	private static MCDValueImp ioControlValue(String typeAndValue, String control) throws IOException {
		final String[] parts = typeAndValue.split("\\s+", 2);
		final int type = switch (parts[0]) {
		case "ascii" -> 1;
		case "bytes" -> 3;
		case "uint32" -> 11;
		default -> throw new IOException("I/O control " + control + ": unknown value type " + parts[0]);
		};
		final MCDValueImp value = new MCDValueImp(type, null);
		try {
			value.setValueAsString(parts.length > 1 ? parts[1] : "");
		} catch (MCDException e) {
			throw new IOException("I/O control " + control + ": " + e.getMessage());
		}
		return value;
	}

	private static Param find(List<Param> params, String name, String path) throws IOException {
		for (Param p : params) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		throw new IOException("parameter " + path + ": no parent " + name);
	}

	/** The MCD type of a parameter type name; an integer is 32-bit as in ODX, 64-bit if longer. */
	private static int type(String name, int length, String path) throws IOException {
		switch (name) {
		case "ascii":
			return 1;
		case "bytes":
			return 3;
		case "float":
			return length == 8 ? 5 : 4;
		case "int":
			return length > 4 ? 8 : 7;
		case "uint":
			return length > 4 ? 12 : 11;
		case "unicode":
			return 14;
		case "field":
			return 15;
		case "struct":
			return 17;
		case "texttable":
			return 18;
		case "table":
			return 23;
		default:
			throw new IOException("parameter " + path + ": unknown type " + name);
		}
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
