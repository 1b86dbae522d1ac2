/*
 * One catalogue entry with image links, store link, name, weight and icon; its natural order puts
 * higher probability first, so 5 sorts before 2.
 */
package com.dralavia.waterpipespuzzle.housing_ad;

import android.graphics.Bitmap;

public class HousingCandidate  implements Comparable<HousingCandidate>{
	String pictureUrl;
	String largePictureUrl;
	public String gameName;
	public int probability=0;
	public Bitmap icon;
	public String webUrl;
	public boolean wasInstalled=false;
	@Override
	public int compareTo(HousingCandidate another) {
		return another.probability-this.probability;
	}
	@Override
	public String toString() {
		return gameName+", prob = "+probability+", wasInstalled = "+wasInstalled; 
	}
}
