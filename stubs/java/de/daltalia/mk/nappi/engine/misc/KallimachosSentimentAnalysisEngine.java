/*
 * Stand-in (stubs/) for the sentiment analysis plug-in: runs "python3 <script>", feeds it the
 * text of every Sentence, one a line, and reads one score a line back into a Sentiment.
 */
package de.daltalia.mk.nappi.engine.misc;

import de.daltalia.mk.nappi.engine.common.StubEngine;

import java.util.Arrays;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.TypeCapability;

@TypeCapability(inputs = StubEngine.SENTENCE, outputs = StubEngine.SENTIMENT)
public class KallimachosSentimentAnalysisEngine extends StubEngine {
	@ConfigurationParameter(name = "PARAM_SCRIPT_LOCATION")
	private String scriptLocation;

	@Override
	public void process(CAS cas) throws AnalysisEngineProcessException {
		List<AnnotationFS> sentences = select(cas, SENTENCE);
		List<String> scores = run(Arrays.asList("python3", scriptLocation), lines(sentences));
		for (int i = 0; i < sentences.size(); i++) {
			annotate(cas, SENTIMENT, sentences.get(i).getBegin(), sentences.get(i).getEnd(), "score", scores.get(i).trim());
		}
	}
}
