package de.daldazo.framework.logicallinks;

import asam.d.MCDLogicalLink;

import de.daldazo.ecf.utils.Pair;
import de.daldazo.framework.events.McdEventForwarder;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;

import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal view of a logical link. It gives access to the MCD objects, the lock state and the
 * error state, and it is always held by the IManagedLogicalLink returned by getManagedLink.
 */
public interface IAbstractEcuComDiagLogicalLink extends IEcuComDiagLogicalLink {

  @Nonnull
  IEcuComMcdServer getMcdServer();

  /**
   * Liefert den {@code IManagedLogicalLink}, in dem momentan der {@code IAbstractEcuComDiagLogicalLink} 
   * verwaltet wird.
   * @return Der {@code IManagedLogicalLink}.
   */
  @Nonnull
  IManagedLogicalLink getManagedLink();
  
  /**
   * Setzt den aktuell gehaltenen {@code IManagedLogicalLink}. Beim erstmaligen Setzen
   * handelt es sich um den "Owner" des {@code IAbstractEcuComDiagLogicalLink}, der 
   * nur durch einer Swap-Operation zwischen zwei {@code IManagedLogicalLink}-Objekten 
   * wieder geändert werden kann.
   * 
   * @param managedLink Der zu setzende {@code IManagedLogicalLink}.
   */
  void setManagedLink(@Nonnull IManagedLogicalLink managedLink);
  
  
  /**
   * The result may be null, so callers must check it before use.
   */
  @CheckForNull MCDLogicalLink getMcdLogicalLink() throws EcuComProgramViolationException;
  
  boolean hasMcdLogicalLink();
  
  /**
   * Entfernt den {@code MCDLogicalLink} aus dem Cache. Falls der  
   * {@code MCDLogicalLink} aktuell verwendet wird, bleibt er bestehen.
   * 
   * @return true, falls die Entfernung des {@code MCDLogicalLink} möglich war, false, sonst
   */
  boolean removeMcdLogicalLink();
  
  int getMcdState();
  
  McdEventForwarder getEventForwarder();
  
  void setLastError(@Nullable IEcuComDiagError e);
  
  void resetLastError();
  
  @Nonnull IComParams getComParams();
  
  @Nonnull Map<String, IEcuComDiagValueReadOnly> getComParamValues();
  
  @Nonnull LockState getLockState();
  
  /**
   * Setzt den lockSate und erzeugt ein LOG-file hinsichtlich des LockState
   * 
   * @note wenn der aktuellen LockState nach dem MCD der neue State ist, bleibt der Status unverändert.
   * 
   * @param lockState Der zu setzende LockZustand.
   * @return Ein Paar mit dem Ergebnis des Setzens (true, fall erfolgreich), sowie dem falls ein
   *         valider Status gewechselt wurde, dessen alter LockState, sonst null.
   */
  @Nonnull Pair<Boolean,LockState> setLockState(@Nonnull LockState lockState);
  
  /**
   * Gibt zurück, welches Objekt erzeugt wurde.
   * @return The hashcode of the object in hexadecimal as String
   */
  @Nonnull String getLogString();
      
  @Nonnull String getLogStringWithState();
        
  void openWithoutGotoOnline(@Nonnull String odxVariant) throws EcuComException;
  
  void gotoOnline() throws EcuComException;
  
  void setVariant(@Nullable String variant);
  
  /**
   * Transition table for the lock state. No state may go back to CREATED. REMOVED is terminal.
   * ERROR_SHUTDOWN may only go to CLOSE or REMOVED.
   */
  enum LockState {
    
    /**
     * Everything except CREATED and ERROR_SHUTDOWN is allowed, so a freshly created link cannot be
     * error-shut-down directly.
     */
    CREATED{
      @Override
      public boolean isPossibleNextState(LockState nextState){
        switch(nextState){
          case CREATED:
          case ERROR_SHUTDOWN:
            return false;
          default:
            return true;
        }
      }
    },
    
    /**
     * Everything except CREATED is allowed, including staying in NONE.
     */
    NONE{
      @Override
      public boolean isPossibleNextState(LockState nextState){
        switch(nextState){
          case CREATED:
            return false;
          default:
            return true;
        }
      }
    },
    
    /**
     * An open link may go only to NONE, CLOSE or REOPENING. It cannot be removed without leaving
     * OPEN first.
     */
    OPEN{
      @Override
      public boolean isPossibleNextState(LockState nextState){
        switch(nextState){
          case CREATED:
          case ERROR_SHUTDOWN:
          case OPEN:
          case REMOVED:
            return false;
          default:
            return true;
        }
      }
    },
    
    /**
     * A closed link may go only to NONE, REOPENING or ERROR_SHUTDOWN. Reopening it straight to
     * OPEN is refused.
     */
    CLOSE{
      @Override
      public boolean isPossibleNextState(LockState nextState){
        switch(nextState){
          case CREATED:
          case OPEN:
          case REMOVED:
          case CLOSE:
            return false;
          default:
            return true;
        }
      }
    },
    
    /**
     * Allows NONE, OPEN, CLOSE and REOPENING again, but not ERROR_SHUTDOWN or REMOVED.
     */
    REOPENING{
      @Override
      public boolean isPossibleNextState(LockState nextState){
        switch(nextState){
          case CREATED:
          case ERROR_SHUTDOWN:
          case REMOVED:
            return false;
          default:
            return true;
        }
      }
    },
    
    ERROR_SHUTDOWN{
      @Override
      public boolean isPossibleNextState(LockState nextState){
        switch(nextState){
          case REMOVED:
          case CLOSE:
            return true;
          default:
            return false;
        }
      }
    },
    
    /**
     * Only REMOVED itself is allowed, so a repeated removal still passes the check.
     */
    REMOVED{
      @Override
      public boolean isPossibleNextState(LockState nextState){
        switch(nextState){
          case REMOVED:
            return true;
          default:
            return false;
        }
      }
    };
    
    /**
     * A null nextState throws NullPointerException, because every implementation switches on it.
     */
    public abstract boolean isPossibleNextState(@Nonnull LockState nextState);
  }
}
