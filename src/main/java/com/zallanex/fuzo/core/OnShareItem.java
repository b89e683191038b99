package com.zallanex.fuzo.core;

import java.io.File;

/**
 * Interface for sharing an item.
 *
 */
public interface OnShareItem {
    /**
     * Takes the text, an image file and a web link for one shared item.
     */
    void share(String text, File image, String webUrl);
}
