package com.zallanex.fuzo.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Article images kept for offline reading, as "name.jpg" in the app's files.
 */
public class ImageStorage {

    private static File dir() {
        File dir = new File(AppUtils.getActivity().getFilesDir(), "images");
        dir.mkdirs();
        return dir;
    }

    public static boolean checkifImageExists(String name) {
        return new File(dir(), name + ".jpg").exists();
    }

    /**
     * The path is relative to the image folder and starts with "/".
     */
    public static File getImage(String path) {
        return new File(dir().getPath() + path);
    }

    public static void saveImage(String name, byte[] image) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir(), name + ".jpg"));
        try {
            out.write(image);
        } finally {
            out.close();
        }
    }
}
