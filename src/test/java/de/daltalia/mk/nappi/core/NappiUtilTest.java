/*
 * Tests NappiUtil against the engine services found once in REPOSITORY: creating an engine by its
 * canonical name, fetching an http model parameter, building descriptions and a collection reader
 * from their jars, checking engine order with validatePipeline, and running a saved configuration
 * with executePipeline. The services map is filled before any test and shared by all of them. Each
 * test builds its own CAS with TestSupport.newCas, and the model files are plain-text paths
 * relative to the working directory.
 */
package de.daltalia.mk.nappi.core;

import static de.daltalia.mk.nappi.core.TestSupport.READER_JAR;
import static de.daltalia.mk.nappi.core.TestSupport.REPOSITORY;
import static de.daltalia.mk.nappi.core.TestSupport.SENTENCE;
import static de.daltalia.mk.nappi.core.TestSupport.TOKEN;
import static de.daltalia.mk.nappi.core.TestSupport.covered;
import static de.daltalia.mk.nappi.core.TestSupport.newCas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.nappi.core.TestSupport.LocalHttpServer;
import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;
import de.daltalia.mk.nappi.core.struct.NappiPipelineConfiguration;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;
import de.daltalia.mk.nappi.serviceprovider.aeservice.ICollectionReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CollectionReader;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.junit.BeforeClass;
import org.junit.Test;

public class NappiUtilTest {
	private static final String ABBREVIATIONS = "stubs/data/abbreviations.txt";
	private static final String TOKEN_PATTERN = "stubs/data/token-pattern.txt";
	/**
	 * Maps each discovered engine service to the path of the jar that offers it. It is set once in
	 * findServices, and every engine is created from it.
	 */
	private static Map<IAnalysisEngineService, String> services;

	@BeforeClass
	public static void findServices() {
		services = ServiceIntegrationUtil.getAllAnalysisEnginesRecursively(REPOSITORY);
	}

