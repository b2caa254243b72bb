/*
 * Runs EvdeNor's generateTCs end to end on a temporary project holding a copy of the example
 * model, then reads the CSV files it writes under TestCases and checks their times, values and row
 * counts. setUp builds the CSPm folder before each test and clears any listener an earlier test
 * set. The generate helpers fix the tool paths and pass "false" as the single input and output
 * initial value, and rows parses one CSV after checking its header. The last test builds a
 * TestCase by hand to pin down the toCSV and toString layouts.
 */
package evdeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generation through EvdeNor as a caller runs it, with the FDR2 stand-in, Z3 and the example model.
 */
public class EvdeNorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File project;

	@Before
	public void setUp() throws IOException {
		project = folder.getRoot();
		Files.createDirectory(project.toPath().resolve("CSPm"));
		Files.copy(Paths.get("example/project/CSPm/model.csp"), project.toPath().resolve("CSPm/model.csp"));
		EvdeNor.getInstance().setEvdeNorListener(null);
	}

	private Map<String, List<TestCase>> generate(boolean isDense, String... ids) throws IOException {
		// Two rounds by default, which is why the REQ1 test expects exactly two test cases.
		return generate(2, isDense, ids);
	}

	private Map<String, List<TestCase>> generate(int numberCE, boolean isDense, String... ids) throws IOException {
		// Unlike the command-line order, the IDs come before numberCE here.
		return EvdeNor.getInstance().generateTCs(project.getPath(), project.getPath() + "/CSPm/model.csp",
				"stubs/fdr", "/usr", isDense, Arrays.asList(ids), numberCE, Arrays.asList("false"),
				Arrays.asList("false"));
	}

	/** The rows of a test case's CSV file after its header, each split into its columns. */
	private List<String[]> rows(String name) throws IOException {
		List<String> lines = Files.readAllLines(project.toPath().resolve("TestCases/" + name + ".csv"));
		assertEquals("TIME;button;lamp", lines.get(0));
		List<String[]> rows = new ArrayList<String[]>();
		// The header is skipped, and blank lines are dropped because toCSV ends the file with an
		// empty line.
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isEmpty()) {
				rows.add(line.split(";"));
			}
		}
		return rows;
	}

	@Test
	public void discreteGenerationWritesOneTestCasePerTrace() throws IOException {
		List<TestCase> tcs = generate(false, "REQ1").get("REQ1");
		assertEquals(2, tcs.size());
		assertEquals("tc_REQ1_1", tcs.get(0).getName());
		assertEquals("tc_REQ1_2", tcs.get(1).getName());
		assertTrue(new File(project, "TestCases/tc_REQ1_2.trace").isFile());

		List<String[]> rows = rows("tc_REQ1_2");
		assertEquals(3, rows.size());
		String[][] values = { { "false", "false" }, { "true", "true" }, { "false", "false" } };
		for (int i = 0; i < rows.size(); i++) {
			// Columns 1 and 2 hold button and lamp, and column 0 holds the time, which is checked
			// below.
			assertEquals(Arrays.asList(values[i]), Arrays.asList(rows.get(i)).subList(1, 3));
		}
		// eta1: (> gc 2) before the press; eta2: (<= gc 5) at the release
		int press = Integer.parseInt(rows.get(1)[0]);
		int release = Integer.parseInt(rows.get(2)[0]);
		assertEquals("0", rows.get(0)[0]);
		// For example, a press at 3 and a release at 4 pass, while a release at 6 breaks eta2.
		assertTrue(press > 2 && release > press && release <= 5);
	}

	@Test
	public void denseGenerationFindsFractionalTimes() throws IOException {
		List<TestCase> tcs = generate(true, "REQ2").get("REQ2");
		assertEquals(1, tcs.size());
		List<String[]> rows = rows("tc_REQ2_1");
		double press = Double.parseDouble(rows.get(1)[0]);
		double release = Double.parseDouble(rows.get(2)[0]);
		// eta3: (< (- gc tm) 1), with tm reset at the press
		assertTrue(press > 0 && release > press && release - press < 1);
		// Dense time is shown by at least one fractional timestamp, which discrete generation
		// would never yield.
		assertTrue(release != Math.floor(release) || press != Math.floor(press));
	}

	@Test
	public void orGuardIsPassedToZ3() throws IOException {
		Path model = project.toPath().resolve("CSPm/model.csp");
		// Release comes after a press later than 2, so (< gc 0) cannot hold and Z3 must pick a
		// release above 6.
		Files.writeString(model, Files.readString(model).replace("(<= gc 5)", "(OR (< gc 0) (> gc 6))"));
		generate(false, "REQ1");
		assertTrue(Integer.parseInt(rows("tc_REQ1_2").get(2)[0]) > 6);
	}

	/** A long scenario: fdr2tix prints, and Z3 answers, more than a pipe holds. */
	@Test(timeout = 60000)
	public void longScenarioDoesNotHang() throws IOException {
		StringBuilder model = new StringBuilder("SYSTEM = S0\n");
		// Each step adds three events, so 2000 steps give the 6000-event trace, and one CSV row
		// per step plus the initial row.
		int steps = 2000;
		for (int i = 0; i < steps; i++) {
			model.append("S" + i + " = delay -> input.button.B.true -> output.lamp.B.true -> S" + (i + 1) + "\n");
		}
		model.append("S" + steps + " = accept.REQ1 -> STOP\n");
		Files.writeString(project.toPath().resolve("CSPm/model.csp"), model);
		// A listener that discards each message keeps 2000 steps of output quiet.
		EvdeNor.getInstance().setEvdeNorListener(msg -> {});
		// One round only: the stand-in cannot parse the spec widened by a 6000-event trace
		assertEquals(1, generate(1, false, "REQ1").get("REQ1").size());
		assertEquals(steps + 1, rows("tc_REQ1_1").size());
	}

	@Test
	public void listenerGetsMessagesAndUnsatGivesNoTestCase() throws IOException {
		List<String> messages = new ArrayList<String>();
		EvdeNor.getInstance().setEvdeNorListener(msg -> messages.add(msg));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// stdout is captured to prove that, with a listener set, nothing is printed there.
		System.setOut(new PrintStream(out));
		Map<String, List<TestCase>> tcs;
		try {
			tcs = generate(false, "REQ2");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(tcs.get("REQ2").isEmpty());
		// In discrete time a release after the press is at least 1 later, so eta3's (< (- gc tm)
		// 1) has no solution.
		assertTrue(messages.contains("Unsat time problem for tcREQ2_1.sat"));
		assertEquals("", out.toString());
		assertFalse(new File(project, "TestCases/tc_REQ2_1.csv").exists());
	}

	@Test
	public void noRequirementClearsEarlierTestCases() throws IOException {
		Path old = project.toPath().resolve("TestCases/old/tc_REQ1_1.csv");
		Files.createDirectories(old.getParent());
		Files.write(old, Arrays.asList("TIME"));
		// With no IDs the map is empty, and the whole TestCases folder is removed, nested files
		// included.
		assertTrue(generate(false).isEmpty());
		assertFalse(new File(project, "TestCases").exists());
	}

	@Test
	public void testCaseLayout() {
		TestVector v = new TestVector();
		v.setInputValues(Arrays.asList("a"));
		v.setOutputValues(Arrays.asList("b", "c"));
		TestCase tc = new TestCase();
		tc.setName("tc_R_1");
		tc.setInputNames(Arrays.asList("in"));
		tc.setOutputNames(Arrays.asList("out1", "out2"));
		tc.setVectors(Arrays.asList(v, v));
		// Without gc values each row's time prints as "?".
		assertEquals("TIME;in;out1;out2\n?;a;b;c\n?;a;b;c\n\n", tc.toCSV());
		// Once gc values are set, toString fills the time column from them, one per vector in
		// order.
		tc.setGcValues(Arrays.asList("0", "1.5"));
		String rule = "------------------------------------------------------\n";
		assertEquals("======================================================\nTest Case: tc_R_1\n" + rule
				+ "TIME\tin\tout1\tout2\n0\ta\tb\tc\n1.5\ta\tb\tc\n" + rule, tc.toString());
	}

}
