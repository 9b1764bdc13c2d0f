/*
 * Stand-in (stubs/) for the Stanford segmenter plug-in: sentences and words from
 * java.text.BreakIterator for German.
 */
package de.daltalia.mk.nappi.engine.stanfordsegmenter;

import de.daltalia.mk.nappi.engine.common.StubEngine;

import java.text.BreakIterator;
import java.util.Locale;

import org.apache.uima.cas.CAS;
import org.apache.uima.fit.descriptor.TypeCapability;

@TypeCapability(outputs = { StubEngine.SENTENCE, StubEngine.TOKEN })
public class StanfordSegmenter extends StubEngine {
	@Override
	public void process(CAS cas) {
		annotateSpans(cas, BreakIterator.getSentenceInstance(Locale.GERMAN), SENTENCE);
		annotateSpans(cas, BreakIterator.getWordInstance(Locale.GERMAN), TOKEN);
	}

	/** One annotation for each span of the iterator, less trailing white space; none for white space. */
	private static void annotateSpans(CAS cas, BreakIterator spans, String type) {
		String text = cas.getDocumentText();
		spans.setText(text);
		for (int begin = spans.first(), end = spans.next(); end != BreakIterator.DONE; begin = end, end = spans.next()) {
			int trimmedEnd = begin + text.substring(begin, end).stripTrailing().length();
			if (trimmedEnd > begin) {
				annotate(cas, type, begin, trimmedEnd, null, null);
			}
		}
	}
}
