/*
 * Checks that a configuration of two entries, saved with marshal, reads back with the same names
 * in the same order and with equal parameter maps, both through the path overload and through the
 * stream overload of unmarshal.
 */
package de.daltalia.mk.nappi.core.struct;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NappiPipelineConfigurationTest {

	/** Each entry's name and parameters. */
	private static List<List<Object>> describe(NappiPipelineConfiguration configuration) {
		List<List<Object>> entries = new ArrayList<List<Object>>();
		for (NappiAnalysisEngine engine : configuration.getEngines()) {
			// The lists and maps are compared by content, so parameter maps with the same entries
			// match whatever their key order.
			entries.add(Arrays.asList(engine.getEngineClass(), engine.getConfigurationParams()));
		}
		return entries;
	}

	@Test
	public void entriesAreSavedAndReadBackInOrderWithTheirParameters() throws Exception {
		Map<String, Object> treeTagger = new HashMap<String, Object>();
		treeTagger.put("PARAM_MODEL_LOCATION", "http://models.example/german-utf8.par");
		// The backslashes and the http address must come back from XML unchanged.
		treeTagger.put("PARAM_EXECUTABLE_LOCATION", "C:\\Users\\jdoe\\treetagger");
		Map<String, Object> splitter = new HashMap<String, Object>();
		splitter.put("PARAM_MODEL_LOCATION", "de-sent.bin");
		NappiPipelineConfiguration configuration = new NappiPipelineConfiguration();
		configuration.addEngine(new NappiAnalysisEngine("TreeTaggerPOSTagger", treeTagger, false));
		configuration.addEngine(new NappiAnalysisEngine("OpenNLPSentenceSplitter", splitter, false));
		File file = File.createTempFile("pipelineConfig", ".xml");
		configuration.marshal(file.getPath());

		NappiPipelineConfiguration byPath = NappiPipelineConfiguration.unmarshal(file.getPath());
		NappiPipelineConfiguration byStream;
		try (InputStream stream = new FileInputStream(file)) {
			byStream = NappiPipelineConfiguration.unmarshal(stream);
		}
		// The expected values are the original String maps, so the parameters must be read back as
		// equal Strings for both overloads.
		List<List<Object>> expected = Arrays.asList(Arrays.asList("TreeTaggerPOSTagger", treeTagger),
				Arrays.asList("OpenNLPSentenceSplitter", splitter));
		assertEquals(expected, describe(byPath));
		assertEquals(expected, describe(byStream));
	}
}