	/**
	 * Returns a new mutable map for each call, so a test can read the map again after an engine
	 * has used it, as the http test does.
	 */
	private static Map<String, Object> model(String location) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PARAM_MODEL_LOCATION", location);
		return params;
	}

	/**
	 * Looks the name up among the shared services. As the first test expects, a name that no
	 * service offers gives null instead of an exception.
	 */
	private static AnalysisEngine engine(String name, Map<String, Object> params) throws Exception {
		return NappiUtil.createAnalysisEngine(name, services, params);
	}

	/** Saves the configuration and runs it with executePipeline, as a saved pipeline is run. */
	private static void execute(NappiPipelineConfiguration configuration, CAS cas) throws Exception {
		File file = File.createTempFile("pipeline", ".xml");
		configuration.marshal(file.getPath());
		try (InputStream stream = new FileInputStream(file)) {
			// The stream is closed after the pipeline has run, and also when the pipeline throws,
			// which lets the failure test's exception pass straight through.
			NappiUtil.executePipeline(stream, cas, REPOSITORY);
		}
	}

	@Test
	public void engineCreatedByNameAnnotatesCas() throws Exception {
		// The text has two sentences of five tokens each, counting the final punctuation: "Dies
		// ist ein Test ." and "Sag bitte es funktioniert !", so 10 tokens in all.
		CAS cas = newCas("Dies ist ein Test. Sag bitte es funktioniert!");
		// With null parameters the engine runs on its default settings.
		engine("StanfordSegmenter", null).process(cas);
		assertEquals(Arrays.asList("Dies ist ein Test.", "Sag bitte es funktioniert!"), covered(cas, SENTENCE));
		assertEquals(10, covered(cas, TOKEN).size());
		// No service in the repository has this canonical name, so the test expects null.
		assertNull(engine("MateDependencyParser", null));
	}

	@Test
	public void httpParameterIsDownloadedBeforeTheEngineStarts() throws Exception {
		// The server looks files up by the last path segment only, so the key de-token.bin also
		// answers the address models/de-token.bin.
		Map<String, byte[]> files = Collections.singletonMap("de-token.bin", "\\p{L}+".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> params;
		try (LocalHttpServer server = new LocalHttpServer(files)) {
			params = model(server.url("models/de-token.bin"));
			CAS cas = newCas("Weg.Dieses Dokument");
			engine("OpenNLPSentenceSplitter", model(ABBREVIATIONS)).process(cas);
			engine("OpenNLPTokenizer", params).process(cas);
			// The served file holds the pattern \p{L}+. The expected tokens are the letter runs of
			// the text, so the period after Weg does not become a token.
			assertEquals(Arrays.asList("Weg", "Dieses", "Dokument"), covered(cas, TOKEN));
			// After the engine has fetched the model, the caller's map must still hold the remote
			// address and not a local file path.
			assertEquals(server.url("models/de-token.bin"), params.get("PARAM_MODEL_LOCATION"));
		}
	}

	@Test
	public void descriptionAndReaderFromTheirJars() throws Exception {
		// Null parameters still give a description whose annotator implementation is the engine
		// class from the plug-in jar.
		assertEquals("de.daltalia.mk.nappi.engine.opennlp.OpenNLPTokenizer", NappiUtil
				.createAnalysisEngineDescription("OpenNLPTokenizer", services, null).getAnnotatorImplementationName());
		// The parameter passed in must appear unchanged in the description's configuration
		// parameter settings.
		assertEquals(TOKEN_PATTERN, NappiUtil.createAnalysisEngineDescription("OpenNLPTokenizer", services, model(TOKEN_PATTERN))
				.getMetaData().getConfigurationParameterSettings().getParameterValue("PARAM_MODEL_LOCATION"));

		Path folder = Files.createTempDirectory("nappiReader");
		Files.write(folder.resolve("a.txt"), "Erster Text.".getBytes(StandardCharsets.UTF_8));
		Files.write(folder.resolve("b.txt"), "Zweiter Text.".getBytes(StandardCharsets.UTF_8));
		// c.md is not a .txt file, and the expected texts leave it out, so the reader must skip
		// other extensions and deliver a.txt before b.txt.
		Files.write(folder.resolve("c.md"), "kein Text".getBytes(StandardCharsets.UTF_8));
		// Takes the first reader service of READER_JAR. ServiceIntegrationUtilTest expects that
		// jar to offer exactly one.
		ICollectionReader readerService = ServiceIntegrationUtil.getCollectionReaderFromPath(READER_JAR).get(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PARAM_SOURCE_LOCATION", folder.toString());
		// The type system passed in is the one uimaFIT detects on the classpath. The description
		// built two lines below receives null instead and must still keep PARAM_SOURCE_LOCATION.
		CollectionReader reader = NappiUtil.createReader(new File(READER_JAR).toURI().toURL(), readerService,
				TypeSystemDescriptionFactory.createTypeSystemDescription(), params);
		assertEquals(folder.toString(), NappiUtil.createReaderDescription(new File(READER_JAR).toURI().toURL(), readerService,
				null, params).getMetaData().getConfigurationParameterSettings().getParameterValue("PARAM_SOURCE_LOCATION"));
		List<String> texts = new ArrayList<String>();
		while (reader.hasNext()) {
			// A fresh CAS for each document, with the shared type system, so that every getNext
			// call fills an empty CAS.
			CAS cas = newCas(null);
			reader.getNext(cas);
			// Joins each document's text and its language, so one comparison checks both. No
			// language parameter is given, yet "de" is expected for both files.
			texts.add(cas.getDocumentText() + "/" + cas.getDocumentLanguage());
		}
		assertEquals(Arrays.asList("Erster Text./de", "Zweiter Text./de"), texts);
	}

	@Test
	public void validatePipelineNeedsInputTypesFromEarlierEngines() throws Exception {
		AnalysisEngine splitter = engine("OpenNLPSentenceSplitter", model(ABBREVIATIONS));
		AnalysisEngine tokenizer = engine("OpenNLPTokenizer", model(TOKEN_PATTERN));
		AnalysisEngine tagger = engine("OpenNLPPOSTagger", model("stubs/data/pos-lexicon.txt"));
		// Splitter, tokenizer, tagger is accepted: each engine's input types come from an earlier
		// engine.
		assertTrue(NappiUtil.validatePipeline(splitter, tokenizer, tagger));
		// With the tagger moved ahead of the tokenizer, no earlier engine produces Token. The
		// message must name the tagger class and the missing Token type.
		IllegalPipelineConfigurationException e = assertThrows(IllegalPipelineConfigurationException.class,
				() -> NappiUtil.validatePipeline(splitter, tagger, tokenizer));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Engine: de.daltalia.mk.nappi.engine.opennlp.OpenNLPPOSTagger requires"));
		assertTrue(e.getMessage(), e.getMessage().contains(TOKEN));
	}

	@Test
	public void executePipelineRunsTheConfiguredEnginesInOrder() throws Exception {
		// The flag argument is false throughout, and nothing reads it.
		NappiPipelineConfiguration configuration = new NappiPipelineConfiguration();
		configuration.addEngine(new NappiAnalysisEngine("OpenNLPSentenceSplitter", model(ABBREVIATIONS), false));
		configuration.addEngine(new NappiAnalysisEngine("OpenNLPTokenizer", model(TOKEN_PATTERN), false));
		// With the abbreviation list, the period of "ca." must not end a sentence. It still
		// becomes its own token, and "3,50" stays one token, giving 9 tokens.
		CAS cas = newCas("Das kostet ca. 3,50 Euro! Gut.");
		execute(configuration, cas);
		assertEquals(Arrays.asList("Das kostet ca. 3,50 Euro!", "Gut."), covered(cas, SENTENCE));
		assertEquals(Arrays.asList("Das", "kostet", "ca", ".", "3,50", "Euro", "!", "Gut", "."), covered(cas, TOKEN));
	}

	@Test
	public void executePipelineReportsTheFailingEngine() throws Exception {
		// A model path that does not exist must fail while the engine is created, so the cause is
		// a ResourceInitializationException wrapped in an IllegalStateException.
		NappiPipelineConfiguration missingModel = new NappiPipelineConfiguration();
		missingModel.addEngine(new NappiAnalysisEngine("OpenNLPTokenizer", model("stubs/data/none.txt"), false));
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> execute(missingModel, newCas("Gut.")));
		assertTrue(e.getCause() instanceof ResourceInitializationException);

		// Here the engines are created, and the failure is expected only while processing, so the
		// wrapped cause is an AnalysisEngineProcessException.
		NappiPipelineConfiguration missingScript = new NappiPipelineConfiguration();
		missingScript.addEngine(new NappiAnalysisEngine("OpenNLPSentenceSplitter", model(ABBREVIATIONS), false));
		Map<String, Object> script = Collections.singletonMap("PARAM_SCRIPT_LOCATION", "stubs/data/none.py");
		// The entry gets a HashMap copy, which can be modified, unlike the map from
		// Collections.singletonMap.
		missingScript.addEngine(new NappiAnalysisEngine("KallimachosSentimentAnalysisEngine", new HashMap<String, Object>(script), false));
		e = assertThrows(IllegalStateException.class, () -> execute(missingScript, newCas("Gut.")));
		assertTrue(e.getCause() instanceof AnalysisEngineProcessException);
	}
}
