/*
 * Stand-in (stubs/) for the TreeTagger POS tagger plug-in: a POS on each Token from the first
 * field that the executable writes for it.
 */
package de.daltalia.mk.nappi.engine.treetagger;

import de.daltalia.mk.nappi.engine.common.StubEngine;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.descriptor.TypeCapability;

@TypeCapability(inputs = StubEngine.TOKEN, outputs = StubEngine.POS)
public class TreeTaggerPOSTagger extends TreeTaggerEngine {
	@Override
	public void process(CAS cas) throws AnalysisEngineProcessException {
		tagTokens(cas, POS, "PosValue", 0);
	}
}
