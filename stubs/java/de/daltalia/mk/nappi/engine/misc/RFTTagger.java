/*
 * Stand-in (stubs/) for the RFTagger plug-in. Its model is a lexicon "word<TAB>features" with a
 * default line "*<TAB>features": MorphologicalFeatures on each Token.
 */
package de.daltalia.mk.nappi.engine.misc;

import de.daltalia.mk.nappi.engine.common.LexiconTagger;
import de.daltalia.mk.nappi.engine.common.StubEngine;

import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.TypeCapability;

@TypeCapability(inputs = StubEngine.TOKEN, outputs = StubEngine.MORPHOLOGICAL_FEATURES)
public class RFTTagger extends LexiconTagger {
	@ConfigurationParameter(name = "PARAM_MODEL_LOCATION")
	private String modelLocation;

	public RFTTagger() {
		super(MORPHOLOGICAL_FEATURES, "value");
	}

	@Override
	protected String getModelLocation() {
		return modelLocation;
	}
}
