package de.daldazo.ecf.server;

import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComNoValidMcdServerFoundException;

import javax.annotation.Nonnull;

/**
 * Factory with only static members; the server type is chosen by class name at run time, not by
 * the enum argument.
 */
public final class EcuComMcdServerFactory {

	/**
	 * Private default constructor
	 */
	private EcuComMcdServerFactory() {
	}

	/**
	 * Creates a new instance of the VWMCD server implementation via its
	 * default constructor. The given server type is not evaluated.
	 */
	public static synchronized IEcuComMcdServer createEcuComMcdServerInstance(
			EcuComMcdServerType serverTyp) throws EcuComMcdException,
			EcuComNoValidMcdServerFoundException {
		
		// Resolved by name at run time, so this class only has to be on the class path when this
		// runs; serverTyp never changes it.
		String className = "de.daldazo.ecf.server.vwmcd.McdServer";
		
		System.out.println("Classname: " + className); //$NON-NLS-1$
		// loadClass throws EcuComNoValidMcdServerFoundException if the class is missing or not an
		// IEcuComMcdServer, so cls is never null here.
		Class<? extends IEcuComMcdServer> cls = loadClass(className);
		try {
			// Class.newInstance also passes on any exception thrown by the constructor, checked or
			// not, without wrapping it.
			IEcuComMcdServer mcdServer = cls.newInstance();
			System.out.println("Instantiated class '" + cls + "': " + mcdServer); //$NON-NLS-1$ //$NON-NLS-2$
			return mcdServer;

		} catch (InstantiationException ex) {
			String msg = "Could not instantiate object with default constructor: '" + cls + "'."; //$NON-NLS-1$//$NON-NLS-2$
			System.out.println(msg); 
			throw new EcuComNoValidMcdServerFoundException(msg);

		} catch (IllegalAccessException ex) {
			String msg = "Could not instantiate object with default constructor: '" + cls + "'."; //$NON-NLS-1$ //$NON-NLS-2$
			System.err.println(msg);
			throw new EcuComNoValidMcdServerFoundException(msg);
		}
	
	}

	/**
	 * Loads a class by name.
	 *
	 * @param className the fully qualified class name.
	 * @return the loaded class; an exception is thrown if the class cannot be
	 *         found or does not implement IEcuComMcdServer.
	 */
	private static Class<? extends IEcuComMcdServer> loadClass(
			@Nonnull String className) {
		Class<?> cls = null;
		try {
			cls = Class.forName(className);

		} catch (ClassNotFoundException e) {
			String msg = "Class not found: '" + className + "'."; //$NON-NLS-1$ //$NON-NLS-2$
			System.err.println(msg);
			throw new EcuComNoValidMcdServerFoundException(msg);
		}
		if (IEcuComMcdServer.class.isAssignableFrom(cls)) {
			@SuppressWarnings("unchecked")
			Class<? extends IEcuComMcdServer> mcdServerClass = (Class<? extends IEcuComMcdServer>) cls;
			return mcdServerClass;
		} else {
			String msg = "Class '" + className + "' does not implement IEcuComMcdServer"; //$NON-NLS-1$ //$NON-NLS-2$
			System.err.println(msg);
			throw new EcuComNoValidMcdServerFoundException(msg);
		}
	}
}
