/*
 * Defines the string keys and permitted text values for a set of communication parameters as
 * constants, one nested interface per parameter. Each nested interface holds a NAME string with
 * the parameter's spelling, which differs in letter case from the interface identifier. Some also
 * hold TT_ constants listing the exact texts the parameter accepts, and a few hold a TYPE label.
 * There are no methods and no state: callers read the fields directly. Every field is an
 * implicitly public static final String set from a literal, so it is a compile-time constant, and
 * a changed literal only reaches calling classes once they are rebuilt.
 */
package de.daldazo.ecf.utils.comparam;

/**
 * public interface CP.
 */
public interface CP {

	/**
	 * Interface CP_W4MIN.
	 */
	public interface CP_W4MIN {

		/**
		 * The interface identifier is all upper case while NAME keeps mixed case ("CP_W4Min"), so
		 * any lookup by string has to use the NAME value rather than the identifier text.
		 */
		String NAME = "CP_W4Min";
	}
	/**
	 * Interface CP_W4MAX.
	 */
	public interface CP_W4MAX {

		/**
		 * The minimum and maximum interfaces for W4 down to W1 each carry only NAME, with no TT_
		 * list, so nothing in this file limits the values supplied for them.
		 */
		String NAME = "CP_W4Max";
	}
	/**
	 * Interface CP_W3MIN.
	 */
	public interface CP_W3MIN {

		String NAME = "CP_W3Min";
	}
	/**
	 * Interface CP_W3MAX.
	 */
	public interface CP_W3MAX {

		String NAME = "CP_W3Max";
	}
	/**
	 * Interface CP_W2MIN.
	 */
	public interface CP_W2MIN {

		String NAME = "CP_W2Min";
	}
	/**
	 * Interface CP_W2MAX.
	 */
	public interface CP_W2MAX {

		String NAME = "CP_W2Max";
	}
	/**
	 * Interface CP_W1MIN.
	 */
	public interface CP_W1MIN {

		String NAME = "CP_W1Min";
	}
	/**
	 * Interface CP_W1MAX.
	 */
	public interface CP_W1MAX {

		/**
		 * Last of the W min/max pairs; each pair is two separate interfaces, so code that needs
		 * both bounds reads two NAME constants.
		 */
		String NAME = "CP_W1Max";
	}
	/**
	 * Interface CP_UARTCONFIG.
	 */
	public interface CP_UARTCONFIG {

		/**
		 * Lists eighteen value texts built from a digit 7, 8 or 9, then N, O or E, then 1 or 2; 3
		 * × 3 × 2 = 18, and every combination is present below.
		 */
		String NAME = "CP_UartConfig";
		String TT_7N1 = "7N1";
		String TT_7O1 = "7O1";
		String TT_7E1 = "7E1";
		String TT_7N2 = "7N2";
		String TT_7O2 = "7O2";
		String TT_7E2 = "7E2";
		/**
		 * Each identifier is the text with a TT_ prefix, so TT_8N1 holds "8N1"; the prefix is
		 * needed because a Java identifier cannot begin with a digit.
		 */
		String TT_8N1 = "8N1";
		String TT_8O1 = "8O1";
		String TT_8E1 = "8E1";
		String TT_8N2 = "8N2";
		String TT_8O2 = "8O2";
		String TT_8E2 = "8E2";
		String TT_9N1 = "9N1";
		String TT_9O1 = "9O1";
		String TT_9E1 = "9E1";
		String TT_9N2 = "9N2";
		String TT_9O2 = "9O2";
		String TT_9E2 = "9E2";
	}
	/**
	 * Interface CP_TRANSMITINDENABLE.
	 */
	public interface CP_TRANSMITINDENABLE {

		/**
		 * Where an interface has TT_ constants, they are the exact strings the parameter accepts;
		 * here the choices are "Disabled" and "Enabled", the pair many later interfaces repeat
		 * under their own names.
		 */
		String NAME = "CP_TransmitIndEnable";
		/**
		 * Equal string literals are interned by Java, so every "Disabled" constant in this file is
		 * the same String object; the constants are still separate fields, so each parameter's
		 * list can change on its own.
		 */
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CP_TESTERSOURCEADDRESS.
	 */
	public interface CP_TESTERSOURCEADDRESS {

		/**
		 * Only NAME is given, so the value sent for this parameter is not restricted by any
		 * constant here.
		 */
		String NAME = "CP_TesterSourceAddress";
	}
	/**
	 * Interface CP_TESTERPRESENTTIME.
	 */
	public interface CP_TESTERPRESENTTIME {

		String NAME = "CP_TesterPresentTime";
	}
	/**
	 * Interface CP_TESTERPRESENTSENDTYPE.
	 */
	public interface CP_TESTERPRESENTSENDTYPE {

		/**
		 * Two scheduling choices: the texts "Periodic" and "On Idle".
		 */
		String NAME = "CP_TesterPresentSendType";
		String TT_PERIODIC = "Periodic";
		/**
		 * The space in "On Idle" becomes an underscore in TT_ON_IDLE; identifiers in this file
		 * turn spaces and punctuation into underscores, so the text cannot be rebuilt from an
		 * identifier by swapping underscores back.
		 */
		String TT_ON_IDLE = "On Idle";
	}
	/**
	 * Interface CP_TESTERPRESENTREQRSP.
	 */
	public interface CP_TESTERPRESENTREQRSP {

		String NAME = "CP_TesterPresentReqRsp";
		/**
		 * "TesterPresent Response expected" is the tail of "No TesterPresent Response expected",
		 * so a match by suffix or substring would hit both; the whole text must be compared to
		 * tell them apart.
		 */
		String TT_NO_TESTERPRESENT_RESPONSE_EXPECTED = "No TesterPresent Response expected";
		String TT_TESTERPRESENT_RESPONSE_EXPECTED = "TesterPresent Response expected";
	}
	/**
	 * Interface CP_TESTERPRESENTMESSAGE.
	 */
	public interface CP_TESTERPRESENTMESSAGE {

