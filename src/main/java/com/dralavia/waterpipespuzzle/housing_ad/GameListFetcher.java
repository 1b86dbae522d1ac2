/*
 * Downloads the catalogue of other games in the background and stores the entries for one language
 * in HousingConfig.games. fetch starts a FetchTask, whose constructor opens an instrumented
 * connection to HousingConfig.url. doInBackground sends a JSON body naming a table, reads the
 * whole reply, and turns each matching item of its game_images array into a HousingCandidate,
 * which onPostExecute then publishes on the main thread.
 */
package com.dralavia.waterpipespuzzle.housing_ad;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListFetcher {
	private String language;
	public GameListFetcher(String language) {
		this.language= language;
	}
	
	/**
	 * Each call builds a new task with its own connection, so calls may overlap, and whichever
	 * finishes last sets HousingConfig.games.
	 */
	public void fetch(){
		new FetchTask(language).execute();
	}
	
	/**
	 * Static nested, so it holds no reference to the fetcher; the language is copied in at
	 * construction.
	 */
	private static class FetchTask extends AsyncTask<Void, Void, ArrayList<HousingCandidate>>{
		private HttpURLConnection connection;
		private String language;
		
		FetchTask(String language){
			this.language  = language;
			
			try {
				connection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(new URL(HousingConfig.url).openConnection());
				connection.setDoOutput(true);
				connection.setDoOutput(true);

				connection.setDoInput(true);   // We will read response string from server.
				connection.setDoOutput(true);  // We will write request string to server.
				connection.setRequestMethod("GET");	
			} catch (IOException e) {
				// Without a connection the task is cancelled before it runs.
				this.cancel(true);
				e.printStackTrace();
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected ArrayList<HousingCandidate> doInBackground(Void... params) {
			try {
			    JSONObject jsObj= new JSONObject();
			    jsObj.put("table_name", "com_dralavia_plumber_withpacks");
			    Log.i("JSON__", jsObj.toString());
			    try (OutputStream os = connection.getOutputStream()) {
			        os.write(jsObj.toString().getBytes());
			        os.flush();
			    }
			    StringBuilder strB= new StringBuilder();
			    // readLine strips line endings, so a reply split over several lines is joined with
			    // nothing between them before parsing.
			    try (BufferedReader br= new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
			        String line="";
			        while((line = br.readLine())!=null){
			            strB.append(line);
			        }
			    }
			    
			    String str= strB.toString();
			    
			 
			    Log.i("JSON__", str);
			    Log.d("LOG__json", str);
			    jsObj= new JSONObject(str);
			    JSONArray jsArr = jsObj.getJSONArray("game_images");
			    ArrayList<HousingCandidate> packages_list= new ArrayList<>();
			    for(int i=0; i< jsArr.length(); i++){
			        jsObj = jsArr.getJSONObject(i);
			        String strLang = jsObj.getString("lang").trim();
			        // Keeps entries whose trimmed lang equals the given language exactly or is the
			        // catch-all no_locale; an entry tagged fr is skipped when language is en.
			        if(strLang.equals(language) || strLang.equals("no_locale")){
			        HousingCandidate p = new HousingCandidate();
			        p.pictureUrl = jsObj.getString("picture_url").trim();
			        p.largePictureUrl = jsObj.getString("large_picture_url").trim();
			        p.webUrl = jsObj.getString("web_url").trim();
			        p.gameName = jsObj.getString("game_name").trim();
			        p.probability= Integer.parseInt(jsObj.getString("probability").trim());
			        packages_list.add(p);
			        }
			        
			    }
			
			    return packages_list;
			} catch (IOException | JSONException | SecurityException | NumberFormatException e) {
				this.cancel(true);
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}
			return null;
		}

		/**
		 * Runs on the main thread only when not cancelled, so the list stored from this path is
		 * never null.
		 */
		@Override
		protected void onPostExecute(ArrayList<HousingCandidate> result) {
			super.onPostExecute(result);
			HousingConfig.games = result;
		}
	}
}
