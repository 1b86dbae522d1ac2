/*
 * Screen that shows not-yet-installed games as a three-column grid of icons and opens a game's
 * link when its cell is tapped. onCreate sizes the grid, reads the device language and starts a
 * GameListTask, which shows a spinner, downloads the catalogue, keeps entries for that language
 * whose package is absent, downloads each icon, and hands the list sorted by probability to a
 * GameGridAdapter. Load errors show a message and close the screen, as does cancelling the
 * spinner.
 */
package com.dralavia.waterpipespuzzle.housing_ad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dralavia.waterpipespuzzle.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreGames extends Activity {

	/**
	 * Cleared by either failure path of GameListTask before it cancels itself, which tells
	 * onCancelled to show the error and close the screen.
	 */
	private boolean loadOk= true;
	private ProgressDialog progressDialog;
	private GridView gridView;
	/**
	 * Static; setupGrid sets it to a third of the screen width, and every cell uses it for both
	 * its width and height.
	 */
	private static int columnWidth;
	private float textSize;

	/**
	 * Back finishes the activity first; the spinner is then dismissed if it is still showing.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_games);

		View v  =findViewById(R.id.rootLayout);
		v.setBackgroundColor(Color.rgb(17, 57, 66));

		gridView = (GridView)findViewById(R.id.imageGridView);

		setupGrid();


		// API 24 and later read the first locale of the list; older devices use the single locale
		// field.
		String language = Build.VERSION.SDK_INT>=24? getResources().
				getConfiguration().getLocales().get(0).getLanguage():getResources().getConfiguration().locale.getLanguage();

		new GameListTask(language).execute();
		setupTitleLayout();
	}
	private void setupTitleLayout() {
		View decor = findViewById(R.id.titleLogoLayout);
		decor.setBackgroundResource(R.drawable.more_games_title_bg);
		LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams)
				decor.getLayoutParams();
		frameParams.height=ScreenUtils.percentOfWidth(25);

		decor = findViewById(R.id.titleLogo);
		decor.setBackgroundResource(R.drawable.dralavia_logo);
		LinearLayout.LayoutParams logoParams= (LinearLayout.LayoutParams)
				decor.getLayoutParams();
		logoParams.width = ScreenUtils.percentOfWidthChecked(50);
		logoParams.height = ScreenUtils.percentOfWidth(10);
		logoParams.topMargin = ScreenUtils.percentOfWidth(3);

		// Font size for the cell titles, read in getView; it is set here on the main thread,
		// before any task result can be delivered to the grid.
		textSize = ScreenUtils.scaledTextSize(getWindowManager(), this, 14);

	}


	private void setupGrid(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenW = metrics.widthPixels;
		int horSpace = Build.VERSION.SDK_INT>16?
				gridView.getHorizontalSpacing():0;

		// A 1080-pixel wide screen gives 360-pixel columns, matching the three columns set next.
		columnWidth  = (screenW)/3;

		gridView.setNumColumns(3);

	}

	/**
	 * Looks the package up in the PackageManager; NameNotFoundException means it is absent, so the
	 * method returns false.
	 */
	private boolean isPackageInstalled(String pkg){
		PackageManager pm = getPackageManager();
		try{
			PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			return true;
		}catch(NameNotFoundException e){

		}
		return false;
	}

	/**
	 * Inner rather than static, because it reads and writes the activity's dialog, loadOk and
	 * grid, and calls isPackageInstalled.
	 */
	private class GameListTask extends AsyncTask<Void, Void, ArrayList<HousingCandidate>>{
		private HttpURLConnection connection;
		private String language;
		public GameListTask(String language){

			this.language = language;
			// Built and shown in the constructor, so the spinner appears as soon as onCreate
			// creates the task.
			progressDialog = new ProgressDialog(MoreGames.this);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.loading_game_list));
			// Cancelling the spinner, for example with back, closes the whole screen.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
			});
			progressDialog.show();


			try {
				connection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(new URL(HousingConfig.url).openConnection());
				connection.setDoOutput(true);
			} catch (IOException e) {
				loadOk = false;
				this.cancel(true);
				e.printStackTrace();
			}

		}

		/**
		 * Runs on the main thread after cancel; only a failed load shows the error toast, removes
		 * the spinner and closes the screen.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(!loadOk){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.server_some_error), Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
				finish();
			}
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
				String res= "";
				// Lines are joined with no separator, as readLine drops line endings.
				try (BufferedReader br= new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
					String str=br.readLine();
					while(str!=null){
						res=res + str;
						str= br.readLine();
					}
				}
				Log.d("LOG__json", res);
				jsObj= new JSONObject(res);
				JSONArray jsArr = jsObj.getJSONArray("game_images");
				ArrayList<HousingCandidate> packages_list= new ArrayList<>();
				for(int i=0; i< jsArr.length(); i++){
					jsObj = jsArr.getJSONObject(i);
					String strLang = jsObj.getString("lang").trim();
					if(strLang.equals(language) || strLang.equals("no_locale")){
						String web_url_str  = jsObj.getString("web_url").trim();
						// The package name is everything after the first '=' of web_url, so one
						// ending in ?id=a.b.c gives a.b.c; with no '=' indexOf is -1 and the whole
						// string is used.
						String pkg = web_url_str.substring(web_url_str.indexOf('=')+1).trim();
						// Installed games are skipped, so their icon is never fetched and no cell
						// is shown for them.
						if(!isPackageInstalled(pkg)){
							HousingCandidate p = new HousingCandidate();
							p.pictureUrl = jsObj.getString("picture_url").trim();
							p.largePictureUrl = jsObj.getString("large_picture_url").trim();
							p.webUrl = web_url_str;
							p.gameName = jsObj.getString("game_name").trim();
							p.probability= Integer.parseInt(jsObj.getString("probability").trim());
							// The connection field is reused for each icon, the one before
							// disconnected, and icons load one after another on this thread.
							// decodeStream gives null for undecodable data, which leaves that
							// cell blank.
							connection.disconnect();
							connection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(new URL(p.pictureUrl).openConnection());
							InputStream in = connection.getInputStream();
							p.icon = BitmapFactory.decodeStream(in);
							in.close();
							packages_list.add(p);
						}
					}

				}

				return packages_list;
			} catch (IOException | JSONException | NumberFormatException e) {

				// Any I/O or JSON error, or a probability that is not an integer, drops the whole
				// list, and onCancelled runs instead of onPostExecute.
				loadOk = false;
				this.cancel(true);
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final ArrayList<HousingCandidate> result) {
			super.onPostExecute(result);
			// Sorts highest probability first; with probabilities 3, 9 and 5 the cells appear as
			// 9, 5, 3. result is not null here, since the only null return follows a cancel, which
			// skips this method.
			Collections.sort(result, new Comparator<HousingCandidate>() {


				@Override
				public int compare(HousingCandidate lhs, HousingCandidate rhs) {
					return rhs.probability -lhs.probability;
				}
			});

			// The adapter keeps this same list; the spinner closes once the adapter is set.
			gridView.setAdapter(new GameGridAdapter(result));

			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}

		}


	}
	/**
	 * Backs the grid with the downloaded list; each cell shows an icon and title and opens the
	 * game's link.
	 */
	private class GameGridAdapter extends BaseAdapter{
		private ArrayList<HousingCandidate> games;
		private LayoutInflater inflater;

		public GameGridAdapter(final ArrayList<HousingCandidate> games) {
			this.games = games;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {			
			return games.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Makes each cell a square with columnWidth on both sides.
		 */
		private void applyThumbnailSize(AbsListView.LayoutParams layoutParams) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			layoutParams.width = columnWidth;
			layoutParams.height = columnWidth;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as it is, and its size, text, icon and listener are all
			// reset below for the new position.
			if(convertView==null){
				convertView= inflater.inflate(R.layout.grid_element_layout, parent, false);
			}
			AbsListView.LayoutParams params = (AbsListView.LayoutParams)convertView.getLayoutParams();
			applyThumbnailSize(params);
			convertView.setLayoutParams(params);
			ImageView iv= (ImageView)convertView.findViewById(R.id.appIconImageView);
			TextView txt =(TextView)convertView.findViewById(R.id.appTitleTxt);
			txt.setText(games.get(position).gameName);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			iv.setImageBitmap(this.games.get(position).icon);
			// The link opens in whatever app handles ACTION_VIEW for it, such as a browser or
			// store.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(games.get(position).webUrl));
					startActivity(intent);

				}
			});

			return convertView;
		}

	}



}
