/*
 * One row of a test: input values then output values, each preceded by a tab, with the row ending
 * in a newline.
 */
package evdeNor;

import java.util.List;

public class TestVector {

	private List<String> inputValues;
	private List<String> outputValues;

	public List<String> getInputValues() {
		return inputValues;
	}

	public void setInputValues(List<String> inputValues) {
		this.inputValues = inputValues;
	}

	public List<String> getOutputValues() {
		return outputValues;
	}

	public void setOutputValues(List<String> outputValues) {
		this.outputValues = outputValues;
	}

	@Override
	public String toString() {
		StringBuffer vector = new StringBuffer();
		for (String value : inputValues) {
			vector.append("\t" + value);
		}
		for (String value : outputValues) {
			vector.append("\t" + value);
		}
		vector.append("\n");
		return vector.toString();
	}

	public String toCSV() {
		// Replaces every tab, including any inside a value; e.g. inputs [1] and outputs [0] give
		// ";1;0\n".
		return this.toString().replace("\t", ";");
	}

}
