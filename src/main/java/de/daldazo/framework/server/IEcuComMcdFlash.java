/*
 * Declares MCD-specific flash data operations: listing additional flash data files and flash
 * sessions, loading and removing ECU memory data by file name, and resetting a persisted loaded
 * state.
 */
package de.daldazo.framework.server;

import asam.d.MCDDbEcuMems;
import asam.d.MCDException;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.List;

/**
 * Das ist eine für den MCD spezifische Erg&auml;nzung f&uuml;r Flash-Daten.
 */
public interface IEcuComMcdFlash {


    List<String> getAdditionalFlashDataFiles (String path, String ecuVariant);

    /**
     * Failures surface as EcuComException here, not as MCDException.
     */
    MCDDbEcuMems loadNewEcuMemsByFilename (String fileName, boolean reload) throws EcuComException;

    void removeEcuMems () throws EcuComException;

    List<String> getFlashSessionsForFlashData (String flashDataFilename);

    void resetFlashDataLoadedPersitent () throws MCDException;

}
