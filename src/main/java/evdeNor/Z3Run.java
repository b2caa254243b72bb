package evdeNor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obleVex.EvdeNorListener;
import obleVex.Util;

/**
 * Turns one scenario trace into a timed test case: the trace gives the vectors, Z3 gives the
 * global clock value of each vector.
 */
public class Z3Run {
	
	/**
	 * Generates a test case from the execution trace of the specified scenario
	 * in three stages:
	 * 1-> problem creation
	 * 2-> executing the solver (Z3)
	 * 3-> parsing the solution 
	 * 
	 * @param trace
	 * @param reqID
	 * @param projectPath
	 * @return a generated test case, or null if no clock values were found
	 */
	public static TestCase generateTestCase(Trace trace, String reqID, int counter,
											String projectPath, String cspPath, String z3Path,
											boolean isDense,
											List<String> inputInitValues,
											List<String> outputInitValues,
											EvdeNorListener listener){
		
		TestCase tc = createTestCase(trace, inputInitValues, outputInitValues);
		
		/*create the problem expression*/
		String problem = generateProblem(trace,cspPath,isDense, listener);
		Util.printMessage(listener, problem);
		
		/*execute the solver (Z3)*/  
		List<String> solution = execute (projectPath, reqID, counter, z3Path, problem, listener);

		/*translate to gc values; empty in the case of unsat or unknown*/
		List<String> gcValues = solutionToGCValues (solution, reqID, counter,listener, isDense);
		// An empty list means Z3 answered unsat or unknown; then no csv is written and null is
		// returned, though the .sat file from execute stays on disk.
		if (gcValues.isEmpty()==false)
		{
			tc.setGcValues(gcValues);
			
			/*create the csv file in the TestCases directory*/
			String targetLocation = projectPath +"/TestCases/";
			// Uses the same base name as the .sat file, so a rerun with the same reqID and counter
			// overwrites both.
			String tcFilename = targetLocation + "tc_"+reqID+"_"+counter+".csv";
		
			PrintWriter writer = null;
			tc.setName("tc_"+reqID+"_"+counter);
			
			try {
				writer = new PrintWriter(tcFilename);
				writer.println(tc.toCSV());
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			finally{
				if(writer!=null)
					writer.close();
			}
		
			return tc;
		}
		
		return null;
	}
	
	/**
	 * create temporal constraint problem
	 * @param trace
	 * @param cspPath
	 */
	private static String generateProblem (Trace trace, String cspPath, boolean isDense, EvdeNorListener listener){
		
		List<String> timers = new ArrayList<String>();
		Map<String,String> constraints = new HashMap<String,String>();


		BufferedReader cspFile = null;
		try {

			String currentLine;

			cspFile = new BufferedReader(new FileReader(cspPath));
			String etaName = null;
			String etaConstraint = null;
			int pos = 0;

			while ((currentLine = cspFile.readLine()) != null) {
				
					// A line like "-- eta3 |-> (< gc 5)" maps eta3 to the text after the arrow;
					// the +1 also skips the character after the arrow.
					if(currentLine.startsWith("-- eta")){
						
						pos = currentLine.indexOf("|->");
						etaName =  currentLine.substring("-- ".length(),pos).trim();
						etaConstraint = currentLine.substring(pos+("|->").length()+1).trim();
						constraints.put(etaName, etaConstraint);
					}
					else if(currentLine.startsWith("-- timers:") 
							&& currentLine.trim().length()>"-- timers:".length()){
						
						// Only a timers line with something after the colon is split; each
						// comma-separated name becomes a timer.
						String timersString = currentLine.substring(currentLine.indexOf(":")+1);
						String[] timersArray = timersString.split(",");
						
						for (String timerName:timersArray)
							timers.add(timerName.trim());
					}
				
			}

		} catch (IOException e) {

			e.printStackTrace();
			throw new UncheckedIOException(e);

		} finally {

			try {

				if (cspFile != null)
					cspFile.close();

			} catch (IOException ex) {

				ex.printStackTrace();

			}
		}

		/* define gc and timers */
		int gcCounter = 1;
		int delayCounter=0;

		// Counters start at 1 to match the timer1 variables declared below; each reset moves a
		// timer to its next numbered copy.
		Map<String,Integer> timerCounter = new HashMap<String,Integer>();// map timer name to its counter
		for (String timer:timers){
			timerCounter.put(timer, 1);
		}
		
		// Discrete time uses Int, dense time uses Real, and the zero literal is written to match
		// that sort.
		String type="Int";
		String zero="0";
		
		if(isDense){
			 type="Real";
			 zero="0.0";
		}

		StringBuffer z3 = new StringBuffer();

		// gc1 is the clock at trace start and is fixed at zero; every delay adds one more gc
		// variable.
		z3.append("(declare-fun gc"+gcCounter+" () "+type+")\n");
		z3.append("(assert (= gc"+gcCounter+" "+zero+"))\n");
		for (String timer:timers){
			z3.append("(declare-fun "+timer+"1 () "+type+")\n");
			z3.append("(assert (= "+timer+"1 "+zero+"))\n");
		}

		
		int posEnd=0, posBegin=0;		//boundary positions for extracting etaNames
		String etaName=null;			//eta name
		String delayConstraint=null;	//delay constraint of the current delay step
		String maxDelayConstraint=null; //maximum constraint of the latest delay step
		for(String event: trace.getEvents()){
			
			// A maxDelay guard is only remembered here and is asserted at the next delay, against
			// that delay's new gc; it is cleared after that delay.
			if(event.startsWith("maxDelay")){
				if (event.contains("B.true")){
					posEnd = event.indexOf("B.true");
					posBegin = event.lastIndexOf("eta", posEnd);
					// Drops the separator before "B.true": in "delay.eta3.B.true" the name is
					// "eta3", which must be a key read from the csp file.
					etaName = event.substring(posBegin, posEnd-1);
					maxDelayConstraint = constraints.get(etaName);
				}
			}
			else if (event.startsWith("delay")){
				if (event.contains("B.true")){
					posEnd = event.indexOf("B.true");
					posBegin = event.lastIndexOf("eta", posEnd);
					etaName = event.substring(posBegin, posEnd-1);
					delayConstraint = constraints.get(etaName);
					gcCounter++;
					delayCounter++;
					
					z3.append("(declare-fun gc"+gcCounter+" () "+type+")\n");
					z3.append("(declare-fun d"+delayCounter+" () "+type+")\n");
					// Each delay is strictly positive, so gc1 < gc2 < ... across the trace.
					z3.append("(assert (> d"+delayCounter+" "+zero+"))\n");
					if(maxDelayConstraint!=null)
					{
						
						maxDelayConstraint = maxDelayConstraint.replace("AND", "and");
						maxDelayConstraint = maxDelayConstraint.replace("OR", "or");
						// A bare "gc" in the guard becomes the clock after this delay, and each
						// timer name becomes its current numbered copy.
						maxDelayConstraint = maxDelayConstraint.replace("gc","gc"+gcCounter);
						for (String timer:timers){
							maxDelayConstraint = 
									maxDelayConstraint.replace(timer, timer+timerCounter.get(timer));
						}
						z3.append("(assert "+maxDelayConstraint+")\n");
					}
					// Chains the clocks: with d1 = 3, gc2 = gc1 + d1 = 3.
					z3.append("(assert (= gc"+gcCounter+" (+ gc"+(gcCounter-1)+" d"+delayCounter+")))\n");
					delayConstraint = delayConstraint.replace("AND", "and");
					delayConstraint = delayConstraint.replace("OR", "or");
					delayConstraint = delayConstraint.replace("gc","gc"+gcCounter);
					for (String timer:timers){
						delayConstraint = delayConstraint.replace(timer, timer+timerCounter.get(timer));
					}
					z3.append("(assert "+delayConstraint+")\n");
				}
				else
				{
					//a delay without branch condition: no delay constraint
					gcCounter++;
					delayCounter++;
					
					z3.append("(declare-fun gc"+gcCounter+" () "+type+")\n");
					z3.append("(declare-fun d"+delayCounter+" () "+type+")\n");
					z3.append("(assert (> d"+delayCounter+" "+zero+"))\n");
					z3.append("(assert (= gc"+gcCounter+" (+ gc"+(gcCounter-1)+" d"+delayCounter+")))\n");
					
					if(maxDelayConstraint!=null)
					{
						
						maxDelayConstraint = maxDelayConstraint.replace("AND", "and");
						maxDelayConstraint = maxDelayConstraint.replace("OR", "or");
						maxDelayConstraint = maxDelayConstraint.replace("gc","gc"+gcCounter);
						for (String timer:timers){
							maxDelayConstraint = 
									maxDelayConstraint.replace(timer, timer+timerCounter.get(timer));
						}
						z3.append("(assert "+maxDelayConstraint+")\n");
					}
					
				}
				
				
				//reset the max delay constraint
				maxDelayConstraint=null;
			
			}
			else if (event.startsWith("reset")){
				
				int pos = event.indexOf("_")+1;
				String timerName = event.substring(pos);

				// The text after the first underscore must be a timer from the csp timers line,
				// since its counter is unboxed here.
				int counter = timerCounter.get(timerName);
				
				counter++;
				timerCounter.put(timerName, counter);
				
				z3.append("(declare-fun "+timerName+ counter +" () "+type+")\n");
				// A reset pins the new timer copy to the current clock, so later guards measure
				// time from this point.
				z3.append("(assert (= "+ timerName+ counter +" gc"+gcCounter+"))\n");
			}

		}

		z3.append("(check-sat)\n");
		z3.append("(get-model)\n");
		return z3.toString();
	}
	
	/*
	 * generate .sat file
	 * execute Z3
	 * return solution string as a list of strings
	 */
	private static List<String> execute (String projectPath, String reqID, int counter, String z3Path, 
			String constraintProblem, EvdeNorListener listener){
		
		List<String> solution = new ArrayList<String>();
		
		/*create the sat file in the TestCases directory*/
		String targetLocation = projectPath +"/TestCases/";
		// The problem is written to a file and passed by path to z3 in SMT-LIB 2 mode.
		String tcFilename = targetLocation + "tc_"+reqID+"_"+counter+".sat";
		
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(tcFilename);
			writer.println(constraintProblem);
			writer.close();

			List<String> command = new ArrayList<String>();
			
			/* Prepare the commands to execute Z3 solver*/
			command.add(z3Path+"/bin/z3");
			command.add("-smt2");
			command.add(tcFilename);
			Util.printMessage(listener, command.toString());
			/*executing Z3*/
			Process process = null; 
			try {
		 		String line = null;   
				ProcessBuilder processBuilder = new ProcessBuilder(command);
				// The standard error is discarded, so standard output is read while Z3 runs
				processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
				process = processBuilder.start();

				BufferedReader stdError = new BufferedReader(new 
						InputStreamReader(process.getErrorStream()));

				//nothing to drain: the discarded standard error reads as empty
				while ((line = stdError.readLine()) != null) {}
				

				BufferedReader stdInput = new BufferedReader(new 
						InputStreamReader(process.getInputStream()));
				Util.printMessage(listener, "Here is the standard output:");
				while ((line = stdInput.readLine()) != null){
					solution.add(line);
					Util.printMessage(listener, line);
				}
			}
			catch (IOException e) {

				e.printStackTrace();
				throw new UncheckedIOException(e);

			}
			finally {
				if (process != null)
					process.destroy();
			}

		}	
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
		finally{
			if(writer!=null)
				writer.close();
		}
		return solution;
	}

