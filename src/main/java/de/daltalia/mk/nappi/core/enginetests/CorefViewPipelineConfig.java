/*
 * Prepares a NappiPipelineConfiguration and writes it to XML, alongside a CAS set up with German
 * sample text. It merges two type-system descriptors, creates the CAS, and scans an external
 * folder for analysis engine services. Some engines are built at once through NappiUtil by looking
 * up their names in the discovered services. Others are only recorded as NappiAnalysisEngine
 * entries with parameter maps. The static constants supply both the engine names and the model or
 * resource locations, and the order matters: the type system must exist before the CAS, and the
 * service map before any engine is created by name.
 */
package de.daltalia.mk.nappi.core.enginetests;

import de.daltalia.mk.nappi.core.NappiUtil;
import de.daltalia.mk.nappi.core.ServiceIntegrationUtil;
import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;
import de.daltalia.mk.nappi.core.struct.NappiPipelineConfiguration;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.uima.InternationalizedException;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.ConfigurationParameter;
import org.apache.uima.resource.metadata.ConfigurationParameterDeclarations;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.xml.sax.SAXException;

public class CorefViewPipelineConfig {
	/**
	 * Engine names, not class names: NappiUtil.createAnalysisEngine matches them against the
	 * discovered services, and NappiAnalysisEngine entries store them for later resolution, so a
	 * value here must equal the name a service provides.
	 */
	private static String SEGMENTER = "StanfordSegmenter";
	private static String SEGMENTER_SELF = "OpenNLPSentenceSplitter";
	private static String TOKENIZER_SELF = "OpenNLPTokenizer";
	private static String OPEN_NLP_POSTAGGER_SELF = "OpenNLPPOSTagger";
	private static String POS_TAGGER = "StanfordPosTagger";
	private static String MATE_DEPENDENCY_PARSER = "MateDependencyParser";
	private static String TREETAGGER_LEMMATIZER = "TreeTaggerLemmatizer";
	private static String TREETAGGER_POSTagger = "TreeTaggerPOSTagger";
	private static String TREETAGGER_CHUNKER = "TreeTaggerChunker";
	private static String RFTTagger = "RFTTagger";
	private static String MateMorphTagger = "MateMorphologyTagger";
	private static String DROCTagger = "DROCTagger";
	private static String IEExtractionAlgorithm = "SimpleIEAlgorithmAE";
	private static String SENTIMENT_ANALYSIS = "KallimachosSentimentAnalysisEngine";
	/**
	 * Passed as the value of the "ontology" parameter for the engine created under
	 * IEExtractionAlgorithm.
	 */
	private static String TEST_OWL_TERMINOLOGY = "C:\\Users\\jdoe\\Documents\\TestTerminology.owl";
	//models
	private static String POS_TAGGER_MODEL_FILE = "C:\\Users\\jdoe\\temp\\externalRepo\\tagger-de-hgc.tagger";
	/**
	 * Model locations are a mix of local Windows paths and http URLs; this class only places them
	 * unchanged into parameter maps as strings.
	 */
	private static String MATE_PARSER_MODEL_FILE = "C:\\Users\\jdoe\\temp\\externalRepo\\models\\mate\\parser\\parser-ger-3.6.model";
	private static String OPENNLP_POSTAGGER_MODEL_FILE = "C:\\Users\\jdoe\\temp\\externalRepo\\models\\openNLP\\pos\\de-pos-maxent.bin"; 
	private static String SENTENCE_SPLITTER_MODEL_FILE = "http://models.example/nappi/nappiOnlineRepository/models/openNLP/sentence/de-sent.bin"; 	
	private static String DROCTagger_MODEL_FILE = "http://models.example/nappi/nappiOnlineRepository/models/kallimachos/DROCTagger/nerAllModel.bin";
	private static String TREETAGGER_MODELPOS_FILE = "http://models.example/nappi/nappiOnlineRepository/models/treetagger/pos/german-utf8.par";
	private static String TREETAGGER_MODELCHUNK_FILE = "C:\\Users\\jdoe\\temp\\externalRepo\\models\\treetagger\\chunk\\german-chunker-utf8.par";
	private static String TOKENIZER_MODEL_FILE = "http://models.example/nappi/nappiOnlineRepository/models/openNLP/token/de-token.bin";
	private static String RFTTagger_MODEL_FILE  = "http://models.example/nappi/nappiOnlineRepository/models/rft/german-pc-64bit-utf8.par";
	private static String MateMorphTagger_MODEL_FILE = "C:\\Users\\jdoe\\temp\\externalRepo\\models\\mate\\morphology\\morphology-ger-3.6.model";
	private static String SENTIMENT_PYTHON_SCRIPT = "C:\\Users\\jdoe\\git\\PyCAS\\sentiment_test.py";
	/**
	 * One executable location is shared by the lemmatizer, POS and chunker entries; only their
	 * model files differ.
	 */
	private static String TREETAGGER_EXECUTABLE_FILE = "C:\\Users\\jdoe\\temp\\externalRepo\\executables\\treetagger";
	
	
	/**
	 * Main flow: type system, then CAS, then service discovery, then direct engine creation and
	 * configuration entries, then XMI output and finally the marshalled configuration.
	 */
	public static void main(String[] args)
			throws MalformedURLException, ResourceInitializationException, InternationalizedException, ClassNotFoundException, Exception, SAXException {
		NappiPipelineConfiguration nappiConfig = new NappiPipelineConfiguration();
		File externalEngineLocation = new File("C:\\Users\\jdoe\\temp\\externalRepo");
		File locReader = new File("jar/de.daltalia.mk.nappi.reader-0.0.1-SNAPSHOT-jar-with-dependencies.jar");
		// create typesystem
		TypeSystemDescription tsds = createMergedTypesystem();
		// The two nulls mean no type priorities and no extra index definitions are supplied, so
		// the CAS uses only the merged type system.
		CAS cas = CasCreationUtils.createCas(tsds, null, null);
		cas.setDocumentLanguage("en");
		cas.setDocumentText(
				"Dies ist ein Test. Sag bitte es funktioniert! Paul zeigt der Frau mit dem langen, braunen Haaren den Weg."
						+ "Dieses Dokument ist zum Testen von Terminologien."
						+ "Eine Terminologie kann gro\u00df, klein oder mittel sein. Der Inhalt einer Terminologie ist m\u00f6glicherweise nicht f\u00fcr jedermann verst\u00e4ndlich."
						+ "In diesem Testdokument sollen verschiedene Attributtypen getestet werden. Testen wir zuerst Zahlen:"
						+ "Die Zahl PI wird durch 3,1415 beschrieben, manchmal aber durch 3 angen\u00e4hert."
						+ "Eine 100%-ige Angabe ist aufgrund der Transzendenz nicht m\u00f6glich."
						+ "PI ist keine nat\u00fcrliche Zahl."
						+ "Am 24. Dezember 2016 ist Heilig Abend, wie jedes Jahr. ;");
		/*
		 * Load from external jar-repository jar-files in a folder have to be
		 * recognized simultaneously
		 */
		Map<IAnalysisEngineService, String> analysisEnginesFromPath = ServiceIntegrationUtil
				.getAllAnalysisEnginesRecursively(externalEngineLocation.getAbsolutePath());
		// Example: load Serivce from given engine
		//engine: stanford
		for (IAnalysisEngineService ser : analysisEnginesFromPath.keySet()) {
			// Prints the canonical class name of the engine each discovered service provides,
			// which shows the classes available for name lookup below.
			System.out.println(ser.getAnalysisEngine().getCanonicalName());
		}
		System.out.println("Found " + analysisEnginesFromPath.size());
		// Resolves SEGMENTER against the discovered services and builds that engine with no
		// parameter map.
		AnalysisEngine engine = NappiUtil.createAnalysisEngine(SEGMENTER, analysisEnginesFromPath, null);
		Map<String, Object> paramsDKProPosTagger = new HashMap<String, Object>();
		// The key must match a configuration parameter name the engine declares; this engine uses
		// "modelLocation", while the entries below use "PARAM_MODEL_LOCATION".
		paramsDKProPosTagger.put("modelLocation", POS_TAGGER_MODEL_FILE);
		engine = NappiUtil.createAnalysisEngine(POS_TAGGER, analysisEnginesFromPath, paramsDKProPosTagger);

		//Engine: openNLP segmentator
		Map<String, Object> paramsSelfSentenceSplitter=new HashMap<String, Object>();
		paramsSelfSentenceSplitter.put("PARAM_MODEL_LOCATION", SENTENCE_SPLITTER_MODEL_FILE);
		// Recorded only as a configuration entry; no engine is instantiated here, so a wrong model
		// location shows up only when the configuration is loaded and run.
		nappiConfig.addEngine(new NappiAnalysisEngine(SEGMENTER_SELF, paramsSelfSentenceSplitter, false));
		
		//Engine: openNLP Tokenizer
		Map<String, Object> paramsSelfTokenizer=new HashMap<String, Object>();
		paramsSelfTokenizer.put("PARAM_MODEL_LOCATION", TOKENIZER_MODEL_FILE);
		nappiConfig.addEngine(new NappiAnalysisEngine(TOKENIZER_SELF, paramsSelfTokenizer, false));
		
		//Engine: openNLP POS Tagger
		Map<String, Object> paramsSelfOpenNLPTagger=new HashMap<String, Object>();
		paramsSelfOpenNLPTagger.put("PARAM_MODEL_LOCATION", OPENNLP_POSTAGGER_MODEL_FILE);
		
		//Engine: TreeTagger Lemma & POS Tagger
		Map<String, Object> paramsSelfTTLemmatizer=new HashMap<String, Object>();
		paramsSelfTTLemmatizer.put("PARAM_MODEL_LOCATION", TREETAGGER_MODELPOS_FILE);
		paramsSelfTTLemmatizer.put("PARAM_EXECUTABLE_LOCATION",TREETAGGER_EXECUTABLE_FILE);
		// Both TreeTagger entries receive the same map instance, so they share the POS model and
		// executable settings.
		nappiConfig.addEngine(new NappiAnalysisEngine(TREETAGGER_LEMMATIZER, paramsSelfTTLemmatizer, false));
		nappiConfig.addEngine(new NappiAnalysisEngine(TREETAGGER_POSTagger, paramsSelfTTLemmatizer, false));
		
		//Engine: TreeTagger Chunker
		Map<String, Object> paramsSelfTTChunker=new HashMap<String, Object>();
		paramsSelfTTChunker.put("PARAM_MODEL_LOCATION", TREETAGGER_MODELCHUNK_FILE);
		paramsSelfTTChunker.put("PARAM_EXECUTABLE_LOCATION",TREETAGGER_EXECUTABLE_FILE);
		// The chunker needs its own map because its model differs, even though the executable is
		// the same.
		nappiConfig.addEngine(new NappiAnalysisEngine(TREETAGGER_CHUNKER, paramsSelfTTChunker, false));
		
		//Engine: RFTTagger
		Map<String, Object> paramsSelfRFTTagger=new HashMap<String, Object>();
		paramsSelfRFTTagger.put("PARAM_MODEL_LOCATION", RFTTagger_MODEL_FILE);
		nappiConfig.addEngine(new NappiAnalysisEngine(RFTTagger, paramsSelfRFTTagger, false));
		

		//Engine: DROC Tagger
		Map<String, Object> paramsDROCTagger=new HashMap<String, Object>();
		paramsDROCTagger.put("PARAM_MODEL_LOCATION",DROCTagger_MODEL_FILE);
		nappiConfig.addEngine(new NappiAnalysisEngine(DROCTagger, paramsDROCTagger, false));
		
		//Engine: Sentiment Analysis
		Map<String, Object> paramsSentiment = new HashMap<String, Object>();
		paramsSentiment.put("PARAM_SCRIPT_LOCATION",SENTIMENT_PYTHON_SCRIPT);
		
		// 2) more complex
		Map<String, Object> paramsIE = new HashMap<String, Object>();
		// The ontology goes in as an ordinary parameter of the engine.
		paramsIE.put("ontology", TEST_OWL_TERMINOLOGY);
		// ontogy is a first class param! resource param goes in additional
		// params
		engine = NappiUtil.createAnalysisEngine(IEExtractionAlgorithm, analysisEnginesFromPath, paramsIE);

		// Try-with-resources closes the stream even if serialization throws; the path is relative
		// to the working directory and any existing file is overwritten.
		try (FileOutputStream out = new FileOutputStream("jar/out.xmi")) {
			XmiCasSerializer.serialize(cas, out);
		}
		// Runs only after the XMI write succeeds, so an exception there leaves no configuration
		// file; every entry added by addEngine above is written.
		nappiConfig.marshal("jar/corefViewConfig.xml");
	}

	/**
	 * Prints each configuration parameter the engine's metadata declares, one per line, which
	 * shows the names a parameter map may use.
	 */
	private static void printParams(AnalysisEngine posTagger) {
		ConfigurationParameterDeclarations configurationParameterDeclarations = posTagger.getAnalysisEngineMetaData()
				.getConfigurationParameterDeclarations();
		ConfigurationParameter[] configurationParameters = configurationParameterDeclarations
				.getConfigurationParameters();

		for (ConfigurationParameter param : configurationParameters) {
			System.out.println(param);
		}
	}

	/**
	 * Converts both descriptor files to file URIs and lets uimaFIT merge them into one
	 * TypeSystemDescription; the first path is relative to the working directory.
	 */
	private static TypeSystemDescription createMergedTypesystem() {
		String uriDkPro = new File("jar/TypeSystemDK.xml").toPath().toUri().toString();
		String uriMine = new File("C:\\Users\\jdoe\\annoTest\\TestProject\\descriptor\\MiKalliTypesystem.xml")
				.toPath().toUri().toString();
		return TypeSystemDescriptionFactory.createTypeSystemDescriptionFromPath(uriDkPro, uriMine);
	}




}