		String NAME = "CP_TesterPresentMessage";
	}
	/**
	 * Interface CP_TESTERPRESENTHANDLING.
	 */
	public interface CP_TESTERPRESENTHANDLING {

		String NAME = "CP_TesterPresentHandling";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CP_TESTERPRESENTEXPPOSRESP.
	 */
	public interface CP_TESTERPRESENTEXPPOSRESP {

		String NAME = "CP_TesterPresentExpPosResp";
	}
	/**
	 * Interface CP_TESTERPRESENTEXPNEGRESP.
	 */
	public interface CP_TESTERPRESENTEXPNEGRESP {

		String NAME = "CP_TesterPresentExpNegResp";
	}
	/**
	 * Interface CP_TESTERPRESENTADDRMODE.
	 */
	public interface CP_TESTERPRESENTADDRMODE {

		/**
		 * Offers the texts "Physical" and "Functional".
		 */
		String NAME = "CP_TesterPresentAddrMode";
		String TT_PHYSICAL = "Physical";
		String TT_FUNCTIONAL = "Functional";
	}
	/**
	 * Interface CP_TWUP.
	 */
	public interface CP_TWUP {

		/**
		 * NAME is "CP_TWup", with a lower-case tail that the identifier CP_TWUP does not show;
		 * this is why NAME, not the identifier, is the key.
		 */
		String NAME = "CP_TWup";
	}
	/**
	 * Interface CP_TINIL.
	 */
	public interface CP_TINIL {

		/**
		 * NAME "CP_TInil" mixes case the same way; the interface holds nothing else.
		 */
		String NAME = "CP_TInil";
	}
	/**
	 * Interface CP_TIDLE.
	 */
	public interface CP_TIDLE {

		String NAME = "CP_TIdle";
	}
	/**
	 * Interface CP_SYNCJUMPWIDTH.
	 */
	public interface CP_SYNCJUMPWIDTH {

		String NAME = "CP_SyncJumpWidth";
	}
	/**
	 * Interface CP_SUSPENDQUEUEONERROR.
	 */
	public interface CP_SUSPENDQUEUEONERROR {

		/**
		 * Another "Disabled"/"Enabled" switch, defined as its own constants rather than shared
		 * with the others.
		 */
		String NAME = "CP_SuspendQueueOnError";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CP_STMINOVERRIDE.
	 */
	public interface CP_STMINOVERRIDE {

		String NAME = "CP_StMinOverride";
		/**
		 * Besides NAME this interface carries a TYPE label; six interfaces in this file have one,
		 * so a reference to TYPE on any other interface will not compile.
		 */
		String TYPE = "A_UINT32";
	}
	/**
	 * Interface CP_STARTMSGINDENABLE.
	 */
	public interface CP_STARTMSGINDENABLE {

		String NAME = "CP_StartMsgIndEnable";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CP_SAMPLESPERBIT.
	 */
	public interface CP_SAMPLESPERBIT {

		String NAME = "CP_SamplesPerBit";
		/**
		 * Both texts begin with a digit ("1 Sample Per Bit"), so the TT_ prefix is what makes
		 * TT_1_SAMPLE_PER_BIT a legal identifier.
		 */
		String TT_1_SAMPLE_PER_BIT = "1 Sample Per Bit";
		String TT_3_SAMPLES_PER_BIT = "3 Samples Per Bit";
	}
	/**
	 * Interface CP_REQUESTADDRMODE.
	 */
	public interface CP_REQUESTADDRMODE {

		/**
		 * Repeats the "Physical"/"Functional" pair of CP_TESTERPRESENTADDRMODE as separate
		 * constants for this parameter.
		 */
		String NAME = "CP_RequestAddrMode";
		String TT_PHYSICAL = "Physical";
		String TT_FUNCTIONAL = "Functional";
	}
	/**
	 * Interface CP_REPEATREQCOUNTTRANS.
	 */
	public interface CP_REPEATREQCOUNTTRANS {

		String NAME = "CP_RepeatReqCountTrans";
	}
	/**
	 * Interface CP_REPEATREQCOUNTAPP.
	 */
	public interface CP_REPEATREQCOUNTAPP {

		String NAME = "CP_RepeatReqCountApp";
	}
	/**
	 * Interface CP_RCBYTEOFFSET.
	 */
	public interface CP_RCBYTEOFFSET {

		String NAME = "CP_RCByteOffset";
	}
	/**
	 * Interface CP_RC78HANDLING.
	 */
	public interface CP_RC78HANDLING {

		/**
		 * Three handling choices whose middle text names the timeout parameter declared just
		 * below.
		 */
		String NAME = "CP_RC78Handling";
		String TT_DISABLED = "Disabled";
		/**
		 * The text embeds "CP_RC78CompletionTimeout" as a literal copy of
		 * CP_RC78COMPLETIONTIMEOUT.NAME; renaming that NAME would leave this text unchanged, so
		 * both must be edited together.
		 */
		String TT_CONTINUE_UNTIL_CP_RC78COMPLETIONTIMEOUT = "Continue until CP_RC78CompletionTimeout";
		String TT_CONTINUE_UNTIL_DISABLED = "Continue until disabled";
	}
	/**
	 * Interface CP_RC78COMPLETIONTIMEOUT.
	 */
	public interface CP_RC78COMPLETIONTIMEOUT {

		String NAME = "CP_RC78CompletionTimeout";
	}
	/**
	 * Interface CP_RC23REQUESTTIME.
	 */
	public interface CP_RC23REQUESTTIME {

