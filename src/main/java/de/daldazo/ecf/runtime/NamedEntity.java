package de.daldazo.ecf.runtime;

import java.util.Objects;

/**
 * Der Typ <code>NamedEntity</code> ist die Basis für Elemente mit Kurzname, Langname, Text-ID und Beschreibung.
 */
public abstract class NamedEntity {
	/**
	 * Kurzname des Elements.
	 */
	protected final String shortName;
	/**
	 * Langform für den Namen des Elements.
	 */
	protected final String longName;
	/**
	 * Referenz des Elements auf einen Textbaustein.
	 */
	protected final String textId;
	/**
	 * Eine Beschreibung des Elements.
	 */
	protected final String description;

	@Override
	public String toString() {
		// The description is left out of the text. Values appear quoted, for example
		// shortName="P1", longName="", textId="".
		return "shortName=\"" + shortName + "\", longName=\"" + longName + "\", textId=\"" + textId + "\"";
	}

	/**
	 * No null checks are made here, because the Builder setters already map null to "" and the
	 * Builder trims the short name.
	 */
	protected NamedEntity(Builder<?> builder) {
		shortName = builder.shortName;
		longName = builder.longName;
		textId = builder.textId;
		description = builder.description;
	}

	/**
	 * The short name must not be null, or NullPointerException is thrown. Other null values become
	 * "". Unlike the Builder path, the short name is not trimmed.
	 */
	protected NamedEntity(String shortName, String longName, String textId, String description) {
		this.shortName = Objects.requireNonNull(shortName);
		this.longName = (longName != null) ? longName : "";
		this.textId = (textId != null) ? textId : "";
		this.description = (description != null) ? description : "";
	}

	/**
	 * Liefert den <code>shortName</code> des Elements.
	 * 
	 * @return
	 *         der Kurzname des Elements.
	 */
	public final String getShortName() {
		return shortName;
	}

	/**
	 * Liefert den <code>longName</code> des Elements.
	 * 
	 * @return
	 *         einen nicht eindeutigen Klarnamen des Elements.
	 */
	public final String getLongName() {
		return longName;
	}

	/**
	 * Ermittelt, ob eine Text-ID beim Elementen vorhanden ist.
	 * 
	 * @return <code>true</code>, wenn eine Text-ID vom Element bekannt ist, sonst <code>false</code>.
	 */
	public final boolean isTextIdAvailable() {
		// This relies on textId never being null, which both constructors ensure.
		return !textId.isEmpty();
	}

	/**
	 * Liefert die Text-ID des Elements.
	 * 
	 * @return die Text-ID, wenn eine Text-ID vom Element bekannt ist, sonst eine leere Zeichenkette.<br />
	 *         <b>Hinweis</b>: Die Methode <code>isTextIdAvailable</code> ist vor Verwendung der <code>getTextID</code>-Methode zu verwenden.
	 */
	public final String getTextID() {
		return textId;
	}

	/**
	 * Liefert die Beschreibung für ein definiertes Element.
	 * 
	 * @return eine String mit der Beschreibung des Elements. Sollte keine Beschreibung vorhanden sein, enthält sie eine Leerzeichenkette.
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * Abstrakte Basisklasse für Element-Eigenschaften innerhalb der Typhierarchie.
	 *
	 * @param <B>
	 */
	public static abstract class Builder<B extends Builder<B>> {
		/**
		 * B is the concrete builder type. Each subclass must pass itself as B so the chained
		 * setters return that subclass.
		 */
		private final String shortName;
		private String longName = "";
		private String textId = "";
		private String description = "";

		protected Builder(String shortName) {
			// A null short name throws NullPointerException. Whitespace at the edges is removed,
			// so " P1 " becomes "P1".
			this.shortName = shortName.trim();
		}

		/**
		 * Liefert den <code>shortName</code> des Elements.
		 * 
		 * @return
		 *         der um Leerzeichen am Rand bereinigte Kurzname.
		 */
		public final String getShortName() {
			return shortName;
		}

		@SuppressWarnings("unchecked")
		protected B self() {
			// This cast is only valid when B is the runtime class of this builder, as the type
			// declaration requires.
			return (B) this;
		}

		/**
		 * Setzt den <code>longName</code> und die <code>textId</code> des Elements.
		 * 
		 * @param longName
		 *            Langform für den Namen des MCD-Objekts
		 * @param textId
		 *            Statische Referenz des MCD-Objekts auf einen Textbaustein
		 */
		public B longName(String longName, String textId) {
			// Both values are set together, and a null in either one becomes "".
			this.longName = (longName != null) ? longName : "";
			this.textId = (textId != null) ? textId : "";
			return self();
		}

		/**
		 * Setzt den <code>longName</code> des Elements.
		 * 
		 * @param longName
		 *            Langform für den Namen des MCD-Objekts
		 */
		public B longName(String longName) {
			this.longName = (longName != null) ? longName : "";
			return self();
		}

		/**
		 * Setzt die Text-ID des Elements.
		 * 
		 * @param textId
		 *            Statische Referenz des MCD-Objekts auf einen Textbaustein
		 */
		public B textId(String textId) {
			this.textId = (textId != null) ? textId : "";
			return self();
		}

		/**
		 * Verwendet einen kurzen Beschreibungstext.
		 * 
		 * @param description
		 *            Beschreibung des MCD-Objekts
		 */
		public B description(String description) {
			this.description = (description != null) ? description : "";
			return self();
		}
	}
}
