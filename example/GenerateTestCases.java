import java.io.IOException;
import java.util.Arrays;

import evdeNor.EvdeNor;

/**
 * Generates test cases for a model. Arguments: projectPath cspPath fdrPath z3Path dense|discrete
 * numberCE IDs inputInitValues outputInitValues, the last three comma-separated.
 */
public class GenerateTestCases {

	public static void main(String[] args) throws IOException {
		EvdeNor.getInstance().generateTCs(args[0], args[1], args[2], args[3], args[4].equals("dense"),
				Arrays.asList(args[6].split(",")), Integer.parseInt(args[5]), Arrays.asList(args[7].split(",")),
				Arrays.asList(args[8].split(",")));
	}

}
