/*
 * Stand-in (stubs/) for the DROC named entity tagger plug-in. Its model is a gazetteer
 * "name<TAB>type" with no default: a NamedEntity over each Token that it lists.
 */
package de.daltalia.mk.nappi.engine.misc;

import de.daltalia.mk.nappi.engine.common.LexiconTagger;
import de.daltalia.mk.nappi.engine.common.StubEngine;

import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.TypeCapability;

@TypeCapability(inputs = StubEngine.TOKEN, outputs = StubEngine.NAMED_ENTITY)
public class DROCTagger extends LexiconTagger {
	@ConfigurationParameter(name = "PARAM_MODEL_LOCATION")
	private String modelLocation;

	public DROCTagger() {
		super(NAMED_ENTITY, "value");
	}

	@Override
	protected String getModelLocation() {
		return modelLocation;
	}
}
