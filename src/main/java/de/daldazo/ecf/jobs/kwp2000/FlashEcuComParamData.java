package de.daldazo.ecf.jobs.kwp2000;

/**
 * <h1>FlashEcuComParamData</h1>
 */
public class FlashEcuComParamData {

	/**
	 * Plain value holder with no checks. Setters accept any value, including negative numbers and
	 * null.
	 */
	private long tn;

	private long t3;

	private long mntb;

	private long mnct;

	private long mnt;

	private long p2Star;

	private long p2Max;

	private long p3Min;

	private long p4Min;

	/**
	 * String fields stay null until set. The long fields start at 0.
	 */
	private String modifyTiming;

	private String enableConcatenation;

	private String headerFormatKW;

	/**
	 * Response codes 21, 23 and 78 each have their own CT, Handling and RQT fields. Changing one
	 * of these groups means touching all three accessors for it.
	 */
	private long rc21CT;

	private String rc21Handling;

	private long rc21RQT;

	private long rc23CT;

	private String rc23Handling;

	private long rc23RQT;

	private long rc78CT;
	
	private String rc78Handling;

	private long rc78RQT;

	/**
	 * The getter and setter are named tePrHa, while the setter's parameter is named
	 * testerPresentHandling.
	 */
	private String tePrHa;
	
	/**
	 * @return TN
	 */
	public long getTn() {
		return tn;
	}

	/**
	 * @param tn
	 */
	public void setTn(long tn) {
		this.tn = tn;
	}

	/**
	 * @return T3
	 */
	public long getT3() {
		return t3;
	}

	/**
	 * @param t3
	 */
	public void setT3(long t3) {
		this.t3 = t3;
	}

	/**
	 * @return MNTB
	 */
	public long getMntb() {
		return mntb;
	}

	/**
	 * @param mntb
	 */
	public void setMntb(long mntb) {
		this.mntb = mntb;
	}

	/**
	 * @return MNCT
	 */
	public long getMnct() {
		return mnct;
	}

	/**
	 * @param mnct
	 */
	public void setMnct(long mnct) {
		this.mnct = mnct;
	}

	/**
	 * @return MNT
	 */
	public long getMnt() {
		return mnt;
	}

	/**
	 * @param mnt
	 */
	public void setMnt(long mnt) {
		this.mnt = mnt;
	}

	/**
	 * @return P2*
	 */
	public long getP2Star() {
		return p2Star;
	}

	/**
	 * @param star
	 */
	public void setP2Star(long star) {
		// The parameter names star, max and min differ from the fields, so these setters assign
		// without this.
		p2Star = star;
	}

	/**
	 * @return P2max
	 */
	public long getP2Max() {
		return p2Max;
	}

	/**
	 * @param max
	 */
	public void setP2Max(long max) {
		p2Max = max;
	}

	/**
	 * @return P3min
	 */
	public long getP3Min() {
		return p3Min;
	}

	/**
	 * @param min
	 */
	public void setP3Min(long min) {
		p3Min = min;
	}

	/**
	 * @return P4min
	 */
	public long getP4Min() {
		return p4Min;
	}

	/**
	 * @param min
	 */
	public void setP4Min(long min) {
		p4Min = min;
	}

	/**
	 * @return Timing-Mod
	 */
	public String getModifyTiming() {
		return modifyTiming;
	}

	/**
	 * @param modifyTiming
	 */
	public void setModifyTiming(String modifyTiming) {
		this.modifyTiming = modifyTiming;
	}

	/**
	 * @return Concat
	 */
	public String getEnableConcatenation() {
		return enableConcatenation;
	}

	/**
	 * @param enableConcatenation
	 */
	public void setEnableConcatenation(String enableConcatenation) {
		this.enableConcatenation = enableConcatenation;
	}

	/**
	 * @return Format-KW
	 */
	public String getHeaderFormatKW() {
		return headerFormatKW;
	}

	/**
	 * @param headerFormatKW
	 */
	public void setHeaderFormatKW(String headerFormatKW) {
		this.headerFormatKW = headerFormatKW;
	}

	/**
	 * @return RC-21-CT
	 */
	public long getRc21CT() {
		return rc21CT;
	}

	/**
	 * @param rc21CT
	 */
	public void setRc21CT(long rc21CT) {
		this.rc21CT = rc21CT;
	}

	/**
	 * @return RC-21-Handling
	 */
	public String getRc21Handling() {
		return rc21Handling;
	}

	/**
	 * @param rc21Handling
	 */
	public void setRc21Handling(String rc21Handling) {
		this.rc21Handling = rc21Handling;
	}

	/**
	 * @return RC_21-RQT
	 */
	public long getRc21RQT() {
		return rc21RQT;
	}

	/**
	 * @param rc21RQT
	 */
	public void setRc21RQT(long rc21RQT) {
		this.rc21RQT = rc21RQT;
	}

	/**
	 * @return RC_23-CT
	 */
	public long getRc23CT() {
		return rc23CT;
	}

	/**
	 * @param rc23CT
	 */
	public void setRc23CT(long rc23CT) {
		this.rc23CT = rc23CT;
	}

	/**
	 * @return RC-23-Handling
	 */
	public String getRc23Handling() {
		return rc23Handling;
	}

	/**
	 * @param rc23Handling
	 */
	public void setRc23Handling(String rc23Handling) {
		this.rc23Handling = rc23Handling;
	}

	/**
	 * @return RC-23-RQT
	 */
	public long getRc23RQT() {
		return rc23RQT;
	}

	/**
	 * @param rc23RQT
	 */
	public void setRc23RQT(long rc23RQT) {
		this.rc23RQT = rc23RQT;
	}

	/**
	 * @return RC-78-CT
	 */
	public long getRc78CT() {
		return rc78CT;
	}

	/**
	 * @param rc78CT
	 */
	public void setRc78CT(long rc78CT) {
		this.rc78CT = rc78CT;
	}

	/**
	 * @return RC-78-Handling
	 */
	public String getRc78Handling() {
		return rc78Handling;
	}

	/**
	 * @param rc78Handling
	 */
	public void setRc78Handling(String rc78Handling) {
		this.rc78Handling = rc78Handling;
	}

	/**
	 * @return RC-78-RQT
	 */
	public long getRc78RQT() {
		return rc78RQT;
	}

	/**
	 * @param rc78RQT
	 */
	public void setRc78RQT(long rc78RQT) {
		this.rc78RQT = rc78RQT;
	}

	/**
	 * @return Wert für die Tester-Present-Handhabung (TE_PR_HA).
	 */
	public String getTePrHa() {
		return tePrHa;
	}

	/**
	 * Setzt den Wert für die Tester-Present-Handhabung (TE_PR_HA).
	 * 
	 * @param testerPresentHandling
	 */
	public void setTePrHa(String testerPresentHandling) {
		tePrHa = testerPresentHandling;
	}

}
