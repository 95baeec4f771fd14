package de.daldazo.ecf.jobs.uds.did;

/**
 * Job status of ReadECUIdentificationUDS, delivered as the response parameters OPA_JobStatuInfor
 * (text) and OPA_JobStatuCode (number).
 */
public enum OPA_JobStatu {
    NO_ERROR(0),
    RESULT_NOT_COMPLETE(1),
    READ_REPAIR_SHOP_CODE_FAILED(2),
    READ_CODING_VALUE_FAILED(3);

    private final int code;

    private OPA_JobStatu(int code) {
        this.code = code;
    }

    /**
     * @return the status text, which is the constant's name
     */
    public final String opaJobStatuInfor() {
        return name();
    }

    public final int opa_JobStatuCode() {
        return code;
    }
}
