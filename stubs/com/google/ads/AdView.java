// Stand-in for Google's ad view, which the app only declares: it shows no ads.
package com.google.ads;

public class AdView {
}
