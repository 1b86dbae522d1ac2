// Stand-in for Google Mobile Ads' AdError (the stand-in ads never fail, so none is made).
package com.google.android.gms.ads;

public class AdError
{
}
