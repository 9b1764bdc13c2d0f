/*
 * Stand-in (stubs/) for the Stanford POS tagger plug-in. Its model is a lexicon "word<TAB>tag"
 * with a default line "*<TAB>tag": a POS on each Token.
 */
package de.daltalia.mk.nappi.engine.misc;

import de.daltalia.mk.nappi.engine.common.LexiconTagger;
import de.daltalia.mk.nappi.engine.common.StubEngine;

import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.TypeCapability;

@TypeCapability(inputs = StubEngine.TOKEN, outputs = StubEngine.POS)
public class StanfordPosTagger extends LexiconTagger {
	@ConfigurationParameter(name = "modelLocation")
	private String modelLocation;

	public StanfordPosTagger() {
		super(POS, "PosValue");
	}

	@Override
	protected String getModelLocation() {
		return modelLocation;
	}
}