		String NAME = "CP_RC23RequestTime";
	}
	/**
	 * Interface CP_RC23HANDLING.
	 */
	public interface CP_RC23HANDLING {

		/**
		 * Same three-value layout as CP_RC78HANDLING, with the middle text naming
		 * CP_RC23CompletionTimeout.
		 */
		String NAME = "CP_RC23Handling";
		String TT_DISABLED = "Disabled";
		String TT_CONTINUE_UNTIL_CP_RC23COMPLETIONTIMEOUT = "Continue until CP_RC23CompletionTimeout";
		String TT_CONTINUE_UNTIL_DISABLED = "Continue until disabled";
	}
	/**
	 * Interface CP_RC23COMPLETIONTIMEOUT.
	 */
	public interface CP_RC23COMPLETIONTIMEOUT {

		String NAME = "CP_RC23CompletionTimeout";
	}
	/**
	 * Interface CP_RC21REQUESTTIME.
	 */
	public interface CP_RC21REQUESTTIME {

		String NAME = "CP_RC21RequestTime";
	}
	/**
	 * Interface CP_RC21HANDLING.
	 */
	public interface CP_RC21HANDLING {

		/**
		 * Same layout again; the middle text names CP_RC21CompletionTimeout, defined just below.
		 */
		String NAME = "CP_RC21Handling";
		String TT_DISABLED = "Disabled";
		String TT_CONTINUE_UNTIL_CP_RC21COMPLETIONTIMEOUT = "Continue until CP_RC21CompletionTimeout";
		String TT_CONTINUE_UNTIL_DISABLED = "Continue until disabled";
	}
	/**
	 * Interface CP_RC21COMPLETIONTIMEOUT.
	 */
	public interface CP_RC21COMPLETIONTIMEOUT {

		String NAME = "CP_RC21CompletionTimeout";
	}
	/**
	 * Interface CP_PHYSRESPFORMATPRIORITYTYPE.
	 */
	public interface CP_PHYSRESPFORMATPRIORITYTYPE {

		String NAME = "CP_PhysRespFormatPriorityType";
	}
	/**
	 * Interface CP_PHYSREQTARGETADDR.
	 */
	public interface CP_PHYSREQTARGETADDR {

		String NAME = "CP_PhysReqTargetAddr";
	}
	/**
	 * Interface CP_PHYSREQFORMATPRIORITYTYPE.
	 */
	public interface CP_PHYSREQFORMATPRIORITYTYPE {

		String NAME = "CP_PhysReqFormatPriorityType";
	}
	/**
	 * Interface CP_P4MIN.
	 */
	public interface CP_P4MIN {

		String NAME = "CP_P4Min";
	}
	/**
	 * Interface CP_P4MAX.
	 */
	public interface CP_P4MAX {

		String NAME = "CP_P4Max";
	}
	/**
	 * Interface CP_P3MIN.
	 */
	public interface CP_P3MIN {

		String NAME = "CP_P3Min";
	}
	/**
	 * Interface CP_P2STAR.
	 */
	public interface CP_P2STAR {

		String NAME = "CP_P2Star";
	}
	/**
	 * Interface CP_P2MIN.
	 */
	public interface CP_P2MIN {

		String NAME = "CP_P2Min";
	}
	/**
	 * Interface CP_P2MAX.
	 */
	public interface CP_P2MAX {

		String NAME = "CP_P2Max";
	}
	/**
	 * Interface CP_P1MIN.
	 */
	public interface CP_P1MIN {

		String NAME = "CP_P1Min";
	}
	/**
	 * Interface CP_P1MAX.
	 */
	public interface CP_P1MAX {

		String NAME = "CP_P1Max";
	}
	/**
	 * Interface CP_MODIFYTIMING.
	 */
	public interface CP_MODIFYTIMING {

		/**
		 * A further "Disabled"/"Enabled" switch.
		 */
		String NAME = "CP_ModifyTiming";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CP_LOOPBACK.
	 */
	public interface CP_LOOPBACK {

		/**
		 * Unlike the Disabled/Enabled pairs, these texts are all upper case, "OFF" and "ON"; a
		 * value spelled "Off" does not equal either constant under String.equals.
		 */
		String NAME = "CP_Loopback";
		String TT_OFF = "OFF";
		String TT_ON = "ON";
	}
	/**
	 * Interface CP_LISTENONLY.
	 */
	public interface CP_LISTENONLY {

		String NAME = "CP_ListenOnly";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CP_K_LINEPULLUP.
	 */
	public interface CP_K_LINEPULLUP {

		/**
		 * Three choices; "No Pull-up" becomes TT_NO_PULL_UP with the hyphen turned into an
		 * underscore, and "12V" relies on the TT_ prefix because it starts with a digit.
		 */
		String NAME = "CP_K_LinePullup";
		String TT_NO_PULL_UP = "No Pull-up";
		String TT_12V = "12V";
		String TT_24V = "24V";
	}
	/**
	 * Interface CP_K_L_LINEINIT.
	 */
	public interface CP_K_L_LINEINIT {

		/**
		 * Two texts; "L-Line and K-Line" becomes TT_L_LINE_AND_K_LINE, hyphens and spaces alike
		 * turned into underscores.
		 */
		String NAME = "CP_K_L_LineInit";
		String TT_L_LINE_AND_K_LINE = "L-Line and K-Line";
		String TT_K_LINE_ONLY = "K-Line Only";
	}
	/**
	 * Interface CP_INITIALIZATIONSETTINGS.
	 */
	public interface CP_INITIALIZATIONSETTINGS {

