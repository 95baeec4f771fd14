/*
 * Wraps one unstructured request parameter of a diagnostic request, holding the MCD request
 * parameter together with an EcuComDiagValue built from its current or default value. The
 * constructor guarantees that a value exists before wrapping it. A LengthKey without a default is
 * patched to 8, and any other parameter without a value gets a fresh value set to a zero or empty
 * default for its data type. Each getter clears the last error, delegates to diagValue and, on a
 * null result, logs and copies diagValue's last error. Each setter writes into diagValue first and
 * only on success pushes diagValue's MCD value into the MCD request parameter, so both hold the
 * same value. The unit text id is fetched lazily from the MCD server and cached.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDParameter;
import asam.d.MCDRequestParameter;
import asam.d.MCDScaleConstraints;
import asam.d.MCDValue;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComScaleConstraint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasse zur Kapselung eines Requestparameters, welcher unstrukturiert ist.
 * Dazu gehören Parameter, die keine Objekte (Strukturen, Tabellen) sind wie <code>PhysConst,
 * PhysType, Code, CodedConst, LengthKey</code>. Zum Anfordern muss der Wert des Parameters
 * geeignet gesetzt werden
 *
 */
public class EcuComDiagRequestParameterSimple extends EcuComDiagRequestParameter
  implements IEcuComDiagRequestParameterSimple
{
  
  private static final Log LOG = LogFactory.getLog(EcuComDiagRequestParameterSimple.class);


  /** Wert des Parameters */
  private EcuComDiagValue diagValue;

  /** Referenz (ID) auf den TextTable-Eintrag der Einheit (kann null sein) */
  private String unitTextId;
  
  /**
   * Konstruktor
   *
   * @param    parentDiagRequest      MCD-Parent des Parameters
   * @param    mcdParameterReference   MCD-Parameter
   * @throws EcuComException 
   */
  protected EcuComDiagRequestParameterSimple(final IEcuComDiagRequest parentDiagRequest,
      final MCDParameter mcdParameterReference) throws EcuComException {
    
    // Must run first, because every later step reads the parameter through getMcdParameter() or
    // mcdParameterReference from the superclass.
    super(parentDiagRequest, mcdParameterReference);

    // Prüfen auf spezielle Keys (Typ 26: LengthKey)
    try
    {
      // The cast is needed because createValue and setValue, used only in the LengthKey patch
      // below, are request-parameter methods.
      MCDRequestParameter requestParameter = (MCDRequestParameter) mcdParameterReference;
      // If getType throws, the outer catch only logs the error, and construction carries on with
      // the value setup.
      if (mcdParameterReference.getType() == 26) 
      {
        try 
        {
          // Reading the value throws MCDException when the parameter has no default, and that
          // exception is what triggers the patch.
          long size = mcdParameterReference.getValue().getUint32();
          LOG.info("LengthKey with size = " + size);
        }
        catch (MCDException ex) 
        {
          // Ohne Default-Wert wird der LengthKey auf 8 gesetzt
          LOG.info("LengthKey without Default-Value!!!");
          // The patched value is written back into the MCD parameter, so the getValue call in the
          // next block finds a length of 8 instead of failing again.
          final MCDValue lengthkeyValue = requestParameter.createValue();
          LOG.info("created...");
          lengthkeyValue.setUint32(8);
          requestParameter.setValue(lengthkeyValue);
          LOG.info("LengthKey gepatcht!!!");
        }
      }      
    }
    catch (MCDException ex) 
    {
      // A failed type check is not fatal; the value setup below still runs and can still succeed.
      LOG.error("Datentyp des Parameters nicht bekannt!");
      // Kein throw
    }
    
    try
    {
      MCDValue mcdValue = null;
      try
      {
        // For a patched LengthKey, this returns the value of 8 set above.
        mcdValue = getMcdParameter().getValue();
      }
      catch (MCDException x)
      {
        LOG.info("No (default) value available, creating a request parameter value");
        // The fresh value is only filled with a default and wrapped in diagValue; it reaches the
        // MCD parameter the first time a setter succeeds.
        mcdValue = ((MCDRequestParameter) getMcdParameter()).createValue();
        setDefaultValue(mcdValue);
      }
      
      // The value range info is captured once here, and getValueRangeInfo later returns this
      // snapshot instead of asking the MCD parameter again.
      diagValue = new EcuComDiagValue(mcdValue, getMcdParameter().getValueRangeInfo());
    }
    catch (MCDException ex)
    {
      LOG.error("Fehler bei der Erstellung eines Request-Parameters: " + CommonMcd.mkString(ex));
      // Any MCDException from getValue fallback creation, setDefaultValue or the range info aborts
      // construction, wrapped with code 3019.
      throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3019);
    }
    
    // null means that no lookup has happened yet, which getUnitTextID relies on for lazy loading.
    unitTextId = null;

  }
  
  /**
   * Calls getUnitTextID only for its side effect of loading the cache, then tests the cached
   * field. Example: a server answer of "" gives false, and because "" is not null it stays cached
   * and the server is not asked again.
   */
  @Override
  public boolean isUnitTextIdAvailable()
  {
    getUnitTextID();
    
    if (unitTextId != null && unitTextId.length() > 0)
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * The server is asked only while the cache is null, so a failed lookup leaves null and the next
   * call retries, while any non-null answer, even an empty one, is kept for good. The last error
   * is reset only when a lookup is actually attempted.
   */
  @Override
  public String getUnitTextID()
  {
    if (unitTextId == null)
    {
      resetLastError();
      try
      {
        unitTextId = getMcdServer().getUnitTextID(getMcdParameter());
      }
      catch (MCDException ex)
      {
        // A failed lookup is logged only at trace level and sets no last error; callers see it
        // only as a null return.
        if (LOG.isTraceEnabled())
          LOG.trace("TI fuer Einheit konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
      }
    }
    
    return unitTextId;
  }  
  
  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getBigInteger()
   */
  @Override
  public BigInteger getBigInteger() {
    // Resetting first means that a caller who checks the last error after this call sees only this
    // call's outcome; every getter and setter below follows the same pattern.
    resetLastError();
    try {
      BigInteger value = diagValue.getBigInteger();
      if (value != null) {
        return value;
      } else {
        // A null from diagValue means the stored value is not of this type, and the detailed
        // reason is taken over from diagValue's last error.
        LOG.error("Datentyp ist nicht BIGINTEGER: " + getShortName());
        setLastError(diagValue.getLastError());
        return null;
      }
    } catch (NullPointerException ex) {
      LOG.error("Datentyp ist nicht BIGINTEGER");
      setLastError(diagValue.getLastError());
      return null;
    }
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getBitfield()
   */
  @Override
  public byte[] getBitfield() {
    resetLastError();
    // Bitfield and bytefield values are separate kinds in diagValue, so a value stored as one is
    // not returned by the getter for the other.
    byte[] value = diagValue.getBitfield();
    if (value == null) {
      LOG.error("Datentyp ist nicht BITFIELD f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getBoolean()
   */
  @Override
  @CheckForNull
  public Boolean getBoolean() {
    resetLastError();
    // The boxed Boolean uses null as the failure signal, hence @CheckForNull; a caller that
    // unboxes without checking gets a NullPointerException on a type mismatch.
    Boolean value = diagValue.getBoolean();
    if (value == null) {
      LOG.error("Datentyp ist nicht BOOLEAN f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getByte()
   */
  @Override
  public Byte getByte() {
    resetLastError();
    Byte value = diagValue.getByte();
    if (value == null) {
      LOG.error("Datentyp ist nicht BYTE f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getBytefield()
   */
  @Override
  public byte[] getBytefield() {
    resetLastError();
    byte[] value = diagValue.getBytefield();
    if (value == null) {
      LOG.error("Datentyp ist nicht BYTEFIELD f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getDouble()
   */
  @Override
  public Double getDouble() {
    resetLastError();
    Double value = diagValue.getDouble();
    if (value == null) {
      LOG.error("Datentyp ist nicht DOUBLE f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getFloat()
   */
  @Override
  public Float getFloat() {
    resetLastError();
    Float value = diagValue.getFloat();
    if (value == null) {
      LOG.error("Datentyp ist nicht FLOAT f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getInteger()
   */
  @Override
  public Integer getInteger() {
    resetLastError();
    Integer value = diagValue.getInteger();
    if (value == null) {
      LOG.error("Datentyp ist nicht INTEGER f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getLong()
   */
  @Override
  public Long getLong() {
    resetLastError();
    Long value = diagValue.getLong();
    if (value == null) {
      LOG.error("Datentyp ist nicht LONG f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getShort()
   */
  @Override
  public Short getShort() {
    resetLastError();
    Short value = diagValue.getShort();
    if (value == null) {
      LOG.error("Datentyp ist nicht SHORT f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getString()
   */
  @Override
  public String getString() {
    resetLastError();
    String value = diagValue.getString();
    if (value == null) {
      LOG.error("Datentyp ist nicht STRING f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getValueAsObject()
   */
  @Override
  public Object getValueAsObject() {
    resetLastError();
    // Returns the stored value whatever its type; null here is treated as a read failure rather
    // than a type mismatch.
    Object value = diagValue.getValue();
    if (value == null) {
      LOG.error("Fehler beim Lesen des Werts");
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getValueAsBigInteger()
   */
  @Override
  public BigInteger getValueAsBigInteger() {
    resetLastError();
    // Per its log text, this family of getters reports a failed conversion, so diagValue converts
    // the stored value rather than requiring an exact type match as getBigInteger does.
    BigInteger value = diagValue.getValueAsBigInteger();
    if (value == null) {
      LOG.error("Wert konnte nicht in BigInteger konvertiert werden f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getValueAsDouble()
   */
  @Override
  public Double getValueAsDouble() {
    resetLastError();
    Double value = diagValue.getValueAsDouble();
    if (value == null) {
      LOG.error("Wert konnte nicht in Double konvertiert werden f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getValueAsFloat()
   */
  @Override
  public Float getValueAsFloat() {
    resetLastError();
    Float value = diagValue.getValueAsFloat();
    if (value == null) {
      LOG.error("Wert konnte nicht in Float konvertiert werden f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getValueAsInteger()
   */
  @Override
  public Integer getValueAsInteger() {
    resetLastError();
    Integer value = diagValue.getValueAsInteger();
    if (value == null) {
      LOG.error("Wert konnte nicht in Integer konvertiert werden f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getValueAsLong()
   */
  @Override
  public Long getValueAsLong() {
    resetLastError();
    Long value = diagValue.getValueAsLong();
    if (value == null) {
      LOG.error("Wert konnte nicht in Long konvertiert werden f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#getValueAsString()
   */
  @Override
  public String getValueAsString() {
    resetLastError();
    String value = diagValue.getValueAsString();
    if (value == null) {
      LOG.error("Wert konnte nicht in String konvertiert werden f\u00fcr: " + getShortName());
      setLastError(diagValue.getLastError());
      return null;
    }
    return value;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(java.math.BigInteger)
   */
  @Override
  public boolean setValue(BigInteger value) {
    resetLastError();
    // A null argument returns false before diagValue is touched, and no last error is set, so
    // getLastError stays reset after this failure.
    if (value == null) {
      LOG.error("Fehler beim Setzen des BIGINTEGER-Werts - Argument ist <null>");
      return false;
    }
    // diagValue validates and stores the value first, and the MCD parameter is updated only if
    // that step succeeds.
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des BIGINTEGER-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        // Pushing diagValue's MCD value makes the new value part of the request. If this throws,
        // diagValue already holds the new value while the MCD parameter keeps the old one, and the
        // call returns false.
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(byte)
   */
  @Override
  public boolean setValue(byte value) {
    resetLastError();
    // A primitive argument cannot be null, so no argument check is needed before delegating.
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des BYTE-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
      
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(byte[])
   */
  @Override
  public boolean setValue(byte[] value) {
    resetLastError();
    // The same method serves byte arrays of either kind, and the log labels failures as BITFIELD.
    // There is no null check here, so a null array goes straight to diagValue.
    boolean result = diagValue.setValue(value);
    if (!result) {
      LOG.error("Fehler beim Setzen des BITFIELD-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(boolean)
   */
  @Override
  public boolean setValue(boolean value) {
    resetLastError();
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des BOOLEAN-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(double)
   */
  @Override
  public boolean setValue(double value) {
    resetLastError();
    // Same two-step update as the other setters: diagValue first, then the MCD parameter, with the
    // MCD exception turned into an EcuComDiagError.
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des DOUBLE-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(float)
   */
  @Override
  public boolean setValue(float value) {
    resetLastError();
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des FLOAT-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(int)
   */
  @Override
  public boolean setValue(int value) {
    resetLastError();
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des INTEGER-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(long)
   */
  @Override
  public boolean setValue(long value) {
    resetLastError();
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des LONG-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(short)
   */
  @Override
  public boolean setValue(short value) {
    resetLastError();
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des SHORT-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValue(java.lang.String)
   */
  @Override
  public boolean setValue(String value) {
    resetLastError();
    if (value == null) {
      LOG.error("Fehler beim Setzen des STRING-Werts - Argument ist <null>");
      return false;
    }
    // Like setValue(BigInteger), a null string is rejected above without setting a last error.
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des STRING-Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple#setValueAsString(java.lang.String)
   */
  @Override
  public boolean setValueAsString(String value) {
    resetLastError();
    // Uses the same diagValue.setValue(String) as setValue(String) but skips the null check, so a
    // null reaches diagValue and its result decides the outcome.
    boolean result = diagValue.setValue(value);

    if (!result) {
      LOG.error("Fehler beim Setzen des Werts: " + getShortName());
      setLastError(diagValue.getLastError());
    } else {
      try {
        getMCDRequestParameter().setValue(diagValue.getMcdValue());
        result = true;
      } catch (MCDException ex) {
        LOG.error("Fehler beim Setzen des Parameters <" + getShortName() + ">: " + CommonMcd.mkString(ex));
        setLastError(new EcuComDiagError(ex));
        result = false;
      }
    }
    return result;
  }


  @Override
  public int getValueRangeInfo() {
    // This is the range info captured in the constructor, not a fresh read.
    return diagValue.getValueRangeInfo();

  }

  @Override
  public List<IEcuComScaleConstraint> getScaleConstraints() throws EcuComException {

    try {
      // The constraints come from the database object's internal constraint, not from the runtime
      // value, so they do not change when the value is set.
      MCDScaleConstraints constraints = mcdParameterReference.getDbObject().getInternalConstraint().getScaleConstraints();
      // The initial capacity is the constraint count narrowed to int.
      List<IEcuComScaleConstraint> list = new ArrayList<IEcuComScaleConstraint>((int) constraints.getCount());
      // Each item is wrapped in the order of its index, and the count is read again on each pass.
      for (int i = 0; i < constraints.getCount(); ++i) {
        list.add(new EcuComScaleConstraint(constraints.getItemByIndex(i)));
      }
      return list;
    } catch (MCDException e) {
      // A failure returns an empty list and sets the last error instead of throwing, so an empty
      // result is ambiguous unless the caller also checks the last error.
      LOG.error("Fehler beim Lesen der ScaleConstraints <" + getShortName() + ">: " + CommonMcd.mkString(e));
      setLastError(new EcuComDiagError(e));
      return new ArrayList<IEcuComScaleConstraint>();
    }
  }
  
  
    
  /**
   * Sets a default value (empty or zero) matching the data type of the given value.
   * @param value The value in question
   * @throws MCDException
   */
  protected static void setDefaultValue(final MCDValue value) throws MCDException {
    // Each listed data-type code calls the setter named for that type with zero, false or an empty
    // string or array. Unsigned types use the next wider Java type, for example Uint8 as short,
    // because 255 does not fit into a signed byte, whose maximum is 127; Uint64 uses BigInteger
    // for the same reason.
    switch(value.getDataType()) {
      case 1: value.setAsciistring(""); break;
      case 2: value.setBitfield(new byte[0]); break;
      case 3: value.setBytefield(new byte[0]); break;
      case 4: value.setFloat32(0f); break;
      case 5: value.setFloat64(0.0); break;
      case 6: value.setInt16((short)0); break;
      case 7: value.setInt32(0); break;
      case 8: value.setInt64(0L); break;
      case 9: value.setInt8((byte)0); break;
      case 10: value.setUint16(0); break;
      case 11: value.setUint32(0L); break;
      case 12: value.setUint64(new BigInteger("0")); break;
      case 13: value.setUint8((short)0); break;
      case 14: value.setUnicode2string(""); break;
      case 19: value.setBoolean(false); break;
      // Other codes leave the value as createValue made it, and the constructor still wraps it in
      // diagValue.
      default: LOG.info("No creation of a default for value of type " + value.getDataType()); break;
    }
  }
  
}
