/*
 * Shows a list of movies fetched from the EXTRA_URL address, with the description and poster of
 * the current movie, and plays a movie when its row is clicked a second time. LoadMoviesTask
 * fetches, decrypts and parses a JSON array off the UI thread and fills the list. Selecting or
 * clicking a row calls showMovie, which sets the description and starts a LoadPosterTask;
 * selectedPosition remembers the last shown row so that the next click on it plays the video
 * instead.
 */
package by.renvitro.iptv.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.iptv.Crypto;
import by.renvitro.iptv.DeltaClient;
import by.renvitro.iptv.Log;
import by.renvitro.iptv.PlayerUtils;
import by.smartbox.player.R;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieInfoActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    private ListView moviesList;
    private ImageView poster;
    private TextView description;
    private LoadPosterTask posterTask;
    /**
     * Row last shown by showMovie; -1 means none yet, so the first click on any row only shows it.
     */
    private int selectedPosition = -1;

    /**
     * A poster load still running is cancelled before the next one starts; a cancelled AsyncTask
     * does not call onPostExecute, so the old image is not set over the new movie's poster.
     */
    private void showMovie(MovieItem movie) {
        description.setText(movie.description);
        if (posterTask != null && posterTask.getStatus() != AsyncTask.Status.FINISHED) {
            posterTask.cancel(true);
        }
        posterTask = new LoadPosterTask();
        posterTask.execute(movie.imageUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("EXTRA_URL");
        if (url == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_info);
        moviesList = (ListView) findViewById(R.id.list);
        poster = (ImageView) findViewById(R.id.image);
        description = (TextView) findViewById(R.id.description);
        moviesList.setOnItemSelectedListener(this);
        moviesList.setOnItemClickListener(this);
        new LoadMoviesTask().execute(url);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ArrayAdapter<MovieItem> listAdapter = (ArrayAdapter<MovieItem>) adapterView.getAdapter();
        MovieItem movie = listAdapter.getItem(position);
        // A second click on the same item starts playback
        if (selectedPosition == position) {
            PlayerUtils.playVideo(MovieInfoActivity.this, movie.videoUrl, movie.name);
        } else {
            showMovie(movie);
            selectedPosition = position;
        }
    }

    /**
     * Fires when a row becomes selected, for instance by key navigation; it shows the movie and
     * records the row, so a following click on that row plays it.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        ArrayAdapter<MovieItem> listAdapter = (ArrayAdapter<MovieItem>) adapterView.getAdapter();
        MovieItem movie = listAdapter.getItem(position);
        showMovie(movie);
        selectedPosition = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Loads a poster through DeltaClient; an IOException yields null and the current poster is
     * left as it is.
     */
    private class LoadPosterTask extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap loadPoster(String... params) {
            try {
                return DeltaClient.loadBitmap(params[0], MovieInfoActivity.this);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void showPoster(Bitmap poster) {
            if (poster != null) {
                MovieInfoActivity.this.poster.setImageBitmap(poster);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadPoster(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showPoster(result);
        }
    }

    private class MovieItem {
        String name;
        String videoUrl;
        String imageUrl;
        String description;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Expects a JSON array whose entries have name, url_video and url_image, plus an optional
     * description that becomes an empty string when missing. Any exception, including a missing
     * required key, gives a null result and the default toast.
     */
    private class LoadMoviesTask extends AsyncTask<String, Void, ArrayList<MovieItem>> {

        private String errorMessage = "Problema de conexión";

        protected ArrayList<MovieItem> loadMovies(String... params) {
            try {
                String response = DeltaClient.fetchText(params[0]);
                Crypto crypto = new Crypto();
                String data = new String(crypto.decrypt(response));
                Log.log(data);
                JSONArray moviesArray = new JSONArray(data);
                ArrayList<MovieItem> list = new ArrayList<>();
                for (int i = 0; i < moviesArray.length(); ++i) {
                    JSONObject movieObj = moviesArray.getJSONObject(i);
                    MovieItem item = new MovieItem();
                    item.name = movieObj.getString("name");
                    item.videoUrl = URLDecoder.decode(movieObj.getString("url_video"), "utf-8");
                    item.imageUrl = URLDecoder.decode(movieObj.getString("url_image"), "utf-8");
                    item.description = movieObj.optString("description");
                    list.add(item);
                }
                return list;
            } catch (Exception e) {
                Log.log(e);
            }

            return null;
        }

        /**
         * A non-null list, even an empty one, replaces the list adapter; ArrayAdapter shows each
         * row through MovieItem.toString, which is the name.
         */
        protected void showMovies(ArrayList<MovieItem> list) {
            if (list != null) {
                MovieInfoActivity.this.moviesList.setAdapter(new ArrayAdapter<MovieItem>(
                        MovieInfoActivity.this, android.R.layout.simple_list_item_1, list));
            } else {
                Toast.makeText(MovieInfoActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected ArrayList<MovieItem> doInBackground(String... params) {
            return loadMovies(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MovieItem> result) {
            showMovies(result);
        }
    }
}
