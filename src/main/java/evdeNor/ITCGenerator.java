/*
 * Contract for test-case generators: set a listener for progress messages, then turn selected
 * requirements into test cases keyed by requirement ID.
 */
package evdeNor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import obleVex.EvdeNorListener;

public interface ITCGenerator {

	void setEvdeNorListener(EvdeNorListener listener);

	Map<String, List<TestCase>> generateTCs(String projectPath, String cspPath, String fdrPath, String z3Path,
			boolean isDense, List<String> selectedRequirements, int numberCE, List<String> inputInitValues,
			List<String> outputInitValues) throws IOException;

}
