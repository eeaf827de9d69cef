package com.syrorio.shelp.common;

public class GenericVariableUtil {
	/**
	 * Process substitutions in the form ${name}. The corresponding parameters
	 * key and value are swapped in place.
	 * @param str	The source string.
	 * @param key	The key to replace.
	 * @param val	The value to replace key with.
	 * @return 		The resulting string.
	 */
	public static String substituteVariable(String str, String key, String val) {
		return substituteVariables(str, new String[] { key }, new String[] { val });
	}

	/**
	 * Process substitutions in the form ${name}. The keys array and values array
	 * correspond by index (i.e. index 0 of keys is replaced by value of index 0 of
	 * values).
	 * @param str	The source string.
	 * @param keys	The array of keys to replace.
	 * @param vals	The values to replace keys with.
	 * @return 		The resulting string.
	 */
	public static String substituteVariables(String str, String[] keys, String[] vals) {
		// Example: keys {"name"} and vals {"Bob"} turn "Hi ${NAME}, ${x}" into "Hi Bob, ${x}".
		// Keys match case-insensitively, and unknown keys are kept verbatim.
		StringBuilder result = new StringBuilder();
		
		int last = 0;
		int vPos = str.indexOf("${");
		while (vPos != -1) {
			int vEnd = str.indexOf("}", vPos);
			// A "${" with no closing brace is left untouched and copied by the final tail append.
			if (vEnd != -1) {
				if (last < vPos) {
					result.append(str, last, vPos);
				}
				
				last = vEnd + 1;
				String key = str.substring(vPos + 2, vEnd);
	
				boolean substitutionFound = false;
				// The first matching key wins. vals must have an entry for every index of keys,
				// and a null value is appended as "null".
				for (int i = 0; i < keys.length; i++)
				{
					if (key.equalsIgnoreCase(keys[i]))
					{
						// substitute the key
						result.append(vals[i]);
						substitutionFound = true;
						break;
					}
				}
	
				if (!substitutionFound) {
					// no substitution, keep result with brackets
					result.append("${").append(key).append("}");
				}
			}
	
			// look for another parameter
			vPos = str.indexOf("${", Math.max(vPos + 2, last));
		}
		
		if (last < str.length()) {
			result.append(str.substring(last));
		}
		
		return result.toString();
	}
}
