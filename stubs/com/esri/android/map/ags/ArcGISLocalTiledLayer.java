/* Stand-in for the map engine (not served by any registry): only the members that the app calls. */
package com.esri.android.map.ags;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Envelope;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compact tile cache folder (Layers): the full extent comes from conf.cdi, the resolution of the
 * first level of detail from conf.xml. Either file missing or unreadable leaves the extent null.
 */
public class ArcGISLocalTiledLayer extends Layer {

    public ArcGISLocalTiledLayer(String path) {
        try {
            String cdi = read(new File(path, "conf.cdi"));
            String xml = read(new File(path, "conf.xml"));
            resolution = number(xml, "Resolution");
            fullExtent = new Envelope(number(cdi, "XMin"), number(cdi, "YMin"), number(cdi, "XMax"), number(cdi, "YMax"));
        } catch (IOException | RuntimeException e) {
            fullExtent = null;
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static double number(String text, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">\\s*([^<\\s]+)\\s*</" + tag + ">").matcher(text);
        if (!m.find()) {
            throw new IllegalArgumentException("no " + tag);
        }
        return Double.parseDouble(m.group(1));
    }
}
