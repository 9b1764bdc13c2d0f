/*
 * Stand-in (stubs/) for the OpenNLP POS tagger plug-in. Its model is a lexicon "word<TAB>tag"
 * with a default line "*<TAB>tag": a POS on each Token.
 */
package de.daltalia.mk.nappi.engine.opennlp;

import de.daltalia.mk.nappi.engine.common.LexiconTagger;
import de.daltalia.mk.nappi.engine.common.StubEngine;

import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.TypeCapability;

@TypeCapability(inputs = StubEngine.TOKEN, outputs = StubEngine.POS)
public class OpenNLPPOSTagger extends LexiconTagger {
	@ConfigurationParameter(name = "PARAM_MODEL_LOCATION")
	private String modelLocation;

	public OpenNLPPOSTagger() {
		super(POS, "PosValue");
	}

	@Override
	protected String getModelLocation() {
		return modelLocation;
	}
}
