/*
 * Stand-in (stubs/) for the OpenNLP tokenizer plug-in. Its model is one Java regular expression:
 * each match inside a Sentence is a Token.
 */
package de.daltalia.mk.nappi.engine.opennlp;

import de.daltalia.mk.nappi.engine.common.StubEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.UimaContext;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.TypeCapability;
import org.apache.uima.resource.ResourceInitializationException;

@TypeCapability(inputs = StubEngine.SENTENCE, outputs = StubEngine.TOKEN)
public class OpenNLPTokenizer extends StubEngine {
	@ConfigurationParameter(name = "PARAM_MODEL_LOCATION")
	private String modelLocation;
	private Pattern pattern;

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		pattern = Pattern.compile(readLines(modelLocation).get(0));
	}

	@Override
	public void process(CAS cas) {
		for (AnnotationFS sentence : select(cas, SENTENCE)) {
			Matcher matcher = pattern.matcher(sentence.getCoveredText());
			while (matcher.find()) {
				annotate(cas, TOKEN, sentence.getBegin() + matcher.start(), sentence.getBegin() + matcher.end(), null, null);
			}
		}
	}
}
