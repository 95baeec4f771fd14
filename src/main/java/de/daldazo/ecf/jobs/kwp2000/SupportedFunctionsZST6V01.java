package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;

/**
 * Ermittelt die vom Steuergeraet unterstuetzten Funktionen und legt sie als Funktionscodes ab.
 * Used for the variants ZST6V01 and ZST6V02: the mapping of SupportedFunctionsWEG2000 without the
 * instrument code.
 */
public class SupportedFunctionsZST6V01 extends SupportedFunctionsWEG2000 implements ISupportedFunctions {

    protected SupportedFunctionsZST6V01(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink, false);
    }
}
