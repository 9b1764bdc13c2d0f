package de.daltalia.mk.nappi.serviceprovider.aeservice;

/**
 * What a plug-in jar registers under META-INF/services for each analysis engine it offers.
 */
public interface IAnalysisEngineService {
	/** The short name callers look the engine up by, e.g. "StanfordSegmenter". */
	String getCanonicalEngineName();

	/** The UIMA analysis component class of the engine. */
	Class<?> getAnalysisEngine();
}
