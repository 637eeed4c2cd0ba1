/*
 * Reads the Windows registry through the reg query command, whose output is parsed.
 */
package com.melnorix.update.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class WinRegistry {
	private static final int HKEY_CURRENT_USER = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	/**
	 * Returns the names of the subkeys of a key, for example v4.0 of ...\NDP\v4.0.
	 */
	public static List<String> readStringSubKeys(int hkey, String key) throws Exception
	{
		String fullKey;
		if (hkey == HKEY_LOCAL_MACHINE)
			fullKey = "HKEY_LOCAL_MACHINE\\" + key;
		else if (hkey == HKEY_CURRENT_USER)
			fullKey = "HKEY_CURRENT_USER\\" + key;
		else
			throw new IllegalArgumentException("hkey=" + hkey);

		String commands[] = new String[3];
		commands[0] = "reg";
		commands[1] = "query";
		commands[2] = fullKey;

		Process process = Runtime.getRuntime().exec(commands);
		process.getOutputStream().close();

		List<String> subKeys = new ArrayList<String>();
		Scanner sc = new Scanner(process.getInputStream());
		while (sc.hasNextLine()) {
			String line = sc.nextLine().trim();
			// subkeys are listed with their full path, values are indented under the key itself
			if (line.toLowerCase().startsWith(fullKey.toLowerCase() + "\\"))
				subKeys.add(line.substring(fullKey.length() + 1));
		}
		sc.close();
		return subKeys;
	}
}
