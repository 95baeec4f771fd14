/*
 * Reads the running ECF build version and a list of approved third-party component combinations
 * from a JAR manifest, then checks a connected MCD server and D-PDU API against that list. A
 * version x.y.z gives a code version x.y and a release count of z+1. One ComponentVersions record
 * is built for each release index from 0 to z, using manifest attributes keyed by that index.
 * checkReleaseVersion maps the interface's software name to a DPduApiVendor and walks the records
 * from newest to oldest: the first match is logged as current or outdated, and no match logs a
 * fatal banner plus the table of approved combinations. An empty record list means the ECF is
 * unreleased, and every check then fails.
 */
package de.daldazo.ecf;

import de.daldazo.framework.IReleaseVersions;
import de.daldazo.framework.server.IEcuComMcdInfo;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComConnectedInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * ECF Releaseinformationen und Prüfung von Releaseinformationen
 * </p>
 *
 * @see #get()
 * @see #checkReleaseVersion(IEcuComConnectedInterface, IEcuComMcdInfo)
 *
 */
public class ReleaseVersions implements IReleaseVersions {

	/**
	 * Shared by the nested classes as well; Manifest3rdPartyComponents logs through this same
	 * instance.
	 */
	@Nonnull
	private static final Log log = LogFactory.getLog(ReleaseVersions.class);

	/**
	 * Parsed once at construction; its release count decides how many records
	 * buildReleaseVersionsList creates.
	 */
	@Nonnull
	private final EcfVersion ecfVersion;

	/**
	 * Record i holds component version i in ascending order. The list is fixed at construction,
	 * and an empty list is the only signal that this ECF is unreleased.
	 */
	@Nonnull
	private final List<ComponentVersions> releaseVersions;

	/**
	 * Standardkonstruktor
	 */
	ReleaseVersions() {
		// Reads the package version and the manifest at construction time, so every new instance
		// reloads both from the class path.
		this(getEcfVersion(), Manifest3rdPartyComponents.load());
	}

	@Nonnull
	private static String getEcfVersion() {
		// "0.0.0" has major 0, so EcfVersion gives it a release count of 0 and the instance is
		// unreleased.
		final var unknownOrDev = "0.0.0";
		// Any Throwable while resolving the package falls back to "0.0.0" instead of failing
		// construction.
		try {
			final Package ecfPckg = Package.getPackage("de.daldazo.ecf");
			return getImplementationVersion(ecfPckg, unknownOrDev);
		} catch (Throwable t) {
			log.error("ECF Version kann nicht aus Package ermittelt werden -> " + unknownOrDev, t);
			return unknownOrDev;
		}
	}

	@Nonnull
	private static String getImplementationVersion(@Nullable Package ecfPackage, @Nonnull String defaultVersion) {
		if (ecfPackage == null) {
			log.error("ECF Package kann nicht ermittelt werden -> " + defaultVersion);
			return defaultVersion;
		}
		final String ecfVersion = ecfPackage.getImplementationVersion();
		// A missing Implementation-Version and the literal text "null" are both treated as absent
		// and yield the default.
		if (ecfVersion == null || "null".equals(ecfVersion)) {
			return defaultVersion;
		}
		return ecfVersion;
	}

	/**
	 * Liefert neue ECF-ReleaseVersions.
	 */
	@Nonnull
	public static IReleaseVersions get() {
		// Builds a new instance on each call, so every call reads the manifest again.
		return new ReleaseVersions();
	}

	ReleaseVersions(@Nonnull String ecfVersion,
					@Nonnull final Manifest3rdPartyComponents attributes3rdParty) {
		// This must be assigned before buildReleaseVersionsList runs, because that method reads
		// its release count.
		this.ecfVersion = new EcfVersion(ecfVersion);
		this.releaseVersions = buildReleaseVersionsList(this.ecfVersion, attributes3rdParty);
		// Called only for its side effect: an unreleased ECF logs the fatal banner once at
		// construction. The return value is ignored.
		ecfIsReleased(true);	// Test Freigabe
	}


