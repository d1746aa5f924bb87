/*
 * Reads KEY=value variable files, merges several variable maps while applying entries whose names
 * end in suffixes that append, prepend or replace a base value, and expands $NAME and ${NAME}
 * references against a map. parseVariables yields a raw map. evalUnifiedMapVariables collects core
 * entries from every map before applying any extension entry, so extensions build on the final
 * core values. evalMapEnvp then expands references in place through evalValue, which runs again
 * while its output still names a known variable. getScriptVariables lists the names a script
 * refers to.
 */
package fr.ac6.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;

public class VariablesHelper {
	public static final String SPECIAL_KEY_PACKAGE_NAME = "@";
	public static final String WHITESPACE = " ";
	public static final String DOT = ".";
	public static final String PLUS = "+";
	public static final String DASH = "-";

	public static final String VAR_PREFIX_EVAL_STRING = "$";
	public static final String VAR_START_LIMIT_EVAL_STRING = "{";
	public static final String VAR_END_LIMIT_EVAL_STRING = "}";
	public static final String VAR_NAME_PLUS = "P";
	public static final String VAR_NAME_DOT = "_DOT_";
	public static final String VAR_NAME_DASH = "_";

	/**
	 * Group 1 captures the name in $NAME and group 2 the name in ${NAME}. A "${" with no closing
	 * brace matches neither alternative.
	 */
	public static final String VARIABLES_REGEX_PATTERN = "\\" + VAR_PREFIX_EVAL_STRING + "([A-Za-z0-9_]+)|\\"
			+ VAR_PREFIX_EVAL_STRING + "\\" + VAR_START_LIMIT_EVAL_STRING + "([A-Za-z0-9_]+)\\"
			+ VAR_END_LIMIT_EVAL_STRING;

	public static final String VAR_APPEND_SUFFIX = "_append";
	public static final String VAR_PREPEND_SUFFIX = "_prepend";
	public static final String VAR_REPLACE_SUFFIX = "_replace";
	public static final String VAR_APPEND_WORD_SUFFIX = "_append_word";
	public static final String VAR_PREPEND_WORD_SUFFIX = "_prepend_word";
	public static final String VAR_AFFECTATION_SEPARATOR = "=";
	public static final String VAR_COMMENT = "#";

	/**
	 * The named replacements must run before the catch-all, or "." and "+" would both collapse to
	 * "_". Example: "gcc-arm.9+" becomes "gcc_arm_DOT_9P".
	 */
	public static String getValidVarname(String rawVarname) {
		String varName = rawVarname.replace(PLUS, VAR_NAME_PLUS);
		varName = varName.replace(DOT, VAR_NAME_DOT);
		varName = varName.replace(DASH, VAR_NAME_DASH);

		varName = varName.replaceAll("[^A-Za-z0-9]", VAR_NAME_DASH);
		return varName;
	}

	/**
	 * Builds the braced reference, for example "foo" gives "${foo}". evalValue uses it to spot a
	 * value that refers to its own variable.
	 */
	public static String getEvalVarName(String varName) {
		return new StringBuilder(VAR_PREFIX_EVAL_STRING).append(VAR_START_LIMIT_EVAL_STRING).append(varName)
				.append(VAR_END_LIMIT_EVAL_STRING).toString();
	}