	/*
	 *solution expression to map from a gc to its time value
	 *Map: gcName --> time Value
	 *return list of time values
	 */
	private static List<String> solutionToGCValues (List<String> solution,String reqID,int counter, EvdeNorListener listener, boolean isDense){
		List<String> gcValues = new ArrayList<String>();
		// The first output line is the check-sat answer; any answer besides unsat or unknown is
		// parsed as a model.
		if (solution.get(0).equals("unsat")){
		
			Util.printMessage(listener, "Unsat time problem for tc"+reqID+"_"+counter+".sat");
			
		}
		else if (solution.get(0).equals("unknown")){
			Util.printMessage(listener, "Unknown solution for tc"+reqID+"_"+counter+".sat");
		}
		else{
			Map<String,String> gcMap = new HashMap<String,String>();
			int beginIndex = 0;
			int endIndex = 0;
			String gcName=null;
			String gcValue=null;
			String currentLine;
			for(int j=0; j<solution.size(); j++){
				
				currentLine = solution.get(j);
				// A model entry such as "(define-fun gc2 () Int" gives the name up to the last
				// "(", and the next line, such as "    3)", gives the value before the last ")".
				beginIndex=currentLine.indexOf("gc");
				endIndex = beginIndex;
				if (beginIndex !=-1 ){
					endIndex = currentLine.lastIndexOf("(");
					gcName = currentLine.substring(beginIndex, endIndex).trim();
					
					currentLine = solution.get(j+1);
					endIndex = currentLine.lastIndexOf(")");
					gcValue = currentLine.substring(0, endIndex).trim();
					gcMap.put(gcName, evalZ3Expression(gcValue,isDense));
				}
			}
			// Values are collected as gc1, gc2, ... up to the map size, so the list is in trace
			// order and assumes the names are numbered without gaps.
			for (int i=1; i<=gcMap.keySet().size();i++){
				gcValues.add(gcMap.get("gc" + i));
			}
		}
		return gcValues;
	}
	
