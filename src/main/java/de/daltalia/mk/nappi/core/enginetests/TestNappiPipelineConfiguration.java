/*
 * Rebuilds a pipeline from a marshalled NappiPipelineConfiguration and runs it on a German sample
 * text. It merges two type-system descriptors into a CAS, unmarshals the configuration, and
 * discovers engine services recursively under an external folder. Each configured entry is turned
 * into an engine through NappiUtil. The engines run in the order of the configuration's entries,
 * and the result is serialized to XMI.
 */
package de.daltalia.mk.nappi.core.enginetests;

import de.daltalia.mk.nappi.core.NappiUtil;
import de.daltalia.mk.nappi.core.ServiceIntegrationUtil;
import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;
import de.daltalia.mk.nappi.core.struct.NappiPipelineConfiguration;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;

public class TestNappiPipelineConfiguration {
	/**
	 * Root folder scanned recursively for engine services; entry names in the configuration must
	 * match services found here.
	 */
	static String externalEngineLocation = "C:\\Users\\jdoe\\temp\\externalRepo";

	public static void main(String[] args) throws Exception {
		// create typesystem
		TypeSystemDescription tsds = createMergedTypesystem();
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

		// The file name is relative to the working directory; the order of entries from getEngines
		// becomes the processing order, because the list below is filled in that order.
		NappiPipelineConfiguration pipeLine = NappiPipelineConfiguration.unmarshal("jar/pipelineConfig.xml");
		Map<IAnalysisEngineService, String> analysisEngineServices = ServiceIntegrationUtil
				.getAllAnalysisEnginesRecursively(externalEngineLocation);
		List<AnalysisEngine> analysisEngines = new ArrayList<AnalysisEngine>();
		for (NappiAnalysisEngine engine : pipeLine.getEngines()) {
			// Resolves each entry's engine name and parameters against the discovered services; an
			// entry with no matching service fails here, before anything is processed.
			analysisEngines.add(NappiUtil.createAnalysisEngine(engine, analysisEngineServices));
		}
		System.out.println(analysisEngines);
		// Engines run in the order of the array, so an engine that needs another engine's
		// annotations must come after it in the configuration.
		SimplePipeline.runPipeline(cas, analysisEngines.toArray(new AnalysisEngine[0]));
		try (FileOutputStream out = new FileOutputStream(new File("jar/outConfig.xmi"))) {
			XmiCasSerializer.serialize(cas, out);
		}

	}

	/**
	 * Merges the same two descriptors, as file URIs, that the configured engines' annotation types
	 * are expected to come from.
	 */
	private static TypeSystemDescription createMergedTypesystem() {
		String uriDkPro = new File("jar/TypeSystemDK.xml").toPath().toUri().toString();
		String uriMine = new File("C:\\Users\\jdoe\\annoTest\\TestProject\\descriptor\\MiKalliTypesystem.xml")
				.toPath().toUri().toString();
		return TypeSystemDescriptionFactory.createTypeSystemDescriptionFromPath(uriDkPro, uriMine);
	}

}
