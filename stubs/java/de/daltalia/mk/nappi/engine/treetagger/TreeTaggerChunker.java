/*
 * Stand-in (stubs/) for the TreeTagger chunker plug-in: feeds the executable each Token's POS tag
 * and joins neighbouring Tokens with the same label into one Chunk.
 */
package de.daltalia.mk.nappi.engine.treetagger;

import de.daltalia.mk.nappi.engine.common.StubEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.descriptor.TypeCapability;

@TypeCapability(inputs = { StubEngine.TOKEN, StubEngine.POS }, outputs = StubEngine.CHUNK)
public class TreeTaggerChunker extends TreeTaggerEngine {
	@Override
	public void process(CAS cas) throws AnalysisEngineProcessException {
		Map<String, String> tagBySpan = new HashMap<String, String>();
		for (AnnotationFS pos : select(cas, POS)) {
			tagBySpan.put(pos.getBegin() + ":" + pos.getEnd(),
					pos.getFeatureValueAsString(pos.getType().getFeatureByBaseName("PosValue")));
		}
		List<AnnotationFS> tokens = select(cas, TOKEN);
		List<String> tags = new ArrayList<String>();
		for (AnnotationFS token : tokens) {
			tags.add(tagBySpan.getOrDefault(token.getBegin() + ":" + token.getEnd(), ""));
		}
		List<String[]> labels = tag(tags);
		int first = 0;
		for (int i = 1; i <= tokens.size(); i++) {
			if (i == tokens.size() || !labels.get(i)[0].equals(labels.get(first)[0])) {
				annotate(cas, CHUNK, tokens.get(first).getBegin(), tokens.get(i - 1).getEnd(), "chunkValue",
						labels.get(first)[0]);
				first = i;
			}
		}
	}
}