	/** {@inheritDoc} */
	@Override
	public final boolean checkReleaseVersion(@Nullable IEcuComConnectedInterface connectedInterface,
											 @Nonnull  IEcuComMcdInfo mcdInfo) {
		// Without a connected interface the check fails at once, and no banner is logged.
		if (connectedInterface == null) {
			return false;
		}
		// The vendor is derived from the PDU API software name. The server name and version come
		// from mcdInfo.
		return checkReleaseVersionOf(mcdInfo.getVendorProductName(), mcdInfo.getVendorVersion(),
									 DPduApiVendor.of(connectedInterface.getPDUApiSoftwareName()), connectedInterface.getPDUApiAPIVersion());
	}

	/*
	 * Logging
	 */
	private final void logApprovedVersions(@Nonnull final ComponentVersions versions,
										   @Nonnull final DPduApiVendor dPduApiVendor,
										   final boolean current) {
		// Shows the approved versions from the matching record, which equal the connected ones
		// after normalization.
		final var components = String.format("VW-MCD %s, %s %s",
															versions.vwmcdVersion(),
															dPduApiVendor.productName(),
															dPduApiVendor.versionString(versions));
		// For example, code version "3.2" and component version 1 give "ECF-3.2.1".
		final var approvedVersion = String.format("ECF-%s.%d", ecfVersion.codeVersion(), versions.componentVersion());
		final var currentOrNot = ((current) ? "aktuell" : "veraltet");
		log.info(String.format("ECF-%s - %s - Freigabeversion %s (%s)",
											ecfVersion.versionString(),
											components,
											approvedVersion, currentOrNot));
	}

	/*
	 * Logging
	 */
	private final void logNotApprovedVersions(@Nonnull String mcdServerName,
											  @Nonnull String vwmcdVersion,
											  @Nonnull final DPduApiVendor dPduApiVendor,
											  @Nonnull String dPduApiVersion) {
		final String components = String.format("%s %s, %s %s",
															mcdServerName,
															vwmcdVersion,
															dPduApiVendor.productName(),
															dPduApiVersion);
		// %-74s pads the component text so the closing '#' lines up with the banner. Longer text
		// pushes it further right.
		log.fatal(String.format("ECF-%s: nicht freigegebene Komponentenkonfiguration%n"
															+ "#####################################################################################%n"
															+ "# Die aktuelle Komponentenkonfiguration der Fahrzeuganbindung ist NICHT FREIGEGEBEN #%n"
															+ "#####################################################################################%n"
															+ "#        %-74s #%n"
															+ "#####################################################################################",
															ecfVersion.versionString(), components));
		// After the fatal banner, the table of approved combinations is logged at info level.
		log.info(supported3rdPartyCombinations());
	}

	@Override
	@Nonnull
	public final String toString() {
		// Passes false so that toString never writes the fatal banner to the log.
		if (ecfIsReleased(false)) {
			return String.format("ECF-%s - %s", ecfVersion.versionString(), supported3rdPartyCombinations());
		} else {
			return String.format("ECF-%s NICHT FREIGEGEBEN", ecfVersion.versionString());
		}
	}

	@Nonnull
	final String supported3rdPartyCombinations() {
		final StringBuilder msg = new StringBuilder("Freigegebene Komponentenkonfigurationen:");
		msg.append(System.lineSeparator())
		   .append("+=================================================================+")
		   .append(System.lineSeparator())
		   .append("| ECF-Release ||   VW-MCD  |  VW D-PDU API  |  Softing D-PDU API  |")
		   .append(System.lineSeparator())
		   .append("+-------------++-----------+----------------+---------------------+")
		;
		for (final ComponentVersions versions : releaseVersions) {
			// One row per record. The release is rebuilt from code version and index, so for code
			// version 3.2 the rows read 3.2.0, 3.2.1 and so on.
			msg.append(String.format("%n| %7s.%d   || %8s  |   %8s     |       %8s      |", ecfVersion.codeVersion(),
										 versions.componentVersion(), versions.vwmcdVersion(), versions.vwDPduApiVersion,
										 versions.softingDPduApiVersion));
		}
		msg.append(System.lineSeparator())
		   .append("+=================================================================+");
		return msg.toString();
	}

