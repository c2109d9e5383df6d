// Stands in for the cn.com.cjf library, which no package registry serves: only what ReadBook calls.
package cn.com.cjf;

import java.io.IOException;
import java.io.InputStream;

public class CJFBeanFactory {
    /** Builds a converter from the simplified-to-traditional and traditional-to-simplified maps. */
    public static ChineseJF getChineseJF(InputStream jf, InputStream fj) throws IOException {
        return new ChineseJF(jf, fj);
    }
}
