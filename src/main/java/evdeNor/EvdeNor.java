/*
 * Generates test cases in two stages: it clears the project's TestCases folder, asks FDRRun for
 * counterexample traces per requirement, then passes each trace to Z3Run and collects the
 * resulting TestCase objects by requirement ID. Callers reach it through a lazily created shared
 * instance, and its listener receives every message the run prints. After all test cases are
 * printed, the time spent in each stage is reported.
 */
package evdeNor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obleVex.EvdeNorListener;
import obleVex.Util;

public class EvdeNor implements ITCGenerator {

	/**
	 * Created on the first getInstance call; the private constructor makes that the only way to
	 * obtain an object.
	 */
	private static ITCGenerator instance = null;
	/**
	 * Passed to both stages and to every printed message; stays null until setEvdeNorListener is
	 * called.
	 */
	private EvdeNorListener listener;

	private EvdeNor() {
	}

	public static ITCGenerator getInstance() {
		if (instance == null) {
			instance = new EvdeNor();
		}
		return instance;
	}

	@Override
	public void setEvdeNorListener(EvdeNorListener listener) {
		this.listener = listener;
	}

	@Override
	public Map<String, List<TestCase>> generateTCs(String projectPath, String cspPath, String fdrPath, String z3Path,
			boolean isDense, List<String> selectedRequirements, int numberCE, List<String> inputInitValues,
			List<String> outputInitValues) throws IOException {
		GregorianCalendar start = new GregorianCalendar();
		GregorianCalendar middle = null;
		
		// Remove the "/TestCases/" folder and everything within it
		String targetLocation = projectPath + "/TestCases/";
		// Clearing first means the trace files FDRRun writes into TestCases come only from this
		// run; a missing folder is ignored by deleteFolder.
		deleteFolder(new File(targetLocation));

		Map<String, List<TestCase>> testCases = new HashMap<String, List<TestCase>>();
		// With no requirements selected, neither tool runs, middle stays null, and an empty map is
		// returned with no timing lines.
		if (selectedRequirements.size() > 0) {
			Map<String, List<Trace>> traces = FDRRun.generateRequirementCE(projectPath, cspPath, fdrPath, z3Path,
					selectedRequirements, numberCE, listener);
			middle = new GregorianCalendar();
			TestCase t = null;
			Set<String> keys = traces.keySet();
			for (String reqID : keys) {
				List<TestCase> listOfTests = new ArrayList<TestCase>();
				// 1-based position of the trace within its requirement; it advances even when
				// Z3Run returns null, so if trace 2 yields no test the next test is still numbered
				// 3, matching FDRRun's file counter.
				int i = 1;
				for (Trace trace : traces.get(reqID)) {
					t = Z3Run.generateTestCase(trace, reqID, i, projectPath, cspPath, z3Path, isDense, inputInitValues,
							outputInitValues, listener);
					if (t != null) {
						listOfTests.add(t);
					}
					i++;
				}
				// A requirement whose traces all yield null still gets an entry, holding an empty
				// list.
				testCases.put(reqID, listOfTests);
			}
		}
		Set<String> keys = testCases.keySet();
		for (String reqID : keys) {
			for (TestCase tc : testCases.get(reqID)) {
				Util.printMessage(listener, tc.toString());
			}
		}
		GregorianCalendar end = new GregorianCalendar();
		// middle is set only once FDRRun returns; both durations are in milliseconds.
		if (middle != null) {
			Util.printMessage(listener, "Time consumed by FDR: " + (middle.getTimeInMillis() - start.getTimeInMillis()));
			Util.printMessage(listener, "Time consumed by Z3: " + (end.getTimeInMillis() - middle.getTimeInMillis()));
		}
		
		return testCases;
	}

	/**
	 * Deletes depth-first so each directory is emptied before its own delete; the boolean results
	 * of delete are not checked.
	 */
	private static void deleteFolder(File folder) {
	    if (folder != null && folder.exists()) {
			File[] files = folder.listFiles();
		    if (files!=null) { // null if not a directory or on an I/O error
		        for (File f: files) {
		            if (f.isDirectory()) {
		            	deleteFolder(f);
		            } else {
		                f.delete();
		            }
		        }
		    }
		    folder.delete();	
	    }
	}

}
