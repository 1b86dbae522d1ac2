/*
 * Shared static settings: url is where both catalogue tasks connect, and games holds the list
 * GameListFetcher last stored.
 */
package com.dralavia.waterpipespuzzle.housing_ad;

import java.util.ArrayList;

public class HousingConfig {

	public static String url="https://www.games-catalog.example/php/more_games_DB.php";
	public static double daysBetweenHousing =1.;
	public static double levelsBeforeHousing =4.;
	public static boolean enabled;
	public static ArrayList<HousingCandidate> games;
}
