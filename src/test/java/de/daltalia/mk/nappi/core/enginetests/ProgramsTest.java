/*
 * Runs each user program's main in step order, captures what it prints, and checks the XMI and
 * pipeline XML files it writes under jar/. Before the steps, old outputs are deleted, the start
 * script must exit with 0, and plain-HTTP traffic of this JVM is routed to a proxy on local port
 * 8765. After the steps, the proxy settings are cleared and the process whose id is in
 * target/stubs-server.pid is stopped. Later steps overwrite jar/out.xmi, so each step must read it
 * right after its own run.
 */
package de.daltalia.mk.nappi.core.enginetests;

import static de.daltalia.mk.nappi.core.TestSupport.PACKAGE;
import static de.daltalia.mk.nappi.core.TestSupport.SENTENCE;
import static de.daltalia.mk.nappi.core.TestSupport.TOKEN;
import static de.daltalia.mk.nappi.core.TestSupport.covered;
import static de.daltalia.mk.nappi.core.TestSupport.newCas;
import static de.daltalia.mk.nappi.core.TestSupport.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;
import de.daltalia.mk.nappi.core.struct.NappiPipelineConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs the programs as a user does, in the order of JOBS.md, after stubs/start.sh. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramsTest {
	private static final String POS = PACKAGE + "lexmorph.type.pos.POS";
	private static final String LEMMA = PACKAGE + "segmentation.type.Lemma";
	private static final String CHUNK = PACKAGE + "syntax.type.chunk.Chunk";
	private static final String MORPHOLOGICAL_FEATURES = PACKAGE + "lexmorph.type.morph.MorphologicalFeatures";
	private static final String NAMED_ENTITY = PACKAGE + "ner.type.NamedEntity";
	private static final String SENTIMENT = "de.daltalia.mk.nappi.type.Sentiment";
	/**
	 * The seven entry names both saved pipeline files must list, in order: index 1 is the
	 * tokenizer, and index 4 is the chunker.
	 */
	private static final List<String> SAVED_ENGINES = Arrays.asList("OpenNLPSentenceSplitter", "OpenNLPTokenizer",
			"TreeTaggerLemmatizer", "TreeTaggerPOSTagger", "TreeTaggerChunker", "RFTTagger", "DROCTagger");

	private interface Program {
		void main(String[] args) throws Exception;
	}

	@BeforeClass
	public static void layOutStandIns() throws Exception {
		// Deleting earlier outputs makes each later check depend on a file written by this run.
		for (String output : new String[] { "out.xmi", "outConfig.xmi", "pipelineConfig.xml", "corefViewConfig.xml" }) {
			Files.deleteIfExists(Paths.get("jar", output));
		}
		// inheritIO shows the script's output in the test log, and a non-zero exit stops the class
		// before any step.
		assertEquals(0, new ProcessBuilder("bash", "stubs/start.sh").inheritIO().start().waitFor());
		// These standard Java properties send plain-HTTP URL connections through the given proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8765");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// The file holds a process id, possibly with a trailing newline, which trim removes. If no
		// such process is running, nothing is stopped.
		long pid = Long.parseLong(new String(Files.readAllBytes(Paths.get("target/stubs-server.pid"))).trim());
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	/** What the program prints. */
	private static String run(Program program) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush ensures println output reaches the buffer. Restoring System.out in finally
		// keeps later output visible even when the program throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			program.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		return printed.toString("UTF-8");
	}

	private static CAS readXmi(String path) throws Exception {
		// The CAS must already have every type the XMI uses, which is why it is built with the
		// shared type systems.
		CAS cas = newCas(null);
		try (InputStream stream = new FileInputStream(path)) {
			XmiCasDeserializer.deserialize(stream, cas);
		}
		return cas;
	}

	private static List<String> savedEngines(String path) {
		return NappiPipelineConfiguration.unmarshal(path).getEngines().stream().map(NappiAnalysisEngine::getEngineClass)
				.collect(Collectors.toList());
	}

	@Test
	public void step1MainLoadEngineFromJarCountsTheSegmenterService() throws Exception {
		// The program prints the number of engine services in the segmenter jar, and 1 is
		// expected.
		assertEquals("1", run(MainLoadEngineFromJar::main).trim());
	}

	@Test
	public void step2TestEngineFromJarSegmentsTheSample() throws Exception {
		run(TestEngineFromJar::main);
		CAS cas = readXmi("jar/out.xmi");
		assertEquals(Arrays.asList("Dies ist ein Test.", "Sag bitte es funktioniert!"), covered(cas, SENTENCE));
		assertEquals(Arrays.asList("Dies", "ist", "ein", "Test", "."), covered(cas, TOKEN).subList(0, 5));
	}

	@Test
	public void step3TestEngineFromJar2PrintsTheReaderParametersAndSegments() throws Exception {
		String printed = run(TestEngineFromJar2::main);
		assertTrue(printed.contains("name = PARAM_SOURCE_LOCATION"));
		assertTrue(printed.contains("name = PARAM_LANGUAGE"));
		// The same sample text as in NappiUtilTest gives 5 plus 5 tokens.
		assertEquals(10, covered(readXmi("jar/out.xmi"), TOKEN).size());
	}

	@Test
	public void step4TestPipelineFromExternalJarRunsTheLocalEngines() throws Exception {
		// The program's printed count must match the 12 engine names found in the repository tree.
		assertTrue(run(TestPipelineFromExternalJar::main).contains("Found 12"));
		CAS cas = readXmi("jar/out.xmi");
		List<String> tokens = covered(cas, TOKEN);
		assertEquals(Arrays.asList("Dies", "ist", "ein", "Test"), tokens.subList(0, 4));
		assertEquals(Arrays.asList("PDS", "VAFIN", "ART", "NN"), values(cas, POS, "PosValue").subList(0, 4));
		assertEquals(Arrays.asList("dies", "sein", "ein", "Test"), values(cas, LEMMA, "value").subList(0, 4));
		// One MorphologicalFeatures annotation is expected for each token.
		assertEquals(tokens.size(), covered(cas, MORPHOLOGICAL_FEATURES).size());
		assertEquals(Arrays.asList("Peter"), covered(cas, NAMED_ENTITY));
		assertTrue(covered(cas, SENTENCE).contains("Dieses Dokument ist zum Testen von Terminologien."));
		assertEquals(SAVED_ENGINES, savedEngines("jar/corefViewConfig.xml"));
		// The saved tokenizer entry keeps its model as an http address, not a downloaded local
		// path.
		assertEquals("http://models.example/nappi/nappiOnlineRepository/models/openNLP/token/de-token.bin", NappiPipelineConfiguration
				.unmarshal("jar/corefViewConfig.xml").getEngines().get(1).getConfigurationParams().get("PARAM_MODEL_LOCATION"));
	}

	@Test
	public void step5TestPipelineFromOnlineJarRunsTheRepositoryEngines() throws Exception {
		assertTrue(run(TestPipelineFromOnlineJar::main).contains("Found 12"));
		CAS cas = readXmi("jar/out.xmi");
		assertEquals(Arrays.asList("Jonas", "Jonas", "Jonas"), covered(cas, NAMED_ENTITY));
		assertTrue(covered(cas, CHUNK).contains("der Frau"));
		assertTrue(values(cas, CHUNK, "chunkValue").containsAll(Arrays.asList("NC", "VC", "PC")));
		// Exactly one Sentiment is expected per sentence, with the same spans in the same order.
		assertEquals(covered(cas, SENTENCE), covered(cas, SENTIMENT));
		// Looks the sentence up in the covered list and takes the score at the same index, relying
		// on values and covered sharing the index order.
		assertEquals("0.5", values(cas, SENTIMENT, "score").get(covered(cas, SENTIMENT).indexOf("Sag bitte es funktioniert!")));
		assertEquals(SAVED_ENGINES, savedEngines("jar/pipelineConfig.xml"));
	}

	@Test
	public void step6CorefViewPipelineConfigSavesSevenEntries() throws Exception {
		run(CorefViewPipelineConfig::main);
		List<NappiAnalysisEngine> engines = NappiPipelineConfiguration.unmarshal("jar/corefViewConfig.xml").getEngines();
		assertEquals(SAVED_ENGINES, savedEngines("jar/corefViewConfig.xml"));
		assertEquals("http://models.example/nappi/nappiOnlineRepository/models/openNLP/sentence/de-sent.bin",
				engines.get(0).getConfigurationParams().get("PARAM_MODEL_LOCATION"));
		// The executable location is saved and compared as plain text; the path does not have to
		// exist on the machine running the test.
		assertEquals("C:\\Users\\jdoe\\temp\\externalRepo\\executables\\treetagger",
				engines.get(4).getConfigurationParams().get("PARAM_EXECUTABLE_LOCATION"));
		assertTrue(new File("jar/out.xmi").isFile());
	}

	@Test
	public void step7TestNappiPipelineConfigurationRunsTheSavedPipeline() throws Exception {
		run(TestNappiPipelineConfiguration::main);
		CAS cas = readXmi("jar/outConfig.xmi");
		assertEquals(Arrays.asList("Paul"), covered(cas, NAMED_ENTITY));
		List<String> tokens = covered(cas, TOKEN);
		// One lemma and one POS annotation are expected for each token.
		assertEquals(tokens.size(), covered(cas, LEMMA).size());
		assertEquals(tokens.size(), covered(cas, POS).size());
		assertTrue(covered(cas, CHUNK).contains("der Frau"));
	}
}
