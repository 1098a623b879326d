/*
 * Extractor factory whose d() returns a one-element array holding a new MatroskaExtractor, built
 * with a new DefaultEbmlReader, flags 0 and the subtitle parser factory captured at construction;
 * no reader is shared between calls.
 */
package androidx.media3.extractor.mkv;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;

public final class a_2 implements ExtractorsFactory {
    public final SubtitleParser.Factory subtitleParserFactory;

    public a_2(SubtitleParser.Factory factory) {
        this.subtitleParserFactory = factory;
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public final Extractor[] d() {
        DefaultEbmlReader defaultEbmlReader = new DefaultEbmlReader();
        return new Extractor[]{new MatroskaExtractor(defaultEbmlReader, 0, this.subtitleParserFactory)};
    }
}