	/*
	 * Prüft eine ECF-Version gegen die übergebenen Releasedaten
	 */
	final boolean checkReleaseVersionOf(@Nonnull final String mcdServerName,
										@Nonnull final String mcdServerVersion,
										@Nonnull final DPduApiVendor dPduApiVendor,
										@Nonnull final String dPduApiVersion) {
		// For an unreleased ECF this logs the fatal banner on every check and then rejects.
		if (!ecfIsReleased(true)) {
			return false;
		}
		// The server name must match the VW-MCD pattern and the vendor must be VOLKSWAGEN or
		// SOFTING. Any other combination goes straight to the not-approved log.
		if (mcdServerIsVWMCD(mcdServerName) && dPduApiVendor.isSupported()) {
			// Normalizing both inputs, for example " 05.01.003 " to "5.1.3", makes them comparable
			// with manifest values, which getValue has already normalized.
			String serverVersion = normalizeVersionString(mcdServerVersion);
			String pduApiVersion = normalizeVersionString(dPduApiVersion);
			// Starts true and stays true only if no newer record with a version for this vendor
			// was skipped before the match.
			boolean current = true;
			// The iterator starts at size() and moves backwards, so the newest component version
			// is checked first.
			for (ListIterator<ComponentVersions> li = releaseVersions.listIterator(releaseVersions.size()); li.hasPrevious(); ) {
				ComponentVersions versions = li.previous();
				if (versions.vwmcdVersion.equals(serverVersion) &&
					dPduApiVendor.isVersionApproved(pduApiVersion, versions)) {
					logApprovedVersions(versions, dPduApiVendor, current);
					return true;
				} else if (dPduApiVendor.isVersionStringValid(versions)) {
					current = false;
				}
			}
			logNotApprovedVersions(mcdServerName, mcdServerVersion, dPduApiVendor, dPduApiVersion);
			return false;
		}
		logNotApprovedVersions(mcdServerName, mcdServerVersion, dPduApiVendor, dPduApiVersion);
		return false;
	}

	/**
	 * A single Matcher is shared by all callers. Matchers are not thread-safe, hence the
	 * synchronized block below. The whole name must match, case-insensitively, for example
	 * "VW-MCD", "vw_mcd" or "VWMCD".
	 */
	@Nonnull
	private static final Matcher vwmcdNameMatcher = Pattern.compile("(?i)VW[_-]?MCD").matcher("");

	/*
	 * Prüft, ob es sich um den VW-MCD-Server handelt.
	 */
	static final boolean mcdServerIsVWMCD(@Nonnull String mcdServerName) {
		synchronized (vwmcdNameMatcher) {
			// reset rebinds the shared matcher to the new input, and matches() requires the whole
			// string to fit the pattern.
			return vwmcdNameMatcher.reset(mcdServerName).matches();
		}
	}


	@Override
	public final boolean ecfIsReleased() {
		return ecfIsReleased(false);
	}

	/**
	 * The release criterion is a non-empty record list. writeLog only controls whether the fatal
	 * banner is written.
	 */
	private final boolean ecfIsReleased(boolean writeLog) {
		if (!releaseVersions.isEmpty()) {
			return true;
		}
		if (writeLog) {
			final var ecfNotApproved = String.format("ECF-%s NICHT FREIGEGEBENE VERSION", ecfVersion.versionString());
			log.fatal(String.format("Nicht freigegebenes ECF verwendet%n"
															+ "#####################################################################################%n"
															+ "#        %-74s #%n"
															+ "#####################################################################################",
																ecfNotApproved));
		}
		return false;
	}

	@Override
	@Nonnull
	public final String getEcfBuildVersion() {
    // Returns the raw string, so an unreadable package version shows here as "0.0.0".
    return ecfVersion().versionString();
  }

	@Nonnull
	EcfVersion ecfVersion() {
		return ecfVersion;
	}

