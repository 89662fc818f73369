/* Stand-in for the SIP phone library (not served by any registry): codec check; there are no codecs to check. */
package org.sipdroid.codecs;

public class Codecs {

    public static void check() {
    }
}
