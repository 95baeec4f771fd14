package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDScaleConstraint;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.EcuComDiagLimitType;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComScaleConstraint;

/**
 * Adapts an MCD scale constraint to the EcuCom interface. Every getter except getRangeInfo accepts
 * a null wrapped constraint.
 */
public class EcuComScaleConstraint implements IEcuComScaleConstraint
{
   /**
    * MCD MCDScaleConstraint object.
    */
   MCDScaleConstraint mcdScaleConstraint;

   /**
    * Constructor that creates a new EcuComScaleConstraint.
    *
    * @param  mcdScaleConstraintIn  MCD MCDScaleConstraint object.
    */
   public EcuComScaleConstraint(final MCDScaleConstraint mcdScaleConstraintIn)
   {
      mcdScaleConstraint = mcdScaleConstraintIn;
   }

   /**
    * Gets the lower limit, or null if not defined.
    *
    * @return  The lower limit, or null.
    *
    * @see     IEcuComDiagValueReadOnly
    */
   public IEcuComDiagValueReadOnly getLowerLimit()
   {
      // A missing constraint counts as having no lower limit, so callers get null instead of an
      // exception.
      if (mcdScaleConstraint == null)
         return null;

      try
      {
         // An MCD access failure and a failed value conversion both return null. Null therefore
         // means "no usable limit" for any of these causes.
         return new EcuComDiagValueReadOnly(mcdScaleConstraint.getInterval().getLowerLimit());
      }
      catch (final EcuComException e)
      {
         return null;
      }
      catch (final MCDException e)
      {
         return null;
      }
   }

   /**
    * Gets the lower limit interval type.
    *
    * @return  Lower limit interval type.
    *
    * @see     EcuComDiagLimitType
    */
   public EcuComDiagLimitType getLowerLimitIntervalType()
   {
      // A missing constraint gives eLIMIT_UNDEFINED, but an MCDException below gives null, so
      // callers must handle both.
      if (mcdScaleConstraint == null)
         return EcuComDiagLimitType.eLIMIT_UNDEFINED;

      EcuComDiagLimitType retVal = EcuComDiagLimitType.eLIMIT_UNDEFINED;

      try
      {
         // MCD limit type codes: open, closed, infinite
         switch (mcdScaleConstraint.getInterval().getLowerLimitIntervalType())
         {
            case 27907:
            {
               retVal = EcuComDiagLimitType.eLIMIT_INFINITE;
               break;
            }
            case 27905:
            {
               retVal = EcuComDiagLimitType.eLIMIT_OPEN;
               break;
            }
            case 27906:
            {
               retVal = EcuComDiagLimitType.eLIMIT_CLOSED;
               break;
            }
            // Any code other than the three mapped ones is reported as undefined.
            default:
            {
               retVal = EcuComDiagLimitType.eLIMIT_UNDEFINED;
               break;
            }
         } // end switch()

         return retVal;
      }
      catch (final MCDException e)
      {
         return null;
      }
   }

   /**
    * Gets the upper limit, or null if not defined.
    *
    * @return  The upper limit, or null.
    *
    * @see     IEcuComDiagValueReadOnly
    */
   public IEcuComDiagValueReadOnly getUpperLimit()
   {
      // Follows the same null rules as getLowerLimit.
      if (mcdScaleConstraint == null)
         return null;

      try
      {
         return new EcuComDiagValueReadOnly(mcdScaleConstraint.getInterval().getUpperLimit());
      }
      catch (final EcuComException e)
      {
         return null;
      }
      catch (final MCDException e)
      {
         return null;
      }
   }

   /**
    * Gets the upper limit interval type.
    *
    * @return  Upper limit interval type.
    *
    * @see     EcuComDiagLimitType
    */
   public EcuComDiagLimitType getUpperLimitIntervalType()
   {
      // Follows the same mapping and return rules as getLowerLimitIntervalType.
      if (mcdScaleConstraint == null)
         return EcuComDiagLimitType.eLIMIT_UNDEFINED;

      EcuComDiagLimitType retVal = EcuComDiagLimitType.eLIMIT_UNDEFINED;

      try
      {
         // MCD limit type codes: open, closed, infinite
         switch (mcdScaleConstraint.getInterval().getUpperLimitIntervalType())
         {
            case 27907:
            {
               retVal = EcuComDiagLimitType.eLIMIT_INFINITE;
               break;
            }
            case 27905:
            {
               retVal = EcuComDiagLimitType.eLIMIT_OPEN;
               break;
            }
            case 27906:
            {
               retVal = EcuComDiagLimitType.eLIMIT_CLOSED;
               break;
            }
            default:
            {
               retVal = EcuComDiagLimitType.eLIMIT_UNDEFINED;
               break;
            }
         } // end switch()

         return retVal;
      }
      catch (final MCDException e)
      {
         return null;
      }
   }

   /**
    * Gets the range info.
    *
    * @return  The range info.
    */
   public int getRangeInfo()
   {
      try
      {
         return mcdScaleConstraint.getRangeInfo();
      }
      catch (final MCDException e)
      {
         // An MCD failure returns 0, which callers cannot tell apart from a real range info of 0.
         return 0;
      }
   }
}
