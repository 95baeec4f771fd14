package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.math.BigInteger;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * Unstrukturierter Request-Parameter mit einem Wert. Die Getter liefern <code>null</code>, wenn der
 * Wert nicht vom erfragten Typ ist; die Setter liefern <code>false</code> bei einem Fehler.
 */
public interface IEcuComDiagRequestParameterSimple extends IEcuComDiagRequestParameter {

	boolean isUnitTextIdAvailable();

	String getUnitTextID();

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
	Object getValueAsObject();

	BigInteger getValueAsBigInteger();

	Double getValueAsDouble();

	Float getValueAsFloat();

	Integer getValueAsInteger();

	Long getValueAsLong();

	String getValueAsString();

	boolean setValue(BigInteger value);

	boolean setValue(byte value);

	boolean setValue(byte[] value);

	boolean setValue(boolean value);

	boolean setValue(double value);

	boolean setValue(float value);

	boolean setValue(int value);

	boolean setValue(long value);

	boolean setValue(short value);

	boolean setValue(String value);

	boolean setValueAsString(String value);

	/**
	 * @return die Bereichsinformation des Werts
	 */
	int getValueRangeInfo();

	/**
	 * @return die Skalierungsgrenzen des Parameters
	 * @throws EcuComException bei einem Laufzeitfehler
	 */
	List<IEcuComScaleConstraint> getScaleConstraints() throws EcuComException;
}
