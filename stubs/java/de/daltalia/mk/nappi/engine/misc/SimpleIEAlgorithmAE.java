/*
 * Stand-in (stubs/) for the information extraction plug-in: reads the rdfs:labels of an OWL file
 * when it is initialised, and marks each place in the text where a label occurs with a Term.
 */
package de.daltalia.mk.nappi.engine.misc;

import de.daltalia.mk.nappi.engine.common.StubEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.uima.UimaContext;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.TypeCapability;
import org.apache.uima.resource.ResourceInitializationException;
import org.w3c.dom.NodeList;

@TypeCapability(outputs = StubEngine.TERM)
public class SimpleIEAlgorithmAE extends StubEngine {
	private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
	@ConfigurationParameter(name = "ontology")
	private String ontology;
	private List<String> labels = new ArrayList<String>();

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList nodes = factory.newDocumentBuilder().parse(new File(ontology)).getElementsByTagNameNS(RDFS, "label");
			for (int i = 0; i < nodes.getLength(); i++) {
				labels.add(nodes.item(i).getTextContent().trim());
			}
		} catch (Exception e) {
			throw new ResourceInitializationException(e);
		}
	}

	@Override
	public void process(CAS cas) {
		String text = cas.getDocumentText();
		for (String label : labels) {
			for (int i = text.indexOf(label); i >= 0; i = text.indexOf(label, i + 1)) {
				annotate(cas, TERM, i, i + label.length(), "label", label);
			}
		}
	}
}
