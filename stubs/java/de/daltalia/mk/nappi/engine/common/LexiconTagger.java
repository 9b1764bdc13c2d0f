/*
 * Stand-in (stubs/): what the stand-in lexicon taggers share. Their model is a lexicon
 * "word<TAB>value", with the default value on a "*" line if it has one: each Token whose text the
 * lexicon lists, or every Token where there is a default, gets an annotation with that value.
 */
package de.daltalia.mk.nappi.engine.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.uima.UimaContext;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.ResourceInitializationException;

public abstract class LexiconTagger extends StubEngine {
	private final String type;
	private final String feature;
	private Map<String, String> lexicon;

	protected LexiconTagger(String type, String feature) {
		this.type = type;
		this.feature = feature;
	}

	/** The model's path, from the engine's own parameter. */
	protected abstract String getModelLocation();

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		lexicon = new HashMap<String, String>();
		for (String line : readLines(getModelLocation())) {
			int tab = line.indexOf('\t');
			if (tab > 0) {
				lexicon.put(line.substring(0, tab), line.substring(tab + 1));
			}
		}
	}

	@Override
	public void process(CAS cas) {
		for (AnnotationFS token : select(cas, TOKEN)) {
			String value = lexicon.getOrDefault(token.getCoveredText(), lexicon.get("*"));
			if (value != null) {
				annotate(cas, type, token.getBegin(), token.getEnd(), feature, value);
			}
		}
	}
}