		/**
		 * Three initialization choices, all plain words and digits.
		 */
		String NAME = "CP_InitializationSettings";
		String TT_5_BAUD_INIT = "5 Baud Init";
		String TT_FAST_INIT = "Fast Init";
		String TT_NO_INIT = "No Init";
	}
	/**
	 * Interface CP_HEADERFORMATKW.
	 */
	public interface CP_HEADERFORMATKW {

		/**
		 * Nine header formats, the longest list in this file.
		 */
		String NAME = "CP_HeaderFormatKW";
		String TT_HEADER_BYTE_FORMAT_SPECIFIED_BY_ECU_KEYBYTES = "Header Byte Format specified by ECU Keybytes";
		String TT_1_BYTE_ONLY = "1 Byte only";
		/**
		 * Space and parenthesis each turn into an underscore, so " (" gives the double underscore
		 * and the closing ")" the trailing one in TT_2_BYTES__DEPENDENT_ON_LENGTH_.
		 */
		String TT_2_BYTES__DEPENDENT_ON_LENGTH_ = "2 Bytes (dependent on length)";
		/**
		 * TT_2_BYTES_ALWAYS and TT_2_BYTES__DEPENDENT_ON_LENGTH_ share a prefix; the 4-byte pair
		 * below follows the same pattern.
		 */
		String TT_2_BYTES_ALWAYS = "2 Bytes always";
		String TT_3_BYTES_ONLY = "3 Bytes only";
		String TT_4_BYTES__DEPENDENT_ON_LENGTH_ = "4 Bytes (dependent on length)";
		String TT_4_BYTES_ALWAYS = "4 Bytes always";
		String TT_OEM_9141_HEADER_FORMAT = "OEM 9141 Header Format";
		String TT_NO_HEADER_BYTES = "No Header bytes";
	}
	/**
	 * Interface CP_FUNCRESPTARGETADDR.
	 */
	public interface CP_FUNCRESPTARGETADDR {

		String NAME = "CP_FuncRespTargetAddr";
	}
	/**
	 * Interface CP_FUNCRESPFORMATPRIORITYTYPE.
	 */
	public interface CP_FUNCRESPFORMATPRIORITYTYPE {

		String NAME = "CP_FuncRespFormatPriorityType";
	}
	/**
	 * Interface CP_FUNCREQTARGETADDR.
	 */
	public interface CP_FUNCREQTARGETADDR {

		String NAME = "CP_FuncReqTargetAddr";
	}
	/**
	 * Interface CP_FUNCREQFORMATPRIORITYTYPE.
	 */
	public interface CP_FUNCREQFORMATPRIORITYTYPE {

		String NAME = "CP_FuncReqFormatPriorityType";
	}
	/**
	 * Interface CP_FILLERBYTELENGTH.
	 */
	public interface CP_FILLERBYTELENGTH {

		String NAME = "CP_FillerByteLength";
	}
	/**
	 * Interface CP_FILLERBYTEHANDLING.
	 */
	public interface CP_FILLERBYTEHANDLING {

		/**
		 * A further "Disabled"/"Enabled" switch; the byte value itself has its own interface
		 * below, which carries only NAME.
		 */
		String NAME = "CP_FillerByteHandling";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CP_FILLERBYTE.
	 */
	public interface CP_FILLERBYTE {

		String NAME = "CP_FillerByte";
	}
	/**
	 * Interface CP_ENABLEPERFORMANCETEST.
	 */
	public interface CP_ENABLEPERFORMANCETEST {

		String NAME = "CP_EnablePerformanceTest";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CP_ENABLECONCATENATION.
	 */
	public interface CP_ENABLECONCATENATION {

		String NAME = "CP_EnableConcatenation";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CP_ECURESPSOURCEADDRESS.
	 */
	public interface CP_ECURESPSOURCEADDRESS {

		String NAME = "CP_EcuRespSourceAddress";
	}
	/**
	 * Interface CP_CYCLICRESPTIMEOUT.
	 */
	public interface CP_CYCLICRESPTIMEOUT {

		String NAME = "CP_CyclicRespTimeout";
	}
	/**
	 * Interface CP_CHANGESPEEDTXDELAY.
	 */
	public interface CP_CHANGESPEEDTXDELAY {

		String NAME = "CP_ChangeSpeedTxDelay";
	}
	/**
	 * Interface CP_CHANGESPEEDRESCTRL.
	 */
	public interface CP_CHANGESPEEDRESCTRL {

		/**
		 * Six resistor choices kept verbatim, such as "60 Ohm Load Resistor"; spacing and case
		 * must match exactly.
		 */
		String NAME = "CP_ChangeSpeedResCtrl";
		String TT_NOT_USED = "Not used";
		String TT_AC_LOAD_RESISTOR = "AC Load Resistor";
		String TT_60_OHM_LOAD_RESISTOR = "60 Ohm Load Resistor";
		String TT_120_OHM_LOAD_RESISTOR = "120 Ohm Load Resistor";
		String TT_SWCAN_LOAD_RESISTOR = "SWCAN Load Resistor";
		String TT_UNLOAD_RESISTOR = "Unload Resistor";
	}
	/**
	 * Interface CP_CHANGESPEEDRATE.
	 */
	public interface CP_CHANGESPEEDRATE {

		String NAME = "CP_ChangeSpeedRate";
	}
	/**
	 * Interface CP_CHANGESPEEDMESSAGE.
	 */
	public interface CP_CHANGESPEEDMESSAGE {

		String NAME = "CP_ChangeSpeedMessage";
	}
	/**
	 * Interface CP_CHANGESPEEDCTRL.
	 */
	public interface CP_CHANGESPEEDCTRL {

