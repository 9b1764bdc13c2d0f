/*
 * Loads a reader and a segmenter engine from external jars through NappiUtil, prints the reader's
 * declared parameters, runs the engine on a small German text and writes the CAS as XMI. It merges
 * two type-system descriptors, creates the CAS, and discovers services in each jar with
 * ServiceIntegrationUtil. Each description or engine is built from the jar URL plus the first
 * service found, so each jar must provide at least one service.
 */
package de.daltalia.mk.nappi.core.enginetests;

import de.daltalia.mk.nappi.core.NappiUtil;
import de.daltalia.mk.nappi.core.ServiceIntegrationUtil;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;
import de.daltalia.mk.nappi.serviceprovider.aeservice.ICollectionReader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.util.List;

import org.apache.uima.InternationalizedException;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.ConfigurationParameter;
import org.apache.uima.resource.metadata.ConfigurationParameterDeclarations;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.xml.sax.SAXException;

/**
 * This Test case is a showcase how external engines can be loaded and
 * applied.It is more or less a simple Engine startup. After Creation of
 * AnalysisEngineDescription everything happens in NappiUtil in a common way for
 * identical readers. 1) Create TypeSystemDescription merge several sources 2)
 * Create a CAS to process data and add text 3) Create the engine Description 4)
 * Application of Engines
 * 
 *
 */
public class TestEngineFromJar2 {
	public static void main(String[] args) throws MalformedURLException, ResourceInitializationException,
			InternationalizedException, ClassNotFoundException, Exception, SAXException {
		File locEngine = new File(
				"jar/de.daltalia.mk.nappi.engine.stanfordsegmenter-0.0.1-SNAPSHOT-jar-with-dependencies.jar");
		File locReader = new File("jar/de.daltalia.mk.nappi.reader-0.0.1-SNAPSHOT-jar-with-dependencies.jar");
		
		//create typesystem
		String uriDkPro = new File("jar/TypeSystemDK.xml").toPath().toUri().toString();
		String uriMine = new File("C:\\Users\\jdoe\\annoTest\\TestProject\\descriptor\\MiKalliTypesystem.xml").toPath()
				.toUri().toString();
		TypeSystemDescription tsds = TypeSystemDescriptionFactory
				.createTypeSystemDescriptionFromPath(uriDkPro, uriMine);
		CAS cas = CasCreationUtils.createCas(tsds, null, null);
		cas.setDocumentLanguage("en");
		cas.setDocumentText("Dies ist ein Test. Sag bitte es funktioniert!");

		List<IAnalysisEngineService> analysisEngineServices = ServiceIntegrationUtil
				.getAnalysisEnginesFromPath(locEngine.toPath().toString());

		List<ICollectionReader> collectionReaderServices = ServiceIntegrationUtil
				.getCollectionReaderFromPath(locReader.toPath().toString());
		// The reader description is built from the jar URL, the first reader service and the
		// merged type system, so the reader uses the same types as the CAS.
		CollectionReaderDescription readerDescription = NappiUtil.createReaderDescription(
				locReader.toPath().toUri().toURL(), collectionReaderServices.get(0), tsds, null);
		ConfigurationParameterDeclarations configurationParameterDeclarations = readerDescription
				.getCollectionReaderMetaData().getConfigurationParameterDeclarations();
		// Lists the parameters the reader declares, which are the names a caller can set for it.
		ConfigurationParameter[] configurationParameters = configurationParameterDeclarations
				.getConfigurationParameters();
		// print Configuration Parameter for Reader
		for (ConfigurationParameter param : configurationParameters) {
			System.out.println(param);
		}
		
		//creates AE from url and Service
		AnalysisEngine engine = NappiUtil.createAnalysisEngine(locEngine.toPath().toUri().toURL(),analysisEngineServices.get(0), null);
		NappiUtil.createAnalysisEngineDescription(locEngine.toPath().toUri().toURL(),analysisEngineServices.get(0), null);
		
		// uimaFIT's runPipeline processes the CAS with the engine and then signals collection
		// completion to it.
		SimplePipeline.runPipeline(cas, engine);

		// Written after the pipeline run, so the file holds the segmenter's annotations; the
		// relative path is overwritten on each run.
		try (FileOutputStream out = new FileOutputStream("jar/out.xmi")) {
			XmiCasSerializer.serialize(cas, out);
		}
		List<ICollectionReader> readerService = ServiceIntegrationUtil
				.getCollectionReaderFromPath(locReader.toPath().toString());
		readerService.get(0).getClass();
	}
}
