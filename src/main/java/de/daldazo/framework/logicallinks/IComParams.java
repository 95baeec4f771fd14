/*
 * Declares named access to communication parameters: a generic string setter, typed getters and
 * setters for strings, byte fields and unsigned 32-bit values, a bulk setter taking a
 * name-to-value map, and a reset of the protocol parameter set.
 */
package de.daldazo.framework.logicallinks;

import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public interface IComParams {

  void resetMCDProtocolParameterSet();
    
  void setComParam(@Nonnull String comParamName, @Nonnull String comParamValue);
 
  /**
   * Liefert den ComParam wert. Bei Fehler wird eine null geliefert. (Hartes Verhalten erzeugt 
   * eine Ausnahme)
   */
  String getStringComParamX(@Nonnull String comParamName);
  
  void setStringComParamX(@Nonnull String comParamName, @Nonnull String comParamValue);
 
  @CheckForNull byte[] getBytefieldComParamX(@Nonnull String comParamName);
  
  void setBytefieldComParamX(@Nonnull String comParamName, @Nonnull byte[] comParamValue);
  
  /**
   * The unsigned 32-bit value comes back as a long, because an int cannot hold values above
   * 2147483647 while a long covers the full range 0 to 4294967295.
   */
  long getUint32ComParamX(@Nonnull String comParamName);
  
  void setUint32ComParamX(@Nonnull String comParamName, @Nonnull long comParamValue);
  
  void setComParams(@Nonnull Map<String,Object> comParams);
}
