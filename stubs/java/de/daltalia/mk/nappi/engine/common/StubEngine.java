/*
 * Stand-in (stubs/): not the real plug-in engines. The shared code of the stand-in engines, which
 * do a small version of each engine's work from plain-text models; lines of a model that start
 * with "#" are comments.
 */
package de.daltalia.mk.nappi.engine.common;

import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.component.CasAnnotator_ImplBase;
import org.apache.uima.fit.util.CasUtil;
import org.apache.uima.resource.ResourceInitializationException;

public abstract class StubEngine extends CasAnnotator_ImplBase implements IAnalysisEngineService {
	public static final String SENTENCE = "de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Sentence";
	public static final String TOKEN = "de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Token";
	public static final String POS = "de.tudarmstadt.ukp.dkpro.core.api.lexmorph.type.pos.POS";
	public static final String LEMMA = "de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Lemma";
	public static final String CHUNK = "de.tudarmstadt.ukp.dkpro.core.api.syntax.type.chunk.Chunk";
	public static final String MORPHOLOGICAL_FEATURES = "de.tudarmstadt.ukp.dkpro.core.api.lexmorph.type.morph.MorphologicalFeatures";
	public static final String NAMED_ENTITY = "de.tudarmstadt.ukp.dkpro.core.api.ner.type.NamedEntity";
	public static final String SENTIMENT = "de.daltalia.mk.nappi.type.Sentiment";
	public static final String TERM = "de.daltalia.mk.nappi.type.Term";

	/** The engine is looked up by its class's simple name. */
	public String getCanonicalEngineName() {
		return getClass().getSimpleName();
	}

	public Class<?> getAnalysisEngine() {
		return getClass();
	}

	public static List<String> readLines(String path) throws ResourceInitializationException {
		try {
			return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8).stream()
					.filter(line -> !line.startsWith("#")).collect(Collectors.toList());
		} catch (IOException e) {
			throw new ResourceInitializationException(e);
		}
	}

	public static List<AnnotationFS> select(CAS cas, String type) {
		return new ArrayList<AnnotationFS>(CasUtil.select(cas, CasUtil.getType(cas, type)));
	}

	/** The covered texts, one a line. */
	public static List<String> lines(List<AnnotationFS> annotations) {
		return annotations.stream().map(a -> a.getCoveredText().replaceAll("\\s+", " ")).collect(Collectors.toList());
	}

	public static void annotate(CAS cas, String type, int begin, int end, String feature, String value) {
		Type annotationType = CasUtil.getType(cas, type);
		AnnotationFS annotation = cas.createAnnotation(annotationType, begin, end);
		if (feature != null) {
			annotation.setFeatureValueFromString(annotationType.getFeatureByBaseName(feature), value);
		}
		cas.addFsToIndexes(annotation);
	}

	/** Runs the command with the lines as its input, and returns the lines that it writes. */
	public static List<String> run(List<String> command, List<String> input) throws AnalysisEngineProcessException {
		try {
			File inputFile = File.createTempFile("stubEngine", ".txt");
			Files.write(inputFile.toPath(), input, StandardCharsets.UTF_8);
			Process process = new ProcessBuilder(command).redirectInput(inputFile).redirectError(Redirect.INHERIT)
					.start();
			List<String> output;
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				output = reader.lines().collect(Collectors.toList());
			}
			int exitCode = process.waitFor();
			Files.delete(inputFile.toPath());
			if (exitCode != 0) {
				throw new AnalysisEngineProcessException(new IOException(command + " exited with " + exitCode));
			}
			return output;
		} catch (IOException | InterruptedException e) {
			throw new AnalysisEngineProcessException(e);
		}
	}
}
