package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

import java.math.BigInteger;

import javax.annotation.CheckForNull;

/**
 * Lesbarer Wert eines Parameters. Die Getter liefern <code>null</code>, wenn der Wert nicht vom
 * erfragten Typ ist.
 */
public interface IEcuComDiagValueReadOnly {

	BigInteger getBigInteger();

	byte[] getBitfield();

	@CheckForNull
	Boolean getBoolean();

	Byte getByte();

	byte[] getBytefield();

	Double getDouble();

	Float getFloat();

	Integer getInteger();

	Long getLong();

	Short getShort();

	String getString();

	/**
	 * @return der Wert in seinem eigenen Typ
	 */
	Object getValue();

	/**
	 * @return der Wert als Zeichenkette
	 */
	String getValueAsString();

	/**
	 * @return der Datentyp des Werts (Code aus {@link EcuComDiagDataType})
	 */
	int getValueType();
}
