/*
 * Loads a segmenter engine from an external jar and runs it on a small German text, then looks up
 * reader services in a second jar. It builds a merged type system and a CAS, then takes the engine
 * class from the first service found in the engine jar. A ResourceManager whose extension class
 * path covers that jar is set up. The engine is then produced in that manager's context from a
 * uimaFIT description, run on the CAS, and the result is serialized to XMI.
 */
package de.daltalia.mk.nappi.core.enginetests;

import de.daltalia.mk.nappi.core.ServiceIntegrationUtil;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;
import de.daltalia.mk.nappi.serviceprovider.aeservice.ICollectionReader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.uima.InternationalizedException;
import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.internal.util.UIMAClassLoader;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceManager;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.xml.sax.SAXException;

/**
 * This Test case is a showcase how external engines can be loaded and
 * applied.It is more or less a simple Engine startup.
 * 1) Create TypeSystemDescription merge several sources
 * 2) Create a CAS to process data and add text
 * 3) Create the engine Description
 * 4) Application of Engines
 *
 */
public class TestEngineFromJar {
	public static void main(String[] args)
			throws MalformedURLException, ResourceInitializationException, InternationalizedException, ClassNotFoundException, Exception, SAXException {
		File locEngine = new File(
				"jar/de.daltalia.mk.nappi.engine.stanfordsegmenter-0.0.1-SNAPSHOT-jar-with-dependencies.jar");
		File locReader = new File("jar/de.daltalia.mk.nappi.reader-0.0.1-SNAPSHOT-jar-with-dependencies.jar");
		
		//create typesystem
		String uriDkPro = new File("jar/TypeSystemDK.xml").toPath().toUri().toString();
		String uriMine = new File("C:\\Users\\jdoe\\annoTest\\TestProject\\descriptor\\MiKalliTypesystem.xml").toPath()
				.toUri().toString();
		// The CAS must be created from this merged description so that it holds the types from
		// both descriptors.
		TypeSystemDescription tsds = TypeSystemDescriptionFactory
				.createTypeSystemDescriptionFromPath(uriDkPro, uriMine);
		CAS cas = CasCreationUtils.createCas(tsds, null, null);
		cas.setDocumentLanguage("en");
		cas.setDocumentText("Dies ist ein Test. Sag bitte es funktioniert!");

		List<IAnalysisEngineService> analysisEnginesFromPath = ServiceIntegrationUtil
				.getAnalysisEnginesFromPath(locEngine.toPath().toString());
		// The unchecked cast assumes the service's engine class implements AnalysisComponent;
		// get(0) throws IndexOutOfBoundsException if the jar provides no service.
		@SuppressWarnings("unchecked")
		Class<? extends AnalysisComponent> engineClass = (Class<? extends AnalysisComponent>) analysisEnginesFromPath.get(0)
				.getAnalysisEngine();
		System.out.println(engineClass);
		// The class loader covers only the engine jar; loadClass throws ClassNotFoundException if
		// the class cannot be resolved through it.
		UIMAClassLoader cLoader = new UIMAClassLoader(new URL[] { locEngine.toPath().toUri().toURL() });
		cLoader.loadClass(engineClass.getName());

		URL[] urls = cLoader.getURLs();

		ResourceManager resManager = UIMAFramework.newDefaultResourceManager();
		for (URL u : urls) {
			System.out.println(u);
			// cLoader serves as the parent loader; true also makes resources resolvable through
			// the extension class path.
			resManager.setExtensionClassPath(cLoader, u.toString(), true);
		}

		// Checks that the engine class resolves through the manager's extension class loader
		// before the engine is produced.
		Class<?> loadClass = resManager.getExtensionClassLoader().loadClass(engineClass.getName());
		System.out.println(loadClass);

		// uimaFIT derives the description, including its parameter declarations, from the class
		// obtained through the service.
		AnalysisEngineDescription segmenterDesc = AnalysisEngineFactory.createEngineDescription(engineClass);

		// produce in the resource manager's context so the engine class is found
		AnalysisEngine segmenterEngine = UIMAFramework.produceAnalysisEngine(segmenterDesc, resManager, null);
		// Adds the segmenter's annotations to the CAS, so they appear in the XMI written next.
		segmenterEngine.process(cas);

		try (FileOutputStream out = new FileOutputStream("jar/out.xmi")) {
			XmiCasSerializer.serialize(cas, out);
		}
		// get(0) throws if the reader jar provides no ICollectionReader service.
		List<ICollectionReader> readerService = ServiceIntegrationUtil.getCollectionReaderFromPath(locReader.toPath().toString());
		readerService.get(0).getClass();
	}
}