	/*
	 * Liest die ReleaseVersions aus dem Attributes-Objekt
	 */
	@Nonnull
	private static List<ComponentVersions> buildReleaseVersionsList(@Nonnull final EcfVersion ecfVersion,
																			 @Nullable final Manifest3rdPartyComponents attributes3rdParty)
	{
		// An unreleased ECF version, or a missing or empty manifest section, yields no records at
		// all.
		if (!ecfVersion.isReleased() || attributes3rdParty == null || attributes3rdParty.isEmpty()) {
			return Collections.emptyList();
		}
		final var releaseVersions = new ArrayList<ComponentVersions>(ecfVersion.releaseCount());
		// For example, version 3.2.2 has release count 3, so lastComponentVersion is 2 and records
		// 0, 1 and 2 are built. Release count is at least 1 here, so this is never negative.
		final var lastComponentVersion = ecfVersion.releaseCount() - 1;
		var componentVersions = ComponentVersions.createInitial(attributes3rdParty);
		// Record 0 must have a VW-MCD version. Without it the whole list is empty and the ECF
		// counts as unreleased.
		if (componentVersions == null) {
			return Collections.emptyList();
		}
		releaseVersions.add(componentVersions);
		// createNext raises the index by exactly one and never returns null, so the loop ends once
		// index lastComponentVersion has been added.
		while (componentVersions.componentVersion != lastComponentVersion) {
			componentVersions = componentVersions.createNext(attributes3rdParty);
			releaseVersions.add(componentVersions);
		}
		return releaseVersions;
	}

	@Nonnull
	private static final Matcher versionMatcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher("");

	/*
	 * Versionsstrings der Form x.y.z werden ohne Leading-Zeros und ohne umgebende Leerzeichen vereinheitlicht.
	 */
	@Nonnull
	private static final String normalizeVersionString(@Nonnull final String version) {
		synchronized (versionMatcher) {
			// The trimmed input must match x.y.z as a whole. Digit groups too large for an int
			// make Integer.valueOf throw NumberFormatException.
			if (versionMatcher.reset(version.trim()).matches()) {
				return String.format("%d.%d.%d",
									Integer.valueOf(versionMatcher.group(1)),
									Integer.valueOf(versionMatcher.group(2)),
									Integer.valueOf(versionMatcher.group(3)));
			}
		}
		// Input that does not fit the pattern is returned unchanged and untrimmed, for example
		// "5.1".
		return version;
	}


	/*
	 * D-PDU-Hersteller
	 */
	enum DPduApiVendor {

		/**
		 * Each constant supplies, per vendor, which record field is checked, displayed and counted
		 * when deciding whether a match is current.
		 */
		VOLKSWAGEN {

			@Override
			public boolean isSupported() {
				return true;
			}

			@Override
			public boolean isVersionStringValid(@Nonnull final ComponentVersions versions) {
				return versions.vwDPduApiVersionValid();
			}

			@Override
			public boolean isVersionApproved(@Nullable final String pduApiVersion,
											 @Nonnull final ComponentVersions versions) {
				// Requiring a non-empty manifest value means that an empty reported version can
				// never match a record missing this vendor's version.
				return versions.vwDPduApiVersionValid() && versions.vwDPduApiVersion().equals(pduApiVersion);
			}

			@Override
			@Nonnull
			public String productName() {
				return "VW D-PDU API";
			}

			@Override
			public String versionString(@Nonnull final ComponentVersions versions) {
				return versions.vwDPduApiVersion();
			}

		},

		SOFTING {

			@Override
			public boolean isSupported() {
				return true;
			}

			@Override
			public boolean isVersionStringValid(@Nonnull final ComponentVersions versions) {
				return versions.softingDPduApiVersionValid();
			}

			@Override
			public boolean isVersionApproved(@Nullable final String pduApiVersion,
											 @Nonnull final ComponentVersions versions) {
				return versions.softingDPduApiVersionValid() && versions.softingDPduApiVersion().equals(pduApiVersion);
			}

			@Override
			@Nonnull
			public String productName() {
				return "Softing D-PDU API";
			}

			@Override
			public String versionString(@Nonnull final ComponentVersions versions) {
				return versions.softingDPduApiVersion();
			}

		},