		/**
		 * Two choices: "No Speed Change" and "Enable Speed Change".
		 */
		String NAME = "CP_ChangeSpeedCtrl";
		String TT_NO_SPEED_CHANGE = "No Speed Change";
		String TT_ENABLE_SPEED_CHANGE = "Enable Speed Change";
	}
	/**
	 * Interface CP_BITSAMPLEPOINT.
	 */
	public interface CP_BITSAMPLEPOINT {

		String NAME = "CP_BitSamplePoint";
	}
	/**
	 * Interface CP_BAUDRATE.
	 */
	public interface CP_BAUDRATE {

		String NAME = "CP_Baudrate";
		/**
		 * TYPE label, as on CP_STMINOVERRIDE.
		 */
		String TYPE = "A_UINT32";
	}
	/**
	 * Interface CP_ACCESSTIMINGOVERRIDE.
	 */
	public interface CP_ACCESSTIMINGOVERRIDE {

		String NAME = "CP_AccessTimingOverride";
	}
	/**
	 * Interface CP_5BAUDMODE.
	 */
	public interface CP_5BAUDMODE {

		/**
		 * Four long texts that differ only in their middle words.
		 */
		String NAME = "CP_5BaudMode";
		String TT_ISO9141_2_AND_ISO14230_4_INIT = "ISO9141-2 and ISO14230-4 Init";
		/**
		 * " - " yields three underscores and ", " yields two, as in INIT___INTERFACE and
		 * KEYBYTE_2__NO in this identifier.
		 */
		String TT_ISO9141_INIT___INTERFACE_SENDING_INVERTED_KEYBYTE_2__NO_INVERTED_ADDRESS = "ISO9141 Init - Interface sending inverted Keybyte 2, no inverted Address";
		String TT_ISO9141_INIT___ECU_SENDING_INVERTED_ADDRESS__NO_INVERTED_KEYBYTE_2 = "ISO9141 Init - ECU sending inverted Address, no inverted Keybyte 2";
		String TT_ISO9141_INIT___NO_INVERTED_KEYBYTE_2_NOR_INVERTED_ADDRESS = "ISO9141 Init - no inverted Keybyte 2 nor inverted Address";
	}
	/**
	 * Interface CP_5BAUDADDRESSPHYS.
	 */
	public interface CP_5BAUDADDRESSPHYS {

		String NAME = "CP_5BaudAddressPhys";
		/**
		 * The physical and functional address interfaces both carry a TYPE label.
		 */
		String TYPE = "A_UINT32";
	}
	/**
	 * Interface CP_5BAUDADDRESSFUNC.
	 */
	public interface CP_5BAUDADDRESSFUNC {

		String NAME = "CP_5BaudAddressFunc";
		String TYPE = "A_UINT32";
	}
	/**
	 * Interface CPM_VWTP_TESTERTEDELAY.
	 */
	public interface CPM_VWTP_TESTERTEDELAY {

		/**
		 * Starts the CPM_VWTP_ group; as with CP_, each interface's NAME keeps mixed case, e.g.
		 * "CPM_VWTP_TesterTEDelay".
		 */
		String NAME = "CPM_VWTP_TesterTEDelay";
	}
	/**
	 * Interface CPM_VWTP_TESTERADDR.
	 */
	public interface CPM_VWTP_TESTERADDR {

		String NAME = "CPM_VWTP_TesterAddr";
	}
	/**
	 * Interface CPM_VWTP_TESTERACKDELAY.
	 */
	public interface CPM_VWTP_TESTERACKDELAY {

		String NAME = "CPM_VWTP_TesterAckDelay";
	}
	/**
	 * Interface CPM_VWTP_T_WAIT.
	 */
	public interface CPM_VWTP_T_WAIT {

		/**
		 * CPM_VWTP_T_WAIT holds "CPM_VWTP_T_Wait": the underscores stay and only the letter case
		 * differs.
		 */
		String NAME = "CPM_VWTP_T_Wait";
	}
	/**
	 * Interface CPM_VWTP_T_CT.
	 */
	public interface CPM_VWTP_T_CT {

		String NAME = "CPM_VWTP_T_CT";
	}
	/**
	 * Interface CPM_VWTP_TN.
	 */
	public interface CPM_VWTP_TN {

		String NAME = "CPM_VWTP_TN";
	}
	/**
	 * Interface CPM_VWTP_TE.
	 */
	public interface CPM_VWTP_TE {

		String NAME = "CPM_VWTP_TE";
	}
	/**
	 * Interface CPM_VWTP_T4ECUOVERRIDEVALUE.
	 */
	public interface CPM_VWTP_T4ECUOVERRIDEVALUE {

		String NAME = "CPM_VWTP_T4EcuOverrideValue";
	}
	/**
	 * Interface CPM_VWTP_T4ECUOVERRIDEHANDLING.
	 */
	public interface CPM_VWTP_T4ECUOVERRIDEHANDLING {

		/**
		 * The T1 to T4 ECU override parameters come as pairs, a handling switch and a separate
		 * value interface.
		 */
		String NAME = "CPM_VWTP_T4EcuOverrideHandling";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VWTP_T4.
	 */
	public interface CPM_VWTP_T4 {

		String NAME = "CPM_VWTP_T4";
	}
	/**
	 * Interface CPM_VWTP_T3ECUOVERRIDEVALUE.
	 */
	public interface CPM_VWTP_T3ECUOVERRIDEVALUE {

		String NAME = "CPM_VWTP_T3EcuOverrideValue";
		/**
		 * Among the override values only this one carries a TYPE label.
		 */
		String TYPE = "A_UINT32";
	}
	/**
	 * Interface CPM_VWTP_T3ECUOVERRIDEHANDLING.
	 */
	public interface CPM_VWTP_T3ECUOVERRIDEHANDLING {

