/*
 * Builds and runs a UIMA text-analysis pipeline over one fixed sample text, using engine services
 * fetched from an online component repository. A CAS is first created from two merged type-system
 * descriptors. The repository lookup returns a map from engine service to string, and each engine
 * is then created by looking up a name constant in that map together with a parameter map. Most
 * engines are also recorded in a NappiPipelineConfiguration. Selected engines then run in a fixed
 * order on the shared CAS, after which the CAS is written as XMI and the recorded configuration as
 * XML.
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
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.ConfigurationParameter;
import org.apache.uima.resource.metadata.ConfigurationParameterDeclarations;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.xml.sax.SAXException;

/*
 * Tests a pipeline with analysis engines that are provided by an online repository.
 */
public class TestPipelineFromOnlineJar {
	
	
	/**
	 * Name constants are the keys passed to NappiUtil.createAnalysisEngine to pick a service from
	 * the repository map, and they also name the entries recorded in the pipeline configuration.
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
	 * Supplied to the SimpleIEAlgorithmAE engine under the "ontology" parameter key.
	 */
	private static String TEST_OWL_TERMINOLOGY = "C:\\Users\\exampleuser\\Documents\\TestTerminology.owl";
	
	
	/**
	 * Each model path goes into a parameter map under the key its engine reads: "modelLocation"
	 * for POS_TAGGER and "PARAM_MODEL_LOCATION" for the other engines.
	 */
	private static String POS_TAGGER_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\tagger-de-hgc.tagger";
	private static String MATE_PARSER_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\mate\\parser\\parser-ger-3.6.model";
	private static String OPENNLP_POSTAGGER_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\openNLP\\pos\\de-pos-maxent.bin";
	private static String SENTENCE_SPLITTER_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\openNLP\\sentence\\de-sent.bin";
	private static String DROCTagger_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\kallimachos\\DROCTagger\\nerAllModel.bin";
	private static String TREETAGGER_MODELPOS_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\treetagger\\pos\\german-utf8.par";
	private static String TREETAGGER_MODELCHUNK_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\treetagger\\chunk\\german-chunker-utf8.par";
	private static String TOKENIZER_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\openNLP\\token\\de-token.bin";
	private static String RFTTagger_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\rft\\german-pc-64bit-utf8.par";
	private static String MateMorphTagger_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\mate\\morphology\\morphology-ger-3.6.model";
	/**
	 * Given to the sentiment engine under "PARAM_SCRIPT_LOCATION" instead of a model key.
	 */
	private static String SENTIMENT_PYTHON_SCRIPT = "C:\\Users\\exampleuser\\git\\PyCAS\\sentiment_test.py";
	
	/**
	 * Put into both the lemmatizer map and the chunker map under "PARAM_EXECUTABLE_LOCATION", so
	 * all three TreeTagger engines use the same executable.
	 */
	private static String TREETAGGER_EXECUTABLE_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\executables\\treetagger";
	
	