	/**
	 * A match whose name is not in the map never reaches appendReplacement, so the next
	 * appendReplacement or appendTail copies it through unchanged. Example with map {A="x",
	 * B="$B:y"}: "$A/$B/$C" gives "x//$C", because B refers to itself and is removed while C stays
	 * literal.
	 */
	public static String evalValue(String entry, Map<String, String> envpMap) {
		Pattern pattern = Pattern.compile(VARIABLES_REGEX_PATTERN);
		Matcher matcher = pattern.matcher(entry);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {

			String varName = matcher.group(1);
			if (varName == null) {
				varName = matcher.group(2);
			}
			if (varName != null && envpMap.containsKey(varName)) {
				// Handle case when the variable is referenced in its own value
				String value = envpMap.get(varName);
				// The \b keeps a longer name from counting as self-reference: A="$AB" is
				// substituted normally, while A="$A:z" is not.
				if (!Pattern.compile("\\" + VAR_PREFIX_EVAL_STRING + varName + "\\b").matcher(value).find()
						&& !value.contains(getEvalVarName(varName))) {
					// appendReplacement reads "$" and "\" specially, so the value is quoted to insert
					// it literally.
					matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
				} else {
					matcher.appendReplacement(sb, "");
				}

			}
		}
		matcher.appendTail(sb);

		// Substituted values may themselves hold references. If any reference left in the output
		// names a known variable, expansion runs again on the result.
		String output = sb.toString();
		Matcher matcher2 = pattern.matcher(output);
		while (matcher2.find()) {
			String varName = matcher2.group(1);
			if (varName == null) {
				varName = matcher2.group(2);
			}
			if (varName != null && envpMap.containsKey(varName)) {
				// It means we did not replace all variables in the original
				// string
				output = evalValue(output, envpMap);
				break;
			}
		}
		return output;
	}

	/**
	 * The map is updated in place and the same object is returned. Only existing keys are
	 * overwritten, so the key set being iterated does not change. Keys visited later see the
	 * already expanded values of earlier ones.
	 */
	public static Map<String, String> evalMapEnvp(Map<String, String> mapEnvp) {
		for (String key : mapEnvp.keySet()) {
			String entry = mapEnvp.get(key);
			mapEnvp.put(key, evalValue(entry, mapEnvp));
		}
		return mapEnvp;
	}

