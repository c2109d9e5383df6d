// Stands in for the cn.com.cjf library, which no package registry serves: only what ReadBook calls.
package cn.com.cjf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Converts between simplified (jian) and traditional (fan) Chinese with UTF-8 char=char maps. */
public class ChineseJF {
    private final Properties jf = new Properties();
    private final Properties fj = new Properties();

    ChineseJF(InputStream jf, InputStream fj) throws IOException {
        this.jf.load(new InputStreamReader(jf, StandardCharsets.UTF_8));
        this.fj.load(new InputStreamReader(fj, StandardCharsets.UTF_8));
    }

    /** Reads the text in inEncoding and returns it in traditional characters, as outEncoding holds it. */
    public String chineseJan2Fan(InputStream in, String inEncoding, String outEncoding) throws IOException {
        String text = convert(new String(in.readAllBytes(), inEncoding), jf);
        return new String(text.getBytes(outEncoding), outEncoding);
    }

    public String chineseFan2Jan(String text) {
        return convert(text, fj);
    }

    private static String convert(String text, Properties map) {
        StringBuilder sb = new StringBuilder(text.length());
        text.codePoints().forEach(c -> {
            String s = new String(Character.toChars(c));
            sb.append(map.getProperty(s, s));
        });
        return sb.toString();
    }
}
