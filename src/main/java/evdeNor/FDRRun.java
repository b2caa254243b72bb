/*
 * Runs fdr2tix with a bundled Tcl script to get counterexample traces for the selected
 * requirements, and writes each trace to a file under TestCases. generateRequirementCE first
 * copies two classpath resources into the project's CSPm folder and builds the command line. It
 * then calls execute, which parses the tool's standard output, and saves each returned trace.
 * execute groups traces under the requirement ID taken from the most recent progress line printed
 * before them.
 */
package evdeNor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obleVex.EvdeNorListener;
import obleVex.Util;

public class FDRRun {

	public static Map<String, List<Trace>> generateRequirementCE(String projectPath, String cspPath, String fdrPath,
			String z3Path, List<String> selectedRequirements, int numberCE, EvdeNorListener listener)
			throws IOException {
		String newLocation = projectPath + "/CSPm/";

		String tclFileName = "CEGeneratorRequirements.tcl";
		// The script and header are copied from the classpath so the tool can be given real file
		// paths to them.
		copyFile(tclFileName, newLocation + tclFileName);

		String cspHeaderFileName = "CSPHeader.csp";
		copyFile(cspHeaderFileName, newLocation + cspHeaderFileName);

		List<String> command = new ArrayList<String>();
		command.add(fdrPath + "/bin/fdr2tix");
		command.add("-insecure");
		command.add("-nowindow");
		command.add(newLocation + tclFileName);
		command.add(newLocation + cspHeaderFileName);
		command.add(cspPath);
		// Positional arguments follow the script: header, CSP file, counterexample count,
		// requirement count, then each ID; e.g. numberCE 2 with R1 and R2 gives "... 2 2 R1 R2".
		command.add(numberCE + "");
		command.add(selectedRequirements.size() + "");
		for (String requirementID : selectedRequirements) {
			command.add(requirementID);
		}

		Map<String, List<Trace>> traces = execute(fdrPath, command, listener);

		// Save the traces
		for (String reqID : traces.keySet()) {
			// 1-based per requirement, so tc_R1_2.trace holds the second trace of R1.
			int counter = 1;
			for (Trace trace : traces.get(reqID)) {
				String targetLocation = projectPath + "/TestCases/";
				String tcFilename = targetLocation + "tc_" + reqID + "_" + counter + ".trace";
				// File text is "<" followed by each event on its own line; e.g. events [a, b] give
				// "<a\nb\n", and println adds a further line separator.
				String traceString = "<";
				for (String event : trace.getEvents()) {
					traceString += event + "\n";
				}

				File directory = new File(targetLocation);
				if (!directory.exists()) {
					directory.mkdirs();
				}
				PrintWriter writer = null;
				try {
					writer = new PrintWriter(tcFilename);
					writer.println(traceString);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (writer != null) {
						writer.close();
					}
				}
				counter++;
			}
		}

		return traces;
	}

	/**
	 * Rebuilds the text line by line with "\n", so the copy always has LF endings and a final
	 * newline; IOExceptions are printed, not rethrown.
	 */
	private static void copyFile(String filePath, String newFilePath) {
		BufferedReader file = null;
		BufferedWriter newFile = null;

		StringBuffer content = new StringBuffer();
		String currentLine = null;
		try {
			InputStream in = FDRRun.class.getResourceAsStream("/" + filePath);
			file = new BufferedReader(new InputStreamReader(in));
			while ((currentLine = file.readLine()) != null) {
				content.append(currentLine);
				content.append("\n");
			}
			newFile = new BufferedWriter(new FileWriter(newFilePath));
			newFile.write(content.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (file != null)
					file.close();
				if (newFile != null)
					newFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the traces parsed from the tool's output; an IOException, such as a tool that cannot
	 * be started, is printed and thrown.
	 */
	private static Map<String, List<Trace>> execute(String fdrPath, List<String> command, EvdeNorListener listener)
			throws IOException {
		Map<String, List<Trace>> traces = new HashMap<String, List<Trace>>();
		Process p = null;
		try {
			String s = null;
			// Print the command to execute
			Util.printMessage(listener, "export FDRHOME=" + fdrPath);
			Util.printMessage(listener, command.toString());

			ProcessBuilder pb = new ProcessBuilder(command);
			Map<String, String> env = pb.environment();
			// FDRHOME is set only in the child's environment, not in this process.
			env.put("FDRHOME", fdrPath);
			// The error stream is discarded, so standard output is read while the tool runs
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			p = pb.start();

			// Nothing to drain: the discarded error stream reads as empty
			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			while ((s = stdError.readLine()) != null) {
			}

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			Util.printMessage(listener, "Here is the standard output:");
			// pos is the marker's length; the substring starts at pos + 1 to skip the following
			// space and stops before "...", so "Starting generation of counterexamples for R1..."
			// gives "R1".
			int pos = "Starting generation of counterexamples for".length();
			String reqID = null;
			Trace t = null;
			while ((s = stdInput.readLine()) != null) {
				Util.printMessage(listener, s);
				if (s.startsWith("Starting generation of counterexamples for")) {
					reqID = s.substring(pos + 1, s.indexOf("...")).trim();
				}
				// A line starting with "<" is a trace: the "<" is dropped and the rest split on
				// commas, e.g. "<a,b,c" gives [a, b, c].
				if (s.startsWith("<")) {
					s = s.substring(1, s.length());
					String[] events = s.split(",");
					t = new Trace();
					t.setEvents(Arrays.asList(events));
					// A trace seen before any progress line is filed under a null key, which
					// HashMap accepts.
					if (!traces.containsKey(reqID)) {
						traces.put(reqID, new ArrayList<Trace>());
					}
					traces.get(reqID).add(t);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// destroy runs however reading stops, normal end of output or exception; the process
			// is never waited for.
			if (p != null)
				p.destroy();
		}
		return traces;
	}
}