		/**
		 * Keine Prüfung, da unbekannter D-PDU-Hersteller
		 */
		UNSUPPORTED {

			@Override
			public boolean isSupported() {
				return false;
			}

			@Override
			public boolean isVersionStringValid(@Nonnull final ComponentVersions versions) {
				return false;
			}

			@Override
			public boolean isVersionApproved(@Nullable final String pduApiVersion,
											 @Nonnull final ComponentVersions versions) {
				return false;
			}

			@Override
			@Nonnull
			public String productName() {
				return "D-PDU API Implementierung nicht ermittelbar";
			}

			@Override
			@Nonnull
			public String versionString(@Nonnull final ComponentVersions versions) {
				return "";
			}

		},

		/**
		 * Keine Prüfung, da kein D-PDU-Hersteller
		 */
		NONE {

			@Override
			public boolean isSupported() {
				return false;
			}

			@Override
			public boolean isVersionStringValid(@Nonnull final ComponentVersions versions) {
				return false;
			}

			@Override
			public boolean isVersionApproved(@Nullable final String pduApiVersion,
											 @Nonnull final ComponentVersions versions) {
				return false;
			}

			@Override
			@Nonnull
			public String productName() {
				return "D-PDU API Implementierung nicht ermittelbar";
			}

			@Override
			@Nonnull
			public String versionString(@Nonnull final ComponentVersions versions) {
				return "";
			}

		},

		/**
		 * Ends the constant list so that the abstract methods below can follow.
		 */
		;

		public abstract boolean isSupported();

		public abstract boolean isVersionStringValid(@Nonnull final ComponentVersions versions);

		public abstract boolean isVersionApproved(@Nullable final String pduApiVersion,
												  @Nonnull final ComponentVersions versions);

		@Nonnull
		public abstract String productName();

		@Nonnull
		public abstract String versionString(@Nonnull final ComponentVersions versions);

		@Nonnull
		static DPduApiVendor of(@Nullable String softwareName) {
			// A null or blank name maps to NONE. Any other name is lower-cased and searched for a
			// vendor substring.
			if (softwareName == null) {
				return NONE;
			}
			final String lowerCase = softwareName.trim().toLowerCase();
			if (lowerCase.isEmpty()) {
				return NONE;
			} else {
				// "volkswagen" is checked first, so a name that contains both vendor words maps to
				// VOLKSWAGEN. Names without either word map to UNSUPPORTED.
				if (lowerCase.contains("volkswagen")) {
					return VOLKSWAGEN;
				} else if (lowerCase.contains("softing")) {
					return SOFTING;
				}
			}
			return UNSUPPORTED;
		}

	}


	/**
	 * Interne immutable Speicherung der Releaseinformationen
	 */
	static final class ComponentVersions {

		/**
		 * Release index of this record (the z of x.y.z). buildReleaseVersionsList reads the field
		 * directly.
		 */
		public final int componentVersion;

		/**
		 * All three strings are normalized by getValue, and an empty string means the manifest key
		 * was absent.
		 */
		@Nonnull private final String vwmcdVersion;
		@Nonnull private final String vwDPduApiVersion;
		@Nonnull private final String softingDPduApiVersion;

		public final int componentVersion() {
			return this.componentVersion;
		}

		/**
		 * Valid means a VW-MCD version is present together with at least one of the two D-PDU API
		 * versions.
		 */
		public final boolean isValid() {
			return (vwmcdVersionValid() && anyDPduApiVersionValid());
		}

		public final boolean vwmcdVersionValid() {
			return !vwmcdVersion.isEmpty();
		}

		@Nonnull
		public final String vwmcdVersion() {
			return vwmcdVersion;
		}

		public final boolean anyDPduApiVersionValid() {
			return vwDPduApiVersionValid() || softingDPduApiVersionValid();
		}