	/**
	 * Every step runs in sequence, and any exception from repository lookup, engine creation, the
	 * pipeline run or file output ends the program.
	 */
	public static void main(String[] args) throws MalformedURLException, ResourceInitializationException, InternationalizedException, ClassNotFoundException, Exception, SAXException {
		
		// Only engines passed to addEngine end up in the XML written at the end. SEGMENTER and
		// SENTIMENT_ANALYSIS run without being recorded, and the engines whose results are
		// discarded are not recorded either.
		NappiPipelineConfiguration nappiConfig = new NappiPipelineConfiguration();
		
		File dependencies = new File("C:\\Users\\exampleuser\\temp\\externalRepo");
		String onlineRepo = "http://repository.example/nappi/nappiOnlineRepository/components/";
		
		File readerJar = new File("jar/de.daltalia.mk.nappi.reader-0.0.1-SNAPSHOT-jar-with-dependencies.jar");
		
		// The CAS can hold only types declared in this merged description, so every annotation
		// type the engines write must appear in one of the two descriptors.
		TypeSystemDescription tsds = createMergedTypesystem();
		CAS cas = CasCreationUtils.createCas(tsds, null, null);
		cas.setDocumentLanguage("en");
		cas.setDocumentText("Dies ist ein Test. Sag bitte es funktioniert! Jonas zeigt der Frau mit dem langen, braunen Haaren den Weg."
				+ "Dieses Dokument ist zum Testen von Terminologien.Eine Terminologie kann groß, klein oder mittel sein. Der Inhalt einer Terminologie ist möglicherweise nicht für jedermann verständlich."
				+ "In diesem Testdokument sollen verschiedene Attributtypen getestet werden. Testen wir zuerst Zahlen:Die Zahl PI wird durch 3,1415 beschrieben, manchmal aber durch 3 angenähert.Eine 100%-ige Angabe ist aufgrund der Transzendenz nicht möglich.PI ist keine natürliche Zahl.Am 24. Dezember 2016 ist Heilig Abend, wie jedes Jahr. ;");
		
		/*
		 * Analysis Engine derived from online repository
		 */
		Map<IAnalysisEngineService, String> analysisEnginesFromPath = ServiceIntegrationUtil.deriveAnalysisEnginesFromOnlineRepo(onlineRepo);
		// Prints the canonical class name of each repository engine and then the total count, so a
		// run shows which services the name constants can resolve to.
		for (IAnalysisEngineService ser : analysisEnginesFromPath.keySet()) {
			System.out.println(ser.getAnalysisEngine().getCanonicalName());
		}
		System.out.println("Found "+analysisEnginesFromPath.size());
		
		
		/*
		 * Analysis Engine can now be used to compose a pipeline 
		 */
		
		/*
		 * Sentence splitter
		 */
		AnalysisEngine segmenter = NappiUtil.createAnalysisEngine(SEGMENTER, analysisEnginesFromPath, null);
		
		
		
		
		
		
		/*
		 * Dkpro POS tagger
		 */
		Map<String,Object> paramsDKProPosTagger = new HashMap<String,Object>();
		// This engine reads "modelLocation", unlike the self-implemented engines below, which use
		// "PARAM_MODEL_LOCATION".
		paramsDKProPosTagger.put("modelLocation", POS_TAGGER_MODEL_FILE);
		// The returned engine is not kept, so this tagger is created but takes no part in the run
		// below.
		NappiUtil.createAnalysisEngine(POS_TAGGER, analysisEnginesFromPath, paramsDKProPosTagger);
		
		
		
		
		
		
		/*
		 * The self implemented sentence splitter using OpenNLP getting the model file as parameter 
		 */
		Map<String,Object> paramsSelfSentenceSplitter = new HashMap<String,Object>();
		paramsSelfSentenceSplitter.put("PARAM_MODEL_LOCATION", SENTENCE_SPLITTER_MODEL_FILE);
		AnalysisEngine segmenterSelf = NappiUtil.createAnalysisEngine(SEGMENTER_SELF, analysisEnginesFromPath, paramsSelfSentenceSplitter);
		// The same map instance goes both to the engine factory and to the configuration record,
		// so the saved XML carries the parameters the engine was built with.
		nappiConfig.addEngine(new NappiAnalysisEngine(SEGMENTER_SELF, paramsSelfSentenceSplitter, false));
		
		
		
		
		
		
		/*
		 * The self implemented tokenizer 
		 */
		Map<String,Object> paramsSelfTokenizer = new HashMap<String,Object>();
		paramsSelfTokenizer.put("PARAM_MODEL_LOCATION", TOKENIZER_MODEL_FILE);
		AnalysisEngine tokenizerSelf = NappiUtil.createAnalysisEngine(TOKENIZER_SELF, analysisEnginesFromPath, paramsSelfTokenizer);
		nappiConfig.addEngine(new NappiAnalysisEngine(TOKENIZER_SELF, paramsSelfTokenizer, false));
		
		
		
		
		
		/*
		 * The self implemented OpenNLP PosTagger 
		 */
		Map<String,Object> paramsSelfOpenNLPTagger = new HashMap<String,Object>();
		paramsSelfOpenNLPTagger.put("PARAM_MODEL_LOCATION", OPENNLP_POSTAGGER_MODEL_FILE);
		// The result is discarded and no addEngine call follows, so this tagger is neither run nor
		// recorded.
		NappiUtil.createAnalysisEngine(OPEN_NLP_POSTAGGER_SELF, analysisEnginesFromPath, paramsSelfOpenNLPTagger);
		
		
		
		
		
		/*
		 * The self implemented TreeTaggerLemmatizer 
		 */
		Map<String,Object> paramsSelfTTLemmatizer = new HashMap<String,Object>();
		paramsSelfTTLemmatizer.put("PARAM_MODEL_LOCATION", TREETAGGER_MODELPOS_FILE);
		paramsSelfTTLemmatizer.put("PARAM_EXECUTABLE_LOCATION", TREETAGGER_EXECUTABLE_FILE);
		// This one map supplies both the model path and the executable path. The TreeTagger POS
		// engine below reuses it.
		AnalysisEngine ttLemm = NappiUtil.createAnalysisEngine(TREETAGGER_LEMMATIZER, analysisEnginesFromPath, paramsSelfTTLemmatizer);
		nappiConfig.addEngine(new NappiAnalysisEngine(TREETAGGER_LEMMATIZER, paramsSelfTTLemmatizer, false));
		
		
		
		
		/*
		 * The self implemented TreeTaggerPosTagger 
		 */
		AnalysisEngine ttPOS = NappiUtil.createAnalysisEngine(TREETAGGER_POSTagger, analysisEnginesFromPath, paramsSelfTTLemmatizer);
		// The POS tagger and the lemmatizer receive the same map object, so they share the model
		// and executable paths, and both configuration entries point to that one instance.
		nappiConfig.addEngine(new NappiAnalysisEngine(TREETAGGER_POSTagger, paramsSelfTTLemmatizer, false));
		
		
		
		
		/*
		 * The self implemented TreeTaggerChunker
		 */
		Map<String,Object> paramsSelfTTChunker = new HashMap<String,Object>();
		// Uses a different model from the lemmatizer and POS engines but the same executable.
		paramsSelfTTChunker.put("PARAM_MODEL_LOCATION", TREETAGGER_MODELCHUNK_FILE);
		paramsSelfTTChunker.put("PARAM_EXECUTABLE_LOCATION", TREETAGGER_EXECUTABLE_FILE);
		AnalysisEngine ttChunk = NappiUtil.createAnalysisEngine(TREETAGGER_CHUNKER, analysisEnginesFromPath, paramsSelfTTChunker);
		nappiConfig.addEngine(new NappiAnalysisEngine(TREETAGGER_CHUNKER, paramsSelfTTChunker, false));
		
		
		/*
		 * The self implemented RFT tagger
		 */
		Map<String,Object> paramsSelfRFTTagger = new HashMap<String,Object>();
		paramsSelfRFTTagger.put("PARAM_MODEL_LOCATION", RFTTagger_MODEL_FILE);
		AnalysisEngine rft = NappiUtil.createAnalysisEngine(RFTTagger, analysisEnginesFromPath, paramsSelfRFTTagger);
		nappiConfig.addEngine(new NappiAnalysisEngine(RFTTagger, paramsSelfRFTTagger, false));
		
		
		
		
		/*
		 * The DROC tagger
		 */
		Map<String,Object> paramsDROCTagger = new HashMap<String,Object>();
		paramsDROCTagger.put("PARAM_MODEL_LOCATION", DROCTagger_MODEL_FILE);
		AnalysisEngine drocTagger = NappiUtil.createAnalysisEngine(DROCTagger, analysisEnginesFromPath, paramsDROCTagger);
		nappiConfig.addEngine(new NappiAnalysisEngine(DROCTagger, paramsDROCTagger, false));
		
		
		/*
		 * The Sentiment Analysis Python script
		 */
		Map<String,Object> paramsSentiment = new HashMap<String,Object>();
		paramsSentiment.put("PARAM_SCRIPT_LOCATION", SENTIMENT_PYTHON_SCRIPT);
		// Created and run, but there is no addEngine call, so it is absent from the saved
		// configuration.
		AnalysisEngine sentimentAnalysis = NappiUtil.createAnalysisEngine(SENTIMENT_ANALYSIS, analysisEnginesFromPath, paramsSentiment);
		
		
		Map<String,Object> paramsIE = new HashMap<String,Object>();
		paramsIE.put("ontology", TEST_OWL_TERMINOLOGY);
		// The engine is built with the ontology path, but the result is not kept, so information
		// extraction does not run here.
		NappiUtil.createAnalysisEngine(IEExtractionAlgorithm, analysisEnginesFromPath, paramsIE);
		
		
		
		
		
		
		/*
		 * Verifies if all components will run with the given analysis engines
		 */
		NappiUtil.validatePipeline(segmenter, segmenterSelf, tokenizerSelf, ttPOS);
		
		// Engines process the one CAS in argument order, so each one sees the annotations left by
		// earlier ones. For example, the sentence splitter and tokenizer run before the
		// TreeTagger, RFT and DROC taggers that follow them.
		SimplePipeline.runPipeline(cas, segmenter, segmenterSelf, tokenizerSelf, ttPOS, ttLemm, ttChunk, rft, drocTagger, sentimentAnalysis );
		
		
		
		
		// The relative path resolves against the working directory, and the "jar" folder must
		// already exist. Try-with-resources closes the stream even if serialization throws.
		try (FileOutputStream out = new FileOutputStream("jar/out.xmi")) {
			// Writes the CAS text together with all annotations added by the pipeline run.
			XmiCasSerializer.serialize(cas, out);
		}
		
		
		
		// Runs after every addEngine call, so the file lists all recorded engines in the order
		// they were added.
		nappiConfig.marshal("jar/pipelineConfig.xml");
		
	}
	
	
	
	
	
	/**
	 * Prints each configuration parameter declared in the engine's metadata, using the parameter's
	 * toString.
	 */
	private static void printParams(AnalysisEngine posTagger) {
		ConfigurationParameterDeclarations configurationParameterDeclarations = posTagger.getAnalysisEngineMetaData().getConfigurationParameterDeclarations();
		ConfigurationParameter[] configurationParameters = configurationParameterDeclarations.getConfigurationParameters();
		for(ConfigurationParameter param : configurationParameters) {			
			System.out.println(param);
		}
	}
	
	
	/**
	 * Merges the DKPro type system with a custom type system.
	 * @return The typeSystemDescription
	 */
	private static TypeSystemDescription createMergedTypesystem() {
		// Both descriptor locations are turned into file URIs before being handed to uimaFIT. The
		// first is relative to the working directory, and the second is an absolute path.
		String uriDkPro = new File("jar/TypeSystemDK.xml").toPath().toUri().toString();
		String uriMine = new File("C:\\Users\\exampleuser\\annoTest\\TestProject\\descriptor\\MiKalliTypesystem.xml").toPath().toUri().toString();
		return TypeSystemDescriptionFactory.createTypeSystemDescriptionFromPath(uriDkPro, uriMine);
	}

}
