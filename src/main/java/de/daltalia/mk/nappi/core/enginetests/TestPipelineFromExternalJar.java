/*
 * Runs a German sample text through UIMA analysis engines that are discovered at run time from an
 * external directory, then saves the annotated result and the pipeline setup. A CAS is built from
 * a merged type system, and each engine is created by name from the discovered service map with
 * its own parameter map. Some engines are also recorded in a NappiPipelineConfiguration. A subset
 * of the engines is validated, and then a chain of them is run over the CAS. Finally the CAS is
 * written as XMI and the recorded configuration is marshalled to XML.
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

public class TestPipelineFromExternalJar {

	/**
	 * Engine names passed to NappiUtil.createAnalysisEngine together with the discovered service
	 * map, and stored as the name of NappiAnalysisEngine entries in the configuration.
	 */
	private static String SEGMENTER =					"StanfordSegmenter";
	private static String SEGMENTER_SELF = 				"OpenNLPSentenceSplitter";
	private static String TOKENIZER_SELF = 				"OpenNLPTokenizer";
	private static String OPEN_NLP_POSTAGGER_SELF = 	"OpenNLPPOSTagger";
	private static String POS_TAGGER =					"StanfordPosTagger";
	private static String MATE_DEPENDENCY_PARSER =		"MateDependencyParser";
	private static String TREETAGGER_LEMMATIZER =		"TreeTaggerLemmatizer";
	private static String TREETAGGER_POSTagger =		"TreeTaggerPOSTagger";
	private static String TREETAGGER_CHUNKER =			"TreeTaggerChunker";
	private static String RFTTagger =					"RFTTagger";
	private static String MateMorphTagger =             "MateMorphologyTagger"; 
	private static String DROCTagger =      			"DROCTagger";
	private static String IEExtractionAlgorithm =       "SimpleIEAlgorithmAE";
	private static String SENTIMENT_ANALYSIS =          "KallimachosSentimentAnalysisEngine";
	
	/**
	 * File path handed to the information extraction engine under the "ontology" parameter key.
	 */
	private static String TEST_OWL_TERMINOLOGY = "C:\\Users\\exampleuser\\Documents\\TestTerminology.owl";
	
	/**
	 * Model locations are a mix of local file paths and remote URLs, and each is passed as a
	 * parameter value rather than opened here.
	 */
	private static String POS_TAGGER_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\tagger-de-hgc.tagger";
	private static String MATE_PARSER_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\mate\\parser\\parser-ger-3.6.model";
	private static String OPENNLP_POSTAGGER_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\openNLP\\pos\\de-pos-maxent.bin";
	private static String SENTENCE_SPLITTER_MODEL_FILE = "http://models.example/nappi/nappiOnlineRepository/models/openNLP/sentence/de-sent.bin";
	private static String DROCTagger_MODEL_FILE = "http://models.example/nappi/nappiOnlineRepository/models/kallimachos/DROCTagger/nerAllModel.bin";
	private static String TREETAGGER_MODELPOS_FILE = "http://models.example/nappi/nappiOnlineRepository/models/treetagger/pos/german-utf8.par";
	private static String TREETAGGER_MODELCHUNK_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\treetagger\\chunk\\german-chunker-utf8.par";
	private static String TOKENIZER_MODEL_FILE = "http://models.example/nappi/nappiOnlineRepository/models/openNLP/token/de-token.bin";    
	private static String RFTTagger_MODEL_FILE = "http://models.example/nappi/nappiOnlineRepository/models/rft/german-pc-64bit-utf8.par";
	private static String MateMorphTagger_MODEL_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\models\\mate\\morphology\\morphology-ger-3.6.model";
	
	private static String SENTIMENT_PYTHON_SCRIPT = "C:\\Users\\exampleuser\\git\\PyCAS\\sentiment_test.py";
	
	
	/**
	 * Shared by the TreeTagger lemmatizer, POS tagger and chunker parameter maps under
	 * PARAM_EXECUTABLE_LOCATION.
	 */
	private static String TREETAGGER_EXECUTABLE_FILE = "C:\\Users\\exampleuser\\temp\\externalRepo\\executables\\treetagger";
	
	/**
	 * Steps depend on each other: the CAS needs the merged type system, and every engine needs the
	 * service map built from externalEngineLocation.
	 */
	public static void main(String[] args) throws MalformedURLException, ResourceInitializationException, InternationalizedException, ClassNotFoundException, Exception, SAXException {
		
		NappiPipelineConfiguration nappiConfig = new NappiPipelineConfiguration();
		// Root directory that ServiceIntegrationUtil scans recursively for analysis engine
		// services.
		File externalEngineLocation = new File("C:\\Users\\exampleuser\\temp\\externalRepo");
		File jar = new File("jar/de.daltalia.mk.nappi.reader-0.0.1-SNAPSHOT-jar-with-dependencies.jar");
		
		// The CAS can only hold feature structures whose types are declared here, so this
		// description must cover the types that the engines in the run write.
		TypeSystemDescription tsds = createMergedTypesystem();
		
		// The two nulls are the type priorities and the FS index descriptions, so the CAS is built
		// with UIMA's defaults for both.
		CAS cas = CasCreationUtils.createCas(tsds, null, null);
		cas.setDocumentLanguage("en");
		cas.setDocumentText("Dies ist ein Test. Sag bitte es funktioniert! Peter zeigt der Frau mit dem langen, braunen Haaren den Weg." +
				"Dieses Dokument ist zum Testen von Terminologien.Eine Terminologie kann groß, klein oder mittel sein. Der Inhalt einer Terminologie ist möglicherweise nicht für jedermann verständlich."+
				"In diesem Testdokument sollen verschiedene Attributtypen getestet werden. Testen wir zuerst Zahlen:"+
				"Die Zahl PI wird durch 3,1415 beschrieben, manchmal aber durch 3 angenähert."+
				"Eine 100%-ige Angabe ist aufgrund der Transzendenz nicht möglich."+
				"PI ist keine natürliche Zahl."+
				"Am 24. Dezember 2016 ist Heilig Abend, wie jedes Jahr. ;");	
		
		//Create All Analysis Engines by searching through all classes in all the bundles located at externalEngineLocation
		Map<IAnalysisEngineService, String> analysisEnginesFromPath = ServiceIntegrationUtil.getAllAnalysisEnginesRecursively(externalEngineLocation.getAbsolutePath());
		// Prints the canonical class name of each discovered engine and then the total, which
		// shows which names are available for lookup below.
		for(IAnalysisEngineService ser: analysisEnginesFromPath.keySet()){
			System.out.println(ser.getAnalysisEngine().getCanonicalName());
		}
		System.out.println("Found "+analysisEnginesFromPath.size());
		
		//Create and Validate consecutive AnalysisEngines
		AnalysisEngine segmenter = NappiUtil.createAnalysisEngine(SEGMENTER, analysisEnginesFromPath, null);
		// This engine takes its model under the key "modelLocation", while the engines further
		// down use "PARAM_MODEL_LOCATION".
		Map<String, Object> paramsDKProPosTagger = new HashMap<>();
		paramsDKProPosTagger.put("modelLocation",POS_TAGGER_MODEL_FILE);
		AnalysisEngine posTagger = NappiUtil.createAnalysisEngine(POS_TAGGER, analysisEnginesFromPath, paramsDKProPosTagger);
		//Own implementation of Sentence Splitter
		Map<String, Object> paramsSelfSentenceSplitter = new HashMap<>();
		paramsSelfSentenceSplitter.put("PARAM_MODEL_LOCATION",SENTENCE_SPLITTER_MODEL_FILE);
		AnalysisEngine segmenterSelf = NappiUtil.createAnalysisEngine(SEGMENTER_SELF, analysisEnginesFromPath, paramsSelfSentenceSplitter);
		// Only engines passed to addEngine end up in the marshalled configuration, and each entry
		// keeps the same parameter map that was used to create the engine.
		nappiConfig.addEngine(new NappiAnalysisEngine(SEGMENTER_SELF, paramsSelfSentenceSplitter, false));
		//Own implementation of Tokenizer
		Map<String, Object> paramsSelfTokenizer = new HashMap<>();
		paramsSelfTokenizer.put("PARAM_MODEL_LOCATION",TOKENIZER_MODEL_FILE);
		AnalysisEngine tokenizerSelf = NappiUtil.createAnalysisEngine(TOKENIZER_SELF, analysisEnginesFromPath, paramsSelfTokenizer);
		nappiConfig.addEngine(new NappiAnalysisEngine(TOKENIZER_SELF, paramsSelfTokenizer, false));
		Map<String, Object> paramsSelfOpenNLPTagger = new HashMap<>();
		paramsSelfOpenNLPTagger.put("PARAM_MODEL_LOCATION",OPENNLP_POSTAGGER_MODEL_FILE);
		AnalysisEngine posTaggerSelf = NappiUtil.createAnalysisEngine(OPEN_NLP_POSTAGGER_SELF, analysisEnginesFromPath, paramsSelfOpenNLPTagger);
		Map<String, Object> paramsSelfTTLemmatizer = new HashMap<>();
		paramsSelfTTLemmatizer.put("PARAM_MODEL_LOCATION",TREETAGGER_MODELPOS_FILE);
		paramsSelfTTLemmatizer.put("PARAM_EXECUTABLE_LOCATION", TREETAGGER_EXECUTABLE_FILE);
		AnalysisEngine ttLemm = NappiUtil.createAnalysisEngine(TREETAGGER_LEMMATIZER, analysisEnginesFromPath, paramsSelfTTLemmatizer);
		nappiConfig.addEngine(new NappiAnalysisEngine(TREETAGGER_LEMMATIZER, paramsSelfTTLemmatizer, false));
		// The POS tagger reuses the lemmatizer's map, so both get the same model and executable,
		// and both configuration entries hold that one map instance.
		AnalysisEngine ttPOS = NappiUtil.createAnalysisEngine(TREETAGGER_POSTagger, analysisEnginesFromPath, paramsSelfTTLemmatizer);
		nappiConfig.addEngine(new NappiAnalysisEngine(TREETAGGER_POSTagger, paramsSelfTTLemmatizer, false));
		Map<String, Object> paramsSelfTTChunker = new HashMap<>();
		paramsSelfTTChunker.put("PARAM_MODEL_LOCATION",TREETAGGER_MODELCHUNK_FILE);
		paramsSelfTTChunker.put("PARAM_EXECUTABLE_LOCATION", TREETAGGER_EXECUTABLE_FILE);
		AnalysisEngine ttChunk = NappiUtil.createAnalysisEngine(TREETAGGER_CHUNKER, analysisEnginesFromPath, paramsSelfTTChunker);
		nappiConfig.addEngine(new NappiAnalysisEngine(TREETAGGER_CHUNKER, paramsSelfTTChunker, false));
		

		Map<String, Object> paramsSelfRFTTagger = new HashMap<>();
		paramsSelfRFTTagger.put("PARAM_MODEL_LOCATION",RFTTagger_MODEL_FILE);
		AnalysisEngine rft = NappiUtil.createAnalysisEngine(RFTTagger, analysisEnginesFromPath, paramsSelfRFTTagger);
		nappiConfig.addEngine(new NappiAnalysisEngine(RFTTagger, paramsSelfRFTTagger, false));
		
		
		Map<String, Object> paramsDROCTagger = new HashMap<>();
		paramsDROCTagger.put("PARAM_MODEL_LOCATION",DROCTagger_MODEL_FILE);
		AnalysisEngine drocTagger = NappiUtil.createAnalysisEngine(DROCTagger, analysisEnginesFromPath, paramsDROCTagger);
		nappiConfig.addEngine(new NappiAnalysisEngine(DROCTagger, paramsDROCTagger, false));
		
		
		Map<String, Object> paramsSentiment = new HashMap<>();
		paramsSentiment.put("PARAM_SCRIPT_LOCATION",SENTIMENT_PYTHON_SCRIPT);
		AnalysisEngine sentiment = NappiUtil.createAnalysisEngine(SENTIMENT_ANALYSIS, analysisEnginesFromPath, paramsSentiment);
		
		Map<String, Object> paramsIE = new HashMap<>();
		paramsIE.put("ontology",TEST_OWL_TERMINOLOGY);
		AnalysisEngine ie = NappiUtil.createAnalysisEngine(IEExtractionAlgorithm, analysisEnginesFromPath, paramsIE);
		
		// Checks segmenter, segmenterSelf, tokenizerSelf and ttPOS in that order, independently of
		// the engine list used in the run below.
		NappiUtil.validatePipeline(segmenter, segmenterSelf, tokenizerSelf, ttPOS);
		
		// uimaFIT processes the CAS with each engine in argument order, so each engine sees the
		// annotations added by the ones before it. For example, ttPOS runs after the sentence
		// splitter and tokenizer have annotated the text.
		SimplePipeline.runPipeline(cas, segmenterSelf, tokenizerSelf, ttPOS, ttLemm, rft, drocTagger);
		
		// try-with-resources closes the stream even when serialization throws. The relative path
		// resolves against the working directory, as the jar/ paths elsewhere do.
		try (FileOutputStream out = new FileOutputStream("jar/out.xmi")) {
			XmiCasSerializer.serialize(cas, out);
		}
		// Writes the seven engines added through addEngine, in the order they were added: sentence
		// splitter, tokenizer, TreeTagger lemmatizer, POS tagger and chunker, RFTTagger and
		// DROCTagger.
		nappiConfig.marshal("jar/corefViewConfig.xml");
		
		
	}
	
	/**
	 * Prints each configuration parameter declared in the engine's metadata, which gives the
	 * parameter names that the maps in main can use as keys.
	 */
	private static void printParams(AnalysisEngine posTagger){
		ConfigurationParameterDeclarations configurationParameterDeclarations = posTagger.getAnalysisEngineMetaData().getConfigurationParameterDeclarations();
		ConfigurationParameter[] configurationParameters = configurationParameterDeclarations.getConfigurationParameters();
		for(ConfigurationParameter param: configurationParameters){
			System.out.println(param);
		}
	}
	
	/**
	 * Builds a single type system description from two descriptor files. Each path is first turned
	 * into a file URI, because the uimaFIT factory takes locations rather than File objects. For
	 * example, the relative jar/TypeSystemDK.xml becomes a file: URI under the current working
	 * directory.
	 */
	private static TypeSystemDescription createMergedTypesystem(){
		String uriDkPro = new File("jar/TypeSystemDK.xml").toPath().toUri().toString();
		String uriMine = new File("C:\\Users\\exampleuser\\annoTest\\TestProject\\descriptor\\MiKalliTypesystem.xml").toPath().toUri().toString();
		return TypeSystemDescriptionFactory.createTypeSystemDescriptionFromPath(uriDkPro, uriMine);
	}
	
}