		public final boolean vwDPduApiVersionValid() {
			return !vwDPduApiVersion.isEmpty();
		}

		@Nonnull
		public final String vwDPduApiVersion() {
			return vwDPduApiVersion;
		}

		public final boolean softingDPduApiVersionValid() {
			return !softingDPduApiVersion.isEmpty();
		}

		@Nonnull
		public final String softingDPduApiVersion() {
			return softingDPduApiVersion;
		}

		@Nonnull
		@Override
		public String toString() {
			return "ComponentVersions[" + componentVersion + "]: VW-MCD " + vwmcdVersion
				+ ", VW D-PDU API " + vwDPduApiVersion + ", Softing D-PDU API " + softingDPduApiVersion + "]";
		}

		@Override
		public int hashCode() {
			// Uses the same four fields as equals, so equal records hash equally.
			final int prime = 31;
			int result = 1;
			result = prime * result + componentVersion;
			result = prime * result + softingDPduApiVersion.hashCode();
			result = prime * result + vwDPduApiVersion.hashCode();
			result = prime * result + vwmcdVersion.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final ComponentVersions other = (ComponentVersions) obj;
			if (componentVersion != other.componentVersion)
				return false;
			if (!softingDPduApiVersion.equals(other.softingDPduApiVersion))
				return false;
			if (!vwDPduApiVersion.equals(other.vwDPduApiVersion))
				return false;
			if (!vwmcdVersion.equals(other.vwmcdVersion))
				return false;
			return true;
		}

		/**
		 * For index 2 this reads the keys "2_VWMCD", "2_VW_D-PDU_API" and "2_Softing_D-PDU_API".
		 * Missing keys become empty strings.
		 */
		private ComponentVersions(final int componentVersion,
									 @Nonnull final Manifest3rdPartyComponents attributes3rdParty) {
			this.componentVersion = componentVersion;
			this.vwmcdVersion = attributes3rdParty.getValue(componentVersion, Manifest3rdPartyComponents.ManifestName.VWMCD);
			this.vwDPduApiVersion = attributes3rdParty.getValue(componentVersion, Manifest3rdPartyComponents.ManifestName.VW_D_PDU_API);
			this.softingDPduApiVersion = attributes3rdParty.getValue(componentVersion, Manifest3rdPartyComponents.ManifestName.SOFTING_D_PDU_API);
		}

		/*
		 * Kopie von template mit geänderter VW-MCD-Version.
		 */
		private ComponentVersions(@Nonnull final String vwmcdVersion,
																 @Nonnull final ComponentVersions template)
		{
			this.componentVersion = template.componentVersion;
			// Normalizing again leaves an already normalized value unchanged. The other fields are
			// copied from the template as they are.
			this.vwmcdVersion = normalizeVersionString(vwmcdVersion);
			this.vwDPduApiVersion = template.vwDPduApiVersion;
			this.softingDPduApiVersion = template.softingDPduApiVersion;
		}

		@Nonnull
		private final ComponentVersions setVWMCDVersion(@Nonnull final String vwmcdVersion) {
			return new ComponentVersions(vwmcdVersion, this);
		}

		@CheckForNull
		static final ComponentVersions createInitial(@Nonnull final Manifest3rdPartyComponents attributes3rdParty) {
			// Index 0 is the base release. It is the only record whose missing VW-MCD version
			// rejects the whole list.
			final var created = new ComponentVersions(0, attributes3rdParty);
			return created.vwmcdVersionValid() ? created : null;
		}

		@Nonnull
		final ComponentVersions createNext(@Nonnull final Manifest3rdPartyComponents attributes3rdParty) {
			final var created = new ComponentVersions(this.componentVersion + 1, attributes3rdParty);
			// A missing VW-MCD version is inherited from the previous record, but D-PDU API
			// versions are not. For example, with 0_VWMCD=5.1.3 and only 1_VW_D-PDU_API present,
			// record 1 gets VW-MCD 5.1.3.
			return created.vwmcdVersionValid() ? created : created.setVWMCDVersion(this.vwmcdVersion);
		}

	}