		/**
		 * The only interface in this file with both TT_ values and a TYPE label.
		 */
		String NAME = "CPM_VWTP_T3EcuOverrideHandling";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
		/**
		 * The comma and the following space each become an underscore, giving ENABLED__USE in the
		 * identifier.
		 */
		String TT_ENABLED__USE_T3_OF_ECU_IF_SMALLER_THAN_T3_OF_TESTER = "Enabled, use T3 of ECU if smaller than T3 of Tester";
		String TYPE = "A_ASCIISTRING";
	}
	/**
	 * Interface CPM_VWTP_T3.
	 */
	public interface CPM_VWTP_T3 {

		String NAME = "CPM_VWTP_T3";
	}
	/**
	 * Interface CPM_VWTP_T2ECUOVERRIDEVALUE.
	 */
	public interface CPM_VWTP_T2ECUOVERRIDEVALUE {

		String NAME = "CPM_VWTP_T2EcuOverrideValue";
	}
	/**
	 * Interface CPM_VWTP_T2ECUOVERRIDEHANDLING.
	 */
	public interface CPM_VWTP_T2ECUOVERRIDEHANDLING {

		String NAME = "CPM_VWTP_T2EcuOverrideHandling";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VWTP_T2.
	 */
	public interface CPM_VWTP_T2 {

		String NAME = "CPM_VWTP_T2";
	}
	/**
	 * Interface CPM_VWTP_T1ECUOVERRIDEVALUE.
	 */
	public interface CPM_VWTP_T1ECUOVERRIDEVALUE {

		String NAME = "CPM_VWTP_T1EcuOverrideValue";
	}
	/**
	 * Interface CPM_VWTP_T1ECUOVERRIDEHANDLING.
	 */
	public interface CPM_VWTP_T1ECUOVERRIDEHANDLING {

		String NAME = "CPM_VWTP_T1EcuOverrideHandling";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VWTP_T1.
	 */
	public interface CPM_VWTP_T1 {

		String NAME = "CPM_VWTP_T1";
	}
	/**
	 * Interface CPM_VWTP_SNDTIMEOUT.
	 */
	public interface CPM_VWTP_SNDTIMEOUT {

		String NAME = "CPM_VWTP_SndTimeout";
	}
	/**
	 * Interface CPM_VWTP_RECNOTREADYCNTHANDLING.
	 */
	public interface CPM_VWTP_RECNOTREADYCNTHANDLING {

		/**
		 * Both texts embed the NAME strings of CPM_VWTP_BLOCKSIZE and CPM_VWTP_MNTB as literal
		 * copies, so a rename there must be repeated here.
		 */
		String NAME = "CPM_VWTP_RecNotReadyCntHandling";
		String TT_USE_CPM_VWTP_BLOCKSIZE = "Use CPM_VWTP_BlockSize";
		String TT_USE_CPM_VWTP_MNTB = "Use CPM_VWTP_MNTB";
	}
	/**
	 * Interface CPM_VWTP_PHYSRESPIDSETUP.
	 */
	public interface CPM_VWTP_PHYSRESPIDSETUP {

		String NAME = "CPM_VWTP_PhysRespIdSetup";
	}
	/**
	 * Interface CPM_VWTP_PHYSRESPIDCON.
	 */
	public interface CPM_VWTP_PHYSRESPIDCON {

		String NAME = "CPM_VWTP_PhysRespIdCon";
	}
	/**
	 * Interface CPM_VWTP_PHYSREQIDSETUP.
	 */
	public interface CPM_VWTP_PHYSREQIDSETUP {

		String NAME = "CPM_VWTP_PhysReqIdSetup";
	}
	/**
	 * Interface CPM_VWTP_PHYSREQIDCON.
	 */
	public interface CPM_VWTP_PHYSREQIDCON {

		String NAME = "CPM_VWTP_PhysReqIdCon";
	}
	/**
	 * Interface CPM_VWTP_PHYSIDFORMAT.
	 */
	public interface CPM_VWTP_PHYSIDFORMAT {

		String NAME = "CPM_VWTP_PhysIdFormat";
		/**
		 * The texts start with digits ("11 Bit", "29 Bit"); the TT_ prefix keeps the identifiers
		 * legal.
		 */
		String TT_11_BIT = "11 Bit";
		String TT_29_BIT = "29 Bit";
	}
	/**
	 * Interface CPM_VWTP_MNTC.
	 */
	public interface CPM_VWTP_MNTC {

		String NAME = "CPM_VWTP_MNTC";
	}
	/**
	 * Interface CPM_VWTP_MNTB.
	 */
	public interface CPM_VWTP_MNTB {

		String NAME = "CPM_VWTP_MNTB";
	}
	/**
	 * Interface CPM_VWTP_MNT.
	 */
	public interface CPM_VWTP_MNT {

		String NAME = "CPM_VWTP_MNT";
	}
	/**
	 * Interface CPM_VWTP_MNCT.
	 */
	public interface CPM_VWTP_MNCT {

		String NAME = "CPM_VWTP_MNCT";
	}
	/**
	 * Interface CPM_VWTP_INFOTRANSMIT.
	 */
	public interface CPM_VWTP_INFOTRANSMIT {

		String NAME = "CPM_VWTP_InfoTransmit";
		/**
		 * The two texts differ only in the last character, "0" or "1"; the CPM_VWTP_INFORECEIVE
		 * pair below follows the same rule.
		 */
		String TT_INFO_TX_FLAG_SET_TO_0 = "Info TX-Flag set to 0";
		String TT_INFO_TX_FLAG_SET_TO_1 = "Info TX-Flag set to 1";
	}
	/**
	 * Interface CPM_VWTP_INFORECEIVE.
	 */
	public interface CPM_VWTP_INFORECEIVE {

