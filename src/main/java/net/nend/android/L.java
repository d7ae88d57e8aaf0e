/*
 * Implements P.b for a single owner given at construction, so every status it receives goes back
 * to that owner, tagged with the owner's c field.
 */
package net.nend.android;

class L implements P.b {

    private static String b = "http";
    private static String c = "ad1.nend.net";
    private static String d = "na.php";
    private static String e = "ad3.nend.net";
    private static String f = "nia.php";
    private static String g = "lois.nend.net";
    private static String h = "nsa.php";
    private static String i = "lons.nend.net";
    private static String j = "nsfeed.php";

    private NendAdInterstitial.a owner;

    @SuppressWarnings("unused")
    private L() {
    }

    L(NendAdInterstitial.a owner) {
        this.owner = owner;
    }

    @Override
    public final void a(NendAdInterstitial.NendAdInterstitialStatusCode status) {
        // The status is forwarded to this.owner.e, then access$5400 is called with true.
        this.owner.e.a(this.owner.c, status);
        // The true flag is passed only after the status has been delivered, so the owner's e sees
        // the status first.
        NendAdInterstitial.a.access$5400(this.owner, true);
    }
}
