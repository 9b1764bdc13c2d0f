/*
 * Stand-in (stubs/) for the document reader plug-in: one CAS for each "*.txt" file of a folder, in
 * the order of their names, with the given document language.
 */
package de.daltalia.mk.nappi.reader;

import de.daltalia.mk.nappi.serviceprovider.aeservice.ICollectionReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.uima.UimaContext;
import org.apache.uima.fit.component.JCasCollectionReader_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.util.Progress;
import org.apache.uima.util.ProgressImpl;

public class TextFolderReader extends JCasCollectionReader_ImplBase implements ICollectionReader {
	@ConfigurationParameter(name = "PARAM_SOURCE_LOCATION")
	private String sourceLocation;
	@ConfigurationParameter(name = "PARAM_LANGUAGE", defaultValue = "de")
	private String language;
	private File[] files;
	private int next;

	public Class<?> getCollectionReader() {
		return getClass();
	}

	@Override
	public void initialize(UimaContext context) {
		files = new File(sourceLocation).listFiles((folder, name) -> name.endsWith(".txt"));
		Arrays.sort(files);
	}

	public boolean hasNext() {
		return next < files.length;
	}

	@Override
	public void getNext(JCas jcas) throws IOException {
		jcas.setDocumentText(new String(Files.readAllBytes(files[next++].toPath()), StandardCharsets.UTF_8));
		jcas.setDocumentLanguage(language);
	}

	public Progress[] getProgress() {
		return new Progress[] { new ProgressImpl(next, files.length, Progress.ENTITIES) };
	}
}