	/**
	 * The whole line is trimmed, but the key and a value without "#" are not trimmed again.
	 * Example: "CC = gcc # c" gives key "CC " and value "gcc", while "A= b" gives value " b".
	 * Splitting with limit 2 keeps any further "=" inside the value. A repeated key keeps its last
	 * value.
	 */
	public static Map<String, String> parseVariables(File varsFile) throws FileNotFoundException, IOException {
		Map<String, String> varsMap = new HashMap<>();
		try (BufferedReader br = new BufferedReader(new FileReader(varsFile))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				String varLine = line.trim();
				if (varLine.startsWith(VAR_COMMENT) || !varLine.contains(VAR_AFFECTATION_SEPARATOR)) {
					continue;
				}
				String[] var = varLine.split(VAR_AFFECTATION_SEPARATOR, 2);
				String key = var[0];
				String value = var[1];
				if (value.contains(VAR_COMMENT)) {
					value = value.substring(0, value.indexOf(VAR_COMMENT)).trim();
				}
				varsMap.put(key, value);
			}
		}
		return varsMap;
	}

	/**
	 * When several maps hold the same name, the map passed later wins, both for core and for
	 * extension entries.
	 */
	@SafeVarargs
	public static Map<String, String> evalUnifiedMapVariables(Map<String, String>... maps) {
		Map<String, String> varsMap = new HashMap<>();
		Map<String, String> extMap = new HashMap<>();

		// Handle core variables $var=value
		for (Map<String, String> map : maps) {
			for (String varName : map.keySet()) {
				if (!isExtensionVariable(varName)) {
					varsMap.put(varName, map.get(varName));
				}
			}
		}

		// Handle append and prepend variables $var_append=value OR
		// $var_prepend=value OR $var_replace=value
		for (Map<String, String> map : maps) {
			for (String extVarName : map.keySet()) {
				if (isExtensionVariable(extVarName)) {
					String varName = stripReplace(extVarName);
					// For a _replace name, constructVars returns the extension value itself, so
					// the stored entry equals map.get(extVarName).
					if (isReplace(extVarName)) {
						extMap.put(extVarName, constructVars(map.get(varName), map.get(extVarName), extVarName));
					} else {
						extMap.put(extVarName, map.get(extVarName));
					}
				}
			}
		}

		// Update core environment with extension $var=value$var_append
		// OR $var=value$var_prepend
		for (String extVarName : extMap.keySet()) {
			if (isExtensionVariable(extVarName)) {
				String varName = getVariableFromExtension(extVarName);
				if (varName != null) {
					varsMap.put(varName, constructVars(varsMap.get(varName), extMap.get(extVarName), extVarName));
				}
			}
		}

		return varsMap;
	}

	/**
	 * A name ending in any of the five suffixes is never stored as a core variable by
	 * evalUnifiedMapVariables.
	 */
	public static boolean isExtensionVariable(String varName) {
		if (isAppend(varName) || isPrepend(varName) || isAppendWord(varName) || isPrependWord(varName)
				|| isReplace(varName)) {
			return true;
		}
		return false;
	}

	public static boolean isAppend(String varName) {
		return varName.endsWith(VAR_APPEND_SUFFIX);
	}

	public static boolean isPrepend(String varName) {
		return varName.endsWith(VAR_PREPEND_SUFFIX);
	}

	public static boolean isReplace(String varName) {
		return varName.endsWith(VAR_REPLACE_SUFFIX);
	}

	public static boolean isAppendWord(String varName) {
		return varName.endsWith(VAR_APPEND_WORD_SUFFIX);
	}

	public static boolean isPrependWord(String varName) {
		return varName.endsWith(VAR_PREPEND_WORD_SUFFIX);
	}

	/**
	 * Cuts the suffix at the end of the name, so "X_append_Y_append" yields "X_append_Y". Returns
	 * null for a name with none of the suffixes.
	 */
	public static String getVariableFromExtension(String extVarName) {
		if (isAppend(extVarName)) {
			return extVarName.substring(0, extVarName.lastIndexOf(VAR_APPEND_SUFFIX));
		} else if (isPrepend(extVarName)) {
			return extVarName.substring(0, extVarName.lastIndexOf(VAR_PREPEND_SUFFIX));
		} else if (isAppendWord(extVarName)) {
			return extVarName.substring(0, extVarName.lastIndexOf(VAR_APPEND_WORD_SUFFIX));
		} else if (isPrependWord(extVarName)) {
			return extVarName.substring(0, extVarName.lastIndexOf(VAR_PREPEND_WORD_SUFFIX));
		} else if (isReplace(extVarName)) {
			return extVarName.substring(0, extVarName.lastIndexOf(VAR_REPLACE_SUFFIX));
		}
		return null;
	}

	/**
	 * "CC_replace" gives "CC"; any other name is returned as is.
	 */
	public static String stripReplace(String extVarName) {
		if (isReplace(extVarName)) {
			return extVarName.substring(0, extVarName.lastIndexOf(VAR_REPLACE_SUFFIX));
		}
		return extVarName;
	}

	/**
	 * Example with varValue "a" and extVarValue "b": append gives "ab", prepend "ba", append_word
	 * "a b", prepend_word "b a", replace "b". A name with no suffix returns varValue. No suffix
	 * ends with another, so the order of the checks does not change the result.
	 */
	public static String constructVars(String varValue, String extVarValue, String extVarName) {
		if (isAppend(extVarName)) {
			return varValue + extVarValue;
		} else if (isPrepend(extVarName)) {
			return extVarValue + varValue;
		} else if (isAppendWord(extVarName)) {
			return varValue + WHITESPACE + extVarValue;
		} else if (isPrependWord(extVarName)) {
			return extVarValue + WHITESPACE + varValue;
		} else if (isReplace(extVarName)) {
			return extVarValue;
		}
		return varValue;
	}

	/**
	 * Get variables that are used in a bash script
	 */
	public static Set<String> getScriptVariables(File scriptFile) {
		// Eclipse Assert throws an assertion failure here when scriptFile is null.
		Assert.isNotNull(scriptFile);
		Set<String> variables = new HashSet<String>();
		if (scriptFile != null) {
			try {
				String scriptContent = FileUtils.getStringFromInputStream(new FileInputStream(scriptFile));
				// $NAME and ${NAME} record NAME, "$1" records "1", and "$$" or "$(" record nothing.
				// A missing file is printed to stderr and yields an empty set.
				Pattern regex = Pattern.compile("\\$\\{?([a-zA-Z0-9_]+)");
				Matcher regexMatcher = regex.matcher(scriptContent);
				while (regexMatcher.find()) {
					String var = regexMatcher.group(1);
					if (var != null && !var.isEmpty()) {
						variables.add(var);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return variables;
	}

}
