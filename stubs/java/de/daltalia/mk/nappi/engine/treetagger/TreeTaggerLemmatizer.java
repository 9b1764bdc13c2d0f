/*
 * Stand-in (stubs/) for the TreeTagger lemmatizer plug-in: a Lemma on each Token from the second
 * field that the executable writes for it.
 */
package de.daltalia.mk.nappi.engine.treetagger;

import de.daltalia.mk.nappi.engine.common.StubEngine;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.descriptor.TypeCapability;

@TypeCapability(inputs = StubEngine.TOKEN, outputs = StubEngine.LEMMA)
public class TreeTaggerLemmatizer extends TreeTaggerEngine {
	@Override
	public void process(CAS cas) throws AnalysisEngineProcessException {
		tagTokens(cas, LEMMA, "value", 1);
	}
}