		String NAME = "CPM_VWTP_InfoReceive";
		String TT_INFO_RX_FLAG_SET_TO_0 = "Info RX-Flag set to 0";
		String TT_INFO_RX_FLAG_SET_TO_1 = "Info RX-Flag set to 1";
	}
	/**
	 * Interface CPM_VWTP_ISOTESTERADDR.
	 */
	public interface CPM_VWTP_ISOTESTERADDR {

		String NAME = "CPM_VWTP_ISOTesterAddr";
	}
	/**
	 * Interface CPM_VWTP_ISOTARGETADDR.
	 */
	public interface CPM_VWTP_ISOTARGETADDR {

		String NAME = "CPM_VWTP_ISOTargetAddr";
	}
	/**
	 * Interface CPM_VWTP_EOMACKHANDLING.
	 */
	public interface CPM_VWTP_EOMACKHANDLING {

		String NAME = "CPM_VWTP_EOMAckHandling";
		/**
		 * The "=" in "AR Flag=0" becomes an underscore, giving TT_EOM_DATA_BLOCK_WITH_AR_FLAG_0.
		 */
		String TT_EOM_DATA_BLOCK_WITH_AR_FLAG_0 = "EOM Data Block with AR Flag=0";
		String TT_EOM_DATA_BLOCK_WITH_AR_FLAG_1 = "EOM Data Block with AR Flag=1";
	}
	/**
	 * Interface CPM_VWTP_DESTADDR.
	 */
	public interface CPM_VWTP_DESTADDR {

		String NAME = "CPM_VWTP_DestAddr";
	}
	/**
	 * Interface CPM_VWTP_DATASEGMENTATION.
	 */
	public interface CPM_VWTP_DATASEGMENTATION {

		String NAME = "CPM_VWTP_DataSegmentation";
		/**
		 * Two segmentation choices, both plain sentences.
		 */
		String TT_RECEPTION_TERMINATES_AFTER_FIRST_DATA_BLOCK = "Reception terminates after first Data Block";
		String TT_COLLECT_ALL_SEGMENTED_DATABLOCKS_FROM_ONE_ECU = "Collect all segmented Datablocks from one ECU";
	}
	/**
	 * Interface CPM_VWTP_DC_RESPONSETIMEOUT.
	 */
	public interface CPM_VWTP_DC_RESPONSETIMEOUT {

		String NAME = "CPM_VWTP_DC_ResponseTimeout";
	}
	/**
	 * Interface CPM_VWTP_DC_REQUESTTIME.
	 */
	public interface CPM_VWTP_DC_REQUESTTIME {

		String NAME = "CPM_VWTP_DC_RequestTime";
	}
	/**
	 * Interface CPM_VWTP_CONNECTIONTESTMODE.
	 */
	public interface CPM_VWTP_CONNECTIONTESTMODE {

		/**
		 * Three modes: "None", "Active" and "Passive".
		 */
		String NAME = "CPM_VWTP_ConnectionTestMode";
		String TT_NONE = "None";
		String TT_ACTIVE = "Active";
		String TT_PASSIVE = "Passive";
	}
	/**
	 * Interface CPM_VWTP_COMFORTDIAG.
	 */
	public interface CPM_VWTP_COMFORTDIAG {

		String NAME = "CPM_VWTP_ComfortDiag";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VWTP_CHECKSUMGENERATION.
	 */
	public interface CPM_VWTP_CHECKSUMGENERATION {

		String NAME = "CPM_VWTP_ChecksumGeneration";
		/**
		 * The hyphen in "PDU-API" becomes an underscore in both identifiers.
		 */
		String TT_NO_CHECKSUM_IS_GENERATED_BY_PDU_API = "No checksum is generated by PDU-API";
		String TT_CHECKSUM_BYTE_IS_GENERATED_BY_PDU_API = "Checksum byte is generated by PDU-API";
	}
	/**
	 * Interface CPM_VWTP_CHECKSUMCHECK.
	 */
	public interface CPM_VWTP_CHECKSUMCHECK {

		String NAME = "CPM_VWTP_ChecksumCheck";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VWTP_BUSTYPECLASS.
	 */
	public interface CPM_VWTP_BUSTYPECLASS {

		/**
		 * Three bus classes: "Powertrain", "Comfort" and "Entertainment".
		 */
		String NAME = "CPM_VWTP_BusTypeClass";
		String TT_POWERTRAIN = "Powertrain";
		String TT_COMFORT = "Comfort";
		String TT_ENTERTAINMENT = "Entertainment";
	}
	/**
	 * Interface CPM_VWTP_BREAKONNOTACK.
	 */
	public interface CPM_VWTP_BREAKONNOTACK {

		String NAME = "CPM_VWTP_BreakOnNotAck";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VWTP_BLOCKSIZEOVERRIDEVALUE.
	 */
	public interface CPM_VWTP_BLOCKSIZEOVERRIDEVALUE {

		String NAME = "CPM_VWTP_BlockSizeOverrideValue";
	}
	/**
	 * Interface CPM_VWTP_BLOCKSIZEOVERRIDEHANDLING.
	 */
	public interface CPM_VWTP_BLOCKSIZEOVERRIDEHANDLING {

		String NAME = "CPM_VWTP_BlockSizeOverrideHandling";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VWTP_BLOCKSIZE.
	 */
	public interface CPM_VWTP_BLOCKSIZE {

		String NAME = "CPM_VWTP_BlockSize";
	}
	/**
	 * Interface CPM_VWTP_BLOCKREPEATHANDLING.
	 */
	public interface CPM_VWTP_BLOCKREPEATHANDLING {

