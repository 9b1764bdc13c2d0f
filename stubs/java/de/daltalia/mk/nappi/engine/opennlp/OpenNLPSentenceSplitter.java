/*
 * Stand-in (stubs/) for the OpenNLP sentence splitter plug-in. Its model is a list of
 * abbreviations, one a line: a sentence ends after ".", "!" or "?" (also where the next one
 * follows with no space) unless the word before it is in the list.
 */
package de.daltalia.mk.nappi.engine.opennlp;

import de.daltalia.mk.nappi.engine.common.StubEngine;

import java.util.HashSet;
import java.util.Set;

import org.apache.uima.UimaContext;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.TypeCapability;
import org.apache.uima.resource.ResourceInitializationException;

@TypeCapability(outputs = StubEngine.SENTENCE)
public class OpenNLPSentenceSplitter extends StubEngine {
	@ConfigurationParameter(name = "PARAM_MODEL_LOCATION")
	private String modelLocation;
	private Set<String> abbreviations;

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		abbreviations = new HashSet<String>(readLines(modelLocation));
	}

	@Override
	public void process(CAS cas) {
		String text = cas.getDocumentText();
		int begin = 0;
		for (int i = 0; i < text.length(); i++) {
			if (".!?".indexOf(text.charAt(i)) >= 0 && !abbreviations.contains(wordBefore(text, i))) {
				addSentence(cas, text, begin, i + 1);
				begin = i + 1;
			}
		}
		addSentence(cas, text, begin, text.length());
	}

	private static String wordBefore(String text, int index) {
		int begin = index;
		while (begin > 0 && !Character.isWhitespace(text.charAt(begin - 1))) {
			begin--;
		}
		return text.substring(begin, index);
	}

	private static void addSentence(CAS cas, String text, int begin, int end) {
		while (begin < end && Character.isWhitespace(text.charAt(begin))) {
			begin++;
		}
		while (end > begin && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		if (begin < end) {
			annotate(cas, SENTENCE, begin, end, null, null);
		}
	}
}
