/*
 * Base for typed diagnostic response parameters. A subclass builder collects a short name, a
 * required DiagValue, a required ParameterType, an optional diagnostic error and a semantic
 * string. The protected constructor then copies them into the parameter. Accessors read the type
 * code, the value and two separate error sources: the error carried by the DiagValue and the error
 * state of the wrapped value object itself.
 */
package de.daldazo.ecf.runtime.params;

import de.daldazo.ecf.runtime.NamedEntity;
import de.daldazo.ecf.runtime.values.DiagValue;
import de.daldazo.ecf.runtime.values.MutableValue;
import de.daldazo.ecf.runtime.values.impl.MutableValueImpl;
import de.daldazo.ecf.utils.Option;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DiagResponseParameter<V extends Comparable<V>> extends NamedEntity implements IEcuComDiagResponseParameter
{

   private static final Log log = LogFactory.getLog(DiagResponseParameter.class);

   private final ParameterType type;

   protected DiagValue<V> diagValue;

   private final String semantic;

   /**
    * The self-referencing parameter B lets diagError and semantic return the concrete builder
    * through self(), so chained calls keep subclass methods in view. T is the parameter class that
    * build() returns.
    */
   public static abstract class Builder<
            B extends Builder<B, T, V>,
            T extends DiagResponseParameter<V>,
            V extends Comparable<V>> extends NamedEntity.Builder<B>
   {

      private final ParameterType type;

      private DiagValue<V> diagValue;
      private String semantic = "";

      protected Builder(final String shortName, final DiagValue<V> value, final ParameterType type)
      {
         super(shortName);
         diagValue = Objects.requireNonNull(value);
         this.type = Objects.requireNonNull(type);
      }

      public abstract T build();

      public final ParameterType getParameterType()
      {
         return type;
      }

      /**
       * A null Option leaves the value untouched. Otherwise a new DiagValue is built from the
       * current value plus the given error, replacing the one passed to the constructor.
       */
      public final B diagError(final Option<IEcuComDiagError> error)
      {
         if (error != null)
         {
            diagValue = DiagValue.of(diagValue.value(), error);
         }
         return self();
      }

      public final B semantic(final String semantic)
      {
         this.semantic = semantic != null ? semantic : "";
         return self();
      }

   }

   protected DiagResponseParameter(final Builder<?, ?, V> builder)
   {
      super(builder);
      type = builder.type;
      this.diagValue = builder.diagValue;
      semantic = builder.semantic;
   }

   /**
    * Never returns: every call logs an error and throws EcuComProgramViolationException.
    */
   public final IEcuComDiagValue getDefaultValue() throws EcuComException
   {
      log.error("Value-Objekt fuer Parameter konnte nicht ermittelt werden");
      throw new EcuComProgramViolationException("", 0x0BCD);
   }

   @Override
   public final int getType()
   {
      return getParameterType().getEcuComDiagDataType();
   }

   public final ParameterType getParameterType()
   {
      return type;
   }

   public final String getSemantic()
   {
      return semantic;
   }

   @Override
   public MutableValue<V> getValue() throws EcuComException
   {
      return MutableValueImpl.of(diagValue.value());
   }

   /**
    * This checks only the error attached to the DiagValue. isErrorOccurred and getLastError
    * instead ask the wrapped value, so the two can disagree.
    */
   public final boolean isDataErrorOccurred()
   {
      return diagValue.hasError();
   }

   @Override
   public final IEcuComDiagError getDataError()
   {
      return diagValue.error().getOrElse((IEcuComDiagError) null);
   }

   public final boolean isErrorOccurred()
   {
      return diagValue.value().isErrorOccurred();
   }

   public final IEcuComDiagError getLastError()
   {
      return diagValue.value().getLastError();
   }

   @Override
   public final String toString()
   {
      return super.toString() + ", parameterType=\"" + type;
   }

}
