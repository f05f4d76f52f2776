/*
 * Lists entries fetched from the EXTRA_URL address and opens MovieInfoActivity for the one
 * clicked. LoadMoviesListTask fetches and decrypts the reply off the UI thread and expects a JSON
 * array of objects with name, url and total. Each row shows as name followed by the total in
 * brackets, and the entry's decoded URL becomes the next screen's EXTRA_URL.
 */
package by.renvitro.iptv.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import by.renvitro.iptv.Crypto;
import by.renvitro.iptv.DeltaClient;
import by.renvitro.iptv.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoviesListActivity extends ListActivity {

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getIntent().getStringExtra("EXTRA_URL");
        if (url == null) {
            finish();
            return;
        }

        new LoadMoviesListTask().execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list adapter is the ArrayAdapter set in showMovies, so position indexes the same
        // list that was loaded.
        ArrayAdapter<MovieEntry> listAdapter = (ArrayAdapter<MovieEntry>) getListAdapter();
        MovieEntry entry = listAdapter.getItem(position);
        Intent intent = new Intent(MoviesListActivity.this, MovieInfoActivity.class);
        intent.putExtra("EXTRA_URL", entry.url);
        startActivity(intent);
    }

    private class MovieEntry {
        String name;
        String url;
        int total;

        @Override
        public String toString() {
            // Row label; an entry named Drama with total 12 shows as Drama (12).
            return name + " (" + total + ")";
        }
    }

    private class LoadMoviesListTask extends AsyncTask<Void, Void, ArrayList<MovieEntry>> {

        private String errorMessage = "Problema de conexión";

        /**
         * Fetches the encrypted text from url and decrypts it with Crypto. Each entry needs name,
         * url and an integer total; url is URL-decoded as UTF-8. Any JSONException while reading
         * the array drops the whole list rather than skipping one entry.
         */
        protected ArrayList<MovieEntry> loadMovies(Void... params) {
            try {
                String response = DeltaClient.fetchText(url);
                Crypto crypto = new Crypto();
                String data = new String(crypto.decrypt(response));
                Log.log(data);

                try {
                    JSONArray dataArray = new JSONArray(data);
                    ArrayList<MovieEntry> list = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); ++i) {
                        JSONObject entryObj = dataArray.getJSONObject(i);
                        MovieEntry item = new MovieEntry();
                        item.name = entryObj.getString("name");
                        item.url = URLDecoder.decode(entryObj.getString("url"), "utf-8");
                        item.total = entryObj.getInt("total");
                        list.add(item);
                    }
                    return list;
                } catch (JSONException e) {
                    Log.log(e);
                    // Not a list: the server may have answered with an error object
                    try {
                        JSONObject obj = new JSONObject(data);
                        // The error object must use the key Error; if that key is missing or the
                        // text is not a JSON object either, the default message stays.
                        errorMessage = obj.getString("Error");
                    } catch (JSONException ex) {
                        Log.log(ex);
                    }
                }
            } catch (IOException e) {
                Log.log(e);
            } catch (SecurityException e) {
                Log.log(e);
            }

            return null;
        }

        /**
         * A null list means the load failed and shows errorMessage; otherwise the list becomes the
         * ListActivity's adapter.
         */
        protected void showMovies(ArrayList<MovieEntry> list) {
            if (list != null) {
                MoviesListActivity.this.setListAdapter(new ArrayAdapter<MovieEntry>(
                        MoviesListActivity.this, android.R.layout.simple_list_item_1, list));
            } else {
                Toast.makeText(MoviesListActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected ArrayList<MovieEntry> doInBackground(Void... params) {
            return loadMovies(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MovieEntry> result) {
            showMovies(result);
        }
    }
}
