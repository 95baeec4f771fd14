package de.daldazo.ecf.server.vwmcd.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Reads string values of the Windows registry through the JDK's Windows preferences backend.
 * Where that backend is missing (any other operating system) an IllegalArgumentException is thrown.
 */
final class WinRegistry {

	private static final int KEY_READ = 0x20019;

	private WinRegistry() {
	}

	/**
	 * @param hkey root key, e.g. -2147483646 for HKEY_LOCAL_MACHINE
	 * @param key path of the key below the root key
	 * @param valueName name of the value
	 * @return the value, null if the key does not exist
	 */
	static String readString(int hkey, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		final Class<?> prefs;
		try {
			prefs = Class.forName("java.util.prefs.WindowsPreferences");
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no Windows registry on " + System.getProperty("os.name"));
		}
		try {
			Method open = prefs.getDeclaredMethod("WindowsRegOpenKey", long.class, byte[].class, int.class);
			Method query = prefs.getDeclaredMethod("WindowsRegQueryValueEx", long.class, byte[].class);
			Method close = prefs.getDeclaredMethod("WindowsRegCloseKey", long.class);
			open.setAccessible(true);
			query.setAccessible(true);
			close.setAccessible(true);
			long[] handle = (long[]) open.invoke(null, hkey & 0xFFFFFFFFL, toCString(key), KEY_READ);
			if (handle[1] != 0) {
				return null;
			}
			byte[] value = (byte[]) query.invoke(null, handle[0], toCString(valueName));
			close.invoke(null, handle[0]);
			return (value == null) ? null : new String(value, 0, value.length - 1, StandardCharsets.US_ASCII);
		} catch (NoSuchMethodException | RuntimeException e) {
			throw new IllegalAccessException(e.toString());
		}
	}

	private static byte[] toCString(String str) {
		byte[] bytes = str.getBytes(StandardCharsets.US_ASCII);
		byte[] result = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		return result;
	}
}
