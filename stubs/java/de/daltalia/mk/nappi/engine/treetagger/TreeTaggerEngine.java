/*
 * Stand-in (stubs/): what the stand-in TreeTagger engines share. They run the executable with the
 * model path as its argument, feed it one line a Token and read one line back a Token.
 */
package de.daltalia.mk.nappi.engine.treetagger;

import de.daltalia.mk.nappi.engine.common.StubEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.descriptor.ConfigurationParameter;

public abstract class TreeTaggerEngine extends StubEngine {
	@ConfigurationParameter(name = "PARAM_MODEL_LOCATION")
	private String modelLocation;
	@ConfigurationParameter(name = "PARAM_EXECUTABLE_LOCATION")
	private String executableLocation;

	/** The tab-separated fields of each line that the executable writes for the input lines. */
	protected List<String[]> tag(List<String> lines) throws AnalysisEngineProcessException {
		// absolute, so that a path with no "/" is not looked up on PATH
		String executable = new File(executableLocation).getAbsolutePath();
		List<String[]> fields = new ArrayList<String[]>();
		for (String line : run(Arrays.asList(executable, modelLocation), lines)) {
			fields.add(line.split("\t"));
		}
		return fields;
	}

	/** Annotates each Token with the given field of the line written for its text. */
	protected void tagTokens(CAS cas, String type, String feature, int field) throws AnalysisEngineProcessException {
		List<AnnotationFS> tokens = select(cas, TOKEN);
		List<String[]> fields = tag(lines(tokens));
		for (int i = 0; i < tokens.size(); i++) {
			annotate(cas, type, tokens.get(i).getBegin(), tokens.get(i).getEnd(), feature, fields.get(i)[field]);
		}
	}
}
