/*
 * Loads the analysis engine services contained in one jar through ServiceIntegrationUtil and
 * prints how many were found.
 */
package de.daltalia.mk.nappi.core.enginetests;

import de.daltalia.mk.nappi.core.ServiceIntegrationUtil;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

import java.io.File;
import java.net.MalformedURLException;
import java.util.List;

public class MainLoadEngineFromJar {

	public static void main(String[] args) throws MalformedURLException {
		File loc = new File(
				"jar/de.daltalia.mk.nappi.engine.stanfordsegmenter-0.0.1-SNAPSHOT-jar-with-dependencies.jar");
		// The jar path is relative to the working directory; the printed size is the number of
		// services returned for that single jar.
		List<IAnalysisEngineService> analysisEnginesFromPath = ServiceIntegrationUtil.getAnalysisEnginesFromPath(loc.toPath().toString());
		System.out.println(analysisEnginesFromPath.size());
	}

}
