// Stand-in for the JAI codec library's ImageDecoder: reads facts about a (possibly multi-page) image.
package com.sun.media.jai.codec;

import java.io.IOException;

/** A decoder made by {@link ImageCodec#createImageDecoder}. */
public interface ImageDecoder {

    /** Number of pages (images) in the source. */
    int getNumPages() throws IOException;
}