	/**
	 * Reduces a Z3 value to a plain number: "(+ 1 4)" gives "5", and in dense mode "(/ 1.0 4.0)"
	 * gives "0.25".
	 */
	private static String evalZ3Expression(String exp, boolean isDense) {

		/*check expression type and evaluation of its parts*/
		if(exp.startsWith("(")) {//the expression is of the form (x)
			// Only the outer parentheses are removed before splitting into an operator and two
			// operands.
			return evalZ3Expression(exp.substring(1, exp.length()-1), isDense);
		}
		
		String[] tokens = exp.split("\\s+");/*divide the expression into different tokens*/
		String lVal;
		String rVal;

		if (tokens.length == 1) { /*leaf node*/
			return tokens[0];
		}
		else if (tokens.length==1 || tokens.length==3){ /*length can be 1 (-1) or 3 (+ 1 4)*/
			lVal = evalZ3Expression(tokens[1].trim(),isDense);
			rVal = evalZ3Expression(tokens[2].trim(), isDense);
			/*operator depending on the first token*/
			if (tokens[0].startsWith("+"))
			{
				if(isDense)
					return String.valueOf(Double.parseDouble(lVal) + Double.parseDouble(rVal));
				else
					return String.valueOf(Integer.parseInt(lVal) + Integer.parseInt(rVal));
			}
			else if (tokens[0].startsWith("-"))
			{
				if(isDense)
					return String.valueOf(Double.parseDouble(lVal) - Double.parseDouble(rVal));
				else
					return String.valueOf(Integer.parseInt(lVal) - Integer.parseInt(rVal));
			}
			else if (tokens[0].startsWith("*"))
			{
				if(isDense)
					return String.valueOf(Double.parseDouble(lVal) * Double.parseDouble(rVal));
				else
					return String.valueOf(Integer.parseInt(lVal) * Integer.parseInt(rVal));
			}
			else if (tokens[0].startsWith("/"))
			{
				if(isDense)
					return String.valueOf(Double.parseDouble(lVal) / Double.parseDouble(rVal));
				else
					return String.valueOf(Integer.parseInt(lVal) / Integer.parseInt(rVal));
			}
		
		} 
		else {
			System.err.println("Z3 unexpected expression format: "+exp);
			return null;
		}
		System.err.println("Z3 unexpected operator: "+exp);
		return null;
	}
	
	
	/**
	 * builds the test vectors from the input and output events of the trace
	 */
	private static TestCase createTestCase (Trace trace, 
			List<String> inputInitValues, List<String> outputInitValues){
		
		List<String> inputNames = new ArrayList<String>();
		List<String> outputNames = new ArrayList<String>();
		
		List<TestVector> vectors = new ArrayList<TestVector>();
		
		// Set when an output event comes before the first input, so the initial outputs come from
		// the trace rather than from outputInitValues.
		boolean differentOutputInitValues = false; //Or same initial values or no outputs
		
		boolean firstInput= true, firstOutput= true;
		
		String[] subEvents;
		List<String> inputValues;
		List<String> outputValues;
		
		TestVector t = new TestVector();//Initial vector
		
		for(String event : trace.getEvents()){
			if(event.startsWith("input")){
				// A vector holds one input assignment: a second input, or an input after a leading
				// output, closes the current vector and starts a new one.
				if( t.getInputValues()!=null // If we initialize a new input field
						|| differentOutputInitValues){ // If Output initialization differs
					vectors.add(t);
					t = new TestVector(); //Create new vector
				}
				
				
				event = event.substring("input".length()+1);
				subEvents = event.split("\\.");
				
				inputValues = new ArrayList<String>();
				// Fields come in groups of three after the prefix; the first is the name and the
				// third the value, so i advances by three per group.
				for (int i =0; i<subEvents.length; i++){
					// Names are taken from the first event only; later events are assumed to list
					// the same fields in the same order.
					if (firstInput){
						inputNames.add(subEvents[i]);
					}
					inputValues.add(subEvents[i+=2]);
				}
				
				t.setInputValues(inputValues);
				
				if(firstInput) 
					firstInput = false;//No longer first input event
				
			}else if(event.startsWith("output")){

				event = event.substring("output".length()+1);
				subEvents = event.split("\\.");
				
				outputValues = new ArrayList<String>();
				for (int i =0; i<subEvents.length; i++){
					if (firstOutput)
						outputNames.add(subEvents[i]);
                    outputValues.add(subEvents[i+=2]);

				}
				t.setOutputValues(outputValues);
				/**output event before any input event**/
				if(firstInput){
					differentOutputInitValues = true;
					//Set the difference flag so to create
					//new vector with this initial input event
				}
				if(firstOutput) 
					firstOutput = false;
			}else if(event.startsWith("accept")){
				//Finalize everything
				vectors.add(t);
			}
		}
		TestCase tc = new TestCase();
		tc.setInputNames(inputNames);
		tc.setOutputNames(outputNames);
		tc.setVectors(vectors);// All test vectors from trace

		// With leading outputs the first vector keeps those outputs and only gets the initial
		// inputs; otherwise a separate initial vector with both initial lists is put first.
		if (differentOutputInitValues){
			tc.getVectors().get(0).setInputValues(inputInitValues);
		}
		else {
			TestVector initial = new TestVector();
			initial.setInputValues(inputInitValues);
			initial.setOutputValues(outputInitValues);
			vectors.add(0, initial);
		}
		
		return tc;
	}
}
