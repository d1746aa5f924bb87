/*
 * Runs the helpers end to end from command-line arguments. It parses a variables file, merges and
 * expands the values, and prints them. It unzips an archive and prints each task name the monitor
 * receives, then prints the first root entry. Finally it reports which of two versions is higher.
 */
package example;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;

import fr.ac6.utils.VariablesHelper;
import fr.ac6.utils.VersionUtils;
import fr.ac6.utils.ZipUtils;

/**
 * Usage example. Arguments: a variables file, a zip file, a destination folder, two versions.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Map<String, String> vars = VariablesHelper
				.evalMapEnvp(VariablesHelper.evalUnifiedMapVariables(VariablesHelper.parseVariables(new File(args[0]))));
		// A sorted copy prints the lines in name order whatever order the evaluated map keeps.
		new TreeMap<>(vars).forEach((name, value) -> System.out.println(name + "=" + value));

		File zip = new File(args[1]);
		File dest = new File(args[2]);
		ZipUtils.unzip(zip, dest, new NullProgressMonitor() {
			@Override
			public void beginTask(String name, int totalWork) {
				System.out.println(name);
			}

			@Override
			public void setTaskName(String name) {
				System.out.println(name);
			}
		});
		System.out.println("First entry: " + ZipUtils.readRootContent(zip, dest, null));

		// Zero means equal, a positive result means the first version is higher and a negative one
		// the second, as the tests check.
		int cmp = VersionUtils.verrevcmp(args[3], args[4]);
		System.out.println(cmp == 0 ? args[3] + " equals " + args[4]
				: "Higher version: " + (cmp > 0 ? args[3] : args[4]));
	}
}
