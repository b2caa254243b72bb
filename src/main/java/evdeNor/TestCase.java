/*
 * Holds one generated test: input and output column names, one TestVector per row, and optional
 * time values. toString renders a tab-separated table framed by separator lines, and toCSV renders
 * the same rows with semicolons and no frame.
 */
package evdeNor;

import java.util.List;

public final class TestCase {

	private String name;
	private List<String> inputNames;
	private List<String> outputNames;
	private List<TestVector> vectors;
	/**
	 * When set, holds one TIME entry per vector, matched by index, so it needs at least as many
	 * entries as vectors.
	 */
	private List<String> gcValues;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getInputNames() {
		return inputNames;
	}

	public void setInputNames(List<String> inputNames) {
		this.inputNames = inputNames;
	}

	public List<String> getOutputNames() {
		return outputNames;
	}

	public void setOutputNames(List<String> outputNames) {
		this.outputNames = outputNames;
	}

	public List<TestVector> getVectors() {
		return vectors;
	}

	public void setVectors(List<TestVector> vectors) {
		this.vectors = vectors;
	}

	public List<String> getGcValues() {
		return gcValues;
	}

	public void setGcValues(List<String> gcValues) {
		this.gcValues = gcValues;
	}
	
	@Override
	public String toString() {
		StringBuffer test = new StringBuffer();
		test.append("======================================================\n");
		test.append("Test Case: " + name + "\n");
		test.append("------------------------------------------------------\n");
		test.append("TIME");
		// Both renderings iterate inputNames, outputNames and vectors directly, so each must be
		// set before either is called.
		for (String string : inputNames) {
			test.append("\t" + string);
		}
		for (String string : outputNames) {
			test.append("\t" + string);
		}
		test.append("\n");
		for (int i = 0; i < vectors.size(); i++) {
			// Without gcValues every row's TIME column is "?".
			if (gcValues != null) {
				test.append(gcValues.get(i));
			} else {
				test.append("?");
			}
			// The vector's text begins with a tab and ends with a newline, so each row reads TIME,
			// then its tab-separated values.
			test.append(vectors.get(i).toString());
		}
		test.append("------------------------------------------------------\n");
		return test.toString();
	}

	public String toCSV() {
		StringBuffer test = new StringBuffer();
		test.append("TIME");
		for (String string : inputNames) {
			test.append(";" + string);
		}
		for (String string : outputNames) {
			test.append(";" + string);
		}
		test.append("\n");
		for (int i = 0; i < vectors.size(); i++) {
			if (gcValues != null) {
				test.append(gcValues.get(i));
			} else {
				test.append("?");
			}
			test.append(vectors.get(i).toCSV());
		}
		// The extra newline leaves an empty line after the last row.
		test.append("\n");
		return test.toString();
	}
}