		String NAME = "CPM_VWTP_BlockRepeatHandling";
		/**
		 * Both texts embed the NAME of CPM_VWTP_BLOCKSIZE as a literal copy.
		 */
		String TT_RESTART_WITH_CPM_VWTP_BLOCKSIZE = "Restart with CPM_VWTP_BlockSize";
		String TT_COMPLETE_UP_TO_CPM_VWTP_BLOCKSIZE = "Complete up to CPM_VWTP_BlockSize";
	}
	/**
	 * Interface CPM_VWTP_BLOCKREPEATCNTHANDLING.
	 */
	public interface CPM_VWTP_BLOCKREPEATCNTHANDLING {

		/**
		 * Repeats the same two texts as CPM_VWTP_RECNOTREADYCNTHANDLING, as separate constants.
		 */
		String NAME = "CPM_VWTP_BlockRepeatCntHandling";
		String TT_USE_CPM_VWTP_BLOCKSIZE = "Use CPM_VWTP_BlockSize";
		String TT_USE_CPM_VWTP_MNTB = "Use CPM_VWTP_MNTB";
	}
	/**
	 * Interface CPM_VWTP_APPLICATIONTYPE.
	 */
	public interface CPM_VWTP_APPLICATIONTYPE {

		String NAME = "CPM_VWTP_ApplicationType";
	}
	/**
	 * Interface CPM_VWTP_5BAUDADDRESSPARITY.
	 */
	public interface CPM_VWTP_5BAUDADDRESSPARITY {

		String NAME = "CPM_VWTP_5BaudAddressParity";
		/**
		 * Three parity choices: none, odd and even.
		 */
		String TT_NO_PARITY = "No Parity";
		String TT_ODD_PARITY = "Odd Parity";
		String TT_EVEN_PARITY = "Even Parity";
	}
	/**
	 * Interface CPM_VW1281_SKIP_LEADING_ACK_BLOCKS.
	 */
	public interface CPM_VW1281_SKIP_LEADING_ACK_BLOCKS {

		/**
		 * The identifier keeps underscores between words that NAME
		 * "CPM_VW1281_SkipLeadingAckBlocks" drops, so NAME cannot be rebuilt from the identifier
		 * by a case change alone.
		 */
		String NAME = "CPM_VW1281_SkipLeadingAckBlocks";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VW1281_COLLECT_BLOCKS_ON_IDLE.
	 */
	public interface CPM_VW1281_COLLECT_BLOCKS_ON_IDLE {

		String NAME = "CPM_VW1281_CollectBlocksOnIdle";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VW1281_REPEAT_LAST_BLOCK.
	 */
	public interface CPM_VW1281_REPEAT_LAST_BLOCK {

		String NAME = "CPM_VW1281_RepeatLastBlock";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VW2000_5BAUD_FLASH_PROG_INIT.
	 */
	public interface CPM_VW2000_5BAUD_FLASH_PROG_INIT {

		String NAME = "CPM_VW2000_5BaudFlashProgInit";
		/**
		 * These value constants lack the TT_ prefix, so references must use DISABLED and ENABLED
		 * on this interface.
		 */
		String DISABLED = "Disabled";
		String ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VW1281_SPECIALCOMMAND.
	 */
	public interface CPM_VW1281_SPECIALCOMMAND {

		String NAME = "CPM_VW1281_SpecialCommand";
	}
	/**
	 * Interface CPM_VW1281_REMOVEHEADER.
	 */
	public interface CPM_VW1281_REMOVEHEADER {

		String NAME = "CPM_VW1281_RemoveHeader";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VW1281_P2MAX_SGID.
	 */
	public interface CPM_VW1281_P2MAX_SGID {

		/**
		 * NAME "CPM_VW1281_P2Max_SGID" keeps the suffix upper case after an underscore, unlike
		 * most names here.
		 */
		String NAME = "CPM_VW1281_P2Max_SGID";
	}
	/**
	 * Interface CPM_VW1281_P1SLOW.
	 */
	public interface CPM_VW1281_P1SLOW {

		String NAME = "CPM_VW1281_P1Slow";
	}
	/**
	 * Interface CPM_VW1281_P1FAST.
	 */
	public interface CPM_VW1281_P1FAST {

		String NAME = "CPM_VW1281_P1Fast";
	}
	/**
	 * Interface CPM_VW1281_MAXNOACK1TG.
	 */
	public interface CPM_VW1281_MAXNOACK1TG {

		String NAME = "CPM_VW1281_MaxNoAck1TG";
	}
	/**
	 * Interface CPM_VW1281_MAXNOACK1ECU.
	 */
	public interface CPM_VW1281_MAXNOACK1ECU {

		String NAME = "CPM_VW1281_MaxNoAck1Ecu";
	}
	/**
	 * Interface CPM_VW1281_MAXACKBEFORERESPONSE.
	 */
	public interface CPM_VW1281_MAXACKBEFORERESPONSE {

		String NAME = "CPM_VW1281_MaxAckBeforeResponse";
	}
	/**
	 * Interface CPM_VW1281_GENERATEHEADER.
	 */
	public interface CPM_VW1281_GENERATEHEADER {

		/**
		 * A further "Disabled"/"Enabled" switch.
		 */
		String NAME = "CPM_VW1281_GenerateHeader";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
	/**
	 * Interface CPM_VW1281_DISABLEBLOCKTITLECHECK.
	 */
	public interface CPM_VW1281_DISABLEBLOCKTITLECHECK {

		/**
		 * Last parameter; CP itself has no members other than nested interfaces, so a new
		 * parameter means a new nested interface with its own NAME.
		 */
		String NAME = "CPM_VW1281_DisableBlockTitleCheck";
		String TT_DISABLED = "Disabled";
		String TT_ENABLED = "Enabled";
	}
}