	/**
	 * Hilfsklasse für Attributes-Objekt aus dem "Manifest.mf" mit den Freigaben
	 */
	static final class Manifest3rdPartyComponents {

		/*
		 * Schlüssel für ComponentVersions im Manifest.
		 */
		public enum ManifestName {

			VWMCD {
				@Override
				@Nonnull
				public final String attributeKey(final int componentVersion) {
					// Attribute names are the release index followed by a fixed suffix, for
					// example "0_VWMCD".
					return String.format("%d_VWMCD", componentVersion);
				}
			},

			VW_D_PDU_API {
				@Override
				@Nonnull
				public final String attributeKey(final int componentVersion) {
					return String.format("%d_VW_D-PDU_API", componentVersion);
				}
			},

			SOFTING_D_PDU_API {
				@Override
				@Nonnull
				public final String attributeKey(final int componentVersion) {
					return String.format("%d_Softing_D-PDU_API", componentVersion);
				}
			},

			;

			@Nonnull
			public abstract String attributeKey(final int componentVersion);

			@Nonnull
			public static final String section3rdPartyComponents() {
				// Name of the manifest section that holds every release attribute.
				return "3rd-Party-Components";
			}
		}

		@Nonnull
		private final Attributes attributes;

		private Manifest3rdPartyComponents(@Nullable Attributes attributes) {
			// A manifest without this section yields null. It is replaced by empty Attributes so
			// that getValue and isEmpty work without null checks.
			if (attributes == null) {
				// Darf nicht NULL sein. Tritt bei unsauberem Jar ohne Freigabeinformationen auf.
				log.error(String.format("Keine Informationen zu den \"%s\" im Manifest.mf gefunden",
										ManifestName.section3rdPartyComponents()));
				this.attributes = new Attributes();
			} else {
				this.attributes = attributes;
			}
		}

		/*
		 * Liest einen Wert aus den Attributen.
		 * Ist der Wert in der Manifest nicht vorhanden wird ein leerer String zurückgeliefert.
		 */
		@Nonnull
		public final String getValue(final int componentVersion, @Nonnull final ManifestName key) {
			// Attributes looks names up case-insensitively. A found value is normalized so it
			// compares equal to the normalized connected versions.
			String value = attributes.getValue(key.attributeKey(componentVersion));
			if (value == null) {
				return "";
			}
			return normalizeVersionString(value);
		}

		public final boolean isEmpty() {
			return attributes.isEmpty();
		}

		public int size() {
			return attributes.size();
		}

		@Nonnull
		static Manifest3rdPartyComponents load() {
			// try-with-resources closes the stream. Any Throwable while opening or parsing gives
			// empty attributes, logged only at debug level.
			try (InputStream manifestStream = manifestStream()) {
				return load(manifestStream);
			} catch (Throwable t) {
				log.debug("Fehler beim Lesen für Releasedaten", t);
				return new Manifest3rdPartyComponents(new Attributes());
			}
		}

		/*
		 * liest das Attributes-Objekt aus Releasedaten.
		 *
		 * Bei einem Fehler wird ein leeres Attributes-Objekt zurückgeliefert.
		 */
		@Nonnull
		static Manifest3rdPartyComponents load(@Nullable InputStream manifestStream) {
			// A null stream skips parsing and yields empty attributes.
			if (manifestStream != null) {
				try {
					// The empty stream from manifestStream parses to a manifest without sections.
					// getAttributes then returns null, and the constructor logs the missing
					// section.
					final Manifest manifest = new Manifest(manifestStream);
					final Attributes attributes3rdParty = manifest.getAttributes(ManifestName.section3rdPartyComponents());
					return new Manifest3rdPartyComponents(attributes3rdParty);
				} catch (IOException e) {
					log.error("Releasedaten können nicht geladen werden", e);
				}
			}
			return new Manifest3rdPartyComponents(new Attributes());
		}

