package de.daldazo.smardlang.corpext.ecucom.framework.exceptions;

/**
 * Ein Scheduler-Job kollidiert mit einem bereits geoeffneten LogicalLink.
 */
public class EcuComLogicalLinkLockConflictException extends EcuComSchedulerJobException {

    private static final long serialVersionUID = 1L;

    /** Name des kollidierenden LogicalLinks */
    private volatile String conflictLogicalLink = "";

    public EcuComLogicalLinkLockConflictException(final String message, final int ecfErrorCode,
                                                  final String ecfErrorCodeDescription) {
        super(message, ecfErrorCode, ecfErrorCodeDescription, null);
    }

    public void setConflictLogicalLink(final String conflictLogicalLink) {
        this.conflictLogicalLink = conflictLogicalLink;
    }

    /**
     * @return Name des kollidierenden LogicalLinks, "" solange keiner gesetzt wurde
     */
    public String getConflictLogicalLink() {
        return conflictLogicalLink;
    }
}
