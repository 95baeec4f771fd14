/*
 * Wraps vehicle-interface I/O controls on one MCD interface behind small typed methods. Each call
 * builds an input MCDValue (an empty byte field, a caller-supplied address, or a value converted
 * from a framework diagnostic value), sends it through execIOCtrl with a control name, input item
 * type and output size, and decodes the returned MCDValues. In those results, index 0 holds a
 * result type and index 1 a byte field, which is read as little-endian 32-bit integers. The server
 * and interface are fixed at construction and shared by every method. Several methods first check
 * the interface's module type name or long name, and several turn MCDException into a fallback
 * return value instead of throwing.
 */
package de.daldazo.ecf.server.vwmcd.utils;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDProject;
import asam.d.MCDValue;
import asam.d.MCDValues;

import de.daldazo.framework.IEcuComFrameworkIntern;
import de.daldazo.framework.interfaces.ClampPowerState;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class McdIOCtl
{
	private static final Log	LOG													= LogFactory.getLog(McdIOCtl.class);

	//
	//
	// Konstanten
	/**
	 * <p>
	 * Standardoptionen fuer eine vollstaendige Ermittlung der Schnittstellen.
	 * </p>
	 */
	public static final String					DEFAULT_OPTIONS_DETECTINTERFACES	= "PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST' "
																							+ "PreselectionMode='None' "
																							+ "PreselectionValue='' " + "CombinationMode='DoIP-Vehicle' "
																							+ "VehicleDiscoveryTime='1000'";

	/**
	 * Returned by getServiceSetIdentifier whenever the I/O control or its decoding fails with an
	 * MCDException, because the result variable is only overwritten after a successful decode.
	 */
	public static final String					DEFAULT_NO_SSIDS_FOUND				= "NOSSID";

	/**
	 * Praefix einer gueltigen SSID.
	 * <p>
	 * Es wird aktuell nicht verwendet.
	 * </p>
	 */
	public static final String					START_OF_VALID_SSID					= "Inf.SSID=";

	//
	//
	// Objektfelder
	@Nonnull
	private final IEcuComMcdServer				mcdServer;
	/**
	 * Target of every I/O control call; its module type name, long name and status also decide
	 * whether some methods act at all.
	 */
	@Nonnull
	private final MCDInterface					mcdInterface;

	//
	//
	// Konstruktoren
	public McdIOCtl(@Nonnull final IEcuComMcdServer mcdServer, @Nonnull final MCDInterface mcdInterface)
	{
		this.mcdServer = mcdServer;
		this.mcdInterface = mcdInterface;
	}

	//
	//
	// Objektmethoden
	/**
	 * Einschalten, bzw. Ausschalten der 12V-Spannung (nicht implementiert)
	 * 
	 * @param activate true = einschalten, false = ausschalten
	 * @throws EcuComMcdException immer
	 */
	public void set12VActivation(final boolean activate) throws EcuComMcdException
	{
		LOG.error("set12VActivation - Not implemented Yet");

		EcuComException ex = new EcuComException("set12VActivation - Not implemented Yet");
		throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
	}

	/**
	 * Returns 999 unless the interface is not DoIP and its module type name contains the fixed
	 * module marker. Otherwise it sends the WLAN status control with an empty byte field and reads
	 * a signed int at byte offset 12 of result item 1. That reading is clamped into the range
	 * -100..0; any MCDException yields 999.
	 */
	public short getWlanConnectionQuality(final boolean isDoIP) throws EcuComMcdException
	{
		short wlanConnectionQuality = 999; // wird zurueckgegeben, wenn die Funktionalitaet nicht unterstuetzt wird oder ein Fehler auftritt
		if (!isDoIP && this.mcdInterface.getModuleTypeName_NSF().contains("VAS6154"))
		{
			try
			{
				final MCDValue mcdValueInput = this.mcdServer.createMCDValue();
				final byte[] bytefield = new byte[]
				{};
				mcdValueInput.setBytefield(bytefield);

				final String control = "PDU_IOCTL_GET_WLAN_STATUS";
				final int inputItemType = 0;
				// The sixteen bytes requested cover the int read at offset 12 (bytes 12..15); a
				// shorter returned field makes intFromBytes throw IndexOutOfBoundsException, which
				// is not caught here.
				final long outputSize = 16L;

				final MCDValues mcdValues = this.mcdInterface.execIOCtrl(control, mcdValueInput, inputItemType, outputSize);

				// Index 1: Wert
				MCDValue mcdValue = mcdValues.getItemByIndex(1L);
				final int signalstaerke = intFromMcdBytefield(mcdValue, 12);

				// auf den Bereich zwischen 0 und -100 begrenzen
				if (signalstaerke > 0)
				{
					// Clamping examples: a reading of 5 becomes 0, -120 becomes -100, and -45
					// passes through unchanged. Values in range fit in a short, so the cast below
					// cannot overflow.
					wlanConnectionQuality = 0;
				}
				else if (signalstaerke < -100)
				{
					wlanConnectionQuality = -100;
				}
				else
				{
					wlanConnectionQuality = (short) signalstaerke;
				}

				if (LOG.isDebugEnabled())
				{
					LOG.debug("getWlanConnectionQuality, Auswertung liefert: " + wlanConnectionQuality);
				}
			}
			catch (MCDException ex)
			{
				// Error code 57363 is logged at debug level and every other code at error level;
				// in both cases the method returns 999 rather than throwing.
				final String err = "WLAN Verbindungsqualität nicht ermittelbar - " + CommonMcd.mkString(ex);
				// Fehlercode 57363 wird nur im Debug-Log ausgegeben
				if (ex.getError().getCode() != 57363)
				{
					LOG.error(err);
				}
				else
				{
					LOG.debug(err);
				}
				return 999;
			}
		}
		return wlanConnectionQuality;
	}

	/**
	 * Converts the framework value into an MCD value by its value type (1 to 11), each with its
	 * own project value type code and setter. It sends that value to the named I/O control and
	 * wraps every returned item, in index order, as a framework diagnostic value. MCDException is
	 * logged and rethrown wrapped.
	 */
	public Collection<IEcuComDiagValue> execIOCtrl(final String iOCtrlName, final IEcuComDiagValue inputData, final int inputDataItemType,
			final int outputDataSize) throws EcuComMcdException
	{
		MCDValue mcdValueInput = null;
		MCDValues mcdValues = null;
		// Starts as the immutable empty list and is replaced by an ArrayList only when the first
		// result item arrives. A null or empty result, or an unknown value type, therefore returns
		// a list that cannot be added to.
		Collection<IEcuComDiagValue> iEcuComDiagValues = Collections.emptyList();

		try
		{
			final MCDProject mcdProject = this.mcdServer.getMcdSystem().getActiveProject();

			switch (inputData.getValueType())
			{
			case 1:
				final BigInteger value1 = inputData.getBigInteger();
				mcdValueInput = mcdProject.createValue(12);
				mcdValueInput.clear();
				// longValue keeps only the low 64 bits, so a BigInteger outside the long range
				// wraps; for example 2^64 + 5 is sent as 5.
				mcdValueInput.setInt64(value1.longValue());
				break;
			case 2:
				final byte[] value2 = inputData.getBitfield();
				mcdValueInput = mcdProject.createValue(2);
				mcdValueInput.clear();
				mcdValueInput.setBitfield(value2);
				break;
			case 3:
				final Boolean value3 = inputData.getBoolean();
				mcdValueInput = mcdProject.createValue(19);
				mcdValueInput.clear();
				mcdValueInput.setBoolean(value3);
				break;
			case 4:
				final byte value4 = inputData.getByte();
				mcdValueInput = mcdProject.createValue(9);
				mcdValueInput.clear();
				mcdValueInput.setInt8(value4);
				break;
			case 5:
				final byte[] value5 = inputData.getBytefield();
				mcdValueInput = mcdProject.createValue(3);
				mcdValueInput.clear();
				mcdValueInput.setBytefield(value5);
				break;
			case 6:
				final Double value6 = inputData.getDouble();
				mcdValueInput = mcdProject.createValue(5);
				mcdValueInput.clear();
				mcdValueInput.setFloat64(value6);
				break;
			case 7:
				final Float value7 = inputData.getFloat();
				mcdValueInput = mcdProject.createValue(4);
				mcdValueInput.clear();
				mcdValueInput.setFloat32(value7);
				break;
			case 8:
				final Integer value8 = inputData.getInteger();
				mcdValueInput = mcdProject.createValue(7);
				mcdValueInput.clear();
				mcdValueInput.setInt32(value8);
				break;
			case 9:
				final Long value9 = inputData.getLong();
				mcdValueInput = mcdProject.createValue(8);
				mcdValueInput.clear();
				mcdValueInput.setInt64(value9);
				break;
			case 10:
				final Short value10 = inputData.getShort();
				mcdValueInput = mcdProject.createValue(6);
				mcdValueInput.clear();
				mcdValueInput.setInt16(value10);
				break;
			case 11:
				final String value11 = inputData.getString();
				mcdValueInput = mcdProject.createValue(1);
				mcdValueInput.clear();
				mcdValueInput.setAsciistring(value11);
				break;
			default:
				LOG.error("der Value type ist nicht bekannt: " + inputData.getValueType());

				// An unknown value type returns before any I/O control is sent, so the interface
				// is never contacted.
				return iEcuComDiagValues;
			}

			mcdValues = this.mcdInterface.execIOCtrl(iOCtrlName, mcdValueInput, inputDataItemType, outputDataSize);

			for (int ii = 0; (mcdValues != null) && (ii < mcdValues.getCount()); ii++)
			{
				if (ii == 0)
				{
					iEcuComDiagValues = new ArrayList<IEcuComDiagValue>();
				}
				// Each item is converted through a framework instance cast to the internal
				// framework interface; the item order of the MCD result is kept in the returned
				// list.
				final IEcuComDiagValue iValue = ((IEcuComFrameworkIntern) EcuComFrameworkFactory.createEcuComFrameworkInstance())
						.createEcuComDiagValue(mcdValues.getItemByIndex(ii));
				iEcuComDiagValues.add(iValue);
			}
			return iEcuComDiagValues;
		}
		catch (MCDException ex)
		{
			LOG.error(CommonMcd.mkString(ex));
			// EcuComMcdException is unchecked here as well, since getIOControlNames and
			// switchDoIPActivationLine rethrow it without declaring it.
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
		}
	}

	/**
	 * 
	 * @return ioControlNames
	 */
	public String[] getIOControlNames()
	{
		final MCDDatatypeAsciiStrings names = this.mcdInterface.getIOControlNames();
		try
		{
			// A null collection or a zero count falls through to the empty array below, so callers
			// never receive null.
			if ((names != null) && (names.getCount() > 0))
			{
				final long cnt = names.getCount();
				final ArrayList<String> list = new ArrayList<String>();
				for (int ii = 0; ii < cnt; ii++)
				{
					list.add(names.getItemByIndex(ii));
				}
				return list.toArray(new String[list.size()]);
			}
		}
		catch (MCDException e)
		{
			LOG.error(CommonMcd.mkString(e));
			// The factory result is thrown from a method without a throws clause, so callers are
			// not forced to catch it.
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}
		return new String[0];
	}

	/**
	 * Sends the SSID control with an empty byte field. Result item 1 must hold a 4-byte
	 * little-endian length followed by that many text bytes, and only those bytes are converted to
	 * the returned string. For example, 03 00 00 00 41 42 43 gives size 3 and copies indexes 4..6.
	 */
	public String getServiceSetIdentifier() throws EcuComMcdException
	{
		String ssids = DEFAULT_NO_SSIDS_FOUND;

		try
		{
			final String control = "PDU_IOCTL_GET_SSIDS";

			LOG.info("Ermittlung des SSID: " + this.mcdInterface.getLongName().trim());

			final MCDValue mcdValueInput = this.mcdServer.createMCDValue();
			final byte[] bytefield = new byte[] {};
			mcdValueInput.setBytefield(bytefield);

			final int inputItemType = 0;
			// The maximum int is used as the output bound because the length of the SSID list is
			// only known from the result itself.
			final long outputSize = Integer.MAX_VALUE;

			final MCDValues mcdValues = this.mcdInterface.execIOCtrl(control, mcdValueInput, inputItemType, outputSize);

			// Index 0: Ergebnistyp, Index 1: Wert
			MCDValue mcdValue = mcdValues.getItemByIndex(0L);

			// The result type is read only for the debug log and does not change how item 1 is
			// decoded.
			final long typReturnWert = mcdValue.getUint32();

			if (LOG.isDebugEnabled())
			{
				LOG.debug("getServiceSetIdentifier typ des Ergebnisses: " + typReturnWert);
			}

			// Bytes extrahieren
			mcdValue = mcdValues.getItemByIndex(1L);
			final byte[] ssidsb = mcdValue.getBytefield();

			LOG.debug("Ergebnis: " + mcdValue.getValueAsString());

			final int size = intFromBytes(ssidsb, 0);

			LOG.debug("Laenge des Ergebnisses: " + size);

			// The buffer is sized exactly to the length prefix and the loop fills it completely,
			// so array() returns just the payload. A negative length makes allocate throw
			// IllegalArgumentException, and a length beyond the returned bytes makes the loop
			// throw ArrayIndexOutOfBoundsException; neither is caught by the MCDException handler.
			final ByteBuffer buffer = ByteBuffer.allocate(size);
			// die ersten vier Bytes enthalten die Laenge (Little Endian), danach folgt der String
			for (int idx = 4; idx < (size + 4); idx++)
			{
				buffer.put(ssidsb[idx]);
			}
			ssids = FrameworkUtils.byteArrayToString(buffer.array());
		}
		catch (MCDException ex)
		{
			// Nothing is logged unless debug logging is on, and code 57363 is never logged; the
			// default "NOSSID" is then returned.
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Exception in getServiceSetIdentifier");
				// Fehlercode 57363 wird nicht ausgegeben
				if (ex.getError().getCode() != 57363)
				{
					LOG.error(CommonMcd.mkString(ex));
				}
			}
		}

		LOG.info("Service Set Identifier: " + ssids);
		return ssids;
	}

	/**
	 *
	 * @param isDoIP ist ein DoIP-Interface eingestellt
	 * @param address Eingabewert fuer das IOCtrl
	 * @return Zuendungsstatus bzw. Status der Spannungsversorgung
	 *         <ul>
	 *         <li><code>ClampPowerState.ON</code> Bei eingeschaltetem DC</li>
	 *         <li><code>ClampPowerState.OFF</code> Bei ausgeschalteter DC</li>
	 *         <li><code>ClampPowerState.UNKNOWN</code> Im Fehlerfall bzw. Wenn der Status nicht ermittelbar ist</li>
	 *         </ul>
	 */
	public final ClampPowerState getDiagnosticPowerMode(final boolean isDoIP, final MCDValue address)
	{
		if (!isDoIP)
		{
			// Diese Funktionalitaet wird nur ueber DoIP unterstuetzt.
			LOG.error("Zündungsstatus nicht ermittelbar - Kein DoIP-Vehicle");
			return ClampPowerState.UNKNOWN;
		}

		try
		{
			final String control = "PDU_IOCTL_GET_DIAGNOSTIC_POWER_MODE";
			// The caller's address value is sent unchanged as input. The four-byte output matches
			// the single int read at offset 0 of item 1.
			final long inputItemType = 6146;
			final long outputSize = 4;

			final MCDValues mcdValues = this.mcdInterface.execIOCtrl(control, address, inputItemType, outputSize);

			if (LOG.isDebugEnabled())
			{
				// Item 0 is only read when debug logging is on and is translated through
				// itemTypeString, so an unknown type shows as its hex code.
				final long resultType = mcdValues.getItemByIndex(0L).getUint32();
				LOG.debug("PDU_IOCTL_GET_DIAGNOSTIC_POWER_MODE - Typ: " + itemTypeString(resultType));
			}

			final MCDValue mcdValue = mcdValues.getItemByIndex(1L);
			final int diagnosticPowerMode = intFromMcdBytefield(mcdValue, 0);
			LOG.debug("PDU_IOCTL_GET_DIAGNOSTIC_POWER_MODE - Wert: '" + diagnosticPowerMode + "'");
			if (diagnosticPowerMode == 0)
			{
				return ClampPowerState.OFF; // 0 Bedeutet Zündung aus
			}
			else
			{
				// Alle Werte ungleich 0 werden als Zündung an interpretiert.
				return ClampPowerState.ON;
			}
		}
		catch (MCDException ex)
		{
			// Same logging split as the WLAN query: 57363 at debug, any other code at error, and
			// UNKNOWN returned either way.
			final String err = "Zündungsstatus nicht ermittelbar - " + CommonMcd.mkString(ex);
			// Fehlercode 57363 wird nur im Debug-Log ausgegeben
			if (ex.getError().getCode() != 57363)
			{
				LOG.error(err);
			}
			else
			{
				LOG.debug(err);
			}
			return ClampPowerState.UNKNOWN;
		}
	}

	/**
	 * Die Activations-Line wird am Stecker J1962 im PIN8 geschaltet. Nur ueber VAS6154 moeglich.
	 *
	 * @param onOff =<code>true</code> Wenn sie eingeschaltet werden soll, sonst <code>false</code>
	 *
	 * @throws EcuComMcdException wenn der Status des Interfaces nicht ermittelbar ist
	 */
	public void switchDoIPActivationLine(final boolean onOff)
	{
		// Den Switch der Activation Line gibt es nur ueber VAS6154
		if (!this.mcdInterface.getModuleTypeName_NSF().contains("VAS6154"))
		{
			// Returns silently without switching when the module type name lacks the fixed module
			// marker.
			return;
		}

		// Nur im Zustand eREADY schalten
		try
		{
			// Any status other than the expected ready value logs the decoded state and returns
			// without switching; getStatus is queried a second time to build the message.
			if (this.mcdInterface.getStatus() != 29440)
			{
				LOG.info("switchDoIPActivationLine - MCDInterface is not in state MCDInterfaceStatus.eREADY. But is in state <"
						+ CommonMcd.decodeMcdInterfaceState(this.mcdInterface.getStatus()) + ">");
				return;
			}
		}
		catch (MCDException ex)
		{
			LOG.error(CommonMcd.mkString(ex));
			// A failed status query is rethrown, unlike a failed switch command below, which is
			// only logged.
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
		}

		final String control = "PDU_IOCTL_SET_ETH_SWITCH_STATE";
		final long inputItemType = 6145;
		final long outputSize = 0;
		try
		{
			// No output is read, so the output size is zero and the return value of execIOCtrl is
			// ignored.
			this.mcdInterface.execIOCtrl(control, inputValueIOCtrl_SET_ETH_SWITCH_STATE(onOff), inputItemType, outputSize);
		}
		catch (MCDException ex)
		{
			// Errors from the switch itself are logged only when debug logging is on; the method
			// then returns normally.
			if (LOG.isDebugEnabled())
			{
				LOG.error("Exception in switchDoIPActivationLine");
				// Fehlercode 57363 wird nicht ausgegeben
				if (ex.getError().getCode() != 57363)
				{
					LOG.error(CommonMcd.mkString(ex));
				}
			}
		}
	}

	private MCDValue inputValueIOCtrl_SET_ETH_SWITCH_STATE(final boolean onOff) throws MCDException
	{
		// Input 8 Bytes: Wert und Pinnummer jeweils als 32-Bit-Zahl Little Endian
		final MCDValue mcdValueInput = this.mcdServer.createMCDValue();
		byte[] activationLineOnOff;
		if (onOff)
		{
			activationLineOnOff = new byte[]
			{ 0x00, 0x01 };
		}
		else
		{
			activationLineOnOff = new byte[]
			{ 0x00, 0x00 };
		}
		byte[] ethernetActPinNumber = new byte[]
		{ 0x00, 0x08 }; // Bedeutet einfach die Pin 8 am J1962
		// The two-byte arrays are written high byte first and are swapped here into little-endian
		// 32-bit words with zero upper bytes. For onOff true the field is 01 00 00 00 08 00 00 00;
		// for false it starts 00 00 00 00.
		final byte[] bytefield = new byte[]
		{ activationLineOnOff[1], activationLineOnOff[0], 0x00, 0x00, ethernetActPinNumber[1], ethernetActPinNumber[0], 0x00, 0x00 };
		mcdValueInput.setBytefield(bytefield);

		LOG.debug("ethernetActPinNumber, activationLineOnOff " + FrameworkUtils.byteArrayToHexString(bytefield));
		return mcdValueInput;
	}

	/**
	 * Requires the interface long name to contain the DoIP marker, otherwise it returns status
	 * (-1, -1). It reads four little-endian ints at offsets 0, 4, 8 and 12 of item 1, keeping the
	 * maximum and current socket counts and only logging the entity type and maximum data size.
	 */
	public DoIPEntityStatus getDoIPEntityStatus(MCDValue address)
	{
		DoIPEntityStatus doipEntityStatus = null;
		// überprüfe Name des Interfaces
		if (!this.mcdInterface.getLongName().contains("MVCI_ISO_13400_DoIP"))
		{
			LOG.error("getDoIPEntityStatus - No DoIP Interface");
			// -1 wird immer zurückgegeben, wenn fehler auftreten
			doipEntityStatus = new DoIPEntityStatus(-1, -1);
			return doipEntityStatus;
		}

		int currentlyEstablishedSockets = -1;

		try
		{
			final String control = "PDU_IOCTL_GET_ENTITY_STATUS";
			final long inputItemType = 6146;
			final long outputSize = 16;

			final MCDValues mcdValues = this.mcdInterface.execIOCtrl(control, address, inputItemType, outputSize);

			// Index 0: Ergebnistyp, Index 1: Wert
			MCDValue mcdValue = mcdValues.getItemByIndex(0L);

			final long typReturnWert = mcdValue.getUint32();
			if (LOG.isDebugEnabled())
			{
				LOG.debug("getDoIPEntityStatus typ des Ergebnisses: " + typReturnWert);
			}

			// Bytes extrahieren
			mcdValue = mcdValues.getItemByIndex(1L);
			byte[] value = mcdValue.getBytefield();

			final int entityType = intFromBytes(value, 0);
			final int maxNumberOfSockets = intFromBytes(value, 4);
			currentlyEstablishedSockets = intFromBytes(value, 8);
			final int maxDataSize = intFromBytes(value, 12);

			// Constructor arguments are ordered as maximum sockets first, then currently
			// established sockets, matching the (-1, -1) fallbacks.
			doipEntityStatus = new DoIPEntityStatus(maxNumberOfSockets, currentlyEstablishedSockets);

			LOG.info("Anzahl maxNumberOfSockets/currentlyestablishedSockets: " + doipEntityStatus.getMaxNumberOfSockets() + "/" + doipEntityStatus.getCurrentlyEstablishedSockets());

			if (LOG.isDebugEnabled())
			{
				LOG.debug("getDoIPEntityStatus, zur Info entityType/maxDataSize: " + entityType + "/" + maxDataSize);
			}

		}
		catch (MCDException ex)
		{
			// On any MCDException the result becomes (-1, -1); the error is logged only with debug
			// logging enabled and never for code 57363.
			if (LOG.isDebugEnabled())
			{
				LOG.error("Exception in getDoIPEntityStatus");
				// Fehlercode 57363 wird nicht ausgegeben
				if (ex.getError().getCode() != 57363)
				{
					LOG.error(CommonMcd.mkString(ex));
				}
			}
			// -1 wird immer zurückgegeben, wenn fehler auftreten
			doipEntityStatus = new DoIPEntityStatus(-1, -1);
		}

		return doipEntityStatus;
	}

	/**
	 * @return Ergebniswert des IOCtrl, -1 ohne VAS6154 oder im Fehlerfall
	 */
	public int activateAccessPointMode()
	{
		// Den Umschalter zwischen Accesspoint und Infrastructure gibt es nur ueber VAS6154
		if (!this.mcdInterface.getModuleTypeName_NSF().contains("VAS6154"))
		{
			// -1 is also the value returned for every MCDException, so callers cannot tell a
			// missing module from a failed control.
			return -1;
		}

		int returnCode = -1;

		final String control = "PDU_IOCTL_USE_ACCESSPOINT_MODE";

		LOG.info("Aktivieren des WLAN Access Point Modus: " + this.mcdInterface.getLongName().trim());

		try
		{
			final MCDValue mcdValueInput = this.mcdServer.createMCDValue();
			final byte[] bytefield = new byte[] {};
			mcdValueInput.setBytefield(bytefield);

			final int inputItemType = 0;
			final long outputSize = Integer.MAX_VALUE;

			final MCDValues mcdValues = this.mcdInterface.execIOCtrl(control, mcdValueInput, inputItemType, outputSize);

			// Index 0: Ergebnistyp, Index 1: Wert
			MCDValue mcdValue = mcdValues.getItemByIndex(0L);

			final long typReturnWert = mcdValue.getUint32();

			if (LOG.isDebugEnabled())
			{
				LOG.debug("activateAccessPointMode typ des Ergebnisses: " + typReturnWert);
			}

			// Wert extrahieren
			mcdValue = mcdValues.getItemByIndex(1L);
			LOG.debug("Ergebnis: " + mcdValue.getValueAsString());

			// The result code is the little-endian int in bytes 0..3 of item 1, for example 2C 01
			// 00 00 gives 300.
			returnCode = intFromMcdBytefield(mcdValue, 0);

			// VCI-Zugriff neu vorbereiten
			this.mcdServer.getVciAccessLayer().setUnprepared();
			this.mcdServer.getVciAccessLayer().setPrepared();
		}
		catch (MCDException ex)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.error("Exception in activateAccessPointMode");
				// Fehlercode 57363 wird nicht ausgegeben
				if (ex.getError().getCode() != 57363)
				{
					LOG.error(CommonMcd.mkString(ex));
				}
			}
		}
		LOG.debug("returnCode: " + returnCode);

		return returnCode;
	}

	/**
	 * @return Ergebniswert des IOCtrl, -1 ohne VAS6154 oder im Fehlerfall
	 */
	public int activateInfrastructureMode()
	{
		// Den Umschalter zwischen Accesspoint und Infrastructure gibt es nur ueber VAS6154
		if (!this.mcdInterface.getModuleTypeName_NSF().contains("VAS6154"))
		{
			return -1;
		}

		int returnCode = -1;

		final String control = "PDU_IOCTL_USE_INFRASTRUCTURE_MODE";

		LOG.info("Aktivieren des WLAN Infrastructure Modus: " + this.mcdInterface.getLongName().trim());

		try
		{
			final MCDValue mcdValueInput = this.mcdServer.createMCDValue();
			final byte[] bytefield = new byte[] {};
			mcdValueInput.setBytefield(bytefield);

			final int inputItemType = 0;
			final long outputSize = Integer.MAX_VALUE;

			final MCDValues mcdValues = this.mcdInterface.execIOCtrl(control, mcdValueInput, inputItemType, outputSize);

			// Index 0: Ergebnistyp, Index 1: Wert
			MCDValue mcdValue = mcdValues.getItemByIndex(0L);

			final long typReturnWert = mcdValue.getUint32();

			if (LOG.isDebugEnabled())
			{
				LOG.debug("activateInfrastructureMode typ des Ergebnisses: " + typReturnWert);
			}

			// Wert extrahieren
			mcdValue = mcdValues.getItemByIndex(1L);
			LOG.debug("Ergebnis: " + mcdValue.getValueAsString());

			// Same decoding as in activateAccessPointMode: bytes 0..3 of item 1 as a little-endian
			// int.
			returnCode = intFromMcdBytefield(mcdValue, 0);

			// VCI-Zugriff neu vorbereiten
			this.mcdServer.getVciAccessLayer().setUnprepared();
			this.mcdServer.getVciAccessLayer().setPrepared();
		}
		catch (MCDException ex)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.error("Exception in activateInfraStructureModeMode");
				// Fehlercode 57363 wird nicht ausgegeben
				if (ex.getError().getCode() != 57363)
				{
					LOG.error(CommonMcd.mkString(ex));
				}
			}
		}
		LOG.debug("returnCode: " + returnCode);

		return returnCode;
	}

	/**
	 * Reads the byte field of an MCD value and decodes the 4 bytes starting at index; the MCD read
	 * can throw MCDException before any decoding.
	 */
	private final int intFromMcdBytefield(@Nonnull final MCDValue mcdBytefieldValue, final int index) throws MCDException
	{
		final byte[] bytes = mcdBytefieldValue.getBytefield();
		return intFromBytes(bytes, index);
	}

	/**
	 * The wrap sets the position to index with a limit of index + 4, so getInt reads exactly those
	 * four bytes. Little-endian order turns 2C 01 00 00 into 300. If index + 4 exceeds the array
	 * length, wrap throws IndexOutOfBoundsException.
	 */
	private final int intFromBytes(@Nonnull final byte[] bytes, final int index) throws IndexOutOfBoundsException
	{
		return ByteBuffer.wrap(bytes, index, 4). //
				order(ByteOrder.LITTLE_ENDIAN). //
				getInt();
	}

	/**
	 * Maps known PDU item type codes to their constant names. Any other code is formatted as at
	 * least four hex digits in angle brackets, for example 6146 becomes "<0x1802>". The long is
	 * cast to int first, so only its low 32 bits are matched.
	 */
	@Nonnull
	private static String itemTypeString(final long itemType)
	{
		switch ((int) itemType)
		{
		case 0x1000:
			return "PDU_IT_IO_UNUM32";
		case 0x1001:
			return "PDU_IT_IO_PROG_VOLTAGE";
		case 0x1002:
			return "PDU_IT_IO_BYTEARRAY";
		case 0x1003:
			return "PDU_IT_IO_FILTER";
		case 0x1004:
			return "PDU_IT_IO_EVENT_QUEUE_PROPERTY";
		case 0x1100:
			return "PDU_IT_RSC_STATUS";
		case 0x1200:
			return "PDU_IT_PARAM";
		case 0x1300:
			return "PDU_IT_RESULT";
		case 0x1301:
			return "PDU_IT_STATUS";
		case 0x1302:
			return "PDU_IT_ERROR";
		case 0x1303:
			return "PDU_IT_INFO";
		case 0x1400:
			return "PDU_IT_RSC_ID";
		case 0x1500:
			return "PDU_IT_RSC_CONFLICT";
		case 0x1600:
			return "PDU_IT_MODULE_ID";
		case 0x1700:
			return "PDU_IT_UNIQUE_RESP_ID_TABLE";
		default:
			return String.format("<0x%04X>", Integer.valueOf((int) itemType));
		}
	}

}