		/*
		 * Liefert aus dem Manifest den Stream für die Releasedaten.
		 *
		 * Im Fehlerfall wird ein leerer Stream geliefert.
		 */
		@Nonnull
		private static InputStream manifestStream() {
			// If no URL is found or opening it fails, an empty stream is returned, so load never
			// receives null from here.
			final URL url = manifestUrl();
			if (url != null) {
				try {
					return url.openStream();
				} catch (IOException e) {
					log.info("Releasedaten können nicht geladen werden", e);
				}
			}
			return emptyInuptStream();
		}

		/*
		 * Liefert die URL der Manifest-Datei aus dem EcuComFrameworkImpl.jar oder null.
		 */
		@CheckForNull
		static final URL manifestUrl() {
			try {
				// Lists every MANIFEST.MF visible to this class loader and returns the first whose
				// URL contains the JAR name.
				final Enumeration<URL> urlEnum = Manifest3rdPartyComponents.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
				while (urlEnum.hasMoreElements()) {
					URL url = urlEnum.nextElement();
					if (url.toExternalForm().contains("EcuComFrameworkImpl.jar")) {
						return url;
					}
				}
				// Reached when no manifest URL contained the JAR name.
				log.error("Jar nicht gefunden");
			} catch (IOException e) {
				log.error("Jar nicht gefunden", e);
			}
			return null;
		}

		@Nonnull
		private static ByteArrayInputStream emptyInuptStream() {
			return new ByteArrayInputStream(new byte[0]);
		}

	}

	/**
	 * Interne immutable Speicherung der ECF-Version
	 */
	static final class EcfVersion {

		@Nonnull
		private static final Pattern ecfVersionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

		@Nonnull
		private final String ecfVersion;
		@Nonnull
		private final String ecfCodeVersion;
		private final int ecfReleaseCount;

		/**
		 * For example, "3.2.2" gives code version "3.2" and release count 3. "0.0.0" fails the
		 * major > 0 test and "3.2" does not match, so both keep the raw string as code version
		 * with count 0.
		 */
		EcfVersion(@Nonnull String ecfVersion) {
			this.ecfVersion = ecfVersion;
			Matcher validVersionMatcher = ecfVersionPattern.matcher(ecfVersion);
			if (validVersionMatcher.matches()) {
				final int major = Integer.parseInt(validVersionMatcher.group(1));
				final int minor = Integer.parseInt(validVersionMatcher.group(2));
				final int revision = Integer.parseInt(validVersionMatcher.group(3));
				if(major > 0 && minor >= 0 && revision >= 0) {
					this.ecfCodeVersion = String.format("%d.%d", major, minor);
					// A revision of z means releases 0 through z, hence z + 1 records.
					this.ecfReleaseCount = revision + 1;
				} else {
					this.ecfCodeVersion = this.ecfVersion;
					this.ecfReleaseCount = 0;
				}
			} else {
				this.ecfCodeVersion = this.ecfVersion;
				this.ecfReleaseCount = 0;
			}
		}

		@Nonnull
		@Override
		public final String toString() {
			return "EcfVersion " + versionString() + ": "
				+ (isReleased() ? " freigegeben, " : " nicht freigegeben, ") + releaseCount()
				+ " Freigaben/Releases für ECF-Codeversion " + codeVersion();
		}

		public final boolean isReleased() {
			return ecfReleaseCount > 0;
		}

		public final int releaseCount() {
			return ecfReleaseCount;
		}

		@Nonnull
		public final String versionString() {
			return ecfVersion;
		}

		@Nonnull
		public final String codeVersion() {
			return ecfCodeVersion;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The raw version string is ignored, so "03.2.2" and "3.2.2" are equal: both give code
			// version "3.2" and release count 3.
			result = prime * result + ecfCodeVersion.hashCode();
			result = prime * result + ecfReleaseCount;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final EcfVersion other = (EcfVersion) obj;
			if (!ecfCodeVersion.equals(other.ecfCodeVersion))
				return false;
			if (ecfReleaseCount != other.ecfReleaseCount)
				return false;
			return true;
		}

	}

}
